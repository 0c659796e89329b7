package app.settings;

import app.tls.TlsOptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Configures a connection to a MongoDB cluster.
 */
@Unmodifiable
public class MongoDbConnection {

    /**
     * Routes pick this connection by matching their MongoDB id against this value.
     */
    private final @NotNull String id;
    private final @NotNull String connectionString;
    /**
     * Null means no TLS is configured for this connection.
     */
    private final @Nullable TlsOptions tlsOptions;

    public MongoDbConnection(
            final @NotNull String id,
            final @NotNull String connectionString,
            final @Nullable TlsOptions tlsOptions) {
        this.id = id;
        this.connectionString = connectionString;
        this.tlsOptions = tlsOptions;
    }

    /**
     * @return the ID of this configured MongoDB connection.
     */
    public @NotNull String getId() {
        return id;
    }

    /**
     * @return the complete connection string to the MongoDB cluster.
     */
    public @NotNull String getConnectionString() {
        return connectionString;
    }

    /**
     * @return TLS options to use. If {@code null}, no TLS secured connection is established.
     */
    public @Nullable TlsOptions getTlsOptions() {
        return tlsOptions;
    }
}
