/*
 * Wraps a driver change-stream cursor as a script-callable object. next reads one change event and
 * copies its fields into a Struct, turning strings and timestamps in nested documents into plain
 * values. Script calls reach invoke, which looks up a lambda by method name in a static table,
 * rejects any arguments, runs the method and logs its elapsed time. Reading the property "_id"
 * yields the current resume token as a map; other names resolve to null and bindings are ignored.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.log.Logger;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import jakarta.servlet.jsp.PageContext;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonTimestamp;

@GenerateCFNamedInvoke
public class CFMongoChangeStreamCursor extends Scope implements NamedInvokable
{
    /**
     * Taken once in the constructor; every method goes through this one driver cursor, so close
     * ends it for all callers.
     */
    private MongoChangeStreamCursor cursor;
    /**
     * Start and finish lines from invoke go to this logger.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.cursor");

    public CFMongoChangeStreamCursor(ChangeStreamIterable itr)
    {
        // Iteration state is created here at construction, not on the first call to next.
        cursor = itr.cursor();
    }

    /**
     * Copies top-level fields into a new Struct. BsonString becomes a Java String, BsonTimestamp
     * becomes a Date, and any other value, including nested documents, is stored unchanged.
     */
    private Map convertBsonDocumentToMap(BsonDocument doc)
    {
        Map map = new Struct();
        doc.forEach((key, value) ->
        {
            if (value instanceof BsonString)
            {
                map.put(key, ((BsonString) value).getValue());
            }
            else if (value instanceof BsonTimestamp)
            {
                // getTime is in seconds and the increment part is dropped; multiplying by 1000L in
                // long arithmetic gives milliseconds, e.g. time 5 gives a Date 5000 ms after the
                // epoch.
                map.put(key, new Date(((BsonTimestamp) value).getTime() * 1000L));
            }
            else
            {
                map.put(key, value);
            }
        });
        return map;
    }

    public Map next()
    {
        // The driver's next waits until an event is available rather than returning null.
        ChangeStreamDocument streamDoc = (ChangeStreamDocument) cursor.next();
        // Each key is added only when the driver field is non-null, so a missing key means the
        // event lacks that field; an insert, for example, has no updateDescription.
        Map streamMap = new Struct();

        if (streamDoc.getOperationType() != null)
        {
            streamMap.put("operationType", streamDoc.getOperationType().getValue());
        }
        if (streamDoc.getFullDocument() != null)
        {
            // fullDocument is stored as the driver returns it and is not converted like the other
            // documents.
            streamMap.put("fullDocument", streamDoc.getFullDocument());
        }
        if (streamDoc.getNamespaceDocument() != null)
        {
            streamMap.put("ns", convertBsonDocumentToMap(streamDoc.getNamespaceDocument()));
        }
        if (streamDoc.getDestinationNamespaceDocument() != null)
        {
            // "to" exists only for events that carry a destination namespace.
            streamMap.put("to", convertBsonDocumentToMap(streamDoc.getDestinationNamespaceDocument()));
        }

        if (streamDoc.getDocumentKey() != null)
        {
            streamMap.put("documentKey", convertBsonDocumentToMap(streamDoc.getDocumentKey()));
        }
        if (streamDoc.getUpdateDescription() != null)
        {
            Map updateDesc = new Struct();
            // removedFields is stored as the driver's list; only updatedFields goes through the
            // conversion.
            updateDesc.put("removedFields", streamDoc.getUpdateDescription().getRemovedFields());
            updateDesc.put("updatedFields", convertBsonDocumentToMap(streamDoc.getUpdateDescription().getUpdatedFields()));
            streamMap.put("updateDescription", updateDesc);
        }
        if (streamDoc.getClusterTime() != null)
        {
            // Same seconds-to-milliseconds conversion as in convertBsonDocumentToMap.
            streamMap.put("clusterTime", new Date(streamDoc.getClusterTime().getTime() * 1000L));
        }
        if (streamDoc.getTxnNumber() != null)
            streamMap.put("txnNumber", streamDoc.getTxnNumber());

        if (streamDoc.getLsid() != null)
            streamMap.put("lsid", convertBsonDocumentToMap(streamDoc.getLsid()));

        return streamMap;

    }

    public boolean hasNext()
    {
        return cursor.hasNext();
    }

    public void close()
    {
        cursor.close();
    }

    public boolean isExhausted()
    {
        // The driver reports no server cursor once the stream is exhausted, and refuses the
        // question once it is closed.
        try {
            return cursor.getServerCursor() == null;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Override
    protected Object resolveName(String name)
    {
        // The resume token is exposed under the name "_id", matched ignoring case; when the driver
        // has no token the result is null.
        if (name.equalsIgnoreCase("_id"))
        {
            BsonDocument resumeToken = cursor.getResumeToken();
            if (resumeToken != null)
            {
                return convertBsonDocumentToMap(resumeToken);
            }
        }
        return null;
    }

    @Override
    protected void bindName(String s, Object o) throws UnsupportedOperationException
    {
    }

    @Override
    protected void bindName_Final(String s, Object o) throws UnsupportedOperationException
    {
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return null;
    }

    @Override
    protected void unbindName(String s) throws UnsupportedOperationException
    {
    }

    @Override
    protected boolean containsName(String s) throws UnsupportedOperationException
    {
        return false;
    }

    @Override
    protected Iterator getNames() throws UnsupportedOperationException
    {
        return null;
    }

    /**
     * Maps each script-visible method name to its invoker; filled once in the static block and
     * shared by every instance.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoChangeStreamCursor> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<CFMongoChangeStreamCursor>();

    static
    {
        __InvokeNamedMethodInvocationMap.put("next", (target, args) ->
        {
            CFMongoChangeStreamCursor obj = (CFMongoChangeStreamCursor) target;
            ArgumentCollection argColl = null;
            // A null argument map counts as zero arguments. Any argument leads to
            // UnsupportedBaseTypeException, so every registered method is callable only without
            // arguments.
            int count = args != null ? args.size() : 0;

            switch (count)
            {
                case 0:
                    return obj.next();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("next", obj);

            }
        });

        __InvokeNamedMethodInvocationMap.put("hasNext", (target, args) ->
        {
            CFMongoChangeStreamCursor obj = (CFMongoChangeStreamCursor) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count)
            {
                case 0:
                    return obj.hasNext();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("hasNext", obj);

            }
        });
        __InvokeNamedMethodInvocationMap.put("close", (target, args) ->
        {
            CFMongoChangeStreamCursor obj = (CFMongoChangeStreamCursor) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count)
            {
                case 0:
                    // close has no result, so the script receives null.
                    obj.close();return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("close", obj);

            }
        });
        __InvokeNamedMethodInvocationMap.put("isExhausted", (target, args) ->
        {
            CFMongoChangeStreamCursor obj = (CFMongoChangeStreamCursor) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count)
            {
                case 0:
                    return obj.isExhausted();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("isExhausted", obj);

            }
        });
        __InvokeNamedMethodInvocationMap.put("clone", (target, args) ->
        {
            CFMongoChangeStreamCursor obj = (CFMongoChangeStreamCursor) target;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;

            switch (count)
            {
                case 0:
                    return obj.clone();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("clone", obj);

            }
        });
    }

    /**
     * Invokes the named cursor method and logs its start and elapsed time.
     */
    @Override
    public Object invoke(String memberName, Map namedArguments, PageContext pageContext) throws Throwable
    {
        // Names absent from the table fall through to UnsupportedBaseTypeException below.
        NamedMethodInvoker<CFMongoChangeStreamCursor> invoker = __InvokeNamedMethodInvocationMap.get(memberName);
        if (invoker != null)
        {
            logger.info("cursor service method "+ memberName + " invoked and started excecution... " );
            // Only the invoker call is timed; if it throws, the exception propagates and the
            // finish line is not logged.
            long startTime = System.currentTimeMillis();
            Object invokeObject = invoker.invoke(this, namedArguments);
            long endTime = System.currentTimeMillis();
            long timeElapsed = endTime - startTime;
            logger.info("cursor service method "+ memberName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
            return invokeObject;
        }
        else
        {
            throw new CfJspPage.UnsupportedBaseTypeException(memberName, this);
        }
    }

}
