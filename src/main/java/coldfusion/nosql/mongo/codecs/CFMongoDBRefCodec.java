/*
 * Writes a database-reference value as a subdocument with $ref, $id and an optional $db field. The
 * id is encoded by whichever codec the registry returns for its runtime class. Decoding is
 * refused.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;

public class CFMongoDBRefCodec implements Codec<CFMongoDBRef> {
  private CodecRegistry registry;

  public CFMongoDBRefCodec(final CodecRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void encode(final BsonWriter writer, final CFMongoDBRef value, final EncoderContext encoderContext) {
    writer.writeStartDocument();

    // The collection entry is cast to String, and the fields are written in the order $ref, $id,
    // $db.
    writer.writeString("$ref", (String)value.get("collection"));
    writer.writeName("$id");
    Object obj = value.get("id");
    // The lookup uses the id's runtime class, so an object id and a string id each get their own
    // codec; a null id throws NullPointerException at getClass.
    Codec codec = registry.get(obj.getClass());
    codec.encode(writer, obj, encoderContext);
    obj = value.get("db");
    // $db is written only when the value has a non-null db entry.
    if (obj != null) {
      writer.writeString("$db", (String)value.get("db"));
    }

    writer.writeEndDocument();
  }

  @Override
  public Class<CFMongoDBRef> getEncoderClass() {
    return CFMongoDBRef.class;
  }

  @Override
  public CFMongoDBRef decode(BsonReader reader, DecoderContext decoderContext) {
    throw new UnsupportedOperationException("CFMongoDBRefCodec does not support decoding");
  }
}
