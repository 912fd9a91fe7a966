/*
 * Repairs text whose bytes were written in one charset but decoded as ISO-8859-1, by mapping the
 * resulting Latin-1 characters back to the characters that were meant. The two static methods
 * share no state: each copies its input into a char array, walks it once from left to right,
 * appends the replacement for each recognized character or sequence to a new buffer, and returns
 * that buffer as a new string. The UTF-8 repair consumes a lead character plus one or two
 * following characters per match, while the Windows-1251 repair maps each character to exactly one
 * character. Both return the original argument when an exception escapes the loop.
 */
package unnamed;

/**
 * The class is final, declares no fields and has only static methods, so calls carry no state
 * between them and need no particular order.
 */
public final class MojibakeFixer {
    // Restores Cyrillic letters and common symbols from UTF-8 bytes that were read as ISO-8859-1.
    // Unknown byte sequences are dropped; on any failure the input is returned unchanged.
    public static String fixUtf8Mojibake(String s) {
        // Output is only ever appended to. When the loop finishes it becomes the result; when an
        // exception is caught it is thrown away, so callers never see partial output.
        StringBuffer result = new StringBuffer("");
        try {
            char[] chars;
            // A null argument fails at s.length() with a NullPointerException inside the try, so
            // the catch returns null rather than throwing.
            chars = new char[s.length()];
            int n = chars.length;
            // Copies all n characters of s into the array, starting at index 0, so every later
            // index from 0 to n - 1 refers to the same position in s.
            s.getChars(0, n, chars, 0);
            // The loop header adds one per step, and the multi-character cases below add one or
            // two more to i inside the body, so after a match the next step starts right after the
            // consumed sequence. Characters are UTF-16 code units, so a supplementary character
            // passes through the default case as two separate appends.
            for (int i = 0; i < n; ++i)
                switch (chars[i]) {
                    // 'Ð' is U+00D0, the Latin-1 reading of the UTF-8 lead byte D0, which starts
                    // the two-byte encodings of U+0400 to U+043F. Each listed second character b
                    // maps to U+0400 + (b - 0x80). Example: the pair 'Ð', U+0090 gives 0x400 +
                    // 0x10 = U+0410.
                    case 'Ð':
                        // The next character is read without a bounds check. If 'Ð' is the last
                        // character, this throws ArrayIndexOutOfBoundsException, and the catch
                        // returns the whole input unchanged, not just the text up to that point.
                        switch (chars[i + 1]) {
                            case '\u0081':
                                result.append("\u0401");
                                break;
                            case '\u0084':
                                result.append("\u0404");
                                break;
                            case '\u0086':
                                result.append("\u0406");
                                break;
                            case '\u0087':
                                result.append("\u0407");
                                break;
                            case '\u0090':
                                result.append("\u0410");
                                break;
                            case '\u0091':
                                result.append("\u0411");
                                break;
                            case '\u0092':
                                result.append("\u0412");
                                break;
                            case '\u0093':
                                result.append("\u0413");
                                break;
                            case '\u0094':
                                result.append("\u0414");
                                break;
                            case '\u0095':
                                result.append("\u0415");
                                break;
                            case '\u0096':
                                result.append("\u0416");
                                break;
                            case '\u0097':
                                result.append("\u0417");
                                break;
                            case '\u0098':
                                result.append("\u0418");
                                break;
                            case '\u0099':
                                result.append("\u0419");
                                break;
                            case '\u009a':
                                result.append("\u041a");
                                break;
                            case '\u009b':
                                result.append("\u041b");
                                break;
                            case '\u009c':
                                result.append("\u041c");
                                break;
                            case '\u009d':
                                result.append("\u041d");
                                break;
                            case '\u009e':
                                result.append("\u041e");
                                break;
                            // Case order inside a switch has no effect, so this entry, placed
                            // after 0x9E, still maps 0x8E to U+040E as the formula 0x400 + 0x0E
                            // predicts.
                            case '\u008e':
                                result.append("\u040E");
                                break;
                            case '\u009f':
                                result.append("\u041F");
                                break;
                            case '\u00a0':
                                result.append("\u0420");
                                break;
                            case '\u00a1':
                                result.append("\u0421");
                                break;
                            case '\u00a2':
                                result.append("\u0422");
                                break;
                            case '\u00a3':
                                result.append("\u0423");
                                break;
                            case '\u00a4':
                                result.append("\u0424");
                                break;
                            case '\u00a5':
                                result.append("\u0425");
                                break;
                            case '\u00a6':
                                result.append("\u0426");
                                break;
                            case '\u00a7':
                                result.append("\u0427");
                                break;
                            case '\u00a8':
                                result.append("\u0428");
                                break;
                            case '\u00a9':
                                result.append("\u0429");
                                break;
                            case '\u00aa':
                                result.append("\u042A");
                                break;
                            case '\u00ab':
                                result.append("\u042B");
                                break;
                            case '\u00ac':
                                result.append("\u042C");
                                break;
                            case '\u00ad':
                                result.append("\u042D");
                                break;
                            case '\u00ae':
                                result.append("\u042E");
                                break;
                            case '\u00af':
                                result.append("\u042F");
                                break;
                            case '\u00b0':
                                result.append("\u0430");
                                break;
                            case '\u00b1':
                                result.append("\u0431");
                                break;
                            case '\u00b2':
                                result.append("\u0432");
                                break;
                            case '\u00b3':
                                result.append("\u0433");
                                break;
                            case '\u00b4':
                                result.append("\u0434");
                                break;
                            case '\u00b5':
                                result.append("\u0435");
                                break;
                            case '\u00b6':
                                result.append("\u0436");
                                break;
                            case '\u00b7':
                                result.append("\u0437");
                                break;
                            case '\u00b8':
                                result.append("\u0438");
                                break;
                            case '\u00b9':
                                result.append("\u0439");
                                break;
                            case '\u00ba':
                                result.append("\u043A");
                                break;
                            case '\u00bb':
                                result.append("\u043B");
                                break;
                            case '\u00bc':
                                result.append("\u043C");
                                break;
                            case '\u00bd':
                                result.append("\u043D");
                                break;
                            case '\u00be':
                                result.append("\u043E");
                                break;
                            case '\u00bf':
                                result.append("\u043F");
                                break;
                        }
                        // The second character is skipped whether or not a case above matched. For
                        // example, 'Ð' followed by an ASCII 'a' appends nothing for either
                        // character, so both disappear from the output.
                        ++i;
                        break;
                    // 'Ñ' is U+00D1, the Latin-1 reading of lead byte D1, which covers U+0440 to
                    // U+047F. A listed second character b maps to U+0440 + (b - 0x80). Example:
                    // 'Ñ', U+0081 gives 0x440 + 0x01 = U+0441. As with 'Ð', a trailing 'Ñ' makes
                    // chars[i + 1] throw and the input comes back unchanged.
                    case 'Ñ':
                        switch (chars[i + 1]) {
                            case '\u0080':
                                result.append("\u0440");
                                break;
                            case '\u0081':
                                result.append("\u0441");
                                break;
                            case '\u0082':
                                result.append("\u0442");
                                break;
                            case '\u0083':
                                result.append("\u0443");
                                break;
                            case '\u0084':
                                result.append("\u0444");
                                break;
                            case '\u0085':
                                result.append("\u0445");
                                break;
                            case '\u0093':
                                result.append("\u0453");
                                break;
                            case '\u0094':
                                result.append("\u0454");
                                break;
                            case '\u0097':
                                result.append("\u0457");
                                break;
                            case '\u0086':
                                result.append("\u0446");
                                break;
                            case '\u0087':
                                result.append("\u0447");
                                break;
                            case '\u0088':
                                result.append("\u0448");
                                break;
                            case '\u0089':
                                result.append("\u0449");
                                break;
                            case '\u008a':
                                result.append("\u044A");
                                break;
                            case '\u008b':
                                result.append("\u044B");
                                break;
                            case '\u008c':
                                result.append("\u044C");
                                break;
                            case '\u008d':
                                result.append("\u044D");
                                break;
                            case '\u008e':
                                result.append("\u044E");
                                break;
                            case '\u008f':
                                result.append("\u044F");
                                break;
                            case '\u0091':
                                result.append("\u0451");
                                break;
                            case '\u0096':
                                result.append("\u0456");
                                break;
                            case '\u009e':
                                result.append("\u045E");
                                break;
                        }
                        // The following character is consumed even when unmatched. For example,
                        // "NIÑO" loses both 'Ñ' and 'O', because 'O' is not a listed case, and the
                        // output is "NI".
                        ++i;
                        break;
                    // 'Ò' is U+00D2, the Latin-1 reading of lead byte D2. Second characters map by
                    // U+0480 + (b - 0x80), and only two are listed: 0x90 gives U+0490 and 0x91
                    // gives U+0491. Any other follower drops both characters.
                    case 'Ò':
                        switch (chars[i + 1]) {
                            case '\u0090':
                                result.append("\u0490");
                                break;
                            case '\u0091':
                                result.append("\u0491");
                                break;
                        }
                        // Consumes the second character of the 'Ò' pair, matched or not, in the
                        // same way as the 'Ð' and 'Ñ' branches.
                        ++i;
                        break;
                    // 'â' is U+00E2, the Latin-1 reading of the UTF-8 lead byte E2, which starts
                    // three-byte encodings of U+2000 to U+2FFF. A matched pair of followers b2, b3
                    // maps to U+2000 + ((b2 - 0x80) << 6) + (b3 - 0x80). Example: 0x80 then 0x94
                    // gives 0x2000 + 0 + 0x14 = U+2014.
                    case 'â':
                        switch (chars[i + 1]) {
                            case '\u0080':
                                // The third character is read only after the second matched 0x80,
                                // 0x82 or 0x84. So 'â' second to last with a plain follower ends
                                // the loop without an error, but with 0x80 as the final character
                                // this read throws and the input is returned unchanged.
                                switch (chars[i + 2]) {
                                    case '\u0098':
                                        result.append("\u2018");
                                        break;
                                    case '\u0099':
                                        result.append("\u2019");
                                        break;
                                    case '\u009c':
                                        result.append("\u201C");
                                        break;
                                    case '\u009d':
                                        result.append("\u201D");
                                        break;
                                    case '\u009e':
                                        result.append("\u201E");
                                        break;
                                    case '\u00a2':
                                        result.append("\u2022");
                                        break;
                                    case '\u0093':
                                        result.append("\u2013");
                                        break;
                                    case '\u0094':
                                        result.append("\u2014");
                                        break;
                                    case '\u009a':
                                        result.append("\u201A");
                                        break;
                                    case '\u00ba':
                                        result.append("\u203A");
                                        break;
                                    case '\u00b9':
                                        result.append("\u2039");
                                        break;
                                    case '\u00a6':
                                        result.append("\u2026");
                                        break;
                                    case '\u00a0':
                                        result.append("\u2020");
                                        break;
                                    case '\u00a1':
                                        result.append("\u2021");
                                        break;
                                    case '\u00b0':
                                        result.append("\u2030");
                                        break;
                                }
                                // This break leaves the outer switch. It is needed so that the
                                // 0x80 branch does not fall through into the 0x82 branch and
                                // attempt a second lookup on the same third character.
                                break;
                            // The second byte 82 covers U+2080..U+20BF: E2 82 AC is the euro sign.
                            case '\u0082':
                                switch (chars[i + 2]) {
                                    case '\u00ac':
                                        result.append("\u20AC");
                                        break;
                                }
                                break;
                            // Example of the formula: 0x84 then 0xA2 gives 0x2000 + (0x04 << 6) +
                            // 0x22 = 0x2000 + 0x100 + 0x22 = U+2122. Likewise 0x84 then 0x96 gives
                            // U+2116.
                            case '\u0084':
                                switch (chars[i + 2]) {
                                    case '\u00a2':
                                        result.append("\u2122");
                                        break;
                                    case '\u0096':
                                        result.append("\u2116");
                                        break;
                                }
                                break;
                        }
                        // All three characters are skipped here, counting the loop's own ++i. This
                        // happens even when the second char was not 0x80, 0x82 or 0x84, so those
                        // sequences vanish from the output.
                        i += 2;
                        break;
                    // 'Â' is U+00C2, the Latin-1 reading of lead byte C2, whose two-byte sequences
                    // encode U+0080 to U+00BF. The code point equals the second character, so each
                    // listed case just drops the 'Â' and keeps the follower. For example, 'Â' then
                    // '«' yields '«'.
                    case 'Â':
                        switch (chars[i + 1]) {
                            case '\u00a6':
                                result.append("\u00A6");
                                break;
                            case '\u00a7':
                                result.append("\u00A7");
                                break;
                            case '\u00b5':
                                result.append("\u00B5");
                                break;
                            case '\u00bb':
                                result.append("\u00BB");
                                break;
                            case '\u00ab':
                                result.append("\u00AB");
                                break;
                            case '\u00b6':
                                result.append("\u00B6");
                                break;
                            case '\u00b7':
                                result.append("\u00B7");
                                break;
                            case '\u00b0':
                                result.append("\u00B0");
                                break;
                            case '\u00b1':
                                result.append("\u00B1");
                                break;
                            case '\u00a9':
                                result.append("\u00A9");
                                break;
                            case '\u00a4':
                                result.append("\u00A4");
                                break;
                            case '\u00ae':
                                result.append("\u00AE");
                                break;
                            case '\u00ac':
                                result.append("\u00AC");
                                break;
                        }
                        // Skips the follower even when unlisted. For instance, 'Â' followed by
                        // U+00A0, which has no case, removes both characters. A trailing 'Â'
                        // throws on the lookahead, and the input is returned unchanged.
                        i++;
                        break;
                    default:
                        // Every character other than the five lead characters is copied as is,
                        // including ASCII and Cyrillic that is already correct. Text without 'Ð',
                        // 'Ñ', 'Ò', 'â' or 'Â' therefore comes back equal to the input.
                        result.append(chars[i]);
                        break;
                }
        } catch (Exception e) {
            // printStackTrace writes the trace to standard error. The method then returns normally
            // instead of propagating, so callers cannot tell a failed repair from input that
            // needed no change.
            e.printStackTrace();
            // Returns the argument itself, so null input yields null and any text already appended
            // to result is discarded.
            return s;
        }
        // Reached only when every index was handled without an exception. Matched sequences make
        // the result shorter than the input.
        return result.toString();
    }

