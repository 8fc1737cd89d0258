/*
 * Part of the MongoDB server stand-in (see StandInBackend): the server presents itself as the
 * primary of a one-member replica set named "rs0", so datasources that name that replica set connect.
 */
package mongostandin;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.List;

final class Topology implements StandInBackend.Feature {
    static final String REPLICA_SET = "rs0";

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        Document reply = next.call(db, command, query);
        if (command.equalsIgnoreCase("isMaster")) {
            String me = address(channel);
            reply.put("setName", REPLICA_SET);
            reply.put("setVersion", 1);
            reply.put("hosts", List.of(me));
            reply.put("primary", me);
            reply.put("me", me);
            reply.put("secondary", Boolean.FALSE);
        }
        return reply;
    }

    /** This server's "host:port" as the connection sees it. */
    static String address(Channel channel) {
        InetSocketAddress local = (InetSocketAddress) channel.localAddress();
        return local.getAddress().getHostAddress() + ":" + local.getPort();
    }
}
