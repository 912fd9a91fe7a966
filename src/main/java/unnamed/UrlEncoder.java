package unnamed;

/**
 * Percent-encodes text for URL query parameters.
 */
public final class UrlEncoder {

    /**
     * Encodes the UTF-8 bytes of a value; letters, digits and "-_.~" stay as they are.
     * @param value the text, or null (which gives "null")
     * @return the encoded text
     */
    public static String encode(String value) {
        if (value == null) {
            return "null";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append(hex.charAt(c >> 4));
                sb.append(hex.charAt(c & 0x0F));
            }
        }
        return sb.toString();
    }
}
