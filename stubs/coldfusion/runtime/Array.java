package coldfusion.runtime;

import java.util.ArrayList;

/**
 * Stand-in for the host's script array: a raw list that starts empty and keeps insertion order.
 */
public class Array extends ArrayList {

    public Array() {
        super();
    }

    public Array(int capacity) {
        super(capacity);
    }
}
