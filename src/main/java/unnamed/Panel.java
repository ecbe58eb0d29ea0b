/*
 * Lays out and paints one table row below the rows already drawn. The row takes its parent's inner
 * width. Children that report a width of their own keep it, and the other children share what
 * remains equally. The row ends as tall as fixedHeight, or else as its tallest child, and leaves
 * the DrawState at its bottom-left for the next row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 表格行 <tr>：把行宽分给各单元，行高取最高的单元（或 h 给出的固定高度）
public final class Panel extends GroupNode {
	public short fixedHeight = -1;
	public String scrollMode;

	public Panel(MarkupNode parent) {
		this.parent = parent;
	}

	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible) {
			return st;
		}
		MarkupNode p = this.parent;
		// Steps past the previous row's height first, then clears rowHeight so that height is not
		// added twice.
		st.y += st.rowHeight;
		st.rowHeight = 0;
		short left = p.innerX;
		short top = st.y;
		this.cellX = this.innerX = this.offsetX = left;
		this.cellY = this.innerY = this.offsetY = top;
		this.innerWidth = p.innerWidth;
		if (this.fixedHeight > 0) {
			this.innerHeight = this.fixedHeight;
		}
		// Unless fixedHeight is set, innerHeight still holds the height from the last paint, so a
		// row's first paint draws no background.
		if (this.bgColor != -1 && this.innerHeight > 0) {
			g.setColor(this.bgColor);
			g.fillRect(left, top, this.innerWidth, this.innerHeight);
		}
		int fixed = 0;
		int free = 0;
		for (int i = 0; i < this.childCount; ++i) {
			MarkupNode c = getChild(i);
			int w = c instanceof ButtonField ? ((ButtonField) c).widthIn(this.innerWidth) : -1;
			if (w >= 0) {
				fixed += w;
			} else {
				++free;
			}
		}
		// Example: width 240, one child fixed at 40 and two free children gives each free child
		// 100; integer division leaves any remainder unused.
		int share = free > 0 ? (this.innerWidth - fixed) / free : 0;
		int x = left;
		int height = this.fixedHeight > 0 ? this.fixedHeight : 0;
		for (int i = 0; i < this.childCount; ++i) {
			MarkupNode c = getChild(i);
			int w = c instanceof ButtonField ? ((ButtonField) c).widthIn(this.innerWidth) : -1;
			if (w < 0) {
				w = share;
			}
			c.cellX = c.innerX = c.offsetX = (short) x;
			c.cellY = c.innerY = c.offsetY = top;
			c.innerWidth = (short) w;
			c.innerHeight = this.innerHeight;
			st.x = (short) x;
			st.y = top;
			st.rowHeight = 0;
			st = c.paintInto(g, st);
			// The child's height is measured from the row top to where the child left the state.
			int h = st.y + st.rowHeight - top;
			if (this.fixedHeight <= 0 && h > height) {
				height = h;
			}
			x += w;
		}
		this.innerHeight = (short) height;
		st.x = left;
		st.y = (short) (top + height);
		st.rowHeight = 0;
		return st;
	}

	/** The fixed height of attribute h: pixels, or #n lines; -1 where none is given. */
	static short readHeight(AttributeReader reader) {
		String a = reader.getAttribute(null, "h");
		if (a == null || a.length() == 0) {
			return -1;
		}
		if (a.charAt(0) == '#') {
			// "#3" means three text lines, that is 3 × GameScreen.lineHeight pixels.
			return (short) (Integer.parseInt(a.substring(1)) * GameScreen.lineHeight);
		}
		return Short.parseShort(a);
	}

	public final void readFields(AttributeReader reader) throws Exception {
		int depth = reader.depth;
		readName(reader);
		this.fixedHeight = readHeight(reader);
		this.scrollMode = reader.getAttribute(null, "scroll");
		readChildren(reader, "tr", depth, false);
	}
}
