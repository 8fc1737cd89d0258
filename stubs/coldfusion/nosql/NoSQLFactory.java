package coldfusion.nosql;

/**
 * Stand-in for the host's NoSQL service factory type; factories are registered by name.
 */
public interface NoSQLFactory {

    String getName();
}
