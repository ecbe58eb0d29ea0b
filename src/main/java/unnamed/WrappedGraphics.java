/*
 * Draws whole images through drawRegion, so a transform can be applied.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 带变换画图的 Graphics 外壳
public final class WrappedGraphics {
	private final Graphics g;

	public WrappedGraphics(Graphics g) {
		this.g = g;
	}

	public final void drawImage(Image image, int x, int y, int anchor, int transform) {
		// The region is always the full image, from (0, 0) to its width and height.
		this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
