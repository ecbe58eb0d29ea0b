/*
 * Encodes text byte by byte. Letters, digits and - _ . * are kept, and every other byte becomes %
 * plus two upper-case hex digits.
 */
package unnamed;

// Percent-encodes text (its UTF-8 bytes) for a URL parameter.
public final class TextEncoder {
    public static String encode(String text) {
        StringBuffer buffer = new StringBuffer();
        byte[] data;
        try {
            // If UTF-8 is refused, the platform default encoding is used instead.
            data = text.getBytes("UTF-8");
        } catch (Exception e) {
            data = text.getBytes();
        }
        for (int i = 0; i < data.length; i++) {
            // The mask turns the signed byte into 0..255, so the hex digits below are right.
            int c = data[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                buffer.append((char) c);
            } else {
                buffer.append('%');
                // For a space (32): 32 >> 4 is 2 and 32 & 15 is 0, giving %20.
                buffer.append("0123456789ABCDEF".charAt(c >> 4));
                buffer.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buffer.toString();
    }
}
