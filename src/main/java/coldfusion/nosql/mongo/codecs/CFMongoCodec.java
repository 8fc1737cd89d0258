/*
 * Codec interface that carries one shared map from BSON types to the classes each is mapped to.
 * Interface fields are implicitly static and final, so bsonTypeClassMap is built once when the
 * interface initialises, from what getCFBsonTypeClassMap returns. BsonTypeClassMap lays these
 * entries over its default mapping, so BSON types not listed here keep the driver's defaults.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFBsonJS;
import coldfusion.nosql.mongo.bson.types.CFBsonMaxKey;
import coldfusion.nosql.mongo.bson.types.CFBsonMinKey;
import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonType;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.Codec;

public interface CFMongoCodec<T> extends Codec<T> {

    BsonTypeClassMap bsonTypeClassMap = new BsonTypeClassMap(getCFBsonTypeClassMap());

    static Map<BsonType, Class<?>> getCFBsonTypeClassMap(){
        Map<BsonType, Class<?>> bsonTypeMap = new HashMap<BsonType, Class<?>>();
        bsonTypeMap.put(BsonType.ARRAY, List.class);
        bsonTypeMap.put(BsonType.BINARY, byte[].class);
        bsonTypeMap.put(BsonType.DB_POINTER, CFMongoDBRef.class);
        bsonTypeMap.put(BsonType.DOCUMENT, Map.class);
        bsonTypeMap.put(BsonType.OBJECT_ID, CFMongoObjectID.class);
        bsonTypeMap.put(BsonType.REGULAR_EXPRESSION, CFMongoRegExp.class);
        bsonTypeMap.put(BsonType.MAX_KEY, CFBsonMaxKey.class);
        bsonTypeMap.put(BsonType.MIN_KEY, CFBsonMinKey.class);
        bsonTypeMap.put(BsonType.TIMESTAMP, CFBsonTimeStamp.class);
        bsonTypeMap.put(BsonType.JAVASCRIPT, CFBsonJS.class);
        // Both JavaScript variants, with or without scope, map to CFBsonJS.
        bsonTypeMap.put(BsonType.JAVASCRIPT_WITH_SCOPE, CFBsonJS.class);
        return bsonTypeMap;
    }

}
