/*
 * Callback that receives a network request's data as bytes or text.
 */
package unnamed;

public interface RecordWriter {
    void writeBytes(NetworkRequest request, byte[] data);
    void writeString(NetworkRequest request, String text);
}
