package coldfusion.xml.rpc;

/**
 * Stand-in for the host's web-service document query bean (a type only).
 */
public class DocumentQueryBean {
}
