package coldfusion.runtime.xml;

/**
 * Stand-in for the host's XML query bean adapter (a type only).
 */
public class DocumentQueryBeanAdapter {
}
