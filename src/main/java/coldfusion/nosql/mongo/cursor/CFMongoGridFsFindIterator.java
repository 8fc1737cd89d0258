/*
 * Declares chainable search options for a GridFS file query, each returning the iterator for
 * further calls. It does not extend CFMongoIterator; the implementing class gets iteration from
 * its base class.
 */
package coldfusion.nosql.mongo.cursor;

import java.util.Map;

public interface CFMongoGridFsFindIterator {
    public CFMongoGridFsFindIterator filter(Map <?,?> filter);
    public CFMongoGridFsFindIterator limit(Object limit);
    public CFMongoGridFsFindIterator skip(Object skip);
    public CFMongoGridFsFindIterator maxTime(Object maxTime);
    public CFMongoGridFsFindIterator sort(Map<?,?> sort);
    public CFMongoGridFsFindIterator noCursorTimeout(Object noCursorTimeout);
    public CFMongoGridFsFindIterator collation(Map<?,?> collation);
}
