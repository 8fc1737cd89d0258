/*
 * Declares the iteration shared by the Mongo result wrappers: first item, closure loop, lazy
 * mapping, batch size, conversion to a script array and a raw cursor.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;

public interface CFMongoIterator<T> {	
	public T							first();
	public void						    forEach(final UDFMethod closureFunc);
	public CFMongoIterator<?>			map(final UDFMethod mapperFunction);
	public CFMongoIterator<T>           batchSize(int batchSize);
	public Array						toArray();
    public CFMongoCursor<T>             cursor();
}
