package coldfusion.nosql;

/**
 * Stand-in for the host's handle on a NoSQL data source.
 */
public interface NoSQLServiceHandle {

    NoSQLDatabase db(String name);
}
