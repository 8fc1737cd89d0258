/*
 * Wraps the driver's GridFSFindIterable so script code can set search options and read the matched
 * files as script values. The option setters cast the iterable field inherited from
 * CFMongoIteratorImpl to GridFSFindIterable, pass converted arguments to the driver and return
 * this for chaining. The reading methods convert each GridFSFile with MongoUtils.to before it
 * reaches script code. Script calls arrive by name at invoke, which looks up a lambda in a static
 * table, checks the argument count, casts each named argument, calls the matching method and logs
 * the time taken.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.log.Logger;
import coldfusion.nosql.mongo.MongoUtils;
import coldfusion.nosql.mongo.bson.BsonUtils;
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
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@GenerateCFNamedInvoke
public class CFMongoGridFsFindIteratorImpl extends CFMongoIteratorImpl implements CFMongoGridFsFindIterator, NamedInvokable {

	/**
	 * Logger under the cursor category; invoke writes a start line and a timing line to it for
	 * each call it dispatches.
	 */
	private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.cursor");

	/**
	 * The base constructor stores the driver iterable; the setters below rely on it being a
	 * GridFSFindIterable until map replaces it.
	 */
	public CFMongoGridFsFindIteratorImpl(GridFSFindIterable iterable) {
        super(iterable);
    }

    @Override
    public CFMongoGridFsFindIterator filter(Map<?,?> filter) {
        ((GridFSFindIterable)iterable).filter(BsonUtils.to(filter));
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator limit(Object limit) {
        ((GridFSFindIterable)iterable).limit(Cast._int(limit));
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator skip(Object skip) {
        ((GridFSFindIterable)iterable).skip(Cast._int(skip));
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator maxTime(Object maxTime) {
        ((GridFSFindIterable)iterable).maxTime(Cast._long(maxTime), TimeUnit.MILLISECONDS);
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator sort(Map<?,?> sort) {
        ((GridFSFindIterable)iterable).sort(BsonUtils.to(sort));
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator noCursorTimeout(Object noCursorTimeout) {
        ((GridFSFindIterable)iterable).noCursorTimeout(Cast._boolean(noCursorTimeout));
        return this;
    }

    /**
     * Declared to return CFMongoIterator as in the base interface, though it returns this object,
     * so a Java caller sees only the base methods on the result unless it casts.
     */
    @Override
    public CFMongoIterator batchSize(int batchSize) {
        ((GridFSFindIterable)iterable).batchSize(Cast._int(batchSize));
        return this;
    }

    @Override
    public CFMongoGridFsFindIterator collation(Map<?,?> collation) {
        ((GridFSFindIterable)iterable).collation(MongoUtils.getCollation(collation));
        return this;
    }

    @Override
    public Object first() {
        // Converts the driver's GridFSFile into a script value; a value from map is returned as is.
        Object item = super.first();
        return item instanceof GridFSFile ? MongoUtils.to((GridFSFile)item) : item;
    }

    @Override
    public void forEach(UDFMethod closureFunc) {

        // One argument array is reused for every closure call: slot 0 holds the converted file and
        // slot 1 its position.
        Object[] args = new Object[2];
        // The current page is taken once, before the loop, and passed with each closure call.
        CFPage cfpage = UDFUtil.getCurrentPage();

        // A new cursor is opened for each forEach, so the search runs again with the options set
        // so far.
        MongoCursor<?> iterator = iterable.cursor();
        // Positions are 1-based: the first file is passed with 1, the third with 3.
        int i=1;
        try {
            while (iterator.hasNext()) {
                Object next = iterator.next();
                // After map the items are the mapper's results rather than GridFSFile, so they
                // pass through unchanged.
                args[0] = next instanceof GridFSFile ? MongoUtils.to((GridFSFile)next) : next;
                args[1] = i++;
                UDFUtil.applyFunction(closureFunc, args, cfpage);
            }
        } finally {
            // Closed in finally so the cursor is released even if the closure throws.
            iterator.close();
        }

    }

    @Override
    public CFMongoIterator<?> map(UDFMethod mapperFunction) {

        // The single argument array and the page are captured by the lambda and reused for every
        // item.
        Object[] args = new Object[1];
        CFPage cfpage = UDFUtil.getCurrentPage();

        // The driver's map is lazy: the mapper runs only when a later call such as forEach or
        // toArray reads the items. Each item is cast to GridFSFile and converted before the mapper
        // sees it.
        MongoIterable<?> map = iterable.<Object>map(item -> {
            args[0] = MongoUtils.to((GridFSFile)item);
            return UDFUtil.applyFunction(mapperFunction, args, cfpage);
        });

        // The mapped iterable replaces the field, so later reads see mapped values. The option
        // setters cast this field to GridFSFindIterable, so they need to be called before map.
        this.iterable = map;

        return this;
    }

    @Override
    public Array toArray() {
        final Array a = new Array(1);
        // Drains a new cursor, so the search runs again, and closes it. Each file is converted
        // before it is added.
        try (MongoCursor<?> cursor = iterable.cursor()) {
            cursor.forEachRemaining(item ->{
                a.add(item instanceof GridFSFile ? MongoUtils.to((GridFSFile)item) : item);
            });
        }
        return a;
    }

	@Override
	public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {

		// Looks up the lambda for the script method name in the static table shared by all
		// instances.
		NamedMethodInvoker<CFMongoGridFsFindIteratorImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);

		if (invoker == null) {
			// An unknown name ends here, before anything is logged.
			throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
		}

		logger.info("cursor service method " + methodName + " invoked and started excecution... ");

		// Elapsed time is wall-clock milliseconds: a start of 1000 and an end of 1250 logs 250.
		long startTime = System.currentTimeMillis();
		
		// If the invoked method throws, the exception propagates and the finishing log line is not
		// written.
		Object invokeObject = invoker.invoke(this, args);
		
		long endTime = System.currentTimeMillis();
		long timeElapsed = endTime - startTime;
		
		logger.info("cursor service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
		
		// Setters return this object, forEach returns null, and reads return converted data.
		return invokeObject;
	}

	/**
	 * Static table from script method name to invoker, built once in the static block below; it is
	 * declared above the block, so it already exists when the block fills it.
	 */
	private static InvokeNamedMethodInvocationMap<CFMongoGridFsFindIteratorImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoGridFsFindIteratorImpl>();
	
	static {
		// Each entry follows one pattern: count the supplied arguments, accept only the exact
		// count the method takes, bind them by name through ArgumentCollection, cast them and call
		// the method; any other count throws UnsupportedBaseTypeException.
		__InvokeNamedMethodInvocationMap.put("filter", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			// A null argument map counts as zero arguments, so for filter it falls to the default
			// branch and throws.
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				// The collection is built with the single parameter name filter, and the value is
				// read back under that name.
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"filter"}, args);
				// Cast._Map turns the script argument into a Map before filter converts it to
				// BSON.
				return obj.filter(Cast._Map(argColl.get("filter")));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("filter", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("limit", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"limit"}, args);
				// limit takes the raw value and does its own cast to int.
				return obj.limit(argColl.get("limit"));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("limit", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("skip", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"skip"}, args);
				return obj.skip(argColl.get("skip"));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("skip", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("maxTime", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"maxTime"}, args);
				// Passed uncast; maxTime reads it as milliseconds.
				return obj.maxTime(argColl.get("maxTime"));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("maxTime", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("sort", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"sort"}, args);
				return obj.sort(Cast._Map(argColl.get("sort")));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("sort", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("noCursorTimeout", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"noCursorTimeout"}, args);
				return obj.noCursorTimeout(argColl.get("noCursorTimeout"));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("noCursorTimeout", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("batchSize", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"batchSize"}, args);
				// Unlike the other setters, batchSize takes a Java int, so the cast happens here,
				// with the false flag passed to Cast._int as given.
				return obj.batchSize(Cast._int(argColl.get("batchSize"), false));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("batchSize", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("collation", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"collation"}, args);
				return obj.collation(Cast._Map(argColl.get("collation")));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("collation", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("first", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			// first takes no arguments; a call that supplies any falls to the default branch and
			// throws.
			case 0:
				return obj.first();
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("first", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("forEach", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"closureFunc"}, args);
				// The closure argument is cast to UDFMethod before it is passed on.
				obj.forEach(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("closureFunc"), coldfusion.runtime.UDFMethod.class)));
				// forEach has no result, so the named call yields null.
				return null;
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("forEach", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("map", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 1:
				argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"mapperFunction"}, args);
				// The result is this same object with its iterable replaced by the mapped one.
				return obj.map(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("mapperFunction"), coldfusion.runtime.UDFMethod.class)));
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("map", obj);
			}
		});
		__InvokeNamedMethodInvocationMap.put("toArray", (NamedMethodInvoker<CFMongoGridFsFindIteratorImpl>) (Object genTarget, Map args) -> {
			CFMongoGridFsFindIteratorImpl obj = ((CFMongoGridFsFindIteratorImpl) genTarget);
			coldfusion.runtime.ArgumentCollection argColl = null;
			int count = ((args != null) ? args.size() : 0);
			switch (count) {
			case 0:
				// toArray takes no arguments and returns a new script array.
				return obj.toArray();
				default:
				throw new CfJspPage.UnsupportedBaseTypeException("toArray", obj);
			}
		});
	}
}
