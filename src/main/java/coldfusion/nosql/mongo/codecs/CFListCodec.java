package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.Array;

import java.util.List;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.BsonTypeCodecMap;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Writes any List as a BSON array and reads arrays back as an Array, element by element with the
 * same rules as CFMapCodec.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class CFListCodec implements CFMongoCodec<List> {

    private final CodecRegistry registry;
    private final BsonTypeCodecMap bsonTypeCodecMap;

    /**
     * Like the CFMapCodec constructors, this must not touch BsonUtils.
     */
    CFListCodec(CodecRegistry registry) {
        this.registry = registry;
        this.bsonTypeCodecMap = new BsonTypeCodecMap(bsonTypeClassMap, registry);
    }

    @Override
    public void encode(BsonWriter writer, List value, EncoderContext encoderContext) {
        writer.writeStartArray();
        for (Object element : value) {
            CFMapCodec.writeValue(writer, element, encoderContext, registry);
        }
        writer.writeEndArray();
    }

    @Override
    public Class<List> getEncoderClass() {
        return List.class;
    }

    @Override
    public List decode(BsonReader reader, DecoderContext decoderContext) {
        Array array = new Array();
        reader.readStartArray();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            array.add(CFMapCodec.readValue(reader, decoderContext, registry, bsonTypeCodecMap));
        }
        reader.readEndArray();
        return array;
    }
}
