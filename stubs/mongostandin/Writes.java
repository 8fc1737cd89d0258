/*
 * Part of the MongoDB server stand-in (see StandInBackend): writes the library refuses. An update whose
 * `u` is a pipeline of stages ($set/$addFields, $unset, $replaceWith/$replaceRoot, $project ...) is run
 * over each matched document and sent on as a replacement of that document; with upsert and no match, the
 * filter's equality fields with the pipeline applied are sent on as an upsert. An insert's n counts only the
 * documents inserted, not those refused with a write error. Unacknowledged writes (w:0)
 * are let through by MoreToComeFix, and JavaScript with a scope is stored by JavaScriptScopeFix; both are put
 * on every connection at its isMaster, after the TLS handler if any.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.MongoWireReplyEncoder;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

final class Writes implements StandInBackend.Feature {

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        if (command.equalsIgnoreCase("isMaster") && channel.pipeline().get(MoreToComeFix.class) == null) {
            String encoder = channel.pipeline().context(MongoWireReplyEncoder.class).name();
            channel.pipeline().addBefore(encoder, null, new MoreToComeFix());
            channel.pipeline().addBefore(encoder, null, new JavaScriptScopeFix());
        }
        if (command.equalsIgnoreCase("insert")) {
            // Ordered inserts stop at the first write error, unordered ones go on past each.
            Document reply = next.call(db, command, query);
            if (reply.get("writeErrors") instanceof List<?> errors) {
                reply.put("n", Utils.isTrue(query.get("ordered")) ? ((Document) errors.get(0)).get("index")
                        : ((List<?>) query.get("documents")).size() - errors.size());
            }
            return reply;
        }
        if (!command.equalsIgnoreCase("update")
                || ((List<?>) query.get("updates")).stream().noneMatch(u -> ((Document) u).get("u") instanceof List)) {
            return next.call(db, command, query);
        }
        // Each pipeline statement becomes one replacement per matched document; origin keeps the
        // index of the statement each new one came from, for the indexes in the reply.
        List<Document> updates = new ArrayList<>();
        List<Integer> origin = new ArrayList<>();
        List<?> statements = (List<?>) query.get("updates");
        for (int i = 0; i < statements.size(); i++) {
            Document statement = (Document) statements.get(i);
            if (statement.get("u") instanceof List) {
                List<Document> documents = runPipeline(backend, db, (String) query.get(command), statement, false);
                if (documents.isEmpty() && Utils.isTrue(statement.get("upsert"))) {
                    Document inserted = runPipeline(backend, db, (String) query.get(command), statement, true).get(0);
                    updates.add(new Document("q", statement.get("q")).append("u", inserted).append("upsert", true));
                    origin.add(i);
                }
                for (Document document : documents) {
                    updates.add(new Document("q", new Document("_id", document.get("_id"))).append("u", document));
                    origin.add(i);
                }
            } else {
                updates.add(statement);
                origin.add(i);
            }
        }
        Document rewritten = query.clone();
        rewritten.put("updates", updates);
        Document reply = next.call(db, command, rewritten);
        for (String key : List.of("upserted", "writeErrors")) {
            if (reply.get(key) instanceof List<?> entries) {
                entries.forEach(e -> ((Document) e).put("index", origin.get((Integer) ((Document) e).get("index"))));
            }
        }
        return reply;
    }

    private static List<Document> runPipeline(StandInBackend backend, String db, String collectionName,
                                              Document statement, boolean upsert) {
        MongoDatabase database = backend.resolveDatabase(db);
        MongoCollection<?> collection = database.resolveCollection(collectionName, false);
        if (collection == null && !upsert) {
            return List.of();
        }
        List<Document> stages = ((List<?>) statement.get("u")).stream()
                .map(stage -> alias((Document) stage)).collect(Collectors.toList());
        Iterable<Document> matched = upsert ? List.of(equalityFields((Document) statement.get("q"), new Document()))
                : collection.handleQuery((Document) statement.get("q"), 0, Utils.isTrue(statement.get("multi")) ? 0 : 1);
        return Aggregation.fromPipeline(stages, backend::resolveDatabase, database, collection, backend.oplog())
                .runStages(StreamSupport.stream(matched.spliterator(), false).map(Document::cloneDeeply));
    }

    /** The document an upsert starts from: the filter's equality fields, also those under $eq and $and. */
    private static Document equalityFields(Document filter, Document document) {
        filter.forEach((key, value) -> {
            Object operand = value instanceof Document eq && eq.keySet().equals(Set.of("$eq")) ? eq.get("$eq") : value;
            if (key.equals("$and")) {
                ((List<?>) value).forEach(part -> equalityFields((Document) part, document));
            } else if (!key.startsWith("$")
                    && !(operand instanceof Document d && d.keySet().stream().anyMatch(k -> k.startsWith("$")))) {
                Utils.changeSubdocumentValue(document, key, operand);
            }
        });
        return document;
    }

    /** The update-only stage names, as the aggregation stages the library knows. */
    private static Document alias(Document stage) {
        if (stage.containsKey("$set")) {
            return new Document("$addFields", stage.get("$set"));
        }
        if (stage.containsKey("$replaceWith")) {
            return new Document("$replaceRoot", new Document("newRoot", stage.get("$replaceWith")));
        }
        return stage;
    }
}
