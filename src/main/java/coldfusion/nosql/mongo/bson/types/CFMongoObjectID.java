/*
 * Wraps a BSON ObjectId and caches its hex form at construction, so toHex, toString and the dump
 * metadata all return that stored string. The no-argument constructor makes a fresh id, and the
 * Object constructor converts its argument through MongoUtils.getObjectId first. Equality and
 * hashing delegate to the wrapped ObjectId, so two wrappers of equal ids are equal and hash alike.
 */
package coldfusion.nosql.mongo.bson.types;

import coldfusion.nosql.mongo.MongoUtils;
import coldfusion.util.CFDumpable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class CFMongoObjectID implements CFDumpable, Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectId objectId;

    private final String hexString;

    public CFMongoObjectID(ObjectId objectId) {
        this.objectId = objectId;
        this.hexString = objectId.toHexString();
    }

    public CFMongoObjectID() {
        this(new ObjectId());
    }

    public CFMongoObjectID(Object objId) {
        this(MongoUtils.getObjectId(objId));
    }

    public String toHex() {
        return hexString;
    }

    public byte[] toBinary() {
        return objectId.toByteArray();
    }

    public Date toDate() {
        // The ObjectId timestamp counts seconds, and Date needs milliseconds; seconds is a long,
        // so the product stays in long arithmetic, e.g. 1700000000 becomes 1700000000000.
        long seconds = objectId.getTimestamp();
        return (new Date(seconds * 1000));
    }

    public ObjectId getId() {
        return objectId;
    }

    @Override
    public Object getMetadata() {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("id", hexString);
        metaData.put("timestamp", toDate());
        return metaData;
    }

    @Override
    public String getLabel() {
        return "MongoDBObjectId";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return objectId.equals(((CFMongoObjectID) o).objectId);
    }

    @Override
    public int hashCode() {
        return objectId.hashCode();
    }

    @Override
    public String toString() {
        return hexString;
    }
}
