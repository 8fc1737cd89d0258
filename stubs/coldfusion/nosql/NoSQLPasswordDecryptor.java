package coldfusion.nosql;

/**
 * Stand-in for the host's password decryptor for NoSQL data sources.
 */
public interface NoSQLPasswordDecryptor {

    String decryptPassword(String password);
}
