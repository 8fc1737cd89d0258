package coldfusion.nosql.mongo;

import coldfusion.nosql.NoSQLPasswordDecryptor;
import coldfusion.nosql.mongo.codecs.CFMongoCodecProvider;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ListFunc;
import coldfusion.security.SSLConfig;
import coldfusion.security.SSLUtils;
import coldfusion.util.RB;

import com.mongodb.AuthenticationMechanism;
import com.mongodb.Block;
import com.mongodb.ConnectionString;
import com.mongodb.DBObjectCodecProvider;
import com.mongodb.DBRefCodecProvider;
import com.mongodb.DocumentToDBRefTransformer;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCompressor;
import com.mongodb.MongoCredential;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.UnixServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.gridfs.codecs.GridFSFileCodec;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.geojson.codecs.GeoJsonCodecProvider;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.Codec;
import org.bson.codecs.DocumentCodecProvider;
import org.bson.codecs.IterableCodecProvider;
import org.bson.codecs.MapCodecProvider;
import org.bson.codecs.ValueCodecProvider;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.jsr310.Jsr310CodecProvider;

public final class MongoClientSettingsBuilder {

    /**
     * Providers are consulted in list order and the first one that returns a codec wins.
     * CFMongoCodecProvider comes first, so it takes precedence over the driver's value, document,
     * iterable and map providers for any class it handles. CFGridFSFileCodecProvider supplies only
     * the GridFSFile codec. buildSettings uses this shared registry unless caseSensitivity is
     * true; in that case it builds the same list with a flagged CFMongoCodecProvider.
     */
    public static final CodecRegistry DEFAULT_CODEC_REGISTRY = CodecRegistries.fromProviders(Arrays.asList(new CodecProvider[]{new CFMongoCodecProvider(),
            new ValueCodecProvider(), new BsonValueCodecProvider(),
            new DBRefCodecProvider(), new DBObjectCodecProvider(),
            new DocumentCodecProvider(new DocumentToDBRefTransformer()),
            new IterableCodecProvider(new DocumentToDBRefTransformer()),
            new MapCodecProvider(new DocumentToDBRefTransformer()),
            new GeoJsonCodecProvider(), new CFGridFSFileCodecProvider(), new Jsr310CodecProvider()}));
    
    /**
     * Error type for the mechanism, username and password errors raised in getMongoCredential.
     */
    private static final String INVALID_CREDENTIALS = "InvalidCredentials";
    
    // MongoDB config keys
    public static final String HOST = "host";
    /**
     * Default port for host-list entries that carry none. ClusterSettingsBlock checks it against 1
     * to 65535 even when host is a URI and the port goes unused.
     */
    public static final String PORT = "port";
    
    /**
     * Mechanism property key under which the GSSAPI service name is set on the credential and read
     * back from a URI credential.
     */
    public static final String SERVICE_NAME = "SERVICE_NAME";
    /**
     * Only auth source accepted for GSSAPI and X.509, and PLAIN's fallback when neither authSource
     * nor a database is given.
     */
    public static final String $EXTERNAL = "$external";
    public static final String CANONICALIZE_HOST_NAME = "canonicalize_host_name";
    
    public static final String PASSWORD = "password";
    public static final String AUTHSOURCE = "authSource";
    public static final String AUTH_MECHANISM = "authMechanism";
    /**
     * Its value is cast to a Map whose keys are cast to String in getMongoCredential.
     */
    public static final String AUTH_MECHANISM_PROPS = "authMechanismProperties";
    public static final String USERNAME = "username";
    /**
     * Read raw from the map and cast to String, unlike most keys, and used only when the resolved
     * mechanism is GSSAPI.
     */
    public static final String GSSAPISERVICENAME = "gssapiServiceName";
    
    public static final String SNAPPY = "snappy";
    public static final String ZLIB = "zlib";
    /**
     * Must be between -1 and 9 inclusive, and is read only when zlib appears in compressors.
     */
    public static final String ZLIB_COMPRESSION_LEVEL = "zlibCompressionLevel";
    /**
     * Comma-separated list checked case-insensitively for snappy and zlib; no other name is looked
     * for.
     */
    public static final String COMPRESSORS = "compressors";
    
    public static final String APPLICATION_NAME = "appName";
    
    public static final String KEEP_ALIVE = "keepAlive";
    public static final String SEND_BUFFER_SIZE = "sendBufferSize";
    public static final String RECEIVE_BUFFER_SIZE = "receiveBufferSize";
    public static final String READ_TIMEOUT = "readTimeout";
    /**
     * Also serves as the server selection timeout when serverSelectionTimeout is absent.
     */
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    
    public static final String MIN_HEARTBEAT_FREQUENCY = "minHeartbeatFrequency";
    public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
    
