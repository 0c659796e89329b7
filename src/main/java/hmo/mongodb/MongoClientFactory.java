/*
 * Builds a reactive MongoDB client for a route from its connection string and the shared route
 * options. create layers settings onto the connection string: a majority write concern with a
 * timeout, driver write retries turned off, and a server selection timeout. When TLS options are
 * configured, it also adds an SSL context that createSslContext builds from optional trust and key
 * stores. Failures while loading the stores or initialising the context are rethrown as unchecked
 * exceptions that name the connection.
 */
package hmo.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.WriteConcern;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;

import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;
import app.settings.MongoDbConnection;
import app.tls.TlsOptions;
import hivemq.mongodb.util.KeyStoreLoader;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for the {@link MongoClient}.
 *
 */
public class MongoClientFactory {

	private static final @NotNull Logger log = LoggerFactory.getLogger(MongoClientFactory.class);

	/**
	 * Returns a {@link com.mongodb.reactivestreams.client.MongoClient} client instance for the given connection.
	 */
	public static @NotNull MongoClient create(
			final @NotNull MqttToMongoDbRoute route, final @NotNull MqttToMongoDbOptions options) {
		final MongoDbConnection connection = route.getMongoDb();
		final MongoClientSettings.Builder builder = MongoClientSettings.builder();
		// Settings applied after the connection string replace any of the same options given in
		// it.
		builder.applyConnectionString(new ConnectionString(connection.getConnectionString()));
		// Writes must be acknowledged by a majority of replica set members, with a wait of at most
		// the query timeout in milliseconds.
		builder.writeConcern(WriteConcern.MAJORITY.withWTimeout(
				options.getQueryTimeout().toMillis(), TimeUnit.MILLISECONDS));
		// The driver does not retry writes itself; MongoInsertConsumer retries failed batches with
		// its own backoff.
		builder.retryWrites(false);
		builder.applyToClusterSettings(clusterBuilder ->
				clusterBuilder.serverSelectionTimeout(options.getServerSelectionTimeout().toMillis(), TimeUnit.MILLISECONDS));
		final TlsOptions tlsOptions = connection.getTlsOptions();
		// TLS is enabled only when the connection carries TLS options; otherwise the connection
		// string alone decides.
		if (tlsOptions != null) {
			builder.applyToSslSettings(sslBuilder -> {
				sslBuilder.context(createSslContext(connection, tlsOptions));
				sslBuilder.enabled(true);
				// Hostname checking is skipped exactly when verifyHostname is false.
				sslBuilder.invalidHostNameAllowed(!tlsOptions.getVerifyHostname());
			});
		}
		final MongoClientSettings settings = builder.build();
		log.debug(
				"Creating MongoDB client for <mqtt-to-mongodb-route> '{}' with the following settings: {}.",
				route.getId(),
				settings);

		return MongoClients.create(settings);
	}

	private static @NotNull SSLContext createSslContext(
			final @NotNull MongoDbConnection connection, final @NotNull TlsOptions tlsOptions) {
		final SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		final TrustManager[] trustManagers;
		try {
			// A null array passed to init makes the SSL context use the platform's default trust
			// managers.
			trustManagers =
					tlsOptions.getTrustStorePath() == null
							? null
							: KeyStoreLoader.loadTrustManagers(
							tlsOptions.getTrustStorePath(), tlsOptions.getTrustStorePassword());
		} catch (final Exception e) {
			throw new RuntimeException(
					"Cannot load truststore for <mongodb> '" + connection.getId() + "'.", e);
		}

		final KeyManager[] keyManagers;
		try {
			// An empty key manager array means no client certificate is presented.
			keyManagers =
					tlsOptions.getKeyStorePath() == null
							? new KeyManager[0]
							: KeyStoreLoader.loadKeyManagers(
							tlsOptions.getKeyStorePath(),
							tlsOptions.getKeyStorePassword(),
							tlsOptions.getKeyStorePrivateKeyPassword());
		} catch (final Exception e) {
			throw new RuntimeException(
					"Cannot load keystore for <mongodb> '" + connection.getId() + "'.", e);
		}

		try {
			sslContext.init(keyManagers, trustManagers, new SecureRandom());
			return sslContext;
		} catch (final KeyManagementException e) {
			throw new RuntimeException(
					"Cannot init SSLContext for <mongodb> '" + connection.getId() + "'.", e);
		}
	}
}
