/*
 * Opens change streams on collections, reads the insert, update, replace and delete events they
 * yield in order, and reopens streams from a resume token and from a start time. The next helper
 * checks that an event is there before fetching it. Because reads wait for events, the class-wide
 * timeout runs each test on a separate thread so it can be stopped. Each test watches its own
 * collection.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.Scope;
import org.bson.BsonInt32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** Watching a collection and reading its change events. hasNext/next wait for an event, hence the timeout. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ChangeStreamsTest {

    static MongoTestSupport support;
    static Object db;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "changestreamstest");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /**
     * Asserting hasNext first makes a missing event fail as an assertion instead of a bad cast of
     * a null result.
     */
    private static Map next(Object stream) throws Throwable {
        assertEquals(true, call(stream, "hasNext"));
        return (Map) call(stream, "next");
    }

    @Test
    void watchGivesTheCollectionsEventsInOrderAndResumes() throws Throwable {
        Object events = call(db, "collection", "events");
        // The stream is opened before any write, so every write below is captured from its start.
        Object stream = call(events, "watch");
        call(events, "insertOne", struct("_id", 1, "a", 1, "b", 2));
        // Taken just after the insert, so the insert's clusterTime must fall at or before this
        // moment.
        Date afterInsert = new Date();
        call(events, "updateOne", struct("_id", 1), struct("$set", struct("a", 5), "$unset", struct("b", "")));
        call(events, "replaceOne", struct("_id", 1), struct("z", 9));
        call(events, "deleteOne", struct("_id", 1));
        // A write to another collection, which a stream on events must skip; the fifth event is
        // therefore the second insert into events.
        call(call(db, "collection", "other"), "insertOne", struct("_id", 1));
        call(events, "insertOne", struct("_id", 2));

        Map insert = next(stream);
        // After next, the stream itself, read as a Scope, holds the resume token of the event just
        // read under _id; it is kept to resume right after the insert.
        Map token = (Map) ((Scope) stream).get("_id");
        assertEquals("insert", insert.get("operationType"));
        assertEquals("changestreamstest", ((Map) insert.get("ns")).get("db"));
        assertEquals("events", ((Map) insert.get("ns")).get("coll"));
        // documentKey values stay BSON types such as BsonInt32, while fullDocument fields come
        // back as host numbers.
        assertEquals(new BsonInt32(1), ((Map) insert.get("documentKey")).get("_id"));
        assertEquals(2, ((Map) insert.get("fullDocument")).get("b"));
        // The lag must be non-negative and under a minute, which shows clusterTime is converted to
        // a real Date.
        long lag = afterInsert.getTime() - ((Date) insert.get("clusterTime")).getTime();
        assertTrue(lag >= 0 && lag < 60_000, "clusterTime " + insert.get("clusterTime"));

        Map update = next(stream);
        assertEquals("update", update.get("operationType"));
        assertEquals(new BsonInt32(1), ((Map) update.get("documentKey")).get("_id"));
        assertEquals(new BsonInt32(5), ((Map) ((Map) update.get("updateDescription")).get("updatedFields")).get("a"));
        // Without updateLookup an update event carries only the changed and removed fields, and
        // fullDocument is null.
        assertEquals(List.of("b"), ((Map) update.get("updateDescription")).get("removedFields"));
        assertNull(update.get("fullDocument"));

        Map replace = next(stream);
        assertEquals("replace", replace.get("operationType"));
        assertEquals(9, ((Map) replace.get("fullDocument")).get("z"));
        Map delete = next(stream);
        assertEquals("delete", delete.get("operationType"));
        assertEquals(new BsonInt32(1), ((Map) delete.get("documentKey")).get("_id"));
        Map last = next(stream);
        assertEquals("events", ((Map) last.get("ns")).get("coll"));
        assertEquals(2, ((Map) last.get("fullDocument")).get("_id"));
        // Reading events leaves the stream open; only close marks it exhausted.
        assertEquals(false, call(stream, "isExhausted"));
        call(stream, "close");
        assertEquals(true, call(stream, "isExhausted"));

        // resumeAfter with the insert's token restarts just after the insert, so the first event
        // replayed is the update.
        Object resumed = call(events, "watch", array(), struct("resumeAfter", token));
        assertEquals("update", next(resumed).get("operationType"));
        call(resumed, "close");
    }

    @Test
    void pipelineAndOptionsApply() throws Throwable {
        Object items = call(db, "collection", "items");
        // The $match stage keeps only update events, and updateLookup makes each update carry the
        // whole current document, so s is present though the update only touched n.
        Object stream = call(items, "watch", array(struct("$match", struct("operationType", "update"))),
                struct("fullDocument", "updateLookup"));
        call(items, "insertOne", struct("_id", 1, "n", 1, "s", "x"));
        // Sleeps until 50 ms past the next whole second: at 12.300 s it waits 1050 − 300 = 750 ms
        // to reach 13.050 s, so the insert and the update fall in different seconds.
        Thread.sleep(1050 - System.currentTimeMillis() % 1000);
        // A stream started at this time yields the update first and not the insert from the
        // earlier second.
        Date second = new Date();
        call(items, "updateOne", struct("_id", 1), struct("$inc", struct("n", 1)));
        Map update = next(stream);
        assertEquals("update", update.get("operationType"));
        assertEquals("x", ((Map) update.get("fullDocument")).get("s"));
        call(stream, "close");

        Object fromSecond = call(items, "watch", array(), struct("startAtOperationTime", second));
        assertEquals("update", next(fromSecond).get("operationType"));
        call(fromSecond, "close");
    }
}
