package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class MarkupNode {

	public short offsetX;
	public short offsetY;
	public short cellX;
	public short cellY;
	public short innerX;
	public short innerY;
	public short innerWidth;
	public short innerHeight;
	public boolean visible;

	public String name;
	public MarkupNode parent;
	public byte kind;
	public String caption;
	public String hint;
	public boolean hintAlwaysVisible;
	public boolean focused;
	public short textWidth;

	public short[][] grid;
	public int bgColor;

	public MarkupNode() {
		// Geometry starts at Short.MIN_VALUE rather than 0, so a field that was never assigned can
		// be told apart from a real zero coordinate.
		this.offsetX = Short.MIN_VALUE;
		this.offsetY = Short.MIN_VALUE;
		this.cellX = Short.MIN_VALUE;
		this.cellY = Short.MIN_VALUE;
		this.innerX = Short.MIN_VALUE;
		this.innerY = Short.MIN_VALUE;
		this.innerWidth = Short.MIN_VALUE;
		this.innerHeight = Short.MIN_VALUE;
		this.visible = true;
		this.name = null;
		this.parent = null;
		this.kind = -1;
		this.caption = null;
		this.hint = null;
		this.focused = false;
		this.bgColor = -1;
	}

	// 解析XML属性值
	public void readFields(AttributeReader reader) throws Exception {
	}

	public void setIcon(int value) {
	}

	public void onKeys() {
	}

	public void onPointer(int x, int y) {
	}

	// 画
	public abstract DrawState paintInto(Graphics g, DrawState state);

	public boolean contains(int x, int y) {
		return false;
	}

	public boolean isFocusable() {
		return false;
	}

	// 读取到指定标签的结束事件为止
	public static void waitForTag(AttributeReader reader, String tag) throws Exception {
		// Stops at the first end event whose tag name matches, so an inner element with the same
		// name ends the wait early. If the reader already sits on that end tag, it is not
		// advanced.
		while (!tag.equals(reader.tagName) || reader.eventType != 3) {
			reader.nextTag();
		}
	}

	public int getIcon() {
		return -1;
	}

	// 向上找到根节点
	public final Form2 root() {
		// Walks the parents recursively. The topmost node must be a Form2, or the cast throws
		// ClassCastException.
		if (this.parent != null) {
			return this.parent.root();
		}
		return (Form2) this;
	}

	// 按名称查找
	public MarkupNode findByName(String nodeName) {
		if (this.name != null && this.name.equals(nodeName)) {
			return this;
		}
		return null;
	}

	public MarkupNode findChild(MarkupNode node, byte direction) {
		if (this.parent != null) {
			return this.parent.findChild(node, direction);
		}
		return null;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}


	public final void readName(AttributeReader reader) throws Exception {
		this.name = reader.getAttribute(null, "nm");
	}

	/**
	 * The root must open with event 2 for tag, and readFields must consume up to its end event 3.
	 * Event 1 must follow. The stream is closed only when every check passes.
	 */
	public final void load(InputStream stream, String tag) throws Exception {
		AttributeReader reader = new AttributeReader();
		reader.open(stream, "UTF-8");
		reader.nextTag();
		reader.require(2, null, tag);
		this.readFields(reader);
		reader.require(3, null, tag);
		reader.nextTag();
		reader.require(1, null, null);
		stream.close();
	}

	// 按宽度折行，'`' 和 '\n' 强制换行
	public static String[] wrapText(String text, int maxWidth, Font font) {
		// Null or empty text yields one empty line, so callers always get at least one element.
		if (text == null || "".equals(text)) {
			return new String[] { "" };
		}
		char[] chars = text.toCharArray();
		StringBuffer line = new StringBuffer();
		Vector lines = new Vector();
		int lineWidth = 0;
		// breakAt keeps the last space or '\b' that is neither the first nor the last character.
		// With every char 1 wide and maxWidth 4, "ab cd" overflows at 'd'. The line is cut back to
		// "ab" and scanning resumes after the space, giving {"ab", " cd"}: the break character
		// starts the next line.
		for (int breakAt = 0, length = chars.length, pos = 0; pos < length; ++pos) {
			if (pos > 0) {
				if (pos < chars.length-1) {
					if (chars[pos] == '\b'
							|| chars[pos] == ' ') {
						breakAt = pos;
					}
				}
			}
			// Both markers end the line and are not output; two in a row give an empty line.
			if (chars[pos] != '`' && chars[pos] != '\n') {
				int charWidth = font.charWidth(chars[pos]);
				if (lineWidth + charWidth <= maxWidth) {
					lineWidth += charWidth;
					line.append(chars[pos]);
				} else {
					// 超宽时退回到上一个可断行的位置
					if (breakAt > 0 && (chars[pos] != '\b' || chars[pos] != ' ')) {
						if (line.length() > 1) {
							line.delete(line.length()
									- (pos - breakAt), line.length());
							pos = breakAt;
							breakAt = 0;
						}
					}
					lines.addElement(line.toString());
					line.delete(0, line.length());
					line.append(chars[pos]);
					lineWidth = 0 + charWidth;
				}
			} else {
				lines.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;
				breakAt = 0;
			}
		}
		lines.addElement(line.toString());
		final String[] result = new String[lines.size()];
		final Enumeration elements = lines.elements();
		byte b = 0;
		while (elements.hasMoreElements()) {
			result[b] = (String) elements.nextElement();
			++b;
		}
		return result;
	}

	// 先按分隔符拆分，再逐段折行
	public static String[] wrapLines(String text, char separator, int maxWidth, Font font) {
		// Each segment is wrapped on its own, so an empty segment still adds one empty line.
		String[] array = GameUtil.splitTokens(text, separator);
		Vector lines = new Vector();
		for (int i = 0; i < array.length; ++i) {
			String[] wrapped = wrapText(array[i], maxWidth, font);
			for (int j = 0; j < wrapped.length; ++j) {
				lines.addElement(wrapped[j]);
			}
		}
		array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}


	// 画带尖角的对话气泡，direction 为 0 时尖角在下方，否则在右侧
	public static void drawBubble(Graphics g, String[] lines, int width,
			int height, int x, int y, byte direction) {
		// Tip corners for direction 0 with x=10, width=40, y=0, height=20 are (29,21), (36,21) and
		// (29,28): a right-angled tip just under the bottom edge.
		final int x1 = (direction == 0) ? (x + (width >> 1) - 1) : (x + width);
		final int y1 = (direction == 0) ? (y + height + 1) : (y + (height >> 1) - 1);
		final int x2 = (direction == 0) ? (x1 + 7) : x1;
		final int y2 = (direction == 0) ? y1 : (y1 + 7);
		final int x3 = (direction == 0) ? x1 : (x1 + 7);
		final int y3 = (direction == 0) ? (y1 + 7) : y1;
		g.setColor(16765031);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(16765031);
		if (direction == 0) {
			// The inner fill starts at y+height, the row of the outline's bottom edge. It paints
			// over the border where tip and body meet, leaving only the tip's outer sides black.
			g.fillTriangle(x1 + 1, y1 - 1, x2 - 1, y2 - 1, x3 + 1,
					y3 - 2);
		} else {
			g.fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 - 1, x3 - 2,
					y3 + 1);
		}
		g.setColor(0x00055664);
		for (int count = lines.length, i = 0; i < count; ++i) {
			g.drawString(lines[i], x + 2, y + 2 + i
					* GameScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 按 step/steps 的比例在两种颜色间插值
	public static int blendColor(int from, int to, int step, int steps) {
		// Endpoints are returned unchanged, including bits above 24; in-between steps come back
		// with the top byte zero. Division truncates: black to 0x0000FF at step 1 of 4 gives blue
		// 63. A steps of 0 with a nonzero step throws ArithmeticException.
		if (step == 0)
			return from;
		if (step == steps)
			return to;
		final int fromR = from >> 16 & 0xFF;
		final int fromG = from >> 8 & 0xFF;
		final int fromB = from & 0xFF;
		final int toR = to >> 16 & 0xFF;
		final int toG = to >> 8 & 0xFF;
		final int toB = to & 0xFF;
		int red = (toR - fromR) * step / steps + fromR;
		if (red > 255) {
			red = 255;
		} else if (red < 0) {
			red = 0;
		}
		int green = (toG - fromG) * step / steps + fromG;
		if (green > 255) {
			green = 255;
		} else if (green < 0) {
			green = 0;
		}
		int blue = (toB - fromB) * step / steps + fromB;
		if (blue > 255) {
			blue = 255;
		} else if (blue < 0) {
			blue = 0;
		}
		return red << 16 | green << 8 | blue;
	}

	// 根据根标签名创建对应的节点
	public static MarkupNode parseNode(InputStream stream, GameScreen gs,
			GameCanvas gc) {
		// An unknown root tag leaves node null, so readFields throws a NullPointerException that
		// the catch swallows. Any failure prints the trace and returns null with the stream still
		// open.
		MarkupNode node = null;
		try {
			AttributeReader reader = new AttributeReader();
			reader.open(stream, "UTF-8");
			reader.nextTag();
			String tag = reader.tagName;
			if ("form".equals(tag)) {
				node = new Form2(gs, gc);
			} else if ("tb".equals(tag)) {
				node = new Host(null);
			} else if ("tr".equals(tag)) {
				node = new Panel(null);
			} else if ("td".equals(tag)) {
				node = new ButtonField(null);
			} else if ("a".equals(tag)) {
				node = new UiItem(null);
			} else if ("i".equals(tag)) {
				node = new ChoiceItem(null);
			} else if ("div".equals(tag)) {
				node = new BoxElement(null);
			} else if ("p".equals(tag)) {
				node = new GraphicItem(null);
			}
			node.readFields(reader);
			reader.nextTag();
			reader.require(1, null, null);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return node;
	}

	static {
		int[] colors = new int[] { 11883809, 13752103, 2611157, 5560103 };
	}

}
