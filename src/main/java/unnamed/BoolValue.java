/*
 * Wraps a boolean as a Value, set directly or parsed from text, and gives it back as the text
 * "true" or "false".
 */
package unnamed;

public final class BoolValue extends Value {
    public boolean value;

    public BoolValue(final String s) {
        // Any text other than "true" in some letter case gives false, including text that
        // isBoolean rejects.
        if (s.toLowerCase().equals("true")) {
            this.value = true;
        }
        else {
            this.value = false;
        }
    }

    public BoolValue(final boolean value) {
        this.value = value;
    }

    public final String asString() {
        return new Boolean(this.value).toString();
    }

    public static boolean isBoolean(final String s) {
        return s.toLowerCase().equals("true") || s.toLowerCase().equals("false");
    }
}
