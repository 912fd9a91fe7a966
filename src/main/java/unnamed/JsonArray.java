package unnamed;

import java.util.Vector;

/**
 * A parsed JSON array. Also holds the parsing routines that JsonObject shares.
 *
 * Elements are kept as: String for strings (unescaped), numbers (their text), true and false;
 * JsonObject or JsonArray for nested values. A JSON null reads like a missing element.
 * toString() gives the array's JSON text with the whitespace between tokens removed.
 */
public final class JsonArray {

    /** Stands for a JSON null. */
    static final Object NULL = new Object();

    private final Vector items = new Vector();
    private final String src;
    private final int from, to;

    /**
     * Parses a JSON array; only whitespace may surround it.
     * @param text the JSON text
     * @throws JsonException if the text is not a JSON array
     */
    public JsonArray(String text) throws JsonException {
        this(text, null);
    }

    /** Parses the array that starts at p[0] (after whitespace) and moves p[0] past it. */
    JsonArray(String s, int[] p) throws JsonException {
        int[] q = (p == null) ? new int[1] : p;
        src = s;
        from = expect(s, q, '[');
        if (!close(s, q, ']')) {
            do {
                items.addElement(value(s, q));
            } while (more(s, q, ']'));
        }
        to = q[0];
        if (p == null && ws(s, q) >= 0) {
            throw new JsonException("Unexpected text at " + q[0]);
        }
    }

    public int length() {
        return items.size();
    }

    /**
     * @return the element as text: a string itself, a number's text, "true"/"false",
     * or the JSON text of an object or array
     * @throws JsonException if there is no such element or it is null
     */
    public String getString(int i) throws JsonException {
        return item(i).toString();
    }

    /**
     * @throws JsonException if there is no such element or it is not an array
     */
    public JsonArray getArray(int i) throws JsonException {
        Object v = item(i);
        if (v instanceof JsonArray) {
            return (JsonArray) v;
        }
        throw new JsonException("Not an array at " + i);
    }

    public String toString() {
        return text(src, from, to);
    }

    private Object item(int i) throws JsonException {
        if (i < 0 || i >= items.size() || items.elementAt(i) == NULL) {
            throw new JsonException("No value at " + i);
        }
        return items.elementAt(i);
    }

    /** Skips whitespace; returns the next character, or -1 at the end. */
    static int ws(String s, int[] q) {
        int i = q[0], n = s.length();
        while (i < n && s.charAt(i) <= ' ') {
            i++;
        }
        q[0] = i;
        return (i < n) ? s.charAt(i) : -1;
    }

    /** Requires c as the next character; returns its index and moves past it. */
    static int expect(String s, int[] q, char c) throws JsonException {
        if (s == null || ws(s, q) != c) {
            throw new JsonException("Expected '" + c + "' at " + q[0]);
        }
        return q[0]++;
    }

    /** Moves past c if it comes next (an empty object or array). */
    static boolean close(String s, int[] q, char c) {
        if (ws(s, q) != c) {
            return false;
        }
        q[0]++;
        return true;
    }

    /** After a member: true past a comma, false past the closing character c. */
    static boolean more(String s, int[] q, char c) throws JsonException {
        int ch = ws(s, q);
        if (ch != ',' && ch != c) {
            throw new JsonException("Expected ',' or '" + c + "' at " + q[0]);
        }
        q[0]++;
        return ch == ',';
    }

    /** Parses any JSON value. */
    static Object value(String s, int[] q) throws JsonException {
        int c = ws(s, q), i = q[0], n = s.length();
        if (c == '{') {
            return new JsonObject(s, q);
        }
        if (c == '[') {
            return new JsonArray(s, q);
        }
        if (c == '"') {
            return string(s, q);
        }
        if (s.startsWith("true", i) || s.startsWith("null", i)) {
            q[0] = i + 4;
            return (c == 'n') ? NULL : "true";
        }
        if (s.startsWith("false", i)) {
            q[0] = i + 5;
            return "false";
        }
        // number: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
        if (c == '-') {
            i++;
        }
        int d = digits(s, i);
        if (d == i || (s.charAt(i) == '0' && d > i + 1)) {
            throw new JsonException("Bad value at " + q[0]);
        }
        if (d < n && s.charAt(d) == '.') {
            i = d + 1;
            d = digits(s, i);
            if (d == i) {
                throw new JsonException("Bad number at " + q[0]);
            }
        }
        if (d < n && (s.charAt(d) == 'e' || s.charAt(d) == 'E')) {
            i = d + 1;
            if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                i++;
            }
            d = digits(s, i);
            if (d == i) {
                throw new JsonException("Bad number at " + q[0]);
            }
        }
        String num = s.substring(q[0], d);
        q[0] = d;
        return num;
    }

    private static int digits(String s, int i) {
        int n = s.length();
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            i++;
        }
        return i;
    }

    /** Parses the string literal at q[0]. Raw control characters inside are accepted. */
    static String string(String s, int[] q) throws JsonException {
        int start = q[0] + 1, i = start, n = s.length();
        StringBuffer b = null;
        for (;;) {
            if (i >= n) {
                throw new JsonException("Unterminated string at " + q[0]);
            }
            char c = s.charAt(i++);
            if (c == '"') {
                break;
            }
            if (c == '\\') {
                if (b == null) {
                    b = new StringBuffer(s.substring(start, i - 1));
                }
                c = (i < n) ? s.charAt(i++) : 'x';
                switch (c) {
                    case '"': case '\\': case '/':
                        break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u':
                        int v = 0;
                        for (int k = 0; k < 4; k++) {
                            int h = (i < n) ? Character.digit(s.charAt(i++), 16) : -1;
                            if (h < 0) {
                                throw new JsonException("Bad \\u escape at " + i);
                            }
                            v = (v << 4) | h;
                        }
                        c = (char) v;
                        break;
                    default:
                        throw new JsonException("Bad escape at " + i);
                }
                b.append(c);
            } else if (b != null) {
                b.append(c);
            }
        }
        String r = (b == null) ? s.substring(start, i - 1) : b.toString();
        q[0] = i;
        return r;
    }

    /** The JSON text s[a..b) without whitespace outside string literals. */
    static String text(String s, int a, int b) {
        StringBuffer t = new StringBuffer(b - a);
        boolean inString = false;
        for (int i = a; i < b; i++) {
            char c = s.charAt(i);
            if (!inString && c <= ' ') {
                continue;
            }
            t.append(c);
            if (c == '\\') {
                t.append(s.charAt(++i));
            } else if (c == '"') {
                inString = !inString;
            }
        }
        return (t.length() == b - a) ? s.substring(a, b) : t.toString();
    }
}
