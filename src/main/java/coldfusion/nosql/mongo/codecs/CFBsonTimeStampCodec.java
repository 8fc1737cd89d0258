/*
 * Converts between CFBsonTimeStamp and BSON timestamps both ways: encoding turns the stored
 * milliseconds back into seconds, and decoding passes seconds and increment to the constructor,
 * which scales seconds up again.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;

import org.bson.BsonReader;
import org.bson.BsonTimestamp;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class CFBsonTimeStampCodec implements Codec<CFBsonTimeStamp> {

    @Override
    public void encode(BsonWriter writer, CFBsonTimeStamp value,
            EncoderContext encoderContext) {
        // Integer division drops sub-second milliseconds, so 1500 ms encodes as time 1.
        writer.writeTimestamp(new BsonTimestamp((int) (value.getTime() / 1000), value.getInc()));
    }

    @Override
    public Class<CFBsonTimeStamp> getEncoderClass() {
        return CFBsonTimeStamp.class;
    }

    @Override
    public CFBsonTimeStamp decode(BsonReader reader, DecoderContext decoderContext) {
        BsonTimestamp timestamp = reader.readTimestamp();
        return new CFBsonTimeStamp(timestamp.getTime(), timestamp.getInc());
    }

}
