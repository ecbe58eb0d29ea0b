/*
 * A table block that stacks its rows below the pen position and centres itself in its parent. Its
 * width is the parent's, a percentage of it such as "50%", or a pixel count from the w attribute.
 * The background uses the height measured on the previous paint, so it appears from the second
 * paint on; the height is then measured again from where the rows end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 表格 <tb>：各行 Panel 自上而下排列
public final class Host extends GroupNode {
	public String widthExpr;

	public Host(MarkupNode parent) {
		this.parent = parent;
	}

	// 只保留前 count 行
	public final void trimTo(int count) {
		while (this.childCount > count) {
			this.children[--this.childCount] = null;
		}
	}

	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible) {
			return st;
		}
		MarkupNode p = this.parent;
		st.y += st.rowHeight;
		st.rowHeight = 0;
		this.innerWidth = p.innerWidth;
		if (this.widthExpr != null) {
			if (this.widthExpr.indexOf('%') >= 0) {
				this.innerWidth = (short) (p.innerWidth * Integer.parseInt(this.widthExpr.substring(0, this.widthExpr.indexOf('%'))) / 100);
			} else {
				this.innerWidth = Short.parseShort(this.widthExpr);
			}
		}
		// Centring: a 100-wide table in a 200-wide parent starts (200 - 100) / 2 = 50 pixels in.
		this.cellX = this.innerX = this.offsetX = (short) (p.innerX + (p.innerWidth - this.innerWidth) / 2);
		this.cellY = this.innerY = this.offsetY = st.y;
		if (this.bgColor != -1 && this.innerHeight > 0) {
			g.setColor(this.bgColor);
			g.fillRoundRect(this.cellX, this.cellY, this.innerWidth, this.innerHeight, 5, 5);
		}
		for (int i = 0; i < this.childCount; ++i) {
			// Each row starts at the table's left edge.
			st.x = this.innerX;
			st = getChild(i).paintInto(g, st);
		}
		st.y += st.rowHeight;
		st.rowHeight = 0;
		this.innerHeight = (short) (st.y - this.innerY);
		st.x = p.innerX;
		return st;
	}

	public final void readFields(AttributeReader reader) throws Exception {
		int depth = reader.depth;
		readName(reader);
		this.widthExpr = reader.getAttribute(null, "w");
		readChildren(reader, "tb", depth, false);
	}
}
