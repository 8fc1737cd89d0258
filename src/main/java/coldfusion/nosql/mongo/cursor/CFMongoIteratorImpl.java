/*
 * Wraps a driver MongoIterable so script code can read query results by name. Every read opens a
 * fresh driver cursor from the iterable field, and map swaps that field for a lazily mapped
 * iterable, so the order of calls decides what later reads return. Script calls go through invoke,
 * which finds a lambda in a static name table, checks the argument count, casts the arguments,
 * calls the method and logs start and elapsed time. CFMongoGridFsFindIteratorImpl extends this
 * class and reuses the iterable field.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.util.UDFUtil;
import coldfusion.server.ServiceFactory;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

@GenerateCFNamedInvoke
public class CFMongoIteratorImpl<T> implements CFMongoIterator<T>, NamedInvokable {	
	
    /**
     * Current source of results; protected so subclasses can cast it to a more specific driver
     * type, and replaced by map.
     */
    protected MongoIterable<T>				iterable;
    protected MongoCursor<T>                currentCursor;
    
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.cursor");

    public CFMongoIteratorImpl(MongoIterable<T> iterable) {
        this.iterable = iterable;
    }
	
	@Override
	public T first() {
		// Delegates to the driver, which runs the query and returns the first result, or null when
		// there is none.
		return iterable.first();
	}

	@Override
	public void forEach(final UDFMethod closureFunc) {

	    // Slot 0 holds the item and slot 1 its 1-based position; the same array is reused for
	    // every closure call.
	    Object[] args = new Object[2];
	    CFPage cfpage = UDFUtil.getCurrentPage();

	    // A fresh cursor per call, so each forEach runs the query again.
	    MongoCursor<T> iterator = iterable.cursor();
	    int i=1;
	    try {
            while (iterator.hasNext()){
                args[0] = iterator.next();
                args[1] = i++;
                UDFUtil.applyFunction(closureFunc, args, cfpage);
            }
        } finally {
            // Closed in finally so the cursor is released even when the closure throws.
            iterator.close();
        }

	}

	@Override
	public CFMongoIterator<?> map(final UDFMethod mapperFunction) {

        Object[] args = new Object[1];
        CFPage cfpage = UDFUtil.getCurrentPage();

        // The mapper runs lazily, only when a later call reads the items, and uses the page
        // captured here.
        MongoIterable<?> map = iterable.<Object>map(item -> {
            args[0] = item;
            return UDFUtil.applyFunction(mapperFunction, args, cfpage);
        });

        // Unchecked cast: the field's type parameter says T, but after this it holds the mapper's
        // results, so first may return any object.
        this.iterable = (MongoIterable<T>) map;

	    return this;
	}

    @Override
    public CFMongoIterator<T> batchSize(int batchSize) {
        // Sets the batch size on the driver iterable in place and returns this for chaining.
        iterable.batchSize(batchSize);
        return this;
    }

    @Override
	public Array toArray() {
		final Array a = new Array(1);
        // Drains a new cursor, so the query runs again for each call, and closes it.
        try (MongoCursor<T> cursor = iterable.cursor()) {
            // Items are appended unconverted, in the order the cursor yields them.
            cursor.forEachRemaining(a::add);
        }
		return a;
	}

	MongoCursor<T> iterator() {
		return iterable.iterator();
	}

    MongoIterable<T> iterable() {
        return iterable;
    }

    @Override
    public CFMongoCursor<T> cursor() {
        // Each call opens a new driver cursor and wraps it in CFMongoCursor; this method does not
        // close it.
        return new CFMongoCursor<T>(iterable.cursor());
    }

    @Override
	public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {

		// Unknown names throw before anything is logged.
		NamedMethodInvoker<CFMongoIteratorImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);

		if (invoker == null) {
			throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
		}

		logger.info("cursor service method " + methodName + " invoked and started excecution... ");
		
		// Elapsed time is wall-clock milliseconds; a start of 1000 and an end of 1250 logs 250. An
		// exception from the invoker skips the finishing log line.
		long startTime = System.currentTimeMillis(); 
		Object invokeObject = invoker.invoke(this, args);
		
		long endTime = System.currentTimeMillis();
		long timeElapsed = endTime - startTime;
		
		logger.info("cursor service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
		
		return invokeObject;
	}

	/**
	 * Static table shared by all instances, mapping each script method name to a lambda; it is
	 * filled once in the static block.
	 */
	private static InvokeNamedMethodInvocationMap<CFMongoIteratorImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoIteratorImpl>();
	
	static {
		// Each entry counts the arguments (a null map counts as zero), accepts only the exact
		// number the method takes, binds them by name and casts them; any other count throws
		// UnsupportedBaseTypeException.
		__InvokeNamedMethodInvocationMap.put("first", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 0:
				return obj.first();
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("first", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("forEach", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"closureFunc"}, args);
				obj.forEach(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("closureFunc"), coldfusion.runtime.UDFMethod.class)));
				return null;
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("forEach", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("map", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"mapperFunction"}, args);
				return obj.map(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("mapperFunction"), coldfusion.runtime.UDFMethod.class)));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("map", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("batchSize", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"batchSize"}, args);
				// Cast._int turns the script value into the Java int that batchSize takes.
				return obj.batchSize(Cast._int(argColl.get("batchSize"), false));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("batchSize", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("toArray", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 0:
				return obj.toArray();
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("toArray", obj);
			}
		});
		// Returns a new wrapped cursor for script code to step through itself.
		__InvokeNamedMethodInvocationMap.put("cursor", (NamedMethodInvoker<CFMongoIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoIteratorImpl obj = ((CFMongoIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 0:
				return obj.cursor();
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("cursor", obj);
			}
		});
	}
}
