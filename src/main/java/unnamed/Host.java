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
		this.cellEnd = p.cellEnd;
		if (this.widthExpr != null) {
			if (this.widthExpr.indexOf('%') >= 0) {
				this.cellEnd = (short) (p.cellEnd * Integer.parseInt(this.widthExpr.substring(0, this.widthExpr.indexOf('%'))) / 100);
			} else {
				this.cellEnd = Short.parseShort(this.widthExpr);
			}
		}
		this.cellX = this.cellEndX = this.offsetX = (short) (p.cellEndX + (p.cellEnd - this.cellEnd) / 2);
		this.cellY = this.cellFirst = this.offsetY = st.y;
		if (this.linkIndex != -1 && this.cellSpan > 0) {
			g.setColor(this.linkIndex);
			g.fillRoundRect(this.cellX, this.cellY, this.cellEnd, this.cellSpan, 5, 5);
		}
		for (int i = 0; i < this.childCount; ++i) {
			st.x = this.cellEndX;
			st = getChild(i).paintInto(g, st);
		}
		st.y += st.rowHeight;
		st.rowHeight = 0;
		this.cellSpan = (short) (st.y - this.cellFirst);
		st.x = p.cellEndX;
		return st;
	}

	public final void readFields(AttributeReader reader) throws Exception {
		int depth = reader.depth;
		readName(reader);
		this.widthExpr = reader.getAttribute(null, "w");
		readChildren(reader, "tb", depth, false);
	}
}
