package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// The 3 x 3 window of map blocks held in the cell arrays: slot = blockX * 3 + blockY,
// values[slot] = the number of the block of the whole map shown there, -1 for none.
public final class TileIndex {
	// the slots on each edge of the window: low x, high x, high y, low y
	public static final byte[][] groups = {{0, 1, 2}, {6, 7, 8}, {2, 5, 8}, {0, 3, 6}};
	public short[] values = new short[9];
	public Vector pendingTiles;
	public boolean initialized;
	public boolean dirty;

	public TileIndex(GameMap map) {
		this.reset();
	}

	public final void init() {
		this.pendingTiles = new Vector();
	}

	public final void reset() {
		for(int i = 0; i < this.values.length; ++i) {
			this.values[i] = -1;
		}
		this.dirty = true;
	}

	public final void read(DataInputStream in) throws IOException {
		for(int i = 0; i < this.values.length; ++i) {
			this.values[i] = in.readShort();
		}
		this.dirty = true;
	}

	// The slot that holds the given block, -1 if it is not loaded.
	public final short lookup(int block) {
		for(int i = 0; i < this.values.length; ++i) {
			if (this.values[i] == block) {
				return (short)i;
			}
		}
		return -1;
	}

	// The hero was placed anew: the view must be drawn again around him.
	public final void recenter() {
		this.dirty = true;
	}
}
