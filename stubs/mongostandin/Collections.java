/*
 * Part of the MongoDB server stand-in (see StandInBackend): collections and databases. create keeps its
 * options (listCollections and collStats report them) and makes capped collections, which lose their oldest
 * documents after an insert takes them past "max" documents or "size" bytes; listCollections and
 * listDatabases apply their filter and nameOnly, and listDatabases reports sizes; renameCollection into
 * another database takes the collection's indexes along.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import io.netty.channel.Channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Collections implements StandInBackend.Feature {

    private static final List<String> OPTIONS = List.of("capped", "size", "max", "validator", "validationLevel",
            "validationAction", "collation", "storageEngine", "indexOptionDefaults");

    /** Per namespace ("db.coll"), the options it was created with. */
    private final Map<String, Document> options = new HashMap<>();
    /** Per capped namespace, the _id of its documents, oldest first. */
    private final Map<String, Deque<Object>> insertOrder = new HashMap<>();

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        if (command.equalsIgnoreCase("create") && !query.containsKey("viewOn")) {
            if (Utils.isTrue(query.get("capped")) && query.get("size") == null) {
                throw new MongoServerError(72, "InvalidOptions", "the 'size' field is required when 'capped' is true");
            }
            Document kept = new Document();
            OPTIONS.stream().filter(query::containsKey).forEach(option -> kept.put(option, query.get(option)));
            if (!Utils.isTrue(kept.get("capped"))) {
                kept.remove("capped");
            }
            Document forward = query.clone();
            forward.remove("capped");
            forward.remove("size");
            forward.remove("max");
            Document reply = next.call(db, command, forward);
            synchronized (this) {
                options.put(db + "." + query.get(command), kept);
            }
            return reply;
        } else if (command.equalsIgnoreCase("renameCollection")) {
            return rename(backend, db, command, query, next);
        }
        Document reply = next.call(db, command, query);
        // Trimming runs only after an insert command, so writes by other commands, such as an
        // upsert, do not trigger the trimming that MongoDB applies to every write into a capped
        // collection.
        if (command.equalsIgnoreCase("insert")) {
            trim(backend, db, (String) query.get(command), query, reply, next);
        } else if (command.equalsIgnoreCase("listCollections")) {
            listCollections(db, query, (Document) reply.get("cursor"));
        } else if (command.equalsIgnoreCase("listDatabases")) {
            listDatabases(backend, query, reply);
        } else if (command.equalsIgnoreCase("collStats")) {
            Document kept = options(db + "." + query.get(command));
            boolean capped = kept != null && Utils.isTrue(kept.get("capped"));
            reply.put("capped", capped);
            if (capped) {
                reply.putIfNotNull("max", kept.get("max"));
                reply.put("maxSize", ((Number) kept.get("size")).longValue()
                        / ((Number) query.getOrDefault("scale", 1)).longValue());
            }
        } else if (command.equalsIgnoreCase("drop")) {
            forget(ns -> ns.equals(db + "." + query.get(command)));
        } else if (command.equalsIgnoreCase("dropDatabase")) {
            forget(ns -> ns.startsWith(db + "."));
        }
        return reply;
    }

    private synchronized Document options(String ns) {
        return options.get(ns);
    }

    private synchronized void forget(Predicate<String> dropped) {
        options.keySet().removeIf(dropped);
        insertOrder.keySet().removeIf(dropped);
    }

    /** After an insert into a capped collection, deletes its oldest documents until it fits max and size. */
    private synchronized void trim(StandInBackend backend, String db, String name, Document query, Document reply,
                                   StandInBackend.Next next) {
        Document kept = options.get(db + "." + name);
        if (kept == null || !Utils.isTrue(kept.get("capped"))) {
            return;
        }
        Set<Object> failed = new HashSet<>();
        for (Object error : (List<?>) reply.getOrDefault("writeErrors", List.of())) {
            failed.add(((Document) error).get("index"));
        }
        Deque<Object> ids = insertOrder.computeIfAbsent(db + "." + name, ns -> new ArrayDeque<>());
        List<?> documents = (List<?>) query.get("documents");
        for (int i = 0; i < documents.size(); i++) {
            if (failed.contains(i)) {
                if (!Boolean.FALSE.equals(query.get("ordered"))) {
                    break;
                }
            } else {
                ids.add(((Document) documents.get(i)).get("_id"));
            }
        }
        MongoDatabase database = backend.resolveDatabase(db);
        MongoCollection<?> collection = database.resolveCollection(name, false);
        long max = kept.get("max") == null ? 0 : ((Number) kept.get("max")).longValue();
        long size = ((Number) kept.get("size")).longValue();
        boolean trimmed = false;
        while (!ids.isEmpty() && ((max > 0 && collection.count() > max)
                || ((Number) collection.getStats().get("size")).longValue() > size)) {
            collection.deleteDocuments(new Document("_id", ids.poll()), 1);
            trimmed = true;
        }
        if (trimmed) {
            // The library fills freed slots first, so the collection is rebuilt to keep insertion order.
            Map<Object, Document> byId = collection.queryAllAsStream()
                    .collect(Collectors.toMap(document -> document.get("_id"), document -> document));
            List<Document> indexes = database.resolveCollection("system.indexes", false)
                    .handleQueryAsStream(new Document("ns", db + "." + name))
                    .filter(index -> !"_id_".equals(index.get("name"))).map(Document::clone)
                    .collect(Collectors.toList());
            database.dropCollection(name, NoopOplog.get());
            MongoCollection<?> rebuilt = database.createCollectionOrThrowIfExists(name);
            if (!indexes.isEmpty()) {
                next.call(db, "createIndexes", new Document("createIndexes", name).append("indexes", indexes));
            }
            ids.stream().map(byId::get).filter(Objects::nonNull).forEach(rebuilt::addDocument);
        }
    }

    private synchronized void listCollections(String db, Document query, Document cursor) {
        Document filter = (Document) query.get("filter");
        boolean nameOnly = Utils.isTrue(query.get("nameOnly"));
        List<Document> listed = new ArrayList<>();
        for (Object item : (List<?>) cursor.get("firstBatch")) {
            Document entry = (Document) item;
            Document kept = options.get(db + "." + entry.get("name"));
            if (kept != null && "collection".equals(entry.get("type"))) {
                entry.put("options", kept.cloneDeeply());
            }
            if (filter == null || new DefaultQueryMatcher().matches(entry, filter)) {
                listed.add(nameOnly ? new Document("name", entry.get("name")).append("type", entry.get("type")) : entry);
            }
        }
        cursor.put("firstBatch", listed);
    }

    private static void listDatabases(StandInBackend backend, Document query, Document reply) {
        Document filter = (Document) query.get("filter");
        boolean nameOnly = Utils.isTrue(query.get("nameOnly"));
        List<Document> listed = new ArrayList<>();
        long totalSize = 0;
        for (Object item : (List<?>) reply.get("databases")) {
            String name = (String) ((Document) item).get("name");
            long size = sizeOnDisk(backend.resolveDatabase(name));
            Document entry = new Document("name", name).append("sizeOnDisk", size)
                    .append("empty", ((Document) item).get("empty"));
            if (filter == null || new DefaultQueryMatcher().matches(entry, filter)) {
                listed.add(nameOnly ? new Document("name", name) : entry);
                totalSize += size;
            }
        }
        reply.put("databases", listed);
        if (!nameOnly) {
            reply.put("totalSize", totalSize);
        }
    }

    /** The bytes of the database's documents and index keys. */
    private static long sizeOnDisk(MongoDatabase database) {
        MongoCollection<?> namespaces = database.resolveCollection("system.namespaces", false);
        long size = 0;
        for (Document namespace : namespaces == null ? List.<Document>of() : namespaces.queryAll()) {
            String name = ((String) namespace.get("name")).substring(database.getDatabaseName().length() + 1);
            MongoCollection<?> collection = database.resolveCollection(name, false);
            if (collection != null) {
                size += ((Number) collection.getStats().get("size")).longValue();
                for (Index<?> index : collection.getIndexes()) {
                    size += Stats.indexSize(collection, index);
                }
            }
        }
        return size;
    }

    /** The library moves the collection; across databases this also readies the target and moves the indexes. */
    private Document rename(StandInBackend backend, String db, String command, Document query,
                            StandInBackend.Next next) {
        String from = (String) query.get(command);
        String to = (String) query.get("to");
        MongoDatabase source = backend.resolveDatabase(from.substring(0, from.indexOf('.')));
        MongoDatabase target = backend.resolveDatabase(to.substring(0, to.indexOf('.')));
        if (source != target && target.resolveCollection("system.indexes", false) == null) {
            target.createCollectionOrThrowIfExists("standin.rename");
            target.dropCollection("standin.rename", NoopOplog.get());
        }
        Document reply = next.call(db, command, query);
        if (source != target) {
            MongoCollection<?> sourceIndexes = source.resolveCollection("system.indexes", false);
            List<Document> moved = sourceIndexes.handleQueryAsStream(new Document("ns", from))
                    .map(Document::clone).collect(Collectors.toList());
            sourceIndexes.deleteDocuments(new Document("ns", from), 0);
            for (Document index : moved) {
                index.put("ns", to);
                target.resolveCollection("system.indexes", false).addDocument(index);
            }
        }
        synchronized (this) {
            options.remove(to);
            insertOrder.remove(to);
            Document kept = options.remove(from);
            if (kept != null) {
                options.put(to, kept);
            }
            Deque<Object> ids = insertOrder.remove(from);
            if (ids != null) {
                insertOrder.put(to, ids);
            }
        }
        return reply;
    }
}
