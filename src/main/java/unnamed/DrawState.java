/*
 * Holds the layout cursor's line position and height, plus the visible band used to skip
 * off-screen lines.
 */
package unnamed;

// 排版游标：当前行的位置和行高，可见区域和绘制用的图标集
public final class DrawState {
	public short x;
	public short y;
	public short rowHeight;
	public short areaY;
	public short areaHeight;
	public Painter iconSet;

	// 当前行是否落在可见区域内
	public final boolean isInView() {
		// Strict tests, so a line that only touches an edge of the band counts as hidden.
		return this.y + GameScreen.lineHeight > this.areaY && this.y < this.areaY + this.areaHeight;
	}
}
