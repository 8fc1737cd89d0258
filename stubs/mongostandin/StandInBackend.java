/*
 * Stand-in for a MongoDB server, for tests and the start example only: mongo-java-server's in-memory
 * backend with the commands and reply fields that the module needs and the library lacks. Each piece
 * of that work is a Feature; a command passes through the features in order, and each one answers it,
 * changes it, or hands it on (and may change the reply that comes back).
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

import java.util.List;

public class StandInBackend extends MemoryBackend {

    /** The rest of the chain: the later features, then the library itself. */
    public interface Next {
        Document call(String db, String command, Document query);
    }

    /** One piece of the stand-in's work. */
    public interface Feature {
        Document handle(StandInBackend backend, Channel channel, String db, String command, Document query, Next next);
    }

    private final List<Feature> features = List.of(new Sessions(), new Users(), new Topology(),
            new ChangeStreams(), new Collections(), new Stats(), new Views(), new Writes(), new MapReduce());

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        return chain(0, channel, db, command, query);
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

    public CursorRegistry cursors() {
        return getCursorRegistry();
    }

    /** Starts a server with this backend on 127.0.0.1 at a free port. */
    public static MongoServer start() {
        StandInBackend backend = new StandInBackend();
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", 0);
        return server;
    }
}
