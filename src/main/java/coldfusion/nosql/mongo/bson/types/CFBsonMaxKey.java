/*
 * Marker type for the BSON max key; get returns the one shared static instance on every call.
 */
package coldfusion.nosql.mongo.bson.types;

import java.io.Serializable;

public class CFBsonMaxKey implements Serializable {
    // TODO: make it implement CFDumpable

    private static final long serialVersionUID = 1L;

    private final static CFBsonMaxKey maxKey = new CFBsonMaxKey();

    public static CFBsonMaxKey get() {
        return maxKey;
    }

}
