package coldfusion.runtime;

/**
 * Stand-in for the host's script boolean; the module reads the public field.
 */
public class CFBoolean {
    public final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
