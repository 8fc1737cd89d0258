/*
 * Declares the chainable options of a find query over results of type T, on top of the basic
 * iteration in CFMongoIterator. Each option method returns the iterator itself so calls can be
 * chained, and count returns a long. Only the contract is defined here.
 */
package coldfusion.nosql.mongo.cursor;

import java.util.Map;

/**
 * Find iterator can be iterated into to give data
 */
public interface CFMongoFindIterator<T> extends CFMongoIterator<T> {
    public CFMongoFindIterator<T> filter(Map<?,?> filter);
    public CFMongoFindIterator<T> limit(Object limit);   
    public CFMongoFindIterator<T> skip(Object skip);
    public CFMongoFindIterator<T> maxTimeMS(Object maxTimeMS);
    public CFMongoFindIterator<T> maxAwaitTime(Object maxAwaitTime);
    @Deprecated
    public CFMongoFindIterator<T> modifiers(Map<?,?> modifiers);
    public CFMongoFindIterator<T> projection(Map<?,?> projection);
    public CFMongoFindIterator<T> sort(Map<?,?> sort);
    public CFMongoFindIterator<T> noCursorTimeout(Object noCursorTimeout);
    public CFMongoFindIterator<T> oplogReplay(Object oplogReplay);
    public CFMongoFindIterator<T> partial(Object partial);
    public CFMongoFindIterator<T> tailable(Map tailable);

    /**
     * Overrides batchSize only to narrow its return type, so a chain of find options can keep
     * going after the batch size is set.
     */
    @Override
    public CFMongoFindIterator<T> batchSize(int batchSize);

    public CFMongoFindIterator<T> collation(Map<?,?> collation);
    public CFMongoFindIterator<T> comment(String comment);
    public CFMongoFindIterator<T> hint(Map<?,?> hint);
    public CFMongoFindIterator<T> max(Map<?,?> max);
    public CFMongoFindIterator<T> min(Map<?,?> min);
    @Deprecated
    public CFMongoFindIterator<T> maxScan(Object maxScan);
    public CFMongoFindIterator<T> returnKey(Object returnKey);
    public CFMongoFindIterator<T> showRecordId(Object showRecordId);
    public long count();
}
