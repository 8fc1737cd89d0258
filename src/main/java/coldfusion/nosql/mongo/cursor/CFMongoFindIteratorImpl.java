/*
 * Wraps the driver's FindIterable for script code. Each option method converts its script argument
 * with Cast or BsonUtils, applies it to the wrapped iterable and returns this, so calls can be
 * chained before the results are read through the inherited iteration methods. The filter, limit,
 * skip, maxTime, hint and collation are also kept in fields. count builds a CountOptions from
 * those fields and hands it, with the filter, to the collection's __count, so the count follows
 * the query as it has been configured. Script calls arrive through invoke, which finds a per-name
 * lambda in a static table, checks the argument count and logs the elapsed time.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.log.Logger;
import coldfusion.nosql.mongo.CFMongoCollection;
import coldfusion.nosql.mongo.MongoUtils;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.server.ServiceFactory;

import com.mongodb.CursorType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CountOptions;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.conversions.Bson;

/**
 * The static map below is the dispatch table that invoke uses to call these methods by name from
 * script code. It repeats the inherited methods, because this invoke hides the parent's table.
 */
@GenerateCFNamedInvoke
public class CFMongoFindIteratorImpl<T> extends CFMongoIteratorImpl<T> implements CFMongoFindIterator<T>, NamedInvokable {

    /**
     * Used only by invoke, for the start and finish lines of each dispatched call.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.cursor");

    /**
     * FindIterable has no getters, so count keeps its own copy of the options it needs.
     */
    private final CFMongoCollection collection;
    /**
     * Set by the constructor or by filter. count passes it on even when it is null.
     */
    private Bson filter;
    /**
     * Boxed so that null means never set; count then leaves the limit off instead of passing zero.
     */
    private Integer limit;
    /**
     * Boxed for the same reason as limit, so count can tell an unset skip from a skip of zero.
     */
    private Integer skip;
    /**
     * Milliseconds, as maxTimeMS received them; count passes the value on with
     * TimeUnit.MILLISECONDS.
     */
    private Long maxTimeMS;
    /**
     * Hint and collation may stay null, and count hands them to CountOptions as they are.
     */
    private Bson hint;
    private Collation collation;

    /**
     * The field stays typed as MongoIterable, so each option casts it back to FindIterable.
     * Set options before calling map, which replaces the field with a mapped iterable.
     */
    public CFMongoFindIteratorImpl(CFMongoCollection collection, FindIterable<T> iterable) {
        // Starts with no recorded filter, so count covers the whole collection until filter is
        // called.
        this(collection, iterable, null);
    }

    /**
     * The filter given here is only recorded for count and is not applied to the iterable. Callers
     * pass the filter the iterable was built with, so that count agrees with the query.
     */
    public CFMongoFindIteratorImpl(CFMongoCollection collection, FindIterable<T> iterable, Bson filter) {
        super(iterable);
        this.collection = collection;
        this.filter = filter;
    }

    @Override
    public CFMongoFindIterator<T> filter(Map<?,?> filter) {
        // The same Bson object goes into the field and into the query, so a later count uses
        // exactly this filter. A second call replaces both.
        this.filter = BsonUtils.to(filter);
        ((FindIterable<T>)iterable).filter(this.filter);
        return this;
    }

    @Override
    public CFMongoFindIterator<T> limit(Object limit) {
        // Cast._int converts the script value, so a numeric string such as "20" becomes 20. The
        // boxed copy tells count that a limit was set.
        this.limit = Cast._int(limit);
        ((FindIterable<T>)iterable).limit(this.limit);
        return this;
    }

    @Override
    public CFMongoFindIterator<T> skip(Object skip) {
        // Converted and recorded the same way as limit, and applied to both the query and count.
        this.skip = Cast._int(skip);
        ((FindIterable<T>)iterable).skip(this.skip);
        return this;
    }

