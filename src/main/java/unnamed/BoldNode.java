/*
 * Draws a bold run of text that continues the row of its siblings through the shared DrawState
 * cursor, using a bold variant of the screen font and wrapping at the parent's inner width;
 * readFields takes the color and the text from the tag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 粗体文字 <b>：接在当前行后面排，放不下时折行
public final class BoldNode extends MarkupNode {
	/**
	 * White, 0xFFFFFF, unless the c attribute gives a hex color.
	 */
	public int textColor = 16777215;

	public BoldNode(MarkupNode parent) {
		this.parent = parent;
	}

	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible || this.caption == null) {
			return st;
		}
		MarkupNode p = this.parent;
		Font font = GameScreen.font;
		Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
		String[] lines = MarkupNode.wrapText(this.caption, p.innerWidth, bold);
		// Moves to a new row only when the cursor is not at the row start and the first line would
		// overflow.
		if (st.x > p.innerX && st.x + bold.stringWidth(lines[0]) > p.innerX + p.innerWidth) {
			st.y += st.rowHeight;
			st.x = p.innerX;
			st.rowHeight = 0;
		}
		Font old = g.getFont();
		g.setFont(bold);
		g.setColor(this.textColor);
		for (int i = 0; i < lines.length; ++i) {
			if (i > 0) {
				st.y += GameScreen.lineHeight;
				st.x = p.innerX;
			}
			if (st.isInView()) {
				g.drawString(lines[i], st.x, st.y, Graphics.TOP | Graphics.LEFT);
			}
			st.x += bold.stringWidth(lines[i]);
		}
		g.setFont(old);
		// Leaves the row at least one line high for whatever follows on it.
		if (st.rowHeight < GameScreen.lineHeight) {
			st.rowHeight = GameScreen.lineHeight;
		}
		return st;
	}

	public final void readFields(AttributeReader reader) throws Exception {
		String tag = reader.tagName;
		readName(reader);
		String a = reader.getAttribute(null, "c");
		if (a != null && a.length() > 0) {
			this.textColor = Integer.parseInt(a, 16);
		}
		// Line breaks become spaces; empty text leaves the caption null, so nothing is drawn.
		a = reader.nextText().replace('\n', ' ').replace('\r', ' ').trim();
		if (a.length() > 0) {
			setCaption(a);
		}
		MarkupNode.waitForTag(reader, tag);
	}
}
