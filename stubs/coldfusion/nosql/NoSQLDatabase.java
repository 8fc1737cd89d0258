package coldfusion.nosql;

/**
 * Stand-in for the host's NoSQL database type.
 */
public interface NoSQLDatabase {
}
