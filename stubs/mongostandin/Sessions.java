/*
 * Part of the MongoDB server stand-in (see StandInBackend): sessions and transactions. isMaster reports a
 * session timeout, so the driver starts sessions; every reply carries operationTime and $clusterTime, a
 * timestamp that moves forward. commitTransaction is answered; abortTransaction puts back the documents of
 * each collection written in the transaction as they were at the transaction's first write to it. There is
 * no isolation: other clients see the writes before the commit.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class Sessions implements StandInBackend.Feature {

    /** Per transaction ("lsid.id:txnNumber"), per collection written in it, its documents before that. */
    private final Map<String, Map<String, List<Document>>> snapshots = new HashMap<>();
    private long lastTime;

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        Document reply;
        if (command.equalsIgnoreCase("commitTransaction")) {
            end(backend, transaction(query), false);
            reply = new Document("ok", 1.0);
        } else if (command.equalsIgnoreCase("abortTransaction")) {
            end(backend, transaction(query), true);
            reply = new Document("ok", 1.0);
        } else {
            if (Boolean.FALSE.equals(query.get("autocommit")) && StandInBackend.isWrite(command)) {
                snapshot(backend, db, (String) query.get(command), transaction(query));
            }
            reply = next.call(db, command, query);
            if (command.equalsIgnoreCase("isMaster")) {
                reply.put("logicalSessionTimeoutMinutes", 30);
            }
        }
        BsonTimestamp time = nextTime();
        reply.put("operationTime", time);
        reply.put("$clusterTime", new Document("clusterTime", time)
                .append("signature", new Document("hash", new BinData(new byte[20])).append("keyId", 0L)));
        return reply;
    }

    private static String transaction(Document query) {
        return ((Document) query.get("lsid")).get("id") + ":" + query.get("txnNumber");
    }

    private synchronized void snapshot(StandInBackend backend, String db, String collectionName, String transaction) {
        Map<String, List<Document>> touched = snapshots.computeIfAbsent(transaction, t -> new HashMap<>());
        touched.computeIfAbsent(db + "." + collectionName, ns -> {
            MongoCollection<?> collection = backend.resolveDatabase(db).resolveCollection(collectionName, false);
            return collection == null ? List.of()
                    : collection.queryAllAsStream().map(Document::cloneDeeply).collect(Collectors.toList());
        });
    }

    /** Forgets the transaction's snapshots, and on abort first puts every touched collection back. */
    private synchronized void end(StandInBackend backend, String transaction, boolean abort) {
        Map<String, List<Document>> touched = snapshots.remove(transaction);
        if (!abort || touched == null) {
            return;
        }
        touched.forEach((ns, documents) -> {
            String db = ns.substring(0, ns.indexOf('.'));
            String collectionName = ns.substring(db.length() + 1);
            if (documents.isEmpty() && backend.resolveDatabase(db).resolveCollection(collectionName, false) == null) {
                return;
            }
            MongoCollection<?> collection = backend.collection(db, collectionName);
            collection.deleteDocuments(new Document(), 0);
            documents.forEach(collection::addDocument);
        });
    }

    private synchronized BsonTimestamp nextTime() {
        lastTime = Math.max(lastTime + 1, Instant.now().getEpochSecond() << 32);
        return new BsonTimestamp(lastTime);
    }
}
