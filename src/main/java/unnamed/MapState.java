package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

// The current map as a whole: its id, name and type, its size in cells, its blocks and its named points.
public final class MapState {
	public static byte mapType; // the map's type: 0..3, it decides who may fight whom
	public String id;
	public String name;
	public short version;
	public short sceneCols;
	public short sceneRows;
	public short blockWidth = 60;
	public short blockHeight = 60;
	public short blockColumns = 3;
	public final int chunksPerRow = 3; // the window holds 3 x 3 blocks
	public int minRow;
	public int backColor;
	public Vector doors = new Vector();
	public Vector taskNpcs = new Vector();
	public Vector otherNpcs = new Vector();
	private GameMap map;

	public MapState(GameMap map) {
		this.map = map;
		this.name = "";
	}

	// The map header: size of the whole map and of its blocks, in cells.
	public final void load(String path, byte[] data) {
		try {
			DataInputStream in = null;
			// Reads from the resource path when one is given, otherwise from the bytes.
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			this.sceneCols = in.readShort();
			this.sceneRows = in.readShort();
			this.blockWidth = in.readShort();
			this.blockHeight = in.readShort();
			// Rows rounded up to whole blocks: 130 rows with blocks of 60 give 3.
			this.blockColumns = (short)((this.sceneRows + this.blockHeight - 1) / this.blockHeight);
			this.minRow = this.blockHeight;
			in.close();
		} catch (Exception e) {
			// Errors are only printed; fields already read keep their new values and the rest keep
			// the old ones.
			e.printStackTrace();
		}
	}

	// The tiles the map uses, whose images are loaded in the loading steps.
	public final void loadLayer(String path, byte[] data) {
		this.map.loadVisibleTiles(path, data);
	}

	public final void clearNpcs() {
		this.doors.removeAllElements();
		this.taskNpcs.removeAllElements();
		this.otherNpcs.removeAllElements();
	}

	public final int toPixelX(int col, int row) {
		// Isometric: x grows with col - row and is shifted by half the row span. With tileWidth 64
		// and 10 rows, col 0 row 10 gives 0.
		return (this.map.tileWidth * (col - row) >> 1) + (this.map.tileWidth * this.sceneRows >> 1);
	}

	public final int toPixelY(int col, int row) {
		// y grows with col + row, plus half a tile, so col 0 row 0 gives tileHeight/2.
		return (this.map.tileHeight * (col + row) >> 1) + (this.map.tileHeight >> 1);
	}
}
