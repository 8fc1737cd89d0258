package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's message lookup: reads the module's messages (bundle
 * coldfusion.nosql.mongo.messages, found through the loader of ctx, a Class or an instance) and
 * fills in {0}, {1}, ... A missing key gives the key itself.
 */
public class RB {
    private static final String BUNDLE = "coldfusion.nosql.mongo.messages";

    public static String getString(Object ctx, String key, Object... args) {
        String pattern = key;
        Class<?> type = ctx instanceof Class ? (Class<?>) ctx : ctx == null ? RB.class : ctx.getClass();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT,
                    type.getClassLoader() != null ? type.getClassLoader() : RB.class.getClassLoader());
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // fall back to the key
        }
        Object[] values = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < values.length; i++) {
            // plain text, so numbers such as ports are not grouped ("70000", not "70,000")
            if (values[i] instanceof Number) {
                values[i] = values[i].toString();
            }
        }
        return new MessageFormat(pattern, Locale.ROOT).format(values);
    }
}
