/*
 * Tests client sessions started from the service handle. Collections reached through the session's
 * db take part in its transactions, so abortTransaction undoes their writes and commitTransaction
 * keeps them. Session metadata, transaction numbers, operation time and ending the session are
 * checked along the way. A failing startTransaction surfaces as the module's MongoException with a
 * named type.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.Scope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** Sessions and transactions, with the session's properties. */
class SessionsTest {

    static MongoTestSupport support;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void abortUndoesAndCommitKeepsTheWrites() throws Throwable {
        Object session = call(support.handle, "startSession");
        // Before any operation, a new session has no operation time.
        assertNull(((Map) call(session, "getMetadata")).get("operationtime"));
        assertNull(call(session, "getOperationTime"));
        Object people = call(call(session, "db", "sessionstest"), "collection", "people");

        call(session, "startTransaction");
        // Recorded so the test can check that the next transaction gets the number one higher.
        long first = (Long) call(session, "getTransactionNumber");
        call(people, "insertMany", array(struct("_id", 1), struct("_id", 2)));
        // Inside the open transaction, the count sees the uncommitted writes.
        assertEquals(2L, call(people, "countDocuments", struct()));
        // A transaction started without options reports no read concern.
        assertNull(((Map) call(session, "getMetadata")).get("readconcern"));
        call(session, "abortTransaction");
        assertEquals(0L, call(people, "countDocuments", struct()));

        // The read concern is given as a lowercase string, and the metadata reports it as
        // MAJORITY.
        call(session, "startTransaction", struct("readConcern", "majority"));
        call(people, "insertMany", array(struct("_id", 1), struct("_id", 2)));
        assertEquals("MAJORITY", ((Map) call(session, "getMetadata")).get("readconcern"));
        call(session, "commitTransaction");
        assertEquals(false, call(session, "hasActiveTransaction"));
        assertEquals(2L, call(people, "countDocuments", struct()));
        assertEquals(first + 1, call(session, "getTransactionNumber"));
        assertTrue(((List<?>) call(session, "listDBNames")).contains("sessionstest"));
        Map outside = (Map) call(session, "getMetadata");
        assertEquals(false, outside.get("hasactivetransaction"));
        // Once the transaction is committed, the metadata no longer carries a read concern.
        assertNull(outside.get("readconcern"));

        assertInstanceOf(Date.class, ((Map) call(session, "getOperationTime")).get("time"));
        // This is one hour ahead, truncated to whole seconds, so that it equals the time read back
        // from the session's operation time.
        Date later = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
        call(session, "advanceOperationTime", later);
        assertEquals(later, ((Map) call(session, "getOperationTime")).get("time"));

        assertEquals(false, call(session, "hasEnded"));
        call(session, "endSession");
        assertEquals(true, call(session, "hasEnded"));
        // hasEnded can also be read as a property through Scope.
        assertEquals(true, ((Scope) session).get("hasEnded"));
    }

    @Test
    void sessionsFromOptionsOrACausalConsistencyFlag() throws Throwable {
        // startSession takes either an options struct or a plain boolean.
        for (Object options : new Object[] {struct("causalConsistency", true, "readConcern", "local"), false}) {
            Object session = call(support.handle, "startSession", options);
            call(call(call(session, "db", "sessionstest"), "collection", "flags"), "insertOne", struct("x", 1));
            assertNotNull(call(session, "getOperationTime"));
            call(session, "close");
        }
    }

    @Test
    void driverFailureBecomesTheModulesError() throws Throwable {
        Object session = call(support.handle, "startSession");
        // A w of 0 in the transaction options makes startTransaction fail, and the test expects
        // the module's MongoException with type IllegalStartTransaction.
        MongoException e = assertThrows(MongoException.class, () -> call(session, "startTransaction", struct("w", 0)));
        assertEquals("IllegalStartTransaction", e.getType());
        call(session, "close");
    }
}
