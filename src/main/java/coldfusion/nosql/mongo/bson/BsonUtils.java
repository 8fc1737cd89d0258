/*
 * Converts values between Java or CF runtime objects and BSON in both directions through two
 * static lookup tables, one keyed by exact Java class and one by BSON type. getValue(Object) picks
 * a converter by the value's class and falls back to List, Map and Date checks; the to overloads
 * walk maps and lists and send each element back through getValue, so nesting is handled by
 * recursion. getValue(BsonValue) rebuilds documents as Struct and arrays as Array, maps scalars
 * through the reverse table, and returns unmapped BSON values unchanged. JSON text is parsed into
 * a Document, or into a List when it starts with "[".
 */
package coldfusion.nosql.mongo.bson;

import coldfusion.nosql.mongo.MongoClientSettingsBuilder;
import coldfusion.nosql.mongo.ObjectIdHandler;
import coldfusion.nosql.mongo.bson.types.CFBsonJS;
import coldfusion.nosql.mongo.bson.types.CFBsonMaxKey;
import coldfusion.nosql.mongo.bson.types.CFBsonMinKey;
import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;
import coldfusion.nosql.mongo.codecs.CFMapCodec;
import coldfusion.nosql.mongo.codecs.CFMongoCodec;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDate;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveMap;

import com.mongodb.DBRef;
import com.mongodb.MongoClientSettings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDbPointer;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonJavaScript;
import org.bson.BsonJavaScriptWithScope;
import org.bson.BsonMaxKey;
import org.bson.BsonMinKey;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.BsonTypeCodecMap;
import org.bson.codecs.Decoder;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.IterableCodec;
import org.bson.conversions.Bson;
import org.bson.json.JsonReader;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

public class BsonUtils {

    /**
     * Looked up with value.getClass(), so only exact classes match; a subclass of a listed type
     * misses and falls through to the List, Map and Date checks in getValue.
     */
    private static final Map<Class<?>, Function<Object, BsonValue>> javaToBSONMap = new HashMap<>();
    /**
     * DOCUMENT and ARRAY are never looked up here because getValue(BsonValue) handles them first;
     * types with no entry come back as the BsonValue itself.
     */
    private static final Map<BsonType, Function<BsonValue, Object>> bsonToJavaMap = new HashMap<>();
    /**
     * Used only for JSON text starting with "["; it turns the array into a Java List, decoding the
     * elements through the default codec registry.
     */
    private static final Decoder jsonArrayDecoder = new IterableCodec(MongoClientSettings.getDefaultCodecRegistry(), new BsonTypeClassMap());
    private static final BsonTypeCodecMap bsonTypeCodecMap = new BsonTypeCodecMap(CFMongoCodec.bsonTypeClassMap, MongoClientSettingsBuilder.DEFAULT_CODEC_REGISTRY);

