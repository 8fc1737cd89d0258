package coldfusion.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the host's SSL helper: builds an SSLContext from the configured key and trust
 * stores (JKS, PKCS12, ...). A store that is not set falls back to the JVM default.
 */
public class SSLUtils {

    public static SSLContext getSslContext(SSLConfig config) throws Exception {
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;
        if (config.getKeyStorePath() != null) {
            char[] password = toChars(config.getKeyStorePassword());
            KeyStore keyStore = load(config.getKeyStorePath(), password, config.getKeyStoreType(),
                    config.getKeyStoreProvider());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        if (config.getTrustStorePath() != null) {
            KeyStore trustStore = load(config.getTrustStorePath(), toChars(config.getTrustStorePassword()),
                    config.getTrustStoreType(), config.getTrustStoreProvider());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }
        String protocol = isEmpty(config.getProtocol()) ? "TLS" : config.getProtocol();
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static KeyStore load(String path, char[] password, String type, String provider) throws Exception {
        String storeType = isEmpty(type) ? KeyStore.getDefaultType() : type;
        KeyStore store = isEmpty(provider) ? KeyStore.getInstance(storeType) : KeyStore.getInstance(storeType, provider);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        return store;
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
