package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VerticalGap extends MarkupNode {
    public short    gapHeight;

    public VerticalGap(final MarkupNode parent) {
        this.gapHeight = 0;
        super.parent = parent;
    }

    public final DrawState paintInto(final Graphics graphics, final DrawState drawState) {
        drawState.x = ((MarkupNode)super.parent).cellEndX;
        drawState.y += drawState.rowHeight + this.gapHeight;
        drawState.rowHeight = 0;
        return drawState;
    }

    public final void readFields(final AttributeReader attributeReader) throws Exception {
        final String attribute;
        if ((attribute = attributeReader.getAttribute((String)null, "h")) != null) {
            // 37 is '%': a percentage of the parent's span
            if (attribute.indexOf(37) < 0) {
                this.gapHeight = Byte.parseByte(attribute);
            }
            else if (((MarkupNode)super.parent).cellSpan > 0) {
                this.gapHeight = (short)(((MarkupNode)super.parent).cellSpan * Byte.parseByte(attribute.substring(0, attribute.indexOf(37))) / 100);
            }
        }
        waitForTag(attributeReader, "br");
    }
}
