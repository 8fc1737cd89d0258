/*
 * Tests reading from a people collection that start seeds with five documents aged 25 to 50, using
 * find iterators, findOne and a raw cursor. find returns an iterator whose option calls change
 * that same iterator. toArray, count, forEach, map and cursor then run the query. The tests only
 * read, so they share the seeded data.
 */
package coldfusion.nosql.mongo;

import coldfusion.nosql.mongo.cursor.CFMongoCursor;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.UDFMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.field;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** Find and findOne, the find iterator's options, count, callbacks and the cursor. */
class FindTest {

    static MongoTestSupport support;
    static Object people;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        people = call(call(support.handle, "db", "findtest"), "collection", "people");
        call(people, "insertMany", array(struct("name", "a", "age", 30), struct("name", "b", "age", 25),
                struct("name", "c", "age", 40), struct("name", "d", "age", 35), struct("name", "e", "age", 50)));
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /** The people aged 30 or more (a, d, c, e by age), in ascending age order. */
    private static Object adults() throws Throwable {
        // Ascending age gives a (30), d (35), c (40), e (50).
        return call(call(people, "find", struct("age", struct("$gte", 30))), "sort", struct("age", 1));
    }

    @Test
    void findOptionsToArrayAndCount() throws Throwable {
        Object it = call(people, "find", struct("age", struct("$gte", 30)));
        // Before any options are set, the count is the 4 people aged 30 or more.
        assertEquals(4L, call(it, "count"));
        // The results are discarded, yet the options still apply to it. Descending age gives e, c,
        // d, a; skip 1 leaves c, d, a; limit 2 leaves c, d. The projection keeps only name, so
        // each document has one key.
        call(call(call(call(it, "sort", struct("age", -1)), "skip", 1), "limit", 2), "projection", struct("name", 1, "_id", 0));
        List<?> docs = (List<?>) call(it, "toArray");
        assertEquals(List.of("c", "d"), field(docs, "name"));
        assertEquals(1, ((Map) docs.get(0)).size());
        // The count now follows skip and limit, giving 2.
        assertEquals(2L, call(it, "count"));

        // The second argument is a projection, so only age remains in the result.
        Map one = (Map) call(people, "findOne", struct("name", "c"), struct("age", 1, "_id", 0));
        assertEquals(1, one.size());
        assertEquals(40, ((Number) one.get("age")).intValue());
    }

    @Test
    void forEachMapAndCursor() throws Throwable {
        List<Object> seen = new ArrayList<>();
        // The callback receives the document and its 1-based position.
        call(adults(), "forEach", new UDFMethod(args -> seen.add(((Map) args[0]).get("name") + ":" + args[1])));
        assertEquals(List.of("a:1", "d:2", "c:3", "e:4"), seen);

        // map returns another iterator. Both toArray and first run the query and apply the
        // function.
        Object mapped = call(adults(), "map", new UDFMethod(args -> ((String) ((Map) args[0]).get("name")).toUpperCase()));
        assertEquals(List.of("A", "D", "C", "E"), call(mapped, "toArray"));
        assertEquals("A", call(mapped, "first"));

        CFMongoCursor<?> cursor = (CFMongoCursor<?>) call(adults(), "cursor");
        assertTrue(cursor.hasNext());
        assertEquals("a", ((Map) cursor.next()).get("name"));
        // After one next, itcount counts the 3 documents that remain and uses them up, so hasNext
        // turns false.
        assertEquals(3, cursor.itcount());
        assertFalse(cursor.hasNext());
    }

    @Test
    void unknownMethodOrWrongArgumentCountThrows() throws Throwable {
        Object it = call(people, "find");
        // An unknown method, a missing required argument (limit) and an extra argument (toArray
        // with 1) all raise the same exception.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(it, "explain"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(it, "limit"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(it, "toArray", 1));
    }
}
