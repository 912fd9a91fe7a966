package unnamed;

import java.util.Hashtable;

/**
 * A parsed JSON object. Values are kept as in JsonArray; a key holding null reads as missing.
 * toString() gives the object's JSON text with the whitespace between tokens removed.
 */
public final class JsonObject {

    private final Hashtable map = new Hashtable();
    private final String src;
    private final int from, to;

    /**
     * Parses a JSON object; only whitespace may surround it.
     * @param text the JSON text
     * @throws JsonException if the text is not a JSON object
     */
    public JsonObject(String text) throws JsonException {
        this(text, null);
    }

    /** Parses the object that starts at p[0] (after whitespace) and moves p[0] past it. */
    JsonObject(String s, int[] p) throws JsonException {
        int[] q = (p == null) ? new int[1] : p;
        src = s;
        from = JsonArray.expect(s, q, '{');
        if (!JsonArray.close(s, q, '}')) {
            do {
                if (JsonArray.ws(s, q) != '"') {
                    throw new JsonException("Expected a key at " + q[0]);
                }
                String key = JsonArray.string(s, q);
                JsonArray.expect(s, q, ':');
                map.put(key, JsonArray.value(s, q));
            } while (JsonArray.more(s, q, '}'));
        }
        to = q[0];
        if (p == null && JsonArray.ws(s, q) >= 0) {
            throw new JsonException("Unexpected text at " + q[0]);
        }
    }

    /**
     * @return a String (string, number text, "true" or "false"), a JsonObject or a JsonArray;
     * toString() of any of them gives the value as text
     * @throws JsonException if the key is missing or holds null
     */
    public Object get(String key) throws JsonException {
        Object v = map.get(key);
        if (v == null || v == JsonArray.NULL) {
            throw new JsonException("No value for " + key);
        }
        return v;
    }

    /**
     * @return get(key) as text
     * @throws JsonException if the key is missing or holds null
     */
    public String getString(String key) throws JsonException {
        return get(key).toString();
    }

    /** @return the number of keys */
    public int length() {
        return map.size();
    }

    public String toString() {
        return JsonArray.text(src, from, to);
    }
}
