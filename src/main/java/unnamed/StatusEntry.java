/*
 * Holds one status line read from a DataReader and draws it as icons plus text. Type 6 entries
 * carry a duration and show a mm:ss countdown from the moment they were read. Every other type
 * shows blinking status icons with a sprite icon, or type 5's own blinking icon, followed by the
 * label.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StatusEntry {
	public byte type = 0;
	public short spriteIndex = 0;
	public String label;
	public String title;
	public String subtitle;
	public long durationSec;
	public long startStamp;
	public byte flag;
	public String note;

	/**
	 * The fields must be read in this order. Type 6 reads one extra long after the three strings
	 * and stamps the current time, which starts its countdown.
	 */
	public final void readFrom(DataReader reader) throws IOException {

		this.type = reader.readByte();
		if (this.type == 6) {
			this.spriteIndex = reader.readShort();
			this.label = reader.readString();
			this.title = reader.readString();
			this.subtitle = reader.readString();
			this.durationSec = reader.readLong();
			this.startStamp = GameScreen.now;
		} else {
			this.spriteIndex = reader.readShort();
			this.label = reader.readString();
			this.title = reader.readString();
			this.subtitle = reader.readString();
		}
		this.flag = reader.readByte();
		this.note = reader.readString();
	}

	public final void draw(Graphics g, int x, int y) {
		int x1 = x;
		if (this.type == 6) {
			// The icon is drawn to the left of x, and the countdown text starts at the original x.
			x -= Painter.iconWidth(spriteIndex);
			GameCanvas.sharedPainter.drawIcon(g, spriteIndex, x, y, 0);
			g.setColor(0x00055664);
			int elapsed = (int) ((GameScreen.now - this.startStamp) / 1000L);
			int remaining;
			// Remaining time is floored at zero. For example, 300 s started 75 s ago gives 225,
			// which is shown as "03:45".
			if ((remaining = (int) (durationSec - elapsed)) < 0) {
				remaining = 0;
			}
			// 剩余时间以 分:秒 显示
			int minutes = remaining / 60;
			int seconds = remaining % 60;
			String minuteText;
			if (minutes == 0) {
				minuteText = "00";
			}
			else if (minutes < 10) {
				minuteText = new StringBuffer().append("0").append(minutes).toString();
			}
			else {
				minuteText = new StringBuffer().append("").append(minutes).toString();
			}
			String secondText;
			if (seconds == 0) {
				secondText = "00";
			}
			else if (seconds < 10) {
				secondText = new StringBuffer().append("0").append(seconds).toString();
			}
			else {
				secondText = new StringBuffer().append("").append(seconds).toString();
			}
			Painter.drawText(g, new StringBuffer().append(minuteText).append(":").append(secondText).toString(),
					x1, y, 0x00055664, 0x00FFFFFF, Graphics.TOP | Graphics.LEFT);

		} else {
			// Room is made using the width of statusIcons[2], even when the sprite icon is drawn
			// there.
			x -= Painter.statusIcons[2].image.getWidth();
			// On every fifth frame the alternate icon is drawn, which makes it blink.
			if (GameScreen.frameCount % 5 == 0) {
				Painter.statusIcons[1].draw(g, x - Painter.statusIcons[0].image.getWidth(), y, 0, 0);
			} else {
				Painter.statusIcons[0].draw(g, x - Painter.statusIcons[0].image.getWidth(), y, 0, 0);
			}
			if (this.type == 5) {
				if (GameScreen.frameCount % 5 == 0) {
					Painter.statusIcons[3].draw(g, x, y, 0, 0);
				} else {
					Painter.statusIcons[2].draw(g, x, y, 0, 0);
				}
			} else {
				GameCanvas.sharedPainter.drawIcon(g, spriteIndex, x, y, 0);
			}
			// The label is not drawn when platformCode is 1.
			if (GameCanvas.platformCode != 1) {
				g.setColor(0x00055664);
				Painter.drawText(g, this.label, x1, y, 0x00055664, 0x00FFFFFF, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
