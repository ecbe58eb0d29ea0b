package unnamed;

import java.util.Vector;

/** The array value of the screen scripts: [a, b, c]. */
public final class CommandTable extends Value {
    public Value[] opNames;

    public CommandTable(Vector items) {
        opNames = new Value[items.size()];
        items.copyInto(opNames);
    }

    public final String asString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < opNames.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(opNames[i] == null ? null : opNames[i].asString());
        }
        return buf.toString();
    }
}