    @Override
    public CFMongoFindIterator<T> maxTimeMS(Object maxTimeMS) {
        // Converted with Cast._long. Both the query and count read the value as milliseconds.
        this.maxTimeMS = Cast._long(maxTimeMS);
        ((FindIterable<T>)iterable).maxTime(this.maxTimeMS, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Not recorded, because count has no such option. The driver uses it only for tailable cursors
     * that wait for data, as tailable below sets up.
     */
    @Override
    public CFMongoFindIterator<T> maxAwaitTime(Object maxAwaitTime) {
        ((FindIterable<T>)iterable).maxAwaitTime(Cast._long(maxAwaitTime), TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Passed through without being recorded, so count does not see it.
     */
    @Override
    @Deprecated
    public CFMongoFindIterator<T> modifiers(Map<?,?> modifiers) {
        ((FindIterable<T>)iterable).modifiers(BsonUtils.to(modifiers));
        return this;
    }

    /**
     * Projection and sort change what comes back or its order, not how many documents match, so
     * neither is kept for count.
     */
    @Override
    public CFMongoFindIterator<T> projection(Map<?,?> projection) {
        ((FindIterable<T>)iterable).projection(BsonUtils.to(projection));
        return this;
    }

    @Override
    public CFMongoFindIterator<T> sort(Map<?,?> sort) {
        ((FindIterable<T>)iterable).sort(BsonUtils.to(sort));
        return this;
    }

    /**
     * This flag and the cursor flags that follow are converted with Cast._boolean and applied only
     * to the query.
     */
    @Override
    public CFMongoFindIterator<T> noCursorTimeout(Object noCursorTimeout) {
        ((FindIterable<T>)iterable).noCursorTimeout(Cast._boolean(noCursorTimeout));
        return this;
    }

    @Override
    public CFMongoFindIterator<T> oplogReplay(Object oplogReplay) {
        ((FindIterable<T>)iterable).oplogReplay(Cast._boolean(oplogReplay));
        return this;
    }

    @Override
    public CFMongoFindIterator<T> partial(Object partial) {
        ((FindIterable<T>)iterable).partial(Cast._boolean(partial));
        return this;
    }

    /**
     * As in the shell's cursor.tailable({awaitData: true}): a true awaitData makes the cursor wait
     * for new documents; otherwise, and for a null map, it is a plain tailable cursor.
     */
    @Override
    public CFMongoFindIterator<T> tailable(Map tailable) {
        Object awaitData = tailable != null ? tailable.get("awaitData") : null;
        // A missing key, or a null map, gives false without calling Cast._boolean. A present value
        // such as true gives TailableAwait.
        boolean await = awaitData != null && Cast._boolean(awaitData);
        ((FindIterable<T>)iterable).cursorType(await ? CursorType.TailableAwait : CursorType.Tailable);
        return this;
    }

    /**
     * Narrows the return type only; like the inherited one it also works after map.
     */
    @Override
    public CFMongoFindIterator<T> batchSize(int batchSize) {
        // No cast is needed here because batchSize is declared on MongoIterable, so the call also
        // fits a mapped iterable.
        iterable.batchSize(batchSize);
        return this;
    }

    @Override
    public CFMongoFindIterator<T> collation(Map<?,?> collation) {
        // Kept as the driver Collation object, so count passes the very instance the query uses.
        this.collation = MongoUtils.getCollation(collation);
        ((FindIterable<T>)iterable).collation(this.collation);
        return this;
    }

    /**
     * Not recorded; it only labels the query as the server sees it.
     */
    @Override
    public CFMongoFindIterator<T> comment(String comment) {
        ((FindIterable<T>)iterable).comment(comment);
        return this;
    }

    @Override
    public CFMongoFindIterator<T> hint(Map<?,?> hint) {
        // Kept so that count uses the same index hint as the query.
        this.hint = BsonUtils.to(hint);
        ((FindIterable<T>)iterable).hint(this.hint);
        return this;
    }

    /**
     * max and min bound the index range of the query only; count does not see them.
     */
    @Override
    public CFMongoFindIterator<T> max(Map<?,?> max) {
        ((FindIterable<T>)iterable).max(BsonUtils.to(max));
        return this;
    }

    @Override
    public CFMongoFindIterator<T> min(Map<?,?> min) {
        ((FindIterable<T>)iterable).min(BsonUtils.to(min));
        return this;
    }

    /**
     * Converted to a long and passed through, and, like modifiers, not recorded.
     */
    @Override
    @Deprecated
    public CFMongoFindIterator<T> maxScan(Object maxScan) {
        ((FindIterable<T>)iterable).maxScan(Cast._long(maxScan));
        return this;
    }

    /**
     * returnKey and showRecordId change only the shape of the returned documents, so neither is
     * recorded.
     */
    @Override
    public CFMongoFindIterator<T> returnKey(Object returnKey) {
        ((FindIterable<T>)iterable).returnKey(Cast._boolean(returnKey));
        return this;
    }

    @Override
    public CFMongoFindIterator<T> showRecordId(Object showRecordId) {
        ((FindIterable<T>)iterable).showRecordId(Cast._boolean(showRecordId));
        return this;
    }

    /**
     * Counts on the server what this iterator would return, from the filter, limit, skip, maxTime,
     * hint and collation set so far. A null filter counts every document.
     */
    @Override
    public long count() {
        // hint and collation go to CountOptions directly even when null. limit, skip and maxTime
        // are set only when recorded, because their setters take primitives and unboxing a null
        // field would throw. For example, after skip(5) and limit(10) with 12 matching documents,
        // the server skips 5 and counts the remaining 7, which is under the limit.
        CountOptions countOptions = new CountOptions().hint(hint).collation(collation);
        if (limit != null) {
            countOptions.limit(limit);
        }
        if (skip != null) {
            countOptions.skip(skip);
        }
        if (maxTimeMS != null) {
            countOptions.maxTime(maxTimeMS, TimeUnit.MILLISECONDS);
        }
        // The collection wrapper runs the count on the server with these options and the recorded
        // filter.
        return collection.__count(countOptions, filter);
    }

    @Override
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {

        // Names not in the table raise UnsupportedBaseTypeException before anything is logged or
        // run.
        NamedMethodInvoker<CFMongoFindIteratorImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);

        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }

        // Logged only after a name has matched, so failed lookups produce no log entry.
        logger.info("cursor service method " + methodName + " invoked and started excecution... ");

        long startTime = System.currentTimeMillis();

        Object invokeObject = invoker.invoke(this, args);

        long endTime = System.currentTimeMillis();
        // Milliseconds from System.currentTimeMillis, so a call from 1000 to 1042 logs 42 and a
        // very short one can log 0. A call that throws leaves before the finish line is logged.
        long timeElapsed = endTime - startTime;

        logger.info("cursor service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");

        return invokeObject;
    }

    /**
     * Shared by all instances and filled once by the static block.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoFindIteratorImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoFindIteratorImpl>();

    static {
        // Every entry follows one pattern. It counts the arguments, treating a null map as zero,
        // accepts only the count the method takes, binds the argument under its name, converts it
        // and calls the method. The option setters return the iterator itself, so script code can
        // chain them.
        __InvokeNamedMethodInvocationMap.put("filter", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"filter"}, args);
                return obj.filter(Cast._Map(argColl.get("filter")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("filter", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("limit", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"limit"}, args);
                // The raw value is passed on, because limit converts it with Cast._int itself.
                return obj.limit(argColl.get("limit"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("limit", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("skip", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"skip"}, args);
                // skip receives the raw value too and does its own int conversion.
                return obj.skip(argColl.get("skip"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("skip", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("maxTimeMS", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"maxTimeMS"}, args);
                // maxTimeMS and maxAwaitTime also pass raw values, which the methods convert to
                // long.
                return obj.maxTimeMS(argColl.get("maxTimeMS"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("maxTimeMS", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("maxAwaitTime", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"maxAwaitTime"}, args);
                return obj.maxAwaitTime(argColl.get("maxAwaitTime"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("maxAwaitTime", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("modifiers", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"modifiers"}, args);
                // Map arguments such as modifiers, projection and sort are converted with
                // Cast._Map here, and then to Bson inside the method.
                return obj.modifiers(Cast._Map(argColl.get("modifiers")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("modifiers", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("projection", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"projection"}, args);
                // A projection that does not convert to a Map fails in Cast._Map before the
                // iterable is touched.
                return obj.projection(Cast._Map(argColl.get("projection")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("projection", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("sort", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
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
        __InvokeNamedMethodInvocationMap.put("noCursorTimeout", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"noCursorTimeout"}, args);
                // Boolean flags pass through raw and are converted with Cast._boolean inside the
                // method.
                return obj.noCursorTimeout(argColl.get("noCursorTimeout"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("noCursorTimeout", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("oplogReplay", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"oplogReplay"}, args);
                return obj.oplogReplay(argColl.get("oplogReplay"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("oplogReplay", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("partial", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"partial"}, args);
                return obj.partial(argColl.get("partial"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("partial", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("tailable", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"tailable"}, args);
                // The map is converted here, and the method then reads awaitData from it.
                return obj.tailable(Cast._Map(argColl.get("tailable")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("tailable", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("batchSize", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"batchSize"}, args);
                // Converted to an int here, unlike limit and skip, because batchSize takes a
                // primitive int.
                return obj.batchSize(Cast._int(argColl.get("batchSize"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("batchSize", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("collation", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"collation"}, args);
                // The collation map is converted with Cast._Map here and to a driver Collation
                // inside the method.
                return obj.collation(Cast._Map(argColl.get("collation")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("collation", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("comment", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"comment"}, args);
                // The comment text is cast to a string before the call.
                return obj.comment(Cast._String(argColl.get("comment")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("comment", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("hint", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"hint"}, args);
                // The hint map goes through Cast._Map here and BsonUtils.to in the method, which
                // also records it for count.
                return obj.hint(Cast._Map(argColl.get("hint")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("hint", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("max", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"max"}, args);
                // max and min bounds are converted like the other map arguments.
                return obj.max(Cast._Map(argColl.get("max")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("max", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("min", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"min"}, args);
                return obj.min(Cast._Map(argColl.get("min")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("min", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("maxScan", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"maxScan"}, args);
                // maxScan takes the raw value and converts it to a long itself.
                return obj.maxScan(argColl.get("maxScan"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("maxScan", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("returnKey", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"returnKey"}, args);
                // returnKey and showRecordId both receive raw values and convert them to booleans
                // inside the methods.
                return obj.returnKey(argColl.get("returnKey"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("returnKey", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("showRecordId", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"showRecordId"}, args);
                return obj.showRecordId(argColl.get("showRecordId"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("showRecordId", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("count", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 0:
                // Zero arguments only; the long result is returned to the script as the call's
                // value.
                return obj.count();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("count", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("first", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 0:
                // first is inherited from CFMongoIteratorImpl and can be reached by name only
                // because it has an entry in this table.
                return obj.first();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("first", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("forEach", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"closureFunc"}, args);
                // The closure is cast to UDFMethod. forEach returns nothing, so the entry returns
                // null to the script.
                obj.forEach(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("closureFunc"), coldfusion.runtime.UDFMethod.class)));
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("forEach", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("map", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 1:
                argColl = new coldfusion.runtime.ArgumentCollection(new String[] {"mapperFunction"}, args);
                // The mapper is cast to UDFMethod, and whatever the inherited map returns is
                // handed back to the script.
                return obj.map(((coldfusion.runtime.UDFMethod) Cast._castForInvokeGen(argColl.get("mapperFunction"), coldfusion.runtime.UDFMethod.class)));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("map", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("toArray", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 0:
                // Takes zero arguments; the inherited toArray reads the results.
                return obj.toArray();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("toArray", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("cursor", (NamedMethodInvoker<CFMongoFindIteratorImpl>) (Object genTarget, Map args) -> {
            CFMongoFindIteratorImpl obj = ((CFMongoFindIteratorImpl) genTarget);
            coldfusion.runtime.ArgumentCollection argColl = null;
            int count = ((args != null) ? args.size() : 0);
            switch (count) {
            case 0:
                // cursor also takes no arguments and comes from the parent class.
                return obj.cursor();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("cursor", obj);
            }
        });
    }
}
