/*
 * Writes a CFBoolean as a BSON boolean taken from its value field.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFBoolean;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

class CFBooleanCodec extends PrimitiveCodec<CFBoolean> {

    @Override
    public void encode(BsonWriter writer, CFBoolean value, EncoderContext encoderContext) {
        writer.writeBoolean(value.value);
    }

    @Override
    public Class<CFBoolean> getEncoderClass() {
        return CFBoolean.class;
    }

}