    static {
        javaToBSONMap.put(null, obj -> BsonNull.VALUE);
        javaToBSONMap.put(String.class, obj -> new BsonString((String) obj));
        javaToBSONMap.put(char[].class, obj -> new BsonString(new String((char[]) obj)));
        javaToBSONMap.put(Integer.class, obj -> new BsonInt32((Integer) obj));
        // CF number wrappers are unwrapped to their primitive value before building the BSON
        // number.
        javaToBSONMap.put(CFInteger.class, obj -> new BsonInt32(((CFInteger) obj).intValue()));
        javaToBSONMap.put(Long.class, obj -> new BsonInt64((Long) obj));
        javaToBSONMap.put(CFLong.class, obj -> new BsonInt64(((CFLong) obj).longValue()));
        javaToBSONMap.put(Double.class, obj -> new BsonDouble((Double) obj));
        // A float is widened to double, so 0.1f is stored as 0.10000000149011612.
        javaToBSONMap.put(Float.class, obj -> new BsonDouble(((Float) obj).floatValue()));
        javaToBSONMap.put(CFDouble.class, obj -> new BsonDouble(((CFDouble) obj).doubleValue()));
        // CFBigDecimal is passed to Decimal128 as a BigDecimal; a value that Decimal128 cannot
        // hold exactly (more than 34 significant digits, or out of range) makes the constructor
        // throw.
        javaToBSONMap.put(CFBigDecimal.class, obj -> new BsonDecimal128(new Decimal128((CFBigDecimal) obj)));
        javaToBSONMap.put(BigDecimal.class, obj -> new BsonDecimal128(new Decimal128((BigDecimal) obj)));
        // Integers of any size become Decimal128 through BigDecimal, so a BigInteger beyond 34
        // digits throws in the same way.
        javaToBSONMap.put(BigInteger.class, obj -> new BsonDecimal128(new Decimal128(new BigDecimal((BigInteger) obj))));
        javaToBSONMap.put(CFBigInteger.class, obj -> new BsonDecimal128(new Decimal128(new BigDecimal((BigInteger) obj))));
        javaToBSONMap.put(Decimal128.class, obj -> new BsonDecimal128((Decimal128) obj));
        javaToBSONMap.put(CFBoolean.class, obj -> new BsonBoolean(((CFBoolean) obj).value));
        javaToBSONMap.put(Boolean.class, obj -> new BsonBoolean((Boolean) obj));
        // BSON has no 8- or 16-bit integer, so Byte and Short widen to Int32.
        javaToBSONMap.put(Byte.class, obj -> new BsonInt32(((Byte) obj).intValue()));
        javaToBSONMap.put(Short.class, obj -> new BsonInt32(((Short) obj).intValue()));

        // One converter serves every Date type; OleDateTime and OleDate are cast to Date and
        // stored as milliseconds since the epoch.
        Function<Object, BsonValue> dateFunction = obj -> new BsonDateTime(((Date) obj).getTime());
        javaToBSONMap.put(Date.class, dateFunction);
        javaToBSONMap.put(OleDateTime.class, dateFunction);
        javaToBSONMap.put(OleDate.class, dateFunction);
        // The Date part is cut to whole seconds for the BSON timestamp: 1700000000123 ms gives
        // time 1700000000, with the increment from getInc.
        javaToBSONMap.put(CFBsonTimeStamp.class, obj -> new BsonTimestamp((int) (((Date) obj).getTime() / 1000), ((CFBsonTimeStamp) obj).getInc()));

        javaToBSONMap.put(ObjectId.class, obj -> new BsonObjectId((ObjectId) obj));
        javaToBSONMap.put(CFMongoObjectID.class, obj -> new BsonObjectId(((CFMongoObjectID) obj).getId()));
        javaToBSONMap.put(CFBsonMaxKey.class, obj -> new BsonMaxKey());
        javaToBSONMap.put(CFBsonMinKey.class, obj -> new BsonMinKey());
        // A byte[] is stored as binary with the generic subtype, while a UUID gets the standard
        // UUID subtype 4, which the BINARY reader below turns back into a UUID.
        javaToBSONMap.put(byte[].class, obj -> new BsonBinary((byte[]) obj));
        javaToBSONMap.put(UUID.class, obj -> new BsonBinary((UUID) obj));
        // A reference is written as the document { $ref, $id, $db? } that CFMongoDBRefCodec stores.
        Function<Object, BsonValue> dbRefFunction = obj -> {
            // Accepts the CF wrapper or a raw DBRef, unwrapping the wrapper first.
            DBRef dbRef = obj instanceof CFMongoDBRef ? ((CFMongoDBRef) obj).getRef() : (DBRef) obj;
            BsonDocument document = new BsonDocument("$ref", new BsonString(dbRef.getCollectionName()));
            // The id goes through getValue, so a 24-digit hex string id is stored as an ObjectId
            // under the same rule as any other string.
            document.append("$id", getValue(dbRef.getId()));
            // $db is written only when the reference names a database.
            return dbRef.getDatabaseName() == null ? document : document.append("$db", new BsonString(dbRef.getDatabaseName()));
        };
        javaToBSONMap.put(DBRef.class, dbRefFunction);
        javaToBSONMap.put(CFMongoDBRef.class, dbRefFunction);

        javaToBSONMap.put(CFMongoRegExp.class, obj -> {
            CFMongoRegExp regEx = (CFMongoRegExp) obj;
            return new BsonRegularExpression(regEx.getPattern(), regEx.getOptions());
        });

        javaToBSONMap.put(CFBsonJS.class, obj -> {
            CFBsonJS js= (CFBsonJS)obj;
            // With a scope the value becomes JavaScript-with-scope, the scope turned into a
            // BsonDocument by to(...); without one it is plain JavaScript.
            if(js.getScope() != null ){
                BsonDocument scopeDocument = to(js.getScope());
                return new BsonJavaScriptWithScope(js.getCode(), scopeDocument);
            }else{
                return new BsonJavaScript(js.getCode());
            }
        });


        bsonToJavaMap.put(BsonType.INT32, value -> ((BsonInt32) value).getValue());
        bsonToJavaMap.put(BsonType.INT64, value -> ((BsonInt64) value).getValue());
        bsonToJavaMap.put(BsonType.BOOLEAN, value -> ((BsonBoolean) value).getValue());
        // ObjectIds come back wrapped in CFMongoObjectID, which the forward table unwraps again.
        bsonToJavaMap.put(BsonType.OBJECT_ID, value -> new CFMongoObjectID(((BsonObjectId) value).getValue()));
        bsonToJavaMap.put(BsonType.STRING, value -> ((BsonString) value).getValue());
        bsonToJavaMap.put(BsonType.DOUBLE, value -> ((BsonDouble) value).getValue());
        bsonToJavaMap.put(BsonType.NULL, value -> null);
        // Decimal128 becomes BigDecimal; bigDecimalValue throws for NaN and infinity.
        bsonToJavaMap.put(BsonType.DECIMAL128, value -> ((BsonDecimal128) value).getValue().bigDecimalValue());
        bsonToJavaMap.put(BsonType.REGULAR_EXPRESSION, value -> new CFMongoRegExp((BsonRegularExpression)value));

        bsonToJavaMap.put(BsonType.JAVASCRIPT, value ->  new CFBsonJS(((BsonJavaScript) value).getCode()));
        // The scope is kept as the BsonDocument the driver returned, not converted to a Struct.
        bsonToJavaMap.put(BsonType.JAVASCRIPT_WITH_SCOPE, value ->  new CFBsonJS(((BsonJavaScriptWithScope) value).getCode(), ((BsonJavaScriptWithScope) value).getScope()));

        bsonToJavaMap.put(BsonType.BINARY, value -> {

            BsonBinary binaryValue = (BsonBinary) value;
            byte subType = binaryValue.getType();
            // Only subtype 4 (standard UUID) is turned into a UUID; every other subtype, legacy
            // UUID subtype 3 included, comes back as the raw byte array.
            if (BsonBinarySubType.UUID_STANDARD.getValue() == subType) {
                return binaryValue.asUuid();
            }
            return binaryValue.getData();
        });

        // Define mappings back to Java types
        bsonToJavaMap.put(BsonType.DATE_TIME, value -> new Date(((BsonDateTime) value).getValue()));
        // Seconds and increment are taken separately from the BSON timestamp and handed to
        // CFBsonTimeStamp.
        bsonToJavaMap.put(BsonType.TIMESTAMP, value -> new CFBsonTimeStamp(((BsonTimestamp) value).getTime(), ((BsonTimestamp) value).getInc()));
        // MaxKey and MinKey read back as the shared instances from get(), whereas writing creates
        // new BSON instances.
        bsonToJavaMap.put(BsonType.MAX_KEY, value -> CFBsonMaxKey.get());
        bsonToJavaMap.put(BsonType.MIN_KEY, value -> CFBsonMinKey.get());
        // A legacy DB pointer becomes a CFMongoDBRef built from its namespace and id.
        bsonToJavaMap.put(BsonType.DB_POINTER, value -> {
            BsonDbPointer dbPointer = ((BsonDbPointer) value);
            return new CFMongoDBRef(dbPointer.getNamespace(), dbPointer.getId());
        });

    }

