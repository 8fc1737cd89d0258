package coldfusion.nosql.mongo.codecs;

import org.bson.BsonReader;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;

/**
 * Codecs that only support encoding.  Decoding will throw exceptions.
 */
abstract class PrimitiveCodec<T> implements Codec<T> {

  /**
   * Subclasses supply only encode and getEncoderClass.
   */
  @Override
  public T decode(BsonReader reader, DecoderContext decoderContext) {
    throw new UnsupportedOperationException();
  }
}