    // Restores Cyrillic letters from Windows-1251 bytes that were read as ISO-8859-1.
    public static String fixCp1251Mojibake(String s) {
        // Each case appends a single-character literal and the default appends one char, so the
        // result always has the same length as the input.
        StringBuffer result = new StringBuffer("");
        try {
            char[] chars;
            chars = new char[s.length()];
            int n = chars.length;
            // As in the UTF-8 method, a null argument fails at s.length() and is handled by the
            // catch.
            s.getChars(0, n, chars, 0);
            // Unlike the UTF-8 method, no case looks ahead or changes i. The loop therefore never
            // indexes past the array, and each input position maps to the same output position.
            for (int i = 0; i < n; ++i)
                switch (chars[i]) {
                    // The letters 'À' to 'ÿ' (U+00C0 to U+00FF) are the Latin-1 readings of
                    // Windows-1251 bytes C0 to FF, which hold the 64 basic Cyrillic letters. Each
                    // maps to its own code point plus 0x350. Example: 'à' is U+00E0, and 0xE0 +
                    // 0x350 = U+0430.
                    case 'à':
                        result.append("\u0430");
                        break;
                    case 'á':
                        result.append("\u0431");
                        break;
                    case 'â':
                        result.append("\u0432");
                        break;
                    case 'ã':
                        result.append("\u0433");
                        break;
                    case 'ä':
                        result.append("\u0434");
                        break;
                    case 'å':
                        result.append("\u0435");
                        break;
                    // '¸' (U+00B8) and '¨' (U+00A8) lie outside the C0 to FF block, so the offset
                    // rule does not apply. They are mapped on their own to U+0451 and U+0401.
                    case '¸':
                        result.append("\u0451");
                        break;
                    case 'æ':
                        result.append("\u0436");
                        break;
                    case 'ç':
                        result.append("\u0437");
                        break;
                    case 'è':
                        result.append("\u0438");
                        break;
                    case 'é':
                        result.append("\u0439");
                        break;
                    case 'ê':
                        result.append("\u043A");
                        break;
                    case 'ë':
                        result.append("\u043B");
                        break;
                    case 'ì':
                        result.append("\u043C");
                        break;
                    case 'í':
                        result.append("\u043D");
                        break;
                    case 'î':
                        result.append("\u043E");
                        break;
                    case 'ï':
                        result.append("\u043F");
                        break;
                    case 'ð':
                        result.append("\u0440");
                        break;
                    case 'ñ':
                        result.append("\u0441");
                        break;
                    case 'ò':
                        result.append("\u0442");
                        break;
                    case 'ó':
                        result.append("\u0443");
                        break;
                    case 'ô':
                        result.append("\u0444");
                        break;
                    case 'õ':
                        result.append("\u0445");
                        break;
                    case 'ö':
                        result.append("\u0446");
                        break;
                    case '÷':
                        result.append("\u0447");
                        break;
                    case 'ø':
                        result.append("\u0448");
                        break;
                    case 'ù':
                        result.append("\u0449");
                        break;
                    case 'ú':
                        result.append("\u044A");
                        break;
                    case 'û':
                        result.append("\u044B");
                        break;
                    case 'ü':
                        result.append("\u044C");
                        break;
                    case 'ý':
                        result.append("\u044D");
                        break;
                    case 'þ':
                        result.append("\u044E");
                        break;
                    case 'ÿ':
                        result.append("\u044F");
                        break;
                    case '¨':
                        result.append("\u0401");
                        break;
                    // Uppercase block, same offset rule: 'À' is U+00C0, and 0xC0 + 0x350 = U+0410.
                    // The lowercase block above covers U+0430 to U+044F in the same way.
                    case 'À':
                        result.append("\u0410");
                        break;
                    case 'Á':
                        result.append("\u0411");
                        break;
                    case 'Â':
                        result.append("\u0412");
                        break;
                    case 'Ã':
                        result.append("\u0413");
                        break;
                    case 'Ä':
                        result.append("\u0414");
                        break;
                    case 'Å':
                        result.append("\u0415");
                        break;
                    case 'Æ':
                        result.append("\u0416");
                        break;
                    case 'Ç':
                        result.append("\u0417");
                        break;
                    case 'È':
                        result.append("\u0418");
                        break;
                    case 'É':
                        result.append("\u0419");
                        break;
                    case 'Ê':
                        result.append("\u041A");
                        break;
                    case 'Ë':
                        result.append("\u041B");
                        break;
                    case 'Ì':
                        result.append("\u041C");
                        break;
                    case 'Í':
                        result.append("\u041D");
                        break;
                    case 'Î':
                        result.append("\u041E");
                        break;
                    case 'Ï':
                        result.append("\u041F");
                        break;
                    // Here 'Ð', 'Ñ' and 'Ò' become U+0420, U+0421 and U+0422, which differs from
                    // their role as UTF-8 lead characters in the other method. Applying this
                    // method to UTF-8 mojibake turns each lead into a letter and leaves its
                    // follower in place. Applying the UTF-8 method first removes those leads, so
                    // the results depend on which method runs first.
                    case 'Ð':
                        result.append("\u0420");
                        break;
                    case 'Ñ':
                        result.append("\u0421");
                        break;
                    case 'Ò':
                        result.append("\u0422");
                        break;
                    case 'Ó':
                        result.append("\u0423");
                        break;
                    case 'Ô':
                        result.append("\u0424");
                        break;
                    case 'Õ':
                        result.append("\u0425");
                        break;
                    case 'Ö':
                        result.append("\u0426");
                        break;
                    case '×':
                        result.append("\u0427");
                        break;
                    case 'Ø':
                        result.append("\u0428");
                        break;
                    case 'Ù':
                        result.append("\u0429");
                        break;
                    case 'Ú':
                        result.append("\u042A");
                        break;
                    case 'Û':
                        result.append("\u042B");
                        break;
                    case 'Ü':
                        result.append("\u042C");
                        break;
                    case 'Ý':
                        result.append("\u042D");
                        break;
                    case 'Þ':
                        result.append("\u042E");
                        break;
                    case 'ß':
                        result.append("\u042F");
                        break;
                    default:
                        // Characters outside the listed set pass through unchanged, for example
                        // ASCII, Latin-1 symbols between U+00A0 and U+00BF other than '¨' and '¸',
                        // and text that is already Cyrillic.
                        result.append(chars[i]);
                        break;
                }
        } catch (Exception e) {
            // With no lookahead in the loop, the NullPointerException from a null argument is the
            // exception this catch can expect. It prints the trace and returns the argument.
            e.printStackTrace();
            return s;
        }
        // One char is appended per input char, so a successful call returns a string exactly as
        // long as s.
        return result.toString();
    }
}
