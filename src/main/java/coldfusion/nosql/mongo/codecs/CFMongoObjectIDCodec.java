/*
 * Converts between CFMongoObjectID and BSON ObjectId. Encoding writes the id returned by getId,
 * and decoding wraps the ObjectId read from the reader in a new CFMongoObjectID.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class CFMongoObjectIDCodec implements Codec<CFMongoObjectID> {
  @Override
  public void encode(BsonWriter writer, CFMongoObjectID value, EncoderContext encoderContext) {
    writer.writeObjectId(value.getId());
  }

  @Override
  public Class<CFMongoObjectID> getEncoderClass() {
    return CFMongoObjectID.class;
  }

  @Override
  public CFMongoObjectID decode(BsonReader reader, DecoderContext decoderContext) {
    return new CFMongoObjectID(reader.readObjectId());
  }
}
