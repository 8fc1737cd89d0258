/*
 * The start: a short example that plays the host server's part, since the host is not to be had here.
 * It starts an OSGi framework, starts the bundle through its Activator, and calls the module by name as a
 * script page would. With no argument it runs the MongoDB server stand-in (mongostandin) on 127.0.0.1 at a
 * free port; with a mongodb:// address as its argument it uses that server instead.
 */
package hoststart;

import coldfusion.nosql.NoSQLFactory;
import coldfusion.nosql.mongo.Activator;
import coldfusion.nosql.mongo.CFMongoServiceImpl;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import de.bwaldvogel.mongo.MongoServer;
import mongostandin.StandInBackend;
import org.apache.felix.framework.Felix;

import java.nio.file.Files;
import java.util.Map;

public class HostStart {

    public static void main(String[] args) throws Throwable {
        MongoServer server = null;
        Object settings = args.length > 0 ? args[0] : null;
        if (settings == null) {
            server = StandInBackend.start();
            settings = struct("host", "127.0.0.1", "port", server.getLocalAddress().getPort());
        }
        Felix framework = new Felix(Map.of("org.osgi.framework.storage", Files.createTempDirectory("felix").toString(),
                "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        Activator activator = new Activator();
        activator.start(framework.getBundleContext());

        NoSQLFactory factory = ServiceFactory.getNoSQLService().getServiceFactory("mongodb");
        NamedInvokable handle = (NamedInvokable) ((CFMongoServiceImpl) factory).getServiceHandle(settings);
        Object db = call(handle, "db", "example");
        Object orders = call(db, "collection", "orders");
        call(orders, "drop");
        System.out.println("insertOne: " + call(orders, "insertOne", struct("name", "pen", "qty", 2)));
        System.out.println("insertOne: " + call(orders, "insertOne", struct("name", "ink", "qty", 5)));
        System.out.println("find: " + call(call(orders, "find"), "toArray"));
        System.out.println("countDocuments: " + call(orders, "countDocuments"));

        call(handle, "close");
        activator.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
        if (server != null) {
            server.shutdownNow();
        }
        System.exit(0);
    }

    /** Calls a method by name with positional arguments, as a script page does. */
    private static Object call(Object target, String method, Object... args) throws Throwable {
        Struct params = new Struct();
        for (int i = 0; i < args.length; i++) {
            params.put(String.valueOf(i + 1), args[i]);
        }
        return ((NamedInvokable) target).invoke(method, params, null);
    }

    private static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }
}
