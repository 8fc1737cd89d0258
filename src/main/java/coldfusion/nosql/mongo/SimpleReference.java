/*
 * Holds one object fixed at construction and returns it from get.
 */
package coldfusion.nosql.mongo;

public class SimpleReference {

    private Object obj;

    public SimpleReference(Object obj) {
        this.obj = obj;
    }

    public Object get() {
        return obj;
    }


}
