/*
 * Part of the MongoDB server stand-in (see StandInBackend): the mapReduce command, which the library lacks.
 * The JavaScript functions run in Rhino; numbers come back as doubles, as on a real server.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.QueryParameters;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MapReduce implements StandInBackend.Feature {

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        if (!command.equalsIgnoreCase("mapReduce")) {
            return next.call(db, command, query);
        }
        long start = System.currentTimeMillis();
        MongoCollection<?> source = backend.resolveDatabase(db).resolveCollection((String) query.get(command), false);
        Map<Object, List<Object>> emitted = new TreeMap<>(ValueComparator.asc());
        int[] counts = new int[3]; // input, emit, reduce
        List<Document> results = new ArrayList<>();
        Object out = query.get("out");
        String action = out instanceof Document ? ((Document) out).keySet().iterator().next() : "replace";
        String outDb = out instanceof Document && ((Document) out).containsKey("db") ? (String) ((Document) out).get("db") : db;
        String outName = out instanceof Document ? String.valueOf(((Document) out).get(action)) : (String) out;
        try (Context cx = Context.enter()) {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "Array.sum = function(a) { return a.reduce(function(s, x) { return s + x; }, 0); };",
                    "Array.sum", 1, null);
            if (query.get("scope") instanceof Document) {
                ((Document) query.get("scope")).forEach((k, v) -> ScriptableObject.putProperty(scope, k, toJs(cx, scope, v)));
            }
            ScriptableObject.putProperty(scope, "emit", new LambdaFunction(scope, "emit", 2, (c, s, self, args) -> {
                counts[1]++;
                emitted.computeIfAbsent(toJava(args[0]), k -> new ArrayList<>()).add(toJava(args[1]));
                return Undefined.instance;
            }));
            Function map = function(cx, scope, query.get("map"));
            Function reduce = function(cx, scope, query.get("reduce"));
            Function finalize = query.get("finalize") == null ? null : function(cx, scope, query.get("finalize"));
            if (source != null) {
                Document selector = new Document("$query", query.getOrDefault("query", new Document()))
                        .append("$orderby", query.get("sort"));
                Number limit = (Number) query.getOrDefault("limit", 0);
                for (Document doc : source.handleQuery(new QueryParameters(selector, 0, limit.intValue()))) {
                    counts[0]++;
                    map.call(cx, scope, (Scriptable) toJs(cx, scope, doc), new Object[0]);
                }
            }
            MongoCollection<?> target = action.equalsIgnoreCase("inline") ? null : backend.collection(outDb, outName);
            if (action.equalsIgnoreCase("replace")) {
                target.deleteDocuments(new Document(), 0);
            }
            for (Map.Entry<Object, List<Object>> entry : emitted.entrySet()) {
                Object key = entry.getKey();
                List<Object> values = entry.getValue();
                if (target != null && action.equalsIgnoreCase("reduce")) {
                    for (Document old : target.handleQuery(new Document("_id", key))) {
                        values.add(0, old.get("value"));
                    }
                }
                Object value = values.get(0);
                if (values.size() > 1) {
                    counts[2]++;
                    value = toJava(reduce.call(cx, scope, scope, new Object[]{toJs(cx, scope, key), toJs(cx, scope, values)}));
                }
                if (finalize != null) {
                    value = toJava(finalize.call(cx, scope, scope, new Object[]{toJs(cx, scope, key), toJs(cx, scope, value)}));
                }
                results.add(new Document("_id", key).append("value", value));
            }
            if (target != null) {
                for (Document result : results) {
                    target.deleteDocuments(new Document("_id", result.get("_id")), 1);
                    target.addDocument(result);
                }
            }
        }
        Document reply = new Document();
        if (action.equalsIgnoreCase("inline")) {
            reply.append("results", results);
        } else {
            reply.append("result", outDb.equals(db) ? outName : new Document("db", outDb).append("collection", outName));
        }
        return reply.append("timeMillis", (int) (System.currentTimeMillis() - start))
                .append("counts", new Document("input", counts[0]).append("emit", counts[1])
                        .append("reduce", counts[2]).append("output", results.size()))
                .append("ok", 1.0);
    }

    private static Function function(Context cx, Scriptable scope, Object code) {
        String source = code instanceof BsonJavaScript ? ((BsonJavaScript) code).getCode() : String.valueOf(code);
        return cx.compileFunction(scope, source, "mapReduce", 1, null);
    }

    private static Object toJs(Context cx, Scriptable scope, Object value) {
        if (value instanceof Document) {
            Scriptable object = cx.newObject(scope);
            ((Document) value).forEach((k, v) -> ScriptableObject.putProperty(object, k, toJs(cx, scope, v)));
            return object;
        } else if (value instanceof List) {
            return cx.newArray(scope, ((List<?>) value).stream().map(v -> toJs(cx, scope, v)).toArray());
        } else if (value instanceof Number) {
            // Every number, 64-bit integers and decimals included, reaches the JavaScript
            // functions as a double here. A MongoDB server instead hands 64-bit and decimal values
            // to map, reduce and finalize as NumberLong and NumberDecimal objects, so here a long
            // beyond 2^53 loses precision and comes back as a double.
            return ((Number) value).doubleValue();
        } else if (value instanceof Instant) {
            return cx.newObject(scope, "Date", new Object[]{(double) ((Instant) value).toEpochMilli()});
        } else if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        return Context.javaToJS(value, scope);
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        } else if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object element : (NativeArray) value) {
                list.add(toJava(element));
            }
            return list;
        } else if (value instanceof ScriptableObject && "Date".equals(((ScriptableObject) value).getClassName())) {
            return Instant.ofEpochMilli((long) Context.toNumber(value));
        } else if (value instanceof Scriptable) {
            Scriptable object = (Scriptable) value;
            Document document = new Document();
            for (Object id : object.getIds()) {
                Object v = id instanceof Integer ? object.get((Integer) id, object) : object.get((String) id, object);
                document.put(String.valueOf(id), toJava(v));
            }
            return document;
        }
        return value;
    }
}
