package unnamed;

/**
 * Thrown when JSON text cannot be parsed, or when a key or index is missing or holds null.
 */
public class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }
}
