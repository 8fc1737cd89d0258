/*
 * Creates a view over a collection with a `$match` pipeline and checks that it reads, counts and
 * lists like a collection but refuses writes. The class-wide `support` fixture and the `db` handle
 * to database `viewstest` are set once in `start` and used by the single test.
 */
package coldfusion.nosql.mongo;

import com.mongodb.MongoCommandException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.field;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** createView, then reading, listing and writing the view. */
class ViewsTest {

    static MongoTestSupport support;
    static Object db;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "viewstest");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void viewShowsTheMatchingSourceDocumentsAndRefusesWrites() throws Throwable {
        call(call(db, "collection", "orders"), "insertMany",
                array(struct("_id", 1, "qty", 3), struct("_id", 2, "qty", 7), struct("_id", 3, "qty", 9)));
        // Only quantities above 5 pass the `$match`, so of the three orders only `_id` 2 (qty 7)
        // and 3 (qty 9) appear in the view.
        call(db, "createView", "bigOrders", "orders", array(struct("$match", struct("qty", struct("$gt", 5)))));
        Object view = call(db, "collection", "bigOrders");

        assertEquals(List.of(2, 3), field(call(call(view, "find"), "toArray"), "_id"));
        assertEquals(2L, call(view, "countDocuments"));

        // Filtering by name returns exactly one entry, reported as type `view` with `viewOn`
        // naming the source collection.
        List<?> infos = (List<?>) call(db, "getCollectionInfos", struct("name", "bigOrders"));
        assertEquals(1, infos.size());
        Map info = (Map) infos.get(0);
        assertEquals("view", info.get("type"));
        assertEquals("orders", ((Map) info.get("options")).get("viewOn"));

        MongoCommandException refused = assertThrows(MongoCommandException.class,
                () -> call(view, "insertOne", struct("_id", 4, "qty", 8)));
        // Writing to a view fails at the server with code 166, not with a wrapper exception.
        assertEquals(166, refused.getErrorCode());
    }
}