    /**
     * A String is parsed as JSON and cast to Bson, so it must hold a JSON object; "[...]" text
     * yields a List, which the cast rejects. Anything else must pass Cast._Map and is converted
     * entry by entry.
     */
    public static Bson to(Object obj) {
        if (obj instanceof String) {
            return (Bson) to((String) obj);
        }
        return to(Cast._Map(obj));
    }

    /**
     * Return type varies: a String gives a Document or List as parsed, a List gives a List<Bson>
     * with each element forced through Cast._Map, and anything else gives a single BsonDocument.
     */
    public static Object toBsonListorBson(Object obj) {
        if (obj instanceof String) {
            return to((String) obj);
        }
        if (obj instanceof List) {
            List<Bson> bsonList = new ArrayList<>();
            List list = (List) obj;
            list.forEach(l -> {
                bsonList.add(to(Cast._Map(l)));
            });
            return bsonList;
        }
        return to(Cast._Map(obj));
    }

    public static Object to(String json) {
        // Only a leading "[" selects array decoding, into a List of Documents; leading whitespace
        // sends the text to Document.parse. json must not be null.
        if (json.startsWith("[")) {
            JsonReader bsonReader = new JsonReader(json);
            // A new DecoderContext is built for each call; the result is the List from
            // IterableCodec.
            return jsonArrayDecoder.decode(bsonReader, DecoderContext.builder().build());
        } else {
            return Document.parse(json);
        }
    }

