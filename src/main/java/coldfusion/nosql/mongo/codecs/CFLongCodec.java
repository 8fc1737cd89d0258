/*
 * Writes a CFLong as a BSON 64-bit integer using its longValue.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFLong;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

class CFLongCodec extends PrimitiveCodec<CFLong> {

    @Override
    public void encode(BsonWriter writer, CFLong value, EncoderContext encoderContext) {
        writer.writeInt64(value.longValue());
    }

    @Override
    public Class<CFLong> getEncoderClass() {
        return CFLong.class;
    }

}
