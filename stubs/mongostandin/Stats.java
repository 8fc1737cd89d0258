/*
 * Part of the MongoDB server stand-in (see StandInBackend): statistics and diagnostics. collStats reports
 * the sizes of the collection's documents and of each index's keys (scaled by "scale"); an aggregate that
 * starts with $collStats gives the latency the commands on the collection took, as counted here; dbStats
 * sizes are scaled by "scale"; reIndex is answered; currentOp lists the commands in progress (StandInBackend)
 * that match its filter fields; currentOp, getCmdLineOpts and hostInfo are refused outside admin, as a server
 * does; dropIndexes "*" drops only this collection's own indexes. The capped fields of collStats come from
 * Collections.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Stats implements StandInBackend.Feature {

    private static final List<String> READS = List.of("find", "getMore", "aggregate", "count", "distinct");
    private static final List<String> KINDS = List.of("reads", "writes", "commands", "transactions");
    private static final List<String> ADMIN_ONLY = List.of("currentOp", "getCmdLineOpts", "hostInfo");
    /** Fields of a currentOp command that are not filters: its flags and the generic command fields. */
    private static final List<String> NOT_FILTERS = List.of("currentOp", "$all", "$ownOps", "$db", "lsid",
            "$clusterTime", "$readPreference", "txnNumber", "autocommit", "startTransaction", "readConcern");
    /** The op a server reports for a command; "command" for the others. */
    private static final Map<String, String> OPS = Map.of("find", "query", "getMore", "getmore", "insert", "insert",
            "update", "update", "delete", "remove");

    /** Per namespace, per kind (KINDS): total latency in microseconds, operation count, histogram. */
    private final Map<String, Latency[]> latencies = new HashMap<>();

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        if (command.equalsIgnoreCase("collStats")) {
            return collStats(backend, db, (String) query.get(command), query, next.call(db, command, query));
        } else if (command.equalsIgnoreCase("aggregate")
                && StandInBackend.firstStage(query, "$collStats") instanceof Document options) {
            return latencyStats(channel, db + "." + query.get(command), options);
        } else if (command.equalsIgnoreCase("reIndex")) {
            if (backend.resolveDatabase(db).resolveCollection((String) query.get(command), false) == null) {
                throw new MongoServerError(26, "NamespaceNotFound", "collection does not exist");
            }
            List<?> indexes = indexes(db, (String) query.get(command), next);
            // No index is rebuilt. The reply repeats the current index list with the same count
            // before and after, whereas a server rebuilds every index of the collection.
            return new Document("nIndexesWas", indexes.size()).append("nIndexes", indexes.size())
                    .append("indexes", indexes).append("ok", 1.0);
        } else if (ADMIN_ONLY.stream().anyMatch(command::equalsIgnoreCase) && !db.equals("admin")) {
            throw new MongoServerError(13, "Unauthorized", command + " may only be run against the admin database.");
        } else if (command.equalsIgnoreCase("currentOp")) {
            return currentOp(backend, query);
        } else if (command.equalsIgnoreCase("dbStats")) {
            Document reply = next.call(db, command, query);
            long scale = ((Number) query.getOrDefault("scale", 1)).longValue();
            for (String key : List.of("dataSize", "storageSize", "indexSize", "fileSize")) {
                reply.put(key, ((Number) reply.get(key)).longValue() / scale);
            }
            return reply.append("scaleFactor", scale);
        } else if (command.equalsIgnoreCase("dropIndexes") && "*".equals(query.get("index"))) {
            List<?> indexes = indexes(db, (String) query.get(command), next);
            for (Object index : indexes) {
                String name = (String) ((Document) index).get("name");
                if (!name.equals("_id_")) {
                    next.call(db, command, new Document(command, query.get(command)).append("index", name));
                }
            }
            return new Document("nIndexesWas", indexes.size()).append("ok", 1.0);
        }
        long start = System.nanoTime();
        try {
            return next.call(db, command, query);
        } finally {
            count(db, command, query, (System.nanoTime() - start) / 1000);
        }
    }

    /** The commands in progress, the currentOp command included, that match its filter fields. */
    private static Document currentOp(StandInBackend backend, Document query) {
        Document filter = query.clone();
        // $all and $ownOps are removed along with the generic fields and have no effect here; a
        // server shows idle connections and system operations only when $all is set.
        filter.keySet().removeIf(key -> NOT_FILTERS.stream().anyMatch(key::equalsIgnoreCase));
        List<Document> inprog = new ArrayList<>();
        for (StandInBackend.Operation operation : backend.inProgress()) {
            Object collection = operation.query().get(operation.command().equalsIgnoreCase("getMore")
                    ? "collection" : operation.command());
            InetSocketAddress client = (InetSocketAddress) operation.channel().remoteAddress();
            Document op = new Document("opid", operation.opid()).append("active", true)
                    .append("op", OPS.getOrDefault(operation.command(), "command"))
                    .append("ns", operation.db() + "." + (collection instanceof String ? collection : "$cmd"))
                    .append("command", operation.query())
                    .append("client", client.getAddress().getHostAddress() + ":" + client.getPort())
                    .append("microsecs_running", (System.nanoTime() - operation.start()) / 1000);
            if (new DefaultQueryMatcher().matches(op, filter)) {
                inprog.add(op);
            }
        }
        return new Document("inprog", inprog).append("ok", 1.0);
    }

    private static List<?> indexes(String db, String collection, StandInBackend.Next next) {
        return StandInBackend.firstBatch(next.call(db, "listIndexes", new Document("listIndexes", collection)));
    }

    private static Document collStats(StandInBackend backend, String db, String name, Document query, Document reply) {
        MongoCollection<?> collection = backend.resolveDatabase(db).resolveCollection(name, false);
        long scale = ((Number) query.getOrDefault("scale", 1)).longValue();
        long size = ((Number) reply.get("size")).longValue();
        long totalIndexSize = 0;
        Document indexSizes = new Document();
        if (collection != null) {
            for (Index<?> index : collection.getIndexes()) {
                long indexSize = indexSize(collection, index);
                indexSizes.put(index.getName(), indexSize / scale);
                totalIndexSize += indexSize;
            }
        }
        reply.remove("indexSize");
        reply.put("size", size / scale);
        // Here storageSize is just the scaled data size, while a server reports the space its
        // storage engine has allocated, which usually differs.
        reply.put("storageSize", size / scale);
        reply.put("totalIndexSize", totalIndexSize / scale);
        reply.put("indexSizes", indexSizes);
        reply.put("totalSize", (size + totalIndexSize) / scale);
        reply.put("scaleFactor", scale);
        return reply;
    }

    /** The bytes of the index's keys: for each document, the BSON size of its values of the index's fields. */
    static long indexSize(MongoCollection<?> collection, Index<?> index) {
        // This counts only the encoded key values, not the on-disk size of an index that a server
        // reports.
        ByteBuf buffer = Unpooled.buffer();
        try {
            for (Document document : collection.queryAll()) {
                Document key = new Document();
                for (IndexKey indexKey : index.getKeys()) {
                    Object value = Utils.getSubdocumentValue(document, indexKey.getKey());
                    key.put(indexKey.getKey(), value instanceof Missing ? null : value);
                }
                BsonEncoder.encodeDocument(key, buffer);
            }
            return buffer.writerIndex();
        } finally {
            buffer.release();
        }
    }

    private synchronized void count(String db, String command, Document query, long micros) {
        Object collection = command.equalsIgnoreCase("getMore") ? query.get("collection") : query.get(command);
        if (!(collection instanceof String) || db.equals("admin")) {
            return;
        }
        Latency[] kinds = kinds(db + "." + collection);
        kinds[READS.stream().anyMatch(command::equalsIgnoreCase) ? 0 : StandInBackend.isWrite(command) ? 1 : 2]
                .add(micros);
        if (Boolean.FALSE.equals(query.get("autocommit"))) {
            kinds[3].add(micros);
        }
    }

    /** The latencies of the namespace, one per kind (KINDS). */
    private Latency[] kinds(String ns) {
        return latencies.computeIfAbsent(ns, n -> new Latency[] {new Latency(), new Latency(), new Latency(), new Latency()});
    }

    private synchronized Document latencyStats(Channel channel, String ns, Document options) {
        Latency[] kinds = kinds(ns);
        Object latencyOptions = options.get("latencyStats");
        boolean histograms = latencyOptions instanceof Document
                && Utils.isTrue(((Document) latencyOptions).get("histograms"));
        Document latencyStats = new Document();
        for (int i = 0; i < KINDS.size(); i++) {
            latencyStats.put(KINDS.get(i), kinds[i].toDocument(histograms));
        }
        Document stats = new Document("ns", ns).append("host", Topology.address(channel))
                .append("localTime", Instant.now());
        if (latencyOptions != null) {
            stats.put("latencyStats", latencyStats);
        }
        return new Document("cursor", new Document("id", 0L).append("ns", ns).append("firstBatch", List.of(stats)))
                .append("ok", 1.0);
    }

    /** Latency of one kind of operation, with a histogram in power-of-two microsecond buckets. */
    private static final class Latency {
        private long latency;
        private long ops;
        private final TreeMap<Long, Long> histogram = new TreeMap<>();

        void add(long micros) {
            latency += micros;
            ops++;
            histogram.merge(Long.highestOneBit(Math.max(micros, 1)), 1L, Long::sum);
        }

        Document toDocument(boolean histograms) {
            Document document = new Document("latency", latency).append("ops", ops);
            if (histograms) {
                List<Document> buckets = new ArrayList<>();
                histogram.forEach((micros, count) -> buckets.add(new Document("micros", micros).append("count", count)));
                document.put("histogram", buckets);
            }
            return document;
        }
    }
}
