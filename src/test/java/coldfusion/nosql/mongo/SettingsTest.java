/*
 * Checks that the Mongo service factory and MongoClientSettingsBuilder turn datasource structs
 * into working client handles and driver settings. Each test reads the shared `support` fixture
 * for its port, default settings and factory, and most prove a handle by calling `names`, which
 * writes and then reads through it. The settings tests also inspect the built MongoClientSettings
 * directly, so no server is needed there. The unix-socket and TLS tests put their own listener in
 * front of a server: a forwarding thread pair in one case, and a TLS-enabled MongoServer with a
 * freshly generated key in the other.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.Struct;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.TagSet;
import com.mongodb.Tag;
import com.mongodb.WriteConcern;
import de.bwaldvogel.mongo.MongoServer;
import mongostandin.StandInBackend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** The factory, verifyConnection and datasource settings. */
class SettingsTest {
    /**
     * Started once for the class by `start` and shut by `stop`, so every test shares one server
     * and factory.
     */
    static MongoTestSupport support;

    @BeforeAll
    static void start() throws Exception {
        support = MongoTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /**
     * Inserts a document into collection `c` of database `settings` before listing names. The
     * database and collection then exist, and a list containing `c` shows the handle both wrote
     * and read through the server.
     */
    private static List names(Object handle) throws Throwable {
        Object coll = call(call(handle, "db", "settings"), "collection", "c");
        call(coll, "insertOne", struct("x", 1));
        return (List) call(call(handle, "db", "settings"), "getCollectionNames");
    }

    @Test
    void factoryMakesHandlesAndBsonValues() throws Throwable {
        CFMongoServiceImpl factory = support.factory;
        // One handle comes from a bare connection string and the other from the support settings
        // struct with `false` as a second argument; both must reach the same server.
        Object fromString = factory.getServiceHandle("mongodb://127.0.0.1:" + support.port);
        Object lazy = factory.getServiceHandle(support.settings(), false);
        assertTrue(names(fromString).contains("c"));
        assertTrue(names(lazy).contains("c"));
        call(fromString, "close");
        call(lazy, "close");

        String hex = "5f1d7a2b3c4d5e6f70819203";
        Object id = factory.newMongoObjectID(hex);
        assertEquals(hex, id.toString());
        // 1600000000000 ms is 1600000000 s, which is 0x5f5e1000, and an ObjectID built from a Date
        // starts with those eight hex digits of its seconds.
        assertEquals("5f5e1000", factory.newMongoObjectID(new Date(1600000000000L)).toString().substring(0, 8));
        Object coll = call(call(support.handle, "db", "settings"), "collection", "values");
        call(coll, "insertOne", struct("_id", id,
                "re", factory.newBsonRegExp("^a", "i"),
                "ref", factory.newMongoDbRef("values", id, "settings"),
                "js", factory.newBsonJS("function() { return x; }", struct("x", 1)),
                "max", factory.newBsonMaxKey(), "min", factory.newBsonMinKey()));
        // The filter passes the hex string, not the ObjectID, yet the test expects the stored
        // document back with its ObjectID `_id`.
        Map doc = (Map) call(coll, "findOne", struct("_id", hex));
        assertEquals(id, doc.get("_id"));
        assertEquals("^a", ((coldfusion.nosql.mongo.bson.types.CFMongoRegExp) doc.get("re")).get("pattern"));
        assertEquals(id, ((coldfusion.nosql.mongo.bson.types.CFMongoDBRef) doc.get("ref")).get("id"));
        assertEquals("function() { return x; }", ((coldfusion.nosql.mongo.bson.types.CFBsonJS) doc.get("js")).get("code"));
        // `assertSame` requires max and min keys to come back as the very instances the factory
        // returns, not as equal copies.
        assertSame(factory.newBsonMaxKey(), doc.get("max"));
        assertSame(factory.newBsonMinKey(), doc.get("min"));
    }

    @Test
    void verifyConnectionPingsTheDatasource() throws Exception {
        assertTrue(support.factory.verifyConnection(support.settings()));
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the verification below must fail to connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MongoConfigException e = assertThrows(MongoConfigException.class,
                () -> support.factory.verifyConnection(struct("host", "127.0.0.1", "port", closedPort)));
        // A failed ping is reported as a MongoConfigException whose type is
        // `DatasourceVerificationFailed`, not as a driver exception.
        assertEquals("DatasourceVerificationFailed", e.getType());
    }

    @Test
    void settingsReachTheClient() throws Throwable {
        // The port is given inside `host` rather than as a separate key, and `readPreferenceTags`
        // is an array of structs that should become TagSets.
        Struct settings = struct("host", "127.0.0.1:" + support.port, "replicaSet", "rs0", "compressors", "zlib",
                "zlibCompressionLevel", 6,
                "readPreference", "secondaryPreferred", "readPreferenceTags", array(struct("dc", "east")),
                "maxStalenessSeconds", 120, "w", "majority", "readConcern", "majority");
        MongoClientSettings built = new MongoClientSettingsBuilder(settings).buildSettings();
        assertEquals("rs0", built.getClusterSettings().getRequiredReplicaSetName());
        assertEquals(support.port, built.getClusterSettings().getHosts().get(0).getPort());
        // A bracketed IPv6 host with a port suffix must also be split correctly, giving port
        // 28000.
        assertEquals(28000, new MongoClientSettingsBuilder(struct("host", "[::1]:28000")).buildSettings()
                .getClusterSettings().getHosts().get(0).getPort());
        assertEquals("zlib", built.getCompressorList().get(0).getName());
        // `LEVEL` is the zlib compressor property. The 0 is only the default returned if the
        // property is absent, so 6 proves `zlibCompressionLevel` was applied.
        assertEquals(6, built.getCompressorList().get(0).getProperty("LEVEL", 0));
        assertEquals(ReadPreference.secondaryPreferred(List.of(new TagSet(new Tag("dc", "east"))), 120, TimeUnit.SECONDS),
                built.getReadPreference());
        assertEquals(WriteConcern.MAJORITY, built.getWriteConcern());
        assertEquals(ReadConcern.MAJORITY, built.getReadConcern());
        Object handle = support.factory.getServiceHandle(settings);
        assertTrue(names(handle).contains("c"));
        call(handle, "close");

        // `maxStalenessSeconds` without any tags must still be carried into the read preference,
        // giving `nearest` with a 90-second staleness.
        ReadPreference staleOnly = new MongoClientSettingsBuilder(struct("host", "127.0.0.1",
                "readPreference", "nearest", "maxStalenessSeconds", 90)).buildSettings().getReadPreference();
        assertEquals(ReadPreference.nearest(90, TimeUnit.SECONDS), staleOnly);
    }

    @Test
    void badSettingsAreRefusedWithTheirMessage() {
        // A non-numeric port is refused while the settings are built, with the exact message the
        // test checks.
        MongoConfigException port = assertThrows(MongoConfigException.class,
                () -> new MongoClientSettingsBuilder(struct("host", "127.0.0.1", "port", "abc")).buildSettings());
        assertEquals("The value of port must be an integer.", port.getMessage());
        MongoConfigException mechanism = assertThrows(MongoConfigException.class,
                () -> new MongoClientSettingsBuilder(struct("host", "127.0.0.1", "username", "u", "password", "p",
                        "authMechanism", "NOPE")).buildSettings());
        assertEquals("Invalid authentication mechanism NOPE.", mechanism.getMessage());
    }

    @Test
    void mechanismPropertiesReachTheCredential() {
        // `authMechanismProperties` arrive from two places: `SERVICE_NAME` in the connection
        // string, and the rest in a struct. All three must end up on the one credential.
        MongoCredential gssapi = new MongoClientSettingsBuilder(struct(
                "host", "mongodb://u@127.0.0.1/?authMechanism=GSSAPI&authMechanismProperties=SERVICE_NAME:svc",
                "authMechanismProperties", struct("CANONICALIZE_HOST_NAME", "true", "SERVICE_REALM", "R")))
                .buildSettings().getCredential();
        assertEquals("svc", gssapi.getMechanismProperty("SERVICE_NAME", null));
        // The struct value is the string "true", but the credential must hold Boolean true for
        // `CANONICALIZE_HOST_NAME`.
        assertEquals(true, gssapi.getMechanismProperty("CANONICALIZE_HOST_NAME", null));
        assertEquals("R", gssapi.getMechanismProperty("SERVICE_REALM", null));
    }

    @Test
    void unixSocketHostWithSnappyAndZlibReachesTheServer() throws Throwable {
        // The host is a filesystem path ending in `.sock`, created in a fresh temp directory so
        // the path is unused.
        Path socket = Files.createTempDirectory("unix").resolve("mongo.sock");
        ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        listener.bind(UnixDomainSocketAddress.of(socket));
        // Forwards each connection on the unix socket to the stand-in's TCP port.
        Thread forwarder = new Thread(() -> {
            try {
                // The loop ends only when `accept` throws; closing the listener in the `finally`
                // below does that, and the empty catch lets the thread exit quietly.
                while (true) {
                    SocketChannel client = listener.accept();
                    SocketChannel server = SocketChannel.open(new InetSocketAddress("127.0.0.1", support.port));
                    // One pump per direction, so the driver's requests and the server's replies
                    // flow at the same time.
                    pump(client, server);
                    pump(server, client);
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the loop is still blocked in `accept`.
        forwarder.setDaemon(true);
        forwarder.start();
        try {
            Object handle = support.factory.getServiceHandle(struct("host", socket.toString(),
                    "compressors", "snappy,zlib", "zlibCompressionLevel", 6));
            assertTrue(names(handle).contains("c"));
            call(handle, "close");
        } finally {
            listener.close();
        }
    }

    /**
     * Copies bytes from `from` to `to` on its own daemon thread until `from` reaches end of
     * stream, then closes `to` so the far side sees end of stream too.
     */
    private static void pump(SocketChannel from, SocketChannel to) {
        Thread copier = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            try {
                // `read` returns -1 at end of stream, which ends the loop; 0 or more bytes keeps
                // copying.
                while (from.read(buffer) >= 0) {
                    // `flip` turns the bytes just read into the readable region, from position 0
                    // up to what was filled.
                    buffer.flip();
                    // A single `write` may send only part of the buffer, so it repeats until
                    // nothing remains.
                    while (buffer.hasRemaining()) {
                        to.write(buffer);
                    }
                    // `clear` resets the buffer for the next read; without it, later reads would
                    // find no room.
                    buffer.clear();
                }
                // Closing the destination on end of stream ends the pump copying the other way,
                // which hits end of stream or an IOException in turn.
                to.close();
            } catch (IOException closed) {
            }
        });
        copier.setDaemon(true);
        copier.start();
    }

    @Test
    void sslWithATrustStoreConnects() throws Throwable {
        Path dir = Files.createTempDirectory("tls");
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // `waitFor` returns false if keytool has not exited within 60 seconds; the exit value is
        // checked only after it has exited.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        MongoServer server = new MongoServer(new StandInBackend());
        server.enableSsl((PrivateKey) keyStore.getKey("server", "secret".toCharArray()), null,
                (X509Certificate) keyStore.getCertificate("server"));
        // Port 0 lets the system pick a free port, which is read back from `getLocalAddress`
        // below.
        server.bind("127.0.0.1", 0);
        try {
            // The keystore holding the server's own certificate also serves as the client trust
            // store, so the self-signed certificate is trusted.
            Struct tls = struct("host", "127.0.0.1", "port", server.getLocalAddress().getPort(), "ssl", true,
                    "sslTrustStore", store.toString(), "sslTrustStorePassword", "secret", "sslTrustStoreType", "PKCS12");
            Object handle = support.factory.getServiceHandle(tls);
            assertTrue(names(handle).contains("c"));
            call(handle, "close");
            // An unknown `sslStoreProvider` must fail while the settings are built, reported with
            // type `SSLConfigError`, without contacting the server.
            tls.put("sslStoreProvider", "NoSuchProvider");
            assertEquals("SSLConfigError", assertThrows(MongoConfigException.class,
                    () -> new MongoClientSettingsBuilder(tls).buildSettings()).getType());
        } finally {
            server.shutdownNow();
        }
    }
}
