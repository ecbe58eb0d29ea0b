/*
 * Paints one flake from uiImages by its type. Each draw moves the flake down and sways it about
 * baseX. Once below the screen, it restarts above the top at a random column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One flake of the snow weather: falls and sways, and starts again at the top.
public final class Snowflake {
	public byte type;
	private int baseX;
	private int x;
	private int y;
	private int phase;

	public Snowflake(byte type, int x, int y) {
		this.type = type;
		this.baseX = this.x = x;
		// Starting up to a screen height above y spreads the flakes out, so they do not all enter
		// together.
		this.y = y - GameUtil.randomInt(GameScreen.screenHeight);
		this.phase = GameUtil.randomInt(12);
	}

	public final void draw(Graphics g) {
		Image image = GameUtil.uiImages[this.type];
		if (image != null) {
			g.drawImage(image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		}
		this.phase = (this.phase + 1) % 12;
		this.x = this.baseX + GameCanvas.SIN_TABLE[this.phase] * (this.type + 2) / 10000;
		// Larger types fall faster: type 0 moves 2 pixels per draw, type 2 moves 6.
		this.y += 2 + this.type * 2;
		if (this.y > GameScreen.screenHeight) {
			this.y = -10;
			this.baseX = GameUtil.randomInt(GameScreen.screenWidth);
		}
	}
}
