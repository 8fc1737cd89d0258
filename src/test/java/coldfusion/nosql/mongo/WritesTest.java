/*
 * Covers the write paths of a collection handle: the insert forms, deletes, updates with upserts,
 * array filters and pipelines, bulk writes, find-and-modify, counts and aggregate. Each test uses
 * its own collection in database `writestest`, reached through `collection`. Results come back as
 * maps whose keys, such as `insertedCount`, `matchedCount` and `upsertedId`, are checked directly.
 * `all` reads a whole collection sorted by `_id`, so positional assertions match a fixed order.
 * The `support` fixture and `db` are set once in `start`.
 */
package coldfusion.nosql.mongo;

import com.mongodb.MongoBulkWriteException;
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

/** Inserts, deletes, updates, bulk writes, find-and-modify, counts, aggregate. */
class WritesTest {

    static MongoTestSupport support;
    static Object db;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "writestest");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    private static Object collection(String name) throws Throwable {
        return call(db, "collection", name);
    }

    /**
     * Sorting ascending by `_id` makes list positions stable, e.g. index 1 is `_id` 2 and index 3
     * is `_id` 4 in the tests below.
     */
    private static List<?> all(Object collection) throws Throwable {
        return (List<?>) call(call(call(collection, "find", struct()), "sort", struct("_id", 1)), "toArray");
    }

    @Test
    void insertsInEveryForm() throws Throwable {
        Object c = collection("inserts");
        Map one = (Map) call(c, "insertOne", struct("_id", 1, "name", "a"));
        assertEquals(true, one.get("acknowledged"));
        assertEquals(1, one.get("insertedCount"));
        assertEquals(List.of(1), one.get("insertedIds"));
        // A document may be given as a JSON string; position 1 of `all` later shows it stored with
        // `name` "b".
        call(c, "insertOne", "{\"_id\": 2, \"name\": \"b\"}");
        assertEquals(2, ((Map) call(c, "insertMany", array(struct("_id", 3), struct("_id", 4)))).get("insertedCount"));
        assertEquals(1, ((Map) call(c, "insert", array(struct("_id", 5)))).get("insertedCount"));
        // `insert` takes either an array or a JSON array string, and reports the count either way.
        assertEquals(2, ((Map) call(c, "insert", "[{\"_id\": 6}, {\"_id\": 7}]")).get("insertedCount"));
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), field(all(c), "_id"));
        assertEquals("b", ((Map) all(c).get(1)).get("name"));

        // A duplicate `_id` in `insertOne` surfaces as a MongoBulkWriteException whose first write
        // error has code 11000.
        MongoBulkWriteException duplicate = assertThrows(MongoBulkWriteException.class,
                () -> call(c, "insertOne", struct("_id", 1)));
        assertEquals(11000, duplicate.getWriteErrors().get(0).getCode());

        // With write concern `w: 0` the result reports `acknowledged` false and omits counts. The
        // count of 8 shows the document was still written.
        Map unacknowledged = (Map) call(c, "insertOne", struct("_id", 8), struct("writeConcern", struct("w", 0)));
        assertEquals(false, unacknowledged.get("acknowledged"));
        assertFalse(unacknowledged.containsKey("insertedCount"));
        assertEquals(8L, call(c, "countDocuments", struct()));
    }

    @Test
    void deletesWithCounts() throws Throwable {
        Object c = collection("deletes");
        call(c, "insertMany", array(struct("k", 1), struct("k", 1), struct("k", 1), struct("k", 2)));
        // Three documents have `k` 1: `deleteOne` removes one, `deleteMany` the remaining two,
        // leaving only the `k` 2 document.
        assertEquals(1L, ((Map) call(c, "deleteOne", struct("k", 1))).get("deletedCount"));
        assertEquals(2L, ((Map) call(c, "deleteMany", struct("k", 1))).get("deletedCount"));
        assertEquals(1L, call(c, "countDocuments", struct()));
    }

    @Test
    void updatesUpsertsArrayFiltersAndReplace() throws Throwable {
        Object c = collection("updates");
        call(c, "insertMany", array(struct("_id", 1, "g", "x", "n", 1), struct("_id", 2, "g", "x", "n", 2),
                struct("_id", 3, "g", "y", "n", 3, "marks", array(1, 5, 9))));
        // `updateOne` changes only the first `g` "x" match, `_id` 1, so `n` goes from 1 to 11.
        // `updateMany` then adds 100 to both, giving the 111 and 102 checked below.
        Map r = (Map) call(c, "updateOne", struct("g", "x"), struct("$inc", struct("n", 10)));
        assertEquals(List.of(1L, 1L), List.of(r.get("matchedCount"), r.get("modifiedCount")));
        r = (Map) call(c, "updateMany", struct("g", "x"), struct("$inc", struct("n", 100)));
        assertEquals(2L, r.get("modifiedCount"));
        r = (Map) call(c, "update", struct("g", "x"), struct("$set", struct("seen", true)), struct("multi", true));
        assertEquals(2L, r.get("modifiedCount"));
        // The upsert takes `_id` 4 from the filter, so `upsertedId` is 4.
        r = (Map) call(c, "update", struct("_id", 4), struct("$set", struct("g", "z")), struct("upsert", true));
        assertEquals(4, r.get("upsertedId"));
        // The filter `m >= 5` selects 5 and 9 in `marks` [1, 5, 9], so both become 0, giving [1,
        // 0, 0].
        call(c, "updateOne", struct("_id", 3), struct("$set", struct("marks.$[m]", 0)),
                struct("arrayFilters", array(struct("m", struct("$gte", 5)))));
        assertEquals(List.of(1, 0, 0), ((Map) all(c).get(2)).get("marks"));
        assertEquals(List.of(111, 102, 3), field(all(c), "n").subList(0, 3));
        assertEquals(List.of(true, true), field(all(c), "seen").subList(0, 2));

        // `replaceOne` swaps the whole body but keeps `_id` 4, leaving only `g` "w".
        r = (Map) call(c, "replaceOne", struct("_id", 4), struct("g", "w"));
        assertEquals(1L, r.get("modifiedCount"));
        assertEquals(Map.of("_id", 4, "g", "w"), all(c).get(3));
    }

    @Test
    void pipelineUpdatesAsListOrJsonString() throws Throwable {
        Object c = collection("pipelines");
        call(c, "insertMany", array(struct("_id", 1, "a", 1, "b", 2), struct("_id", 2, "a", 1, "b", 3), struct("_id", 3, "a", 2, "b", 4)));
        // The pipeline sets `sum` to a+b and then drops `b`: `_id` 1 gets 1+2=3, `_id` 2 gets
        // 1+3=4, and `_id` 3 is untouched because its `a` is 2.
        Map r = (Map) call(c, "updateMany", struct("a", 1),
                array(struct("$set", struct("sum", struct("$add", array("$a", "$b")))), struct("$unset", "b")));
        assertEquals(2L, r.get("modifiedCount"));
        // A pipeline given as a JSON string replaces `_id` 3 with `twice` = 4*2 = 8, dropping `a`
        // and `b`.
        call(c, "updateOne", struct("_id", 3), "[{\"$replaceWith\": {\"_id\": \"$_id\", \"twice\": {\"$multiply\": [\"$b\", 2]}}}]");
        assertEquals(List.of(Map.of("_id", 1, "a", 1, "sum", 3), Map.of("_id", 2, "a", 1, "sum", 4), Map.of("_id", 3, "twice", 8)), all(c));
        // The upsert seeds the new document from the filter's `_id` 4 and `a` 5, then the pipeline
        // sets `b` = 5+1 = 6.
        r = (Map) call(c, "updateOne", struct("_id", 4, "a", 5), array(struct("$set", struct("b", struct("$add", array("$a", 1))))),
                struct("upsert", true));
        assertEquals(4, r.get("upsertedId"));
        assertEquals(Map.of("_id", 4, "a", 5, "b", 6), all(c).get(3));
    }

    @Test
    void bulkWriteOfMixedOperations() throws Throwable {
        Object c = collection("bulk");
        call(c, "insertMany", array(struct("_id", 1, "k", 1), struct("_id", 2, "k", 1), struct("_id", 3, "k", 2), struct("_id", 4, "k", 3)));
        Map r = (Map) call(c, "bulkWrite", array(
                struct("insertOne", struct("document", struct("_id", 5, "k", 3))),
                struct("updateOne", struct("filter", struct("_id", 6), "update", struct("$set", struct("k", 4)), "upsert", true)),
                struct("updateMany", struct("filter", struct("k", 1), "update", struct("$set", struct("hit", true)))),
                struct("replaceOne", struct("filter", struct("_id", 3), "replacement", struct("k", 9))),
                struct("deleteOne", struct("filter", struct("k", 3))),
                struct("deleteMany", struct("filter", struct("k", 3)))));
        // From ids 1–4, the six operations give these counts. Inserted: 5. Matched: `_id` 1, 2 and
        // 3. Modified: the same three. Deleted: 4 and then 5, both with `k` 3. Upserted: `_id` 6.
        assertEquals(List.of(1, 3, 3, 2, 1), List.of(r.get("insertedCount"), r.get("matchedCount"), r.get("modifiedCount"),
                r.get("deletedCount"), r.get("upsertedCount")));
        // `upsertedIds` maps the operation's index in the array, 1, to the upserted `_id` 6.
        assertEquals(Map.of(1, 6), r.get("upsertedIds"));
        assertEquals(List.of(1, 2, 3, 6), field(all(c), "_id"));

        // A duplicate key inside `bulkWrite` does not throw; the result carries `writeErrors` with
        // code 11000, unlike `insertOne` above.
        Map failed = (Map) call(c, "bulkWrite", array(struct("insertOne", struct("document", struct("_id", 1)))));
        assertEquals(11000, ((Map) ((List<?>) failed.get("writeErrors")).get(0)).get("code"));
        // A malformed operation, with `doc` instead of `document`, is refused before any write
        // with type `BulkWriteError`.
        MongoException invalid = assertThrows(MongoException.class,
                () -> call(c, "bulkWrite", array(struct("insertOne", struct("doc", struct("_id", 7))))));
        assertEquals("BulkWriteError", invalid.getType());
        // Each pass inserts a fresh `_id` ("btrue" or "bfalse") and then a duplicate;
        // `insertedCount` is 1 whether the run is ordered or not.
        for (boolean ordered : List.of(true, false)) {
            Map counted = (Map) call(c, "bulkWrite", array(struct("insertOne", struct("document", struct("_id", "b" + ordered))),
                    struct("insertOne", struct("document", struct("_id", 1))),
                    struct("updateOne", struct("filter", struct("_id", 2), "update", struct("$set", struct("k", 5))))), struct("ordered", ordered));
            assertEquals(1, counted.get("insertedCount"));
        }
        // The operation name appears lower-cased in the message about the missing `replacement`.
        assertEquals("The operation replaceone is missing the required attribute replacement", assertThrows(MongoException.class,
                () -> call(c, "bulkWrite", array(struct("replaceOne", struct("filter", struct("_id", 1)))))).getMessage());
    }

    @Test
    void findOneAndDeleteReplaceUpdate() throws Throwable {
        Object c = collection("findandmodify");
        call(c, "insertMany", array(struct("_id", 1, "k", 1, "n", 1), struct("_id", 2, "k", 1, "n", 2), struct("_id", 3, "k", 1, "n", 3)));
        // Sorting `n` descending picks `_id` 3 (n 3). `returnNewDocument` returns the updated n
        // 13, and the projection keeps only `n`.
        Map updated = (Map) call(c, "findOneAndUpdate", struct("k", 1), struct("$inc", struct("n", 10)),
                struct("returnNewDocument", true, "sort", struct("n", -1), "projection", struct("n", 1, "_id", 0)));
        assertEquals(Map.of("n", 13), updated);
        // Without options, `findOneAndReplace` returns the document as it was before, still
        // holding `n` 2.
        Map before = (Map) call(c, "findOneAndReplace", struct("_id", 2), struct("k", 2));
        assertEquals(2, before.get("n"));
        Map replaced = (Map) call(c, "findOneAndReplace", struct("_id", 2), struct("k", 3), struct("returnNewDocument", true));
        assertEquals(Map.of("_id", 2, "k", 3), replaced);
        // The `k` 1 documents left are `_id` 1 (n 1) and `_id` 3 (n 13); ascending sort deletes
        // `_id` 1. `_id` 2 now has `k` 3 and is skipped.
        Map deleted = (Map) call(c, "findOneAndDelete", struct("k", 1), struct("sort", struct("n", 1)));
        assertEquals(1, deleted.get("_id"));
        // When nothing matches, `findOneAndDelete` returns null, not an empty map.
        assertNull(call(c, "findOneAndDelete", struct("k", 99)));
        assertEquals(List.of(2, 3), field(all(c), "_id"));
    }

    @Test
    void countsAndAggregate() throws Throwable {
        Object c = collection("counts");
        call(c, "insertMany", array(struct("g", "a", "n", 1), struct("g", "b", "n", 2), struct("g", "a", "n", 3),
                struct("g", "b", "n", 4), struct("g", "c", "n", 5)));
        assertEquals(5L, call(c, "count"));
        assertEquals(2L, call(c, "count", struct("g", "a")));
        assertEquals(4L, call(c, "countDocuments", struct("n", struct("$gt", 1))));
        // Four documents have n > 1; skipping 1 and limiting to 2 counts 2.
        assertEquals(2L, call(c, "countDocuments", struct("n", struct("$gt", 1)), struct("skip", 1, "limit", 2)));
        assertEquals(5L, call(c, "estimatedDocumentCount"));

        // `$lt 5` drops the `c` document (n 5). Group totals are a = 1+3 = 4 and b = 2+4 = 6,
        // sorted descending as b, a. With `batchSize` 1 both groups still come back in one list.
        List<?> totals = (List<?>) call(c, "aggregate", array(struct("$match", struct("n", struct("$lt", 5))),
                struct("$group", struct("_id", "$g", "total", struct("$sum", "$n"))), struct("$sort", struct("total", -1))),
                struct("allowDiskUse", true, "batchSize", 1));
        assertEquals(List.of("b", "a"), field(totals, "_id"));
        assertEquals(List.of(6, 4), field(totals, "total"));
    }
}
