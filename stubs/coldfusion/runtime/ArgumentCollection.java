package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host's argument collection: resolves a parameter by name (ignoring case) or
 * by its position in the declared names.
 */
public class ArgumentCollection {
    private final String[] names;
    private final Map params;

    public ArgumentCollection(String[] names, Map params) {
        this.names = names;
        this.params = params;
    }

    public Object get(String name) {
        if (params == null) {
            return null;
        }
        if (params.containsKey(name)) {
            return params.get(name);
        }
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && name.equalsIgnoreCase(e.getKey().toString())) {
                return e.getValue();
            }
        }
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        String position = String.valueOf(index + 1);
        if (params.containsKey(position)) {
            return params.get(position);
        }
        try {
            if (params.containsKey(index + 1)) {
                return params.get(index + 1);
            }
        } catch (ClassCastException e) {
            // a map with String keys only
        }
        for (Object key : params.keySet()) {
            if (key != null && isNamed(key.toString())) {
                return null;
            }
        }
        Iterator it = params.values().iterator();
        for (int i = 0; it.hasNext(); i++) {
            Object value = it.next();
            if (i == index) {
                return value;
            }
        }
        return null;
    }

    private boolean isNamed(String key) {
        for (String n : names) {
            if (n.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
}
