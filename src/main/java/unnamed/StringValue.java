/*
 * Wraps a string as a Value, which asString returns unchanged.
 */
package unnamed;

public final class StringValue extends Value
{
    public String text;

    public StringValue(final String str) {
        this.text = str;
    }

    public final String asString() {
        return this.text;
    }
}
