/*
 * Exposes a driver DBRef as a read-only scope with keys "id", "collection" and "db", each read
 * from the wrapped reference on every lookup. Constructors either take a ready DBRef or build one
 * from a collection name, an id and an optional database name. The id is handed out wrapped in a
 * new CFMongoObjectID each time, both by resolveName and by the dump metadata. Binding, unbinding
 * and cloning all throw.
 */
package coldfusion.nosql.mongo.bson.types;

import coldfusion.nosql.mongo.MongoUtils;
import coldfusion.runtime.Scope;
import coldfusion.util.CFDumpable;

import com.mongodb.DBRef;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CFMongoDBRef extends Scope implements CFDumpable, Serializable {

    private static final long serialVersionUID = 1L;

    private final DBRef dbRef;

    public static final String DB = "db";
    public static final String COLLECTION = "collection";
    public static final String ID = "id";

    /**
     * Lowercase keys in the order getNames returns them; containsName matches the lowercased name
     * against this list.
     */
    private static final List<String> keysList = Collections.unmodifiableList(Arrays.asList(ID, COLLECTION, DB));


    public CFMongoDBRef(DBRef dbRef) {
        this.dbRef = dbRef;
    }

    public CFMongoDBRef(String collectionName, Object objectId) {
        // Passes a null database name, so the reference names no database.
        this(collectionName, objectId, null);
    }

    public CFMongoDBRef(String collectionName, Object objectId, String db) {
        // An existing CFMongoObjectID contributes its ObjectId directly; any other value is
        // converted through MongoUtils.getObjectId.
        Object objId = objectId instanceof CFMongoObjectID ? ((CFMongoObjectID) objectId).getId() :
                       MongoUtils.getObjectId(objectId);
        dbRef = new DBRef(db, collectionName, objId);
    }

    public DBRef getRef() {
        return dbRef;
    }

    @Override
    public Object getMetadata() {
        Map<String, Object> metaData = new HashMap<>();
        // DBRef.getId is declared as Object, so this call picks the Object constructor, which
        // converts the id through MongoUtils.getObjectId.
        metaData.put("id", new CFMongoObjectID(dbRef.getId()));
        metaData.put("collection", dbRef.getCollectionName());
        metaData.put("db", dbRef.getDatabaseName());
        return metaData;
    }

    @Override
    public String getLabel() {
        return "MongoDBRef";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    protected void bindName(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void bindName_Final(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void unbindName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object resolveName(String name) {
        // Lowercasing lets "ID" or "Collection" match; any other name returns null.
        name = name.toLowerCase();
        if (name.equals(COLLECTION))
            return dbRef.getCollectionName();
        if (name.equals(ID))
            return new CFMongoObjectID(dbRef.getId());
        if (name.equals(DB))
            return dbRef.getDatabaseName();
        return null;
    }

    @Override
    protected boolean containsName(String name) {
        return keysList.contains(name.toLowerCase());
    }

    @Override
    protected Iterator getNames() {
        return keysList.iterator();
    }

}
