package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import coldfusion.nosql.NoSQLFactory;
import coldfusion.nosql.NoSQLQueryDetails;

/**
 * Stand-in for the host's NoSQL service: a registry of factories by name and a small in-memory
 * query result cache keyed by region and query hash.
 */
public class NoSQLService {
    private final Map<String, NoSQLFactory> factories = new ConcurrentHashMap<>();
    private final Map<String, CachedResult> cache = new ConcurrentHashMap<>();

    private static final class CachedResult {
        final Object result;
        final long expiresAt;

        CachedResult(Object result, long expiresAt) {
            this.result = result;
            this.expiresAt = expiresAt;
        }
    }

    public void registerServiceFactory(NoSQLFactory factory) {
        factories.put(factory.getName(), factory);
    }

    public void removeServiceFactory(String name) {
        factories.remove(name);
    }

    public NoSQLFactory getServiceFactory(String name) {
        return factories.get(name);
    }

    public Object getCachedQuery(NoSQLQueryDetails details, String cacheRegion, Long cachedWithinMillis) {
        String key = cacheKey(details.getHashCode(), cacheRegion);
        CachedResult cached = cache.get(key);
        if (cached == null) {
            return null;
        }
        if (System.currentTimeMillis() > cached.expiresAt) {
            cache.remove(key, cached);
            return null;
        }
        return cached.result;
    }

    public void setCachedQuery(NoSQLQueryDetails details, String hash, Object result, Long cachedWithinMillis,
            boolean hasCachedAfter, String cacheId, String cacheRegion) {
        long expiresAt = cachedWithinMillis == null ? Long.MAX_VALUE : System.currentTimeMillis() + cachedWithinMillis;
        cache.put(cacheKey(hash, cacheRegion), new CachedResult(result, expiresAt));
    }

    private static String cacheKey(String hash, String cacheRegion) {
        return (cacheRegion == null ? "" : cacheRegion) + "\u0000" + hash;
    }
}
