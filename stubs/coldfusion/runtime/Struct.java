package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

/**
 * Stand-in for the host's script struct: a raw map with case-insensitive lookups that keeps key
 * case and insertion order.
 */
public class Struct extends CaseInsensitiveMap {

    public Struct() {
        super();
    }
}
