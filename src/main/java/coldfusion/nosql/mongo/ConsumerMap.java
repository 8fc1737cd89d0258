/*
 * HashMap of handlers, each taking a target and a value, keyed by coldfusion.util.Key. Both put
 * and get convert any non-Key key through Key.getInstance(key.toString()), so a String and its Key
 * form reach the same entry.
 */
package coldfusion.nosql.mongo;

import coldfusion.util.Key;

import java.util.HashMap;
import java.util.function.BiConsumer;

@SuppressWarnings("all")
class ConsumerMap<T> extends HashMap<Object, BiConsumer<T, Object>> {
    
    private static final long serialVersionUID = 1L;

    @Override
    public BiConsumer<T, Object> get(Object key) {
        if(key instanceof Key) {
            return super.get(key);
        } else {
            return super.get(Key.getInstance(key.toString()));
        }
    }

    @Override
    public BiConsumer<T, Object> put(Object key, BiConsumer<T, Object> value) {
        return super.put(Key.getInstance(key.toString()), value);
    }
}
