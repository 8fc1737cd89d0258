/*
 * Wraps a MongoDB driver collection for CFML code. Each public method converts CFML structs,
 * arrays and JSON strings into BSON through BsonUtils and into driver option objects through
 * MongoUtils, then calls the driver and returns structs, arrays or cursor wrappers. Calls arrive
 * either directly or through invoke, which looks the method name up in a static table whose
 * helpers pick an overload by argument count. A session can come from a call's options map or from
 * the default session in csDelegate, and the per-call one wins. The with* methods replace the
 * wrapped driver collection in place, so concern and preference changes last for later calls on
 * the same wrapper.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CloudMonitoringUtil;
import coldfusion.nosql.NoSQLQueryDetails;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.nosql.mongo.cursor.CFMongoChangeStreamCursor;
import coldfusion.nosql.mongo.cursor.CFMongoFindIterator;
import coldfusion.nosql.mongo.cursor.CFMongoFindIteratorImpl;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructOrdered;
import coldfusion.server.NoSQLService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFDumpable;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.bulk.BulkWriteUpsert;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DeleteManyModel;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateManyModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.servlet.jsp.PageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Implements CFDumpable, whose getLabel gives the dump label, and NamedInvokable, whose invoke
 * routes CFML method calls through the static dispatch table below.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class CFMongoCollection implements CFDumpable, NamedInvokable {

    /**
     * The driver collection every call goes through. withWriteConcern, withReadPreference and
     * withReadConcern replace it with a reconfigured copy, so their effect lasts for this wrapper.
     * A write or read concern in a per-call options map only builds a temporary copy in
     * getCollection and leaves this field unchanged.
     */
    private MongoCollection collection;
    /**
     * Default session for calls whose options carry none. It is set by the three-argument
     * constructor or withSession and cleared by clearSession. getClientSession prefers a session
     * found in the options map, and find, findOne, drop(), the count methods and the stats
     * commands read this field directly.
     */
    private CFMongoClientSession csDelegate;
    /**
     * Owning database wrapper. Its name goes into the monitoring tags, its service's datasource
     * settings feed the cache key, and it runs the reIndex and collStats commands for this
     * collection.
     */
    private CFMongoDatabase db;
    /**
     * One details object per wrapper that fillNoSQLQueryDetails overwrites on each cached distinct
     * call. It holds the key that both the cache lookup and the cache store use.
     */
    private NoSQLQueryDetails noSQLQueryDetails;
    /**
     * Tags sent with every cloud-monitoring end event. The list starts with service MONGO_DB, and
     * the constructors add the collection namespace and the database name.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service","MONGO_DB");

    /**
     * Builds one driver write model per bulkWrite operation, keyed by the operation name in lower
     * case. Each function receives the struct found under that name and throws a BulkWriteError
     * MongoException when a required key is missing. Options are attached only when the MongoUtils
     * helper returns a non-null object; otherwise the model is built without options.
     */
    private static final Map<String, Function<Map, WriteModel<Object>>> writeModelMap = new HashMap<String, Function<Map, WriteModel<Object>>>() {
        private static final long serialVersionUID = 1L;
        {
            // insertone needs only a document key. Its value goes into the model unconverted, so
            // the collection's codecs encode it, and _bulkWrite later reads it as a Map to collect
            // any _id.
            put("insertone", document -> {
                Object object = document.get("document");
                if (object == null) {
                    throw new MongoException("BulkWriteError", "The operation insertone does not contain document key");
                }
                return new InsertOneModel(object);
            });
            // updateone requires filter and update, each converted with BsonUtils.to. The filter
            // is checked and converted before the update is looked at, so a missing filter is
            // reported first. The whole operation struct is also handed to
            // MongoUtils.getUpdateOptions, and a null result gives the two-argument model.
            put("updateone", document -> {
                Object filterObj = document.get("filter");
                if (filterObj == null) {
                    throw new MongoException("BulkWriteError", "The operation updateone is missing the required attribute filter");
                }
                Bson filter = BsonUtils.to(filterObj);
                Object updateObj = document.get("update");
                if (updateObj == null) {
                    throw new MongoException("BulkWriteError", "The operation updateone is missing the required attribute update");
                }
                Bson update = BsonUtils.to(updateObj);
                CFMongoUpdateOptions updateOptions = MongoUtils.getUpdateOptions(document);
                return updateOptions != null ? new UpdateOneModel(filter, update, updateOptions) : new UpdateOneModel(filter, update);
            });
            // updatemany makes the same checks and conversions as updateone. It builds an
            // UpdateManyModel, so every document matching the filter is updated rather than only
            // the first.
            put("updatemany", document -> {
                Object filterObj = document.get("filter");
                if (filterObj == null) {
                    throw new MongoException("BulkWriteError", "The operation updatemany is missing the required attribute filter");
                }
                Bson filter = BsonUtils.to(filterObj);
                Object updateObj = document.get("update");
                if (updateObj == null) {
                    throw new MongoException("BulkWriteError", "The operation updatemany is missing the required attribute update");
                }
                Bson update = BsonUtils.to(updateObj);
                CFMongoUpdateOptions updateOptions = MongoUtils.getUpdateOptions(document);
                return updateOptions != null ? new UpdateManyModel(filter, update, updateOptions) : new UpdateManyModel(filter, update);
            });
            // deleteone requires only a filter. Delete options are read from the same operation
            // struct, and a null result gives the model without options.
            put("deleteone", document -> {
                Object filterObj = document.get("filter");
                if (filterObj == null) {
                    throw new MongoException("BulkWriteError", "The operation deleteone is missing the required attribute filter");
                }
                Bson filter = BsonUtils.to(filterObj);
                DeleteOptions deleteOptions = MongoUtils.getDeleteOptions(document);
                return deleteOptions != null ? new DeleteOneModel(filter, deleteOptions) : new DeleteOneModel(filter);
            });
            // deletemany applies the same filter check as deleteone but builds a DeleteManyModel,
            // removing every match. For example, {filter:{}} removes every document in the
            // collection.
            put("deletemany", document -> {
                Object filterObj = document.get("filter");
                if (filterObj == null) {
                    throw new MongoException("BulkWriteError", "The operation deletemany is missing the required attribute filter");
                }
                Bson filter = BsonUtils.to(filterObj);
                DeleteOptions deleteOptions = MongoUtils.getDeleteOptions(document);
                return deleteOptions != null ? new DeleteManyModel(filter, deleteOptions) : new DeleteManyModel(filter);
            });
            // replaceone requires filter and replacement. Unlike the insertone document, the
            // replacement is converted with BsonUtils.to before it goes into the model, and
            // replace options come from the same struct.
            put("replaceone", document -> {
                Object filterObj = document.get("filter");
                if (filterObj == null) {
                    throw new MongoException("BulkWriteError", "The operation replaceone is missing the required attribute filter");
                }
                Bson filter = BsonUtils.to(filterObj);
                Object replacementObj = document.get("replacement");
                if (replacementObj == null) {
                    throw new MongoException("BulkWriteError", "The operation replaceone is missing the required attribute replacement");
                }
                Bson replacement = BsonUtils.to(replacementObj);
                ReplaceOptions replaceOptions = MongoUtils.getReplaceOptions(document);
                return replaceOptions != null ? new ReplaceOneModel(filter, replacement, replaceOptions) : new ReplaceOneModel(filter, replacement);
            });
        }
    };
    /**
     * Logger that invoke uses for its start and finish lines at info level.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");

    // Dispatches CFML method calls by name; each entry picks the overload by argument count
    private static InvokeNamedMethodInvocationMap<CFMongoCollection> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();

    static {
        __InvokeNamedMethodInvocationMap.put("getDb",
                (target, args) -> invokeGetDb((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("count",
                (target, args) -> invokeCount((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("countDocuments",
                (target, args) -> invokeCountDocuments((CFMongoCollection) target, args));
        // The internal name __count maps to a helper that takes driver CountOptions and Bson
        // objects instead of CFML values.
        __InvokeNamedMethodInvocationMap.put("__count",
                (target, args) -> invokeCountWithOptions((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("estimatedDocumentCount",
                (target, args) -> invokeEstimatedDocumentCount((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("distinct",
                (target, args) -> invokeDistinct((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("find",
                (target, args) -> invokeFind((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("findOne",
                (target, args) -> invokeFindOne((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("aggregate",
                (target, args) -> invokeAggregate((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("watch",
                (target, args) -> invokeWatch((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("mapReduce",
                (target, args) -> invokeMapReduce((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("insertOne",
                (target, args) -> invokeInsertOne((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("insertMany",
                (target, args) -> invokeInsertMany((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("insert",
                (target, args) -> invokeInsert((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("deleteOne",
                (target, args) -> invokeDeleteOne((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("deleteMany",
                (target, args) -> invokeDeleteMany((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("updateOne",
                (target, args) -> invokeUpdateOne((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("updateMany",
                (target, args) -> invokeUpdateMany((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("update",
                (target, args) -> invokeUpdate((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("replaceOne",
                (target, args) -> invokeReplaceOne((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("bulkWrite",
                (target, args) -> invokeBulkWrite((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("renameCollection",
                (target, args) -> invokeRenameCollection((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("findOneAndDelete",
                (target, args) -> invokeFindOneAndDelete((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("findOneAndReplace",
                (target, args) -> invokeFindOneAndReplace((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("findOneAndUpdate",
                (target, args) -> invokeFindOneAndUpdate((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("drop",
                (target, args) -> invokeDrop((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("createIndex",
                (target, args) -> invokeCreateIndex((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("createIndexes",
                (target, args) -> invokeCreateIndexes((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getIndexes",
                (target, args) -> invokeGetIndexes((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("dropIndex",
                (target, args) -> invokeDropIndex((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("dropIndexes",
                (target, args) -> invokeDropIndexes((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("reIndex",
                (target, args) -> invokeReIndex((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("withWriteConcern",
                (target, args) -> invokeWithWriteConcern((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("withReadPreference",
                (target, args) -> invokeWithReadPreference((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("withReadConcern",
                (target, args) -> invokeWithReadConcern((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("withSession",
                (target, args) -> invokeWithSession((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("clearSession",
                (target, args) -> invokeClearSession((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getSession",
                (target, args) -> invokeGetSession((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getName",
                (target, args) -> invokeGetName((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getMetadata",
                (target, args) -> invokeGetMetadata((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("stats",
                (target, args) -> invokeStats((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("latencyStats",
                (target, args) -> invokeLatencyStats((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("isCapped",
                (target, args) -> invokeIsCapped((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("storageSize",
                (target, args) -> invokeStorageSize((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("totalIndexSize",
                (target, args) -> invokeTotalIndexSize((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("totalSize",
                (target, args) -> invokeTotalSize((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("dataSize",
                (target, args) -> invokeDataSize((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("avgObjSize",
                (target, args) -> invokeAvgObjSize((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("max",
                (target, args) -> invokeMax((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("indexSizes",
                (target, args) -> invokeIndexSizes((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getWriteConcern",
                (target, args) -> invokeGetWriteConcern((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getReadConcern",
                (target, args) -> invokeGetReadConcern((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getReadPreference",
                (target, args) -> invokeGetReadPreference((CFMongoCollection) target, args));
        __InvokeNamedMethodInvocationMap.put("getLabel",
                (target, args) -> invokeGetLabel((CFMongoCollection) target, args));
    }


    /**
     * Tags the monitoring list with the full namespace, so database shop and collection orders
     * give shop.orders, and with the database name. No session is set, so calls run outside a
     * session unless their options supply one.
     */
    public CFMongoCollection(CFMongoDatabase db, MongoCollection collection) {
        this.db = db;
        this.collection = collection;
        noSQLQueryDetails = new NoSQLQueryDetails();
        tagAttributeList.addTagAttribute("collection", collection.getNamespace().getFullName());
        tagAttributeList.addTagAttribute("db", db.getName());
    }

    /**
     * Runs the two-argument constructor first and then makes cs the default session for later
     * calls.
     */
    public CFMongoCollection(CFMongoDatabase db, MongoCollection collection, CFMongoClientSession cs) {
        this(db, collection);
        csDelegate = cs;
        tagAttributeList.addTagAttribute("collection", collection.getNamespace());
        tagAttributeList.addTagAttribute("db", db.getName());
    }

    public CFMongoDatabase getDb() {
        return db;
    }

    /**
     * Counts every document, inside the default session when one is set. Unlike countDocuments,
     * its end event carries only the tags, with no read label.
     */
    public long count() {
        RequestMonitorEventProcessor.onFunctionStart("count", true);
        long res = csDelegate == null ? collection.countDocuments() : collection.countDocuments(csDelegate.getClientSession());
        CloudMonitoringUtil.onCloudFunctionEnd("count", tagAttributeList);
        return res;
    }

    /**
     * Delegates to __countDocuments with no options map, so the only session that can apply is
     * csDelegate.
     */
    public long count(Object query) {
        RequestMonitorEventProcessor.onFunctionStart("count", true);
        long res = __countDocuments(query, null);
        CloudMonitoringUtil.onCloudFunctionEnd("count", tagAttributeList);
        return res;
    }

    /**
     * Same path as count(query), but the options map can carry a session and count options for
     * __countDocuments to split out.
     */
    public long count(Object query, Map countOptionsMap) {
        RequestMonitorEventProcessor.onFunctionStart("count", true);
        long res = __countDocuments(query, countOptionsMap);
        CloudMonitoringUtil.onCloudFunctionEnd("count", tagAttributeList);
        return res;
    }

    /**
     * Same work as count(), but the end event is labelled as a read.
     */
    public long countDocuments() {
        RequestMonitorEventProcessor.onFunctionStart("countDocuments", true);
        long res = csDelegate == null ? collection.countDocuments() : collection.countDocuments(csDelegate.getClientSession());
        CloudMonitoringUtil.onCloudFunctionEnd("countDocuments", "read", null, tagAttributeList);
        return res;
    }

    /**
     * Passes a null options map, so the call still produces the start event and the read-labelled
     * end event of the two-argument form.
     */
    public long countDocuments(Object query) {
        return countDocuments(query, null);
    }

    /**
     * Shares __countDocuments with count and differs only in the labels sent to monitoring.
     */
    public long countDocuments(Object query, Map countOptionsMap) {
        RequestMonitorEventProcessor.onFunctionStart("countDocuments", true);
        long res = __countDocuments(query, countOptionsMap);
        CloudMonitoringUtil.onCloudFunctionEnd("countDocuments", "read", null, tagAttributeList);
        return res;
    }

    /**
     * Shared counting path. It takes a session from the options map or falls back to csDelegate,
     * converts the query with BsonUtils.to, and picks one of four driver overloads by whether a
     * session and count options exist.
     */
    private long __countDocuments(Object query, Map countOptionsMap) {
        CFMongoClientSession clientSession = MongoUtils.getSession(countOptionsMap);
        CountOptions countOptions = null;
        // && binds before ||, so count options are built when there is no session, or when the map
        // holds more than one entry. For example, a map holding only the session entry (size 1)
        // skips option building, while that entry plus one more (size 2) builds them.
        if (clientSession != null && countOptionsMap.size() > 1 || clientSession == null) {
            countOptions = MongoUtils.getCountOptions(countOptionsMap);
        }
        Bson queryFilter = BsonUtils.to(query);
        // A session found in the options map wins over the default session. Only when the map
        // gives none does csDelegate apply.
        clientSession = clientSession == null ? csDelegate : clientSession;
        if (clientSession != null) {
            if (countOptions != null) {
                return collection.countDocuments(clientSession.getClientSession(), queryFilter, countOptions);
            } else {
                return collection.countDocuments(clientSession.getClientSession(), queryFilter);
            }
        } else {
            if (countOptions != null) {
                return collection.countDocuments(queryFilter, countOptions);
            } else {
                return collection.countDocuments(queryFilter);
            }
        }
    }

    /**
     * Counts with driver objects supplied directly; invoke reaches it under the name __count. Only
     * csDelegate is consulted for a session, and a null countOptions selects the driver overload
     * without options.
     */
    public long __count(CountOptions countOptions, Bson queryFilter) {
        CFMongoClientSession clientSession = csDelegate;
        if (clientSession != null) {
            if (countOptions != null) {
                return collection.countDocuments(clientSession.getClientSession(), queryFilter, countOptions);
            } else {
                return collection.countDocuments(clientSession.getClientSession(), queryFilter);
            }
        } else {
            if (countOptions != null) {
                return collection.countDocuments(queryFilter, countOptions);
            } else {
                return collection.countDocuments(queryFilter);
            }
        }
    }

    /**
     * Passes null, so the driver's no-argument overload runs unless MongoUtils builds options from
     * a null map.
     */
    public long estimatedDocumentCount() {
        return estimatedDocumentCount(null);
    }

    /**
     * Sends no session, only the options MongoUtils builds from the map. When that returns null,
     * the driver's no-argument overload runs instead. The count is the server's estimate, not the
     * result of matching a filter.
     */
    public long estimatedDocumentCount(Map optionsMap) {
        RequestMonitorEventProcessor.onFunctionStart("estimatedDocumentCount", true);
        EstimatedDocumentCountOptions options = MongoUtils.getEstimatedCountOptions(optionsMap);
        long res = 0;
        if (options != null)
            res = collection.estimatedDocumentCount(options);
        else
            res = collection.estimatedDocumentCount();
        CloudMonitoringUtil.onCloudFunctionEnd("estimatedDocumentCount", "read",null, tagAttributeList);
        return res;
    }

    /**
     * One details object is kept per collection wrapper and refilled on every cached call. The key
     * reflects the collection's namespace, the field, the query and the options of the call being
     * made. A handle made from a connection string has no datasource settings, so no name or type.
     */
    private void fillNoSQLQueryDetails(Map<?, ?> options, String field, Object query) {
        // Recreates the details object if the field is null, so the setters below always have a
        // target.
        if (noSQLQueryDetails == null) {
            noSQLQueryDetails = new NoSQLQueryDetails();
        }

        Map dataSourceSettings = getDb().getSvc().getDataSourceSettings();
        noSQLQueryDetails.setDsnName(dataSourceSettings == null ? null : (String) dataSourceSettings.get("NAME"));
        noSQLQueryDetails.setDbType(dataSourceSettings == null ? null : (String) dataSourceSettings.get("TYPE"));
        // The cache id is taken straight from the options. It is also passed separately to
        // setCachedQuery by the caller.
        noSQLQueryDetails.setCacheId((String) options.get("cacheId"));
        // The options are copied before namespace, field and query are added, so the caller's map
        // is not changed. An option that happens to be named namespace, field or query is
        // overwritten in the copy.
        Map parameters = new HashMap(options);
        parameters.put("namespace", collection.getNamespace().getFullName());
        parameters.put("field", field);
        parameters.put("query", query);
        noSQLQueryDetails.setParameterObj(parameters);
        // The hash must be computed last, after the DSN name, type, cache id and the parameters
        // are set. It is the key used for both the cache lookup and the cache store.
        noSQLQueryDetails.setHashCode();
    }

    /**
     * Decides whether a distinct call goes through the query cache. cachedAfter must be a Date
     * already in the past, and any non-null cachedWithin turns caching on by itself. For example,
     * cachedAfter one hour ago gives true, while cachedAfter one hour ahead gives false unless
     * cachedWithin is also present. A cachedAfter that is not a Date fails the cast.
     */
    private boolean toBeCached(Map<?, ?> options) {
        boolean toBeCached = false;
        if (options.get("cachedAfter") != null) {
            //Check if the cachedAfter time is less than current time
            if (System.currentTimeMillis() > ((Date) options.get("cachedAfter")).getTime()) {
                toBeCached = true;
            }
        }
        if (options.get("cachedWithin") != null) {
            toBeCached = true;
        }
        return toBeCached;
    }

    /**
     * Passes a null query, which getDistinctIterable turns into the filterless driver call.
     */
    public Array distinct(String field) {
        return distinct(field, null);
    }

    /**
     * With no options map the default session applies and nothing is cached. Both this method and
     * _distinct send a distinct end event.
     */
    public Array distinct(String field, Object query) {
        RequestMonitorEventProcessor.onFunctionStart("distinct", true);
        Array res = _distinct(field, query, null);
        CloudMonitoringUtil.onCloudFunctionEnd("distinct", "read", null,tagAttributeList);
        return res;
    }

    /**
     * When options hold cachedAfter or cachedWithin, the result is looked up by the key
     * fillNoSQLQueryDetails builds, and MongoDB is queried only on a miss; the fresh Array is then
     * stored under the same key. Otherwise the query runs directly. The options map is read before
     * any check, so this overload expects a map rather than null.
     */
    public Array distinct(String field, Object query, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("distinct", true);
        if (toBeCached(options)) {
            fillNoSQLQueryDetails(options, field, query);
            Long cachedWithin = null;
            if (options.get("cachedWithin") != null) {
                // cachedWithin is a Double count of days turned into milliseconds. For example,
                // 0.5 becomes 0.5*24*60*60*1000 = 43,200,000 ms, and 0.25 becomes 21,600,000 ms. A
                // value of another boxed type fails the Double cast.
                cachedWithin = (new Double(((Double) options.get("cachedWithin")) * 24 * 60 * 60 * 1000)).longValue();
            }
            NoSQLService noSQLService = ServiceFactory.getNoSQLService(true);
            // A null result from getCachedQuery counts as a miss. cacheRegion may be absent, which
            // leaves it null for the service.
            Object results = noSQLService.getCachedQuery(noSQLQueryDetails, (String) options.get("cacheRegion"), cachedWithin);
            if (results == null) {
                results = _distinct(field, query, options);
                // The store uses the hash just computed, and passes a flag that is true when
                // cachedAfter was given, along with the cache id and region.
                noSQLService.setCachedQuery(noSQLQueryDetails, noSQLQueryDetails.getHashCode(), results, cachedWithin,
                        (options.get("cachedAfter") != null), (String) options.get("cacheId"), (String) options.get("cacheRegion"));
            }
            // The cached object is cast back to Array, which is what _distinct stores.
            return (Array) results;
        } else {
            return _distinct(field, query, options);
        }
    }

    /**
     * Runs the distinct query and copies every value into a new Array in the order the cursor
     * yields them. Options that are present and non-empty are applied by MongoUtils before the
     * values are unwrapped.
     */
    private Array _distinct(String field, Object query, Map<?, ?> options) {
        DistinctIterable<SimpleReference> itr = getDistinctIterable(field, query, options);
        MongoIterable<Object> distinct;
        if (options == null || options.size() == 0) {
            // Each element is unwrapped with get(), so the Array holds plain values. A BSON null
            // arrives as a null reference, without the codec.
            distinct = itr.map(reference -> reference == null ? null : reference.get());
        } else {
            distinct = MongoUtils.getDistinctIterable(options, itr)
                    .map(reference -> reference == null ? null : reference.get());
        }
        //Fill Distinct values to array
        Array array = new Array(1);
        // Drains the whole driver cursor here, so the full set of distinct values is held in
        // memory before the method returns.
        distinct.iterator().forEachRemaining(array::add);
        CloudMonitoringUtil.onCloudFunctionEnd("distinct", "read", null, tagAttributeList);
        return array;
    }

    /**
     * Chooses among four driver overloads by whether a filter was given and whether a session
     * comes from the options or csDelegate. Values are decoded as SimpleReference wrappers, which
     * _distinct unwraps.
     */
    private DistinctIterable<SimpleReference> getDistinctIterable(String field, Object query, Map<?, ?> options) {
        // A null query means no filter at all, so every document counts toward the distinct
        // values.
        Bson filter = query != null ? BsonUtils.to(query) : null;
        ClientSession cs;
        if ((cs = getClientSession(options)) == null) {
            if (filter == null) {
                return collection.distinct(field, SimpleReference.class);
            } else {
                return collection.distinct(field, filter, SimpleReference.class);
            }
        } else {
            if (filter == null) {
                return collection.distinct(cs, field, SimpleReference.class);
            } else {
                return collection.distinct(cs, field, filter, SimpleReference.class);
            }
        }
    }


    /**
     * Finds all documents, inside csDelegate when it is set. The returned wrapper holds a driver
     * FindIterable, which sends no query until it is iterated, so the end event is recorded before
     * any document is fetched.
     */
    public CFMongoFindIterator<Map> find() {
        RequestMonitorEventProcessor.onFunctionStart("find", true);
        CFMongoFindIterator<Map> res = _find();
        CloudMonitoringUtil.onCloudFunctionEnd("find", "read", null,tagAttributeList);
        return res;
    }

    /**
     * The query struct is converted to BSON in _find before the iterator is built.
     */
    public CFMongoFindIterator<Map> find(Map<?, ?> query) {
        RequestMonitorEventProcessor.onFunctionStart("find", true);
        CFMongoFindIterator<Map> res = _find(query);
        CloudMonitoringUtil.onCloudFunctionEnd("find", "read", null,tagAttributeList);
        return res;
    }

    /**
     * The projection is applied on the returned iterator after the filter; for example, {name:1}
     * keeps name and the server's default _id in each document.
     */
    public CFMongoFindIterator<Map> find(Map<?, ?> query, Map<?, ?> projection) {
        RequestMonitorEventProcessor.onFunctionStart("find", true);
        CFMongoFindIterator<Map> res = _find(query).projection(projection);
        CloudMonitoringUtil.onCloudFunctionEnd("find", tagAttributeList);
        return res;
    }

    /**
     * Builds the unfiltered iterator and decodes documents as CFMongoDatabase.DOCUMENT_CLASS. Only
     * csDelegate can supply a session here, since find takes no options map.
     */
    private CFMongoFindIterator<Map> _find() {
        FindIterable<Map> findIterator = csDelegate != null ? collection.find(csDelegate.getClientSession(), CFMongoDatabase.DOCUMENT_CLASS) : collection.find(CFMongoDatabase.DOCUMENT_CLASS);
        return new CFMongoFindIteratorImpl<>(this, findIterator);
    }

    /**
     * Converts the query to a BsonDocument and also hands that filter to the iterator wrapper,
     * next to the driver iterable built from it.
     */
    @SuppressWarnings("unchecked")
    private CFMongoFindIterator<Map> _find(Map<?, ?> query) {
        BsonDocument filter = BsonUtils.to(query);

        FindIterable<Map> findIterator = csDelegate != null ? collection.find(csDelegate.getClientSession(), filter, CFMongoDatabase.DOCUMENT_CLASS) : collection.find(filter, CFMongoDatabase.DOCUMENT_CLASS);
        return new CFMongoFindIteratorImpl<>(this, findIterator, filter);
    }

    /**
     * Reuses the find path with a limit of 1 and returns the first document the wrapper yields.
     */
    public Map findOne() {
        RequestMonitorEventProcessor.onFunctionStart("findOne", true);
        Map res = _find().limit(1).first();
        CloudMonitoringUtil.onCloudFunctionEnd("findOne", tagAttributeList);
        return res;
    }

    /**
     * The filter narrows the search before the limit of 1 is applied, so the first match in server
     * order is returned.
     */
    public Map findOne(Map<?, ?> query) {
        RequestMonitorEventProcessor.onFunctionStart("findOne", true);
        Map res = _find(query).limit(1).first();
        CloudMonitoringUtil.onCloudFunctionEnd("findOne", tagAttributeList);
        return res;
    }

    /**
     * Projection is set before the limit, and both apply to the single document returned.
     */
    public Map findOne(Map<?, ?> query, Map<?, ?> projection) {
        RequestMonitorEventProcessor.onFunctionStart("findOne", true);
        Map res = _find(query).projection(projection).limit(1).first();
        CloudMonitoringUtil.onCloudFunctionEnd("findOne", tagAttributeList);
        return res;
    }

    /**
     * Passes null options, so no session beyond csDelegate and no per-call concern applies.
     */
    public Array aggregate(List<?> pipeline) {
        return aggregate(pipeline, null);
    }

    /**
     * Turns the CFML pipeline into BSON stages through MongoUtils.getPipeline and runs it. Without
     * a session, the collection copy can carry both the write and read concerns from the options;
     * inside a session only the read concern is applied. MongoUtils then applies the remaining
     * options before every result is drained into an Array.
     */
    public Array aggregate(List<?> pipeline, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("aggregate", true);
        List<? extends Bson> mongoPipeline = MongoUtils.getPipeline(pipeline);
        ClientSession cs;
        AggregateIterable itr;
        if ((cs = getClientSession(options)) == null) {
            // The session is known to be null here, so getCollection may apply a write concern
            // from the options; true asks it to apply a read concern as well.
            itr = getCollection(options, cs, true).aggregate(mongoPipeline, CFMongoDatabase.DOCUMENT_CLASS);
        } else {
            // With a session, only the options' read concern is applied to the base collection,
            // and the session goes to the driver call.
            itr = getCollection(options, collection).aggregate(cs, mongoPipeline, CFMongoDatabase.DOCUMENT_CLASS);
        }
        // MongoUtils may return a reconfigured iterable, so the result is reassigned before it is
        // iterated.
        itr = MongoUtils.getAggregateIterable(options, itr);
        Array array = new Array(1);
        itr.iterator().forEachRemaining(array::add);
        CloudMonitoringUtil.onCloudFunctionEnd("aggregate", "read", null, tagAttributeList);
        return array;
    }

    /**
     * Watches every change on the collection with no pipeline and no options.
     */
    public CFMongoChangeStreamCursor watch() {
        return watch(null, null);
    }

    public CFMongoChangeStreamCursor watch(List<?> pipeline) {
        return watch(pipeline, null);
    }

    /**
     * Opens a change stream on this collection, with or without a pipeline, with concerns applied
     * as in aggregate, and returns a cursor wrapper. The stream is configured here, and reading it
     * is left to the cursor.
     */
    public CFMongoChangeStreamCursor watch(List<?> pipeline, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("watch", true);
        // A null pipeline stays null so that the driver overloads without stages are selected,
        // rather than becoming an empty stage list.
        List<? extends Bson> mongoPipeline = pipeline == null ? null : MongoUtils.getPipeline(pipeline);
        ClientSession cs;
        ChangeStreamIterable itr;
        if ((cs = getClientSession(options)) == null) {
            if (mongoPipeline == null) {
                itr = getCollection(options, cs, true).watch(CFMongoDatabase.DOCUMENT_CLASS);
            } else {
                itr = getCollection(options, cs, true).watch(mongoPipeline, CFMongoDatabase.DOCUMENT_CLASS);
            }
        } else {
            if (mongoPipeline == null) {
                itr = getCollection(options, collection).watch(cs, CFMongoDatabase.DOCUMENT_CLASS);
            } else {
                itr = getCollection(options, collection).watch(cs, mongoPipeline, CFMongoDatabase.DOCUMENT_CLASS);
            }
        }
        // Options are applied by MongoUtils after the session and pipeline choice, and the
        // reconfigured iterable is what the cursor wraps.
        itr = MongoUtils.getChangeStreamIterable(options, itr);
        CFMongoChangeStreamCursor cursor = new CFMongoChangeStreamCursor(itr);
        CloudMonitoringUtil.onCloudFunctionEnd("watch", tagAttributeList);
        return cursor;
    }

    /**
     * Runs the map-reduce with no options, so results come back inline and only csDelegate can
     * supply a session.
     */
    public Array mapReduce(String mapFunc, String reduceFunc) {
        return mapReduce(mapFunc, reduceFunc, null);
    }

    /**
     * Runs a map-reduce job from JavaScript source strings. Without a session the options' write
     * concern may apply; with one, only the options' read concern is applied to the base
     * collection. All output documents are drained into an Array.
     */
    public Array mapReduce(String mapFunc, String reduceFunc, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("mapReduce", true);
        ClientSession cs;
        MapReduceIterable itr;
        if ((cs = getClientSession(options)) == null) {
            itr = getCollection(options, cs).mapReduce(mapFunc, reduceFunc, CFMongoDatabase.DOCUMENT_CLASS);
        } else {
            itr = getCollection(options, collection).mapReduce(cs, mapFunc, reduceFunc, CFMongoDatabase.DOCUMENT_CLASS);
        }
        // MongoUtils applies options before the output collection name is set from out.
        itr = MongoUtils.getMapReduceIterable(options, itr);
        Array array = new Array(1);
        // The output collection name from "out" must be set before iterator() runs the job; with
        // no output collection the results come back inline.
        if (options != null && options.containsKey("out")) {
            itr.collectionName((String) options.get("out"));
        }
        itr.iterator().forEachRemaining(array::add);
        CloudMonitoringUtil.onCloudFunctionEnd("mapReduce", "read", null, tagAttributeList);
        return array;
    }

    /**
     * Passes null options, so the insert uses the default session and the collection's own write
     * concern.
     */
    public Map insertOne(Object document) {
        return insertOne(document, null);
    }

    /**
     * A JSON string is parsed into a Document here, so insert receives a map rather than a string.
     * The result struct is the one insert builds.
     */
    public Map insertOne(Object document, Map<?, ?> insertOptions) {
        RequestMonitorEventProcessor.onFunctionStart("insertOne", true);
        if (document instanceof String) {
            document = Document.parse((String) document);
        }
        Map res = insert(document, insertOptions);
        CloudMonitoringUtil.onCloudFunctionEnd("insertOne", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Same as insertMany with null options.
     */
    public Map insertMany(Object document) {
        return insertMany(document, null);
    }

    /**
     * Same path as insert. A List argument inserts each element as its own document, and anything
     * else is inserted as a single document.
     */
    public Map insertMany(Object document, Map<?, ?> insertOptions) {
        RequestMonitorEventProcessor.onFunctionStart("insertMany", true);
        Map res = insert(document, insertOptions);
        CloudMonitoringUtil.onCloudFunctionEnd("insertMany", tagAttributeList);
        return res;
    }

    public Map insert(Object document) {
        return insert(document, null);
    }

    /**
     * Sends single and multiple inserts through _bulkWrite, so the options map is read by
     * MongoUtils.getBulkWriteOptions, getClientSession and getCollection as in bulkWrite. The
     * struct has acknowledged, insertedCount only when the write was acknowledged, and insertedIds
     * when the bulk helper returns a non-null list.
     */
    public Map insert(Object document, Map<?, ?> insertOptions) {
        RequestMonitorEventProcessor.onFunctionStart("insert", true);
        if (document instanceof String) {
            // A string is converted with BsonUtils.to before the List check, and the resulting
            // value decides which branch follows.
            document = BsonUtils.to((String) document);
        }
        List<InsertOneModel<Object>> requests;
        if (document instanceof List) {
            // Each list element becomes one InsertOneModel; for example, three structs give three
            // insert requests sent in one bulk write.
            requests = ((List<Object>) document).stream().map(obj -> new InsertOneModel<>(obj)).collect(Collectors.toList());
        } else {
            // A single document is wrapped in a one-element list so the bulk path serves both
            // forms.
            requests = Collections.singletonList(new InsertOneModel<>(document));
        }
        CFBulkWriteResult cfwriteResult = _bulkWrite(requests, insertOptions);
        BulkWriteResult writeResult = cfwriteResult.getResult();
        Struct struct = new Struct();
        struct.put("acknowledged", writeResult.wasAcknowledged());
        if (writeResult.wasAcknowledged()) {
            struct.put("insertedCount", writeResult.getInsertedCount());
        }
        // insertedIds is added only when the bulk helper returns a non-null list; it lists the _id
        // values found on the documents before the write.
        List<Object> insertedIds = cfwriteResult.getInsertedIds();
        if (insertedIds != null) {
            struct.put("insertedIds", insertedIds);
        }
        CloudMonitoringUtil.onCloudFunctionEnd("insert", "write", null, tagAttributeList);
        return struct;
    }

    /**
     * The filter parameter is named Filter, and the invoke helper asks for the argument under that
     * same name.
     */
    public Struct deleteOne(Object Filter) {
        return deleteOne(Filter, null);
    }

    /**
     * Deletes at most one matching document. A write concern from the options applies only when no
     * session is in use. deletedCount is read only for an acknowledged write, because the driver
     * gives no count for an unacknowledged one.
     */
    public Struct deleteOne(Object Filter, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("deleteOne", true);
        Bson filter = BsonUtils.to(Filter);
        DeleteOptions deleteOptions = MongoUtils.getDeleteOptions(options);
        ClientSession cs;
        DeleteResult deleteResult;
        if ((cs = getClientSession(options)) == null) {
            if (deleteOptions == null) {
                deleteResult = getCollection(options, cs).deleteOne(filter);
            } else {
                deleteResult = getCollection(options, cs).deleteOne(filter, deleteOptions);
            }
        } else {
            // Inside a session the base collection is used as is, so a per-call write concern in
            // the options is not applied.
            if (deleteOptions == null) {
                deleteResult = collection.deleteOne(cs, filter);
            } else {
                deleteResult = collection.deleteOne(cs, filter, deleteOptions);
            }
        }
        Struct struct = new Struct();
        struct.put("acknowledged", deleteResult.wasAcknowledged());
        if (deleteResult.wasAcknowledged()) {
            struct.put("deletedCount", deleteResult.getDeletedCount());
        }
        CloudMonitoringUtil.onCloudFunctionEnd("deleteOne", "delete", null, tagAttributeList);
        return struct;
    }

    /**
     * Same as deleteMany with null options.
     */
    public Map deleteMany(Object Filter) {
        return deleteMany(Filter, null);
    }

    /**
     * Same as deleteOne but removes every match. For example, filter {} with an acknowledged write
     * reports the number of documents removed as deletedCount.
     */
    public Map deleteMany(Object Filter, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("deleteMany", true);
        Bson filter = BsonUtils.to(Filter);
        DeleteOptions deleteOptions = MongoUtils.getDeleteOptions(options);
        ClientSession cs;
        DeleteResult deleteResult;
        if ((cs = getClientSession(options)) == null) {
            if (deleteOptions == null) {
                deleteResult = getCollection(options, cs).deleteMany(filter);
            } else {
                deleteResult = getCollection(options, cs).deleteMany(filter, deleteOptions);
            }
        } else {
            if (deleteOptions == null) {
                deleteResult = collection.deleteMany(cs, filter);
            } else {
                deleteResult = collection.deleteMany(cs, filter, deleteOptions);
            }
        }
        Struct struct = new Struct();
        struct.put("acknowledged", deleteResult.wasAcknowledged());
        if (deleteResult.wasAcknowledged()) {
            struct.put("deletedCount", deleteResult.getDeletedCount());
        }
        CloudMonitoringUtil.onCloudFunctionEnd("deleteMany", "delete", null, tagAttributeList);
        return struct;
    }

    /**
     * multiState 2 selects the single-document update in _update, unless the options report
     * isMulti.
     */
    public Map updateOne(Object filter, Object update) {
        RequestMonitorEventProcessor.onFunctionStart("updateOne", true);
        Map res = _update(filter, update, null, 2);
        CloudMonitoringUtil.onCloudFunctionEnd("updateOne", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Options are passed on to _update, which reads update options and the session from them.
     */
    public Map updateOne(Object filter, Object update, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("updateOne", true);
        Map res = _update(filter, update, options, 2);
        CloudMonitoringUtil.onCloudFunctionEnd("updateOne", "write", null,tagAttributeList);
        return res;
    }

    /**
     * multiState 1 always selects updateMany, whatever the options say.
     */
    public Map updateMany(Object filter, Object update) {
        RequestMonitorEventProcessor.onFunctionStart("updateMany", true);
        Map res = _update(filter, update, null, 1);
        CloudMonitoringUtil.onCloudFunctionEnd("updateMany", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Same as the two-argument form, with options that can carry update options, a session and a
     * write concern.
     */
    public Map updateMany(Object filter, Object update, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("updateMany", true);
        Map res = _update(filter, update, options, 1);
        CloudMonitoringUtil.onCloudFunctionEnd("updateMany", "write", null,tagAttributeList);
        return res;
    }

    /**
     * multiState 3 updates one document unless the update options report isMulti, in which case
     * updateMany runs.
     */
    public Map update(Object query, Object update) {
        RequestMonitorEventProcessor.onFunctionStart("update", true);
        Map res = _update(query, update, null, 3);
        CloudMonitoringUtil.onCloudFunctionEnd("update", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Options decide both the single-or-many choice and the session for this call.
     */
    public Map update(Object query, Object update, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("update", true);
        Map res = _update(query, update, options, 3);
        CloudMonitoringUtil.onCloudFunctionEnd("update", "write", null,tagAttributeList);
        return res;
    }

    /**
     * multiState 4 selects replacement, so the second argument is a whole document rather than
     * update operators.
     */
    public Map replaceOne(Object filter, Object replacement) {
        RequestMonitorEventProcessor.onFunctionStart("replaceOne", true);
        Map res = _update(filter, replacement, null, 4);
        CloudMonitoringUtil.onCloudFunctionEnd("replaceOne", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Replace options are built from the same map as the session and write concern.
     */
    public Map replaceOne(Object filter, Object replacement, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("replaceOne", true);
        Map res = _update(filter, replacement, options, 4);
        CloudMonitoringUtil.onCloudFunctionEnd("replaceOne", "write", null,tagAttributeList);
        return res;
    }

    /**
     * Dispatches on multiState: 4 replaces, 1 or an isMulti option updates many, and anything else
     * updates one. The update value may become a List of stages, which is a pipeline update, or a
     * single Bson, and the matching overload is chosen. Counts and upsertedId are added only for
     * an acknowledged write, and upsertedId only when an upsert inserted a document.
     */
    private Map _update(Object filter, Object toUpdate, Map<?, ?> options, int multiState) {
        Bson bsonFilter = BsonUtils.to(filter);
        CFMongoUpdateOptions updateOptions = MongoUtils.getUpdateOptions(options);
        UpdateResult updateResult;
        ClientSession cs = getClientSession(options);
        // The replacement branch uses ReplaceOptions from the same map; the update options built
        // above play no part in it.
        if (multiState == 4) {
            Bson bsonToUpdate = BsonUtils.to(toUpdate);
            updateResult = _replaceOne(bsonFilter, bsonToUpdate, options, MongoUtils.getReplaceOptions(options), cs);
        }
        else if (multiState == 1 || (updateOptions != null && updateOptions.isMulti())) {
            // toBsonListorBson returns either a List of stages or one Bson, and the instanceof
            // check picks the overload to match.
            Object bsonToUpdate = BsonUtils.toBsonListorBson(toUpdate);
            if (bsonToUpdate instanceof List) {
                updateResult = _updateMany(bsonFilter, (List<? extends Bson>) bsonToUpdate, options, updateOptions, cs);

            } else {
                updateResult = _updateMany(bsonFilter, (Bson) bsonToUpdate, options, updateOptions, cs);
            }
        } else {
            Object bsonToUpdate = BsonUtils.toBsonListorBson(toUpdate);
            if (bsonToUpdate instanceof List) {
                updateResult = _updateOne(bsonFilter, (List<? extends Bson>) bsonToUpdate, options, updateOptions, cs);
            } else {
                updateResult = _updateOne(bsonFilter, (Bson) bsonToUpdate, options, updateOptions, cs);
            }
        }
        Struct struct = new Struct();
        struct.put("acknowledged", updateResult.wasAcknowledged());
        if (updateResult.wasAcknowledged()) {
            struct.put("matchedCount", updateResult.getMatchedCount());
            struct.put("modifiedCount", updateResult.getModifiedCount());
            BsonValue upsertedId = updateResult.getUpsertedId();
            if (upsertedId != null) {
                // BsonUtils.getValue turns the BSON id into a plain value that CFML code can use.
                struct.put("upsertedId", BsonUtils.getValue(upsertedId));
            }
        }
        return struct;
    }

    /**
     * Without a session, getCollection may apply a write concern from the options but no read
     * concern. With one, the base collection is used together with the session.
     */
    private UpdateResult _updateMany(Bson bsonFilter, Bson bsonToUpdate, Map<?, ?> options, CFMongoUpdateOptions updateOptions, ClientSession cs) {
        if (cs == null) {
            if (updateOptions == null) {
                return getCollection(options, cs).updateMany(bsonFilter, bsonToUpdate);
            } else {
                return getCollection(options, cs).updateMany(bsonFilter, bsonToUpdate, updateOptions);
            }
        } else {
            if (updateOptions == null) {
                return collection.updateMany(cs, bsonFilter, bsonToUpdate);
            } else {
                return collection.updateMany(cs, bsonFilter, bsonToUpdate, updateOptions);
            }
        }
    }

    /**
     * List overload: the update is a pipeline of aggregation stages applied to every match.
     */
    private UpdateResult _updateMany(Bson bsonFilter, List<? extends Bson> bsonToUpdate, Map<?, ?> options, CFMongoUpdateOptions updateOptions, ClientSession cs) {
        if (cs == null) {
            if (updateOptions == null) {
                return getCollection(options, cs).updateMany(bsonFilter, bsonToUpdate);
            } else {
                return getCollection(options, cs).updateMany(bsonFilter, bsonToUpdate, updateOptions);
            }
        } else {
            if (updateOptions == null) {
                return collection.updateMany(cs, bsonFilter, bsonToUpdate);
            } else {
                return collection.updateMany(cs, bsonFilter, bsonToUpdate, updateOptions);
            }
        }
    }

    /**
     * Single-document update with an operator document, with the session and concern rules of
     * _updateMany.
     */
    private UpdateResult _updateOne(Bson bsonFilter, Bson bsonToUpdate, Map<?, ?> options, CFMongoUpdateOptions updateOptions, ClientSession cs) {
        if (cs == null) {
            if (updateOptions == null) {
                return getCollection(options, cs).updateOne(bsonFilter, bsonToUpdate);
            } else {
                return getCollection(options, cs).updateOne(bsonFilter, bsonToUpdate, updateOptions);
            }
        } else {
            if (updateOptions == null) {
                return collection.updateOne(cs, bsonFilter, bsonToUpdate);
            } else {
                return collection.updateOne(cs, bsonFilter, bsonToUpdate, updateOptions);
            }
        }
    }

    /**
     * Single-document pipeline update, used when the update value converts to a List.
     */
    private UpdateResult _updateOne(Bson bsonFilter, List<? extends Bson> bsonToUpdate, Map<?, ?> options, CFMongoUpdateOptions updateOptions, ClientSession cs) {
        if (cs == null) {
            if (updateOptions == null) {
                return getCollection(options, cs).updateOne(bsonFilter, bsonToUpdate);
            } else {
                return getCollection(options, cs).updateOne(bsonFilter, bsonToUpdate, updateOptions);
            }
        } else {
            if (updateOptions == null) {
                return collection.updateOne(cs, bsonFilter, bsonToUpdate);
            } else {
                return collection.updateOne(cs, bsonFilter, bsonToUpdate, updateOptions);
            }
        }
    }

    /**
     * Replaces one whole document, with concerns and session chosen as in the update helpers.
     */
    private UpdateResult _replaceOne(Bson bsonFilter, Bson bsonToUpdate, Map<?, ?> options, ReplaceOptions replaceOptions, ClientSession cs) {
        if (cs == null) {
            if (replaceOptions == null) {
                return getCollection(options, cs).replaceOne(bsonFilter, bsonToUpdate);
            } else {
                return getCollection(options, cs).replaceOne(bsonFilter, bsonToUpdate, replaceOptions);
            }
        } else {
            if (replaceOptions == null) {
                return collection.replaceOne(cs, bsonFilter, bsonToUpdate);
            } else {
                return collection.replaceOne(cs, bsonFilter, bsonToUpdate, replaceOptions);
            }
        }
    }

    /**
     * Same as bulkWrite with null options.
     */
    public Map bulkWrite(List<?> operations) {
        return bulkWrite(operations, null);
    }

    /**
     * Each entry must be a struct with exactly one key naming the operation in any letter case,
     * such as {insertOne:{document:{a:1}}} or {deleteMany:{filter:{}}}. Entries that are not
     * structs add no request. A server-side bulk failure is not rethrown: the partial result is
     * returned with the failing server address, the write errors and any write concern error.
     */
    public Map bulkWrite(List<?> operations, Map<?, ?> writeOptions) {
        RequestMonitorEventProcessor.onFunctionStart("bulkWrite", true);
        List<WriteModel<Object>> requests = new LinkedList<>();
        operations.forEach(entryObj -> {
            if (entryObj instanceof Map) {
                Map entry = (Map) entryObj;
                // More than one key is rejected. An entry with no keys fails at next() with
                // NoSuchElementException.
                if (entry.size() > 1) {
                    throw new MongoException("BulkWriteError", "The requests structure contains an invalid operation");
                }
                Object key = entry.keySet().iterator().next();
                // The key is lowercased, so insertOne, INSERTONE and insertone all select the same
                // builder. A key that is not a String fails the cast.
                Function<Map, WriteModel<Object>> function = writeModelMap.get(((String) key).toLowerCase());
                if (function == null) {
                    throw new MongoException("BulkWriteError", "The requests structure contains an invalid operation : " + key);
                }
                // The value under the key is the operation's own struct, and the builder reads
                // filter, update, document or replacement from it.
                requests.add(function.apply((Map) entry.get(key)));
            }
        });
        try {
            // On success the result also carries insertedIds gathered by _bulkWrite.
            return getBulkResult(_bulkWrite(requests, writeOptions));
        } catch (MongoBulkWriteException e) {
            // The exception's partial result goes through the BulkWriteResult overload, so this
            // path has no insertedIds key.
            Map result = getBulkResult(e.getWriteResult());
            result.put("address", MongoUtils.toMap(e.getServerAddress()));
            result.put("writeErrors", MongoUtils.toMap(e.getWriteErrors()));
            // The key is spelled WriteConcernErrors and always holds a list with either one mapped
            // error or none.
            result.put("WriteConcernErrors",
                       e.getWriteConcernError() != null ? Collections.singletonList(MongoUtils.toMap(e.getWriteConcernError())) : Collections.emptyList());
            return result;
        } finally {
            // Runs after both the success path and the handled partial failure, and also when
            // other exceptions leave the try. Errors raised while building requests happen before
            // the try, so they skip this end event.
            CloudMonitoringUtil.onCloudFunctionEnd("bulkWrite", "write", null, tagAttributeList);
        }
    }

    /**
     * Adds the ids gathered before the write to the counts from the driver result.
     */
    protected Map getBulkResult(CFBulkWriteResult writeResult) {
        Map result = getBulkResult(writeResult.getResult());
        result.put("insertedIds", writeResult.getInsertedIds());
        return result;
    }

    /**
     * Counts appear only for an acknowledged write, and modifiedCount only when the driver reports
     * it as available. Upserted ids are keyed by the position of their request in the ordered
     * struct; for example, upserts at requests 0 and 3 give upsertedCount 2 and {0:id0, 3:id3}.
     */
    protected Map getBulkResult(BulkWriteResult writeResult) {
        Struct result = new Struct();
        result.put("acknowledged", writeResult.wasAcknowledged());
        if (writeResult.wasAcknowledged()) {
            result.put("insertedCount", writeResult.getInsertedCount());
            result.put("deletedCount", writeResult.getDeletedCount());
            result.put("matchedCount", writeResult.getMatchedCount());
            if (writeResult.isModifiedCountAvailable()) {
                result.put("modifiedCount", writeResult.getModifiedCount());
            }
            List<BulkWriteUpsert> upserts = writeResult.getUpserts();
            if (upserts != null) {
                result.put("upsertedCount", upserts.size());
                Map<Integer, Object> upsertedIds = new StructOrdered();
                upserts.forEach(upsert -> {
                    upsertedIds.put(upsert.getIndex(), BsonUtils.getValue(upsert.getId()));
                });
                result.put("upsertedIds", upsertedIds);
            }
        }
        return result;
    }

    /**
     * Runs the requests as one driver bulk write under a fresh CFMongoContext that collects _id
     * values. The previous context is restored in finally, whether the write returns or throws, so
     * a context never outlives its call.
     */
    private CFBulkWriteResult _bulkWrite(List<? extends WriteModel<Object>> requests, Map<?, ?> writeOptions)
            throws MongoBulkWriteException {
        BulkWriteOptions bulkWriteOptions = MongoUtils.getBulkWriteOptions(writeOptions);
        CFMongoContext cfMongoContext = new CFMongoContext();
        CFMongoContext oldcfMongoContext = CFMongoContext.setCurrent(cfMongoContext);
        try {
            //add inserted ids to cf mongo context
            requests.stream().filter(x -> x instanceof InsertOneModel).forEach(x -> {
                if (Optional.of(x).isPresent()) {
                    Map document = (Map) ((InsertOneModel) Optional.of(x).get()).getDocument();
                    if (document.containsKey("_id")) {
                        cfMongoContext.addInsertedId(document.get("_id"));
                    }
                }
            });

            ClientSession cs;
            BulkWriteResult bulkWriteResult;
            // A per-call write concern is applied only when no session is in play. With a session,
            // the base collection runs the write.
            if ((cs = getClientSession(writeOptions)) == null) {
                if (bulkWriteOptions == null) {
                    bulkWriteResult = getCollection(writeOptions, cs).bulkWrite(requests);
                } else {
                    bulkWriteResult = getCollection(writeOptions, cs).bulkWrite(requests, bulkWriteOptions);
                }
            } else {
                if (bulkWriteOptions == null) {
                    bulkWriteResult = collection.bulkWrite(cs, requests);
                } else {
                    bulkWriteResult = collection.bulkWrite(cs, requests, bulkWriteOptions);
                }
            }
            // The ids are read from the context after the write has finished, so the list reflects
            // everything the context held by then.
            return new CFBulkWriteResult(bulkWriteResult, cfMongoContext.getInsertedIds());
        } finally {
            // Restores the context that was current before this call; with nested calls, each one
            // puts back the context it replaced.
            CFMongoContext.setCurrent(oldcfMongoContext);
        }
    }

    /**
     * Renames without dropping an existing target and without options.
     */
    public CFMongoCollection renameCollection(String target) {
        RequestMonitorEventProcessor.onFunctionStart("renameCollection", true);
        CFMongoCollection res =  _renameCollection(target, false, null);
        CloudMonitoringUtil.onCloudFunctionEnd("renameCollection", tagAttributeList);
        return res;
    }

    /**
     * dropTarget true lets the rename replace a collection that already has the target name.
     */
    public CFMongoCollection renameCollection(String target, boolean dropTarget) {
        RequestMonitorEventProcessor.onFunctionStart("renameCollection", true);
        CFMongoCollection res = _renameCollection(target, dropTarget, null);
        CloudMonitoringUtil.onCloudFunctionEnd("renameCollection", tagAttributeList);
        return res;
    }

    /**
     * Options can supply a session for the rename.
     */
    public CFMongoCollection renameCollection(String target, boolean dropTarget, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("renameCollection", true);
        CFMongoCollection res = _renameCollection(target, dropTarget, options);
        CloudMonitoringUtil.onCloudFunctionEnd("renameCollection", tagAttributeList);
        return res;
    }

    /**
     * A target containing a dot is taken as a full database.collection namespace, such as
     * archive.orders2. Without a dot the current database is kept, so orders2 in shop becomes
     * shop.orders2. The method returns this wrapper, not a new one for the target name.
     */
    private CFMongoCollection _renameCollection(String target, boolean dropTarget, Map<?, ?> options) {
        MongoNamespace nameSpace;
        if (target.contains(".")) {
            nameSpace = new MongoNamespace(target);
        } else {
            nameSpace = new MongoNamespace(collection.getNamespace().getDatabaseName(), target);
        }
        RenameCollectionOptions renameCollectionOptions = new RenameCollectionOptions();
        renameCollectionOptions.dropTarget(dropTarget);
        // The options may supply a session, or else csDelegate is used. Write and read concerns
        // from the options are not applied to renames.
        ClientSession cs = getClientSession(options);
        if (cs == null) {
            if (renameCollectionOptions == null) {
                collection.renameCollection(nameSpace);
            } else {
                collection.renameCollection(nameSpace, renameCollectionOptions);
            }
        } else {
            if (renameCollectionOptions == null) {
                collection.renameCollection(cs, nameSpace);
            } else {
                collection.renameCollection(cs, nameSpace, renameCollectionOptions);
            }
        }
        return this;
    }

    /**
     * Same as findOneAndDelete with null options.
     */
    public Map findOneAndDelete(Object filter) {
        return findOneAndDelete(filter, null);
    }

    /**
     * Removes one matching document and returns it as a Map, with concerns and session chosen as
     * in deleteOne. The driver returns null when nothing matched, so the result may be null.
     */
    public Map findOneAndDelete(Object filter, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("findOneAndDelete", true);
        Bson bsonFilter = BsonUtils.to(filter);
        FindOneAndDeleteOptions findOneAndDeleteOptions = MongoUtils.getFindOneAndDeleteOptions(options);
        ClientSession cs;
        Map res;
        if ((cs = getClientSession(options)) == null) {
            if (findOneAndDeleteOptions == null) {
                res = (Map) getCollection(options, cs).findOneAndDelete(bsonFilter);
            } else {
                res = (Map) getCollection(options, cs).findOneAndDelete(bsonFilter, findOneAndDeleteOptions);
            }
        } else {
            if (findOneAndDeleteOptions == null) {
                res = (Map) collection.findOneAndDelete(cs, bsonFilter);
            } else {
                res = (Map) collection.findOneAndDelete(cs, bsonFilter, findOneAndDeleteOptions);
            }
        }
        CloudMonitoringUtil.onCloudFunctionEnd("findOneAndDelete", "delete", null, tagAttributeList);
        return res;
    }

    /**
     * Same as findOneAndReplace with null options.
     */
    public Map findOneAndReplace(Object filter, Object replacement) {
        return findOneAndReplace(filter, replacement, null);
    }

    /**
     * The replacement goes to the driver unconverted, unlike the filter, so the collection's
     * codecs encode it. Whether the old or the new document comes back depends on the options
     * MongoUtils builds.
     */
    public Map findOneAndReplace(Object filter, Object replacement, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("findOneAndReplace", true);
        Bson bsonFilter = BsonUtils.to(filter);
        FindOneAndReplaceOptions findOneAndReplaceOptions = MongoUtils.getFindOneAndReplaceOptions(options);
        ClientSession cs;
        Map res;
        if ((cs = getClientSession(options)) == null) {
            if (findOneAndReplaceOptions == null) {
                res = (Map) getCollection(options, cs).findOneAndReplace(bsonFilter, replacement);
            } else {
                res = (Map) getCollection(options, cs).findOneAndReplace(bsonFilter, replacement, findOneAndReplaceOptions);
            }
        } else {
            if (findOneAndReplaceOptions == null) {
                res = (Map) collection.findOneAndReplace(cs, bsonFilter, replacement);
            } else {
                res = (Map) collection.findOneAndReplace(cs, bsonFilter, replacement, findOneAndReplaceOptions);
            }
        }
        CloudMonitoringUtil.onCloudFunctionEnd("findOneAndReplace", "write", null, tagAttributeList);
        return res;
    }

    /**
     * Same as findOneAndUpdate with null options.
     */
    public Map findOneAndUpdate(Object filter, Object update) {
        return findOneAndUpdate(filter, update, null);
    }

    /**
     * Both the filter and the update are converted with BsonUtils.to before the call. The returned
     * Map is the document the driver hands back, and it is null when nothing matched.
     */
    public Map findOneAndUpdate(Object filter, Object update, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("findOneAndUpdate", true);
        Bson bsonFilter = BsonUtils.to(filter);
        Bson bsonUpdate = BsonUtils.to(update);
        FindOneAndUpdateOptions findOneAndUpdateOptions = MongoUtils.getFindOneAndUpdateOptions(options);
        ClientSession cs;
        Map res;
        if ((cs = getClientSession(options)) == null) {
            if (findOneAndUpdateOptions == null) {
                res = (Map) getCollection(options, cs).findOneAndUpdate(bsonFilter, bsonUpdate);
            } else {
                res = (Map) getCollection(options, cs).findOneAndUpdate(bsonFilter, bsonUpdate, findOneAndUpdateOptions);
            }
        } else {
            if (findOneAndUpdateOptions == null) {
                res = (Map) collection.findOneAndUpdate(cs, bsonFilter, bsonUpdate);
            } else {
                res = (Map) collection.findOneAndUpdate(cs, bsonFilter, bsonUpdate, findOneAndUpdateOptions);
            }
        }
        CloudMonitoringUtil.onCloudFunctionEnd("findOneAndUpdate", "write", null, tagAttributeList);
        return res;
    }

    /**
     * Drops the whole collection on the server, inside csDelegate when it is set, and returns the
     * wrapper for chaining.
     */
    public CFMongoCollection drop() {
        RequestMonitorEventProcessor.onFunctionStart("drop", true);
        if (csDelegate != null) {
            collection.drop(csDelegate.getClientSession());
        } else {
            collection.drop();
        }
        CloudMonitoringUtil.onCloudFunctionEnd("drop", "delete", null, tagAttributeList);
        return this;
    }

    /**
     * A session from the options or csDelegate wins. Without one, a write concern from the options
     * may apply to the drop.
     */
    public CFMongoCollection drop(Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("drop", true);
        ClientSession cs;
        if ((cs = getClientSession(options)) == null) {
            getCollection(options, cs).drop();
        } else {
            collection.drop(cs);
        }
        CloudMonitoringUtil.onCloudFunctionEnd("drop", "delete", null, tagAttributeList);
        return this;
    }

    /**
     * Same as createIndex with null options.
     */
    public String createIndex(Object keys) {
        return createIndex(keys, null);
    }

    /**
     * Returns the index name the driver reports. Keys {a:1} with no name option follow the
     * server's default naming, which gives a_1.
     */
    public String createIndex(Object keys, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("createIndex", true);
        Bson bsonKeys = BsonUtils.to(keys);
        IndexOptions indexOptions = MongoUtils.getIndexOptions(options);
        ClientSession cs;
        String res;
        if ((cs = getClientSession(options)) == null) {
            if (indexOptions == null) {
                res = getCollection(options, cs).createIndex(bsonKeys);
            } else {
                res = getCollection(options, cs).createIndex(bsonKeys, indexOptions);
            }
        } else {
            if (indexOptions == null) {
                res = collection.createIndex(cs, bsonKeys);
            } else {
                res = collection.createIndex(cs, bsonKeys, indexOptions);
            }
        }
        CloudMonitoringUtil.onCloudFunctionEnd("createIndex", tagAttributeList);
        return res;
    }

    /**
     * Creates the indexes with default IndexOptions and CreateIndexOptions.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "null"})
    public List<String> createIndexes(List keyPatterns) {
        return createIndexes(keyPatterns, null);
    }

    /**
     * Every key pattern gets the same IndexOptions from the options, or an empty one. All patterns
     * are converted before anything is sent, so a non-struct entry throws CreateIndexesError and
     * no index is created. The method returns the index names the driver reports.
     */
    public List<String> createIndexes(List keyPatterns, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("createIndexes", true);
        List<IndexModel> indexModels = new ArrayList<>();
        IndexOptions indexOptions = MongoUtils.getIndexOptions(options);
        keyPatterns.forEach(entryObj -> {
            if (entryObj instanceof Map) {
                BsonDocument keyPattern = BsonUtils.to((Map) entryObj);
                indexModels.add(new IndexModel(keyPattern, indexOptions != null ? indexOptions : new IndexOptions()));
            } else {
                throw new MongoException("CreateIndexesError", "The keyPatterns list contains an invalid entry which is not a structure");
            }
        });
        CreateIndexOptions createIndexOptions = MongoUtils.getCreateIndexOptions(options);
        ClientSession cs;
        if ((cs = getClientSession(options)) == null) {
            // An empty CreateIndexOptions stands in when MongoUtils builds none, so the driver
            // overload that takes options is always the one called.
            List<String> res = getCollection(options, cs).createIndexes(indexModels, createIndexOptions != null ? createIndexOptions : new CreateIndexOptions());
            CloudMonitoringUtil.onCloudFunctionEnd("createIndexes", tagAttributeList);
            return res;
        } else {
            List<String> res =  collection.createIndexes(cs, indexModels, createIndexOptions != null ? createIndexOptions : new CreateIndexOptions());
            CloudMonitoringUtil.onCloudFunctionEnd("createIndexes", tagAttributeList);
            return res;
        }
    }

    /**
     * Same as getIndexes with null options.
     */
    public List getIndexes() {
        return getIndexes(null);
    }

    /**
     * Lists index descriptions decoded as Maps after MongoUtils applies the options. On the
     * session branch getCollection receives a non-null session and returns the base collection, so
     * no per-call concern applies there.
     */
    public List getIndexes(Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("getIndexes", true);
        ClientSession cs;
        ListIndexesIterable itr;
        if ((cs = getClientSession(options)) == null) {
            itr = getCollection(options, cs).listIndexes(Map.class);
        } else {
            itr = getCollection(options, cs).listIndexes(cs, Map.class);
        }
        itr = MongoUtils.getListIndexesIterable(options, itr);
        Array array = new Array(1);
        itr.iterator().forEachRemaining(array::add);
        CloudMonitoringUtil.onCloudFunctionEnd("getIndexes",tagAttributeList);
        return array;
    }

    /**
     * Same as dropIndex with null options.
     */
    public CFMongoCollection dropIndex(Object index) {
        return dropIndex(index, null);
    }

    /**
     * A string names the index to drop; any other value is treated as its key pattern, such as
     * {a:1}. The cast to String makes the String overload of _dropIndex run.
     */
    public CFMongoCollection dropIndex(Object index, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("dropIndex", true);
        if (index instanceof String) {
            CFMongoCollection res =  _dropIndex((String) index, options);
            CloudMonitoringUtil.onCloudFunctionEnd("dropIndex",tagAttributeList);
            return res;
        } else {
            CFMongoCollection res = _dropIndex(index, options);
            CloudMonitoringUtil.onCloudFunctionEnd("dropIndex",tagAttributeList);
            return res;
        }
    }

    /**
     * Converts the key pattern with BsonUtils.to and drops the index that has exactly those keys.
     */
    private CFMongoCollection _dropIndex(Object keys, Map<?, ?> options) {
        Bson bsonKeys = BsonUtils.to(keys);
        DropIndexOptions dropIndexOptions = MongoUtils.getDropIndexOptions(options);
        ClientSession cs;
        if ((cs = getClientSession(options)) == null) {
            if (dropIndexOptions == null) {
                getCollection(options, cs).dropIndex(bsonKeys);
            } else {
                getCollection(options, cs).dropIndex(bsonKeys, dropIndexOptions);
            }
        } else {
            if (dropIndexOptions == null) {
                collection.dropIndex(cs, bsonKeys);
            } else {
                collection.dropIndex(cs, bsonKeys, dropIndexOptions);
            }
        }
        return this;
    }

    /**
     * A null indexes argument drops every index except the one the server always keeps on _id.
     */
    public CFMongoCollection dropIndexes() {
        RequestMonitorEventProcessor.onFunctionStart("dropIndexes", true);
        CFMongoCollection res = _dropIndexes(null, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropIndexes",tagAttributeList);
        return res;
    }

    /**
     * The argument may be a name, a list of names or a key pattern struct.
     */
    public CFMongoCollection dropIndexes(Object indexes) {
        RequestMonitorEventProcessor.onFunctionStart("dropIndexes", true);
        _dropIndexes(indexes, null);
        CloudMonitoringUtil.onCloudFunctionEnd("dropIndexes",tagAttributeList);
        return this;
    }

    public CFMongoCollection dropIndexes(Object indexes, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("dropIndexes", true);
        _dropIndexes(indexes, options);
        CloudMonitoringUtil.onCloudFunctionEnd("dropIndexes",tagAttributeList);
        return this;
    }

    /**
     * null drops all indexes in one command and a string drops one by name. A list drops each
     * named index with its own command in list order, so a failure part-way leaves the earlier
     * ones dropped. A map is treated as a key pattern.
     */
    private CFMongoCollection _dropIndexes(Object indexes, Map<?, ?> options) {
        DropIndexOptions dropIndexOptions = MongoUtils.getDropIndexOptions(options);
        if (indexes == null) {
            ClientSession cs;
            if ((cs = getClientSession(options)) == null) {
                if (dropIndexOptions == null) {
                    getCollection(options, cs).dropIndexes();
                } else {
                    getCollection(options, cs).dropIndexes(dropIndexOptions);
                }
            } else {
                if (dropIndexOptions == null) {
                    this.collection.dropIndexes(cs);
                } else {
                    this.collection.dropIndexes(cs, dropIndexOptions);
                }
            }
        } else {
            if (indexes instanceof String) {
                _dropIndex((String) indexes,options);
            } else if (indexes instanceof List) {
                // Each element must be an index name; a non-string element fails the cast before
                // its drop is sent.
                for (Object index : (List) indexes) {
                    _dropIndex((String) index,options);
                }
            } else if (indexes instanceof Map) {
                _dropIndex(indexes,options);
            }
        }
        return this;
    }

    /**
     * Same as reIndex with no write concern.
     */
    public Map reIndex() {
        return reIndex(null);
    }

    /**
     * Sends the reIndex command for this collection through the database wrapper and adds a
     * writeConcern field when one is given, for example {reIndex:"orders", writeConcern:{w:1}}.
     */
    public Map reIndex(Map writeConcern) {
        RequestMonitorEventProcessor.onFunctionStart("reIndex", true);
        BsonDocument commandDocument = new BsonDocument();
        // getName fires its own monitoring start and end events, which happens inside this call
        // and inside every collStats helper below.
        commandDocument.put("reIndex", new BsonString(getName()));
        if (writeConcern != null) {
            commandDocument.put("writeConcern", BsonUtils.to(writeConcern));
        }
        Map res = db.__runCommand(commandDocument, null, CFMongoDatabase.DOCUMENT_CLASS);
        CloudMonitoringUtil.onCloudFunctionEnd("reIndex",tagAttributeList);
        return res;
    }

    /**
     * Drops one index by name, such as a_1, with session and concerns chosen as in the other drop
     * helpers.
     */
    private CFMongoCollection _dropIndex(String indexName, Map<?, ?> options) {
        DropIndexOptions dropIndexOptions = MongoUtils.getDropIndexOptions(options);
        ClientSession cs;
        if ((cs = getClientSession(options)) == null) {
            if (dropIndexOptions == null) {
                getCollection(options, cs).dropIndex(indexName);
            } else {
                getCollection(options, cs).dropIndex(indexName, dropIndexOptions);
            }
        } else {
            if (dropIndexOptions == null) {
                collection.dropIndex(cs, indexName);
            } else {
                collection.dropIndex(cs, indexName, dropIndexOptions);
            }
        }
        return this;
    }

    /**
     * Replaces the wrapped collection with a copy carrying the given write concern, so it lasts
     * for every later call on this wrapper. A per-call write concern in the options still takes
     * its place for a single call that runs without a session.
     */
    public CFMongoCollection withWriteConcern(Map<?, ?> wConcernMap) {
        RequestMonitorEventProcessor.onFunctionStart("withWriteConcern", true);
        WriteConcern wConcern = MongoUtils.getWriteConcern(wConcernMap);
        collection = collection.withWriteConcern(wConcern);
        CloudMonitoringUtil.onCloudFunctionEnd("withWriteConcern",tagAttributeList);
        return this;
    }

    /**
     * The new read preference also reaches the collStats commands, which pass
     * collection.getReadPreference() to the database.
     */
    public CFMongoCollection withReadPreference(Map<?, ?> prefMap) {
        RequestMonitorEventProcessor.onFunctionStart("withReadPreference", true);
        ReadPreference readPreference = MongoUtils.getReadPreference(prefMap);
        collection = collection.withReadPreference(readPreference);
        CloudMonitoringUtil.onCloudFunctionEnd("withReadPreference",tagAttributeList);
        return this;
    }

    /**
     * The string must be a level name the driver's ReadConcernLevel knows, such as majority or
     * local.
     */
    public CFMongoCollection withReadConcern(String readConcern) {
        RequestMonitorEventProcessor.onFunctionStart("withReadConcern", true);
        collection = collection.withReadConcern(new ReadConcern(ReadConcernLevel.fromString(readConcern)));
        CloudMonitoringUtil.onCloudFunctionEnd("withReadConcern",tagAttributeList);
        return this;
    }

    /**
     * Sets the default session without checking it; passing null has the same effect as
     * clearSession.
     */
    public CFMongoCollection withSession(CFMongoClientSession session) {
        RequestMonitorEventProcessor.onFunctionStart("withSession", true);
        csDelegate = session;
        CloudMonitoringUtil.onCloudFunctionEnd("withSession",tagAttributeList);
        return this;
    }

    /**
     * Later calls run outside a session unless their options supply one.
     */
    public CFMongoCollection clearSession() {
        RequestMonitorEventProcessor.onFunctionStart("clearSession", true);
        csDelegate = null;
        CloudMonitoringUtil.onCloudFunctionEnd("clearSession",tagAttributeList);
        return this;
    }

    /**
     * Returns the default session only; a session passed in one call's options is never stored.
     */
    public CFMongoClientSession getSession() {
        RequestMonitorEventProcessor.onFunctionStart("getSession", true);
        CFMongoClientSession res =  csDelegate;
        CloudMonitoringUtil.onCloudFunctionEnd("getSession",tagAttributeList);
        return res;
    }

    /**
     * Per-call collection with at most a write concern applied; no read concern is considered.
     */
    private MongoCollection getCollection(Map<?, ?> configMap, ClientSession cs) {
        return getCollection(configMap, cs, false);
    }

    /**
     * When no session is active and the options yield a write concern, returns a temporary copy
     * carrying it, plus the read concern when seeReadConcernAlso is set. The collection field is
     * never changed here. With a session, only the read concern can be applied, and only when the
     * flag is set.
     */
    private MongoCollection getCollection(Map<?, ?> configMap, ClientSession cs, boolean seeReadConcernAlso) {
        WriteConcern wConcern;
        if (cs == null && configMap != null && ((wConcern = MongoUtils.getWriteConcern(configMap)) != null)) {
            MongoCollection withWriteConcern = collection.withWriteConcern(wConcern);
            if (seeReadConcernAlso) {
                return getCollection(configMap, withWriteConcern);
            }
            return withWriteConcern;
        }
        if (seeReadConcernAlso) {
            return getCollection(configMap, collection);
        }
        return collection;

    }

    /**
     * The parameter shadows the field, so the read concern is applied to whichever collection the
     * caller passes, which can be a copy that already has a write concern.
     */
    private MongoCollection getCollection(Map<?, ?> configMap, MongoCollection collection) {
        ReadConcern readConcern;
        if ((readConcern = MongoUtils.getReadConcern(configMap)) != null) {
            return collection.withReadConcern(readConcern);
        }
        return collection;
    }

    /**
     * Resolves the driver session for a call: a session in the options map first, otherwise
     * csDelegate, otherwise null.
     */
    private ClientSession getClientSession(Map<?, ?> configMap) {
        CFMongoClientSession clientSession = MongoUtils.getSession(configMap);
        clientSession = clientSession == null ? csDelegate : clientSession;
        return clientSession != null ? clientSession.getClientSession() : null;

    }

    /**
     * Returns only the collection part of the namespace, so shop.orders gives orders.
     */
    public String getName() {
        RequestMonitorEventProcessor.onFunctionStart("getName", true);
        String res =  collection.getNamespace().getCollectionName();
        CloudMonitoringUtil.onCloudFunctionEnd("getName",tagAttributeList);
        return res;
    }

    /**
     * Builds a plain HashMap with name, database, the read concern level (DEFAULT when no level is
     * set), the write concern and read preference as maps, and the default session's metadata when
     * one is set.
     */
    public Object getMetadata() {
        RequestMonitorEventProcessor.onFunctionStart("getMetadata", true);
        Map metadata = new HashMap();
        metadata.put("name", collection.getNamespace().getCollectionName());
        metadata.put("database", collection.getNamespace().getDatabaseName());
        ReadConcern readConcern = collection.getReadConcern();
        String readConcernLevel = "DEFAULT";
        if (readConcern != null) {
            if (readConcern.getLevel() != null) {
                readConcernLevel = readConcern.getLevel().toString();
            }
        }
        metadata.put("readConcern", readConcernLevel);
        metadata.put("writeConcern", MongoUtils.toMap(collection.getWriteConcern()));
        metadata.put("readPreference", MongoUtils.toMap(collection.getReadPreference()));
        if (csDelegate != null) {
            metadata.put("session", csDelegate.getMetadata());
        }
        CloudMonitoringUtil.onCloudFunctionEnd("getMetadata",tagAttributeList);
        return metadata;
    }

    /**
     * Runs collStats for this collection with its current read preference and default session and
     * returns the server's reply as a Map.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map stats() {
        RequestMonitorEventProcessor.onFunctionStart("stats", true);
        BsonDocument collStatsDoc = new BsonDocument("collStats", new BsonString(getName()));
        Map res = db.__runCommand(collStatsDoc, collection.getReadPreference(), csDelegate);
        CloudMonitoringUtil.onCloudFunctionEnd("stats",tagAttributeList);
        return res;
    }

    /**
     * Options are merged into the command document after collStats, so {scale:1024} adds a scale
     * field to the command.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map stats(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("stats", true);
        BsonDocument bsonDocument;
        bsonDocument = new BsonDocument();
        bsonDocument.put("collStats", new BsonString(getName()));
        if (options != null) {
            BsonUtils.to(options, bsonDocument);
        }
        Map res = db.__runCommand(bsonDocument, collection.getReadPreference(), csDelegate);
        CloudMonitoringUtil.onCloudFunctionEnd("stats", tagAttributeList);
        return res;
    }

    /**
     * Runs the latency stage with no options.
     */
    public Array latencyStats() {
        return latencyStats(null);
    }

    /**
     * Runs the $collStats aggregation stage with latencyStats, so no options give
     * [{$collStats:{latencyStats:{}}}]. The nested aggregate call records its own monitoring
     * events.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Array latencyStats(Map options) {
        RequestMonitorEventProcessor.onFunctionStart("latencyStats", true);
        if (options == null) {
            options = Collections.emptyMap();
        }
        Map latencyStatsMap = new HashMap();
        latencyStatsMap.put("latencyStats", options);
        Map pipeline = new HashMap();
        pipeline.put("$collStats", latencyStatsMap);
        Array res = aggregate(Collections.singletonList(pipeline));
        CloudMonitoringUtil.onCloudFunctionEnd("latencyStats",tagAttributeList);
        return res;
    }

    /**
     * True when collStats reports capped as 1 or true; a missing field gives false.
     */
    public boolean isCapped() {
        RequestMonitorEventProcessor.onFunctionStart("isCapped", true);
        Object cappedField = getStatsField("capped");
        boolean res = (cappedField != null && (cappedField.equals(1) || cappedField.equals(true)));
        CloudMonitoringUtil.onCloudFunctionEnd("isCapped",tagAttributeList);
        return res;
    }

    /**
     * Each of these accessors runs a fresh collStats command, so reading two of them costs two
     * server round trips.
     */
    public Object storageSize() {
        RequestMonitorEventProcessor.onFunctionStart("storageSize", true);
        Object res = getStatsField("storageSize");
        CloudMonitoringUtil.onCloudFunctionEnd("storageSize",tagAttributeList);
        return res;
    }

    /**
     * Reads totalIndexSize from a new collStats reply.
     */
    public Object totalIndexSize() {
        RequestMonitorEventProcessor.onFunctionStart("totalIndexSize", true);
        Object res = getStatsField("totalIndexSize");
        CloudMonitoringUtil.onCloudFunctionEnd("totalIndexSize",tagAttributeList);
        return res;
    }

    /**
     * Sums storageSize and totalIndexSize from one collStats reply, so 8192 and 4096 give 12288.
     * Cast._long converts each field whatever numeric type the reply uses.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public long totalSize() {
        RequestMonitorEventProcessor.onFunctionStart("totalSize", true);
        BsonDocument collStatsDoc = new BsonDocument("collStats", new BsonString(getName()));
        Map stats = db.__runCommand(collStatsDoc, collection.getReadPreference(), csDelegate);
        long res =  Cast._long(stats.get("storageSize")) + Cast._long(stats.get("totalIndexSize"));
        CloudMonitoringUtil.onCloudFunctionEnd("totalSize",tagAttributeList);
        return res;
    }

    /**
     * Reads the collStats field named size.
     */
    public Object dataSize() {
        RequestMonitorEventProcessor.onFunctionStart("dataSize", true);
        Object res = getStatsField("size");
        CloudMonitoringUtil.onCloudFunctionEnd("dataSize",tagAttributeList);
        return res;
    }

    /**
     * Reads avgObjSize from a new collStats reply; the value is returned with the type the reply
     * gives it.
     */
    public Object avgObjSize() {
        RequestMonitorEventProcessor.onFunctionStart("avgObjSize", true);
        Object res = getStatsField("avgObjSize");
        CloudMonitoringUtil.onCloudFunctionEnd("avgObjSize",tagAttributeList);
        return res;
    }

    /**
     * Reads the max field from a new collStats reply.
     */
    public Object max() {
        RequestMonitorEventProcessor.onFunctionStart("max", true);
        Object res = getStatsField("max");
        CloudMonitoringUtil.onCloudFunctionEnd("max",tagAttributeList);
        return res;
    }

    /**
     * Returns the per-index size entry exactly as collStats reports it.
     */
    public Object indexSizes() {
        RequestMonitorEventProcessor.onFunctionStart("indexSizes", true);
        Object res = getStatsField("indexSizes");
        CloudMonitoringUtil.onCloudFunctionEnd("indexSizes",tagAttributeList);
        return res;
    }

    /**
     * Runs collStats with the current read preference and default session and returns one field,
     * or null when the reply lacks it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object getStatsField(String name) {
        BsonDocument collStatsDoc = new BsonDocument("collStats", new BsonString(getName()));
        Map stats = db.__runCommand(collStatsDoc, collection.getReadPreference(), csDelegate);
        return stats.get(name);
    }

    /**
     * Reports the concern of the wrapped collection, which withWriteConcern may have changed, not
     * any per-call value.
     */
    public Map getWriteConcern() {
        RequestMonitorEventProcessor.onFunctionStart("getWriteConcern", true);
        Map res = MongoUtils.toMap(collection.getWriteConcern());
        CloudMonitoringUtil.onCloudFunctionEnd("getWriteConcern",tagAttributeList);
        return res;
    }

    public String getReadConcern() {
        RequestMonitorEventProcessor.onFunctionStart("getReadConcern", true);
        // Returns the read concern as a JSON document ({} for the server default), whereas
        // getMetadata reports only the level.
        String res = collection.getReadConcern().asDocument().toJson();
        CloudMonitoringUtil.onCloudFunctionEnd("getReadConcern",tagAttributeList);
        return res;
    }

    /**
     * Converted to a Map by MongoUtils.toMap, like the entry getMetadata reports.
     */
    public Map getReadPreference() {
        RequestMonitorEventProcessor.onFunctionStart("getReadPreference", true);
        Map res =  MongoUtils.toMap(collection.getReadPreference());
        CloudMonitoringUtil.onCloudFunctionEnd("getReadPreference",tagAttributeList);
        return res;
    }

    /**
     * Label shown when the collection is dumped.
     */
    @Override
    public String getLabel() {
        return "MongoDB Collection";
    }

    /**
     * Looks the name up in the dispatch table and throws UnsupportedBaseTypeException for unknown
     * names before anything is logged. Otherwise it logs start and finish at info level with the
     * elapsed wall-clock time; a start at 1000 ms and an end at 1250 ms log 250. An exception from
     * the call skips the finish line.
     */
    @Override
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<CFMongoCollection> namedMethodInvoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (namedMethodInvoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.info("mongo service method " + methodName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        Object invokeObject = namedMethodInvoker.invoke(this, args);
        long endTime = System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        logger.info("mongo service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }

    /**
     * Only the no-argument call is accepted; any other count raises UnsupportedBaseTypeException
     * naming getDb.
     */
    private static Object invokeGetDb(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getDb();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getDb", obj);
        }
    }

    /**
     * Zero, one or two arguments select count(), count(query) or count(query, options). The
     * options value is cast with Cast._Map, and the query is passed as supplied.
     */
    private static Object invokeCount(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.count();
            case 1:
                argColl = new ArgumentCollection(new String[]{"query"}, args);
                return obj.count(argColl.get("query"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"query", "countOptionsMap"}, args);
                return obj.count(argColl.get("query"), Cast._Map(argColl.get("countOptionsMap")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("count", obj);
        }
    }

    /**
     * Same argument rules as count, with the read-labelled monitoring of countDocuments.
     */
    private static Object invokeCountDocuments(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.countDocuments();
            case 1:
                argColl = new ArgumentCollection(new String[]{"query"}, args);
                return obj.countDocuments(argColl.get("query"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"query", "countOptionsMap"}, args);
                return obj.countDocuments(argColl.get("query"), Cast._Map(argColl.get("countOptionsMap")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("countDocuments", obj);
        }
    }

    /**
     * Takes exactly two arguments, which Cast._castForInvokeGen converts to driver CountOptions
     * and Bson. Any other count is rejected.
     */
    private static Object invokeCountWithOptions(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"countOptions", "queryFilter"}, args);
                return obj.__count((CountOptions) Cast._castForInvokeGen(argColl.get("countOptions"),
                        CountOptions.class), (Bson) Cast._castForInvokeGen(argColl.get("queryFilter"), Bson.class));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("__count", obj);
        }
    }

    /**
     * The optional options map is cast with Cast._Map.
     */
    private static Object invokeEstimatedDocumentCount(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.estimatedDocumentCount();
            case 1:
                argColl = new ArgumentCollection(new String[]{"optionsMap"}, args);
                return obj.estimatedDocumentCount(Cast._Map(argColl.get("optionsMap")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("estimatedDocumentCount", obj);
        }
    }

    /**
     * A field name is required, so a call with no arguments is rejected. The field is cast to
     * String and the query is left as supplied.
     */
    private static Object invokeDistinct(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"field"}, args);
                return obj.distinct(Cast._String(argColl.get("field")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"field", "query"}, args);
                return obj.distinct(Cast._String(argColl.get("field")), argColl.get("query"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"field", "query", "options"}, args);
                return obj.distinct(Cast._String(argColl.get("field")), argColl.get("query"),
                        Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("distinct", obj);
        }
    }

    /**
     * Query and projection are both cast with Cast._Map, unlike count, which passes its query
     * unconverted.
     */
    private static Object invokeFind(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.find();
            case 1:
                argColl = new ArgumentCollection(new String[]{"query"}, args);
                return obj.find(Cast._Map(argColl.get("query")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"query", "projection"}, args);
                return obj.find(Cast._Map(argColl.get("query")), Cast._Map(argColl.get("projection")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("find", obj);
        }
    }

    /**
     * Same argument rules as find, ending in the single-document result.
     */
    private static Object invokeFindOne(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.findOne();
            case 1:
                argColl = new ArgumentCollection(new String[]{"query"}, args);
                return obj.findOne(Cast._Map(argColl.get("query")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"query", "projection"}, args);
                return obj.findOne(Cast._Map(argColl.get("query")), Cast._Map(argColl.get("projection")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("findOne", obj);
        }
    }

    /**
     * A pipeline is required and is cast with Cast._List; the optional options are cast with
     * Cast._Map.
     */
    private static Object invokeAggregate(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"pipeline"}, args);
                return obj.aggregate(Cast._List(argColl.get("pipeline")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"pipeline", "options"}, args);
                return obj.aggregate(Cast._List(argColl.get("pipeline")), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("aggregate", obj);
        }
    }

    /**
     * Accepts all three forms; zero arguments watch the whole collection.
     */
    private static Object invokeWatch(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.watch();
            case 1:
                argColl = new ArgumentCollection(new String[]{"pipeline"}, args);
                return obj.watch(Cast._List(argColl.get("pipeline")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"pipeline", "options"}, args);
                return obj.watch(Cast._List(argColl.get("pipeline")), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("watch", obj);
        }
    }

    /**
     * The map and reduce sources are both required and cast to String.
     */
    private static Object invokeMapReduce(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"mapFunc", "reduceFunc"}, args);
                return obj.mapReduce(Cast._String(argColl.get("mapFunc")), Cast._String(argColl.get("reduceFunc")));
            case 3:
                argColl = new ArgumentCollection(new String[]{"mapFunc", "reduceFunc", "options"}, args);
                return obj.mapReduce(Cast._String(argColl.get("mapFunc")), Cast._String(argColl.get("reduceFunc")),
                        Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("mapReduce", obj);
        }
    }

    /**
     * The document is passed uncast, so a JSON string reaches the parse in insertOne.
     */
    private static Object invokeInsertOne(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"document"}, args);
                return obj.insertOne(argColl.get("document"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"document", "insertOptions"}, args);
                return obj.insertOne(argColl.get("document"), Cast._Map(argColl.get("insertOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("insertOne", obj);
        }
    }

    /**
     * Document uncast, so a List keeps its elements for one request each.
     */
    private static Object invokeInsertMany(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"document"}, args);
                return obj.insertMany(argColl.get("document"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"document", "insertOptions"}, args);
                return obj.insertMany(argColl.get("document"), Cast._Map(argColl.get("insertOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("insertMany", obj);
        }
    }

    /**
     * Same argument names as insertOne, reaching the shared insert path directly.
     */
    private static Object invokeInsert(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"document"}, args);
                return obj.insert(argColl.get("document"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"document", "insertOptions"}, args);
                return obj.insert(argColl.get("document"), Cast._Map(argColl.get("insertOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("insert", obj);
        }
    }

    /**
     * Looks the filter up under the name Filter, matching the Java parameter.
     */
    private static Object invokeDeleteOne(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"Filter"}, args);
                return obj.deleteOne(argColl.get("Filter"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"Filter", "options"}, args);
                return obj.deleteOne(argColl.get("Filter"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteOne", obj);
        }
    }

    /**
     * Same capitalized Filter name as deleteOne.
     */
    private static Object invokeDeleteMany(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"Filter"}, args);
                return obj.deleteMany(argColl.get("Filter"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"Filter", "options"}, args);
                return obj.deleteMany(argColl.get("Filter"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteMany", obj);
        }
    }

    /**
     * Filter and update are both required; options are cast with Cast._Map.
     */
    private static Object invokeUpdateOne(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "update"}, args);
                return obj.updateOne(argColl.get("filter"), argColl.get("update"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"filter", "update", "options"}, args);
                return obj.updateOne(argColl.get("filter"), argColl.get("update"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("updateOne", obj);
        }
    }

    /**
     * Same argument names as updateOne, with the many-document method as target.
     */
    private static Object invokeUpdateMany(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "update"}, args);
                return obj.updateMany(argColl.get("filter"), argColl.get("update"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"filter", "update", "options"}, args);
                return obj.updateMany(argColl.get("filter"), argColl.get("update"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("updateMany", obj);
        }
    }

    /**
     * This form names its first argument query rather than filter.
     */
    private static Object invokeUpdate(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"query", "update"}, args);
                return obj.update(argColl.get("query"), argColl.get("update"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"query", "update", "options"}, args);
                return obj.update(argColl.get("query"), argColl.get("update"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("update", obj);
        }
    }

    /**
     * The second argument is named replacement and is passed uncast.
     */
    private static Object invokeReplaceOne(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "replacement"}, args);
                return obj.replaceOne(argColl.get("filter"), argColl.get("replacement"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"filter", "replacement", "options"}, args);
                return obj.replaceOne(argColl.get("filter"), argColl.get("replacement"),
                        Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("replaceOne", obj);
        }
    }

    /**
     * Operations are cast with Cast._List and options with Cast._Map.
     */
    private static Object invokeBulkWrite(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"operations"}, args);
                return obj.bulkWrite(Cast._List(argColl.get("operations")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"operations", "writeOptions"}, args);
                return obj.bulkWrite(Cast._List(argColl.get("operations")), Cast._Map(argColl.get("writeOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("bulkWrite", obj);
        }
    }

    /**
     * dropTarget is cast with Cast._boolean, and the one-argument form passes false.
     */
    private static Object invokeRenameCollection(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"target"}, args);
                return obj.renameCollection(Cast._String(argColl.get("target")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"target", "dropTarget"}, args);
                return obj.renameCollection(Cast._String(argColl.get("target")),
                        Cast._boolean(argColl.get("dropTarget")));
            case 3:
                argColl = new ArgumentCollection(new String[]{"target", "dropTarget", "options"}, args);
                return obj.renameCollection(Cast._String(argColl.get("target")),
                        Cast._boolean(argColl.get("dropTarget")), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("renameCollection", obj);
        }
    }

    /**
     * The filter is passed uncast; options are optional.
     */
    private static Object invokeFindOneAndDelete(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"filter"}, args);
                return obj.findOneAndDelete(argColl.get("filter"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "options"}, args);
                return obj.findOneAndDelete(argColl.get("filter"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("findOneAndDelete", obj);
        }
    }

    /**
     * Filter and replacement are both required and passed uncast.
     */
    private static Object invokeFindOneAndReplace(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "replacement"}, args);
                return obj.findOneAndReplace(argColl.get("filter"), argColl.get("replacement"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"filter", "replacement", "options"}, args);
                return obj.findOneAndReplace(argColl.get("filter"), argColl.get("replacement"),
                        Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("findOneAndReplace", obj);
        }
    }

    /**
     * Filter and update are both required, and conversion happens inside findOneAndUpdate.
     */
    private static Object invokeFindOneAndUpdate(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"filter", "update"}, args);
                return obj.findOneAndUpdate(argColl.get("filter"), argColl.get("update"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"filter", "update", "options"}, args);
                return obj.findOneAndUpdate(argColl.get("filter"), argColl.get("update"),
                        Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("findOneAndUpdate", obj);
        }
    }

    /**
     * Zero arguments use csDelegate only; one argument lets the options pick the session and write
     * concern.
     */
    private static Object invokeDrop(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.drop();
            case 1:
                argColl = new ArgumentCollection(new String[]{"options"}, args);
                return obj.drop(Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("drop", obj);
        }
    }

    /**
     * Keys are passed uncast so BsonUtils.to can convert them.
     */
    private static Object invokeCreateIndex(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"keys"}, args);
                return obj.createIndex(argColl.get("keys"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"keys", "options"}, args);
                return obj.createIndex(argColl.get("keys"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("createIndex", obj);
        }
    }

    /**
     * The key patterns are cast with Cast._List before each entry is checked to be a struct.
     */
    private static Object invokeCreateIndexes(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"keyPatterns"}, args);
                return obj.createIndexes(Cast._List(argColl.get("keyPatterns")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"keyPatterns", "options"}, args);
                return obj.createIndexes(Cast._List(argColl.get("keyPatterns")), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("createIndexes", obj);
        }
    }

    /**
     * Zero or one argument; the options are cast with Cast._Map.
     */
    private static Object invokeGetIndexes(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getIndexes();
            case 1:
                argColl = new ArgumentCollection(new String[]{"options"}, args);
                return obj.getIndexes(Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getIndexes", obj);
        }
    }

    /**
     * The index is passed uncast so dropIndex can tell a name from a key pattern.
     */
    private static Object invokeDropIndex(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"index"}, args);
                return obj.dropIndex(argColl.get("index"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"index", "options"}, args);
                return obj.dropIndex(argColl.get("index"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("dropIndex", obj);
        }
    }

    /**
     * Zero arguments drop every index; an indexes value is passed uncast for _dropIndexes to sort
     * out.
     */
    private static Object invokeDropIndexes(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.dropIndexes();
            case 1:
                argColl = new ArgumentCollection(new String[]{"indexes"}, args);
                return obj.dropIndexes(argColl.get("indexes"));
            case 2:
                argColl = new ArgumentCollection(new String[]{"indexes", "options"}, args);
                return obj.dropIndexes(argColl.get("indexes"), Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("dropIndexes", obj);
        }
    }

    /**
     * The single argument is the writeConcern struct added to the command.
     */
    private static Object invokeReIndex(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.reIndex();
            case 1:
                argColl = new ArgumentCollection(new String[]{"writeConcern"}, args);
                return obj.reIndex(Cast._Map(argColl.get("writeConcern")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("reIndex", obj);
        }
    }

    /**
     * Exactly one struct argument describing the write concern.
     */
    private static Object invokeWithWriteConcern(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"wConcernMap"}, args);
                return obj.withWriteConcern(Cast._Map(argColl.get("wConcernMap")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("withWriteConcern", obj);
        }
    }

    /**
     * Exactly one struct argument describing the read preference.
     */
    private static Object invokeWithReadPreference(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"prefMap"}, args);
                return obj.withReadPreference(Cast._Map(argColl.get("prefMap")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("withReadPreference", obj);
        }
    }

    /**
     * The level name is cast to String before ReadConcernLevel parses it.
     */
    private static Object invokeWithReadConcern(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"readConcern"}, args);
                return obj.withReadConcern(Cast._String(argColl.get("readConcern")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("withReadConcern", obj);
        }
    }

    /**
     * The session argument is converted to CFMongoClientSession with Cast._castForInvokeGen.
     */
    private static Object invokeWithSession(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"session"}, args);
                return obj.withSession((CFMongoClientSession) Cast._castForInvokeGen(argColl.get("session"),
                        CFMongoClientSession.class));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("withSession", obj);
        }
    }

    /**
     * No arguments; removes the default session.
     */
    private static Object invokeClearSession(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.clearSession();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("clearSession", obj);
        }
    }

    /**
     * No arguments; returns the default session or null.
     */
    private static Object invokeGetSession(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getSession();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSession", obj);
        }
    }

    /**
     * No arguments; returns the bare collection name.
     */
    private static Object invokeGetName(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getName();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getName", obj);
        }
    }

    /**
     * No arguments; returns the metadata HashMap.
     */
    private static Object invokeGetMetadata(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getMetadata();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getMetadata", obj);
        }
    }

    /**
     * Zero or one argument; options are merged into the collStats command.
     */
    private static Object invokeStats(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.stats();
            case 1:
                argColl = new ArgumentCollection(new String[]{"options"}, args);
                return obj.stats(Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("stats", obj);
        }
    }

    /**
     * Zero or one argument; options become the latencyStats value in the stage.
     */
    private static Object invokeLatencyStats(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.latencyStats();
            case 1:
                argColl = new ArgumentCollection(new String[]{"options"}, args);
                return obj.latencyStats(Cast._Map(argColl.get("options")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("latencyStats", obj);
        }
    }

    /**
     * No arguments; runs one collStats command.
     */
    private static Object invokeIsCapped(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.isCapped();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("isCapped", obj);
        }
    }

    /**
     * No arguments; the value is returned as the reply holds it.
     */
    private static Object invokeStorageSize(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.storageSize();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("storageSize", obj);
        }
    }

    /**
     * No arguments; reads a single collStats field.
     */
    private static Object invokeTotalIndexSize(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.totalIndexSize();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("totalIndexSize", obj);
        }
    }

    /**
     * No arguments; returns the long sum of the two sizes.
     */
    private static Object invokeTotalSize(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.totalSize();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("totalSize", obj);
        }
    }

    /**
     * No arguments; returns the reply's size field.
     */
    private static Object invokeDataSize(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.dataSize();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("dataSize", obj);
        }
    }

    /**
     * No arguments; returns the reply's avgObjSize field.
     */
    private static Object invokeAvgObjSize(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.avgObjSize();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("avgObjSize", obj);
        }
    }

    /**
     * No arguments; returns the reply's max field, or null when the reply lacks it.
     */
    private static Object invokeMax(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.max();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("max", obj);
        }
    }

    /**
     * No arguments; returns the per-index sizes.
     */
    private static Object invokeIndexSizes(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.indexSizes();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("indexSizes", obj);
        }
    }

    /**
     * No arguments; returns the concern as a Map.
     */
    private static Object invokeGetWriteConcern(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getWriteConcern();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getWriteConcern", obj);
        }
    }

    /**
     * No arguments; returns the JSON text.
     */
    private static Object invokeGetReadConcern(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getReadConcern();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getReadConcern", obj);
        }
    }

    /**
     * No arguments; returns the preference as a Map.
     */
    private static Object invokeGetReadPreference(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getReadPreference();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getReadPreference", obj);
        }
    }

    /**
     * No arguments; returns the fixed dump label.
     */
    private static Object invokeGetLabel(CFMongoCollection obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.getLabel();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getLabel", obj);
        }
    }
}
