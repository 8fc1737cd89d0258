package coldfusion.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's case-insensitive map: a raw map whose keys are strings (other keys are
 * turned into strings), looked up ignoring case. Keys keep the case they were first put with, and
 * entries keep insertion order.
 */
public class CaseInsensitiveMap extends AbstractMap {
    private final LinkedHashMap<String, SimpleEntry<String, Object>> entries = new LinkedHashMap<>();
    private final Set entrySet = new AbstractSet() {
        @Override
        public Iterator iterator() {
            return entries.values().iterator();
        }

        @Override
        public int size() {
            return entries.size();
        }
    };

    public CaseInsensitiveMap() {
    }

    private static String fold(Object key) {
        return String.valueOf(key).toLowerCase(Locale.ROOT);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(fold(key));
    }

    @Override
    public Object get(Object key) {
        SimpleEntry<String, Object> e = entries.get(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public Object put(Object key, Object value) {
        String name = String.valueOf(key);
        SimpleEntry<String, Object> e = entries.get(fold(name));
        if (e != null) {
            return e.setValue(value);
        }
        entries.put(fold(name), new SimpleEntry<>(name, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        SimpleEntry<String, Object> e = entries.remove(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Set entrySet() {
        return entrySet;
    }

    /** The entries with their keys in original case. */
    public Set caseHandledEntrySet() {
        return entrySet;
    }
}
