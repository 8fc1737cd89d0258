/*
 * Stand-in for a MongoDB server, for tests and the start example only: mongo-java-server's in-memory
 * backend with the commands and reply fields that the module needs and the library lacks. Each piece
 * of that work is a Feature; a command passes through the features in order, and each one answers it,
 * changes it, or hands it on (and may change the reply that comes back).
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInBackend extends MemoryBackend {

    /** The rest of the chain: the later features, then the library itself. */
    public interface Next {
        Document call(String db, String command, Document query);
    }

    /** One piece of the stand-in's work. */
    public interface Feature {
        Document handle(StandInBackend backend, Channel channel, String db, String command, Document query, Next next);
    }

    private static final List<String> WRITES = List.of("insert", "update", "delete", "findAndModify");

    private final List<Feature> features = List.of(new References(), new Sessions(), new Users(), new Topology(),
            new ChangeStreams(), new Collections(), new Stats(), new Views(), new Writes(), new MapReduce());

    /** A command being handled now, with its operation id and the System.nanoTime() it began at. */
    record Operation(int opid, Channel channel, String db, String command, Document query, long start) {
    }

    private final Map<Integer, Operation> inProgress = new ConcurrentSkipListMap<>();
    private final AtomicInteger lastOpid = new AtomicInteger();

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        int opid = lastOpid.incrementAndGet();
        inProgress.put(opid, new Operation(opid, channel, db, command, query, System.nanoTime()));
        try {
            return chain(0, channel, db, command, query);
        } finally {
            inProgress.remove(opid);
        }
    }

    /** The commands being handled now, by operation id. */
    Collection<Operation> inProgress() {
        return inProgress.values();
    }

    private Document chain(int index, Channel channel, String db, String command, Document query) {
        if (index == features.size()) {
            return super.handleCommand(channel, db, command, query);
        }
        return features.get(index).handle(this, channel, db, command, query,
                (d, c, q) -> chain(index + 1, channel, d, c, q));
    }

    public Oplog oplog() {
        return oplog;
    }

    /** The named collection of the database, made first if it is missing. */
    public synchronized MongoCollection<?> collection(String db, String name) {
        MongoDatabase database = resolveDatabase(db);
        MongoCollection<?> collection = database.resolveCollection(name, false);
        return collection != null ? collection : database.createCollectionOrThrowIfExists(name);
    }

    /** Whether the command writes documents. */
    static boolean isWrite(String command) {
        return WRITES.stream().anyMatch(command::equalsIgnoreCase);
    }

    /** The value of the aggregate pipeline's first stage if that stage is the named one, else null. */
    static Object firstStage(Document query, String stage) {
        return query.get("pipeline") instanceof List<?> pipeline && !pipeline.isEmpty()
                ? ((Document) pipeline.get(0)).get(stage) : null;
    }

    /** The first batch of a cursor reply. */
    static List<Document> firstBatch(Document reply) {
        return (List<Document>) ((Document) reply.get("cursor")).get("firstBatch");
    }

    /** Starts a server with this backend on 127.0.0.1 at a free port. */
    public static MongoServer start() {
        StandInBackend backend = new StandInBackend();
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", 0);
        return server;
    }
}
