/*
 * Lays out and paints a table cell: widthIn turns the w attribute into pixels for its row, and
 * paintInto draws the background and the optional button frame, then its children from the cell's
 * inner origin. Flashing hides the children on some frames by clipping them away, while they still
 * advance the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 表格单元 <td>：位置和大小由所在行 Panel 给出
public final class ButtonField extends GroupNode {
	public String widthExpr;
	public String style;
	public String flashMode;

	public ButtonField(MarkupNode parent) {
		this.parent = parent;
	}

	// 按行宽算出单元宽度，未给出时返回 -1
	public final int widthIn(int rowWidth) {
		if (this.widthExpr == null || this.widthExpr.length() == 0) {
			return -1;
		}
		if (this.widthExpr.charAt(0) == '#') {
			return Integer.parseInt(this.widthExpr.substring(1)) * GameScreen.charWidth;
		}
		if (this.widthExpr.indexOf('%') >= 0) {
			return rowWidth * Integer.parseInt(this.widthExpr.substring(0, this.widthExpr.indexOf('%'))) / 100;
		}
		return Integer.parseInt(this.widthExpr);
	}

	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible) {
			return st;
		}
		boolean focused = false;
		Form2 form = root();
		// The cell counts as focused when the focused item is the cell itself or lies inside it.
		for (MarkupNode n = form.focusedItem; n != null; n = n.parent) {
			if (n == this) {
				focused = true;
				break;
			}
		}
		if (this.bgColor != -1 && this.innerHeight > 0) {
			g.setColor(this.bgColor);
			g.fillRoundRect(this.cellX, this.cellY, this.innerWidth, this.innerHeight, 4, 4);
		}
		if (this.style != null && this.style.equals("btn") && this.innerHeight > 0) {
			st.iconSet.drawButton(g, this.cellX, this.cellY, this.innerWidth, this.innerHeight, (byte) 0, focused);
		}
		// 闪烁："ff" 每三帧、"fs" 每五帧隐去一次
		boolean hidden = (this.flashMode != null && this.flashMode.equals("ff") && GameScreen.frameCount % 3 <= 0)
				|| (this.flashMode != null && this.flashMode.equals("fs") && GameScreen.frameCount % 5 <= 0);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// The children still run and move the cursor, but nothing shows; the caller's clip is
		// restored afterwards.
		if (hidden) {
			g.setClip(0, 0, 0, 0);
		}
		// The cursor restarts at the cell's inner origin, whatever the incoming state.
		st.x = this.innerX;
		st.y = this.innerY;
		st.rowHeight = 0;
		for (int i = 0; i < this.childCount; ++i) {
			st = getChild(i).paintInto(g, st);
		}
		g.setClip(cx, cy, cw, ch);
		return st;
	}

	public final void readFields(AttributeReader reader) throws Exception {
		int depth = reader.depth;
		readName(reader);
		this.widthExpr = reader.getAttribute(null, "w");
		this.style = reader.getAttribute(null, "style");
		this.flashMode = reader.getAttribute(null, "flash");
		// Children are read until the end tag td at this depth.
		readChildren(reader, "td", depth, true);
	}
}
