package coldfusion.runtime;

/**
 * Stand-in for the host's ordered script struct (iteration in insertion order).
 */
public class StructOrdered extends Struct {

    public StructOrdered() {
        super();
    }
}
