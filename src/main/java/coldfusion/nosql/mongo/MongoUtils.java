/*
 * Converts ColdFusion configuration structs into MongoDB driver option objects, and converts
 * driver results back into structs. For each kind of option there is a static table that maps an
 * option name to a setter. A get method creates the option object, or takes the iterable, and
 * fillObject runs each non-null config entry through the setter of the same name. The setters read
 * values through the typed get*Property helpers, which check the type and throw
 * MongoConfigException on a mismatch. Write concerns and read preferences are built by merging
 * config keys onto an optional base value. The toMap and to methods turn driver objects back into
 * structs.
 */
package coldfusion.nosql.mongo;

import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructOrdered;
import coldfusion.util.RB;

import com.mongodb.ClientSessionOptions;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.TaggableReadPreference;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.bulk.WriteConcernError;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.gridfs.model.GridFSDownloadOptions;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.CreateViewOptions;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.MapReduceAction;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.ValidationAction;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.model.changestream.FullDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * All members are static. The option tables are filled once, when the class is initialised, and
 * afterwards they are only read through get.
 */
public final class MongoUtils {
    // Map used to Create collation Object for getCollation
    private static final ConsumerMap<Collation.Builder> collationOptions = new ConsumerMap<Collation.Builder>() {
        private static final long serialVersionUID = 1L;
        {
            put("locale", (options, value) -> options.locale(getStringProperty("collation locale", value)));
            put("caseLevel", (options, value) -> options.caseLevel(getBooleanProperty("collation caseLevel", value)));
            put("caseFirst", (options, value) -> options.collationCaseFirst(CollationCaseFirst.fromString((getStringProperty("collation caseFirst", value)))));
            // Strength is validated here before CollationStrength.fromInt is called, so a value
            // above the IDENTICAL level fails with a ConfigTypeMisMatch message that names the
            // value. Negative values are already rejected by getIntegerProperty.
            put("strength", (options, value) -> {
                int val = (getIntegerProperty("collation strength", value));
                if (val > CollationStrength.IDENTICAL.getIntRepresentation()) {
                    throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.illegalcollationstrength", val));
                }
                options.collationStrength(CollationStrength.fromInt(val));
            });
            put("numericOrdering", (options, value) -> options.numericOrdering(getBooleanProperty("collation numericOrdering", value)));
            put("normalization", (options, value) -> options.normalization(getBooleanProperty("collation normalization", value)));
            put("backwards", (options, value) -> options.backwards(getBooleanProperty("collation backwards", value)));
            put("maxVariable", (options, value) -> options.collationMaxVariable(CollationMaxVariable.fromString(getStringProperty("collation maxVariable", value))));
            put("alternate", (options, value) -> options.collationAlternate((CollationAlternate.fromString(getStringProperty("collation alternate", value)))));
        }
    };
    // Map used to set create collection the options form configMap. the configMap
    // will contain keys mentioned in keys.
    private static final ConsumerMap<CreateCollectionOptions> createCollectionOptions = new ConsumerMap<CreateCollectionOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("capped", (options, value) -> options.capped(getBooleanProperty("capped", value)));
            put("autoIndexId", (options, value) -> options.autoIndex(getBooleanProperty("autoIndexId", value)));
            put("size", (options, value) -> options.sizeInBytes(getLongProperty("size", value)));
            put("max", (options, value) -> options.maxDocuments(getLongProperty("max", value)));
            put("usePowerOf2Sizes", (options, value) -> options.usePowerOf2Sizes(getBooleanProperty("usePowerOf2Sizes", value)));
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            // The three validation keys change the ValidationOptions object held inside the
            // CreateCollectionOptions, not a new one, so validationLevel, validationAction and
            // validator can be given together and all take effect.
            put("validationLevel", (options, value) -> options.getValidationOptions().validationLevel(ValidationLevel.fromString(getStringProperty("validationLevel", value))));
            put("validationAction", (options, value) -> options.getValidationOptions().validationAction(ValidationAction.fromString(getStringProperty("validationAction", value))));
            put("validator", (options, value) -> {
                Map<?, ?> validatorMap = getMapProperty("validator", value);
                BsonDocument bsonDocument = BsonUtils.to(validatorMap);
                options.getValidationOptions().validator(bsonDocument);
            });
            put("storageEngineOptions", (options, value) -> {
                Map<?, ?> storageEngineOptionsMap = getMapProperty("storageEngineOptions", value);
                BsonDocument bsonDocument = BsonUtils.to(storageEngineOptionsMap);
                options.storageEngineOptions(bsonDocument);
            });
            // Only the storageEngine sub-key of indexOptionDefaults is read; any other sub-keys in
            // that struct are ignored. If storageEngine is absent, the default index options are
            // left as they are.
            put("indexOptionDefaults", (options, value) -> {
                Map<?, ?> indexOptionDefaultsMap = getMapProperty("indexOptionDefaults", value);
                Object obj = indexOptionDefaultsMap.get("storageEngine");
                if (obj != null) {
                    Map<?, ?> storageEngineMap = getMapProperty("storageEngine", obj);
                    BsonDocument bsonDocument = BsonUtils.to(storageEngineMap);
                    options.getIndexOptionDefaults().storageEngine(bsonDocument);
                }
            });
        }
    };
    /**
     * Views accept only a collation; any other key in the config struct is ignored by fillObject.
     */
    private static final ConsumerMap<CreateViewOptions> createViewOptions = new ConsumerMap<CreateViewOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
        }
    };
    // maps for various iterables
    private static final ConsumerMap<ListIndexesIterable> listIndexesIterable = new ConsumerMap<ListIndexesIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            // maxTime and maxTimems are both taken as milliseconds. If a struct gives both, the
            // one that fillObject visits last wins, because each calls the same maxTime setter.
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty("maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty("maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    private static final ConsumerMap<ListCollectionsIterable> listCollectionsIterable = new ConsumerMap<ListCollectionsIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty("maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty("maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    private static final ConsumerMap<AggregateIterable> aggregateIterable = new ConsumerMap<AggregateIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty("maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty("maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            // maxAwaitTime and maxAwaitTimems both set the await timeout in milliseconds, which is
            // kept apart from the maxTime limit above.
            put("maxAwaitTime", (options, value) -> {
                Long val = (getLongProperty("maxAwaitTime", value));
                options.maxAwaitTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxAwaitTimems", (options, value) -> {
                Long val = (getLongProperty("maxAwaitTimems", value));
                options.maxAwaitTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("allowDiskUse", (options, value) -> options.allowDiskUse(getBooleanProperty("allowDiskUse", value)));
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
            // The hint must be a struct index specification; it is converted to a BsonDocument. A
            // plain index name string is not accepted here and fails in getMapProperty.
            put("hint", (options, value) -> {
                Map<?, ?> hintMap = getMapProperty("hint", value);
                BsonDocument bsonDocument = BsonUtils.to(hintMap);
                options.hint(bsonDocument);
            });
            put("comment", (options, value) -> options.comment(getStringProperty("comment", value)));
        }
    };
    private static final ConsumerMap<MapReduceIterable> mapReduceIterable = new ConsumerMap<MapReduceIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty("maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty("maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
            put("jsMode", (options, value) -> options.jsMode(getBooleanProperty("jsMode", value)));
            put("verbose", (options, value) -> options.verbose(getBooleanProperty("verbose", value)));
            put("sharded", (options, value) -> options.sharded(getBooleanProperty("sharded", value)));
            put("nonAtomic", (options, value) -> options.nonAtomic(getBooleanProperty("nonAtomic", value)));
            // The limit goes through getIntegerProperty, so a negative value is rejected and zero
            // is passed to the driver unchanged.
            put("limit", (options, value) -> {
                int val = (getIntegerProperty("limit", value));
                options.limit(val);
            });
            put("finalize", (options, value) -> options.finalizeFunction(getStringProperty("finalize", value)));
            put("collection", (options, value) -> options.collectionName(getStringProperty("collection", value)));
            put("database", (options, value) -> options.databaseName(getStringProperty("database", value)));
            // The action name is upper-cased and then resolved with the enum's valueOf, so "merge"
            // and "Merge" both give MapReduceAction.MERGE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            put("action", (options, value) -> options.action((MapReduceAction.valueOf(getStringProperty("action", value).toUpperCase()))));
            put("sort", (options, value) -> options.sort(BsonUtils.to(getMapProperty("sort", value))));
            put("scope", (options, value) -> options.scope(BsonUtils.to(getMapProperty("scope", value))));
            // The config key "query" feeds the driver's filter setter, while sort and scope keep
            // their own names. All three must be structs.
            put("query", (options, value) -> options.filter(BsonUtils.to(getMapProperty("query", value))));
        }
    };

    /**
     * Resolves a change-stream fullDocument mode by comparing the given string, ignoring case,
     * with each constant's wire value; for example "UPDATELOOKUP" matches the constant whose value
     * is "updateLookup". A null or unmatched string throws IllegalArgumentException, and the
     * message quotes the input.
     */
    private static FullDocument fullDocumentFromString(String changeStreamFullDocument) {
        if (changeStreamFullDocument != null) {
            for (FullDocument fullDocument : FullDocument.values()) {
                if (changeStreamFullDocument.equalsIgnoreCase(fullDocument.getValue())) {
                    return fullDocument;
                }
            }
        }
        throw new IllegalArgumentException(String.format("'%s' is not a valid ChangeStreamFullDocument", changeStreamFullDocument));
    }

    private static final ConsumerMap<ChangeStreamIterable> changeStreamIterable = new ConsumerMap<ChangeStreamIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("resumeAfter", (options, value) -> options.resumeAfter(BsonUtils.to(getMapProperty("resumeAfter", value))));
            put("startAfter", (options, value) -> options.startAfter(BsonUtils.to(getMapProperty("startAfter", value))));
            put("fullDocument", (options, value) -> {
                FullDocument fullDocument = fullDocumentFromString(getStringProperty("fullDocument", value));
                options.fullDocument(fullDocument);
            });
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            // Only the key with the MS suffix is recognised for change streams, and its value is
            // taken in milliseconds.
            put("maxAwaitTimeMS", (options, value) -> {
                Long val = (getLongProperty("Count Options maxTime", value));
                options.maxAwaitTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            // A CFBsonTimeStamp keeps its own increment; its time is read through the Date cast,
            // and the milliseconds are divided down to whole seconds. For any other value
            // converted to a Date, the increment is 0; for example, a date 1500 ms after the epoch
            // gives the timestamp (1, 0). If Cast._Date yields null, no start time is set.
            put("startAtOperationTime", (options, value) -> {
                if (value instanceof CFBsonTimeStamp cfBsonTimeStamp) {
                    options.startAtOperationTime(new BsonTimestamp((int) (((Date) value).getTime() / 1000), cfBsonTimeStamp.getInc()));
                } else {
                    Date date = Cast._Date(value);
                    if (date != null) {
                        options.startAtOperationTime(new BsonTimestamp((int) (date.getTime() / 1000), 0));
                    }
                }
            });
        }
    };
    private static final ConsumerMap<DistinctIterable> distinctIterable = new ConsumerMap<DistinctIterable>() {
        private static final long serialVersionUID = 1L;
        {
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("batchSize", (options, value) -> options.batchSize(getIntegerProperty("batchSize", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty("Count Options maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty("Count Options maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    /**
     * Prefix for the option name in the error messages of count and index-related setters, so that
     * a bad maxTime reports a label like "Count Options maxTime".
     */
    private static final String COUNT_OPTIONS_SPACE = "Count Options ";
    private static final ConsumerMap<CountOptions> countOptions = new ConsumerMap<CountOptions>() {
        private static final long serialVersionUID = 1L;
        {
            // limit and skip both go through getIntegerProperty, so each must be a whole number of
            // zero or more.
            put("limit", (options, value) -> options.limit(getIntegerProperty(COUNT_OPTIONS_SPACE + "limit", value)));
            put("skip", (options, value) -> options.skip(getIntegerProperty(COUNT_OPTIONS_SPACE + "skip", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("hint", (options, value) -> {
                Map<?, ?> hintMap = getMapProperty(COUNT_OPTIONS_SPACE + "hint", value);
                BsonDocument bsonDocument = BsonUtils.to(hintMap);
                options.hint(bsonDocument);
            });
            // hint takes a struct index specification, while hintString takes an index name. If
            // both are given, the entry fillObject visits later is applied after the other.
            put("hintString", (options, value) -> options.hintString(getStringProperty(COUNT_OPTIONS_SPACE + "hintString", value)));
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
        }
    };
    /**
     * Estimated counts accept only a time limit, in milliseconds, under either of the two keys.
     */
    private static final ConsumerMap<EstimatedDocumentCountOptions> estimatedDocCountOptions = new ConsumerMap<EstimatedDocumentCountOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    private static final ConsumerMap<BulkWriteOptions> bulkWriteOptions = new ConsumerMap<BulkWriteOptions>() {
        private static final long serialVersionUID = 1L;
        {
            // ordered decides whether the bulk write stops at the first failing operation (true)
            // or goes on with the rest (false).
            put("ordered", (options, value) -> options.ordered(getBooleanProperty("ordered", value)));
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
        }
    };
    private static final ConsumerMap<DeleteOptions> deleteOptions = new ConsumerMap<DeleteOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
        }
    };
    private static final ConsumerMap<CFMongoUpdateOptions> updateOptions = new ConsumerMap<CFMongoUpdateOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("upsert", (options, value) -> options.upsert(getBooleanProperty("upsert", value)));
            put("multi", (options, value) -> options.multi(getBooleanProperty("multi", value)));
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            // Every element of arrayFilters is cast to a Map and converted to one Bson filter, in
            // list order. An element that is not a struct fails the cast with a
            // ClassCastException, not a MongoConfigException.
            put("arrayFilters", (options, value) -> {
                List<?> listMap = getListProperty("arrayFilters", value);
                List<Bson> arrayFilters = new ArrayList<Bson>();
                for (Object filterMap : listMap) {
                    arrayFilters.add(BsonUtils.to((Map<?, ?>) filterMap));
                }
                options.arrayFilters(arrayFilters);
            });
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
        }
    };
    private static final ConsumerMap<ReplaceOptions> replaceOptions = new ConsumerMap<ReplaceOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("upsert", (options, value) -> options.upsert(getBooleanProperty("upsert", value)));
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
        }
    };
    private static final ConsumerMap<RenameCollectionOptions> renameCollectionOptions = new ConsumerMap<RenameCollectionOptions>() {
        private static final long serialVersionUID = 1L;
        {
            // dropTarget lets a rename replace an existing collection that has the target name.
            put("dropTarget", (options, value) -> options.dropTarget(getBooleanProperty("dropTarget", value)));
        }
    };
    private static final ConsumerMap<IndexOptions> indexOptions = new ConsumerMap<IndexOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("background", (options, value) -> options.background(getBooleanProperty("background", value)));
            put("unique", (options, value) -> options.unique(getBooleanProperty("unique", value)));
            put("sparse", (options, value) -> options.sparse(getBooleanProperty("sparse", value)));
            put("defaultLanguage", (options, value) -> options.defaultLanguage(getStringProperty("defaultLanguage", value)));
            put("languageOverride", (options, value) -> options.languageOverride(getStringProperty("languageOverride", value)));
            put("name", (options, value) -> options.name(getStringProperty("name", value)));
            // expireAfterSeconds is a non-negative long, passed with a SECONDS unit, so a value of
            // 3600 expires documents one hour after their indexed date.
            put("expireAfterSeconds", (options, value) -> options.expireAfter(getLongProperty("expireAfterSeconds", value), TimeUnit.SECONDS));
            // The index version settings use getPositiveIntegerProperty, so 0 is rejected here,
            // unlike the plain integer options, which accept it.
            put("textIndexVersion", (options, value) -> options.textVersion(MongoUtils.getPositiveIntegerProperty("textIndexVersion", value)));
            put("2dsphereIndexVersion", (options, value) -> options.sphereVersion(MongoUtils.getPositiveIntegerProperty("2dsphereIndexVersion", value)));
            put("version", (options, value) -> options.version(MongoUtils.getPositiveIntegerProperty("version", value)));
            put("bits", (options, value) -> options.bits(MongoUtils.getPositiveIntegerProperty("bits", value)));
            // min, max and bucketSize are doubles with no range check; any number Cast can convert
            // is passed on, including negatives.
            put("min", (options, value) -> options.min(MongoUtils.getDoubleProperty("min", value)));
            put("max", (options, value) -> options.max(MongoUtils.getDoubleProperty("max", value)));
            put("bucketSize", (options, value) -> options.bucketSize(MongoUtils.getDoubleProperty("bucketSize", value)));
            put("weights", (options, value) -> options.weights(BsonUtils.to(getMapProperty("weights", value))));
            put("partialFilterExpression", (options, value) -> options.partialFilterExpression(BsonUtils.to(getMapProperty("partialFilterExpression", value))));
            put("storageEngine", (options, value) -> options.storageEngine(BsonUtils.to(getMapProperty("storageEngine", value))));
        }
    };
    private static final ConsumerMap<CreateIndexOptions> createIndexOptions = new ConsumerMap<CreateIndexOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    private static final ConsumerMap<DropIndexOptions> dropIndexOptions = new ConsumerMap<DropIndexOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
        }
    };
    private static final ConsumerMap<FindOneAndDeleteOptions> findOneAndDeleteOptions = new ConsumerMap<FindOneAndDeleteOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("projection", (options, value) -> {
                options.projection(BsonUtils.to(getMapProperty("projection", value)));
            });
            put("sort", (options, value) -> {
                options.sort(BsonUtils.to(getMapProperty("sort", value)));
            });
        }
    };
    private static final ConsumerMap<FindOneAndReplaceOptions> findOneAndReplaceOptions = new ConsumerMap<FindOneAndReplaceOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("upsert", (options, value) -> options.upsert(getBooleanProperty("upsert", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("projection", (options, value) -> {
                options.projection(BsonUtils.to(getMapProperty("projection", value)));
            });
            put("sort", (options, value) -> {
                options.sort(BsonUtils.to(getMapProperty("sort", value)));
            });
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
            // A true returnNewDocument returns the document after the change
            // (ReturnDocument.AFTER), and false returns it as it was before (BEFORE).
            put("returnNewDocument", (options, value) ->
                options.returnDocument(getBooleanProperty("returnNewDocument", value).booleanValue() ? ReturnDocument.AFTER : ReturnDocument.BEFORE));
        }
    };
    private static final ConsumerMap<FindOneAndUpdateOptions> findOneAndUpdateOptions = new ConsumerMap<FindOneAndUpdateOptions>() {
        private static final long serialVersionUID = 1L;
        {
            put("upsert", (options, value) -> options.upsert(getBooleanProperty("upsert", value)));
            put("maxTime", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTime", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("maxTimems", (options, value) -> {
                Long val = (getLongProperty(COUNT_OPTIONS_SPACE + "maxTimems", value));
                options.maxTime(val, TimeUnit.MILLISECONDS);
            });
            put("collation", (options, value) -> {
                Map<?, ?> collationMap = getMapProperty("collation", value);
                Collation collation = MongoUtils.getCollation(collationMap);
                options.collation(collation);
            });
            put("projection", (options, value) -> {
                options.projection(BsonUtils.to(getMapProperty("projection", value)));
            });
            put("sort", (options, value) -> {
                options.sort(BsonUtils.to(getMapProperty("sort", value)));
            });
            put("bypassDocumentValidation", (options, value) -> options.bypassDocumentValidation(getBooleanProperty("bypassDocumentValidation", value)));
            put("returnNewDocument", (options, value) ->
                options.returnDocument(getBooleanProperty("returnNewDocument", value).booleanValue() ? ReturnDocument.AFTER : ReturnDocument.BEFORE));
            // Built the same way as the update arrayFilters: each element is cast to a Map and
            // converted to a Bson filter, in order.
            put("arrayFilters", (options, value) -> {
                List<?> listMap = getListProperty("arrayFilters", value);
                List<Bson> arrayFilters = new ArrayList<Bson>();
                for (Object filterMap : listMap) {
                    arrayFilters.add(BsonUtils.to((Map<?, ?>) filterMap));
                }
                options.arrayFilters(arrayFilters);
            });
        }
    };
    private static final ConsumerMap<GridFSUploadOptions> gridFSUploadOptions = new ConsumerMap<GridFSUploadOptions>() {
        private static final long serialVersionUID = 1L;
        {
            // The chunk size must be at least 1 byte; 0 or a negative value is rejected by
            // getPositiveIntegerProperty.
            put("chunkSizeBytes", (options, value) -> options.chunkSizeBytes(MongoUtils.getPositiveIntegerProperty("chunkSizeBytes", value)));
            // The metadata struct is wrapped in a Document, which is stored with the file.
            put("metadata", (options, value) -> {
                Map val = getMapProperty("metadata", value);
                options.metadata(new Document(val));
            });
        }
    };
    private static final ConsumerMap<GridFSDownloadOptions> gridFSDownloadOptions = new ConsumerMap<GridFSDownloadOptions>() {
        private static final long serialVersionUID = 1L;
        {
            // Unlike the other integer options, revision is converted with Cast._int directly and
            // has no sign check, so negative revision numbers reach the driver as given.
            put("revision", (options, value) -> options.revision(Cast._int(value, false)));
        }
    };

    /**
     * A null or empty config struct gives null, not a default options object; callers therefore
     * get null when no options are supplied. The same rule holds for every get method below that
     * creates a new options object.
     */
    public static CreateCollectionOptions getCreateCollectionOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new CreateCollectionOptions(), configMap, createCollectionOptions);
        }
        return null;
    }

    public static CreateViewOptions getCreateViewOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new CreateViewOptions(), configMap, createViewOptions);
        }
        return null;
    }

    public static CountOptions getCountOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new CountOptions(), configMap, countOptions);
        }
        return null;
    }

    /**
     * The iterable versions never return null: with no config they return the iterable they were
     * given, otherwise that same iterable after its setters have been applied.
     */
    public static <T> DistinctIterable<T> getDistinctIterable(Map<?, ?> configMap, DistinctIterable<T> itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, distinctIterable);
        }
        return itr;
    }

    public static EstimatedDocumentCountOptions getEstimatedCountOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new EstimatedDocumentCountOptions(), configMap, estimatedDocCountOptions);
        }
        return null;
    }

    public static BulkWriteOptions getBulkWriteOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new BulkWriteOptions(), configMap, bulkWriteOptions);
        }
        return null;
    }

    /**
     * The result is a CFMongoUpdateOptions filled from the updateOptions table, which includes the
     * multi flag beside upsert, collation, arrayFilters and bypassDocumentValidation.
     */
    public static CFMongoUpdateOptions getUpdateOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new CFMongoUpdateOptions(), configMap, updateOptions);
        }
        return null;
    }

    public static ReplaceOptions getReplaceOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new ReplaceOptions(), configMap, replaceOptions);
        }
        return null;
    }

    public static DeleteOptions getDeleteOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new DeleteOptions(), configMap, deleteOptions);
        }
        return null;
    }

    public static FindOneAndDeleteOptions getFindOneAndDeleteOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new FindOneAndDeleteOptions(), configMap, findOneAndDeleteOptions);
        }
        return null;
    }

    public static FindOneAndReplaceOptions getFindOneAndReplaceOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new FindOneAndReplaceOptions(), configMap, findOneAndReplaceOptions);
        }
        return null;
    }

    public static FindOneAndUpdateOptions getFindOneAndUpdateOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new FindOneAndUpdateOptions(), configMap, findOneAndUpdateOptions);
        }
        return null;
    }

    /**
     * Null or empty config gives null; otherwise a new IndexOptions holds every recognised key
     * from the table above.
     */
    public static IndexOptions getIndexOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new IndexOptions(), configMap, indexOptions);
        }
        return null;
    }

    public static CreateIndexOptions getCreateIndexOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new CreateIndexOptions(), configMap, createIndexOptions);
        }
        return null;
    }

    public static DropIndexOptions getDropIndexOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new DropIndexOptions(), configMap, dropIndexOptions);
        }
        return null;
    }

    public static ListIndexesIterable getListIndexesIterable(Map<?, ?> configMap, ListIndexesIterable itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, listIndexesIterable);
        }
        return itr;
    }

    public static ListCollectionsIterable getListCollectionsIterable(Map<?, ?> configMap, ListCollectionsIterable itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, listCollectionsIterable);
        }
        return itr;
    }

    /**
     * The aggregate settings are applied to the passed iterable, so the cursor the caller later
     * opens uses them.
     */
    public static AggregateIterable getAggregateIterable(Map<?, ?> configMap, AggregateIterable itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, aggregateIterable);
        }
        return itr;
    }

    public static MapReduceIterable getMapReduceIterable(Map<?, ?> configMap, MapReduceIterable itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, mapReduceIterable);
        }
        return itr;
    }

    public static ChangeStreamIterable getChangeStreamIterable(Map<?, ?> configMap, ChangeStreamIterable itr) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(itr, configMap, changeStreamIterable);
        }
        return itr;
    }

    /**
     * Builds session options from the same struct that may also hold transaction settings.
     */
    public static ClientSessionOptions getClientSessionOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() > 0) {
            ClientSessionOptions.Builder builder = ClientSessionOptions.builder();
            // The Map overload is chosen here, so a missing causalConsistency key gives null
            // rather than an exception.
            Object temp = getBooleanProperty("causalConsistency", configMap);
            if (temp != null) {
                builder.causallyConsistent((Boolean) temp);
                // If causalConsistency is the only key, the session is built at once, without
                // reading transaction settings.
                if (configMap.size() == 1) {
                    return builder.build();
                }
            }
            // Otherwise the whole map is read again for readConcern, readPreference and write
            // concern keys, and the result becomes the session's default transaction options.
            TransactionOptions transOptions = getTransactionOptions(configMap);
            if (temp == null && transOptions == null) {
                return null;
            }
            if (transOptions != null) {
                builder.defaultTransactionOptions(transOptions);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Null or empty config gives null. Otherwise each part is resolved from the same flat map, and
     * parts that are absent are passed to the builder as null.
     */
    public static TransactionOptions getTransactionOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() > 0) {
            ReadConcern readConcern = getReadConcern(configMap);
            // null is passed as the base, so only keys present in configMap form the read
            // preference and write concern; there is no inherited value to fall back on.
            ReadPreference readPreference = getReadPreference(configMap, null);
            WriteConcern wConcern = getWriteConcern(configMap, null);
            return TransactionOptions.builder().readConcern(readConcern).readPreference(readPreference).writeConcern(wConcern).build();
        }
        return null;
    }

    public static GridFSUploadOptions getGridFSUploadOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new GridFSUploadOptions(), configMap, gridFSUploadOptions);
        }
        return null;
    }

    public static GridFSDownloadOptions getGridFSDownloadOptions(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(new GridFSDownloadOptions(), configMap, gridFSDownloadOptions);
        }
        return null;
    }

    /**
     * Converts each aggregation stage to a BsonDocument, keeping pipeline order; an empty list
     * gives an empty list. The first element that is not a struct stops the conversion with a
     * ConfigTypeMisMatch error that names "pipeline".
     */
    public static List<? extends Bson> getPipeline(List<?> pipeline) {
        List<BsonDocument> bson = new ArrayList();
        for (Object pipelineItem : pipeline) {
            if (!(pipelineItem instanceof Map)) {
                throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidmap", "pipeline"));
            }
            BsonDocument bsonDoc = BsonUtils.to((Map<?, ?>) pipelineItem);
            bson.add(bsonDoc);
        }
        return bson;
    }

    /**
     * A null or empty collation struct gives null. The option setters that call this pass that
     * null straight to their collation setter, so "collation": {} sets no collation.
     */
    public static Collation getCollation(Map<?, ?> configMap) {
        if (configMap != null && configMap.size() != 0) {
            return fillObject(Collation.builder(), configMap, collationOptions).build();
        }
        return null;
    }

    /**
     * Applies config entries to filler in the map's own iteration order and returns the same
     * filler object. Entries with null values are skipped, so the setters never see null, and keys
     * missing from consumerMap are ignored without error; a misspelt option name therefore has no
     * effect.
     */
    private static <T> T fillObject(T filler, Map<?, ?> configMap, ConsumerMap<T> consumerMap) {
        configMap.forEach((key, value) -> {
            if (value != null) {
                BiConsumer<T, Object> biConsumer = consumerMap.get(key);
                if (biConsumer != null) {
                    biConsumer.accept(filler, value);
                }
            }
        });
        return filler;
    }

    /**
     * Looks up "session" in the config struct. It returns null when the map or the key is absent,
     * and throws ConfigTypeMisMatch when the value is anything other than a CFMongoClientSession.
     */
    public static CFMongoClientSession getSession(Map<?, ?> configMap) {
        if (configMap == null) {
            return null;
        }
        Object object = configMap.get("session");
        if (object != null) {
            if (object instanceof CFMongoClientSession) {
                return (CFMongoClientSession) object;
            } else {
                throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidsession"));
            }
        }
        return null;
    }

    /**
     * Returns null when retryWrites is absent, so the caller can tell "not given" from an explicit
     * false.
     */
    public static Boolean getRetryWrites(Map<?, ?> configMap) {
        return getBooleanProperty("retryWrites", configMap);
    }

    /**
     * Reads a nested "writeConcern" struct and builds a concern from it alone, with no base
     * concern. A non-struct value fails in getMapProperty; configMap itself must not be null.
     */
    public static WriteConcern getWriteConcern(Map<?, ?> configMap) {
        Object value = configMap.get("writeConcern");
        if (value == null) {
            return null;
        }
        Map<?, ?> wConcernMap = getMapProperty("writeConcern", value);
        return getWriteConcern(wConcernMap, null);
    }

    /**
     * Merges the concern keys of configMap onto wConcern. A null or empty map returns wConcern
     * unchanged, which may be null.
     */
    public static WriteConcern getWriteConcern(Map<?, ?> configMap, WriteConcern wConcern) {
        if (configMap == null || configMap.size() == 0) {
            return wConcern;
        }
        // any property missing from configMap falls back to the one of wConcern
        Object w = configMap.get("w");
        Integer wTimeOut = null;
        // wtimeout may also be given as wtimeoutMS, through getTimeSetting. It must be a
        // non-negative int, and it is taken as milliseconds.
        Object temp = getTimeSetting(configMap, "wtimeout");
        if (temp != null) {
            wTimeOut = getIntegerProperty("wtimeout", temp);
        } else if (wConcern != null) {
            wTimeOut = wConcern.getWTimeout(TimeUnit.MILLISECONDS);
        }
        // "j" is checked before "journal", so if both are present "j" wins. getAny returns the
        // matched key as well, so the error message names the key the user actually wrote.
        temp = getAny(configMap, "j", "journal");
        Boolean journal = null;
        if (temp != null) {
            journal = getBooleanProperty((String) ((Object[]) temp)[0], ((Object[]) temp)[1]);
        } else {
            if (wConcern != null) {
                journal = wConcern.getJournal();
            }
        }
        // fsync is only taken over from the base when the base has it turned on; a base with fsync
        // false leaves fsync as null here, so the base's own value stands.
        Boolean fsync = MongoUtils.getBooleanProperty("fsync", configMap);
        if (fsync == null && wConcern != null && wConcern.getFsync()) {
            fsync = true;
        }
        // check if any property has been defined
        if (w == null && wTimeOut == null && fsync == null && journal == null) {
            return wConcern;
        }
        WriteConcern toReturn = null;
        // check w value
        if (w == null) {
            // With no w given but other settings present, the base concern is refined. If there is
            // no base, ACKNOWLEDGED is used, and the timeout, journal and fsync are added to it.
            if (wConcern == null) {
                toReturn = WriteConcern.ACKNOWLEDGED;
            } else {
                toReturn = wConcern;
            }
        } else if (w instanceof String) {
            try {
                toReturn = new WriteConcern(Integer.parseInt((String) w));
            } catch (NumberFormatException e) {
                toReturn = new WriteConcern((String) w);
            }
        } else if (w instanceof Integer) {
            toReturn = new WriteConcern(MongoUtils.getIntegerProperty("w", w));
        } else {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidw"));
        }
        // Each with* call returns a new WriteConcern, so the result is reassigned at every step.
        // For example, {w:"2", wtimeout:500} with no base gives WriteConcern(2) with a 500 ms
        // timeout.
        if (wTimeOut != null) {
            toReturn = toReturn.withWTimeout(wTimeOut, TimeUnit.MILLISECONDS);
        }
        if (journal != null) {
            toReturn = toReturn.withJournal(journal);
        }
        if (fsync != null) {
            toReturn = toReturn.withFsync(fsync);
        }
        return toReturn;
    }

    /**
     * readConcern must be a string level name. It returns null when the map is null or the key is
     * absent.
     */
    public static ReadConcern getReadConcern(Map<?, ?> configMap) {
        if (configMap == null) {
            return null;
        }
        Object temp = MongoUtils.getStringProperty("readConcern", configMap);
        if (temp != null) {
            return new ReadConcern(ReadConcernLevel.fromString((String) temp));
        }
        return null;
    }

    /**
     * Null-safe entry point; the two-argument version calls configMap.get directly and needs a
     * non-null map.
     */
    public static ReadPreference getReadPreference(Map<?, ?> configMap) {
        if (configMap == null) {
            return null;
        }
        return getReadPreference(configMap, null);
    }

    /**
     * Merges readPreference, readPreferenceTags and maxStalenessSeconds from configMap onto the
     * optional base rPref. Tags and staleness from the base are only carried over when the base is
     * taggable.
     */
    public static ReadPreference getReadPreference(Map<?, ?> configMap, ReadPreference rPref) {
        TaggableReadPreference tRef = (rPref instanceof TaggableReadPreference) ? (TaggableReadPreference) rPref : null;

        String readPref = MongoUtils.getStringProperty("readPreference", configMap);
        if (readPref != null) {
            // "primary", in any case, returns at once, so tags and staleness in the config are
            // ignored for it.
            if (readPref.equalsIgnoreCase("primary")) {
                return ReadPreference.primary();
            }
            // The mode is resolved by name first. If both the new mode and the base can carry
            // tags, the base's tag sets and staleness are copied onto the new mode.
            Object temp = ReadPreference.valueOf(readPref);
            if (temp instanceof TaggableReadPreference && tRef != null) {
                rPref = ReadPreference.valueOf(readPref, tRef.getTagSetList(), tRef.getMaxStaleness(TimeUnit.SECONDS), TimeUnit.SECONDS);
            } else {
                rPref = (ReadPreference) temp;
            }
        }
        // Tags given in the config replace the base's tag sets rather than being added to them.
        Object readPreferenceTags = configMap.get("readPreferenceTags");
        // check maxStaleness
        Long maxStaleness = MongoUtils.getLongProperty("maxStalenessSeconds", configMap);
        if (maxStaleness == null && tRef != null) {
            maxStaleness = tRef.getMaxStaleness(TimeUnit.SECONDS);
        }
        if (readPreferenceTags != null) {
            if (maxStaleness == null) {
                return ReadPreference.valueOf(rPref.getName(), getReadPreferenceTagSet(readPreferenceTags));
            }
            return ReadPreference.valueOf(rPref.getName(), getReadPreferenceTagSet(readPreferenceTags), maxStaleness, TimeUnit.SECONDS);

        } else if (maxStaleness != null && rPref != null) {
            return ReadPreference.valueOf(rPref.getName(), getReadPreferenceTagSet(readPreferenceTags), maxStaleness, TimeUnit.SECONDS);
        } else {
            return rPref;
        }
    }

    /**
     * Accepts a hex string, a Date, raw bytes or any of the three wrapper types, and returns the
     * underlying ObjectId. Any other type, and null, throws IllegalArgumentException with no
     * message.
     */
    public static ObjectId getObjectId(Object objId) {
        if (objId instanceof String) {
            return new ObjectId((String) objId);
        } else if (objId instanceof Date) {
            return new ObjectId((Date) objId);
        } else if (objId instanceof ObjectId) {
            return (ObjectId) objId;
        } else if (objId instanceof byte[]) {
            return new ObjectId((byte[]) objId);
        } else if (objId instanceof CFMongoObjectID) {
            return ((CFMongoObjectID) objId).getId();
        } else if (objId instanceof BsonObjectId) {
            return ((BsonObjectId) objId).getValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Expects a list of structs, where each struct of string keys and string values becomes one
     * TagSet, in list order. For example, [{dc:"east", rack:"1"}, {}] gives two tag sets, the
     * second one empty. Any other shape throws InvalidReadPreferenceTagset.
     */
    private static List<TagSet> getReadPreferenceTagSet(Object readPreferenceTags) {
        if (readPreferenceTags == null) {
            return Collections.emptyList();
        }
        if (readPreferenceTags instanceof List) {
            List<?> readPrefTagList = (List<?>) readPreferenceTags;
            List<TagSet> tagSetList = new ArrayList<TagSet>();
            for (int i = 0; i < readPrefTagList.size(); i++) {
                Object tagsMapObj = readPrefTagList.get(i);
                if (tagsMapObj instanceof Map) {
                    List<Tag> tagSet = new ArrayList<Tag>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) tagsMapObj).entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (!(key instanceof String) ||!(value instanceof String)) {
                            throwInvalidTagsetException();
                        }
                        tagSet.add(new Tag((String) key, (String) value));
                    }
                    tagSetList.add(new TagSet(tagSet));
                } else {
                    throwInvalidTagsetException();
                }
            }
            return tagSetList;
        } else {
            throwInvalidTagsetException();
        }
        return null; // control should not come here
    }

    private static void throwInvalidTagsetException() {
        throw new MongoConfigException("InvalidReadPreferenceTagset", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidtagsetstructure"));
    }

    /**
     * Returns the first key, in argument order, whose value is non-null, together with that value
     * as {key, value}. It returns null when none matches.
     */
    private static Object[] getAny(Map<?, ?> map, String... keys) {
        Object obj = null;
        for (String key : keys) {
            obj = map.get(key);
            if (obj != null) {
                return new Object[]{key, obj};
            }
        }
        return null;
    }

    /**
     * Falls back to key + "MS" when the plain key has no value and does not already end in "ms" in
     * any case. So "wtimeout" also finds "wtimeoutMS", but "maxTimeMS" gets no second lookup.
     */
    public static Object getTimeSetting(Map<?, ?> map, String key) {
        Object obj = map.get(key);
        if (obj == null) {
            if (!key.toLowerCase().endsWith("ms")) {
                obj = map.get(key + "MS");
            }
        }
        return obj;
    }

    /**
     * A missing key gives null; a value of another type makes the cast fail, and that is turned
     * into ConfigTypeMisMatch.
     */
    public static String getStringProperty(String key, Map<?, ?> configMap) {
        try {
            return (String) configMap.get(key);
        } catch (ClassCastException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidstring", key));
        }
    }

    /**
     * Used by the table setters, which only pass non-null values; a null here would fail the
     * instanceof test and throw.
     */
    public static String getStringProperty(String key, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidstring", key));
    }

    /**
     * Null means the key is absent. A present value goes to the Object overload, which turns a
     * failed conversion into ConfigTypeMisMatch.
     */
    public static Boolean getBooleanProperty(String key, Map<?, ?> configMap) {
        Object temp = configMap.get(key);
        if (temp != null) {
            return getBooleanProperty(key, temp);
        }
        return null;

    }

    /**
     * Conversion is left to Cast._boolean, so whatever forms it accepts as booleans are accepted
     * here too.
     */
    public static Boolean getBooleanProperty(String key, Object value) {
        try {
            return Cast._boolean(value);
        } catch (Cast.BooleanConversionException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidboolean", key));
        }
    }

    public static Integer getIntegerProperty(String key, Map<?, ?> configMap) {
        Object temp = configMap.get(key);
        if (temp != null) {
            return getIntegerProperty(key, temp);
        }
        return null;
    }

    /**
     * Accepts zero and positive whole numbers. A negative value, a non-numeric value and a value
     * out of int range all give the same invalidinteger error; for example, -1 fails and 0 passes.
     */
    public static Integer getIntegerProperty(String key, Object value) {
        try {
            int intValue = Cast._int(value, false);
            if (intValue < 0) {
                throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidinteger", key));
            }
            return intValue;
        } catch (Cast.NumberConversionException | Cast.OutOfBoundsException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidinteger", key));
        }
    }

    public static Integer getPositiveIntegerProperty(String key, Map<?, ?> configMap) {
        Object temp = configMap.get(key);
        if (temp != null) {
            return getPositiveIntegerProperty(key, temp);
        }
        return null;
    }

    /**
     * Same as getIntegerProperty, except that the lower bound is 1, so 0 is rejected as well.
     */
    public static Integer getPositiveIntegerProperty(String key, Object value) {
        try {
            int intValue = Cast._int(value, false);
            if (intValue < 1) {
                throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidpositiveinteger", key));
            }
            return intValue;
        } catch (Cast.NumberConversionException | Cast.OutOfBoundsException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidpositiveinteger", key));
        }
    }

    public static Long getLongProperty(String key, Map<?, ?> configMap) {
        Object temp = configMap.get(key);
        if (temp != null) {
            return getLongProperty(key, temp);
        }
        return null;
    }

    /**
     * The range is zero or more; a negative long is rejected with the invalidpositivenumeric
     * message, and so is a value that cannot be converted.
     */
    public static Long getLongProperty(String key, Object value) {
        try {
            long l = Cast._long(value, false);
            if (l < 0) {
                throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidpositivenumeric", key));
            }
            return l;
        } catch (Cast.NumberConversionException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidpositivenumeric", key));
        }
    }

    public static Double getDoubleProperty(String key, Map<?, ?> configMap) {
        Object temp = configMap.get(key);
        if (temp != null) {
            return getDoubleProperty(key, temp);
        }
        return null;
    }

    /**
     * There is no range check, so negative and fractional values are returned. Only values that
     * cannot be converted are rejected.
     */
    public static Double getDoubleProperty(String key, Object value) {
        try {
            return Cast._double(value, false);
        } catch (Cast.NumberConversionException e) {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidpositivenumeric", key));
        }
    }

    /**
     * Any Map implementation passes. null and every other type throw ConfigTypeMisMatch naming
     * key.
     */
    public static Map<?, ?> getMapProperty(String key, Object value) {
        if (value instanceof Map) {
            return (Map<?, ?>) value;
        } else {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidmap", key));
        }
    }

    /**
     * Any List implementation passes, including ColdFusion arrays when they implement List. Other
     * values and null throw the invalidarray error naming key.
     */
    public static List<?> getListProperty(String key, Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        } else {
            throw new MongoConfigException("ConfigTypeMisMatch", RB.getString(MongoUtils.class, "coldfusion.mongodb.invalidarray", key));
        }
    }

    /**
     * A null address gives Collections.EMPTY_MAP, which is immutable and shared, so callers must
     * not add to it.
     */
    public static Map toMap(ServerAddress serverAddress) {
        if (serverAddress == null) {
            return Collections.EMPTY_MAP;
        }
        Map map = new Struct();
        map.put("host", serverAddress.getHost());
        map.put("port", serverAddress.getPort());
        return map;
    }

    /**
     * A null error list gives an empty list; otherwise each error is converted by the
     * BulkWriteError overload, in the same order.
     */
    public static List<Map> toMap(List<BulkWriteError> bulkWriteErrors) {
        if (bulkWriteErrors != null) {
            return bulkWriteErrors.stream().map(error -> toMap(error)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public static Map toMap(BulkWriteError bulkWriteError) {
        Map map = new StructOrdered();
        map.put("index", bulkWriteError.getIndex());
        map.put("code", bulkWriteError.getCode());
        // The category enum's name is lower-cased for the struct.
        map.put("category", bulkWriteError.getCategory().toString().toLowerCase());
        map.put("errmsg", bulkWriteError.getMessage());
        map.put("details", bulkWriteError.getDetails());
        return map;
    }

    /**
     * The driver's details document is stored under "errInfo", and the message under "errmsg".
     */
    public static Map toMap(WriteConcernError writeConcernError) {
        Map map = new StructOrdered();
        map.put("code", writeConcernError.getCode());
        map.put("codeName", writeConcernError.getCodeName());
        map.put("errmsg", writeConcernError.getMessage());
        map.put("errInfo", writeConcernError.getDetails());
        return map;
    }

    public static Map toMap(BsonTimestamp ts) {
        Map timestampMap = new HashMap<Object, Object>();
        timestampMap.put("inc", ts.getInc());
        timestampMap.put("value", ts.getValue());
        // The timestamp's seconds are multiplied by 1000L so the product is computed as a long;
        // for example, 1,700,000,000 seconds becomes 1,700,000,000,000 ms. An int multiplication
        // would overflow for any time past about 24.8 days.
        timestampMap.put("time", new Date(ts.getTime() * 1000L));
        return timestampMap;
    }

    public static Map toMap(WriteConcern wConcern) {
        if (wConcern == null) {
            return null;
        }
        Map wConcernMap = new HashMap<Object, Object>();
        // When the concern carries no explicit w value, the struct reports the string
        // "ACKNOWLEDGED" instead of null.
        wConcernMap.put("w", wConcern.getWObject() == null ? "ACKNOWLEDGED" : wConcern.getWObject());
        wConcernMap.put("journal", wConcern.getJournal());
        wConcernMap.put("wtimeoutMS", wConcern.getWTimeout(TimeUnit.MILLISECONDS));
        return wConcernMap;
    }

    public static Map toMap(ReadPreference readPreference) {
        if (readPreference == null) {
            return null;
        }
        Map readPrefMap = new HashMap<Object, Object>();
        readPrefMap.put("name", readPreference.getName());
        // Only taggable modes carry staleness and tags, so for primary the struct holds only
        // "name". The keys maxStalenessSeconds and readPreferenceTags are the same ones
        // getReadPreference reads.
        if (readPreference instanceof TaggableReadPreference) {
            TaggableReadPreference tReadPref = (TaggableReadPreference) readPreference;
            readPrefMap.put("maxStalenessSeconds", tReadPref.getMaxStaleness(TimeUnit.SECONDS));
            List<TagSet> tagSetList = tReadPref.getTagSetList();
            List list = new Array();
            tagSetList.forEach((tagSet) -> {
                Map tagMap = new HashMap<>();
                tagSet.forEach((tag) -> {
                    tagMap.put(tag.getName(), tag.getValue());
                });
                list.add(tagMap);
            });
            readPrefMap.put("readPreferenceTags", list);
        }
        return readPrefMap;
    }

    public static Map to(GridFSFile gridFSFile) {
        if (gridFSFile == null) {
            return null;
        }
        Map<String,Object> gridFsFileInfo = new Struct();
        gridFsFileInfo.put("filename", gridFSFile.getFilename());
        // The file id goes through getObjectId, so an id that is not an ObjectId, such as a string
        // id, makes this throw IllegalArgumentException.
        gridFsFileInfo.put("id", new CFMongoObjectID(getObjectId(gridFSFile.getId())));
        gridFsFileInfo.put("uploaddate", gridFSFile.getUploadDate());
        gridFsFileInfo.put("size", gridFSFile.getLength());
        gridFsFileInfo.put("md5", gridFSFile.getMD5());
        gridFsFileInfo.put("metadata", gridFSFile.getMetadata());
        gridFsFileInfo.put("chunkSize", gridFSFile.getChunkSize());
        gridFsFileInfo.put("extraElements", gridFSFile.getExtraElements());
        return gridFsFileInfo;
    }
}
