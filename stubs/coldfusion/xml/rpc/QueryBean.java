package coldfusion.xml.rpc;

/**
 * Stand-in for the host's web-service query bean (a type only).
 */
public class QueryBean {
}
