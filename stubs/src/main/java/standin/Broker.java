/*
 * Stand-in for the MQTT broker that loads this extension (the broker itself is not rebuilt). It
 * does the broker's part and no more: it starts the extension from its home folder, reads one
 * PUBLISH per line of standard input as JSON, hands each to the registered consumers whose topic
 * filters match, prints what became of it, and stops the extension at the end of input.
 *
 * Settings (system properties): broker.version, the version that the broker reports (default
 * 4.28.1); broker.drain-seconds, how long it waits at the end of input for open messages before it
 * stops the extension (default 30).
 */
package standin;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Metric;
import com.hivemq.extension.sdk.api.parameter.ExtensionInformation;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.parameter.ServerInformation;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extensions.mongodb.MongoDbExtensionMain;
import com.hivemq.platform.sdk.api.services.PlatformServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public final class Broker {

    private Broker() {
    }

    public static void main(final @NotNull String @NotNull [] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Broker <extension home folder>");
            System.exit(2);
        }
        final File home = new File(args[0]).getAbsoluteFile();
        final String version = System.getProperty("broker.version", "4.28.1");
        final MongoDbExtensionMain extension = new MongoDbExtensionMain();
        final List<String> refusals = new ArrayList<>();
        extension.extensionStart(startInput(version, home), refusals::add);
        if (!refusals.isEmpty()) {
            System.out.println("Extension start prevented: " + refusals.get(0));
            System.exit(1);
        }
        final StandInConsumerService consumerService = (StandInConsumerService) EnterpriseServices.consumerService();
        final StandInHealthService healthService = (StandInHealthService) PlatformServices.platformHealthService();
        System.out.println("Health: " + healthService.report());

        final List<CompletableFuture<String>> outcomes = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int packetId = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            final Publish publish = new Publish(line, ++packetId, System.currentTimeMillis());
            boolean matched = false;
            for (final var entry : new TreeMap<>(consumerService.registrations()).entrySet()) {
                if (entry.getValue().options().getTopicFilters().stream().noneMatch(f -> matches(f, publish.getTopic()))) {
                    continue;
                }
                matched = true;
                final String what = "Message " + packetId + " on '" + publish.getTopic() + "' to consumer '" + entry.getKey() + "': ";
                outcomes.add(Delivery.deliver(publish, entry.getValue().consumer().get())
                        .whenComplete((outcome, error) -> System.out.println(what + outcome)));
            }
            if (!matched) {
                System.out.println("Message " + packetId + " on '" + publish.getTopic() + "': no consumer");
            }
        }

        final CompletableFuture<Void> all = CompletableFuture.allOf(outcomes.toArray(new CompletableFuture[0]));
        try {
            all.get(Long.getLong("broker.drain-seconds", 30L), TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            System.out.println("Stopping with messages still open");
        }
        final Map<String, Object> gauges = new TreeMap<>();
        Services.metricRegistry().getGauges().forEach((name, gauge) -> gauges.put(name, gauge.getValue()));
        extension.extensionStop(new ExtensionStopInput() {}, new ExtensionStopOutput() {});
        print("Gauges before stop", gauges);
        final Map<String, Object> counts = new TreeMap<>();
        for (final Map.Entry<String, Metric> entry : Services.metricRegistry().getMetrics().entrySet()) {
            if (entry.getValue() instanceof Counting counting) {
                counts.put(entry.getKey(), counting.getCount());
            }
        }
        print("Counts after stop", counts);
        System.exit(0);
    }

    /**
     * MQTT's rules: "+" matches one level, "#" the level it stands on and all below it; topics that
     * begin with "$" match no filter that begins with a wildcard.
     */
    static boolean matches(final @NotNull String filter, final @NotNull String topic) {
        final String[] filterLevels = filter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        if (topic.startsWith("$") && (filterLevels[0].equals("+") || filterLevels[0].equals("#"))) {
            return false;
        }
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }

    /**
     * @return the start input of a broker with the given version, for the extension in the home folder.
     */
    public static @NotNull ExtensionStartInput startInput(final @NotNull String version, final @NotNull File home) {
        return new ExtensionStartInput() {
            @Override
            public @NotNull ServerInformation getServerInformation() {
                return () -> version;
            }

            @Override
            public @NotNull ExtensionInformation getExtensionInformation() {
                return () -> home;
            }
        };
    }

    private static void print(final @NotNull String title, final @NotNull Map<String, Object> values) {
        System.out.println(title + ":");
        values.forEach((name, value) -> System.out.println("  " + name + " = " + value));
    }
}
