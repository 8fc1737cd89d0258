/*
 * Exposes one MongoDB driver ClientSession to CFML as a read-only scope and as an object whose
 * methods can be called by name. Script calls arrive through invoke, which looks up the method
 * name in the static invocationMap filled by the static block, checks the argument count and calls
 * the matching public method. Each public method wraps its driver call in monitoring start and end
 * events. Property-style reads go through resolveName and getMetadata, which both apply the shared
 * static variableResolveMap to the wrapped session. Database handles are built with this object
 * passed in, and the session is closed by either endSession or close.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CloudMonitoringUtil;
import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;
import coldfusion.nosql.mongo.cursor.CFMongoListDatabasesIterator;
import coldfusion.nosql.mongo.cursor.CFMongoListDatabasesIteratorImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Scope;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFDumpable;

import com.mongodb.ReadConcern;
import com.mongodb.TransactionOptions;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import jakarta.servlet.jsp.PageContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bson.BsonTimestamp;

/**
 * Extends Scope so CFML can read a fixed set of lowercase property names from the session, while
 * every write or unbind is refused. NamedInvokable lets the runtime call methods by name through
 * invoke.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class CFMongoClientSession extends Scope implements CFDumpable, NamedInvokable {
    private final ClientSession cs;
    private final CFMongoServiceHandle svc;
    private TagAttributeList tagAttributeList= new TagAttributeList("service", "MONGO_DB");
    /**
     * This map is static and shared by every instance. Each constructor puts the same lowercase
     * keys again, so after the first construction it holds exactly one resolver per property name.
     * Each resolver receives the session it is applied to instead of capturing one, so the shared
     * entries work for every instance.
     */
    private static final Map<String, Function<ClientSession,Object>> variableResolveMap=new ConcurrentHashMap<>();
    private Logger logger;
    /**
     * Filled once by the static block. It maps each script-visible method name to a dispatcher
     * that checks the argument count before calling the method.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoClientSession> invocationMap= new InvokeNamedMethodInvocationMap();
    /**
     * Besides filling the resolvers, the constructor obtains the coldfusion.mongo logger that
     * invoke uses to time calls.
     */
    CFMongoClientSession(ClientSession cs, CFMongoServiceHandle svc){
        variableResolveMap.put("clustertime", session-> session.getClusterTime());
        // Resolves to null while the session has no operation time yet; otherwise the BSON
        // timestamp is converted to a map by MongoUtils.
        variableResolveMap.put("operationtime", session-> session.getOperationTime() == null ? null : MongoUtils.toMap(session.getOperationTime()));
        variableResolveMap.put("hasactivetransaction", session-> session.hasActiveTransaction());
        // This resolver and the identifier resolver both call getServerSession, which isEnded
        // treats as refused with IllegalStateException once the session is closed.
        variableResolveMap.put("transactionnumber", session->session.getServerSession().getTransactionNumber());
        variableResolveMap.put("identifier", session->session.getServerSession().getIdentifier());
        // Transaction options are read only inside an active transaction, so readpreference and
        // writeconcern resolve to null outside one.
        variableResolveMap.put("readpreference", session-> session.hasActiveTransaction() ? MongoUtils.toMap(session.getTransactionOptions().getReadPreference()) : null);
        variableResolveMap.put("writeconcern", session-> session.hasActiveTransaction() ? MongoUtils.toMap(session.getTransactionOptions().getWriteConcern()) : null);
        // The read concern may be absent from the transaction options or carry no level (the server
        // default), and there are none outside a transaction; the name then resolves to null.
        variableResolveMap.put("readconcern", session->{
            ReadConcern readConcern= session.hasActiveTransaction() ? session.getTransactionOptions().getReadConcern() : null;
            if(readConcern!=null && readConcern.getLevel()!=null)
                return readConcern.getLevel().toString();
            return null;
        });
        // Uses the same isEnded helper as hasEnded but sends no monitoring events.
        variableResolveMap.put("hasended", CFMongoClientSession::isEnded);
        logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");
        this.cs=cs;
        this.svc=svc;
    }

    ClientSession getClientSession(){
        return cs;
    }
    MongoClient getMongoClient(){
        // The originator is the client that created the session; the cast requires it to be a
        // synchronous MongoClient.
        return (MongoClient) cs.getOriginator();
    }

    public CFMongoDatabase getDatabase(String databaseName) {
        RequestMonitorEventProcessor.onFunctionStart("getDatabase", true);
        // This performs the same lookup as db; the two differ only in the function name reported
        // to monitoring.
        MongoDatabase database=((MongoClient) cs.getOriginator()).getDatabase(databaseName);
        CFMongoDatabase db= new CFMongoDatabase(database, svc, this);
        // The end event is sent only when the call returns normally. This method and the other
        // non-transaction methods have no finally block, unlike the transaction methods.
        CloudMonitoringUtil.onCloudFunctionEnd("getDatabase", tagAttributeList);
        return db;
    }

    public CFMongoDatabase db(String databaseName) {
        RequestMonitorEventProcessor.onFunctionStart("db", true);
        MongoDatabase database=((MongoClient) cs.getOriginator()).getDatabase(databaseName);
        CFMongoDatabase db= new CFMongoDatabase(database, svc, this);
        CloudMonitoringUtil.onCloudFunctionEnd("db", tagAttributeList);
        return db;
    }

    public Array listDBNames() {
        RequestMonitorEventProcessor.onFunctionStart("listDBNames", true);
        // nameOnly asks the server for names only. Every result document's name field is cast to
        // String and added in iteration order, and the whole list is read before returning.
        MongoIterable<Map> dbNamesItr= getMongoClient().listDatabases(cs, Map.class).nameOnly(Boolean.TRUE);
        Array array= new Array();
        dbNamesItr.iterator().forEachRemaining(map -> array.add((String)map.get("name")));
        CloudMonitoringUtil.onCloudFunctionEnd("listDBNames", tagAttributeList);
        return array;
    }

    public CFMongoListDatabasesIterator<Map> listDatabaseNames() {
        RequestMonitorEventProcessor.onFunctionStart("listDatabaseNames", true);
        // Unlike listDBNames, no nameOnly filter is set and nothing is iterated here; the
        // listDatabases iterable is handed to the wrapper unread.
        CFMongoListDatabasesIterator<Map> res = new CFMongoListDatabasesIteratorImpl<>(getMongoClient().listDatabases(cs, Map.class));
        CloudMonitoringUtil.onCloudFunctionEnd("listDatabaseNames", tagAttributeList);
        return res;
    }

    public boolean hasActiveTransaction(){
        RequestMonitorEventProcessor.onFunctionStart("hasActiveTransaction", true);
        boolean res = cs.hasActiveTransaction();
        CloudMonitoringUtil.onCloudFunctionEnd("hasActiveTransaction", tagAttributeList);
        return res;
    }

    public Map getOperationTime(){
        RequestMonitorEventProcessor.onFunctionStart("getOperationTime", true);
        // Returns null until the session has seen an operation time.
        Map res = cs.getOperationTime() == null ? null : MongoUtils.toMap(cs.getOperationTime());
        CloudMonitoringUtil.onCloudFunctionEnd("getOperationTime", tagAttributeList);
        return res;
    }

    public CFMongoClientSession advanceOperationTime(Date date){
        RequestMonitorEventProcessor.onFunctionStart("advanceOperationTime", true);
        // A BSON timestamp holds whole seconds plus an increment. The millisecond time is divided
        // by 1000 and truncated to int. Only a CFBsonTimeStamp supplies its own increment; any
        // other Date gets increment 0. For example, a CFBsonTimeStamp at 5500 ms with inc 3
        // becomes (5, 3), and a plain Date at 5500 ms becomes (5, 0).
        if(date instanceof CFBsonTimeStamp){
            CFBsonTimeStamp cfBsonTimeStamp= (CFBsonTimeStamp) date;
            cs.advanceOperationTime(new BsonTimestamp((int) (date.getTime()/1000), cfBsonTimeStamp.getInc()));
        } else
            cs.advanceOperationTime(new BsonTimestamp((int) (date.getTime()/1000), 0));
        CloudMonitoringUtil.onCloudFunctionEnd("advanceOperationTime", tagAttributeList);
        return this;
    }

    public long getTransactionNumber(){
        RequestMonitorEventProcessor.onFunctionStart("getTransactionNumber", true);
        // This reads the server session directly, so it depends on the session being open, as
        // described at isEnded.
        long res = cs.getServerSession().getTransactionNumber();
        CloudMonitoringUtil.onCloudFunctionEnd("getTransactionNumber", tagAttributeList);
        return res;
    }

    public CFMongoClientSession startTransaction(){
        return startTransaction(null);
    }

    /**
     * With null options the driver's default transaction options apply, and the options built by
     * MongoUtils go unused. A driver MongoException or IllegalStateException is rethrown as this
     * package's MongoException with status IllegalStartTransaction.
     */
    public CFMongoClientSession startTransaction(Map<?, ?> options){
        RequestMonitorEventProcessor.onFunctionStart("startTransaction", true);
        String statusText = "";
        TransactionOptions transactionOptions=MongoUtils.getTransactionOptions(options);
        try{
            if(options==null)
                cs.startTransaction();
            else
                cs.startTransaction(transactionOptions);
        }
        catch (com.mongodb.MongoException | IllegalStateException e){
            // The status is set before rethrowing so that the finally block reports the failure.
            // On success it stays empty.
            statusText = "IllegalStartTransaction";
            throw new MongoException(statusText,e.getMessage(),e);
        }
        finally {
            // This runs on success and on failure, so every start attempt produces exactly one end
            // event.
            CloudMonitoringUtil.onCloudFunctionEnd("startTransaction", null, statusText, tagAttributeList);
        }
        return this;
    }

    public CFMongoClientSession commitTransaction(){
        RequestMonitorEventProcessor.onFunctionStart("commitTransaction", true);
        String statusText = "";
        try {
            // A failure here is wrapped with status IllegalCommitTransaction and reported through
            // the same finally pattern as startTransaction.
            cs.commitTransaction();
        }
        catch (com.mongodb.MongoException | IllegalStateException e){
            statusText = "IllegalCommitTransaction";
            throw new MongoException(statusText,e.getMessage(),e);
        }
        finally{
            CloudMonitoringUtil.onCloudFunctionEnd("commitTransaction", null, statusText, tagAttributeList);
        }
        return this;
    }

    public CFMongoClientSession abortTransaction(){
        RequestMonitorEventProcessor.onFunctionStart("abortTransaction", true);
        String statusText = "";
        try{
            // A failure here is wrapped with status IllegalAbortTransaction and reported through
            // the same finally pattern as startTransaction.
            cs.abortTransaction();
        }
        catch (com.mongodb.MongoException | IllegalStateException e){
            statusText = "IllegalAbortTransaction";
            throw new MongoException(statusText,e.getMessage(),e);
        }
        finally {
            CloudMonitoringUtil.onCloudFunctionEnd("abortTransaction", null, statusText, tagAttributeList);
        }
        return this;
    }

    public CFMongoClientSession endSession(){
        RequestMonitorEventProcessor.onFunctionStart("endSession", true);
        // Closes the driver session and returns this for chaining. After this call, isEnded
        // reports true.
        cs.close();
        CloudMonitoringUtil.onCloudFunctionEnd("endSession", tagAttributeList);
        return this;
    }

    public boolean hasEnded(){
        RequestMonitorEventProcessor.onFunctionStart("hasEnded", true);
        boolean res = isEnded(cs);
        CloudMonitoringUtil.onCloudFunctionEnd("hasEnded", tagAttributeList);
        return res;
    }

    /**
     * The driver refuses the server session once the client session is closed, so that refusal
     * means the session has ended.
     */
    private static boolean isEnded(ClientSession cs){
        try{
            // While the session is open, the server session's own closed flag decides the result.
            return cs.getServerSession().isClosed();
        }catch (IllegalStateException e){
            return true;
        }
    }

    @Override
    public Object getMetadata(){
        RequestMonitorEventProcessor.onFunctionStart("getMetadata", true);
        Map<String,Object> metadata=new HashMap<>();
        // Applies every resolver to the session, so the map has one entry per property name,
        // including null values, which HashMap allows. The transactionnumber and identifier
        // resolvers need an open session, because they call getServerSession.
        variableResolveMap.forEach((key,value)->metadata.put(key, value.apply(cs)));
        CloudMonitoringUtil.onCloudFunctionEnd("getMetadata", tagAttributeList);
        return metadata;
    }

    public String getLabel() {
        return "MongoDBClientSession";
    }

    public Object clone() throws CloneNotSupportedException {
        // Cloning always fails, including when it is requested through the clone entry of
        // invocationMap.
        throw new CloneNotSupportedException();
    }

    /**
     * Binding is refused, as are final binding and unbinding below, so the scope only ever exposes
     * the resolved session properties.
     */
    protected void bindName(String name,Object obj){
        throw new UnsupportedScopeException("Mongo Client Session Scope is not supported");
    }

    protected void bindName_Final(String name, Object obj){
        throw new UnsupportedScopeException("Mongo Client Session Scope is not supported");
    }

    protected void unbindName(String name){
        throw new UnsupportedScopeException("Mongo Client Session Scope is not supported");
    }

    protected Object resolveName(String name){
        // Lookups ignore case, so ClusterTime and clustertime resolve the same way. An unknown
        // name gives null instead of an error.
        name=name.toLowerCase();
        Function<ClientSession,Object> function = variableResolveMap.get(name);
        if(function!=null){
            return function.apply(cs);
        }else{
            return null;
        }
    }

    public void close() {
        // Has the same effect as endSession, but sends no monitoring events and returns nothing.
        cs.close();
    }

    protected boolean containsName(String name){
        // The name is lowercased as in resolveName, so both methods agree on which names exist.
        name=name.toLowerCase();
        return variableResolveMap.containsKey(name);
    }

    /**
     * Returns the keys as stored.
     */
    protected Iterator getNames() {
        // Iterates the shared static map, so every instance reports the same names.
        return variableResolveMap.keySet().iterator();
    }

    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        // An unknown method name is rejected with the runtime's unsupported-type error before
        // anything is logged.
        NamedMethodInvoker<CFMongoClientSession> invoker = invocationMap.get(methodName);
        if(invoker == null){
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.info("mongo service method " + methodName + " invoked and started excecution... ");
        // Elapsed time is wall-clock milliseconds; for example, a start at 1000 and an end at 1042
        // log 42. An exception from the invoker propagates and skips the finish log line.
        long startTime= System.currentTimeMillis();
        Object invokeObject = invoker.invoke(this, args);
        long endTime=System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        logger.info("mongo service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }

    /**
     * Keeps the supplied text only in its public message field.
     */
    public static class UnsupportedScopeException extends ApplicationException {
        public String message="";
        UnsupportedScopeException(String message){
            this.message=message;
        }
    }

    static {
        // Each entry dispatches on the number of supplied arguments, counting a null map as zero.
        // Any other count is rejected as unsupported. A single argument is looked up under its
        // declared parameter name through an ArgumentCollection and converted with Cast before the
        // call.
        invocationMap.put("getDatabase", (target, args) -> {
                CFMongoClientSession obj = (CFMongoClientSession) target;
                ArgumentCollection argColl = null;
                int count = args != null ? args.size() : 0;
                switch(count) {
                    /*GEN_START*/
                    case 1:
                        argColl = new ArgumentCollection(new String[] { "databaseName" }, args);
                        return obj.getDatabase(Cast._String(argColl.get("databaseName")));
                    default:
                        throw new CfJspPage.UnsupportedBaseTypeException("getDatabase", obj);
                        /*GEN_END*/
                }
            });

        invocationMap.put("db", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 1:
                    argColl = new ArgumentCollection(new String[] { "databaseName" }, args);
                    return obj.db(Cast._String(argColl.get("databaseName")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("db", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("listDBNames", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.listDBNames();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("listDBNames", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("listDatabaseNames", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.listDatabaseNames();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("listDatabaseNames", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("hasActiveTransaction", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.hasActiveTransaction();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("hasActiveTransaction", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("getOperationTime", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.getOperationTime();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getOperationTime", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("advanceOperationTime", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 1:
                    argColl = new ArgumentCollection(new String[] { "date" }, args);
                    // Cast._Date converts the script value to a Date before advanceOperationTime
                    // derives the seconds and increment.
                    return obj.advanceOperationTime(Cast._Date(argColl.get("date")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("advanceOperationTime", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("getTransactionNumber", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.getTransactionNumber();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getTransactionNumber", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("startTransaction", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            // Both overloads share this entry: zero arguments use default options, and one
            // argument is cast to the options Map.
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.startTransaction();
                case 1:
                    argColl = new ArgumentCollection(new String[] { "options" }, args);
                    return obj.startTransaction(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("startTransaction", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("commitTransaction", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.commitTransaction();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("commitTransaction", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("abortTransaction", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.abortTransaction();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("abortTransaction", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("endSession", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.endSession();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("endSession", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("hasEnded", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.hasEnded();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("hasEnded", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("getMetadata", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.getMetadata();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getMetadata", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("getLabel", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    return obj.getLabel();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getLabel", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("clone", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    // This always throws CloneNotSupportedException, which propagates out of
                    // invoke.
                    return obj.clone();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("clone", obj);
                    /*GEN_END*/
            }
        });

        invocationMap.put("close", (target, args) -> {
            CFMongoClientSession obj = (CFMongoClientSession) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                /*GEN_START*/
                case 0:
                    // close returns void, so the dispatcher returns null to the caller.
                    obj.close();
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("close", obj);
                    /*GEN_END*/
            }
        });

    }
}
