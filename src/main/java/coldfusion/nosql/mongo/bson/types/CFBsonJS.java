/*
 * Wraps a BSON JavaScript value, its code string plus an optional scope map, as a read-only scope
 * whose only keys are "code" and "scope". Lookups lowercase the requested name before matching it,
 * so any casing resolves. Every bind or unbind throws, and cloning is refused. The same two values
 * feed the dump metadata.
 */
package coldfusion.nosql.mongo.bson.types;

import coldfusion.runtime.Scope;
import coldfusion.util.CFDumpable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CFBsonJS extends Scope implements Serializable, CFDumpable {

    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * Left null by the one-argument constructor, so in that case both resolveName("scope") and the
     * metadata yield null.
     */
    private Map scope;

    public static final String CODE = "code";
    public static final String SCOPE = "scope";

    /**
     * Fixed lowercase keys in a fixed order, shared by containsName and getNames; a lookup such as
     * "Code" is lowercased to "code" and matches here.
     */
    private static final List<String> keysList =
            Collections.unmodifiableList(Arrays.asList(CODE, SCOPE));


    public CFBsonJS(String code) {
        this.code = code;
    }

    public CFBsonJS(String code, Map scope) {
        this.code = code;
        this.scope = scope;
    }

    public String getCode() {
        return code;
    }

    public Map getScope() {
        return scope;
    }

    @Override
    public Object getMetadata() {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("code", code);
        metaData.put("scope", scope);
        return metaData;
    }

    @Override
    public String getLabel() {
        return "MongoDBBsonJS";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    protected void bindName(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void bindName_Final(String name, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void unbindName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object resolveName(String name) {
        // Lowercasing lets "CODE" or "Scope" match the lowercase constants; a name matching
        // neither returns null rather than throwing.
        name = name.toLowerCase();
        if (name.equals(CODE))
            return code;
        if (name.equals(SCOPE))
            return scope;
        return null;
    }

    @Override
    protected boolean containsName(String name) {
        return keysList.contains(name.toLowerCase());
    }

    @Override
    protected Iterator getNames() {
        return keysList.iterator();
    }

}
