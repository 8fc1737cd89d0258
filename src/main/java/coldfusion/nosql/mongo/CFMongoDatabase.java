/*
 * Wraps one MongoDB database for the ColdFusion runtime. It turns CF maps and lists into BSON
 * commands and returns driver results decoded as maps. Most public methods follow one path: send a
 * request-monitor start event, build a BsonDocument (command name first, then caller fields, then
 * an optional writeConcern), pass it through the __runCommand chain, and send a cloud end event
 * tagged with the service and database name. The mutable state shared by every call is the driver
 * handle, which the with* methods replace, and an optional bound session used whenever a call
 * supplies none. Script calls arrive by name through invoke, which finds a dispatcher registered
 * in the static block and picks an overload by argument count.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CloudMonitoringUtil;
import coldfusion.nosql.NoSQLDatabase;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.nosql.mongo.cursor.CFMongoIterator;
import coldfusion.nosql.mongo.cursor.CFMongoIteratorImpl;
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
import coldfusion.util.RB;

import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateViewOptions;

import jakarta.servlet.jsp.PageContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.conversions.Bson;

/**
 * Extends Scope so that a name lookup on the database resolves to a collection wrapper, while the
 * binding half of Scope is refused. The named-invocation table at the bottom of the class maps
 * each exposed method name to a dispatcher that switches on argument count.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class CFMongoDatabase extends Scope implements CFDumpable, NoSQLDatabase, NamedInvokable {
    /**
     * Decode target passed to every listCollections, getCollection and runCommand call here, so
     * driver results come back as raw Map instances and can go straight to script code.
     */
    public static final Class<Map> DOCUMENT_CLASS = Map.class;

    /**
     * Driver handle for this database. It is not final because withReadConcern, withWriteConcern
     * and withReadPreference replace it with a reconfigured copy, so every later call on this
     * wrapper, from any holder of it, sees the new settings.
     */
    private MongoDatabase db;
    /**
     * Session bound to this wrapper. Methods that take an options map look there for a per-call
     * session first and fall back to this one; null means commands run outside any session. It is
     * set by the three-argument constructor or withSession and cleared by clearSession.
     */
    private CFMongoClientSession csDelegate;
    /**
     * Owning service handle; getSiblingDB asks it for other databases, which is how the admin
     * helpers reach the admin database.
     */
    private final CFMongoServiceHandle svc;
    /**
     * Shared 1 and 0 values for command names and serverStatus section switches; BsonInt32 is
     * immutable, so one instance can sit in many documents at once.
     */
    private static final BsonValue VALUE_1 = new BsonInt32(1);
    private static final BsonValue VALUE_0 = new BsonInt32(0);
    /**
     * Tags attached to every cloud end event. The list starts with service MONGO_DB and gains the
     * database name in the constructor, so monitoring can tell databases apart.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", "MONGO_DB");
    /**
     * Section names that serverStatus can return. getServerStatusFields turns each one not asked
     * for into a name:0 entry so the server leaves it out. The lookup against requested keys is
     * case-insensitive, so only the spelling sent to the server matters here.
     */
    private static String[] serverStatusKeys = new String[]{
            "asserts",
            "connections",
            "encryptionAtRest",
            "extra_info",
            "globalLock",
            "host",
            "localTime",
            "locks",
            "metrics",
            "logicalSessionRecordCache",
            "network",
            "opLatencies",
            "opReadConcernCounters",
            "opcounters",
            "opcountersRepl",
            "pid",
            "security",
            "storageEngine",
            "tcmalloc",
            "transactions",
            "transportSecurity",
            "uptime",
            "uptimeEstimate",
            "uptimeMillis",
            "version",
            "wiredTiger"
    };
    /**
     * Used only by invoke, to log the start and the elapsed time of each named call.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");

    /**
     * Package-private, so instances come from code in this package such as the service handle, not
     * from scripts. db must be non-null because its name is read at once for the monitoring tags.
     */
    CFMongoDatabase (MongoDatabase db, CFMongoServiceHandle svc) {
        this.db = db;
        this.svc = svc;
        tagAttributeList.addTagAttribute("db", this.db.getName());
    }

    /**
     * Same as the two-argument form but binds a session, so collections and commands obtained from
     * this wrapper default to it.
     */
    CFMongoDatabase (MongoDatabase db, CFMongoServiceHandle svc, CFMongoClientSession csDelegate) {
        this(db, svc);
        this.csDelegate = csDelegate;
        tagAttributeList.addTagAttribute("db", this.db.getName());
    }

    /**
     * Returns the owning handle without monitoring events; getMongo returns the same object
     * wrapped in start and end events.
     */
    public CFMongoServiceHandle getSvc() {
        return svc;
    }

    /**
     * Every public method uses this bracket: a request-monitor start before the driver call and a
     * cloud end event after it. There is no finally block, so the end event is sent only when the
     * call returns normally.
     */
    public String getName() {
        RequestMonitorEventProcessor.onFunctionStart("getName",true);
        String res = db.getName();
        CloudMonitoringUtil.onCloudFunctionEnd("getName", tagAttributeList);
        return res;
    }

    /**
     * Lists full collection documents rather than bare names so that the bound session can be
     * passed, then keeps each document's name field. A CF Array is built because it is what this
     * method returns as its List. Only the bound session applies; per-call options need
     * getCollectionInfos.
     */
    public List<String> getCollectionNames() {
        RequestMonitorEventProcessor.onFunctionStart("getCollectionNames",true);
        ListCollectionsIterable<Map> collectionIterator = (csDelegate == null)? db.listCollections(DOCUMENT_CLASS) :
                db.listCollections(csDelegate.getClientSession(), DOCUMENT_CLASS);

        Array array = new Array();
        // forEachRemaining drains the driver cursor. A database with no collections yields an
        // empty Array, not null; the String cast assumes the server sends every name as a string.
        collectionIterator.iterator().forEachRemaining(map -> array.add((String) map.get("name")));

        CloudMonitoringUtil.onCloudFunctionEnd("getCollectionNames", tagAttributeList);
        return array;

    }

    /**
     * Streams names lazily through a CFMongoIterator around the driver's listCollectionNames. The
     * session argument is dereferenced directly, so it must be non-null, and the bound session is
     * not consulted.
     */
    public CFMongoIterator<String> __getCollectionNames(CFMongoClientSession clientSession) {
        RequestMonitorEventProcessor.onFunctionStart("__getCollectionNames",true);
        CFMongoIterator<String> res = new CFMongoIteratorImpl<>(db.listCollectionNames(clientSession.getClientSession()));
        CloudMonitoringUtil.onCloudFunctionEnd("__getCollectionNames", tagAttributeList);
        return res;
    }

    /**
     * The shorter overloads fill in null query, false flags and null options, and all end up in
     * the four-argument form.
     */
    public Array getCollectionInfos() {
        return getCollectionInfos(null, false, false, null);
    }

    public Array getCollectionInfos(Map<?, ?> query) {
        return getCollectionInfos(query, false, false, null);
    }

    public Array getCollectionInfos(Map<?, ?> query, boolean nameOnly) {
        return getCollectionInfos(query, nameOnly, false, null);
    }

    public Array getCollectionInfos(Map<?, ?> query, boolean nameOnly, boolean authorizedCollections) {
        return getCollectionInfos(query, nameOnly, authorizedCollections, null);
    }

    /**
     * Builds a listCollections iterable, narrows it with the optional query and options, and maps
     * each result. With nameOnly true, each entry shrinks to a two-key map; otherwise the full
     * document is kept after fixUUID. Example: {name:'orders', type:'collection', options:{},
     * info:{uuid:<UUID>}} becomes {name:'orders', type:'collection'} with nameOnly, or the same
     * document with uuid as a string without it.
     */
    public Array getCollectionInfos(Map<?, ?> query, boolean nameOnly, boolean authorizedCollections, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("getCollectionInfos",true);
        ListCollectionsIterable<Map> collectionIterator;

        // A session in the options map wins for this call only; otherwise the bound session, if
        // any, is used, and with neither the listing runs outside a session.
        CFMongoClientSession clientSession = MongoUtils.getSession(options);
        clientSession = (clientSession == null) ? csDelegate : clientSession;

        collectionIterator = (clientSession == null) ? db.listCollections(DOCUMENT_CLASS) :
                db.listCollections(clientSession.getClientSession(), DOCUMENT_CLASS);

        // A null query means no filter, so every collection is listed. A non-null map is converted
        // to BSON and set on the iterable before iteration starts, since the filter must be in
        // place before the cursor opens.
        BsonDocument queryFilter = (query != null) ? BsonUtils.to(query) : null;
        if (queryFilter != null) {
            collectionIterator.filter(queryFilter);
        }
        // Its return value is not kept; the results below are read from collectionIterator as it
        // stands after this call.
        MongoUtils.getListCollectionsIterable(options, collectionIterator);

        Array array = new Array();
        // The nameOnly branch builds an anonymous HashMap per entry, and both String casts assume
        // the server sends name and type as strings.
        collectionIterator.iterator().forEachRemaining(map -> array.add(
                nameOnly ? new HashMap<String, String>() {{
                    put("name", (String) map.get("name"));
                    put("type", (String) map.get("type"));
                }} : fixUUID(map)
        ));
        CloudMonitoringUtil.onCloudFunctionEnd("getCollectionInfos", tagAttributeList);
        return array;
    }

    /**
     * Only opens a handle; the driver's getCollection does not contact the server. With a bound
     * session the wrapper carries it, so operations on the collection run in that session.
     */
    public CFMongoCollection collection(String name) {
        RequestMonitorEventProcessor.onFunctionStart("collection",true);
        MongoCollection<Map> collection = db.getCollection(name, DOCUMENT_CLASS);
        CFMongoCollection res = (csDelegate != null) ? new CFMongoCollection(this, collection, csDelegate)
                : new CFMongoCollection(this, collection);
        CloudMonitoringUtil.onCloudFunctionEnd("collection", tagAttributeList);
        return res;
    }

    /**
     * Always uses the three-argument wrapper constructor with the given session, which may be
     * null; the bound session is ignored here.
     */
    public CFMongoCollection collection(String name, CFMongoClientSession cs) {
        RequestMonitorEventProcessor.onFunctionStart("collection",true);
        MongoCollection<Map> collection = db.getCollection(name, DOCUMENT_CLASS);
        CFMongoCollection res = new CFMongoCollection(this, collection, cs);
        CloudMonitoringUtil.onCloudFunctionEnd("collection", tagAttributeList);
        return res;
    }

    /**
     * Same result as collection(name); only the monitoring event name differs.
     */
    public CFMongoCollection getCollection(String name) {
        RequestMonitorEventProcessor.onFunctionStart("getCollection",true);
        MongoCollection<Map> collection = db.getCollection(name, DOCUMENT_CLASS);
        CFMongoCollection res = (csDelegate != null) ? new CFMongoCollection(this, collection, csDelegate) :
                new CFMongoCollection(this, collection);
        CloudMonitoringUtil.onCloudFunctionEnd("getCollection", tagAttributeList);
        return res;
    }

    /**
     * Creates the collection on the server first, inside the bound session when there is one, then
     * returns a wrapper carrying that same session (null when unbound). If the driver call throws,
     * no wrapper is made and the end event is skipped.
     */
    public CFMongoCollection createCollection(String name) {
        RequestMonitorEventProcessor.onFunctionStart("createCollection",true);

        if (csDelegate != null) {
            db.createCollection(csDelegate.getClientSession(), name);
        } else {
            db.createCollection(name);
        }
        CFMongoCollection res = collection(name, csDelegate);
        CloudMonitoringUtil.onCloudFunctionEnd("createCollection", tagAttributeList);
        return res;

    }

    /**
     * Splits the options map into a per-call session and driver CreateCollectionOptions, then
     * picks one of four driver overloads according to which of the two are present.
     */
    public CFMongoCollection createCollection(String name, Map options) {
        RequestMonitorEventProcessor.onFunctionStart(Thread.currentThread().getStackTrace()[1].getMethodName(),true);
        CFMongoClientSession clientSession = MongoUtils.getSession(options);
        CreateCollectionOptions createCollectionOptions = null;
        // build collection options only when the map holds more than the session entry
        if ((clientSession != null && options.size() > 1) || clientSession == null) {
            createCollectionOptions = MongoUtils.getCreateCollectionOptions(options);
        }

        // Resolved after the size check above, so that check only counts a session that came from
        // the map, not the bound one.
        clientSession = (clientSession == null) ? csDelegate : clientSession;
        // The four branches cover a session with and without options, then no session with and
        // without options. Example: a map with a session entry and capped:true has size 2, so
        // options are built and the session-with-options overload runs; a map holding only the
        // session builds none.
        if (clientSession != null) {
            RequestMonitorEventProcessor.onFunctionStart("createCollection",true);
            if (createCollectionOptions != null)
                db.createCollection(clientSession.getClientSession(), name, createCollectionOptions);
            else
                db.createCollection(clientSession.getClientSession(), name);
        } else if (createCollectionOptions != null) {
            db.createCollection(name, createCollectionOptions);
        } else {
            db.createCollection(name);
        }
        // The returned wrapper carries the resolved session, so a per-call session from the map
        // stays attached to the collection handle.
        CFMongoCollection res = collection(name, clientSession);
        CloudMonitoringUtil.onCloudFunctionEnd("createCollection", tagAttributeList);
        return res;
    }

    /**
     * Fetches the full name list through getCollectionNames and scans it with case-sensitive
     * equals, stopping at the first match. A null collectionName matches nothing. Every call lists
     * collections from the server again, so the cost grows with the collection count.
     */
    public boolean collectionExists(String collectionName) {
        RequestMonitorEventProcessor.onFunctionStart("collectionExists",true);
        boolean res = false;
        for (String name : getCollectionNames()) {
            if (name.equals(collectionName)) {
                res = true;
                break;
            }
        }
        CloudMonitoringUtil.onCloudFunctionEnd("collectionExists", tagAttributeList);
        return res;
    }

    /**
     * Delegates with null options, which the four-argument form treats like a map without a
     * session.
     */
    public CFMongoDatabase createView(String name, String viewOn, List pipeline) {
        return createView(name, viewOn, pipeline, null);
    }

    /**
     * Creates a view named name over viewOn, defined by the given aggregation stages. Option and
     * session handling mirrors createCollection(name, options): a map holding only a session
     * builds no CreateViewOptions. Returns this database, not the view, so calls can be chained.
     */
    public CFMongoDatabase createView(String name, String viewOn, List pipeline, Map createOptions) {
        RequestMonitorEventProcessor.onFunctionStart("createView",true);
        CFMongoClientSession clientSession = MongoUtils.getSession(createOptions);
        CreateViewOptions createViewOptions = null;

        if ((clientSession != null && createOptions.size() > 1) || clientSession == null){
            createViewOptions = MongoUtils.getCreateViewOptions(createOptions);
        }

        clientSession = (clientSession == null) ? csDelegate : clientSession;

        // Converted once, before branching, so every overload gets the same driver pipeline.
        List<? extends Bson> mongoPipeline = MongoUtils.getPipeline(pipeline);

        if (clientSession != null) {
            if (createViewOptions != null)
                db.createView(clientSession.getClientSession(), name, viewOn, mongoPipeline, createViewOptions);
            else
                db.createView(clientSession.getClientSession(), name, viewOn, mongoPipeline);
        } else if (createViewOptions != null) {
            db.createView(name, viewOn, mongoPipeline, createViewOptions);
        } else {
            db.createView(name, viewOn, mongoPipeline);
        }

        // Unlike the other end events, this one also reports the view name and its source.
        CloudMonitoringUtil.onCloudFunctionEnd("createView", null, null, name, viewOn, tagAttributeList);
        return this;
    }

    public Map runCommand(Map command) {
        return runCommand(command, null);
    }

    /**
     * Public entry for arbitrary commands. The CF map is converted to a BsonDocument, so its first
     * key must be the command name, because MongoDB reads the command from the first field.
     * configMap may supply a read preference and a per-call session.
     */
    public Map runCommand(Map command, Map configMap) {
        RequestMonitorEventProcessor.onFunctionStart("runCommand",true);
        BsonDocument commandDoc = BsonUtils.to(command);
        Map res = __runCommand(commandDoc, configMap, DOCUMENT_CLASS);
        CloudMonitoringUtil.onCloudFunctionEnd("runCommand", tagAttributeList);
        return res;
    }

    /**
     * Private shorthand for __runCommand with the Map decode target; the helpers that build their
     * own documents use it.
     */
    private Map __runCommand(BsonDocument commandDoc, Map configMap) {
        return __runCommand(commandDoc, configMap, DOCUMENT_CLASS);
    }

    /**
     * Resolves per-call settings from configMap: a read preference there overrides the database's,
     * and a session there overrides the bound one. It then hands off to the overload that chooses
     * the driver call.
     */
    protected <T> T __runCommand (BsonDocument commandDoc, Map configMap, Class<T> resultClass) {
        ReadPreference readPreference = MongoUtils.getReadPreference(configMap);
        if (readPreference == null) {
            readPreference = db.getReadPreference();
        }

        CFMongoClientSession clientSession = MongoUtils.getSession(configMap);
        clientSession = (clientSession == null) ? csDelegate : clientSession;
        return __runCommand(commandDoc, readPreference, clientSession, resultClass);
    }

    /**
     * Form for callers that already hold a read preference and a session, such as stats, which
     * passes the database's own preference and the bound session.
     */
    protected Map __runCommand(Bson commandDoc, ReadPreference readPreference, CFMongoClientSession clientSession) {
        return __runCommand(commandDoc, readPreference, clientSession, DOCUMENT_CLASS);
    }

    /**
     * Picks one of four driver runCommand overloads from whether a session and a read preference
     * are present; a null read preference selects the overload without one. The reply is decoded
     * into resultClass.
     */
    protected <T> T __runCommand(Bson commandDoc, ReadPreference readPreference, CFMongoClientSession clientSession,
                                 Class<T> resultClass) {
        T res;
        if (clientSession != null) {
            if (readPreference != null) {
                res = db.runCommand(clientSession.getClientSession(), commandDoc, readPreference, resultClass);
            } else {
                res = db.runCommand(clientSession.getClientSession(), commandDoc, resultClass);
            }
        } else {
            if (readPreference != null) {
                res = db.runCommand(commandDoc, readPreference, resultClass);
            } else {
                res = db.runCommand(commandDoc, resultClass);
            }
        }
        return res;
    }

    /**
     * Returns the same handle as getSvc, but inside monitoring events.
     */
    public CFMongoServiceHandle getMongo() {
        RequestMonitorEventProcessor.onFunctionStart("getMongo",true);
        CFMongoServiceHandle res = svc;
        CloudMonitoringUtil.onCloudFunctionEnd("getMongo", tagAttributeList);
        return res;
    }

    /**
     * Returns whatever the service handle builds for that name; only the name is passed, so none
     * of this wrapper's session or concerns are handed on here.
     */
    public CFMongoDatabase getSiblingDB(String name) {
        RequestMonitorEventProcessor.onFunctionStart("getSiblingDB",true);
        CFMongoDatabase res = svc.db(name);
        CloudMonitoringUtil.onCloudFunctionEnd("getSiblingDB", tagAttributeList);
        return res;
    }

    public Map adminCommand(Map command) {
        return adminCommand(command, null);
    }

    /**
     * Runs the command against the admin database through getSiblingDB, so the command must still
     * name itself in its first key; options go through as the config map for read preference and
     * session.
     */
    public Map adminCommand(Map command, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("adminCommand",true);
        Map res = getSiblingDB("admin").runCommand(command, options);
        CloudMonitoringUtil.onCloudFunctionEnd("adminCommand", tagAttributeList);
        return res;
    }

    /**
     * Scale 1 reports sizes in bytes.
     */
    public Map stats() {
        return stats(1);
    }

    /**
     * Sends {dbStats:1, scale:n}; the server divides its size fields by scale, so 1024 gives
     * kilobytes. It always uses the database's read preference and the bound session, with no
     * per-call override.
     */
    public Map stats(int scale) {
        RequestMonitorEventProcessor.onFunctionStart("stats",true);
        BsonDocument dbStatsDoc = new BsonDocument("dbStats", VALUE_1)
                .append("scale", new BsonInt32(scale));
        Map res = __runCommand(dbStatsDoc, db.getReadPreference(), csDelegate);
        CloudMonitoringUtil.onCloudFunctionEnd("stats", tagAttributeList);
        return res;
    }

    /**
     * buildInfo runs on this database, while getCmdLineOpts, hostInfo and currentOp switch to
     * admin first.
     */
    public Map serverBuildInfo() {
        RequestMonitorEventProcessor.onFunctionStart("serverBuildInfo",true);
        Map res = runSimpleCommand("buildInfo");
        CloudMonitoringUtil.onCloudFunctionEnd("serverBuildInfo", tagAttributeList);
        return res;
    }

    /**
     * getCmdLineOpts is sent to the admin database via getSiblingDB, whatever database this
     * wrapper holds.
     */
    public Map serverCmdLineOpts() {
        RequestMonitorEventProcessor.onFunctionStart("serverCmdLineOpts",true);
        Map res = getSiblingDB("admin").runSimpleCommand("getCmdLineOpts");
        CloudMonitoringUtil.onCloudFunctionEnd("serverCmdLineOpts", tagAttributeList);
        return res;
    }

    /**
     * Also routed to admin through getSiblingDB, with no extra fields or options.
     */
    public Map hostInfo() {
        RequestMonitorEventProcessor.onFunctionStart("hostInfo",true);
        Map res = getSiblingDB("admin").runSimpleCommand("hostInfo");
        CloudMonitoringUtil.onCloudFunctionEnd("hostInfo", tagAttributeList);
        return res;
    }

    /**
     * isMaster runs on this database with no extra fields.
     */
    public Map isMaster() {
        RequestMonitorEventProcessor.onFunctionStart("isMaster",true);
        Map res = runSimpleCommand("isMaster");
        CloudMonitoringUtil.onCloudFunctionEnd("isMaster", tagAttributeList);
        return res;
    }

    /**
     * Extra fields follow the isMaster:1 key; a null map sends the bare command.
     */
    public Map isMaster(Map fields) {
        RequestMonitorEventProcessor.onFunctionStart("isMaster",true);
        Map res = runSimpleCommand("isMaster", fields);
        CloudMonitoringUtil.onCloudFunctionEnd("isMaster", tagAttributeList);
        return res;
    }

    /**
     * Bare {currentOp:1} against admin, with no options map.
     */
    public Map currentOp() {
        RequestMonitorEventProcessor.onFunctionStart("currentOp",true);
        Map res = getSiblingDB("admin").runSimpleCommand("currentOp");
        CloudMonitoringUtil.onCloudFunctionEnd("currentOp", tagAttributeList);
        return res;
    }

    public Map currentOp(Object operations) {
        return currentOp(operations, null);
    }

    /**
     * A Map argument is merged into the command as filter fields. Any other value is cast to
     * boolean: true sends {currentOp:1, $all:true} to admin with the options, and false falls back
     * to the no-argument form, which runs without the options map and emits its own nested events.
     * Example: currentOp(true) ends at admin with {currentOp:1, $all:true}.
     */
    public Map currentOp(Object operations, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("currentOp",true);
        Map res;
        if (operations instanceof Map) {
            res = getSiblingDB("admin").runSimpleCommand("currentOp", (Map) operations, options);
        } else {
            boolean all = Cast._boolean(operations, false);
            res = all ? getSiblingDB("admin").runSimpleCommand("currentOp", Collections.singletonMap("$all", true), options) : currentOp();
        }
        CloudMonitoringUtil.onCloudFunctionEnd("currentOp", tagAttributeList);
        return res;
    }

    private Map runSimpleCommand(String command) {
        return runSimpleCommand(command, null);
    }

    private Map runSimpleCommand(String command, Map<?, ?> fields) {
        return runSimpleCommand(command, fields, null);
    }

    /**
     * Builds the command with its name as the first key, then BsonUtils writes any extra fields
     * into the same document, so the server still reads the intended command. Options supply the
     * read preference and session through __runCommand. Example: runSimpleCommand('isMaster',
     * {comment:'x'}) sends a document starting with isMaster:1 followed by the comment field.
     */
    private Map runSimpleCommand(String command, Map<?, ?> fields, Map<?, ?> options) {
        BsonDocument commandDoc = new BsonDocument(command, VALUE_1);
        if (fields != null) {
            BsonUtils.to(fields, commandDoc);
        }

        return __runCommand(commandDoc, options);
    }

    public Map serverStatus() {
        return serverStatus(null, null);
    }

    public Map serverStatus(Map<?, ?> filter) {
        return serverStatus(filter, null);
    }

    /**
     * serverStatus:1 is put first, then the filter fields, which can switch sections on or off,
     * such as {repl:0}. Unlike version, no sections are excluded by default, so a null filter
     * returns the full status.
     */
    public Map serverStatus(Map<?, ?> filter, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("serverStatus",true);
        BsonDocument bsonDocument = new BsonDocument();

        bsonDocument.put("serverStatus", VALUE_1);
        if (filter != null) {
            BsonUtils.to(filter, bsonDocument);
        }

        Map res = __runCommand(bsonDocument, options);
        CloudMonitoringUtil.onCloudFunctionEnd("serverStatus", tagAttributeList);
        return res;
    }

    /**
     * Wraps version(null) in its own events, so one call produces two nested start and end pairs.
     */
    public String version() {
        RequestMonitorEventProcessor.onFunctionStart("version",true);
        String res = version(null);
        CloudMonitoringUtil.onCloudFunctionEnd("version", tagAttributeList);
        return res;

    }

    /**
     * Asks serverStatus for only the version section and reads it from the reply. The set uses
     * case-insensitive order so it matches serverStatusKeys in any case. The value is cast to
     * String, so a reply without a version field gives null.
     */
    public String version(Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("version",true);
        Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        keys.add("version");
        Map map = getServerStatusFields(keys, options);
        String res = (String) map.get("version");
        CloudMonitoringUtil.onCloudFunctionEnd("version", tagAttributeList);
        return res;
    }

    /**
     * Starts from {serverStatus:1} and switches off each listed section absent from keys. Example:
     * keys {version} gives serverStatus:1 plus 25 entries set to 0, from asserts to wiredTiger,
     * with version left out, so the reply holds version and any fields not in serverStatusKeys.
     */
    private Map getServerStatusFields(Set<String> keys, Map<?, ?> options) {
        BsonDocument bsonDocument = new BsonDocument();

        bsonDocument.put("serverStatus", VALUE_1);

        // exclude every serverStatus section not requested
        for (String statusKey : serverStatusKeys) {
            if (!keys.contains(statusKey)) {
                bsonDocument.put(statusKey, VALUE_0);
            }
        }

        return __runCommand(bsonDocument, options);
    }

    /**
     * Runs dbStats with scale 1 on the bound session and the database's read preference, and
     * returns one named field, or null when the reply lacks it.
     */
    private Object getStatsField(String name) {
        BsonDocument dbStatsDoc = new BsonDocument("dbStats", VALUE_1)
                .append("scale", new BsonInt32(1));
        Map stats = __runCommand(dbStatsDoc, db.getReadPreference(), csDelegate);
        return stats.get(name);
    }

    /**
     * Builds a GridFS bucket with the driver's default bucket name on the current driver handle;
     * the bound session is not attached to it.
     */
    public CFMongoGridFSBucket createBucket() {
        RequestMonitorEventProcessor.onFunctionStart("createBucket",true);
        GridFSBucket bucket = GridFSBuckets.create(db);
        CFMongoGridFSBucket res = new CFMongoGridFSBucket(bucket);
        CloudMonitoringUtil.onCloudFunctionEnd("createBucket", tagAttributeList);
        return res;
    }

    /**
     * Same, with a caller-chosen bucket name, which prefixes the bucket's files and chunks
     * collections.
     */
    public CFMongoGridFSBucket createBucket(String name) {
        RequestMonitorEventProcessor.onFunctionStart("createBucket",true);
        GridFSBucket bucket = GridFSBuckets.create(db, name);
        CFMongoGridFSBucket res = new CFMongoGridFSBucket(bucket);
        CloudMonitoringUtil.onCloudFunctionEnd("createBucket", tagAttributeList);
        return res;
    }

    public Map createUser(Map user) {
        return createUser(user, null);
    }

    /**
     * Builds a createUser command from the user map. user must be a non-empty String and is
     * removed from the caller's map. passwordDigestor, if present, must be server or client in any
     * case and becomes digestPassword true or false. The remaining keys follow, and options become
     * the writeConcern. Example: {user:'app', pwd:'p', roles:[], passwordDigestor:'client'} sends
     * {createUser:'app', digestPassword:false, pwd:'p', roles:[]}.
     */
    public Map createUser(Map user, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("createUser",true);
        if (user == null || user.get("user") == null || "".equals(user.get("user")))
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));

        Object userName = user.get("user");
        if (!(userName instanceof String))
            throw new MongoConfigException("UsernameNotString",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.usernamenotstring"));
        // Removed so that the copy below does not send it as a plain field; the caller's map is
        // changed by this call.
        user.remove("user");

        BsonDocument document = new BsonDocument();
        document.put("createUser", new BsonString((String) userName));

        // A key present with a null value fails the String check and raises the not-string error,
        // as does any string other than server or client.
        if (user.containsKey("passwordDigestor")) {
            Object passwordDigest = user.get("passwordDigestor");
            if (!(passwordDigest instanceof String))
                throw new MongoConfigException("PasswordDigestNotString",
                        RB.getString(MongoUtils.class, "coldfusion.mongodb.passworddigestnotstring"));

            // Taken out for the same reason as user: only its digestPassword translation should
            // reach the server.
            user.remove("passwordDigestor");
            if (passwordDigest != null) {
                boolean digest;
                if (((String) passwordDigest).equalsIgnoreCase("server")) {
                    digest = true;
                } else if (((String) passwordDigest).equalsIgnoreCase("client")) {
                    digest = false;
                } else {
                    throw new MongoConfigException("PasswordDigestNotString",
                            RB.getString(MongoUtils.class, "coldfusion.mongodb.passworddigestnotstring"));
                }
                document.put("digestPassword", new BsonBoolean(digest));
            }
        }

        // Copied after createUser and digestPassword, so the command name stays the first key.
        BsonUtils.to(user, document);
        if (options != null) {
            // The whole options map becomes the writeConcern; for example {w:'majority'} gives
            // writeConcern:{w:'majority'}.
            document.put("writeConcern", BsonUtils.to(options));
        }
        // With no config map, __runCommand falls back to the database's read preference and the
        // bound session whenever MongoUtils finds none.
        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("createUser", tagAttributeList);
        return res;
    }

    public Map changeUserPassword(String userName, String password) {
        return changeUserPassword(userName, password, null);
    }

    /**
     * Sends updateUser with a new pwd and an optional writeConcern. An empty or null user name or
     * password is rejected before anything is sent.
     */
    public Map changeUserPassword(String userName, String password, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("changeUserPassword",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        if (password == null || password.isEmpty()) {
            throw new MongoConfigException("MissingPassword",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingpassword"));
        }

        BsonDocument document = new BsonDocument();
        document.put("updateUser", new BsonString(userName));
        document.put("pwd", new BsonString(password));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("changeUserPassword", tagAttributeList);
        return res;
    }

    public Map getUser(String userName) {
        return getUser(userName, null);
    }

    /**
     * usersInfo with a single name asks for that user only. Each show flag is cast to boolean and
     * sent only when its key is present. filter must be a Map, since it is cast, and is converted
     * to BSON.
     */
    public Map getUser(String userName, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("getUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        BsonDocument document = new BsonDocument();
        document.put("usersInfo", new BsonString(userName));

        if (options != null) {
            if (options.containsKey("showCredentials")) {
                document.put("showCredentials", new BsonBoolean(Cast._boolean(options.get("showCredentials"))));
            }
            if (options.containsKey("showPrivileges")) {
                document.put("showPrivileges", new BsonBoolean(Cast._boolean(options.get("showPrivileges"))));
            }
            if (options.containsKey("showAuthenticationRestrictions")) {
                document.put("showAuthenticationRestrictions", new BsonBoolean(Cast._boolean(options.get("showAuthenticationRestrictions"))));
            }
            if (options.containsKey("filter")) {
                document.put("filter", BsonUtils.to((Map) options.get("filter")));
            }
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("getUser", tagAttributeList);
        return res;
    }

    public Map getUsers() {
        return getUsers(null);
    }

    /**
     * usersInfo:1 asks for every user of this database; only showCredentials and filter are read
     * from options.
     */
    public Map getUsers(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("getUsers",true);
        BsonDocument document = new BsonDocument();
        document.put("usersInfo", new BsonInt32(1));

        if (options != null) {
            if (options.containsKey("showCredentials")) {
                document.put("showCredentials", new BsonBoolean(Cast._boolean(options.get("showCredentials"))));
            }
            if (options.containsKey("filter")) {
                document.put("filter", BsonUtils.to((Map) options.get("filter")));
            }
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("getUsers", tagAttributeList);
        return res;
    }

    public Map dropUser(String userName) {
        return dropUser(userName, null);
    }

    /**
     * dropUser with an optional writeConcern taken from the options map.
     */
    public Map dropUser(String userName, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("dropUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        BsonDocument document = new BsonDocument();
        document.put("dropUser", new BsonString(userName));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropUser", tagAttributeList);
        return res;
    }

    public Map dropAllUsers() {
        return dropAllUsers(null);
    }

    /**
     * dropAllUsersFromDatabase:1 removes every user defined on this database; options become the
     * writeConcern.
     */
    public Map dropAllUsers(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("dropAllUsers",true);
        BsonDocument document = new BsonDocument();
        document.put("dropAllUsersFromDatabase", new BsonInt32(1));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropAllUsers", tagAttributeList);
        return res;
    }

    public Map grantRolesToUser(String userName, List roles) {
        return grantRolesToUser(userName, roles, null);
    }

    /**
     * Requires a user name and a non-empty roles list; the list is converted as a whole into the
     * roles array. Example: roles ['readWrite'] gives {grantRolesToUser:name,
     * roles:['readWrite']}.
     */
    public Map grantRolesToUser(String userName, List roles, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("grantRolesToUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        if (roles == null || roles.size() == 0) {
            throw new MongoConfigException("MissingRoleToGrantUser",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingroleforgrant"));
        }

        BsonDocument document = new BsonDocument();
        document.put("grantRolesToUser", new BsonString(userName));

        BsonArray rolesArray = BsonUtils.to(roles);
        document.put("roles", rolesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("grantRolesToUser", tagAttributeList);
        return res;
    }

    /**
     * Sends the same dropUser command as dropUser(name) but takes no options.
     */
    public Map removeUser(String userName) {
        RequestMonitorEventProcessor.onFunctionStart("removeUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        BsonDocument document = new BsonDocument();
        document.put("dropUser", new BsonString(userName));

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("removeUser", tagAttributeList);
        return res;
    }

    public Map revokeRolesFromUser(String userName, List roles) {
        return revokeRolesFromUser(userName, roles, null);
    }

    /**
     * Mirror of grantRolesToUser with revokeRolesFromUser as the command; the same name and
     * non-empty list checks apply.
     */
    public Map revokeRolesFromUser(String userName, List roles, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("revokeRolesFromUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        if (roles == null || roles.size() == 0) {
            throw new MongoConfigException("MissingRoleToRevokeFromUser",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingroleforrevoke"));
        }

        BsonDocument document = new BsonDocument();
        document.put("revokeRolesFromUser", new BsonString(userName));

        BsonArray rolesArray = BsonUtils.to(roles);
        document.put("roles", rolesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("revokeRolesFromUser", tagAttributeList);
        return res;
    }

    public Map updateUser(String userName, Map update) {
        return updateUser(userName, update, null);
    }

    /**
     * Builds updateUser from the update map. password and passwordDigestor are checked, taken out
     * of the caller's map, and written back as pwd and digestPassword; all other keys are copied
     * in between. A null password leaves pwd out. Example: {password:'p',
     * passwordDigestor:'server', roles:[]} sends {updateUser:name, digestPassword:true, roles:[],
     * pwd:'p'}.
     */
    public Map updateUser(String userName, Map update, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("updateUser",true);
        if (userName == null || userName.isEmpty()) {
            throw new MongoConfigException("MissingUsername",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingusername"));
        }

        if (update == null) {
            throw new MongoConfigException("MissingUpdateInfo",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingupdateinfo"));
        }

        Object password = update.get("password");
        if (password != null && !(password instanceof String)) {
            throw new MongoConfigException("PasswordNotString",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.passwordnotstring"));
        }
        // These remove calls change the caller's map; removing an absent key does nothing.
        update.remove("password");

        Object passwordDigest = update.get("passwordDigestor");
        if (passwordDigest != null && !(passwordDigest instanceof String)) {
            throw new MongoConfigException("PasswordDigestNotString",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.passworddigestnotstring"));
        }
        update.remove("passwordDigestor");

        BsonDocument document = new BsonDocument();
        document.put("updateUser", new BsonString(userName));

        // server maps to true and client to false, in any case; any other string raises the same
        // not-string error.
        if (passwordDigest != null) {
            boolean digest;
            if (((String) passwordDigest).equalsIgnoreCase("server")) {
                digest = true;
            } else if (((String) passwordDigest).equalsIgnoreCase("client")) {
                digest = false;
            } else {
                throw new MongoConfigException("PasswordDigestNotString",
                        RB.getString(MongoUtils.class, "coldfusion.mongodb.passworddigestnotstring"));
            }
            document.put("digestPassword", new BsonBoolean(digest));
        }

        // Merged after updateUser and digestPassword, so the command name stays first.
        BsonUtils.to(update, document);

        // Put after the merge, so this value replaces any pwd key that the update map carried.
        if (password != null) {
            document.put("pwd", new BsonString((String) password));
        }

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("updateUser", tagAttributeList);
        return res;
    }

    public Map createRole(Map role) {
        return createRole(role, null);
    }

    /**
     * Builds createRole from the role map. role must be a non-empty String and is removed from the
     * caller's map. Empty privileges and roles arrays are supplied when the map has neither key,
     * because the server needs both fields. The rest of the map is copied after them.
     */
    public Map createRole(Map role, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("createRole",true);
        if (role == null || role.get("role") == null || "".equals(role.get("role")))
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));

        Object roleName = role.get("role");
        if (!(roleName instanceof String))
            throw new MongoConfigException("RolenameNotString",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.rolenamenotstring"));
        role.remove("role");

        BsonDocument document = new BsonDocument();
        document.put("createRole", new BsonString((String) roleName));

        // Defaults are put before the merge, and only for absent keys, so caller values are never
        // overwritten. Example: {role:'r', privileges:[p]} gives {createRole:'r', roles:[],
        // privileges:[p]}.
        if (!role.containsKey("privileges")) {
            document.put("privileges", new BsonArray());
        }

        if (!role.containsKey("roles")) {
            document.put("roles", new BsonArray());
        }

        BsonUtils.to(role, document);
        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }
        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("createRole", tagAttributeList);
        return res;
    }

    public Map dropRole(String roleName) {
        return dropRole(roleName, null);
    }

    /**
     * dropRole with an optional writeConcern; an empty or null name is rejected first.
     */
    public Map dropRole(String roleName, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("dropRole",true);

        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("dropRole", new BsonString(roleName));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropRole", tagAttributeList);
        return res;
    }

    public Map dropAllRoles() {
        return dropAllRoles(null);
    }

    /**
     * dropAllRolesFromDatabase:1 removes all user-defined roles of this database; options become
     * the writeConcern.
     */
    public Map dropAllRoles(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("dropAllRoles",true);
        BsonDocument document = new BsonDocument();
        document.put("dropAllRolesFromDatabase", new BsonInt32(1));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropAllRoles", tagAttributeList);
        return res;
    }

    public Map getRole(String roleName) {
        return getRole(roleName, null);
    }

    /**
     * rolesInfo with a single role name. showBuiltinRoles and showPrivileges are cast to boolean
     * and sent only when their keys are present.
     */
    public Map getRole(String roleName, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("getRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("rolesInfo", new BsonString(roleName));

        if (options != null) {
            if (options.containsKey("showBuiltinRoles")) {
                document.put("showBuiltinRoles", new BsonBoolean(Cast._boolean(options.get("showBuiltinRoles"))));
            }
            if (options.containsKey("showPrivileges")) {
                document.put("showPrivileges", new BsonBoolean(Cast._boolean(options.get("showPrivileges"))));
            }
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("getRole", tagAttributeList);
        return res;
    }

    public Map getRoles() {
        return getRoles(null);
    }

    /**
     * rolesInfo:1 lists the roles of this database; the same two flags are read from options.
     */
    public Map getRoles(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("getRoles",true);
        BsonDocument document = new BsonDocument();
        document.put("rolesInfo", new BsonInt32(1));

        if (options != null) {
            if (options.containsKey("showBuiltinRoles")) {
                document.put("showBuiltinRoles", new BsonBoolean(Cast._boolean(options.get("showBuiltinRoles"))));
            }
            if (options.containsKey("showPrivileges")) {
                document.put("showPrivileges", new BsonBoolean(Cast._boolean(options.get("showPrivileges"))));
            }
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("getRoles", tagAttributeList);
        return res;
    }

    public Map grantPrivilegesToRole(String roleName, List privileges) {
        return grantPrivilegesToRole(roleName, privileges, null);
    }

    /**
     * Only the role name is validated here; the privileges list goes to BsonUtils.to as given and
     * becomes the privileges array.
     */
    public Map grantPrivilegesToRole(String roleName, List privileges, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("grantPrivilegesToRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("grantPrivilegesToRole", new BsonString(roleName));

        BsonArray privilegesArray = BsonUtils.to(privileges);
        document.put("privileges", privilegesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("grantPrivilegesToRole", tagAttributeList);
        return res;
    }

    public Map revokePrivilegesFromRole(String roleName, List privileges) {
        return revokePrivilegesFromRole(roleName, privileges, null);
    }

    /**
     * Mirror of grantPrivilegesToRole using revokePrivilegesFromRole, with the same single check
     * on the role name.
     */
    public Map revokePrivilegesFromRole(String roleName, List privileges, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("revokePrivilegesFromRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("revokePrivilegesFromRole", new BsonString(roleName));

        BsonArray privilegesArray = BsonUtils.to(privileges);
        document.put("privileges", privilegesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("revokePrivilegesFromRole", tagAttributeList);
        return res;
    }

    public Map grantRolesToRole(String roleName, List roles) {
        return grantRolesToRole(roleName, roles, null);
    }

    /**
     * Grants the listed roles to a role; only the role name is validated before the list is
     * converted.
     */
    public Map grantRolesToRole(String roleName, List roles, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("grantRolesToRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("grantRolesToRole", new BsonString(roleName));

        BsonArray rolesArray = BsonUtils.to(roles);
        document.put("roles", rolesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("grantRolesToRole", tagAttributeList);
        return res;
    }

    public Map revokeRolesFromRole(String roleName, List roles) {
        return revokeRolesFromRole(roleName, roles, null);
    }

    /**
     * Mirror of grantRolesToRole with revokeRolesFromRole as the command.
     */
    public Map revokeRolesFromRole(String roleName, List roles, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("revokeRolesFromRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        BsonDocument document = new BsonDocument();
        document.put("revokeRolesFromRole", new BsonString(roleName));

        BsonArray rolesArray = BsonUtils.to(roles);
        document.put("roles", rolesArray);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("revokeRolesFromRole", tagAttributeList);
        return res;
    }

    /**
     * Wraps the three-argument form in its own events, so a call emits nested start and end pairs.
     */
    public Map updateRole(String roleName, Map update) {
        RequestMonitorEventProcessor.onFunctionStart("updateRole",true);
        Map res = updateRole(roleName, update, null);
        CloudMonitoringUtil.onCloudFunctionEnd("updateRole", tagAttributeList);
        return res;
    }

    /**
     * Merges the update map after updateRole so the command name stays first; unlike updateUser,
     * no keys are taken out of the caller's map.
     */
    public Map updateRole(String roleName, Map update, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("updateRole",true);
        if (roleName == null || roleName.isEmpty()) {
            throw new MongoConfigException("MissingRolename",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingrolename"));
        }

        if (update == null) {
            throw new MongoConfigException("MissingUpdateInfo",
                    RB.getString(MongoUtils.class, "coldfusion.mongodb.missingupdateinfo"));
        }

        BsonDocument document = new BsonDocument();
        document.put("updateRole", new BsonString(roleName));

        BsonUtils.to(update, document);

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("updateRole", tagAttributeList);
        return res;
    }

    public Map dropDatabase() {
        return dropDatabase(null);
    }

    /**
     * Sends dropDatabase:1 to this database, removing it with its collections; options become the
     * writeConcern.
     */
    public Map dropDatabase(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("dropDatabase",true);
        BsonDocument document = new BsonDocument();
        document.put("dropDatabase", new BsonInt32(1));

        if (options != null) {
            document.put("writeConcern", BsonUtils.to(options));
        }

        Map res =  __runCommand(document, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropDatabase", tagAttributeList);
        return res;
    }

    /**
     * Replaces the driver handle with one using the named level, which ReadConcernLevel.fromString
     * parses, e.g. majority. The change happens in place for every later call on this wrapper;
     * collection handles opened earlier keep the settings they were created with.
     */
    public CFMongoDatabase withReadConcern(String readConcern) {
        RequestMonitorEventProcessor.onFunctionStart("withReadConcern",true);
        db = db.withReadConcern(new ReadConcern(ReadConcernLevel.fromString(readConcern)));
        CloudMonitoringUtil.onCloudFunctionEnd("withReadConcern", tagAttributeList);
        return this;
    }

    /**
     * Same in-place replacement, with the write concern that MongoUtils builds from the map.
     */
    public CFMongoDatabase withWriteConcern(Map wConcernMap) {
        RequestMonitorEventProcessor.onFunctionStart("withWriteConcern",true);
        WriteConcern wConcern = MongoUtils.getWriteConcern(wConcernMap);
        db = db.withWriteConcern(wConcern);
        CloudMonitoringUtil.onCloudFunctionEnd("withWriteConcern", tagAttributeList);
        return this;
    }

    /**
     * Same for the read preference, which is also what __runCommand uses when a config map gives
     * none.
     */
    public CFMongoDatabase withReadPreference(Map prefMap) {
        RequestMonitorEventProcessor.onFunctionStart("withReadPreference",true);
        ReadPreference readPreference = MongoUtils.getReadPreference(prefMap);
        db = db.withReadPreference(readPreference);
        CloudMonitoringUtil.onCloudFunctionEnd("withReadPreference", tagAttributeList);
        return this;
    }

    /**
     * Binds the session for later calls that pass none. Passing null has the same effect as
     * clearSession.
     */
    public CFMongoDatabase withSession(CFMongoClientSession session) {
        RequestMonitorEventProcessor.onFunctionStart("withSession",true);
        this.csDelegate = session;
        CloudMonitoringUtil.onCloudFunctionEnd("withSession", tagAttributeList);
        return this;
    }

    /**
     * After this, commands and new collection handles from this wrapper run outside a session
     * unless a call passes one.
     */
    public CFMongoDatabase clearSession() {
        RequestMonitorEventProcessor.onFunctionStart("clearSession",true);
        this.csDelegate = null;
        CloudMonitoringUtil.onCloudFunctionEnd("clearSession", tagAttributeList);
        return this;
    }

    public CFMongoClientSession getSession() {
        RequestMonitorEventProcessor.onFunctionStart("getSession",true);
        CFMongoClientSession res = csDelegate;
        CloudMonitoringUtil.onCloudFunctionEnd("getSession", tagAttributeList);
        return res;
    }

    /**
     * Converted by MongoUtils from the current driver handle, so it reflects the last
     * withWriteConcern.
     */
    public Map getWriteConcern() {
        RequestMonitorEventProcessor.onFunctionStart("getWriteConcern",true);
        Map res = MongoUtils.toMap(db.getWriteConcern());
        CloudMonitoringUtil.onCloudFunctionEnd("getWriteConcern", tagAttributeList);
        return res;
    }

    /**
     * Returns the read concern as a JSON document ({} for the server default), which differs
     * from getMetadata's bare level name.
     */
    public String getReadConcern() {
        RequestMonitorEventProcessor.onFunctionStart("getReadConcern",true);
        String res = db.getReadConcern().asDocument().toJson();
        CloudMonitoringUtil.onCloudFunctionEnd("getReadConcern", tagAttributeList);
        return res;
    }

    /**
     * Same conversion for the read preference, reflecting the last withReadPreference.
     */
    public Map getReadPreference() {
        RequestMonitorEventProcessor.onFunctionStart("getReadPreference",true);
        Map res = MongoUtils.toMap(db.getReadPreference());
        CloudMonitoringUtil.onCloudFunctionEnd("getReadPreference", tagAttributeList);
        return res;
    }

    /**
     * Collects the name, read concern level, write concern, read preference and, with a bound
     * session, the session's own metadata into a fresh HashMap. The read concern falls back to the
     * text DEFAULT when the driver reports no level. getName emits its own monitoring events
     * inside this call.
     */
    public Object getMetadata() {
        RequestMonitorEventProcessor.onFunctionStart("getMetadata",true);
        Map metaData = new HashMap();
        metaData.put("name", getName());
        ReadConcern rConcern = db.getReadConcern();
        String readConcernLevel = "DEFAULT";
        if (rConcern != null && rConcern.getLevel() != null) {
            readConcernLevel = rConcern.getLevel().toString();
        }
        metaData.put("readConcern", readConcernLevel);
        metaData.put("writeConcern", MongoUtils.toMap(db.getWriteConcern()));
        metaData.put("readPreference", MongoUtils.toMap(db.getReadPreference()));

        if (csDelegate != null) {
            metaData.put("session", csDelegate.getMetadata());
        }
        CloudMonitoringUtil.onCloudFunctionEnd("getMetadata", tagAttributeList);
        return metaData;
    }

    /**
     * Fixed label for this type.
     */
    public String getLabel() {
        return "MongoDBDatabase";
    }

    /**
     * Always throws, including when reached through the named clone call.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Names cannot be assigned on this scope; this and the other binding methods below throw.
     */
    protected void bindName(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    protected void bindName_Final(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    protected void unbindName(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * A name lookup on this scope returns collection(name), so it carries the bound session like
     * any other collection handle.
     */
    protected Object resolveName(String name) {
        return collection(name);
    }

    /**
     * Name membership cannot be tested here; the call throws.
     */
    protected boolean containsName(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Enumeration sees no names, since collections are resolved on lookup rather than held in the
     * scope.
     */
    protected Iterator getNames() {
        return Collections.emptyList().iterator();
    }

    /**
     * Resolves the driver session for a config map: a per-call session first, then the bound one,
     * else null.
     */
    private ClientSession getClientSession(Map<?, ?> configMap) {
        CFMongoClientSession clientSession = MongoUtils.getSession(configMap);
        clientSession = (clientSession == null) ? csDelegate : clientSession;
        return (clientSession != null)? clientSession.getClientSession() : null;
    }

    /**
     * The cast assumes info.uuid holds a java.util.UUID, which is replaced with its 36-character
     * string form for script code. A null map, or one with no info or no uuid, is returned
     * unchanged; the same instance is returned in every case.
     */
    private Map fixUUID(Map map) {
        if (map != null) {
            Map info = (Map) map.get("info");
            if (info != null) {
                UUID uuid = (UUID) info.get("uuid");
                if (uuid != null) {
                    info.put("uuid", uuid.toString());
                }
            }
        }
        return map;
    }

    /**
     * Name-to-dispatcher table used by invoke. It must stay above the static block that fills it,
     * because static initialisers run in textual order.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoDatabase> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoDatabase>();

    /**
     * Entry for calls by method name from script code. An unknown name raises
     * UnsupportedBaseTypeException before anything is logged; otherwise the call is logged at info
     * level, run, and logged again with the elapsed wall-clock milliseconds. If the dispatcher
     * throws, the exception propagates and the second log line is skipped.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<CFMongoDatabase> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null)
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        logger.info("mongo service method " + methodName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        // The dispatcher picks the overload from how many entries args holds.
        Object invokeObject = invoker.invoke(this, args);
        long endTime = System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        logger.info("mongo service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }

    static {
        // Each registration casts the target, counts the arguments, and switches on that count; a
        // count with no case raises UnsupportedBaseTypeException naming the method. getSvc takes
        // zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getSvc", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            // A null args map counts as zero, so a call with no arguments reaches case 0.
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getSvc();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getSvc", obj);
            }
        });

        // getName: zero arguments only; anything else is refused.
        __InvokeNamedMethodInvocationMap.put("getName", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getName();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getName", obj);
            }
        });

        // getCollectionNames: zero arguments only; a per-call session listing goes through
        // __getCollectionNames.
        __InvokeNamedMethodInvocationMap.put("getCollectionNames", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getCollectionNames();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getCollectionNames", obj);
            }
        });

        // __getCollectionNames: exactly one argument, so the session cannot be left out; it is
        // converted to CFMongoClientSession by Cast._castForInvokeGen.
        __InvokeNamedMethodInvocationMap.put("__getCollectionNames", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    // ArgumentCollection is built from the parameter names and args, and get then
                    // reads each value by name.
                    argColl = new ArgumentCollection(new String[]{"clientSession"}, args);
                    return obj.__getCollectionNames((CFMongoClientSession) Cast._castForInvokeGen(argColl.get("clientSession"), CFMongoClientSession.class));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("__getCollectionNames", obj);
            }
        });

        // getCollectionInfos: zero to four arguments map to the five overloads. query and options
        // go through Cast._Map and the two flags through Cast._boolean; for example, two arguments
        // bind query and nameOnly.
        __InvokeNamedMethodInvocationMap.put("getCollectionInfos", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getCollectionInfos();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"query"}, args);
                    return obj.getCollectionInfos(Cast._Map(argColl.get("query")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"query", "nameOnly"}, args);
                    return obj.getCollectionInfos(Cast._Map(argColl.get("query")), Cast._boolean(argColl.get("nameOnly")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"query", "nameOnly", "authorizedCollections"}, args);
                    return obj.getCollectionInfos(Cast._Map(argColl.get("query")), Cast._boolean(argColl.get("nameOnly")), Cast._boolean(argColl.get("authorizedCollections")));
                case 4:
                    argColl = new ArgumentCollection(new String[]{"query", "nameOnly", "authorizedCollections", "options"}, args);
                    return obj.getCollectionInfos(Cast._Map(argColl.get("query")), Cast._boolean(argColl.get("nameOnly")), Cast._boolean(argColl.get("authorizedCollections")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getCollectionInfos", obj);
            }
        });

        // collection: one argument binds name; two bind name and cs, and that form ignores the
        // bound session.
        __InvokeNamedMethodInvocationMap.put("collection", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"name"}, args);
                    return obj.collection(Cast._String(argColl.get("name")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"name", "cs"}, args);
                    return obj.collection(Cast._String(argColl.get("name")), (CFMongoClientSession) Cast._castForInvokeGen(argColl.get("cs"), CFMongoClientSession.class));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("collection", obj);
            }
        });

        // getCollection: exactly one argument, name, cast to String.
        __InvokeNamedMethodInvocationMap.put("getCollection", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"name"}, args);
                    return obj.getCollection(Cast._String(argColl.get("name")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getCollection", obj);
            }
        });

        // createCollection: one or two arguments; options is cast to a Map and may carry a
        // per-call session.
        __InvokeNamedMethodInvocationMap.put("createCollection", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"name"}, args);
                    return obj.createCollection(Cast._String(argColl.get("name")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"name", "options"}, args);
                    return obj.createCollection(Cast._String(argColl.get("name")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("createCollection", obj);
            }
        });

        // collectionExists: exactly one argument, the collection name, cast to String.
        __InvokeNamedMethodInvocationMap.put("collectionExists", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"collectionName"}, args);
                    return obj.collectionExists(Cast._String(argColl.get("collectionName")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("collectionExists", obj);
            }
        });

        // createView: three or four arguments. pipeline goes through Cast._List and createOptions
        // through Cast._Map; fewer than three are refused.
        __InvokeNamedMethodInvocationMap.put("createView", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 3:
                    argColl = new ArgumentCollection(new String[]{"name", "viewOn", "pipeline"}, args);
                    return obj.createView(Cast._String(argColl.get("name")), Cast._String(argColl.get("viewOn")), Cast._List(argColl.get("pipeline")));
                case 4:
                    argColl = new ArgumentCollection(new String[]{"name", "viewOn", "pipeline", "createOptions"}, args);
                    return obj.createView(Cast._String(argColl.get("name")), Cast._String(argColl.get("viewOn")), Cast._List(argColl.get("pipeline")), Cast._Map(argColl.get("createOptions")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("createView", obj);
            }
        });

        // runCommand: one or two arguments. command and configMap both pass through Cast._Map
        // before the command is converted to BSON.
        __InvokeNamedMethodInvocationMap.put("runCommand", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"command"}, args);
                    return obj.runCommand(Cast._Map(argColl.get("command")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"command", "configMap"}, args);
                    return obj.runCommand(Cast._Map(argColl.get("command")), Cast._Map(argColl.get("configMap")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("runCommand", obj);
            }
        });

        // getMongo: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getMongo", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getMongo();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getMongo", obj);
            }
        });

        // getSiblingDB: exactly one argument, the database name.
        __InvokeNamedMethodInvocationMap.put("getSiblingDB", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"name"}, args);
                    return obj.getSiblingDB(Cast._String(argColl.get("name")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getSiblingDB", obj);
            }
        });

        // adminCommand: one or two arguments, both cast to maps; the command is always sent to the
        // admin database.
        __InvokeNamedMethodInvocationMap.put("adminCommand", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"command"}, args);
                    return obj.adminCommand(Cast._Map(argColl.get("command")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"command", "options"}, args);
                    return obj.adminCommand(Cast._Map(argColl.get("command")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("adminCommand", obj);
            }
        });

        // stats: zero arguments use scale 1; one argument is converted to int by Cast._int.
        __InvokeNamedMethodInvocationMap.put("stats", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.stats();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"scale"}, args);
                    return obj.stats(Cast._int(argColl.get("scale"), false));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("stats", obj);
            }
        });

        // serverBuildInfo: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("serverBuildInfo", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.serverBuildInfo();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("serverBuildInfo", obj);
            }
        });

        // serverCmdLineOpts: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("serverCmdLineOpts", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.serverCmdLineOpts();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("serverCmdLineOpts", obj);
            }
        });

        // hostInfo: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("hostInfo", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.hostInfo();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("hostInfo", obj);
            }
        });

        // isMaster: zero or one argument; fields is cast to a Map.
        __InvokeNamedMethodInvocationMap.put("isMaster", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.isMaster();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"fields"}, args);
                    return obj.isMaster(Cast._Map(argColl.get("fields")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("isMaster", obj);
            }
        });

        // currentOp: operations is passed uncast, because currentOp(Object) decides between a Map
        // filter and a boolean; options still go through Cast._Map.
        __InvokeNamedMethodInvocationMap.put("currentOp", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.currentOp();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"operations"}, args);
                    return obj.currentOp(argColl.get("operations"));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"operations", "options"}, args);
                    return obj.currentOp(argColl.get("operations"), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("currentOp", obj);
            }
        });

        // serverStatus: zero to two arguments; filter and options are both cast to maps.
        __InvokeNamedMethodInvocationMap.put("serverStatus", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.serverStatus();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"filter"}, args);
                    return obj.serverStatus(Cast._Map(argColl.get("filter")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"filter", "options"}, args);
                    return obj.serverStatus(Cast._Map(argColl.get("filter")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("serverStatus", obj);
            }
        });

        // version: zero or one argument; the zero form emits nested monitoring events.
        __InvokeNamedMethodInvocationMap.put("version", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.version();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.version(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("version", obj);
            }
        });

        // createBucket: zero arguments use the default bucket name; one binds a custom name.
        __InvokeNamedMethodInvocationMap.put("createBucket", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.createBucket();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"name"}, args);
                    return obj.createBucket(Cast._String(argColl.get("name")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("createBucket", obj);
            }
        });

        // createUser: one or two arguments. The method removes keys from whatever map Cast._Map
        // hands it.
        __InvokeNamedMethodInvocationMap.put("createUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"user"}, args);
                    return obj.createUser(Cast._Map(argColl.get("user")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"user", "options"}, args);
                    return obj.createUser(Cast._Map(argColl.get("user")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("createUser", obj);
            }
        });

        // changeUserPassword: two or three arguments; user name and password are cast to String.
        __InvokeNamedMethodInvocationMap.put("changeUserPassword", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "password"}, args);
                    return obj.changeUserPassword(Cast._String(argColl.get("userName")), Cast._String(argColl.get("password")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"userName", "password", "options"}, args);
                    return obj.changeUserPassword(Cast._String(argColl.get("userName")), Cast._String(argColl.get("password")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("changeUserPassword", obj);
            }
        });

        // getUser: one or two arguments; the options map carries the show flags and filter.
        __InvokeNamedMethodInvocationMap.put("getUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"userName"}, args);
                    return obj.getUser(Cast._String(argColl.get("userName")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "options"}, args);
                    return obj.getUser(Cast._String(argColl.get("userName")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getUser", obj);
            }
        });

        // getUsers: zero or one argument.
        __InvokeNamedMethodInvocationMap.put("getUsers", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getUsers();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.getUsers(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getUsers", obj);
            }
        });

        // dropUser: one or two arguments.
        __InvokeNamedMethodInvocationMap.put("dropUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"userName"}, args);
                    return obj.dropUser(Cast._String(argColl.get("userName")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "options"}, args);
                    return obj.dropUser(Cast._String(argColl.get("userName")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("dropUser", obj);
            }
        });

        // dropAllUsers: zero or one argument.
        __InvokeNamedMethodInvocationMap.put("dropAllUsers", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.dropAllUsers();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.dropAllUsers(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("dropAllUsers", obj);
            }
        });

        // grantRolesToUser: two or three arguments; roles goes through Cast._List.
        __InvokeNamedMethodInvocationMap.put("grantRolesToUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "roles"}, args);
                    return obj.grantRolesToUser(Cast._String(argColl.get("userName")), Cast._List(argColl.get("roles")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"userName", "roles", "options"}, args);
                    return obj.grantRolesToUser(Cast._String(argColl.get("userName")), Cast._List(argColl.get("roles")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("grantRolesToUser", obj);
            }
        });

        // removeUser: exactly one argument, since the method takes no options.
        __InvokeNamedMethodInvocationMap.put("removeUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"userName"}, args);
                    return obj.removeUser(Cast._String(argColl.get("userName")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("removeUser", obj);
            }
        });

        // revokeRolesFromUser: two or three arguments; roles goes through Cast._List.
        __InvokeNamedMethodInvocationMap.put("revokeRolesFromUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "roles"}, args);
                    return obj.revokeRolesFromUser(Cast._String(argColl.get("userName")), Cast._List(argColl.get("roles")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"userName", "roles", "options"}, args);
                    return obj.revokeRolesFromUser(Cast._String(argColl.get("userName")), Cast._List(argColl.get("roles")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("revokeRolesFromUser", obj);
            }
        });

        // updateUser: two or three arguments; update is cast to a Map, which the method then
        // changes.
        __InvokeNamedMethodInvocationMap.put("updateUser", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"userName", "update"}, args);
                    return obj.updateUser(Cast._String(argColl.get("userName")), Cast._Map(argColl.get("update")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"userName", "update", "options"}, args);
                    return obj.updateUser(Cast._String(argColl.get("userName")), Cast._Map(argColl.get("update")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("updateUser", obj);
            }
        });

        // createRole: one or two arguments; the role map loses its role key during the call.
        __InvokeNamedMethodInvocationMap.put("createRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"role"}, args);
                    return obj.createRole(Cast._Map(argColl.get("role")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"role", "options"}, args);
                    return obj.createRole(Cast._Map(argColl.get("role")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("createRole", obj);
            }
        });

        // dropRole: one or two arguments.
        __InvokeNamedMethodInvocationMap.put("dropRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"roleName"}, args);
                    return obj.dropRole(Cast._String(argColl.get("roleName")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "options"}, args);
                    return obj.dropRole(Cast._String(argColl.get("roleName")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("dropRole", obj);
            }
        });

        // dropAllRoles: zero or one argument.
        __InvokeNamedMethodInvocationMap.put("dropAllRoles", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.dropAllRoles();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.dropAllRoles(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("dropAllRoles", obj);
            }
        });

        // getRole: one or two arguments.
        __InvokeNamedMethodInvocationMap.put("getRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"roleName"}, args);
                    return obj.getRole(Cast._String(argColl.get("roleName")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "options"}, args);
                    return obj.getRole(Cast._String(argColl.get("roleName")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getRole", obj);
            }
        });

        // getRoles: zero or one argument.
        __InvokeNamedMethodInvocationMap.put("getRoles", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getRoles();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.getRoles(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getRoles", obj);
            }
        });

        // grantPrivilegesToRole: two or three arguments; privileges goes through Cast._List.
        __InvokeNamedMethodInvocationMap.put("grantPrivilegesToRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "privileges"}, args);
                    return obj.grantPrivilegesToRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("privileges")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"roleName", "privileges", "options"}, args);
                    return obj.grantPrivilegesToRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("privileges")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("grantPrivilegesToRole", obj);
            }
        });

        // revokePrivilegesFromRole: two or three arguments; privileges goes through Cast._List.
        __InvokeNamedMethodInvocationMap.put("revokePrivilegesFromRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "privileges"}, args);
                    return obj.revokePrivilegesFromRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("privileges")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"roleName", "privileges", "options"}, args);
                    return obj.revokePrivilegesFromRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("privileges")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("revokePrivilegesFromRole", obj);
            }
        });

        // grantRolesToRole: two or three arguments.
        __InvokeNamedMethodInvocationMap.put("grantRolesToRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "roles"}, args);
                    return obj.grantRolesToRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("roles")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"roleName", "roles", "options"}, args);
                    return obj.grantRolesToRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("roles")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("grantRolesToRole", obj);
            }
        });

        // revokeRolesFromRole: two or three arguments.
        __InvokeNamedMethodInvocationMap.put("revokeRolesFromRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "roles"}, args);
                    return obj.revokeRolesFromRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("roles")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"roleName", "roles", "options"}, args);
                    return obj.revokeRolesFromRole(Cast._String(argColl.get("roleName")), Cast._List(argColl.get("roles")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("revokeRolesFromRole", obj);
            }
        });

        // updateRole: two arguments reach the wrapper overload, which emits nested events; three
        // go straight to the full form.
        __InvokeNamedMethodInvocationMap.put("updateRole", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"roleName", "update"}, args);
                    return obj.updateRole(Cast._String(argColl.get("roleName")), Cast._Map(argColl.get("update")));
                case 3:
                    argColl = new ArgumentCollection(new String[]{"roleName", "update", "options"}, args);
                    return obj.updateRole(Cast._String(argColl.get("roleName")), Cast._Map(argColl.get("update")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("updateRole", obj);
            }
        });

        // dropDatabase: zero or one argument.
        __InvokeNamedMethodInvocationMap.put("dropDatabase", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.dropDatabase();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"options"}, args);
                    return obj.dropDatabase(Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("dropDatabase", obj);
            }
        });

        // withReadConcern: exactly one argument, the level name, cast to String.
        __InvokeNamedMethodInvocationMap.put("withReadConcern", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"readConcern"}, args);
                    return obj.withReadConcern(Cast._String(argColl.get("readConcern")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("withReadConcern", obj);
            }
        });

        // withWriteConcern: exactly one map argument.
        __InvokeNamedMethodInvocationMap.put("withWriteConcern", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"wConcernMap"}, args);
                    return obj.withWriteConcern(Cast._Map(argColl.get("wConcernMap")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("withWriteConcern", obj);
            }
        });

        // withReadPreference: exactly one map argument.
        __InvokeNamedMethodInvocationMap.put("withReadPreference", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"prefMap"}, args);
                    return obj.withReadPreference(Cast._Map(argColl.get("prefMap")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("withReadPreference", obj);
            }
        });

        // withSession: one argument converted to CFMongoClientSession; scripts unbind with
        // clearSession.
        __InvokeNamedMethodInvocationMap.put("withSession", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"session"}, args);
                    return obj.withSession((CFMongoClientSession) Cast._castForInvokeGen(argColl.get("session"), CFMongoClientSession.class));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("withSession", obj);
            }
        });

        // clearSession: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("clearSession", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.clearSession();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("clearSession", obj);
            }
        });

        // getSession: zero arguments; returns the bound session or null.
        __InvokeNamedMethodInvocationMap.put("getSession", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getSession();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getSession", obj);
            }
        });

        // getWriteConcern: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getWriteConcern", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getWriteConcern();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getWriteConcern", obj);
            }
        });

        // getReadConcern: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getReadConcern", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getReadConcern();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getReadConcern", obj);
            }
        });

        // getReadPreference: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getReadPreference", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getReadPreference();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getReadPreference", obj);
            }
        });

        // getMetadata: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getMetadata", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getMetadata();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getMetadata", obj);
            }
        });

        // getLabel: zero arguments only.
        __InvokeNamedMethodInvocationMap.put("getLabel", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.getLabel();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getLabel", obj);
            }
        });

        // clone: registered like the rest, but the call always ends in CloneNotSupportedException,
        // which invoke lets propagate.
        __InvokeNamedMethodInvocationMap.put("clone", (target, args) -> {
            CFMongoDatabase obj = (CFMongoDatabase)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.clone();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("clone", obj);
            }
        });
    }
}
