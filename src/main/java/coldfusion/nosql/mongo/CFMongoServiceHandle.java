/*
 * Wraps one MongoDB client for a configured datasource and exposes it to CFML, both as Java
 * methods and through a name-based dispatch table. The constructors turn either a settings map or
 * a connection string into MongoClientSettings and, when initService is true, create the client at
 * once; otherwise getMongoClient creates it on first use. Every database, listing and session call
 * goes through getMongoClient, which throws after close until reOpen builds a new client from the
 * same stored settings. invoke looks up a method name in the static table, runs the matching
 * lambda and logs how long it took.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.nosql.NoSQLPasswordDecryptor;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.nosql.mongo.cursor.CFMongoListDatabasesIterator;
import coldfusion.nosql.mongo.cursor.CFMongoListDatabasesIteratorImpl;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.server.ServiceFactory;

import com.mongodb.ClientSessionOptions;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

@GenerateCFInvoke
@GenerateCFNamedInvoke
public class CFMongoServiceHandle implements NoSQLServiceHandle, NamedInvokable {

    /**
     * The raw map passed to the constructor; it stays null when the handle was built from a
     * connection string.
     */
    @SuppressWarnings("rawtypes")
	private Map dataSourceSettings;
    private MongoClient mongoClient;
    /**
     * Kept after construction so that getMongoClient and reOpen can create a client without the
     * original config.
     */
    private MongoClientSettings clientSettings;
    /**
     * Volatile, so a close on one thread is seen by getMongoClient on another thread without
     * locking.
     */
    private volatile boolean isClosed;
    private NoSQLPasswordDecryptor passwordDecryptor;
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");


    public CFMongoServiceHandle(Object config) {
        this(config, true);
    }

    public CFMongoServiceHandle(Object config, boolean initService) {
        this(config, initService, null);
    }

    /**
     * A config that is neither a Map nor a String sets no settings and no client. The password
     * decryptor is applied only on the Map path; a connection string is used as given.
     */
    public CFMongoServiceHandle(Object config, boolean initService, NoSQLPasswordDecryptor passwordDecryptor) {
        this.passwordDecryptor = passwordDecryptor;
        if (config instanceof Map) {
            this.dataSourceSettings = (Map<?,?>)config;
            buildMongoClient((Map<?,?>)config, initService);
        } else if (config instanceof String) {
            this.buildClientSettings((String) config);
            if (initService) {
                mongoClient = MongoClients.create(clientSettings);
            }
        }
    }

    @SuppressWarnings("rawtypes")
	public Map getDataSourceSettings() {
        return dataSourceSettings;
    }

    /**
     * Builds the settings through MongoClientSettingsBuilder together with the decryptor. When
     * initService is false, the client is left for getMongoClient to create.
     */
    protected void buildMongoClient(Map<?,?> configMap, boolean initService) {
        this.clientSettings = new MongoClientSettingsBuilder(configMap)
            .withPasswordDecryptor(passwordDecryptor)
        .buildSettings();
        if (initService) {
            mongoClient = MongoClients.create(clientSettings);
        }
    }

    /**
     * Asks the server for names only, then copies each returned document's name field into a CFML
     * array in iteration order.
     */
    public Array listDBNames() {
        ListDatabasesIterable<Map> dbNamesItr = getMongoClient().listDatabases(Map.class).nameOnly(Boolean.TRUE);
        Array array = new Array();
        dbNamesItr.iterator().forEachRemaining(map -> array.add((String)map.get("name")));
        return array;
    }

    /**
     * The driver rejects an invalid database name with IllegalArgumentException. That is rethrown
     * as a MongoException keyed IllegalDBName, with the original as its cause.
     */
    @Override
    public CFMongoDatabase db(String dbName) {
        try {
        	MongoDatabase database = this.getMongoClient().getDatabase(dbName);
        	return new CFMongoDatabase(database, this);
        } catch (IllegalArgumentException e) {
            throw new MongoException("IllegalDBName", e);
        }
    }

    /**
     * Unlike listDBNames, this returns full database documents, read lazily through an iterator
     * wrapper.
     */
    public CFMongoListDatabasesIterator<Map> listDatabases() {
        return new CFMongoListDatabasesIteratorImpl<Map>(getMongoClient().listDatabases(Map.class));
    }

    public CFMongoClientSession startSession() {
        return new CFMongoClientSession(getMongoClient().startSession(), this);
    }

    /**
     * Accepts null, a Map of session options, or any value Cast._boolean can read. For example,
     * passing true starts a causally consistent session. A Map from which MongoUtils builds no
     * options, like null, falls back to a default session.
     */
    public CFMongoClientSession startSession(Object clientSessionOptions) {
        if(clientSessionOptions == null) {
        	return startSession();
        }
        if(clientSessionOptions instanceof Map) {
        	ClientSessionOptions sessionOptions = MongoUtils.getClientSessionOptions((Map)clientSessionOptions);
        	if(sessionOptions == null) {
        		return startSession();
        	}
        	return new CFMongoClientSession(getMongoClient().startSession(sessionOptions), this);
        }
        boolean causalConsistency = Cast._boolean(clientSessionOptions);
        return new CFMongoClientSession(getMongoClient().startSession(ClientSessionOptions.builder().causallyConsistent(causalConsistency)
                .build()), this);
    }

    /**
     * A second call returns at once. The flag is set even when no client was ever created, so
     * every later call through getMongoClient throws until reOpen.
     */
    public void close() {
        if(this.isClosed) {
            return;
        }
        if (mongoClient != null) {
            mongoClient.close();
        }

        this.isClosed = true;
    }
    
    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Checks the closed flag first, so a closed handle never lazily builds a fresh client. It then
     * uses double-checked creation: the field is read once into a local, the lock is taken only
     * when it is null, and it is re-read inside the lock so that two threads do not both create a
     * client.
     */
    private MongoClient getMongoClient() {
        if (isClosed) {
            throw new MongoConnectionPoolClosedException();
        }
        MongoClient tmpClient = mongoClient;
        if (tmpClient == null) {
            synchronized(this) {
                tmpClient = mongoClient;
                if (tmpClient == null) {
                    tmpClient = MongoClients.create(clientSettings);
                    mongoClient = tmpClient;
                }
            }
        }
        return tmpClient;
    }
    
    /**
     * Synchronized on the same monitor as the lazy path in getMongoClient. An open handle is
     * returned unchanged; a closed one gets a new client from the stored settings, because the
     * closed client is not reused.
     */
    public synchronized CFMongoServiceHandle reOpen() {
        if(isClosed) {
            this.mongoClient = MongoClients.create(clientSettings);
            this.isClosed = false;
        }
        
        return this;
    }
    
    /**
     * The connection string supplies hosts, credentials and options, and the shared
     * DEFAULT_CODEC_REGISTRY is set on top of them.
     */
    private  void buildClientSettings(String connectionURL) {
        clientSettings = MongoClientSettings.builder().applyConnectionString(new ConnectionString(connectionURL))
                .codecRegistry(MongoClientSettingsBuilder.DEFAULT_CODEC_REGISTRY).build();     
    }
    
    public String getDBType() {
        return CFMongoServiceImpl.MONGODB;
    }
    
    /**
     * Thrown by getMongoClient once the handle is closed, carrying the key ConnectionClosed.
     */
    public static class MongoConnectionPoolClosedException extends MongoException {

        private static final long serialVersionUID = 1L;

        public MongoConnectionPoolClosedException() {
            super("ConnectionClosed");
        }
    }
    
    /**
     * Maps each CFML-callable method name to a lambda that checks the argument count, wraps the
     * arguments in an ArgumentCollection under the Java parameter name, reads them back by that
     * name, casts them and calls the method. Any other argument count throws
     * UnsupportedBaseTypeException.
     */
    private static InvokeNamedMethodInvocationMap<CFMongoServiceHandle> __InvokeNamedMethodInvocationMap = 
    new InvokeNamedMethodInvocationMap<CFMongoServiceHandle>();
      
	static {
		__InvokeNamedMethodInvocationMap.put("getDataSourceSettings", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			// A null argument map counts as zero arguments, so a no-argument call reaches case 0.
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.getDataSourceSettings();
					default: throw new CfJspPage.UnsupportedBaseTypeException("getDataSourceSettings", obj);
					} // End of SWITCH	
		});

		__InvokeNamedMethodInvocationMap.put("listDBNames", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.listDBNames();
					default: throw new CfJspPage.UnsupportedBaseTypeException("listDBNames", obj);
					} // End of SWITCH
		});

		__InvokeNamedMethodInvocationMap.put("db", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 1:
						// db accepts exactly one argument, which is read back as dbName and
						// converted with Cast._String.
						argColl = new ArgumentCollection(new String[] { "dbName" }, args);			 
		                return obj.db(Cast._String(argColl.get("dbName")));
					default: throw new CfJspPage.UnsupportedBaseTypeException("db", obj);
					} // End of SWITCH	
		});
 
 		__InvokeNamedMethodInvocationMap.put("listDatabases", (target, args) -> {
        	CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
        	ArgumentCollection argColl = null;
        	int count = args != null ? args.size() : 0;
        			switch(count) {
        			case 0:        
                    	return obj.listDatabases();
        			default: throw new CfJspPage.UnsupportedBaseTypeException("listDatabases", obj);
        			} // End of SWITCH	
        });

		__InvokeNamedMethodInvocationMap.put("startSession", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.startSession();
					// One argument goes to startSession(Object), so either a struct of options or
					// a boolean works here.
					case 1:
						argColl = new ArgumentCollection(new String[] { "clientSessionOptions" }, args);
		                return obj.startSession(argColl.get("clientSessionOptions"));
					default: throw new CfJspPage.UnsupportedBaseTypeException("startSession", obj);
					} // End of SWITCH	
		});

		__InvokeNamedMethodInvocationMap.put("close", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                // close is void, so the lambda returns null to the CFML caller.
		                obj.close();
		                return null;
					default: throw new CfJspPage.UnsupportedBaseTypeException("close", obj);
					} // End of SWITCH	
		});

		__InvokeNamedMethodInvocationMap.put("isClosed", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.isClosed();
					default: throw new CfJspPage.UnsupportedBaseTypeException("isClosed", obj);
					} // End of SWITCH	
		});

		__InvokeNamedMethodInvocationMap.put("reOpen", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.reOpen();
					default: throw new CfJspPage.UnsupportedBaseTypeException("reOpen", obj);
					} // End of SWITCH	
		});

		__InvokeNamedMethodInvocationMap.put("getDBType", (target, args) -> {
			CFMongoServiceHandle obj = (CFMongoServiceHandle)target;
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
					switch(count) {
					case 0:        
		                return obj.getDBType();
					default: throw new CfJspPage.UnsupportedBaseTypeException("getDBType", obj);
					} // End of SWITCH	
		});
	} // END STATIC BLOCK


	/**
	 * An unknown name fails before any logging. The finish line is logged only when the invoker
	 * returns normally; an exception propagates without it.
	 */
	public Object invoke(String funcName, Map params, PageContext pageContext) throws Throwable {
	    NamedMethodInvoker<CFMongoServiceHandle> invoker = __InvokeNamedMethodInvocationMap.get(funcName);
        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(funcName, this);
        }
        
        this.logger.info("mongo service method " + funcName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        Object invokeObject = invoker.invoke(this, params);
        long endTime = System.currentTimeMillis();
        // Wall-clock difference in milliseconds; for example, a start of 1000 and an end of 1042
        // log 42 milli secs.
        long timeElapsed = endTime - startTime;
        this.logger.info("mongo service method " + funcName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }
}
