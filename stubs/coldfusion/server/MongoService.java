package coldfusion.server;

/**
 * Stand-in for the host's service interface under which the Mongo module is published.
 */
public interface MongoService {
}
