/*
 * Declares the options for listing a server's databases, each returning the iterator for chaining,
 * on top of the iteration in CFMongoIterator.
 */
package coldfusion.nosql.mongo.cursor;

import java.util.Map;

/**
 * Iterator over the databases of a server.
 */
public interface CFMongoListDatabasesIterator<T> extends CFMongoIterator<T> {
    public CFMongoListDatabasesIterator<T> maxTime(long maxTime);
    public CFMongoListDatabasesIterator<T> nameOnly(boolean nameOnly);
    public CFMongoListDatabasesIterator<T> filter(Map filter);
}
