/*
 * Part of the MongoDB server stand-in (see StandInBackend): a server matches a reference
 * { $ref, $id, $db } in a filter as one whole value, while the library takes its $db for an unknown
 * operator. Such values in a command's filters are handed on as { $eq: reference }.
 */
package mongostandin;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class References implements StandInBackend.Feature {
    private static final Set<String> FILTERS = Set.of("filter", "query", "q", "$match");

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        rewrite(query, false);
        return next.call(db, command, query);
    }

    private static void rewrite(Object value, boolean inFilter) {
        if (value instanceof List<?> list) {
            list.forEach(item -> rewrite(item, inFilter));
        } else if (value instanceof Document document) {
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                if (inFilter && entry.getValue() instanceof Document reference && reference.containsKey("$ref")
                        && reference.containsKey("$db")) {
                    entry.setValue(new Document("$eq", reference));
                } else {
                    rewrite(entry.getValue(), inFilter || FILTERS.contains(entry.getKey()));
                }
            }
        }
    }
}
