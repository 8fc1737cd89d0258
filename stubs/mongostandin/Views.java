/*
 * Part of the MongoDB server stand-in (see StandInBackend): read-only views. The library would make a plain
 * empty collection for `create` with viewOn; here the definition is kept in the hidden <db>.system.views
 * collection, reads of a view run its pipeline over the source first, and writes to a view are refused.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class Views implements StandInBackend.Feature {

    /** Commands answered for a view here; writes and createIndexes are refused. */
    private static final Set<String> ANSWERED = Set.of("find", "aggregate", "count", "distinct", "drop", "create");

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        String name = command.toLowerCase(Locale.ROOT);
        if (db.equals("admin")) {
            return next.call(db, command, query);
        }
        if (name.equals("listcollections")) {
            Document reply = next.call(db, command, query);
            MongoCollection<?> views = views(backend, db);
            if (views != null) {
                List<Document> batch = StandInBackend.firstBatch(reply);
                // The views are added to the first batch without applying the command's filter or
                // nameOnly. MongoDB applies the listCollections filter to views just as it does to
                // collections.
                for (Document view : views.queryAll()) {
                    Document options = new Document("viewOn", view.get("viewOn")).append("pipeline", view.get("pipeline"));
                    if (view.containsKey("collation")) {
                        options.append("collation", view.get("collation"));
                    }
                    batch.add(new Document("name", ((String) view.get("_id")).substring(db.length() + 1))
                            .append("type", "view").append("options", options).append("info", new Document("readOnly", true)));
                }
            }
            return reply;
        }
        boolean write = StandInBackend.isWrite(command) || name.equals("createindexes");
        if (!(ANSWERED.contains(name) || write) || !(query.get(command) instanceof String)) {
            return next.call(db, command, query);
        }
        String target = (String) query.get(command);
        Document view = definition(backend, db, target);
        if (name.equals("create")) {
            if (view != null || query.containsKey("viewOn") && backend.resolveDatabase(db).resolveCollection(target, false) != null) {
                throw new MongoServerError(48, "NamespaceExists", "a view or collection named " + db + "." + target + " already exists");
            }
            if (!query.containsKey("viewOn")) {
                return next.call(db, command, query);
            }
            Document definition = new Document("_id", db + "." + target).append("viewOn", query.get("viewOn"))
                    .append("pipeline", query.getOrDefault("pipeline", new ArrayList<>()));
            if (query.containsKey("collation")) {
                definition.append("collation", query.get("collation"));
            }
            backend.collection(db, "system.views").addDocument(definition);
            return new Document("ok", 1.0);
        }
        if (view == null) {
            return next.call(db, command, query);
        }
        if (write) {
            throw new MongoServerError(166, "CommandNotSupportedOnView", "Namespace " + db + "." + target + " is a view, not a collection");
        }
        switch (name) {
            case "drop":
                views(backend, db).deleteDocuments(new Document("_id", view.get("_id")), 1);
                return new Document("ns", db + "." + target).append("ok", 1.0);
            case "aggregate": {
                List<Object> pipeline = new ArrayList<>((List<?>) view.get("pipeline"));
                pipeline.addAll((List<?>) query.get("pipeline"));
                Document source = new Document(query);
                source.put(command, view.get("viewOn"));
                source.put("pipeline", pipeline);
                // Only the view's pipeline is put in front of the caller's stages. The collation
                // stored with the view is never used for reads here, whereas MongoDB uses a view's
                // collation as the default for operations on it.
                Document reply = handle(backend, channel, db, command, source, next);
                ((Document) reply.get("cursor")).put("ns", db + "." + target);
                return reply;
            }
            case "find": {
                // Only filter, sort, skip, limit and projection are carried over. Other find
                // options such as batchSize and singleBatch are dropped, while MongoDB passes them
                // on when it turns a find on a view into an aggregate.
                List<Document> stages = stages(query.get("filter"), query.get("sort"), query.get("skip"), query.get("limit"));
                if (query.get("projection") instanceof Document projection && !projection.isEmpty()) {
                    stages.add(new Document("$project", projection));
                }
                return read(backend, channel, db, target, stages, next);
            }
            case "count": {
                List<Document> stages = stages(query.get("query"), null, query.get("skip"), query.get("limit"));
                stages.add(new Document("$count", "n"));
                List<Document> batch = StandInBackend.firstBatch(read(backend, channel, db, target, stages, next));
                return new Document("n", batch.isEmpty() ? 0 : ((Number) batch.get(0).get("n")).intValue()).append("ok", 1.0);
            }
            default: {
                Set<Object> values = new TreeSet<>(ValueComparator.ascWithoutListHandling());
                String key = (String) query.get("key");
                for (Document document : StandInBackend.firstBatch(read(backend, channel, db, target, stages(query.get("query"), null, null, null), next))) {
                    Object value = Utils.getSubdocumentValueCollectionAware(document, key);
                    if (value instanceof Collection<?> list) {
                        values.addAll(list);
                    } else if (!(value instanceof Missing)) {
                        values.add(value);
                    }
                }
                return new Document("values", new ArrayList<>(values)).append("ok", 1.0);
            }
        }
    }

    /** A $match, $sort, $skip and $limit for a query's filter, sort, skip and limit (each only when set). */
    private static List<Document> stages(Object filter, Object sort, Object skip, Object limit) {
        List<Document> stages = new ArrayList<>();
        if (filter instanceof Document && !((Document) filter).isEmpty()) {
            stages.add(new Document("$match", filter));
        }
        if (sort instanceof Document && !((Document) sort).isEmpty()) {
            stages.add(new Document("$sort", sort));
        }
        if (skip instanceof Number && ((Number) skip).intValue() > 0) {
            stages.add(new Document("$skip", ((Number) skip).intValue()));
        }
        if (limit instanceof Number && ((Number) limit).intValue() != 0) {
            stages.add(new Document("$limit", Math.abs(((Number) limit).intValue())));
        }
        return stages;
    }

    /** Runs the stages over the view as an aggregate, which puts the view's pipeline in front. */
    private Document read(StandInBackend backend, Channel channel, String db, String view, List<Document> stages,
                          StandInBackend.Next next) {
        Document aggregate = new Document("aggregate", view).append("pipeline", stages).append("cursor", new Document());
        return handle(backend, channel, db, "aggregate", aggregate, next);
    }

    private static Document definition(StandInBackend backend, String db, String name) {
        MongoCollection<?> views = views(backend, db);
        return views == null ? null : views.handleQueryAsStream(new Document("_id", db + "." + name)).findFirst().orElse(null);
    }

    private static MongoCollection<?> views(StandInBackend backend, String db) {
        return backend.resolveDatabase(db).resolveCollection("system.views", false);
    }
}