    public static BsonDocument to(Map map) {
        // Starts from an empty BsonDocument, so an empty map gives an empty document.
        return to(map, new BsonDocument());
    }

    public static BsonDocument to(Map map, BsonDocument document) {
        // CaseInsensitiveMap entries come from caseHandledEntrySet instead of entrySet; other maps
        // are walked in their own iteration order.
        for (Object entryObj : map instanceof CaseInsensitiveMap ? ((CaseInsensitiveMap) map).caseHandledEntrySet() : map.entrySet()) {

            Map.Entry entry = (Map.Entry) entryObj;
            Object value = entry.getValue();
            // Keys are cast to String, so a non-String key throws ClassCastException. BsonDocument
            // rejects a null value, so a value that getValue cannot convert makes append throw,
            // and a repeated key replaces the earlier value.
            document.append((String) entry.getKey(), getValue(value));
        }
        return document;
    }

    public static BsonArray to(List values) {
        BsonArray bsonArray = new BsonArray();
        for (Object value : values) {
            bsonArray.add(getValue(value));
        }
        return bsonArray;
    }

    public static BsonValue getValue(Object value) {
        // Null is handled before the class lookup, since null has no class to look up.
        if (value == null) {
            return BsonNull.VALUE;
        }

        // Unless CFMapCodec.RETURN_MONGO_ID_AS_STRING is set, any string of exactly 24 hex digits
        // is stored as an ObjectId; a 23- or 25-character string, or one with a non-hex character,
        // stays a string.
        if(!CFMapCodec.RETURN_MONGO_ID_AS_STRING && value instanceof String && ObjectIdHandler.isValidObjectIdHexSafe((String)value)){
            value = new CFMongoObjectID(ObjectIdHandler.createObjectIdFromHex((String)value));
        }

        // Strings that were turned into ObjectIds now match the CFMongoObjectID entry.
        Function<Object, BsonValue> function = javaToBSONMap.get(value.getClass());
        if (function == null) {
            // Fallbacks are tried in this order, so an unlisted List subclass becomes a BsonArray
            // and an unlisted Map becomes a BsonDocument.
            if (value instanceof List) {
                return to((List) value);

            } else if (value instanceof Map) {
                return to((Map) value);

            } else if (value instanceof Date) {
                return new BsonDateTime(((Date) value).getTime());
            }
            // Unknown types give null instead of throwing, leaving the caller to deal with the
            // missing value.
            return null;
        }
        return function.apply(value);
    }

    /**
     * value must not be null, because getBsonType is called on it straight away.
     */
    public static Object getValue(BsonValue value) {

        if (value.getBsonType() == BsonType.DOCUMENT) {
            Struct s = new Struct();
            BsonDocument document = (BsonDocument) value;
            // Field order follows the document; each value is converted recursively, so nested
            // documents become nested Structs.
            for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
                s.put(entry.getKey(), getValue(entry.getValue()));
            }
            return s;
        } else if (value.getBsonType() == BsonType.ARRAY) {
            Array a = new Array();
            BsonArray array = (BsonArray) value;
            // Elements keep their order, and each is converted recursively, so nested arrays
            // become nested Arrays.
            for (BsonValue b : array) {
                a.add(getValue(b));
            }
            return a;
        } else {
            Function<BsonValue, Object> function = bsonToJavaMap.get(value.getBsonType());
            if (function == null) {
                // Types without an entry, such as SYMBOL or UNDEFINED, pass through as the
                // driver's own BsonValue.
                return value;
            }
            return function.apply(value);
        }
    }
}
