/*
 * Exercises the admin side of the script-facing MongoDB wrappers against one shared server: index
 * creation and removal, collection and database statistics, server information, raw and admin
 * commands, read and write concerns and preferences, and how the wrappers describe themselves. One
 * MongoTestSupport is started for the whole class, and every test reaches the database through
 * call(), which invokes a named script method on a wrapper object. Each test works on its own
 * collection names, so results such as index counts and sizes do not depend on which tests ran
 * before.
 */
package coldfusion.nosql.mongo;

import com.mongodb.MongoBulkWriteException;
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

/** Indexes, statistics, server information, commands, concerns and dump support. */
class AdminAndStatsTest {

    /**
     * Started once in start() and closed in stop(); the tests share it and must not close it
     * themselves.
     */
    static MongoTestSupport support;
    /**
     * Database wrapper for adminstatstest, taken from the handle's db method and shared by every
     * test.
     */
    static Object db;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "adminstatstest");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void indexesAreCreatedEnforcedAndDropped() throws Throwable {
        Object others = call(db, "collection", "others");
        // An index on a second collection, checked at the end to show that dropping all indexes on
        // items leaves other collections alone.
        call(others, "createIndex", struct("tag", 1));
        Object items = call(db, "collection", "items");
        // createIndex returns the generated name, field plus direction, so {sku: 1} becomes sku_1;
        // the unique option makes a later duplicate sku fail.
        assertEquals("sku_1", call(items, "createIndex", struct("sku", 1), struct("unique", true)));
        // createIndexes names each key the same way, so the descending {b: -1} becomes b_-1.
        assertEquals(List.of("a_1", "b_-1"), call(items, "createIndexes", array(struct("a", 1), struct("b", -1))));
        // Four indexes: the automatic _id_ plus sku_1, a_1 and b_-1.
        assertEquals(4, ((List<?>) call(items, "getIndexes")).size());
        call(items, "insertOne", struct("sku", "x"));
        // The second insert of sku x breaks the unique index; the failure surfaces as a bulk write
        // exception whose first write error carries server code 11000.
        MongoBulkWriteException duplicate = assertThrows(MongoBulkWriteException.class,
                () -> call(items, "insertOne", struct("sku", "x")));
        assertEquals(11000, duplicate.getWriteErrors().get(0).getCode());

        // An index can be dropped by its name or by the key document it was built from.
        call(items, "dropIndex", "a_1");
        call(items, "dropIndex", struct("b", -1));
        // After the two drops only _id_ and sku_1 remain, and reIndex reports that count of 2.
        assertEquals(2, ((Number) ((Map) call(items, "reIndex")).get("nIndexes")).intValue());
        // dropIndexes removes every index except _id_, which stays as the only name listed.
        call(items, "dropIndexes");
        assertEquals(List.of("_id_"), field(call(items, "getIndexes"), "name"));
        // others still holds its _id_ and tag_1 indexes.
        assertEquals(2, ((List<?>) call(others, "getIndexes")).size());
    }

    @Test
    void collectionStatisticsComeFromItsDocumentsAndIndexes() throws Throwable {
        Object sized = call(db, "collection", "sized");
        // Each document is 25 BSON bytes: {_id: int32, a: "xyz"}.
        call(sized, "insertMany", array(struct("_id", 1, "a", "xyz"), struct("_id", 2, "a", "xyz")));
        // stats reports count as the number of documents, here 2.
        Map stats = (Map) call(sized, "stats");
        assertEquals(2, ((Number) stats.get("count")).intValue());
        // dataSize sums both documents, 2 × 25 = 50 bytes, and storageSize is expected to report
        // the same figure.
        assertEquals(50L, ((Number) call(sized, "dataSize")).longValue());
        // avgObjSize is dataSize over count: 50 / 2 = 25.
        assertEquals(25L, ((Number) call(sized, "avgObjSize")).longValue());
        assertEquals(50L, ((Number) call(sized, "storageSize")).longValue());
        long indexSize = ((Number) call(sized, "totalIndexSize")).longValue();
        assertTrue(indexSize > 0);
        // With only the _id_ index present, its entry in indexSizes equals the whole index total.
        assertEquals(indexSize, ((Number) ((Map) call(sized, "indexSizes")).get("_id_")).longValue());
        // totalSize is data plus indexes and is compared as a Long.
        assertEquals(50L + indexSize, call(sized, "totalSize"));
        // The scale option divides the reported sizes: 50 / 2 = 25.
        assertEquals(25L, ((Number) ((Map) call(sized, "stats", struct("scale", 2))).get("size")).longValue());

        // latencyStats returns a list; its first entry holds the counters, and the single
        // insertMany counts as one write op.
        Map latency = (Map) ((List<?>) call(sized, "latencyStats")).get(0);
        Map writes = (Map) ((Map) latency.get("latencyStats")).get("writes");
        assertEquals(1L, ((Number) writes.get("ops")).longValue());
    }

    @Test
    void serverInformationIsAnsweredOnTheDatabase() throws Throwable {
        // A 5000-character string makes the data large enough that dividing the byte size by 1024
        // still gives a nonzero number.
        call(call(db, "collection", "info"), "insertOne", struct("_id", 1, "s", "x".repeat(5000)));
        assertEquals("adminstatstest", ((Map) call(db, "stats")).get("db"));
        // A numeric argument to stats is a scale, so kilobytes equal the byte dataSize divided by
        // 1024 with the fraction dropped.
        Map bytes = (Map) call(db, "stats"), kilobytes = (Map) call(db, "stats", 1024);
        assertEquals(((Number) bytes.get("dataSize")).longValue() / 1024, kilobytes.get("dataSize"));
        assertNotNull(((Map) call(db, "serverBuildInfo")).get("version"));
        assertNotNull(((Map) call(db, "serverCmdLineOpts")).get("argv"));
        assertNotNull(((Map) call(db, "hostInfo")).get("os"));
        // Sending getCmdLineOpts straight through runCommand on this database fails with server
        // error code 13, even though serverCmdLineOpts above returns argv.
        assertEquals(13, assertThrows(MongoCommandException.class,
                () -> call(db, "runCommand", struct("getCmdLineOpts", 1))).getErrorCode());
        assertEquals(true, ((Map) call(db, "isMaster")).get("ismaster"));
        // The user is created so that isMaster can be asked for the SASL mechanisms of
        // adminstatstest.reader.
        call(db, "createUser", struct("user", "reader", "pwd", "pw", "roles", array("read")));
        Map withMechs = (Map) call(db, "isMaster", struct("saslSupportedMechs", "adminstatstest.reader"));
        assertNotNull(withMechs.get("saslSupportedMechs"));
        // The currentOp command appears in its own list of in-progress operations.
        List<?> inprog = (List<?>) ((Map) call(db, "currentOp")).get("inprog");
        assertTrue(inprog.stream().anyMatch(op -> ((Map) ((Map) op).get("command")).containsKey("currentOp")));
        // Filtering on active operations in the info namespace yields an empty list, since nothing
        // else runs there at this point.
        assertEquals(List.of(), ((Map) call(db, "currentOp", struct("active", true, "ns", "adminstatstest.info"))).get("inprog"));
        assertNotNull(((Map) call(db, "serverStatus")).get("uptime"));
        // version returns the same string as the version field of serverBuildInfo.
        assertEquals(((Map) call(db, "serverBuildInfo")).get("version"), call(db, "version"));
    }

    @Test
    void commandsRunHereOnAdminAndOnSiblings() throws Throwable {
        call(call(db, "collection", "counted"), "insertOne", struct("_id", 1));
        // runCommand runs against this database, so count finds the one document just inserted.
        assertEquals(1, ((Number) ((Map) call(db, "runCommand", struct("count", "counted"))).get("n")).intValue());
        // adminCommand runs on admin; listDatabases includes adminstatstest because it already
        // holds data.
        List<?> databases = (List<?>) ((Map) call(db, "adminCommand", struct("listDatabases", 1))).get("databases");
        assertTrue(databases.stream().anyMatch(entry -> "adminstatstest".equals(((Map) entry).get("name"))));
        // getSiblingDB gives a wrapper for another database on the same connection, and getMongo
        // returns the very handle object the test started with.
        assertEquals("siblingtest", call(call(db, "getSiblingDB", "siblingtest"), "getName"));
        assertSame(support.handle, call(db, "getMongo"));
    }

    @Test
    void concernsAndPreferenceAreSetOnDatabaseAndCollection() throws Throwable {
        // A second database wrapper for the same database carries the concern settings checked
        // below.
        Object concerned = call(support.handle, "db", "adminstatstest");
        Object coll = call(concerned, "collection", "concerned");
        // With no read concern set, getReadConcern returns an empty JSON document as a string.
        assertEquals("{}", call(coll, "getReadConcern"));
        // The same setters and getters are checked on the database wrapper and then on the
        // collection wrapper.
        for (Object target : List.of(concerned, coll)) {
            call(target, "withReadConcern", "majority");
            call(target, "withWriteConcern", struct("writeConcern", struct("w", "majority")));
            call(target, "withReadPreference", struct("readPreference", "primaryPreferred"));
            // getReadConcern renders the level as JSON, while getMetadata reports it as the
            // uppercase level name.
            assertEquals("{\"level\": \"majority\"}", call(target, "getReadConcern"));
            assertEquals("MAJORITY", ((Map) call(target, "getMetadata")).get("readConcern"));
            assertEquals("majority", ((Map) call(target, "getWriteConcern")).get("w"));
            assertEquals("primaryPreferred", ((Map) call(target, "getReadPreference")).get("name"));
        }
        // An insert and a count still work with majority concerns and a primaryPreferred read
        // preference in place.
        call(coll, "insertOne", struct("_id", 1));
        assertEquals(1L, call(coll, "countDocuments"));
    }

    @Test
    void wrappersDescribeThemselvesAndRefuseClone() throws Throwable {
        Object coll = call(db, "collection", "described");
        // Database metadata gives the name under name, collection metadata gives it under
        // database.
        assertEquals("adminstatstest", ((Map) call(db, "getMetadata")).get("name"));
        assertEquals("adminstatstest", ((Map) call(coll, "getMetadata")).get("database"));
        assertEquals("MongoDBDatabase", call(db, "getLabel"));
        assertEquals("MongoDB Collection", call(coll, "getLabel"));
        // clone is refused with CloneNotSupportedException rather than copying the wrapper.
        assertThrows(CloneNotSupportedException.class, () -> call(db, "clone"));
    }
}
