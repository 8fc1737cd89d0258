package coldfusion.runtime;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import coldfusion.sql.imq.imqTable;

/**
 * Stand-in for the host's JSON serialiser. Writes strict JSON: maps, components and query rows
 * as objects, lists and arrays as arrays, dates as ISO-8601 strings.
 */
public class JSONUtils {

    /**
     * The queryFormat argument is ignored in this stub, so every query becomes an array of row
     * objects; ColdFusion's serializeJSON instead uses queryFormat to choose how a query is
     * shaped, and by default writes it as an object holding a column list and a data array.
     */
    public static String serializeJSON(Object value, String queryFormat) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String || value instanceof Character) {
            writeString(out, value.toString());
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof CFBoolean) {
            out.append(((CFBoolean) value).value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
            } else {
                out.append(value);
            }
        } else if (value instanceof Date) {
            writeString(out, isoDate((Date) value));
        } else if (value instanceof Calendar) {
            writeString(out, isoDate(((Calendar) value).getTime()));
        } else if (value instanceof Map) {
            writeObject(out, ((Map) value).entrySet().iterator());
        } else if (value instanceof TemplateProxy) {
            writeObject(out, ((TemplateProxy) value).getProperties().entrySet().iterator());
        } else if (value instanceof imqTable) {
            writeQuery(out, (imqTable) value);
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, Array.get(value, i));
            }
            out.append(']');
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeObject(StringBuilder out, Iterator entries) {
        out.append('{');
        boolean first = true;
        while (entries.hasNext()) {
            Map.Entry e = (Map.Entry) entries.next();
            if (!first) {
                out.append(',');
            }
            first = false;
            writeString(out, String.valueOf(e.getKey()));
            out.append(':');
            write(out, e.getValue());
        }
        out.append('}');
    }

    private static void writeQuery(StringBuilder out, imqTable table) {
        String[] columns = table.getColumnNames();
        out.append('[');
        boolean first = true;
        for (Object[] row : table.getRows()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append('{');
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeString(out, columns[i]);
                out.append(':');
                write(out, i < row.length ? row[i] : null);
            }
            out.append('}');
        }
        out.append(']');
    }

    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
