/*
 * Writes a CFBigInteger as a BSON Decimal128 by first turning it into a BigDecimal.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFBigInteger;

import java.math.BigDecimal;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;
import org.bson.types.Decimal128;

class CFBigIntegerCodec extends PrimitiveCodec<CFBigInteger> {

    @Override
    public void encode(BsonWriter writer, CFBigInteger value,
            EncoderContext encoderContext) {
        // Decimal128 takes a BigDecimal, so the integer is widened with scale 0, e.g. 42 stays
        // exactly 42.
        writer.writeDecimal128(new Decimal128(new BigDecimal(value)));
    }

    @Override
    public Class<CFBigInteger> getEncoderClass() {
        return CFBigInteger.class;
    }

}
