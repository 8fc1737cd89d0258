package coldfusion.monitor.beans;

/**
 * Stand-in for the host's monitoring tag attribute list. Nothing reads the attributes here, so they are
 * not kept.
 */
public class TagAttributeList {

    public TagAttributeList(String name, String value) {
    }

    public void addTagAttribute(String name, Object value) {
    }
}
