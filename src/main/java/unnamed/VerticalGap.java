/*
 * Markup node for a br tag that ends the current row and moves drawing down by the row height plus
 * an optional gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VerticalGap extends MarkupNode {
    public short    gapHeight;

    public VerticalGap(final MarkupNode parent) {
        this.gapHeight = 0;
        super.parent = parent;
    }

    public final DrawState paintInto(final Graphics graphics, final DrawState drawState) {
        drawState.x = super.parent.innerX;
        // Adding rowHeight first clears the tallest item of the finished row; resetting it starts
        // the next row fresh.
        drawState.y += drawState.rowHeight + this.gapHeight;
        drawState.rowHeight = 0;
        return drawState;
    }

    public final void readFields(final AttributeReader attributeReader) throws Exception {
        final String attribute;
        if ((attribute = attributeReader.getAttribute(null, "h")) != null) {
            // a percentage of the parent's span
            if (attribute.indexOf('%') < 0) {
                // A plain number must fit in a byte. A percentage of 50 with an inner height of
                // 120 gives 60, and it is ignored while that height is 0.
                this.gapHeight = Byte.parseByte(attribute);
            }
            else if (super.parent.innerHeight > 0) {
                this.gapHeight = (short)(super.parent.innerHeight * Byte.parseByte(attribute.substring(0, attribute.indexOf('%'))) / 100);
            }
        }
        waitForTag(attributeReader, "br");
    }
}