    /**
     * Turns TLS on or off on its own; the store keys below produce an SSLContext only when a key
     * store or trust store path is given.
     */
    public static final String ENABLE_SSL = "ssl";
    public static final String INVALID_HOST_NAME_ALLOWED = "invalidHostNameAllowed";
    /**
     * Supplies the trust store's provider in SSLSettingsBlock.
     */
    public static final String SSL_STORE_PROVIDER = "sslStoreProvider";
    public static final String SSL_KEY_STORE_PROVIDER = "sslKeyStoreProvider";
    public static final String SSL_TRUST_STORE_TYPE = "sslTrustStoreType";
    public static final String SSL_KEY_STORE_TYPE = "sslKeyStoreType";
    public static final String SSL_TRUST_STORE_PASSWORD = "sslTrustStorePassword";
    public static final String SSL_KEY_STORE_PASSWORD = "sslKeyStorePassword";
    public static final String SSL_TRUST_STORE = "sslTrustStore";
    public static final String SSL_KEYSTORE = "sslKeystore";
    public static final String SSL_PROTOCOL = "sslprotocol";
    
    public static final String MAINTENANCE_FREQUENCY = "maintenanceFrequency";
    public static final String MAINTENANCE_INITIAL_DELAY = "maintenanceInitialDelay";
    public static final String MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
    public static final String MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    /**
     * Map key waitQueueTimeout, applied as the pool's maximum wait time in milliseconds.
     */
    public static final String MAX_WAIT_TIME = "waitQueueTimeout";
    /**
     * Applied to both the connection pool and the cluster settings.
     */
    public static final String MAX_WAIT_QUEUE_SIZE = "maxWaitQueueSize";
    /**
     * Must not exceed maxPoolSize when both are given.
     */
    public static final String MIN_SIZE = "minPoolSize";
    /**
     * Must be a positive integer when given.
     */
    public static final String MAX_SIZE = "maxPoolSize";
    
    /**
     * When set, it also stops a one-host list from being put into single-server mode.
     */
    public static final String REPLICA_SET = "replicaSet";
    public static final String SERVER_SELECTION_TIMEOUT = "serverSelectionTimeout";
    public static final String LOCAL_THRESHOLD = "localThreshold";
    /**
     * Upper-cased and matched to a ClusterType constant name; an unknown name makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    public static final String CLUSTER_TYPE = "clusterType";
    
    /**
     * Only a true value swaps in a registry whose CFMongoCodecProvider is built with the flag;
     * false or absent keeps DEFAULT_CODEC_REGISTRY.
     */
    public static final String CASE_SENSITIVITY =  "caseSensitivity";
    
    /**
     * Set by buildSettings only when host is a URI, and read by getMongoCredential for fallback
     * credentials. Until buildSettings runs it stays null, so a direct call to getMongoCredential
     * sees map values only.
     */
    private ConnectionString mongoConnectionStr;
    /**
     * Shared by buildSettings, getMongoCredential and every inner Block. The Block classes are
     * non-static so they can read it directly.
     */
    private final Map<?,?> configMap;
    /**
     * Optional; when it is null, map passwords are used as stored.
     */
    private NoSQLPasswordDecryptor passwordDecryptor;
    
    /**
     * Returns the driver's GridFSFileCodec for GridFSFile and null for any other class. The null
     * makes the enclosing registry try the next provider in its list.
     */
    private static class CFGridFSFileCodecProvider implements CodecProvider {
        @Override
        public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
            if (clazz.equals(GridFSFile.class)) {
                return (Codec<T>) new GridFSFileCodec(new BSONDocumentCodecRegistry(registry));
            } else {
                return null;
            }
        }

        /**
         * Wraps the outer registry so that a GridFSFileCodec asking for BsonDocument or Document gets
         * the driver's codec for it, not CFMapCodec. Every other class is delegated unchanged.
         */
        private static class BSONDocumentCodecRegistry implements CodecRegistry {
            /**
             * The full outer registry, used for Document values and for every class other than
             * BsonDocument.
             */
            private CodecRegistry registry;

            public BSONDocumentCodecRegistry(final CodecRegistry registry) {
                this.registry = registry;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> Codec<T> get(final Class<T> clazz) {
                if (clazz == BsonDocument.class) {
                    // BSON values only: the outer registry would decode nested documents as
                    // Structs.
                    return (Codec<T>) new BsonDocumentCodec();
                }
                // Document gets a driver DocumentCodec built on the outer registry, rather than
                // whatever codec the outer registry would return for Document.
                if (clazz == org.bson.Document.class) {
                    return (Codec<T>) new org.bson.codecs.DocumentCodec(registry);
                }
                return registry.get(clazz);
            }
        }
    }
    
    /**
     * Keeps a reference to the map, not a copy; every setting is read from it when buildSettings
     * runs.
     */
    public MongoClientSettingsBuilder(Map<?,?> configMap) {
        this.configMap = configMap;
    }
    
    /**
     * Must be called before buildSettings or getMongoCredential for the map password to be
     * decrypted. Returns this so it can be chained after the constructor.
     */
    public MongoClientSettingsBuilder withPasswordDecryptor(
        NoSQLPasswordDecryptor passwordDecryptor) {

        this.passwordDecryptor = passwordDecryptor;
        return this;
    }
    
    /**
     * Returns the password unchanged when it is null or no decryptor is set, so a missing password
     * stays null and later checks still treat it as absent.
     */
    private String decryptPassword(String password) {
        if (password != null && passwordDecryptor != null) {
            return passwordDecryptor.decryptPassword(password);
        } else {
            return password;
        }
    } 
    
