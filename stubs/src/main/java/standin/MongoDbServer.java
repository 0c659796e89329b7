/*
 * Stand-in for MongoDB: starts the served mongo-java-server with its in-memory backend and runs
 * until stopped. Arguments: [host] [port] [PKCS#12 key store] [key store password]; with a key
 * store it serves TLS with the key and certificate chain of the store's first key entry.
 * With the arguments --list <connection string> <database> <collection> it prints the documents
 * of that collection instead.
 */
package standin;

import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public final class MongoDbServer {

    private MongoDbServer() {
    }

    public static void main(final @NotNull String @NotNull [] args) throws Exception {
        if (args.length == 4 && args[0].equals("--list")) {
            find(args[1], args[2], args[3]).forEach(document -> System.out.println(document.toJson()));
            return;
        }
        final String host = args.length > 0 ? args[0] : "localhost";
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        final MongoServer server = start(host, port, args.length > 3 ? Path.of(args[2]) : null, args.length > 3 ? args[3] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on " + host + ":" + port + (args.length > 3 ? " with TLS" : ""));
        Thread.currentThread().join();
    }

    /**
     * Starts a server on the given address, with TLS when a key store is given.
     */
    public static @NotNull MongoServer start(
            final @NotNull String host,
            final int port,
            final @Nullable Path keyStore,
            final @Nullable String password) throws Exception {
        // Unlike a MongoDB server, which keeps its data on disk, the memory backend holds every
        // database only in this process, so all written documents are gone once it stops and each
        // start begins empty.
        final MongoServer server = new MongoServer(new MemoryBackend());
        if (keyStore != null && password != null) {
            final KeyStore store = KeyStore.getInstance("PKCS12");
            try (final InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, password.toCharArray());
            }
            String alias = null;
            for (final String candidate : Collections.list(store.aliases())) {
                if (alias == null && store.isKeyEntry(candidate)) {
                    alias = candidate;
                }
            }
            if (alias == null) {
                throw new IllegalArgumentException("No key entry in " + keyStore);
            }
            final PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
            final X509Certificate[] chain = Arrays.stream(store.getCertificateChain(alias))
                    .map(X509Certificate.class::cast)
                    .toArray(X509Certificate[]::new);
            server.enableSsl(key, null, chain);
        }
        server.bind(host, port);
        return server;
    }

    /**
     * @return the documents of a collection, read through the MongoDB driver.
     */
    public static @NotNull List<Document> find(
            final @NotNull String connectionString,
            final @NotNull String database,
            final @NotNull String collection) throws Exception {
        final List<Document> documents = new CopyOnWriteArrayList<>();
        final CompletableFuture<Void> done = new CompletableFuture<>();
        try (final MongoClient client = MongoClients.create(connectionString)) {
            client.getDatabase(database).getCollection(collection).find().subscribe(new Subscriber<>() {
                @Override
                public void onSubscribe(final @NotNull Subscription subscription) {
                    subscription.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(final @NotNull Document document) {
                    documents.add(document);
                }

                @Override
                public void onError(final @NotNull Throwable t) {
                    done.completeExceptionally(t);
                }

                @Override
                public void onComplete() {
                    done.complete(null);
                }
            });
            done.get(1, TimeUnit.MINUTES);
        }
        return documents;
    }
}
