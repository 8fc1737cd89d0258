/*
 * Tests database and collection operations by sending named method calls through
 * MongoTestSupport.call to the shared service handle and to a wrapper for the database
 * "dbcolltest". The start method builds one support instance and that wrapper for every test, and
 * stop closes them once after all tests have run. Each test creates the collections it reads, and
 * the assertions inspect the returned lists and maps directly.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.Scope;
import com.mongodb.MongoCommandException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.callNamed;
import static coldfusion.nosql.mongo.MongoTestSupport.field;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** Databases and collections (without views) through the service handle and a database. */
class DatabasesAndCollectionsTest {

    /**
     * Shared by all tests. It is static because the BeforeAll and AfterAll methods that create and
     * close it are static.
     */
    static MongoTestSupport support;
    static Object db;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "dbcolltest");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void handleListsDatabasesAndClosesAndReopens() throws Throwable {
        // A database is listed only once it holds data. This insert and the createCollection on
        // the next line make both databases appear in listDBNames.
        call(call(db, "collection", "seed"), "insertOne", struct("_id", 1));
        call(call(support.handle, "db", "dbcolltestother"), "createCollection", "seed");
        assertTrue(((List<?>) call(support.handle, "listDBNames")).containsAll(List.of("dbcolltest", "dbcolltestother")));

        // The filter narrows the listing to one database. With nameOnly set, the single entry
        // holds just its name. maxTime is passed by name through callNamed, as a struct keyed by
        // the parameter name, with a value of 5000 ms.
        Object listing = call(call(support.handle, "listDatabases"), "filter", struct("name", "dbcolltest"));
        listing = callNamed(call(listing, "nameOnly", true), "maxTime", struct("maxTime", 5000));
        assertEquals(List.of(Map.of("name", "dbcolltest")), call(listing, "toArray"));
        // Without nameOnly, the entry carries size fields. sizeOnDisk is above zero because of the
        // insert at the start of the test.
        Map first = (Map) call(call(call(support.handle, "listDatabases"), "filter", struct("name", "dbcolltest")), "first");
        assertTrue(((Number) first.get("sizeOnDisk")).longValue() > 0);
        assertEquals("dbcolltest", call(call(support.handle, "db", "dbcolltest"), "getName"));

        // Its own handle: the shared one's database wrappers would outlive its client.
        Object handle = support.factory.getServiceHandle(support.settings());
        // On a closed handle, listDBNames throws the pool-closed exception, and reOpen makes the
        // handle usable again. The handle is closed again at the end so that nothing leaks past
        // the test.
        call(handle, "close");
        assertEquals(true, call(handle, "isClosed"));
        assertThrows(CFMongoServiceHandle.MongoConnectionPoolClosedException.class, () -> call(handle, "listDBNames"));
        call(handle, "reOpen");
        assertEquals(false, call(handle, "isClosed"));
        assertTrue(((List<?>) call(handle, "listDBNames")).contains("dbcolltest"));
        call(handle, "close");
    }

    @Test
    void collectionsAreListedFoundAndCreatedCapped() throws Throwable {
        // The collection is capped at 3 documents. After inserting _id 1 to 5, only the last three
        // remain, in insertion order, so find returns 3, 4, 5.
        Object log = call(db, "createCollection", "log", struct("capped", true, "size", 100000, "max", 3));
        for (int i = 1; i <= 5; i++) {
            call(log, "insertOne", struct("_id", i));
        }
        assertEquals(List.of(3, 4, 5), field(call(call(log, "find"), "toArray"), "_id"));
        assertEquals(true, call(log, "isCapped"));
        assertEquals(3, ((Number) call(log, "max")).intValue());

        // getCollection on a name that does not exist yet still returns a wrapper. The insert then
        // creates the collection.
        call(call(db, "getCollection", "orders"), "insertOne", struct("_id", 1));
        assertTrue(((List<?>) call(db, "getCollectionNames")).containsAll(List.of("log", "orders")));
        List<?> infos = (List<?>) call(db, "getCollectionInfos", struct("name", "log"));
        assertEquals(1, infos.size());
        // The info's options repeat what createCollection was given, so max reads back as 3.
        assertEquals(3, ((Number) ((Map) ((Map) infos.get(0)).get("options")).get("max")).intValue());
        // With the extra true argument, each info holds only its name and type.
        assertEquals(List.of(Map.of("name", "orders", "type", "collection")),
                call(db, "getCollectionInfos", struct("name", "orders"), true));
        // Reading a key of the database as a Scope yields the collection wrapper of that name, as
        // a script's property access would.
        Object orders = ((Scope) db).get("orders");
        assertEquals(1L, call(orders, "countDocuments"));
        assertEquals(true, call(db, "collectionExists", "orders"));
        assertEquals(false, call(db, "collectionExists", "missing"));
    }

    @Test
    void renameWithinAndAcrossDatabasesThenDropThem() throws Throwable {
        Object source = call(db, "collection", "items");
        // The unique index on sku, together with the _id index, gives two indexes. The test later
        // checks that both survive the move to another database.
        call(source, "createIndex", struct("sku", 1), struct("unique", true));
        call(source, "insertOne", struct("_id", 1, "sku", "a"));
        call(db, "createCollection", "taken");

        call(source, "renameCollection", "items2");
        // Renaming onto an existing collection without the drop flag fails with a server command
        // error, and the test expects code 48.
        MongoCommandException exists = assertThrows(MongoCommandException.class,
                () -> call(call(db, "collection", "items2"), "renameCollection", "taken"));
        assertEquals(48, exists.getErrorCode());
        // With true as the extra argument, the existing target is dropped first, so the rename
        // succeeds.
        call(call(db, "collection", "items2"), "renameCollection", "taken", true);
        // A dotted name that starts with another database moves the collection across databases.
        call(call(db, "collection", "taken"), "renameCollection", "dbcolltestmoved.items");

        Object moved = call(call(support.handle, "db", "dbcolltestmoved"), "collection", "items");
        assertEquals(1L, call(moved, "countDocuments"));
        // A count of two shows the _id index and the unique sku index both moved with the data.
        assertEquals(2, ((List<?>) call(moved, "getIndexes")).size());
        assertFalse(((List<?>) call(db, "getCollectionNames")).contains("taken"));

        call(moved, "drop");
        assertEquals(false, call(call(support.handle, "db", "dbcolltestmoved"), "collectionExists", "items"));
        // The database is dropped after its only collection, and it then disappears from
        // listDBNames.
        call(call(support.handle, "db", "dbcolltestmoved"), "dropDatabase");
        assertFalse(((List<?>) call(support.handle, "listDBNames")).contains("dbcolltestmoved"));
    }
}
