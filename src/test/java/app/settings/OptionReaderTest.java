package app.settings;

import app.route.MqttToMongoDbOptions;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OptionReaderTest {

    @Test
    void absentMalformedAndOutOfRangeValues_fallBackToDefaults_durationsInMilliseconds() {
        final OptionReader reader = new OptionReader(ImmutableMap.of(
                "int", "3000000000", "long", "3000000000", "bad", "1.5", "duration", "1500", "iso", "PT1S"));
        assertEquals(7, reader.getInt("int", 7));
        assertEquals(3_000_000_000L, reader.getLong("long", 7));
        assertEquals(7, reader.getInt("bad", 7));
        assertEquals(7, reader.getInt("absent", 7));
        assertEquals(Duration.ofMillis(1500), reader.getDuration("duration", Duration.ZERO));
        assertEquals(Duration.ZERO, reader.getDuration("iso", Duration.ZERO));
    }

    @Test
    void options_readTheirKeys_orTakeTheDefaults() {
        final MqttToMongoDbOptions defaults = new MqttToMongoDbOptions(new OptionReader(ImmutableMap.of(
                "mqtt-to-mongodb.insert.threshold-elements", "many")));
        assertEquals(Duration.ofMillis(50), defaults.getInsertThresholdDuration());
        assertEquals(50, defaults.getInsertThresholdElements());
        assertEquals(1024, defaults.getInsertQueueCapacity());
        assertEquals(Duration.ofSeconds(10), defaults.getQueryTimeout());
        assertEquals(Duration.ofSeconds(30), defaults.getServerSelectionTimeout());
        assertEquals(Runtime.getRuntime().availableProcessors(), defaults.getRetryThreadCount());
        assertEquals(Duration.ofMillis(200), defaults.getInitialMaxResendDelay());
        assertEquals(Duration.ofSeconds(20), defaults.getFinalMaxResendDelay());
        assertEquals(5, defaults.getCountPerMessage());
        assertEquals(Duration.ofMinutes(1), defaults.getCountRefreshPeriod());

        final MqttToMongoDbOptions set = new MqttToMongoDbOptions(new OptionReader(ImmutableMap.<String, String>builder()
                .put("mqtt-to-mongodb.insert.threshold-duration", "10")
                .put("mqtt-to-mongodb.insert.threshold-elements", "2")
                .put("mqtt-to-mongodb.insert.queue-capacity", "3")
                .put("mqtt-to-mongodb.query-timeout", "4")
                .put("mqtt-to-mongodb.server-selection-timeout", "5")
                .put("mqtt-to-mongodb.retry.thread.count", "6")
                .put("mqtt-to-mongodb.initial-max-resend-delay", "7")
                .put("mqtt-to-mongodb.final-max-resend-delay", "8")
                .put("log-rate-limit.count-per-message", "9")
                .put("log-rate-limit.count-refresh-period", "11")
                .build()));
        assertEquals(Duration.ofMillis(10), set.getInsertThresholdDuration());
        assertEquals(2, set.getInsertThresholdElements());
        assertEquals(3, set.getInsertQueueCapacity());
        assertEquals(Duration.ofMillis(4), set.getQueryTimeout());
        assertEquals(Duration.ofMillis(5), set.getServerSelectionTimeout());
        assertEquals(6, set.getRetryThreadCount());
        assertEquals(Duration.ofMillis(7), set.getInitialMaxResendDelay());
        assertEquals(Duration.ofMillis(8), set.getFinalMaxResendDelay());
        assertEquals(9, set.getCountPerMessage());
        assertEquals(Duration.ofMillis(11), set.getCountRefreshPeriod());
    }
}
