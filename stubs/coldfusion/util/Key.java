package coldfusion.util;

import java.util.Locale;

/**
 * Stand-in for the host's case-insensitive name key.
 */
public final class Key {
    private final String name;
    private final String folded;

    private Key(String name) {
        this.name = name;
        this.folded = name.toLowerCase(Locale.ROOT);
    }

    public static Key getInstance(String name) {
        return new Key(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).folded.equals(folded);
    }

    @Override
    public int hashCode() {
        return folded.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
