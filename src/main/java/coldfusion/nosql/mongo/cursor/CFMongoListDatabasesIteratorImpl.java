/*
 * Wraps a MongoDB list-databases iterable so script code can set its time limit, names-only flag
 * and filter, then read results through the inherited iterator. Script calls arrive at invoke,
 * which looks up the method name in a static map of names to lambdas. Each lambda requires exactly
 * one argument, converts it and calls the matching Java setter, which changes the wrapped iterable
 * and returns this object. Names not in the map go to the parent's invoke, and calls handled here
 * are logged with their elapsed time.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.log.Logger;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.server.ServiceFactory;

import com.mongodb.client.ListDatabasesIterable;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@GenerateCFNamedInvoke
public class CFMongoListDatabasesIteratorImpl<T>
        extends CFMongoIteratorImpl<T>
        implements CFMongoListDatabasesIterator<T>, NamedInvokable {

    /**
     * Writes to the "coldfusion.cursor" log; only invoke uses it, to record when each mapped call
     * starts and how long it took.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.cursor");

    /**
     * The parent keeps the iterable as this.iterable, and each setter below casts it back to
     * ListDatabasesIterable.
     */
    public CFMongoListDatabasesIteratorImpl(ListDatabasesIterable<T> iterable) {
        super(iterable);
    }

    /**
     * Sets the server time limit for the listing in milliseconds, so 5000 means five seconds;
     * returning this lets calls be chained.
     */
    @Override
    public CFMongoListDatabasesIterator<T> maxTime(long ms) {

        ((ListDatabasesIterable<T>) this.iterable).maxTime(ms, TimeUnit.MILLISECONDS);

        return this;

    }

    /**
     * When true, the server is asked for database names only instead of full entries.
     */
    @Override
    public CFMongoListDatabasesIterator<T> nameOnly(boolean nameOnly) {

        ((ListDatabasesIterable<T>) this.iterable).nameOnly(nameOnly);

        return this;

    }

    /**
     * The script map is converted to BSON before it reaches the driver, so its keys and values
     * must follow the server's query syntax.
     */
    @Override
    public CFMongoListDatabasesIterator<T> filter(Map filter) {

        ((ListDatabasesIterable<T>) this.iterable).filter(BsonUtils.to(filter));

        return this;
    }

    @Override
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {

        NamedMethodInvoker<CFMongoListDatabasesIteratorImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);

        // Names not registered in the map go to the inherited iterator methods.
        if (invoker == null) {

            return super.invoke(methodName, args, pageContext);
        }


        logger.info("cursor service method " + methodName + " invoked and started excecution... ");

        // Wall-clock times in milliseconds around the call; if the call throws, the finish line is
        // never logged and the exception passes to the caller.
        long startTime = System.currentTimeMillis();

        Object invokeObject = invoker.invoke(this, args);

        long endTime = System.currentTimeMillis();


        // For example, a start of 1000 and an end of 1012 give a turn around time of 12.
        long timeElapsed = endTime - startTime;


        logger.info("cursor service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");

        return invokeObject;


    }

    // --- Generated ColdFusion Methods to Map to Java ---

    private static InvokeNamedMethodInvocationMap<CFMongoListDatabasesIteratorImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap();

    // static initializer to initialize the method invocation map
    static {
        // Filled once when the class loads and shared by all instances; the keys are the method
        // names visible to scripts.
        __InvokeNamedMethodInvocationMap.put(
                "maxTime",
                (target, args) -> {
                    CFMongoListDatabasesIteratorImpl obj = (CFMongoListDatabasesIteratorImpl) target;
                    // Extract named arguments
                    ArgumentCollection argColl = null;
                    // A null argument map counts as zero arguments, so it falls to the default
                    // branch and throws.
                    int count = (args != null ? args.size() : 0);

                    // Exactly one argument is accepted: {maxTime: 5000} calls maxTime(5000), while
                    // zero or two arguments throw.
                    switch (count) {
                        case 1:
                            // The value is read by name, so the argument's key must match the
                            // method name.
                            argColl = new ArgumentCollection(new String[]{"maxTime"}, args);
                            // Call the Java method
                            return obj.maxTime(Cast._long(argColl.get("maxTime"), false));
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("maxTime", obj);
                    }

                }
        );
        __InvokeNamedMethodInvocationMap.put(
                "nameOnly",
                (target, args) -> {
                    CFMongoListDatabasesIteratorImpl obj = (CFMongoListDatabasesIteratorImpl) target;
                    // Extract named arguments
                    ArgumentCollection argColl = null;
                    int count = (args != null ? args.size() : 0);

                    switch (count) {
                        case 1:
                            // The value is read by the name nameOnly and converted to a Java
                            // boolean before the setter runs.
                            argColl = new ArgumentCollection(new String[]{"nameOnly"}, args);
                            // Call the Java method
                            return obj.nameOnly(Cast._boolean(argColl.get("nameOnly")));
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("nameOnly", obj);
                    }

                }
        );
        __InvokeNamedMethodInvocationMap.put(
                "filter",
                (target, args) -> {
                    CFMongoListDatabasesIteratorImpl obj = (CFMongoListDatabasesIteratorImpl) target;
                    // Extract named arguments
                    ArgumentCollection argColl = null;
                    int count = (args != null ? args.size() : 0);

                    switch (count) {
                        case 1:
                            // Cast._Map turns the script value into a Map, which filter then
                            // converts to BSON.
                            argColl = new ArgumentCollection(new String[]{"filter"}, args);
                            // Call the Java method
                            return obj.filter(Cast._Map(argColl.get("filter")));
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("filter", obj);
                    }

                }
        );

    }


    // --- End Generated ColdFusion Methods to Map to Java ---


}
