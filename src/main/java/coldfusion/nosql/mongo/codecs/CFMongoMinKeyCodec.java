/*
 * Maps the BSON MinKey type to CFBsonMinKey both ways. The marker carries no data, so encoding
 * ignores the value, and decoding consumes the marker and returns CFBsonMinKey.get().
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFBsonMinKey;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class CFMongoMinKeyCodec implements Codec<CFBsonMinKey> {
  @Override
  public void encode(BsonWriter writer, CFBsonMinKey value, EncoderContext encoderContext) {
    writer.writeMinKey();
  }

  @Override
  public Class<CFBsonMinKey> getEncoderClass() {
    return CFBsonMinKey.class;
  }

  @Override
  public CFBsonMinKey decode(BsonReader reader, DecoderContext decoderContext) {
    reader.readMinKey();
    return CFBsonMinKey.get();
  }
}
