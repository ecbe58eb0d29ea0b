/*
 * Holds a script list's elements in order. asString joins each element's own string form with
 * commas and writes "null" for a missing element, so elements whose strings are a and b give
 * "a,b".
 */
package unnamed;

import java.util.Vector;

/** The array value of the screen scripts: [a, b, c]. */
public final class CommandTable extends Value {
    public Value[] elements;

    public CommandTable(Vector items) {
        elements = new Value[items.size()];
        items.copyInto(elements);
    }

    public final String asString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(elements[i] == null ? null : elements[i].asString());
        }
        return buf.toString();
    }
}
