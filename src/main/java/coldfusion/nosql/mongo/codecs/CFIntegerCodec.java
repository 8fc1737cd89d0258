/*
 * Writes a CFInteger as a BSON 32-bit integer using its intValue.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFInteger;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

class CFIntegerCodec extends PrimitiveCodec<CFInteger> {

    @Override
    public void encode(BsonWriter writer, CFInteger value, EncoderContext encoderContext) {
        writer.writeInt32(value.intValue());
    }

    @Override
    public Class<CFInteger> getEncoderClass() {
        return CFInteger.class;
    }

}
