/*
 * Writes a CFDouble as a BSON double using its doubleValue.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFDouble;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

class CFDoubleCodec extends PrimitiveCodec<CFDouble> {

    @Override
    public void encode(BsonWriter writer, CFDouble value, EncoderContext encoderContext) {
        writer.writeDouble(value.doubleValue());
    }

    @Override
    public Class<CFDouble> getEncoderClass() {
        return CFDouble.class;
    }

}
