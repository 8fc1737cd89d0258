/*
 * Starts the MongoDB bundle in its test framework and checks that it registers the MongoService,
 * then drives one insert and find through the script-facing wrappers. Closing sits in finally, so
 * the bundle is stopped even when an assertion fails. Once it has stopped, the NoSQL service no
 * longer returns a factory for mongodb.
 */
package coldfusion.nosql.mongo;

import coldfusion.server.ServiceFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

class BundleTest {

    @Test
    void bundleStartsServesScriptCallsAndStops() throws Throwable {
        MongoTestSupport support = MongoTestSupport.start();
        try {
            assertNotNull(support.framework.getBundleContext().getServiceReference("coldfusion.server.MongoService"));
            Object orders = call(call(support.handle, "db", "bundle"), "collection", "orders");
            call(orders, "insertOne", struct("name", "a", "qty", 2));
            List docs = (List) call(call(orders, "find"), "toArray");
            assertEquals(1, docs.size());
            Map doc = (Map) docs.get(0);
            assertEquals("a", doc.get("name"));
            // Numbers come back as plain Integer, so the stored 2 compares equal to the literal.
            assertEquals(2, doc.get("qty"));
            assertNotNull(doc.get("_id"));
        } finally {
            support.close();
        }
        // Checked only after close: stopping the bundle unregisters the mongodb factory.
        assertNull(ServiceFactory.getNoSQLService().getServiceFactory("mongodb"));
    }
}
