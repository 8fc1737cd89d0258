/*
 * Service entry point that creates MongoDB service handles and BSON helper values for CFML, and
 * checks a datasource configuration by actually connecting to it. Each getServiceHandle overload
 * builds a CFMongoServiceHandle; the one-argument form creates the client immediately.
 * verifyConnection builds a short-lived client with tight timeouts, pings the admin database and
 * turns any failure into a MongoConfigException.
 */
package coldfusion.nosql.mongo;

import coldfusion.log.Logger;
import coldfusion.nosql.NoSQLFactory;
import coldfusion.nosql.NoSQLPasswordDecryptor;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.nosql.mongo.bson.types.CFBsonJS;
import coldfusion.nosql.mongo.bson.types.CFBsonMaxKey;
import coldfusion.nosql.mongo.bson.types.CFBsonMinKey;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;
import coldfusion.server.MongoService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonInt32;

public class CFMongoServiceImpl extends ServiceBase implements MongoService,NoSQLFactory {
    /**
     * Returned both as this service's name and as each handle's DB type.
     */
    public static final String MONGODB = "mongodb";

    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mongo");

	public Object newMongoObjectID(Object objId) {
		return new CFMongoObjectID(objId);
	}

	public Object newBsonJS(String code, Map scope) {
		return new CFBsonJS(code,scope);
	}

	/**
	 * Returns CFBsonMaxKey.get() rather than constructing a value, unlike the other factories
	 * here; newBsonMinKey does the same.
	 */
	public Object newBsonMaxKey() {
        return CFBsonMaxKey.get();
	}

	public Object newBsonMinKey() {
		return CFBsonMinKey.get();
	}

	public Object newBsonRegExp(String pattern, String options) {
		return new CFMongoRegExp(pattern,options);
	}

	public Object newMongoDbRef(String collectionName, Object objId, String dbName) {
		return new CFMongoDBRef(collectionName,objId,dbName);
	}


	/**
	 * Defaults initService to true and passes no password decryptor.
	 */
	public NoSQLServiceHandle getServiceHandle(Object config) {
		return getServiceHandle(config,true);
	}

	public NoSQLServiceHandle getServiceHandle(Object config,boolean initService) {
		return new CFMongoServiceHandle(config,initService);
	}

	public NoSQLServiceHandle getServiceHandle(Object config,boolean initService, NoSQLPasswordDecryptor passwordDecryptor) {
		return new CFMongoServiceHandle(config,initService, passwordDecryptor);
	}

	public String getName() {
		return MONGODB;
	}

	/**
	 * The 5000 ms server-selection and connect timeouts replace whatever the datasource
	 * configured, so an unreachable host fails within seconds.
	 */
	public boolean verifyConnection(Map dataSourceSettings) {
		try {
			MongoClientSettings baseSettings = new MongoClientSettingsBuilder(dataSourceSettings)
				.withPasswordDecryptor(new VerifyPasswordDecryptor())
				.buildSettings();
			
			MongoClientSettings verifySettings = MongoClientSettings.builder(baseSettings)
				.applyToClusterSettings(builder -> builder.serverSelectionTimeout(5000L, TimeUnit.MILLISECONDS))
				.applyToSocketSettings(builder -> builder.connectTimeout(5000, TimeUnit.MILLISECONDS))
				.build();
			
			// try-with-resources closes the temporary client whether the ping succeeds or throws.
			try (MongoClient mongo = MongoClients.create(verifySettings)) {
				mongo.getDatabase("admin").runCommand(new BsonDocument("ping", new BsonInt32(1)), BsonDocument.class);
				return true;
			}
		} catch (Exception e) {
			logger.error("MongoDB datasource verification failed for host: " + dataSourceSettings.get("host"), e);
			throw new MongoConfigException("DatasourceVerificationFailed", 
				RB.getString(MongoUtils.class, "coldfusion.mongodb.verificationfailed"));
		}
	}

	/**
	 * Password decryptor for connection verification that uses PasswordUtils directly.
	 * Falls back to the given value if decryption fails.
	 */
	private static class VerifyPasswordDecryptor implements NoSQLPasswordDecryptor {
		/**
		 * A null value passes through as null. The seed is fetched from the PasswordUtils
		 * singleton on each call.
		 */
		@Override
		public String decryptPassword(String encryptedPassword) {
			if (encryptedPassword == null) {
				return null;
			}
			try {
				String seed = PasswordUtils.getInstance().getSeedValue();
				return PasswordUtils.decryptPassword(encryptedPassword, seed);
			} catch (Exception e) {
				return encryptedPassword;
			}
		}
	}
}
