package coldfusion.nosql.mongo;

import coldfusion.runtime.Array;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import de.bwaldvogel.mongo.MongoServer;
import mongostandin.StandInBackend;
import org.apache.felix.framework.Felix;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host for the tests: starts the MongoDB server stand-in and an OSGi framework, starts the
 * bundle, and makes a service handle from a datasource settings struct. Calls go through
 * invoke(name, args, null), as a script page's would.
 */
public final class MongoTestSupport implements AutoCloseable {
    public final MongoServer server;
    public final int port;
    public final Felix framework;
    public final Activator activator = new Activator();
    public final CFMongoServiceImpl factory;
    public final CFMongoServiceHandle handle;

    private MongoTestSupport() throws Exception {
        server = StandInBackend.start();
        port = server.getLocalAddress().getPort();
        Map<String, Object> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        framework = new Felix(config);
        framework.start();
        activator.start(framework.getBundleContext());
        factory = (CFMongoServiceImpl) ServiceFactory.getNoSQLService().getServiceFactory("mongodb");
        handle = (CFMongoServiceHandle) factory.getServiceHandle(settings());
    }

    public static MongoTestSupport start() throws Exception {
        return new MongoTestSupport();
    }

    /** Datasource settings for the stand-in server; the read timeout bounds every wait for a reply. */
    public Struct settings() {
        return struct("host", "127.0.0.1", "port", port, "readTimeout", 30000);
    }

    /** Calls a method by name with positional arguments. */
    public static Object call(Object target, String method, Object... args) throws Throwable {
        Struct params = new Struct();
        for (int i = 0; i < args.length; i++) {
            params.put(String.valueOf(i + 1), args[i]);
        }
        return ((NamedInvokable) target).invoke(method, params, null);
    }

    /** Calls a method by name with named arguments. */
    public static Object callNamed(Object target, String method, Map args) throws Throwable {
        return ((NamedInvokable) target).invoke(method, args, null);
    }

    public static Struct struct(Object... keysAndValues) {
        Struct s = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            s.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return s;
    }

    public static Array array(Object... values) {
        Array a = new Array();
        for (Object v : values) {
            a.add(v);
        }
        return a;
    }

    /** The value under one key of each document in a list. */
    public static List<Object> field(Object documents, String key) {
        List<Object> values = new ArrayList<>();
        for (Object document : (List<?>) documents) {
            values.add(((Map<?, ?>) document).get(key));
        }
        return values;
    }

    @Override
    public void close() throws Exception {
        handle.close();
        activator.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
        server.shutdownNow();
    }
}
