package coldfusion.nosql;

/**
 * Stand-in for the host's description of a cached NoSQL query; its hash is the cache key.
 */
public class NoSQLQueryDetails {
    private String dsnName;
    private String dbType;
    private String cacheId;
    private Object parameterObj;
    private String hashCode;

    public void setDsnName(String dsnName) {
        this.dsnName = dsnName;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public void setParameterObj(Object parameterObj) {
        this.parameterObj = parameterObj;
    }

    public void setHashCode() {
        hashCode = dsnName + "|" + dbType + "|" + cacheId + "|" + parameterObj;
    }

    public String getHashCode() {
        return hashCode;
    }
}
