/*
 * Holds a BSON regular expression, pattern plus option letters, and presents it as a read-only
 * scope with keys "pattern" and "options". Values are read from the wrapped BsonRegularExpression
 * on every access, so the getters, resolveName and the dump metadata agree. Binding, unbinding and
 * cloning all throw.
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

import org.bson.BsonRegularExpression;

public class CFMongoRegExp extends Scope implements CFDumpable, Serializable {

    private static final long serialVersionUID = 1L;

    private BsonRegularExpression regEx;

    public static final String PATTERN = "pattern";
    public static final String OPTIONS = "options";

    /**
     * Lowercase keys in the order getNames returns them; containsName matches the lowercased
     * requested name against this list.
     */
    private static final List<String> keysList =
            Collections.unmodifiableList(Arrays.asList(PATTERN, OPTIONS));


    public CFMongoRegExp(BsonRegularExpression regEx) {
        this.regEx = regEx;
    }

    public CFMongoRegExp(String pattern) {
        regEx = new BsonRegularExpression(pattern);
    }

    public CFMongoRegExp(String pattern, String options) {
        // A null options argument selects the pattern-only BsonRegularExpression constructor
        // instead of passing null through.
        if (options == null)
            regEx = new BsonRegularExpression(pattern);
        else
            regEx = new BsonRegularExpression(pattern, options);
    }

    public String getPattern() {
        return regEx.getPattern();
    }

    public String getOptions() {
        return regEx.getOptions();
    }

    public BsonRegularExpression getRegEx() {
        return regEx;
    }

    @Override
    public Object getMetadata() {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put(PATTERN, regEx.getPattern());
        metaData.put(OPTIONS, regEx.getOptions());
        return metaData;
    }

    @Override
    public String getLabel() {
        return "MongoDBRegExp";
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
        // Lowercasing lets "PATTERN" or "Options" match the constants; any other name returns
        // null.
        name = name.toLowerCase();
        if (name.equals(PATTERN))
            return regEx.getPattern();
        if (name.equals(OPTIONS))
            return regEx.getOptions();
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
