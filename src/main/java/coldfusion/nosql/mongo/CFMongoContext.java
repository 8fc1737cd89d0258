/*
 * Holds per-thread state for a MongoDB operation: a list of ids appended by addInsertedId and the
 * format to use when writing images. A caller installs an instance with setCurrent and restores
 * the returned previous value afterwards; clear removes it. getImageWriteFormat reads whichever
 * context is current and falls back to BYTES.
 */
package coldfusion.nosql.mongo;

import java.util.ArrayList;
import java.util.List;

public class CFMongoContext {
    private static ThreadLocal<CFMongoContext> current = new ThreadLocal<>();

    private List<Object> insertedIds;
    private MongoImageWriteFormat imageFormat;

    public static CFMongoContext setCurrent(CFMongoContext c) {
    	CFMongoContext old = current.get();
        current.set(c);
        return old;
    }

    public static CFMongoContext current() {
        return current.get();
    }

    public static CFMongoContext clear() {
        return setCurrent(null);
    }

    public void addInsertedId(Object id) {
        if (insertedIds == null) {
            insertedIds = new ArrayList<Object>();
        }
        insertedIds.add(id);
    }

    public void clearInsertedIds(Object id) {
        insertedIds = null;
    }

    /**
     * Null until the first addInsertedId call creates the list.
     */
    public List<Object> getInsertedIds() {
        return insertedIds;
    }

    public static MongoImageWriteFormat getImageWriteFormat() {
        CFMongoContext mongoContext=current();

        if (mongoContext != null) {
            MongoImageWriteFormat imageWriteFormat = mongoContext.imageFormat;

            if (imageWriteFormat != null) {
                return imageWriteFormat;
            }
        }

        return MongoImageWriteFormat.BYTES;
    }

    public void setImageWriteFormat(MongoImageWriteFormat imageFormat) {
        this.imageFormat = imageFormat;
    }
}
