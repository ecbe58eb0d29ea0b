/*
 * A paragraph of text wrapped to its parent's inner width and drawn line by line. When a fixed
 * height is shorter than the wrapped text, only the whole lines that fit are shown, and the item
 * becomes focusable so keys or taps can page through it; topLine is the first line shown.
 * paintInto rewraps whenever the parent's width changes and records the box that contains and
 * onPointer use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 段落 <p>：按宽度折行的文字区，高度由 h 限定时可用左右键（或点按上下半部）翻行
public final class GraphicItem extends MarkupNode {
	public short itemHeight;
	public int textColor = 16777215;
	/**
	 * -1 means no fixed height.
	 */
	private short fixedHeight = -1;
	private String[] lines;
	private int wrapWidth = -1;
	private int topLine;

	public GraphicItem(MarkupNode parent) {
		this.parent = parent;
	}

	public final void setCaption(String caption) {
		this.caption = caption;
		this.lines = null;
		this.topLine = 0;
		// Wraps at once against the screen width minus 30 so a height exists before the first
		// paint; paintInto rewraps to the real width.
		measure(GameScreen.screenWidth - 30);
	}

	// 按宽度重新折行并算出高度
	private void measure(int width) {
		this.wrapWidth = width;
		this.lines = MarkupNode.wrapText(this.caption, width, GameScreen.font);
		int h = this.lines.length * GameScreen.lineHeight;
		// A fixed height can only shrink the item: 10 lines of 12 pixels give 120, so a fixed
		// height of 50 yields 50 while 200 yields 120.
		this.itemHeight = (short) (this.fixedHeight > 0 && this.fixedHeight < h ? this.fixedHeight : h);
	}

	private int visibleLines() {
		int n = this.itemHeight / GameScreen.lineHeight;
		// At least one line, even when the fixed height is smaller than a line.
		return n > 0 ? n : 1;
	}

	private void scroll(int delta) {
		// max goes negative when every line fits; the clamp to 0 below covers that case.
		int max = this.lines == null ? 0 : this.lines.length - visibleLines();
		this.topLine += delta;
		if (this.topLine > max) {
			this.topLine = max;
		}
		if (this.topLine < 0) {
			this.topLine = 0;
		}
	}

	public final boolean isFocusable() {
		return this.visible && this.lines != null && this.lines.length > visibleLines();
	}

	public final boolean contains(int x, int y) {
		return x >= this.offsetX && x < this.offsetX + this.textWidth && y >= this.offsetY && y < this.offsetY + this.itemHeight;
	}

	public final void onKeys() {
		GameScreen c = root().canvas;
		if (c == null) {
			return;
		}
		if (c.isActionPressed(GameScreen.ACTION_LEFT) || c.isActionPressed(GameScreen.KEY_4)) {
			c.resetKeys();
			scroll(-visibleLines());
		} else if (c.isActionPressed(GameScreen.ACTION_RIGHT) || c.isActionPressed(GameScreen.KEY_6)) {
			c.resetKeys();
			scroll(visibleLines());
		}
	}

	public final void onPointer(int x, int y) {
		scroll(y < this.offsetY + (this.itemHeight >> 1) ? -visibleLines() : visibleLines());
	}

	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible || this.caption == null) {
			return st;
		}
		MarkupNode p = this.parent;
		if (this.lines == null || this.wrapWidth != p.innerWidth) {
			measure(p.innerWidth);
			// scroll(0) clamps topLine again after rewrapping has changed the number of lines.
			scroll(0);
		}
		st.y += st.rowHeight;
		st.rowHeight = 0;
		this.offsetX = p.innerX;
		this.offsetY = st.y;
		this.textWidth = p.innerWidth;
		if (root().focusedItem == this) {
			g.setColor(9508888);
			g.drawRect(this.offsetX, this.offsetY, this.textWidth - 1, this.itemHeight - 1);
		}
		int n = visibleLines();
		g.setColor(this.textColor);
		for (int i = 0; i < n && this.topLine + i < this.lines.length; ++i) {
			st.y = (short) (this.offsetY + i * GameScreen.lineHeight);
			if (st.isInView()) {
				g.drawString(this.lines[this.topLine + i], this.offsetX, st.y, Graphics.TOP | Graphics.LEFT);
			}
		}
		st.x = p.innerX;
		st.y = (short) (this.offsetY + this.itemHeight);
		return st;
	}

	public final void readFields(AttributeReader reader) throws Exception {
		readName(reader);
		this.fixedHeight = Panel.readHeight(reader);
		String a;
		if ((a = reader.getAttribute(null, "c")) != null && a.length() > 0) {
			this.textColor = Integer.parseInt(a, 16);
		}
		if ((a = reader.getAttribute(null, "hide")) != null && !a.equals("n")) {
			this.visible = false;
		}
		setCaption(reader.nextText().trim());
		MarkupNode.waitForTag(reader, "p");
	}
}
