/*
 * Maps the BSON MaxKey type to CFBsonMaxKey both ways. The marker carries no data, so encoding
 * ignores the value, and decoding consumes the marker and returns CFBsonMaxKey.get().
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFBsonMaxKey;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class CFMongoMaxKeyCodec implements Codec<CFBsonMaxKey> {
  @Override
  public void encode(BsonWriter writer, CFBsonMaxKey value, EncoderContext encoderContext) {
    writer.writeMaxKey();
  }

  @Override
  public Class<CFBsonMaxKey> getEncoderClass() {
    return CFBsonMaxKey.class;
  }

  @Override
  public CFBsonMaxKey decode(BsonReader reader, DecoderContext decoderContext) {
    reader.readMaxKey();
    return CFBsonMaxKey.get();
  }
}
