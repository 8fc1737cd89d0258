package coldfusion.runtime;

import java.util.Iterator;

/**
 * Stand-in for the host's variable scope: script property access goes through resolveName,
 * assignment through bindName and enumeration through getNames.
 */
public abstract class Scope {

    protected abstract void bindName(String name, Object value);

    protected abstract void bindName_Final(String name, Object value);

    protected abstract void unbindName(String name);

    protected abstract Object resolveName(String name);

    protected abstract boolean containsName(String name);

    protected abstract Iterator getNames();

    public Object get(Object key) {
        return resolveName(String.valueOf(key));
    }
}
