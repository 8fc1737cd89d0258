/*
 * Encodes CFMongoRegExp by writing the BSON regular expression returned by getRegEx. Decoding
 * throws UnsupportedOperationException, so this codec serves only writes.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class CFMongoRegexpCodec implements Codec<CFMongoRegExp> {
  @Override
  public void encode(BsonWriter writer, CFMongoRegExp value, EncoderContext encoderContext) {
    writer.writeRegularExpression(value.getRegEx());
  }

  @Override
  public Class<CFMongoRegExp> getEncoderClass() {
    return CFMongoRegExp.class;
  }

  @Override
  public CFMongoRegExp decode(BsonReader reader, DecoderContext decoderContext) {
    throw new UnsupportedOperationException();
  }
}
