/*
 * Runs a map-reduce over five seeded orders that sums qty per name. It first returns the results
 * inline, then writes them to a "totals" collection, and finally adds a query filter and a
 * finalize function. Results are turned into _id to value maps and compared with Map.equals, so
 * the order in which the server returns them does not matter.
 */
package coldfusion.nosql.mongo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** mapReduce, inline and into an output collection, with query and finalize. */
class MapReduceTest {

    /**
     * JavaScript source passed as strings to mapReduce. The map function emits each order's qty
     * under its name, and the reduce function sums the values emitted for one name.
     */
    static final String MAP = "function() { emit(this.name, this.qty); }";
    static final String REDUCE = "function(key, values) { return Array.sum(values); }";

    static MongoTestSupport support;
    static Object db;
    static Object orders;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "mapreducetest");
        orders = call(db, "collection", "orders");
        call(orders, "insertMany", array(struct("name", "a", "qty", 2), struct("name", "b", "qty", 5),
                struct("name", "a", "qty", 3), struct("name", "c", "qty", 1), struct("name", "a", "qty", 4)));
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /** The results as _id → value, in the order returned. */
    private static Map<Object, Object> totals(Object results) {
        // Each result document contributes its _id as the key and its value. A later document with
        // the same _id would overwrite the earlier one.
        Map<Object, Object> totals = new LinkedHashMap<>();
        ((List<?>) results).forEach(doc -> totals.put(((Map) doc).get("_id"), ((Map) doc).get("value")));
        return totals;
    }

    @Test
    void sumOfQtyPerNameInlineAndIntoCollection() throws Throwable {
        // The sums are a 2+3+4=9, b 5 and c 1. They compare as Double values.
        Map<Object, Object> expected = Map.of("a", 9.0, "b", 5.0, "c", 1.0);
        assertEquals(expected, totals(call(orders, "mapReduce", MAP, REDUCE)));

        // With out set, the results are still returned, and the same documents are written to the
        // totals collection, which is then read back.
        assertEquals(expected, totals(call(orders, "mapReduce", MAP, REDUCE, struct("out", "totals"))));
        Object written = call(call(call(db, "collection", "totals"), "find", struct()), "toArray");
        assertEquals(expected, totals(written));
    }

    @Test
    void queryAndFinalize() throws Throwable {
        // The qty > 2 filter keeps a:3, a:4 and b:5, giving a 7 and b 5. Finalize multiplies these
        // to 70 and 50, and c is left out.
        Object results = call(orders, "mapReduce", MAP, REDUCE, struct("query", struct("qty", struct("$gt", 2)),
                "finalize", "function(key, value) { return value * 10; }"));
        assertEquals(Map.of("a", 70.0, "b", 50.0), totals(results));
    }
}
