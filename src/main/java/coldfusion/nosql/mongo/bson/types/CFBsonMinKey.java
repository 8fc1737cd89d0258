/*
 * Marker type for the BSON min key; get returns the one shared static instance on every call.
 */
package coldfusion.nosql.mongo.bson.types;

import java.io.Serializable;

public class CFBsonMinKey implements Serializable {
    // TODO: make it implement CFDumpable

    private static final long serialVersionUID = 1L;
    private final static CFBsonMinKey minKey = new CFBsonMinKey();

    public static CFBsonMinKey get() {
        return minKey;
    }

}
