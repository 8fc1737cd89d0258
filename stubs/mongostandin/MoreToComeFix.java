/*
 * Part of the MongoDB server stand-in (see StandInBackend, Writes): lets unacknowledged writes through.
 * The library closes the connection on an OP_MSG with the moreToCome flag (sent for w:0). This handler,
 * ahead of the library's wire handlers in a connection's pipeline, cuts the byte stream into messages,
 * clears that flag and drops the library's reply to such a message, since the client reads none.
 */
package mongostandin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.CombinedChannelDuplexHandler;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MoreToComeFix extends CombinedChannelDuplexHandler<MoreToComeFix.Requests, MoreToComeFix.Replies> {

    static final int OP_MSG = 2013;
    private static final int MORE_TO_COME = 2;

    MoreToComeFix() {
        Set<Integer> unanswered = ConcurrentHashMap.newKeySet();
        init(new Requests(unanswered), new Replies(unanswered));
    }

    /** Hands on whole messages, with moreToCome cleared and the request id kept. */
    static final class Requests extends ByteToMessageDecoder {
        private final Set<Integer> unanswered;

        Requests(Set<Integer> unanswered) {
            this.unanswered = unanswered;
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (in.readableBytes() < 4 || in.readableBytes() < in.getIntLE(in.readerIndex())) {
                return;
            }
            ByteBuf message = in.readRetainedSlice(in.getIntLE(in.readerIndex()));
            if (message.getIntLE(12) == OP_MSG && (message.getIntLE(16) & MORE_TO_COME) != 0) {
                message.setIntLE(16, message.getIntLE(16) & ~MORE_TO_COME);
                unanswered.add(message.getIntLE(4));
            }
            out.add(message);
        }
    }

    /** Drops the replies to the kept request ids. */
    static final class Replies extends ChannelOutboundHandlerAdapter {
        private final Set<Integer> unanswered;

        Replies(Set<Integer> unanswered) {
            this.unanswered = unanswered;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof ByteBuf reply && unanswered.remove(reply.getIntLE(reply.readerIndex() + 8))) {
                reply.release();
                promise.setSuccess();
                return;
            }
            ctx.write(msg, promise);
        }
    }
}
