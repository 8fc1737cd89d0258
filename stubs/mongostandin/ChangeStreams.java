/*
 * Part of the MongoDB server stand-in (see StandInBackend): change streams. The library answers $changeStream
 * from its oplog (turned on here at the first watch), but its events lack ns, carry the update spec as
 * documentKey, have no updateDescription, call a replace an update and include drops of other collections.
 * Each event is mended from the oplog entry (local.oplog.rs) it was made from, found by its resume token.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChangeStreams implements StandInBackend.Feature {

    /** The watched {db, coll, lookup} of each open change-stream cursor, by cursor id. */
    private final Map<Long, Document> streams = new ConcurrentHashMap<>();
    private boolean oplogEnabled;

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        if (command.equalsIgnoreCase("aggregate")
                && StandInBackend.firstStage(query, "$changeStream") instanceof Document spec) {
            synchronized (this) {
                if (!oplogEnabled) {
                    backend.enableOplog();
                    oplogEnabled = true;
                }
            }
            Document reply = next.call(db, command, query);
            Document cursor = (Document) reply.get("cursor");
            Document watch = new Document("db", db).append("coll", query.get(command))
                    .append("lookup", "updateLookup".equals(spec.get("fullDocument")));
            if (((Number) cursor.get("id")).longValue() != 0) {
                streams.put(((Number) cursor.get("id")).longValue(), watch);
            }
            mend(backend, watch, cursor, "firstBatch");
            return reply;
        }
        if (command.equalsIgnoreCase("getMore") && streams.containsKey(((Number) query.get(command)).longValue())) {
            Document watch = streams.get(((Number) query.get(command)).longValue());
            Document reply = next.call(db, command, query);
            mend(backend, watch, (Document) reply.get("cursor"), "nextBatch");
            return reply;
        }
        if (command.equalsIgnoreCase("killCursors") && query.get("cursors") instanceof List<?> ids) {
            ids.forEach(streams::remove);
        }
        return next.call(db, command, query);
    }

    /** Gives each event ns, documentKey {_id}, the replace type or an updateDescription; drops foreign drops. */
    private static void mend(StandInBackend backend, Document watch, Document cursor, String batch) {
        List<Document> events = new ArrayList<>((List<Document>) cursor.get(batch));
        MongoCollection<?> oplog = backend.resolveDatabase("local").resolveCollection("oplog.rs", false);
        events.removeIf(event -> {
            BsonTimestamp ts = new BsonTimestamp(Long.parseLong((String) ((Document) event.get("_id")).get("_data"), 16));
            Document entry = oplog.queryAllAsStream().filter(e -> ts.equals(e.get("ts"))).findFirst().orElseThrow();
            Document o = (Document) entry.get("o");
            String ns = (String) entry.get("ns");
            String coll = entry.get("op").equals("c") ? (String) o.get("drop") : ns.substring(ns.indexOf('.') + 1);
            // The watched target is compared with each entry's collection name, so a stream opened
            // with aggregate: 1 on a whole database would match no entry and lose every event,
            // whereas MongoDB reports changes to all of that database's collections.
            if (!watch.get("coll").equals(coll)) {
                return true;
            }
            event.put("ns", new Document("db", watch.get("db")).append("coll", coll));
            if (entry.get("op").equals("u")) {
                Document key = (Document) entry.get("o2");
                event.put("documentKey", key);
                if (o.keySet().stream().noneMatch(k -> k.startsWith("$"))) {
                    event.put("operationType", "replace");
                    Document full = new Document(key);
                    full.putAll(o);
                    event.put("fullDocument", full);
                    return false;
                }
                MongoCollection<?> collection = backend.resolveDatabase((String) watch.get("db")).resolveCollection(coll, false);
                Document current = collection == null ? new Document()
                        : collection.handleQueryAsStream(key).findFirst().orElse(new Document());
                Document updated = new Document();
                List<String> removed = new ArrayList<>();
                o.forEach((operator, fields) -> ((Document) fields).forEach((field, value) -> {
                    // Fields that were not set by $set take their value from the document as it
                    // stands when the batch is read, so after later writes updatedFields can show
                    // newer values than this update made; MongoDB reports the values the update
                    // itself produced.
                    Object now = operator.equals("$set") ? value : Utils.getSubdocumentValue(current, field);
                    if (operator.equals("$unset")) {
                        removed.add(field);
                    } else if (!(now instanceof Missing)) {
                        updated.put(field, now);
                    }
                }));
                event.put("updateDescription", new Document("updatedFields", updated).append("removedFields", removed));
                if (!(Boolean) watch.get("lookup")) {
                    event.remove("fullDocument");
                }
            }
            return false;
        });
        cursor.put(batch, events);
    }
}
