/*
 * Part of the MongoDB server stand-in (see StandInBackend, Writes): stores JavaScript with a scope (BSON 0x0F),
 * which the library can neither decode nor encode. This handler, behind MoreToComeFix in a connection's
 * pipeline, turns each such value in an incoming OP_MSG into binary data (a marker, then the value in a
 * one-field document), which the library stores and matches by its bytes, and turns that binary data back
 * into the value in outgoing OP_MSG replies.
 */
package mongostandin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class JavaScriptScopeFix extends ChannelDuplexHandler {

    private static final int CHECKSUM_PRESENT = 1;
    private static final byte[] MARKER = "\0JavaScriptScopeFix\0".getBytes(StandardCharsets.US_ASCII);
    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ctx.fireChannelRead(msg instanceof ByteBuf message ? rewrite(message, true) : msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        ctx.write(msg instanceof ByteBuf reply ? rewrite(reply, false) : msg, promise);
    }

    /** The message with its values swapped (in: scoped JavaScript to binary, out: back), or itself if none. */
    private static ByteBuf rewrite(ByteBuf message, boolean in) {
        int start = message.readerIndex();
        if (message.getIntLE(start + 12) != MoreToComeFix.OP_MSG
                || !in && ByteBufUtil.indexOf(Unpooled.wrappedBuffer(MARKER), message) < 0) {
            return message;
        }
        int length = message.getIntLE(start);
        int end = start + length - ((message.getIntLE(start + 16) & CHECKSUM_PRESENT) != 0 ? 4 : 0);
        ByteBuf out = message.alloc().buffer(length);
        out.writeBytes(message, start, 20);
        boolean[] swapped = {false};
        for (int at = start + 20; at < end; ) {
            out.writeByte(message.getByte(at));
            if (message.getByte(at) == 0) {
                at = copyDocument(message, at + 1, out, in, swapped);
                continue;
            }
            // A document sequence: size, identifier, documents.
            int sectionEnd = at + 1 + message.getIntLE(at + 1);
            int sizeAt = out.writerIndex();
            int documents = message.indexOf(at + 5, sectionEnd, (byte) 0) + 1;
            out.writeIntLE(0).writeBytes(message, at + 5, documents - at - 5);
            for (int doc = documents; doc < sectionEnd; ) {
                doc = copyDocument(message, doc, out, in, swapped);
            }
            out.setIntLE(sizeAt, out.writerIndex() - sizeAt);
            at = sectionEnd;
        }
        out.writeBytes(message, end, start + length - end);
        out.setIntLE(0, out.writerIndex());
        if (!swapped[0]) {
            out.release();
            return message;
        }
        message.release();
        return out;
    }

    /** Writes the document at index to out with its values swapped; returns the index after it. */
    private static int copyDocument(ByteBuf message, int index, ByteBuf out, boolean in, boolean[] swapped) {
        int size = message.getIntLE(index);
        BsonDocument document = CODEC.decode(new BsonBinaryReader(message.nioBuffer(index, size)),
                DecoderContext.builder().build());
        swap(document, in, swapped);
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        CODEC.encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
        out.writeBytes(buffer.getInternalBuffer(), 0, buffer.getSize());
        return index + size;
    }

    private static BsonValue swap(BsonValue value, boolean in, boolean[] swapped) {
        if (in && value.isJavaScriptWithScope()) {
            swapped[0] = true;
            BasicOutputBuffer buffer = new BasicOutputBuffer();
            buffer.write(MARKER);
            CODEC.encode(new BsonBinaryWriter(buffer), new BsonDocument("", value), EncoderContext.builder().build());
            return new BsonBinary(buffer.toByteArray());
        }
        if (!in && value.isBinary() && value.asBinary().getType() == 0 && value.asBinary().getData().length > MARKER.length
                && Arrays.equals(value.asBinary().getData(), 0, MARKER.length, MARKER, 0, MARKER.length)) {
            swapped[0] = true;
            byte[] data = value.asBinary().getData();
            return new RawBsonDocument(data, MARKER.length, data.length - MARKER.length).get("");
        }
        if (value.isDocument()) {
            value.asDocument().entrySet().forEach(entry -> entry.setValue(swap(entry.getValue(), in, swapped)));
        } else if (value.isArray()) {
            value.asArray().replaceAll(element -> swap(element, in, swapped));
        }
        return value;
    }
}
