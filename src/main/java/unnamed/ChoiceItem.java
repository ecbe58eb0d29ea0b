/*
 * An input item for markup forms, with three modes chosen by its type letter: text edited in the
 * phone's TextBox, digits typed straight from the keypad, and a toggle that cycles through a list
 * of options. readFields builds it from the tag. paintInto lays it out after an optional caption
 * and records the box that contains and onPointer test. onKeys and onPointer change the value or
 * open an editor. selectedValue holds the real value (for a toggle, the option index) and
 * choiceValue the text that is drawn, starred out when masked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// 输入框 <i>：t/a 文本（确定键打开手机的编辑框），n 数字（数字键直接输入），h 开关（左右键切换）
public final class ChoiceItem extends MarkupNode implements CommandListener {
	/**
	 * Mode letter: 'n' numeric and 'h' toggle; every other letter opens the full-text editor.
	 */
	public byte choiceType = 't';
	public String choiceValue = "";
	public String selectedValue = "";
	public int textColor = 16777215;
	public int maxLength = 32;
	public boolean masked;
	public TextBox textBox;
	public String command;
	private Vector items;
	private int itemIndex;
	private Command okCommand;

	public ChoiceItem(MarkupNode parent) {
		this.parent = parent;
	}

	/**
	 * One '*' per character, so the drawn label shows the length but not the content; null gives
	 * an empty string.
	 */
	public static String encodePassword(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; text != null && i < text.length(); ++i) {
			sb.append('*');
		}
		return sb.toString();
	}

	/**
	 * Null becomes empty because the numeric key handling calls equals and length on
	 * selectedValue.
	 */
	public final void setText(String text) {
		if (text == null) {
			text = "";
		}
		this.selectedValue = text;
		this.choiceValue = this.masked ? encodePassword(text) : text;
	}

	/**
	 * Changes only the stored value; unlike setText, the drawn label stays as it was.
	 */
	public final void setPassword(String password) {
		this.selectedValue = password;
	}

	public final void setLabel(String text) {
		this.choiceValue = text;
	}

	public final void setValue(String value) {
		this.selectedValue = value;
	}

	public final boolean hasValue() {
		return this.selectedValue != null && this.selectedValue.length() > 0;
	}

	public final void clear() {
		this.choiceValue = "";
		this.selectedValue = "";
	}

	public final void setInputType(String type) {
		if (type != null && type.length() > 0) {
			this.choiceType = (byte) type.charAt(0);
		}
	}

	/**
	 * The first option added selects itself, so a toggle shows a label as soon as it has an
	 * option.
	 */
	public final void addItem(String text) {
		if (this.items == null) {
			this.items = new Vector();
		}
		this.items.addElement(text);
		if (this.items.size() == 1) {
			select(0);
		}
	}

	/**
	 * The index is kept if it is still in range and otherwise falls back to 0; removing the only
	 * option leaves the old label and value in place.
	 */
	public final void removeItem(String text) {
		if (this.items != null && this.items.removeElement(text) && this.items.size() > 0) {
			select(this.itemIndex < this.items.size() ? this.itemIndex : 0);
		}
	}

	// 开关选中第 index 项，值为序号
	public final void select(int index) {
		if (this.items == null || this.items.size() == 0) {
			return;
		}
		int n = this.items.size();
		// Wraps in both directions: with 3 options, -1 gives (-1 % 3 + 3) % 3 = 2 and 3 gives 0,
		// so stepping left from the first option lands on the last.
		this.itemIndex = (index % n + n) % n;
		this.choiceValue = (String) this.items.elementAt(this.itemIndex);
		this.selectedValue = String.valueOf(this.itemIndex);
	}

	// 准备手机的编辑框，show 为真时显示出来
	public final void setup(Form2 form, boolean show) {
		// Numeric items get NUMERIC input, and masked items also get PASSWORD so the phone hides
		// what is typed.
		int constraints = this.choiceType == 'n' ? TextField.NUMERIC : TextField.ANY;
		if (this.masked) {
			constraints |= TextField.PASSWORD;
		}
		// The title is the item's caption, else the form's title, else empty.
		String title = this.caption != null ? this.caption : (form.title != null ? form.title : "");
		String text = this.selectedValue == null ? "" : this.selectedValue;
		// Cut to maxLength because the TextBox constructor throws IllegalArgumentException when
		// the initial text is longer than its maximum size.
		if (text.length() > this.maxLength) {
			text = text.substring(0, this.maxLength);
		}
		this.textBox = new TextBox(title, text, this.maxLength, constraints);
		this.okCommand = new Command(Form2.DEFAULT_LEFT_KEY, Command.OK, 1);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(new Command(Form2.DEFAULT_RIGHT_KEY, Command.BACK, 1));
		this.textBox.setCommandListener(this);
		// With show false, the box is built and kept in textBox but not put on screen.
		if (show && form.canvas != null) {
			Display.getDisplay(form.canvas.midlet).setCurrent(this.textBox);
		}
	}

	/**
	 * OK copies the typed text through setText, which also updates the masked label; Back keeps
	 * the old value. Either way the box is dropped and the canvas is shown again with its keys
	 * reset.
	 */
	public final void commandAction(Command c, Displayable d) {
		Form2 form = root();
		if (c == this.okCommand) {
			setText(this.textBox.getString());
		}
		this.textBox = null;
		if (form.canvas != null) {
			form.canvas.resetKeys();
			Display.getDisplay(form.canvas.midlet).setCurrent(form.canvas);
		}
	}

	// 打开 cmd 指向的选择表单，选中的项由 UiItem 写回 choiceValue/selectedValue
	private void open(Form2 form) {
		// A cmd of the form "m:name" opens the named child form as a picker instead of the editor;
		// a toggle without such a cmd opens nothing.
		if (this.command != null && this.command.startsWith("m:")) {
			Form2 list = form.findChildByName(this.command.substring(2));
			if (list != null) {
				form.handle(list);
			}
		} else if (this.choiceType != 'h') {
			setup(form, true);
		}
	}

	public final void onKeys() {
		Form2 form = root();
		GameScreen c = form.canvas;
		if (c == null) {
			return;
		}
		if (this.choiceType == 'h') {
			if (c.isActionPressed(GameScreen.ACTION_LEFT) || c.isActionPressed(GameScreen.KEY_4)) {
				c.resetKeys();
				select(this.itemIndex - 1);
				return;
			}
			if (c.isActionPressed(GameScreen.ACTION_RIGHT) || c.isActionPressed(GameScreen.KEY_6)) {
				c.resetKeys();
				select(this.itemIndex + 1);
				return;
			}
		} else if (this.choiceType == 'n') {
			// A lone "0" is replaced rather than extended, so no leading zero forms, and no digit
			// is added once maxLength characters are reached.
			int k = c.firstPressedKey();
			if (k >= GameScreen.KEY_0 && k <= GameScreen.KEY_9) {
				c.resetKeys();
				String v = this.selectedValue.equals("0") ? "" : this.selectedValue;
				if (v.length() < this.maxLength) {
					setText(v + k);
				}
				return;
			}
			// The left soft key or clear deletes the last character.
			if (c.isActionPressed(GameScreen.SOFT_LEFT) || c.isActionPressed(GameScreen.KEY_CLEAR)) {
				c.resetKeys();
				if (this.selectedValue.length() > 0) {
					setText(this.selectedValue.substring(0, this.selectedValue.length() - 1));
				}
				return;
			}
		}
		// Reached only when the mode branch above handled no key, so fire opens the editor or
		// picker in every mode.
		if (c.isActionPressed(GameScreen.ACTION_FIRE)) {
			c.resetKeys();
			open(form);
		}
	}

	public final void onPointer(int x, int y) {
		if (this.choiceType == 'h' && this.command == null) {
			// A toggle tapped on the left half of its box steps back, on the right half forward:
			// with offsetX 10 and width 100, x 59 steps back and x 60 steps forward.
			select(x < this.offsetX + (this.textWidth >> 1) ? this.itemIndex - 1 : this.itemIndex + 1);
		} else {
			open(root());
		}
	}

	public final boolean isFocusable() {
		return this.visible;
	}

	public final boolean contains(int x, int y) {
		// The height lineHeight + 4 matches the box that paintInto draws.
		return x >= this.offsetX && x < this.offsetX + this.textWidth
				&& y >= this.offsetY && y < this.offsetY + GameScreen.lineHeight + 4;
	}

	/**
	 * Flows inline like text: the caption goes at the pen position and the box then fills the rest
	 * of the row up to the parent's right edge.
	 */
	public final DrawState paintInto(Graphics g, DrawState st) {
		if (!this.visible) {
			return st;
		}
		MarkupNode p = this.parent;
		int left = p.innerX;
		int right = p.innerX + p.innerWidth;
		int h = GameScreen.lineHeight + 4;
		boolean focused = root().focusedItem == this;
		if (this.caption != null) {
			int w = GameScreen.font.stringWidth(this.caption);
			// Wraps only when the pen is not already at the row start, so a caption wider than the
			// row is drawn on its own row instead of pushing out an empty row.
			if (st.x > left && st.x + w > right) {
				st.y += st.rowHeight;
				st.x = (short) left;
				st.rowHeight = 0;
			}
			if (st.isInView()) {
				g.setColor(this.textColor);
				g.drawString(this.caption, st.x, st.y + 2, Graphics.TOP | Graphics.LEFT);
			}
			st.x += w + 2;
		}
		// With less than four characters' width left, the box moves to a new row, and the pen
		// advances by the taller of the row so far and the box.
		if (right - st.x < GameScreen.charWidth * 4) {
			st.y += st.rowHeight > h ? st.rowHeight : h;
			st.x = (short) left;
			st.rowHeight = 0;
		}
		// These positions feed contains and onPointer, so hit tests use the last painted place.
		this.offsetX = st.x;
		this.offsetY = st.y;
		this.textWidth = (short) (right - st.x);
		if (st.isInView()) {
			g.setColor(focused ? 9508888 : 3618615);
			g.fillRect(this.offsetX, this.offsetY, this.textWidth, h);
			g.setColor(focused ? 65280 : 7434609);
			g.drawRect(this.offsetX, this.offsetY, this.textWidth - 1, h - 1);
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// The clip is inset 2 pixels on each side so long text stays inside the border; the
			// saved clip is restored afterwards.
			g.clipRect(this.offsetX + 2, this.offsetY, this.textWidth - 4, h);
			g.setColor(this.textColor);
			if (this.choiceType == 'h') {
				g.drawString("<", this.offsetX + 2, this.offsetY + 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(">", this.offsetX + this.textWidth - 3, this.offsetY + 2, Graphics.TOP | Graphics.RIGHT);
				g.drawString(this.choiceValue, this.offsetX + (this.textWidth >> 1), this.offsetY + 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				// 文本过长时显示末尾
				int x = this.offsetX + 3;
				int w = GameScreen.font.stringWidth(this.choiceValue);
				// Long text is shifted left so its end stays visible: in a 100-wide box, text 130
				// wide moves left by 130 - 94 = 36 and starts at offsetX - 33.
				if (w > this.textWidth - 6) {
					x -= w - (this.textWidth - 6);
				}
				g.drawString(this.choiceValue, x, this.offsetY + 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(cx, cy, cw, ch);
		}
		// The pen ends at the right edge, and the row grows to at least the box height.
		st.x = (short) right;
		if (st.rowHeight < h) {
			st.rowHeight = (short) h;
		}
		return st;
	}

	/**
	 * Order matters: pw must be read before val so that setText stars the label, and opt options
	 * must be added before val so that val is read as an option index rather than as text.
	 */
	public final void readFields(AttributeReader reader) throws Exception {
		readName(reader);
		String a = reader.getAttribute(null, "type");
		if (a != null && a.length() > 0) {
			this.choiceType = (byte) a.charAt(0);
		}
		if ((a = reader.getAttribute(null, "len")) != null) {
			this.maxLength = Integer.parseInt(a);
		}
		if ((a = reader.getAttribute(null, "c")) != null && a.length() > 0) {
			this.textColor = Integer.parseInt(a, 16);
		}
		this.masked = reader.getAttribute(null, "pw") != null;
		this.command = reader.getAttribute(null, "cmd");
		if ((a = reader.getAttribute(null, "alt")) != null && a.length() > 0) {
			this.hint = a;
		}
		if ((a = reader.getAttribute(null, "hide")) != null && !a.equals("n")) {
			this.visible = false;
		}
		if ((a = reader.getAttribute(null, "opt")) != null) {
			String[] opts = GameUtil.splitTokens(a, ':');
			for (int i = 0; i < opts.length; ++i) {
				addItem(opts[i]);
			}
		}
		if ((a = reader.getAttribute(null, "val")) != null) {
			if (this.items != null) {
				select(Integer.parseInt(a));
			} else {
				setText(a);
			}
		}
		// The tag's text becomes the caption, then the reader is advanced to the closing i tag.
		a = reader.nextText();
		if (a.trim().length() > 0) {
			setCaption(a.trim());
		}
		MarkupNode.waitForTag(reader, "i");
	}
}
