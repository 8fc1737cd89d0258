/*
 * Exposes one GridFS bucket to script code. find returns an iterator over the bucket's file
 * records, upload stores a value's bytes as a new file, and download reads a named file back into
 * a byte array. Each of these three operations reports its start to RequestMonitorEventProcessor
 * and, once the driver call has returned, reports a read or write end to CloudMonitoringUtil with
 * the instance's tag list. Script calls reach them through invoke, which finds a per-name lambda
 * in a static table; the lambda picks the overload by argument count and converts the arguments
 * with Cast, and invoke logs how long the call took.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CloudMonitoringUtil;
import coldfusion.nosql.mongo.bson.BsonUtils;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.cursor.CFMongoGridFsFindIterator;
import coldfusion.nosql.mongo.cursor.CFMongoGridFsFindIteratorImpl;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.server.ServiceFactory;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSDownloadOptions;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import jakarta.servlet.jsp.PageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * CFML-facing wrapper around one GridFS bucket. CFML method calls arrive through invoke and the
 * named-method table built in the static block. It is not bound to a session.
 */
@GenerateCFNamedInvoke
public class CFMongoGridFSBucket implements NamedInvokable {

    /**
     * Set once in the constructor; every operation runs against this driver bucket.
     */
    private final GridFSBucket bucket;
    /**
     * Tags for the cloud monitoring end events. The list starts with the service tag and gets the
     * bucket name added in the constructor, so every event from one wrapper carries the same two
     * tags.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", "MONGO_DB");
    /**
     * Used only by invoke, for one line before and one line after each dispatched call.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");

    public CFMongoGridFSBucket(GridFSBucket bucket) {
        this.bucket = bucket;
        // Added once here rather than on every call, so each end event names the bucket without
        // another lookup.
        tagAttributeList.addTagAttribute("bucket", bucket.getBucketName());
    }

    /**
     * The read event is reported as soon as the driver has returned its iterable. File records are
     * fetched later, when the returned iterator is walked.
     */
    public CFMongoGridFsFindIterator find() {
        RequestMonitorEventProcessor.onFunctionStart("find", true);
        CFMongoGridFsFindIterator res = new CFMongoGridFsFindIteratorImpl(bucket.find());
        CloudMonitoringUtil.onCloudFunctionEnd("find", "read", null, tagAttributeList);
        return res;
    }

    public CFMongoGridFsFindIterator find(Map<?, ?> filter) {
        RequestMonitorEventProcessor.onFunctionStart("find", true);
        // BsonUtils.to turns the script map into the driver filter, which is matched against the
        // bucket's file records, such as their filename or metadata.
        CFMongoGridFsFindIterator res = new CFMongoGridFsFindIteratorImpl(bucket.find(BsonUtils.to(filter)));
        CloudMonitoringUtil.onCloudFunctionEnd("find", "read", null, tagAttributeList);
        return res;
    }

    public CFMongoObjectID upload(String filename, Object content) {
        // Passes null options. The three-argument form hands them to
        // MongoUtils.getGridFSUploadOptions, and if that yields null the driver's default upload
        // options apply.
        return upload(filename, content, null);
    }

    /**
     * The content is stored as bytes; options take chunkSizeBytes and metadata. Returns the id of
     * the new file.
     */
    public CFMongoObjectID upload(String filename, Object content, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("upload", true);
        // A null result selects the driver overload without options in the call below.
        GridFSUploadOptions uploadOptions = MongoUtils.getGridFSUploadOptions(options);
        // Cast.ToBinary turns the content into one byte array, so the whole file is held in memory
        // before the upload starts.
        ByteArrayInputStream source = new ByteArrayInputStream(Cast.ToBinary(content));
        // The driver returns the ObjectId it gave the new file, and that id is wrapped for script
        // callers.
        CFMongoObjectID res = new CFMongoObjectID(uploadOptions != null ? bucket.uploadFromStream(filename, source, uploadOptions)
                : bucket.uploadFromStream(filename, source));
        CloudMonitoringUtil.onCloudFunctionEnd("upload", "write", null, tagAttributeList);
        return res;
    }