    /**
     * Return true if it is a connection string, i.e. starts with -
     * mongodb://
     * mongodb+srv://
     */
    private static boolean isMongoConnectionString(String host) {
        
        // Only these two prefixes mark a URI; ClusterSettingsBlock parses any other host value as
        // a comma-separated host list.
        return host != null && (host.toLowerCase().startsWith("mongodb://")
            || host.startsWith("mongodb+srv://"));
    }
    

    /**
     * Builds the settings in a fixed order: connection string first, then map values, so a map
     * setting written after applyConnectionString replaces the URI's value for that field. It also
     * records mongoConnectionStr, which getMongoCredential reads, so credentials are resolved only
     * after the URI is parsed. Each call starts from a fresh driver builder.
     */
    public MongoClientSettings buildSettings() {

        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        Object temp = MongoUtils.getStringProperty(HOST, configMap);
        // A non-string host is rejected before any URI parsing.
        if (temp != null && !(temp instanceof String)) {
            throw new MongoConfigException("InvalidMongoHost", RB.getString(this, "coldfusion.mongodb.invalidhost"));
        }
        
        if (isMongoConnectionString((String)temp)) {
            // The driver parses the URI here, so a malformed URI fails with the driver's exception
            // before any other setting is read.
            this.mongoConnectionStr = new ConnectionString((String)temp);
        }
        
        if (mongoConnectionStr != null) {
            builder.applyConnectionString(mongoConnectionStr);
        }
        
        // The URI's write concern is handed to MongoUtils along with the map. The builder changes
        // only on a non-null result; otherwise the value from applyConnectionString stays.
        WriteConcern cStringWConcern = (mongoConnectionStr != null) ? mongoConnectionStr.getWriteConcern() : null;
        WriteConcern writeConcern = MongoUtils.getWriteConcern(configMap, cStringWConcern);
        if (writeConcern != null) {
            builder.writeConcern(writeConcern);
        }
        
        // Same pattern as the write concern: the URI's read preference goes to MongoUtils, and a
        // null result leaves the builder untouched.
        ReadPreference cStringReadPref = (mongoConnectionStr != null) ? mongoConnectionStr.getReadPreference() : null;
        ReadPreference readPreference =  MongoUtils.getReadPreference(configMap, cStringReadPref);
        if (readPreference != null) {
            builder.readPreference(readPreference);
        }       
        
        // Read concern comes from the map only; any URI value already on the builder is replaced
        // only when the map yields one.
        temp = MongoUtils.getReadConcern(configMap);
        if (temp != null) {
            builder.readConcern((ReadConcern) temp);
        }
        
        temp = MongoUtils.getBooleanProperty(CASE_SENSITIVITY, configMap);
        // Both branches apply the same five Blocks and differ only in the codec registry.
        if(temp != null && (Boolean)temp) {
            // Same providers in the same order as DEFAULT_CODEC_REGISTRY; only
            // CFMongoCodecProvider differs, built here with the flag, which is always true on this
            // branch.
            List providerList = new ArrayList();
            providerList.add(new CFMongoCodecProvider((Boolean)temp));
            providerList.add(new ValueCodecProvider());
            providerList.add(new BsonValueCodecProvider());
            providerList.add(new DBRefCodecProvider());
            providerList.add(new DBObjectCodecProvider());
            providerList.add(new DocumentCodecProvider(new DocumentToDBRefTransformer()));
            providerList.add(new IterableCodecProvider(new DocumentToDBRefTransformer()));
            providerList.add(new MapCodecProvider(new DocumentToDBRefTransformer()));
            providerList.add(new GeoJsonCodecProvider());
            providerList.add(new CFGridFSFileCodecProvider());
            providerList.add(new Jsr310CodecProvider());
            
            CodecRegistry caseCodecRegistry = CodecRegistries.fromProviders(providerList);
            // Each apply call runs its Block on the sub-builder already filled from the URI, so
            // values the Block sets replace URI values field by field.
            builder.applyToServerSettings(new ServerSettingsBlock())
                .applyToSocketSettings(new SocketSettingsBlock())
                .applyToSslSettings(new SSLSettingsBlock())
                .applyToConnectionPoolSettings(new ConnectionPoolSettingsBlock())
                .applyToClusterSettings(new ClusterSettingsBlock())
                .codecRegistry(caseCodecRegistry);
        } else {
            builder.applyToServerSettings(new ServerSettingsBlock())
                    .applyToSocketSettings(new SocketSettingsBlock())
                    .applyToSslSettings(new SSLSettingsBlock())
                    .applyToConnectionPoolSettings(new ConnectionPoolSettingsBlock())
                    .applyToClusterSettings(new ClusterSettingsBlock())
                    .codecRegistry(DEFAULT_CODEC_REGISTRY); 
        }
        

        // The URI's database name, if any, becomes the default auth database when neither the map
        // nor the URI gives authSource. A null result leaves whatever credential the builder
        // already has.
        MongoCredential credentials = getMongoCredential(configMap, (mongoConnectionStr != null) ? mongoConnectionStr.getDatabase() : null);
        if (credentials != null) {
            builder.credential(credentials);
        }

        temp = MongoUtils.getStringProperty(APPLICATION_NAME, configMap);
        if (temp != null) { 
            builder.applicationName((String) temp);
        }

        temp = MongoUtils.getRetryWrites(configMap);
        if (temp != null) {
            builder.retryWrites((Boolean) temp);
        }
        
        temp = MongoUtils.getStringProperty(COMPRESSORS, configMap);
        if (temp != null) {
            // Capacity 2 matches the two compressor names checked.
            List<MongoCompressor> mongoCompressors = new ArrayList<>(2);
            
            // snappy
            if (ListFunc.ListContainsNoCase((String)temp, SNAPPY,
                ",", true) > 0) {

                // Compressors are added snappy first, then zlib, whatever order the string lists
                // them in; for example "zlib,snappy" yields [snappy, zlib].
                mongoCompressors.add(MongoCompressor.createSnappyCompressor());
            }

            // zlib
            if (ListFunc.ListContainsNoCase((String) temp, ZLIB, ",",
                true) > 0) {

                MongoCompressor zlibCompressor = MongoCompressor
                    .createZlibCompressor();
                // Reusing temp is safe only because both list checks have run before it is
                // overwritten with the level.
                temp = MongoUtils.getIntegerProperty(ZLIB_COMPRESSION_LEVEL,
                    configMap);
                if (temp != null) {
                    Integer intValue = (Integer) temp;
                    
                    // Accepted range is -1 to 9; for example 6 passes and 10 throws InvalidConfig.
                    if (intValue < -1 || intValue > 9) {
                        throw new MongoConfigException("InvalidConfig",
                            RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.invalidzliblevel"));
                    }
                    
                    // withProperty returns a new compressor, so the result is reassigned.
                    zlibCompressor = zlibCompressor.withProperty("LEVEL", intValue);
                }

                mongoCompressors.add(zlibCompressor);
            }

            // A compressors value naming neither snappy nor zlib leaves the list empty and the
            // builder's compressors unchanged.
            if (mongoCompressors.size() > 0) {
                builder.compressorList(mongoCompressors);
            }
        }
        
        return builder.build();
    }
    

    /**
     * Resolves mechanism, username, password and auth source, each from the map first and the URI
     * credential second. It then checks the combination and builds a MongoCredential. database is
     * the fallback auth database; buildSettings passes the URI's database name. Returns null when
     * no mechanism is resolved and no username is found.
     */
    public MongoCredential getMongoCredential(Map<?,?> configMap, String database) {
        
        String userName = MongoUtils.getStringProperty(USERNAME, configMap);
        
        String authMechanismName = MongoUtils.getStringProperty(AUTH_MECHANISM, configMap); 
        
        // Only the map password goes through the decryptor; a password taken from the URI below is
        // used as is.
        String password = decryptPassword(MongoUtils.getStringProperty(PASSWORD, configMap));
        
        AuthenticationMechanism mechanism = null;
        
        MongoCredential cStringCredential = (mongoConnectionStr != null) ? mongoConnectionStr.getCredential() : null;
        
        try {
            if (authMechanismName != null) {
                // usernamepassword, in any case, keeps mechanism null even when the URI names one.
                // That sends the credential down the default createCredential path and skips every
                // mechanism check below.
                if (authMechanismName.equalsIgnoreCase("usernamepassword")) {
                    //do nothing, this is a flag to use the default mechanism
                } else {
                    // Names are upper-cased before lookup, so scram-sha-256 matches SCRAM-SHA-256.
                    // An unknown name throws IllegalArgumentException, which is turned into
                    // InvalidCredentials below.
                    mechanism = AuthenticationMechanism.fromMechanismName(authMechanismName.toUpperCase());
                }
            } else {
                // With no mechanism in the map, the URI's mechanism is used; null there too means
                // default authentication.
                mechanism = (cStringCredential != null) ? cStringCredential.getAuthenticationMechanism() : null;
            }
        } catch (IllegalArgumentException e) {
            throw new MongoConfigException(INVALID_CREDENTIALS,
                    RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.invalidauthmechanism", authMechanismName));
        }

        // Map username and password win; the URI supplies each one only when the map lacks it.
        if (userName == null && cStringCredential != null) {
            userName = cStringCredential.getUserName();
        }
        
        if (password == null && cStringCredential != null) {
            char[] passwordchar = cStringCredential.getPassword();
            if (passwordchar != null) {
                password = new String(passwordchar);
            }
        }
                
        // no userName if mechanism requires
        if (mechanism != null
                && mechanism != AuthenticationMechanism.MONGODB_X509
                && userName == null) {
            
            // Every resolved mechanism except X.509 needs a username; for example SCRAM-SHA-1 with
            // no username in the map or the URI fails here.
            throw new MongoConfigException(INVALID_CREDENTIALS,
                RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.nousername"));
        }

        // Password-based mechanisms need a password from either the map or the URI.
        if ((mechanism == AuthenticationMechanism.PLAIN || mechanism == AuthenticationMechanism.MONGODB_CR
                || mechanism == AuthenticationMechanism.SCRAM_SHA_1
                || mechanism == AuthenticationMechanism.SCRAM_SHA_256)
                && password == null) {
            
            throw new MongoConfigException(INVALID_CREDENTIALS,
                RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.nopassword"));
        }

        // no password for GSSAPI OR MongoDb X509 
        if ((mechanism == AuthenticationMechanism.GSSAPI || mechanism == AuthenticationMechanism.MONGODB_X509)
                && password != null) {
            
            // GSSAPI and X.509 take no password, so one set in the map or the URI fails here.
            throw new MongoConfigException(INVALID_CREDENTIALS,
                RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.nopasswordauthmechanism"));
        }

        // determine auth source i.e authdb
        String authSource = MongoUtils.getStringProperty(AUTHSOURCE, configMap); 
        // authSource from the URI is used only when the map has none; the remaining defaults are
        // chosen per mechanism.
        if (authSource == null && cStringCredential != null) {
            authSource = cStringCredential.getSource();
        }
        
        // create mongo credentials
        MongoCredential credential = null;
        if (mechanism != null) {
            
            // GSSAPI service name: map first, then the URI credential's SERVICE_NAME property.
            String gssapiServiceName = (String) configMap.get(GSSAPISERVICENAME);
            if (gssapiServiceName == null && cStringCredential != null) {
                gssapiServiceName = cStringCredential.getMechanismProperty(SERVICE_NAME, null);
            }

            // The password is passed as a char array, or null when absent; after the checks above
            // it is always null for GSSAPI and X.509.
            credential = createMongoCredentialWithMechanism(mechanism, userName,
                    (password != null) ? password.toCharArray() : null, authSource, gssapiServiceName, database);
            
        } else if (userName != null) {
            // mongo default authentication
            
            credential = MongoCredential.createCredential(userName,
                getNotNull(authSource, (database != null) ? database : "admin"),
                (password != null) ? password.toCharArray() : null);
        }
        
        // add any mechanism properties
        if (credential != null) {
            // Every withMechanismProperty call returns a new credential, so the result is
            // reassigned. Keys are trimmed and lower-cased. For example, " CANONICALIZE_HOST_NAME
            // " becomes "canonicalize_host_name" and its value is converted with Cast._boolean.
            // Every other value is kept as given.
            Map<?,?> authMechanismProps = (Map<?, ?>) configMap.get(AUTH_MECHANISM_PROPS);
            if (authMechanismProps != null) {
                for (Map.Entry<?,?> entry : authMechanismProps.entrySet()) {
                    String key = ((String) entry.getKey()).trim().toLowerCase();
                    
                    if (key.equals(CANONICALIZE_HOST_NAME)) {
                        credential = credential.withMechanismProperty(key, Cast._boolean(entry.getValue()));
                    } else {
                        // value is passed through unconverted
                        credential = credential.withMechanismProperty(key, entry.getValue());
                    }
                }
            }
        }

        // Null when neither a mechanism nor a username was found.
        return credential;
    }

    /**
     * Picks the auth source in the first switch and builds the credential in the second. PLAIN
     * falls back to database, then $external. GSSAPI and X.509 accept only $external. MONGODB-CR,
     * the SCRAM mechanisms and any other mechanism fall back to database, then admin. A mechanism
     * with no case in the second switch leaves the credential null.
     */
    private static MongoCredential createMongoCredentialWithMechanism(
        AuthenticationMechanism mechanism, String userName, char[] password,
        String authSource, String gssapiServiceName, String database) {

        MongoCredential credential = null;
        
        String mechanismAuthSource = null;
        
        switch (mechanism) {
            case PLAIN:
                mechanismAuthSource = getNotNull(authSource, 
                                 (database != null) ? database : $EXTERNAL);
                break;
            case GSSAPI:
            case MONGODB_X509:
                mechanismAuthSource = getNotNull(authSource, $EXTERNAL);
                // For example, authSource admin with GSSAPI throws InvalidAuthSource. The resolved
                // source is only checked for these two mechanisms and is never passed to their
                // creators.
                if (!mechanismAuthSource.equals($EXTERNAL)) {
                    throw new MongoConfigException("InvalidAuthSource", RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.invalidauthsource", mechanism));
                }
                break;
            case MONGODB_CR:
            case SCRAM_SHA_1:
            case SCRAM_SHA_256:
            default:
                mechanismAuthSource = getNotNull(authSource, 
                                 (database != null) ? database : "admin");
                break;
        }

        switch (mechanism) {
            case PLAIN:
                credential = MongoCredential.createPlainCredential(userName, mechanismAuthSource, password);
                break;
            case GSSAPI:
                // GSSAPI and X.509 credentials take no password and no source argument.
                credential = MongoCredential.createGSSAPICredential(userName);
                // set serviceName
                if (gssapiServiceName != null) {
                    credential = credential.withMechanismProperty(SERVICE_NAME, gssapiServiceName);
                }
                break;
            case MONGODB_X509:
                credential = MongoCredential.createMongoX509Credential(userName);
                break;
            case MONGODB_CR:
                credential = MongoCredential.createMongoCRCredential(userName, mechanismAuthSource, password);
                break;
            case SCRAM_SHA_1:
                credential = MongoCredential.createScramSha1Credential(userName, mechanismAuthSource, password);
                break;
            case SCRAM_SHA_256:
                credential = MongoCredential.createScramSha256Credential(userName, mechanismAuthSource, password);
                break;
        }

        return credential;
    }

    /**
     * Map or URI value first, otherwise the mechanism's default.
     */
    private static String getNotNull(String authSource, String defaultAuthSource) {
        return (authSource != null) ? authSource : defaultAuthSource;
    }

    /**
     * Heartbeat intervals are read through MongoUtils.getTimeSetting and passed as milliseconds;
     * an absent key leaves the URI or driver value in place.
     */
    private class ServerSettingsBlock implements Block<ServerSettings.Builder> {

        @Override
        public void apply(ServerSettings.Builder serverSettingsBuilder) {
            
            Object temp = MongoUtils.getTimeSetting(configMap, HEARTBEAT_FREQUENCY);
            if (temp != null) {
                serverSettingsBuilder.heartbeatFrequency((Cast._long(temp, false)), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, MIN_HEARTBEAT_FREQUENCY);
            if (temp != null) {
                serverSettingsBuilder.minHeartbeatFrequency((Cast._long(temp, false)), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Connect and read timeouts become int milliseconds through getIntegerProperty, which takes
     * the key name and the already-fetched value. Buffer sizes and keepAlive are read straight
     * from the map.
     */
    private class SocketSettingsBlock implements Block<SocketSettings.Builder> {

        @Override
        public void apply(SocketSettings.Builder socketSettingsBuilder) {

            Object temp = MongoUtils.getTimeSetting(configMap, CONNECT_TIMEOUT);
            if (temp != null) {
                socketSettingsBuilder.connectTimeout(MongoUtils.getIntegerProperty(CONNECT_TIMEOUT, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, READ_TIMEOUT);
            if (temp != null) {
                socketSettingsBuilder.readTimeout(MongoUtils.getIntegerProperty(READ_TIMEOUT, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getIntegerProperty(RECEIVE_BUFFER_SIZE, configMap);
            if (temp != null) {
                socketSettingsBuilder.receiveBufferSize((Integer) temp);
            }
            
            temp = MongoUtils.getIntegerProperty(SEND_BUFFER_SIZE, configMap);
            if (temp != null) {
                socketSettingsBuilder.sendBufferSize((Integer) temp);
            }
            
            temp = MongoUtils.getBooleanProperty(KEEP_ALIVE, configMap);
            if (temp != null) {
                socketSettingsBuilder.keepAlive((Boolean) temp);
            }
        }
    }

    /**
     * enabled and invalidHostNameAllowed are set independently of any store configuration.
     */
    private class SSLSettingsBlock implements Block<SslSettings.Builder> {

        @Override
        public void apply(SslSettings.Builder sslSettingsBuilder) {
            
            Object temp = MongoUtils.getBooleanProperty(ENABLE_SSL, configMap);
            if (temp != null) {
                sslSettingsBuilder.enabled((Boolean) temp);
            }
            
            temp = MongoUtils.getBooleanProperty(INVALID_HOST_NAME_ALLOWED, configMap);
            if (temp != null) {
                sslSettingsBuilder.invalidHostNameAllowed((Boolean) temp);
            }
            
            String sslKeyStore = MongoUtils.getStringProperty(SSL_KEYSTORE, configMap);
            String sslTrustStore = MongoUtils.getStringProperty(SSL_TRUST_STORE, configMap);
            
            // A custom SSLContext is built only when a key store or trust store path is given.
            // Store passwords, types, providers and sslprotocol have no effect on their own.
            // Either path may be null while the other is set.
            if (sslKeyStore != null || sslTrustStore != null) {
                
                SSLConfig sslConfig = new SSLConfig();
                sslConfig.setKeyStorePath(sslKeyStore);
                sslConfig.setKeyStorePassword(MongoUtils.getStringProperty(SSL_KEY_STORE_PASSWORD, configMap));
                sslConfig.setKeyStoreType(MongoUtils.getStringProperty(SSL_KEY_STORE_TYPE, configMap));
                sslConfig.setKeyStoreProvider(MongoUtils.getStringProperty(SSL_KEY_STORE_PROVIDER, configMap));
                
                sslConfig.setTrustStorePath(sslTrustStore);
                sslConfig.setTrustStorePassword(MongoUtils.getStringProperty(SSL_TRUST_STORE_PASSWORD, configMap));
                sslConfig.setTrustStoreType(MongoUtils.getStringProperty(SSL_TRUST_STORE_TYPE, configMap));
                sslConfig.setTrustStoreProvider(MongoUtils.getStringProperty(SSL_STORE_PROVIDER, configMap));
                sslConfig.setProtocol(MongoUtils.getStringProperty(SSL_PROTOCOL, configMap));
                
                try {
                    SSLContext sslContext = SSLUtils.getSslContext(sslConfig);
                    sslSettingsBuilder.context(sslContext);
                } catch(Exception e) {
                    // Any failure while building the context becomes SSLConfigError with the cause
                    // attached.
                    throw new MongoConfigException("SSLConfigError", e);
                } 
            }
        }
    }

    /**
     * Validates pool sizes and passes every pool time as milliseconds.
     */
    private class ConnectionPoolSettingsBlock implements Block<ConnectionPoolSettings.Builder> {

        @Override
        public void apply(ConnectionPoolSettings.Builder connectionPoolSettingsBuilder) {
            
            // max-size validation, i.e. if passed, it should be greater than 0
            Object temp = MongoUtils.getPositiveIntegerProperty(MAX_SIZE, configMap);
            if (temp != null) {
                connectionPoolSettingsBuilder.maxSize((Integer) temp);
            }
            
            // min-size must not exceed max-size
            Object minSize = MongoUtils.getIntegerProperty(MIN_SIZE, configMap);
            if (minSize != null) {
                connectionPoolSettingsBuilder.minSize((Integer) minSize);
            }
            
            // The comparison runs only when both sizes are given; for example min 10 with max 5
            // throws, while min 10 with no max is not compared. minSize is already on the
            // sub-builder, but the exception aborts buildSettings.
            if (minSize != null && temp != null && ((Integer)minSize).intValue() > ((Integer)temp).intValue()) {
                throw new MongoConfigException("InvalidConfig", RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.minmaxconnpool"));
            }
            
            temp = MongoUtils.getIntegerProperty(MAX_WAIT_QUEUE_SIZE, configMap);
            if (temp != null) {
                connectionPoolSettingsBuilder.maxWaitQueueSize((Integer) temp);
            }
            
            // Time values are converted with getLongProperty under their own key name before being
            // applied.
            temp = MongoUtils.getTimeSetting(configMap, MAX_WAIT_TIME);
            if (temp != null) {
                connectionPoolSettingsBuilder.maxWaitTime(MongoUtils.getLongProperty(MAX_WAIT_TIME, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, MAX_CONNECTION_LIFE_TIME);
            if (temp != null) {
                connectionPoolSettingsBuilder.maxConnectionLifeTime(MongoUtils.getLongProperty(MAX_CONNECTION_LIFE_TIME, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, MAX_CONNECTION_IDLE_TIME);
            if (temp != null) {
                connectionPoolSettingsBuilder.maxConnectionIdleTime(MongoUtils.getLongProperty(MAX_CONNECTION_IDLE_TIME, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, MAINTENANCE_INITIAL_DELAY);
            if (temp != null) {
                connectionPoolSettingsBuilder.maintenanceInitialDelay(MongoUtils.getLongProperty(MAINTENANCE_INITIAL_DELAY, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, MAINTENANCE_FREQUENCY);
            if (temp != null) {
                connectionPoolSettingsBuilder.maintenanceFrequency(MongoUtils.getLongProperty(MAINTENANCE_FREQUENCY, temp), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Applies replica set, host list, cluster type, timeouts and wait queue size. The host entry
     * is parsed here only when it is not a URI, because applyConnectionString already set the
     * hosts in that case.
     */
    private class ClusterSettingsBlock implements Block<ClusterSettings.Builder> {

        @Override
        public void apply(ClusterSettings.Builder clusterSettingsBuilder) {
            
            // temp holds the replica set name until the single-mode check below and must not be
            // reassigned before that point.
            Object temp = MongoUtils.getStringProperty(REPLICA_SET, configMap);
            if (temp != null) {
                clusterSettingsBuilder.requiredReplicaSetName((String) temp);
            }

            Integer port = MongoUtils.getIntegerProperty(PORT, configMap);
            if (port != null) {
                // The port is checked even when host is a URI and the port is then unused.
                validatePort(port);
            }

            String servers = MongoUtils.getStringProperty(HOST, configMap);
            
            if (servers != null && !isMongoConnectionString(servers)) {
                List<ServerAddress> serverAddresses = getServers(servers, port);

                // SINGLE mode applies only with no replicaSet and exactly one parsed host. For
                // example "db1:27017" alone connects directly, while "db1,db2" keeps the driver's
                // default mode.
                if (temp == null && serverAddresses.size() == 1) {
                    clusterSettingsBuilder.mode(ClusterConnectionMode.SINGLE);
                }

                clusterSettingsBuilder.hosts(serverAddresses);
            }
            
            temp = MongoUtils.getStringProperty(CLUSTER_TYPE, configMap);
            if (temp != null) {
                clusterSettingsBuilder.requiredClusterType(ClusterType.valueOf(((String)temp).toUpperCase()));
            }

            temp = MongoUtils.getTimeSetting(configMap, SERVER_SELECTION_TIMEOUT);
            // serverSelectionTimeout falls back to connectTimeout; for example connectTimeout 5000
            // alone gives a 5000 ms selection timeout. The value is converted under the
            // serverSelectionTimeout key either way.
            if (temp == null) {
                temp = MongoUtils.getTimeSetting(configMap, CONNECT_TIMEOUT);
            }
            
            if (temp != null) {
                clusterSettingsBuilder.serverSelectionTimeout(MongoUtils.getLongProperty(SERVER_SELECTION_TIMEOUT, temp), TimeUnit.MILLISECONDS);
            }
            
            temp = MongoUtils.getTimeSetting(configMap, LOCAL_THRESHOLD);
            if (temp != null) {
                clusterSettingsBuilder.localThreshold(MongoUtils.getLongProperty(LOCAL_THRESHOLD, temp), TimeUnit.MILLISECONDS);
            }
           
            temp = MongoUtils.getIntegerProperty(MAX_WAIT_QUEUE_SIZE, configMap);
            if (temp != null) {
                // The same maxWaitQueueSize value is also applied in ConnectionPoolSettingsBlock.
                clusterSettingsBuilder.maxWaitQueueSize((Integer) temp);
            }
        }

        /**
         * Splits on commas. For example "," splits into no elements and "" into one empty segment;
         * both leave no servers and throw emptyhost.
         */
        private List<ServerAddress> getServers(String serversStr, Integer defaultPort)  {

            List<ServerAddress> servers = parseServers(serversStr.split(","), defaultPort);

            if (servers.size() == 0) {
                throw new MongoConfigException("InvalidConfig", RB.getString(MongoClientSettingsBuilder.class, "coldfusion.mongodb.emptyhost"));
            }

            return servers;
        }
       
        /**
         * Classifies each segment in this order: empty segments are skipped, a .sock suffix means
         * a URL-decoded Unix socket path, and a leading [ means a bracketed IPv6 address. Anything
         * else is host or host:port. Segments are not trimmed, so spaces around commas stay in the
         * host name.
         */
        private List<ServerAddress> parseServers(String[] rawHosts, Integer defaultPort) {
            List<ServerAddress> hosts = new ArrayList<>();

            for (String host : rawHosts) {
                if (host.length() == 0) {
                    //skip
                } else if (host.endsWith(".sock")) {
                    try {
                        // For example %2Ftmp%2Fmongo.sock decodes to /tmp/mongo.sock.
                        hosts.add(new UnixServerAddress(URLDecoder.decode(host, StandardCharsets.UTF_8.name())));
                    } catch (UnsupportedEncodingException e) {
                        throw new MongoConfigException("InvalidHost", RB.getString(this, "coldfusion.mongodb.invalidunixhost", host, e.getMessage()));
                    }
                } else if (host.startsWith("[")) {
                    // for ipv6 address, we are expecting [addr]:port
                    if (!host.contains("]")) {
                        throw new MongoConfigException("InvalidHost", RB.getString(this, "coldfusion.mongodb.invalidipv6", host));
                    }

                    // For "[::1]:27018", idx is 4, the host becomes "[::1]" and the port text
                    // "27018". Without "]:", the whole segment is the host, and defaultPort or the
                    // driver default applies.
                    int idx = host.indexOf("]:");

                    if (idx != -1) {
                        int port = validatePort(host, host.substring(idx + 2));
                        hosts.add(new ServerAddress(host.substring(0, idx + 1), port));
                    } else {
                        if (defaultPort != null) {
                            hosts.add(new ServerAddress(host, defaultPort));
                        } else {
                            hosts.add(new ServerAddress(host));
                        }
                    }
                } else {
                    // Counts colons by the change in length. More than one means an unbracketed
                    // IPv6 address, which is rejected.
                    int colonCount = host.length() - host.replace(":", "").length();

                    if (colonCount > 1) {
                        throw new MongoConfigException("InvalidHost", RB.getString(this, "coldfusion.mongodb.invalidipv6colons", host));
                    }

                    // ipv4 along with port
                    if (colonCount == 1) {
                        // For example "db1:27017" gives host "db1" and port 27017; a port in the
                        // segment overrides defaultPort.
                        int port = validatePort(host, host.substring(host.indexOf(":") + 1));
                        hosts.add(new ServerAddress(host.substring(0, host.indexOf(":")), port));
                    } else {
                        
                        // colonCount = 0, means no port in the host
                        if (defaultPort != null) {
                            hosts.add(new ServerAddress(host, defaultPort));
                        } else {
                            hosts.add(new ServerAddress(host));
                        }
                    }
                }
            }

            return hosts;
        }

        /**
         * Checks the port key: the valid range is 1 to 65535, and anything else throws
         * InvalidPort.
         */
        private void validatePort(int port) {

            if (port > 0 && port <= 65535) {
                return;
            }

            throw new MongoConfigException("InvalidPort", RB.getString(this, "coldfusion.mongodb.invalidport", port));
        }

        /**
         * Checks a port taken from a host segment. For example "db:0" and "db:abc" both throw
         * InvalidHost naming the segment and the port text, while "db:27017" returns 27017.
         */
        private int validatePort(String host, String port) {
            boolean invalidPort = false;
            int portInt = -1;
            
            try {
                portInt = Integer.parseInt(port);
                
                if (portInt <= 0 || portInt > 65535) {
                    invalidPort = true;
                }
            } catch (NumberFormatException e) {
                invalidPort = true;
            }
            
            if (invalidPort) {
                throw new MongoConfigException("InvalidHost", RB.getString(this, "coldfusion.mongodb.invalidhostport", host, port));
            }
            
            return portInt;
        }
    }

}
