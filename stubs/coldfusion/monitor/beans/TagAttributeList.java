package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's monitoring tag attribute list: keeps the attributes it is given.
 */
public class TagAttributeList {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TagAttributeList(String name, String value) {
        attributes.put(name, value);
    }

    public void addTagAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
