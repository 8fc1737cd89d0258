/*
 * Writes a CFBigDecimal as a BSON Decimal128, handing the value to Decimal128's BigDecimal
 * constructor.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.CFBigDecimal;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;
import org.bson.types.Decimal128;

class CFBigDecimalCodec extends PrimitiveCodec<CFBigDecimal> {

    @Override
    public void encode(BsonWriter writer, CFBigDecimal value,
            EncoderContext encoderContext) {
        // Decimal128 keeps at most 34 significant digits; its constructor throws for values that
        // would need rounding.
        writer.writeDecimal128(new Decimal128(value));
    }

    @Override
    public Class<CFBigDecimal> getEncoderClass() {
        return CFBigDecimal.class;
    }

}
