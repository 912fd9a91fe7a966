package unnamed;

public final class HtmlUtil {
    // Replaces every occurrence of the tag, up to its closing '>', with the replacement.
    private static String replaceTag(String html, String tag, String replacement) {
        String result = html;
        int start = 0;
        int end = 0;
        do {
            start = result.indexOf(tag, end);
            end = result.indexOf(">", start);
            if (start == -1 || end == -1) break;
            String left = "";
            String right = "";
            if (start != 0) left = result.substring(0, start);
            if (end + 1 < result.length()) right = result.substring(end + 1, result.length());
            result = new StringBuffer().append(left).append(replacement).append(right).toString();
            start = end = 0;
        } while (start != -1);
        return result;
    }

    /**
     * The token must be non-empty, because an empty token matches at every index without advancing
     * and loops forever. Inserted text is never rescanned.
     */
    private static String replaceAll(String html, String token, String replacement) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end = html.indexOf(token);
        int tokenLen = token.length();
        while (end != -1) {
            sb.append(html.substring(start, end)).append(replacement);
            start = end + tokenLen;
            end = html.indexOf(token, start);
        }
        sb.append(html.substring(start, html.length()));
        return sb.toString();
    }

    public static String toPlainText(String html) {
        String result = html;
        String[] tags = { "<div", "</div", "<br" };
        String[] repl = { "", "", "\n" };
        // "&amp;" comes last, so the '&' it gives is not read again as the start of an entity
        String[] toks = { "&quot;", "&#39;", "&lt;", "&gt;", "&amp;" };
        String[] chars = { "\"", "'", "<", ">", "&" };
        try {
            // Tags are replaced before entities, so "&lt;br&gt;" ends up as literal "<br>" text
            // rather than a line break.
            for (int i = 0; i < tags.length; ++i) {
                result = replaceTag(result, tags[i], repl[i]);
            }
            for (int i = 0; i < toks.length; ++i) {
                result = replaceAll(result, toks[i], chars[i]);
            }
        } catch (Exception e) {
            // Any failure, including null input, returns the input unchanged.
            result = html;
        }
        return result;
    }
}
