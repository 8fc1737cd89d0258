package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.CFMongoContext;
import coldfusion.nosql.mongo.ObjectIdHandler;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonDbPointer;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.BsonTypeCodecMap;
import org.bson.codecs.Codec;
import org.bson.codecs.CollectibleCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecConfigurationException;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.types.ObjectId;

/**
 * Writes any Map as a BSON document and reads documents back as a Struct, or, when case-sensitive,
 * as a LinkedHashMap that keeps keys differing only in case apart. Nested values go through the
 * registry the provider hands in, so the case-sensitivity flag reaches nested documents.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CFMapCodec implements CFMongoCodec<Map>, CollectibleCodec<Map> {

    /**
     * When true, ObjectIds are read back as hex strings and 24-hex strings are written as strings.
     * Not final, so javac does not inline it into BsonUtils.
     */
    public static boolean RETURN_MONGO_ID_AS_STRING = false;

    private static final String ID_FIELD_NAME = "_id";

    private final CodecRegistry registry;
    private final BsonTypeCodecMap bsonTypeCodecMap;
    private final boolean caseSensitive;

    public CFMapCodec(CodecRegistry registry) {
        this(registry, false);
    }

    /**
     * Runs while BsonUtils is still being initialised (its static BsonTypeCodecMap asks the
     * registry for this codec), so nothing here may touch BsonUtils.
     */
    public CFMapCodec(CodecRegistry registry, boolean caseSensitive) {
        this.registry = registry;
        this.caseSensitive = caseSensitive;
        this.bsonTypeCodecMap = new BsonTypeCodecMap(bsonTypeClassMap, registry);
    }

    @Override
    public void encode(BsonWriter writer, Map value, EncoderContext encoderContext) {
        // The same key case as BsonUtils.to(Map) writes, so stored documents and filters agree.
        Iterable entries = value instanceof CaseInsensitiveMap ? ((CaseInsensitiveMap) value).caseHandledEntrySet() : value.entrySet();
        // A document sent for insert or replace carries its _id first, as the server stores it.
        boolean collectible = encoderContext.isEncodingCollectibleDocument();
        writer.writeStartDocument();
        if (collectible) {
            for (Object entryObj : entries) {
                Map.Entry entry = (Map.Entry) entryObj;
                if (ID_FIELD_NAME.equals(entry.getKey())) {
                    writer.writeName(ID_FIELD_NAME);
                    writeValue(writer, entry.getValue(), encoderContext, registry);
                }
            }
        }
        for (Object entryObj : entries) {
            Map.Entry entry = (Map.Entry) entryObj;
            String name = String.valueOf(entry.getKey());
            if (collectible && ID_FIELD_NAME.equals(name)) {
                continue;
            }
            writer.writeName(name);
            writeValue(writer, entry.getValue(), encoderContext, registry);
        }
        writer.writeEndDocument();
    }

    @Override
    public Class<Map> getEncoderClass() {
        return Map.class;
    }

    @Override
    public Map decode(BsonReader reader, DecoderContext decoderContext) {
        Map map = caseSensitive ? new LinkedHashMap() : new Struct();
        reader.readStartDocument();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String name = reader.readName();
            map.put(name, readValue(reader, decoderContext, registry, bsonTypeCodecMap));
        }
        reader.readEndDocument();
        return map;
    }

    /**
     * The generated id is also added to the current context, because insert results list only
     * the ids the documents already had before the write.
     */
    @Override
    public Map generateIdIfAbsentFromDocument(Map document) {
        if (!documentHasId(document)) {
            CFMongoObjectID id = new CFMongoObjectID(new ObjectId());
            document.put(ID_FIELD_NAME, id);
            CFMongoContext context = CFMongoContext.current();
            if (context != null) {
                context.addInsertedId(id);
            }
        }
        return document;
    }

    @Override
    public boolean documentHasId(Map document) {
        return document.containsKey(ID_FIELD_NAME);
    }

    @Override
    public BsonValue getDocumentId(Map document) {
        if (!documentHasId(document)) {
            throw new IllegalStateException("The document does not contain an _id");
        }
        return BsonUtils.getValue(document.get(ID_FIELD_NAME));
    }

    /**
     * Writes one document field or array element. A 24-hex string becomes an ObjectId, as in
     * BsonUtils.getValue(Object), so stored values match the filters built there.
     */
    static void writeValue(BsonWriter writer, Object value, EncoderContext encoderContext, CodecRegistry registry) {
        if (value == null) {
            writer.writeNull();
            return;
        }
        if (!RETURN_MONGO_ID_AS_STRING && value instanceof String && ObjectIdHandler.isValidObjectIdHexSafe((String) value)) {
            writer.writeObjectId(new ObjectId((String) value));
            return;
        }
        if (value instanceof UUID) {
            // Subtype 4, as BsonUtils writes a UUID in filters.
            writer.writeBinaryData(new BsonBinary((UUID) value));
            return;
        }
        Codec codec;
        try {
            codec = registry.get(value.getClass());
        } catch (CodecConfigurationException e) {
            // Types no provider serves, such as BigInteger, are converted the way filters are.
            BsonValue bsonValue = BsonUtils.getValue(value);
            if (bsonValue == null) {
                throw e;
            }
            value = bsonValue;
            codec = registry.get(bsonValue.getClass());
        }
        encoderContext.encodeWithChildContext(codec, writer, value);
    }

    /**
     * Reads the value the reader is positioned on, with the decode rules of
     * BsonUtils.getValue(BsonValue). Shared by CFMapCodec, CFListCodec and CFDynamicObjectCodec.
     */
    static Object readValue(BsonReader reader, DecoderContext decoderContext, CodecRegistry registry,
            BsonTypeCodecMap bsonTypeCodecMap) {
        BsonType bsonType = reader.getCurrentBsonType();
        switch (bsonType) {
            case NULL:
                reader.readNull();
                return null;
            case OBJECT_ID:
                if (RETURN_MONGO_ID_AS_STRING) {
                    return reader.readObjectId().toHexString();
                }
                break;
            case BINARY:
                // UUIDs are written as subtype 4; subtype 3 is the driver's legacy Java form.
                byte subType = reader.peekBinarySubType();
                if (reader.peekBinarySize() == 16 && subType == BsonBinarySubType.UUID_STANDARD.getValue()) {
                    return reader.readBinaryData().asUuid();
                }
                if (reader.peekBinarySize() == 16 && subType == BsonBinarySubType.UUID_LEGACY.getValue()) {
                    return registry.get(UUID.class).decode(reader, decoderContext);
                }
                break;
            case REGULAR_EXPRESSION:
                // The codecs the class map names for these two types only encode.
                return new CFMongoRegExp(reader.readRegularExpression());
            case DB_POINTER:
                BsonDbPointer dbPointer = reader.readDBPointer();
                return new CFMongoDBRef(dbPointer.getNamespace(), dbPointer.getId());
            case DECIMAL128:
                return reader.readDecimal128().bigDecimalValue();
            case DOCUMENT:
                return toDBRef((Map) bsonTypeCodecMap.get(bsonType).decode(reader, decoderContext));
            default:
                break;
        }
        return bsonTypeCodecMap.get(bsonType).decode(reader, decoderContext);
    }

    /**
     * A { $ref, $id[, $db] } document, as CFMongoDBRefCodec writes one, is read back as a
     * CFMongoDBRef when its id is an ObjectId; any other document is returned as it is.
     */
    private static Object toDBRef(Map document) {
        Object ref = document.get("$ref");
        Object id = document.get("$id");
        if (ref instanceof String && id instanceof CFMongoObjectID) {
            return new CFMongoDBRef((String) ref, id, (String) document.get("$db"));
        }
        return document;
    }
}