    public byte[] download(String filename) {
        // Passes null options on to the two-argument form.
        return download(filename, null);
    }

    /**
     * Reads the file with that name into bytes. The revision option picks among files of the same
     * name: 0 is the first stored, -1 (the default) the newest.
     */
    public byte[] download(String filename, Map<?, ?> options) {
        RequestMonitorEventProcessor.onFunctionStart("download", true);
        // When this is null, the branch below calls the driver without options.
        GridFSDownloadOptions downloadOptions = MongoUtils.getGridFSDownloadOptions(options);
        // The whole file is buffered here before anything is returned, so its size is bounded only
        // by available memory.
        ByteArrayOutputStream destination = new ByteArrayOutputStream();
        if (downloadOptions != null) {
            bucket.downloadToStream(filename, destination, downloadOptions);
        } else {
            bucket.downloadToStream(filename, destination);
        }
        CloudMonitoringUtil.onCloudFunctionEnd("download", "read", null, tagAttributeList);
        // toByteArray returns a fresh copy of the buffer contents, so the caller gets an array
        // that no other code holds.
        return destination.toByteArray();
    }

    /**
     * Filled once in the static initializer and shared by every instance. Keys are the method
     * names CFML callers use.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoGridFSBucket> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoGridFSBucket>();

    /**
     * Looks up the method by its exact name. An unknown name throws before anything runs.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<CFMongoGridFSBucket> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null)
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        // Logging starts only after the name has been found, so an unknown name leaves no log
        // entry.
        logger.info("mongo service method " + methodName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        Object invokeObject = invoker.invoke(this, args);
        long endTime = System.currentTimeMillis();
        // This is the wall-clock difference in milliseconds: a call that starts at 1000 and ends
        // at 1042 logs 42. If the invoked method throws, the exception leaves invoke before this
        // point and no finish line is logged.
        long timeElapsed = endTime - startTime;
        logger.info("mongo service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }

    static {
        // Each entry chooses an overload by argument count, and any other count throws
        // UnsupportedBaseTypeException.
        __InvokeNamedMethodInvocationMap.put("find", (target, args) -> {
            CFMongoGridFSBucket obj = (CFMongoGridFSBucket)target;
            ArgumentCollection argColl = null;
            // A null argument map counts as zero arguments and so reaches the find without a
            // filter.
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 0:
                    return obj.find();
                case 1:
                    argColl = new ArgumentCollection(new String[]{"filter"}, args);
                    // Cast._Map converts the bound value to a Map before the filter overload is
                    // called.
                    return obj.find(Cast._Map(argColl.get("filter")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("find", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("upload", (target, args) -> {
            CFMongoGridFSBucket obj = (CFMongoGridFSBucket)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count) {
                // Two arguments select upload without options. The content is passed on uncast,
                // because the upload method converts it to bytes itself.
                case 2:
                    argColl = new ArgumentCollection(new String[]{"filename", "content"}, args);
                    return obj.upload(Cast._String(argColl.get("filename")), argColl.get("content"));
                // Three arguments add the options map, which is converted with Cast._Map.
                case 3:
                    argColl = new ArgumentCollection(new String[]{"filename", "content", "options"}, args);
                    return obj.upload(Cast._String(argColl.get("filename")), argColl.get("content"), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("upload", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("download", (target, args) -> {
            CFMongoGridFSBucket obj = (CFMongoGridFSBucket)target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            // Zero arguments and more than two both fall to the default branch and throw, since
            // download always needs a filename.
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"filename"}, args);
                    return obj.download(Cast._String(argColl.get("filename")));
                case 2:
                    argColl = new ArgumentCollection(new String[]{"filename", "options"}, args);
                    return obj.download(Cast._String(argColl.get("filename")), Cast._Map(argColl.get("options")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("download", obj);
            }
        });
    }
}
