package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.SimpleReference;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.BsonTypeCodecMap;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Reads a value of any BSON type, with the rules of CFMapCodec, and wraps it, so that distinct can
 * name a single result class for values of mixed types. Only decoding is supported.
 */
class CFDynamicObjectCodec implements CFMongoCodec<SimpleReference> {

    private final CodecRegistry registry;
    private final BsonTypeCodecMap bsonTypeCodecMap;

    CFDynamicObjectCodec(CodecRegistry registry) {
        this.registry = registry;
        this.bsonTypeCodecMap = new BsonTypeCodecMap(bsonTypeClassMap, registry);
    }

    @Override
    public void encode(BsonWriter writer, SimpleReference value, EncoderContext encoderContext) {
        throw new UnsupportedOperationException("CFDynamicObjectCodec does not support encoding");
    }

    @Override
    public Class<SimpleReference> getEncoderClass() {
        return SimpleReference.class;
    }

    @Override
    public SimpleReference decode(BsonReader reader, DecoderContext decoderContext) {
        return new SimpleReference(CFMapCodec.readValue(reader, decoderContext, registry, bsonTypeCodecMap));
    }
}
