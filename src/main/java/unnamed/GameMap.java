/*
 * Loads an isometric tile map and draws it around a camera that follows the hero. The constructor
 * reads a tile library whose records are either lists of image parts or lists of child tiles per
 * animation frame. loadScene and loadSceneExtra then fill a per-cell grid of packed words and flag
 * bytes, plus three layers of 6-byte object entries. loadPictureIds, loadVisibleTiles and loadStep
 * or loadImages work out which images those tiles need and fetch them into tileImages, indexed by
 * image id. draw turns the camera into a range of cells and paints the buffered background,
 * objects, effects, path, raised cells with their actors, labels, weather and mini map in that
 * order. The class also converts between pixels and cells, picks the cell under a point and finds
 * paths with A*.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

	/**
	 * Indexed by a 2-bit flip value in drawTile, so the value used as the index must lie in 0-3.
	 */
	public static final int[] flipTransforms = {Painter.ICON_A, Painter.ICON_B, Painter.ICON_C, Painter.ICON_D};
	/**
	 * Static, so every instance shares it; the constructor sets it to a quarter of the view width,
	 * capped at 100, and miniMapHeight copies it.
	 */
	public static int miniMapWidth = 60;
	public static int miniMapHeight = 60;
	public int cameraY;
	public int cameraX;
	public int viewHeight;
	private boolean blinkPhase;
	public boolean needsRefresh;
	public boolean setCamera;
	/**
	 * The tile library as read from the stream; decodeTiles expands it into tileData.
	 */
	private byte[] rawData;
	/**
	 * Decoded library: the first headerSize bytes hold one big-endian 4-byte offset per tile. Each
	 * record at headerSize plus its offset has an 8-byte head (kind, flag, spanA, spanB, three
	 * zero bytes, count). After the head come count 6-byte image parts when kind is 0, or count
	 * 2-byte child tile ids otherwise.
	 */
	private byte[] tileData;
	/**
	 * Bytes taken by the offset table, tileCount times 4.
	 */
	private int headerSize;
	public short pictureCount;
	private short tileCount;
	/**
	 * Pixels a cell is lifted per unit of its 4-bit height.
	 */
	public int elevationStep;
	public int tileHeight;
	public int tileWidth;
	/**
	 * Horizontal shift of the projection, set to tileWidth * mapHeight / 2. With it, the left
	 * corner of cell (0, mapHeight) lands at x 0.
	 */
	public int offsetX;
	public int mapWidth;
	public int mapHeight;
	public String formatVersion;
	/**
	 * Offset of each tile record counted from the end of the offset table, so users add
	 * headerSize.
	 */
	public int[] tileOffsets;
	/**
	 * Per cell word: bits 0-9 tile id, 10-11 flip, 12-13 animation frame, bit 14 walkable, bit 15
	 * ground.
	 */
	public short[][] cells;
	/**
	 * Per cell byte: bits 0-3 height, bit 4 marked (an actor stands there), bit 7 holds an object
	 * drawn by drawCellGrid.
	 */
	public byte[][] cellFlags;
	public byte[] groundLayer;
	public byte[] objectEntries;
	public byte[] topLayer;
	/**
	 * Pixels per cell step on the mini map projection used by toScreenX and toScreenY.
	 */
	private int isoSpanX;
	private int isoSpanY;
	/**
	 * Indexed by image id, with pictureCount slots; entries stay null until loadStep or loadImages
	 * fills them.
	 */
	public Image[] tileImages;
	/**
	 * Width at 2*id and height at 2*id+1, stored as bytes and read back with & 255. A size above
	 * 255 therefore wraps.
	 */
	private byte[] imageSizes;
	public ScrollBuffer camera;
	public TileIndex blockWindow;
	public MapState mapInfo;
	public Image miniMapImage;
	public int miniMapScale;
	public int miniMapX;
	public int miniMapY;
	public int miniMapCenterX;
	public int miniMapCenterY;
	public int viewWidth;
	/**
	 * After loadVisibleTiles, the distinct image ids the wanted tiles use, in ascending order.
	 */
	public short[] visibleTileIds;
	public short[] pictureIds;
	/**
	 * One entry per visibleTileIds slot; 1 until loadStep has loaded that image.
	 */
	public byte[] imagePending;
	public boolean loaded;
	public boolean allLoaded;
	public boolean sceneReady;
	public String[] markerNames;
	public short[][] markerPositions;
	public byte[] markerTypes;
	public boolean showWaypoints;
	public Vector effects;
	public String lastDoorName;
	public Image npcSprite;

	/**
	 * Scratch for pickCell: up to 16 candidate cell keys, each with two triangle errors in
	 * triangleErrors.
	 */
	private int[] cellKeys = new int[16];
	private int[] triangleErrors = new int[32];

	/**
	 * Scratch list of Integer image ids built by rebuildVisibleList.
	 */
	private Vector visitedIds = new Vector();
	public Vector spawns;
	public Vector ripples;
	/**
	 * Images handed in through addImage; loadStep falls back to them when a file cannot be loaded.
	 */
	public Vector loadedImages = new Vector();
	/**
	 * The ids of loadedImages in the order they were added.
	 */
	public short[] loadedIds = new short[0];

	/**
	 * Ignores an id that is already present, so the first image given for an id is the one kept.
	 */
	public final void addImage(Image image, short id) {
		// check if already loaded
		boolean add = true;
		for (int i = 0, n = loadedImages.size(); i < n; i++) {
			TileImage t = (TileImage)loadedImages.elementAt(i);
			if (t.id == id) { add = false; break; }
		}
		if (add) {
			TileImage t = new TileImage();
			t.image = image;
			t.id = id;
			loadedImages.addElement(t);
			// append id
			loadedIds = appendShort(loadedIds, t.id);
		}
	}

	/**
	 * Linear search over the images from addImage; null when the id was never added.
	 */
	private Image getImage(int id) {
		for (int i = 0, n = loadedImages.size(); i < n; i++) {
			TileImage t = (TileImage)loadedImages.elementAt(i);
			if (t.id == id) return t.image;
		}
		return null;
	}

	private static class TileImage {
		public Image image;
		public short id;
	}

	/**
	 * Order matters here: loadMapData runs before camera exists, which is why setCamera checks
	 * camera for null. With a 240-wide view the mini map is 60 pixels square at x 180. A 480-wide
	 * view gives 120, capped to 100, at x 380.
	 */
	public GameMap(int width, int height) {
		new Random();
		formatVersion = "1.0";
		offsetX = 0;
		tileCount = 0;
		headerSize = 0;
		groundLayer = new byte[0];
		objectEntries = new byte[0];
		topLayer = new byte[0];
		isoSpanX = 2;
		isoSpanY = 1;
		miniMapImage = null;
		miniMapScale = 1;
		loaded = false;
		allLoaded = false;
		markerPositions = new short[4][2];
		markerTypes = new byte[4];
		showWaypoints = true;
		blinkPhase = false;
		effects = new Vector();
		new Vector();
		spawns = new Vector();
		ripples = new Vector();
		npcSprite = null;
		viewWidth = width;
		viewHeight = height;
		miniMapWidth = viewWidth / 4;
		miniMapWidth = miniMapWidth > 100 ? 100 : miniMapWidth;
		miniMapHeight = miniMapWidth;
		miniMapX = viewWidth - miniMapWidth;
		miniMapY = 0;
		// Loads the tile library from a fixed resource before the helpers below, which receive
		// this map, are built.
		loadMapData("/refe.refx", null);
		camera = new ScrollBuffer(this);
		blockWindow = new TileIndex(this);
		mapInfo = new MapState(this);
		npcSprite = GameUtil.loadImage("/worldRes/npc.png");
	}

	/**
	 * Empties the per-scene lists so that a new scene starts with no effects, ripples, spawns,
	 * doors or NPCs.
	 */
	public final void clearTransient() {
		effects.removeAllElements();
		ripples.removeAllElements();
		spawns.removeAllElements();
		mapInfo.doors.removeAllElements();
		mapInfo.otherNpcs.removeAllElements();
		mapInfo.taskNpcs.removeAllElements();
	}

	/**
	 * Stream layout: a short count, then that many shorts. The stream comes from the resource at
	 * path when path is non-null, else from data. Any exception is printed and turned into false.
	 */
	public final boolean loadPictureIds(String path, byte[] data) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			short picLen = in.readShort();
			new StringBuffer().append("picLen=").append(picLen).toString();
			this.pictureIds = new short[picLen];
			for(int i = 0; i < picLen; ++i) {
				this.pictureIds[i] = in.readShort();
			}
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns a new array one longer when v is absent, else the same array; each call scans the
	 * whole array.
	 */
	private static short[] appendUnique(short[] a, short v) {
		boolean need = true;
		for(short i : a) {
			if(i == v) need = false;
		}
		if(need) {
			short[] na = new short[a.length + 1];
			System.arraycopy(a, 0, na, 0, a.length);
			na[a.length] = v;
			return na;
		}
		return a;
	}

	/**
	 * Needs loadMapData first, since the ids read here index tileOffsets. It should run after
	 * loadPictureIds if those ids are to be merged in.
	 */
	public final boolean loadVisibleTiles(String path, byte[] data) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			short picLen = in.readShort();
			this.visibleTileIds = new short[picLen];
			for(int i = 0; i < picLen; ++i) {
				this.visibleTileIds[i] = in.readShort();
			}
			if(this.pictureIds != null) {
				int sz = this.pictureIds.length;
				for(int i = 0; i < sz; ++i) {
					this.visibleTileIds = appendUnique(this.visibleTileIds, this.pictureIds[i]);
				}
			}
			// Replaces the tile ids with the sorted distinct image ids those tiles reference, so
			// from here on visibleTileIds holds image ids.
			this.rebuildVisibleList(this.visibleTileIds);
			short ts = (short)this.visibleTileIds.length;
			// Marks every image as pending so that loadStep starts from the first one.
			this.imagePending = new byte[ts];
			for(int i = 0; i < ts; ++i) {
				this.imagePending[i] = 1;
			}
			// Clears Painter's png cache and drops the old image arrays before new empty ones
			// replace them.
			clearPngCache();
			this.tileImages = null;
			this.imageSizes = null;
			this.tileImages = new Image[this.pictureCount];
			this.imageSizes = new byte[this.pictureCount * 2];
			this.loaded = true;
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stream layout: UTF version, short tile count, short picture count, int length, then that
	 * many bytes of tile library. Failures are printed and leave the fields read so far in place.
	 */
	public final void loadMapData(String path, byte[] data) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			this.formatVersion = in.readUTF();
			this.tileCount = in.readShort();
			this.tileOffsets = new int[this.tileCount];
			new StringBuffer().append("\u56fe\u7d20\u7684\u6570\u91cfpicLen========================================").append(this.tileCount).toString();
			this.headerSize = this.tileCount * 4;
			this.pictureCount = in.readShort();
			new StringBuffer().append("\u56fe\u7247\u7684\u6570\u91cfpicCount========================================").append(this.pictureCount).toString();
			this.tileImages = new Image[this.pictureCount];
			this.imageSizes = new byte[this.pictureCount * 2];
			this.rawData = new byte[in.readInt()];
			in.readFully(this.rawData);
			// Each record's 3-byte head becomes 8 bytes, and the offset table at the front is
			// rewritten to match.
			this.tileData = this.decodeTiles(this.rawData, this.headerSize, this.tileCount);
			int tos = this.tileOffsets.length;
			for (int i = 0; i < tos; ++i) {
				// Reads the rewritten offsets from the decoded bytes rather than the raw ones, so
				// they already include the growth of earlier records.
				this.tileOffsets[i] = readInt(this.tileData, i);
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The cells of the window: size, tile geometry, back colour, its blocks, then a word and a flag byte per cell.
	public final void loadScene(String path, byte[] data) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			// Each of these reads must match the stream order exactly, because nothing marks field
			// boundaries.
			this.mapWidth = in.readShort();
			this.mapHeight = in.readShort();
			this.tileWidth = in.readUnsignedByte();
			this.tileHeight = in.readUnsignedByte();
			this.elevationStep = in.readUnsignedByte();
			// Example: tileWidth 64 and mapHeight 100 give offsetX 3200.
			this.offsetX = this.tileWidth * this.mapHeight >> 1;
			this.mapInfo.backColor = in.readInt();
			// blockWindow consumes its own part of the stream between the back colour and the
			// cells.
			this.blockWindow.read(in);
			this.cells = new short[this.mapWidth][this.mapHeight];
			this.cellFlags = new byte[this.mapWidth][this.mapHeight];
			// Cells are stored column by column: all y for x 0, then all y for x 1.
			for (int x = 0; x < this.mapWidth; ++x) {
				for (int y = 0; y < this.mapHeight; ++y) {
					this.cells[x][y] = in.readShort();
				}
			}
			for (int x = 0; x < this.mapWidth; ++x) {
				// Then one run of mapHeight flag bytes per column.
				in.readFully(this.cellFlags[x]);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The objects standing on cells: the ground, blocking and top layers, 6 bytes an entry.
	public final void loadSceneExtra(String path, byte[] data) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			this.groundLayer = readEntries(in);
			this.objectEntries = readEntries(in);
			this.topLayer = readEntries(in);
			in.close();
			// The next draw sees these flags and marks the scroll buffer dirty, so the new objects
			// get painted.
			this.needsRefresh = true;
			this.sceneReady = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The count is a signed short of entries, each 6 bytes: x, y and a 32-bit word.
	 */
	private static byte[] readEntries(DataInputStream in) throws IOException {
		byte[] entries = new byte[in.readShort() * 6];
		in.readFully(entries);
		return entries;
	}

	// Puts the view back on the hero.
	public final void centerOnHero() {
		// Lifts the camera by the hero cell's height so that a raised hero stays in view.
		int highY = this.elevationStep * this.getCellHeight(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
		// Example: view 240x320, hero at (500, 400), height 2 and elevationStep 8. The camera
		// becomes (500-120, 400-180-16), which is (380, 204).
		this.setCamera(PacketHandler.getHero().x - (this.viewWidth >> 1), PacketHandler.getHero().y - ((this.viewHeight >> 1) + 20) - highY);
	}

	// A cell of the window as a cell of the whole map, -1 where no block is loaded.
	public final short toSceneCol(int col, int row) {
		int block = this.blockAt(col, row);
		// Example with blockColumns 3 and blockWidth 60: block 4 and col 65 give 4/3*60 + 65%60,
		// which is 65.
		return block < 0 ? -1 : (short)(block / this.mapInfo.blockColumns * this.mapInfo.blockWidth + col % this.mapInfo.blockWidth);
	}

	public final short toSceneRow(int col, int row) {
		int block = this.blockAt(col, row);
		// Same as toSceneCol but uses the remainder of the block index and blockHeight for the
		// row.
		return block < 0 ? -1 : (short)(block % this.mapInfo.blockColumns * this.mapInfo.blockHeight + row % this.mapInfo.blockHeight);
	}

	// The block of the whole map that holds a cell of the whole map.
	public final int blockIndex(int col, int row) {
		// Example with blocks of 60x60 and blockColumns 3: col 65 and row 130 give 1*3 + 2, which
		// is 5.
		return col / this.mapInfo.blockWidth * this.mapInfo.blockColumns + row / this.mapInfo.blockHeight;
	}

	// The zone effect of the object on the cell under a point: its slot, and its level (-1: none).
	public final int getEffectSlot(int x, int y) {
		int word = this.objectWordAt(this.tileCol(x, y), this.tileRow(x, y));
		// A cell without an object yields 0, the same as an object whose group bits are 0.
		return word == -1 ? 0 : getGroupBits(word);
	}

	public final int getEffectIndex(int x, int y) {
		int word = this.objectWordAt(this.tileCol(x, y), this.tileRow(x, y));
		// getLevelBits takes bits 22-27 of the object word.
		return word == -1 ? -1 : getLevelBits(word);
	}

	/**
	 * Returns the word of the first entry on the cell. Coordinates are unsigned bytes, so only
	 * cells 0-255 can match.
	 */
	private int objectWordAt(int x, int y) {
		for (int i = 0; i < this.objectEntries.length; i += 6) {
			if ((this.objectEntries[i] & 255) == x && (this.objectEntries[i + 1] & 255) == y) {
				return readObjectWord(this.objectEntries, i / 6);
			}
		}
		return -1;
	}

	private int blockAt(int col, int row) {
		// Index into the window is col / blockWidth * chunksPerRow + row / blockHeight; negative
		// values mean no block is loaded there.
		return this.blockWindow.values[col / this.mapInfo.blockWidth * this.mapInfo.chunksPerRow + row / this.mapInfo.blockHeight];
	}

	/**
	 * Big-endian 16-bit value at a byte position.
	 */
	private static short readShort(byte[] data, int pos) {
		return (short)(((data[pos] & 255) << 8) | (data[pos + 1] & 255));
	}

	// Expands each tile's 3-byte header into 8 bytes, so every tile grows by 5 bytes.
	private byte[] decodeTiles(byte[] src, int header, int count) {
		// offsets collects each record's new position, which is written into the table after all
		// records are copied.
		int[] offsets = new int[count];
		byte[] out = new byte[src.length + count * 5];
		byte[] head = new byte[8];

		for (int i = 0; i < count; ++i) {
			int start = readInt(src, i);
			int next = 0;
			if (i < count - 1) {
				next = readInt(src, i + 1);
			}

			// The 2-byte info word splits into kind (bit 0), flag (bit 1), spanA (bits 2-5) and
			// spanB (bits 6-9); the third byte is the count.
			short info = readShort(src, header + start);
			head[0] = (byte)((info & 0x1) >> 0);
			head[1] = (byte)((info & 0x2) >> 1);
			head[2] = (byte)((info & 0x3C) >> 2);
			head[3] = (byte)((info & 0x3C0) >> 6);
			head[4] = 0;
			head[5] = 0;
			head[6] = 0;
			head[7] = src[header + start + 2];
			// Each earlier record grew by 5 bytes, so record i moves by i*5. Example: old offsets
			// 0, 15, 40 become 0, 20, 50.
			offsets[i] = start + i * 5;
			System.arraycopy(head, 0, out, header + offsets[i], 8);
			// The body is copied only for a positive count. Its length is the gap to the next
			// record minus the 3 head bytes, or the rest of src for the last record.
			if (head[7] > 0) {
				if (i == count - 1) {
					System.arraycopy(src, header + start + 3, out, header + offsets[i] + 8, src.length - start - header - 3);
				} else {
					System.arraycopy(src, header + start + 3, out, header + offsets[i] + 8, next - start - 3);
				}
			}
		}

		// Writes the shifted offsets over the table at the front of out, in the same big-endian
		// layout readInt expects.
		for (int i = 0; i < count; ++i) {
			int pos = i * 4;
			byte[] bytes = toBytes(offsets[i]);

			for (int j = 0; j < 4; ++j) {
				out[pos + j] = bytes[j];
			}
		}

		return out;
	}

	private static byte[] toBytes(int value) {
		byte[] bytes = new byte[4];
		// The & 0xFF after each shift drops the sign bits that >> carries down from a negative
		// value.
		bytes[0] = (byte)(((value & 0xFF000000) >> 24) & 0xFF);
		bytes[1] = (byte)(((value & 0xFF0000) >> 16) & 0xFF);
		bytes[2] = (byte)(((value & 0xFF00) >> 8) & 0xFF);
		bytes[3] = (byte)((value & 0xFF) & 0xFF);
		return bytes;
	}

	/**
	 * index counts 4-byte words, not bytes: index 3 reads bytes 12 to 15.
	 */
	private static int readInt(byte[] data, int index) {
		return ((data[index * 4] & 0xFF) << 24) | ((data[index * 4 + 1] & 0xFF) << 16) | ((data[index * 4 + 2] & 0xFF) << 8) | (data[index * 4 + 3] & 0xFF);
	}

	/**
	 * Needs the tile's images loaded, since parts are looked up in tileImages and imageSizes by
	 * image id.
	 */
	private void drawTile(Graphics g, int tile, int x, int y, int frame, int flip) {
		int offset = this.tileOffsets[tile];
		byte kind = this.tileData[offset + this.headerSize];
		byte count = this.tileData[offset + this.headerSize + 7];
		int body = offset + this.headerSize + 8;
		if (kind == 0) {
			// plain tile: a list of 6-byte image parts
			for (int i = 0; i < count; ++i) {
				// Part layout: bytes 0-1 image id, byte 2 signed dx, bytes 3-4 signed dy, byte 5
				// flip flags. The caller's flip is XORed with the part's flags.
				int flags = flip ^ this.tileData[body + i * 6 + 5];
				int dx = this.tileData[body + i * 6 + 2];
				short dy = (short)((((this.tileData[body + i * 6 + 3] & 255) << 8)) | (this.tileData[body + i * 6 + 4] & 255));
				short imageId = (short)((((this.tileData[body + i * 6] & 255) << 8)) | (this.tileData[body + i * 6 + 1] & 255));
				Image image = this.tileImages[imageId];
				int width = this.imageSizes[imageId * 2] & 255;
				// Bit 0 mirrors horizontally, so the part is placed on the other side of the
				// anchor. Example: dx 5 and width 20 become dx -25.
				if ((flags & 1) != 0) {
					dx = -dx - width;
				}

				Painter.drawImage(g, image, x + dx, y + dy, flipTransforms[flags]);
			}

		} else {
			// animated tile: draw the child tile of the given frame
			if (frame < count) {
				// Animated tiles pick the child for this frame. The child is drawn with the same
				// frame number, and a frame at or past count draws nothing.
				int child = (short)((((this.tileData[body + frame * 2] & 255) << 8)) | (this.tileData[body + frame * 2 + 1] & 255));
				this.drawTile(g, child, x, y, frame, flip);
			}

		}
	}

	public final void draw(Graphics g) {
		// A new scene or a change in the block window forces the scroll buffer to repaint.
		if (this.needsRefresh || this.blockWindow.dirty) {
			this.camera.dirty = true;
			this.needsRefresh = false;
			this.blockWindow.dirty = false;
			new StringBuffer().append("\u7b2c\u4e8c\u5c42\u7684\u6570\u636e\u91cf\u662f\uff1a").append(groundLayer.length/6).toString();

		}

		int highY = this.elevationStep * this.getCellHeight(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);

		// Only in game state 4 does draw recentre the camera on the hero itself.
		if(GameCanvas.gameState == 4)
			setCamera(PacketHandler.getHero().x - (viewWidth >> 1),
					PacketHandler.getHero().y - ((viewHeight >> 1) + 20) - highY);
		// Extends the range downward by 15 height steps, because cells below the view can be
		// lifted into it; the height field is 4 bits.
		int bottomY = this.cameraY + this.elevationStep * 15;
		// The four bounds invert the projection at the view corners: minX from the top-left, maxX
		// from the bottom-right, minY from the top-right and maxY from the bottom-left. Example
		// with tile 64x32, offsetX 3200 and camera (3000, 0): minX = (0 + (-200)*32/64)/32, which
		// is -3, clamped to 0.
		int minX = (this.cameraY + (this.cameraX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int maxX = (bottomY + this.viewHeight + (this.cameraX + this.viewWidth - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int minY = (this.cameraY - (this.cameraX + this.viewWidth - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int maxY = (bottomY + this.viewHeight - (this.cameraX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		if (minX < 0) {
			minX = 0;
		}

		if (minY < 0) {
			minY = 0;
		}

		if (maxX > this.mapWidth) {
			maxX = this.mapWidth;
		}

		if (maxY > this.mapHeight) {
			maxY = this.mapHeight;
		}


		// The background first, then the layers in back-to-front order; changing the order changes
		// what covers what.
		this.camera.render(g);

		this.drawObjects(g, groundLayer, minX, minY, maxX, maxY);
		this.drawEffects(g, minX, minY, maxX, maxY);
		this.drawPath(g, PacketHandler.getHero().pathNodes);
		// drawCells also draws each visible actor standing on a marked cell inside the range.
		this.drawCells(g, minX, minY, maxX, maxY);
		// The hero is drawn here only when its cell lies on or beyond an edge of the range.
		if (PacketHandler.getHero().cellX <= minX || PacketHandler.getHero().cellX >= maxX || PacketHandler.getHero().cellY <= minY || PacketHandler.getHero().cellY >= maxY) {
			PacketHandler.getHero().draw(g);
		}

		this.drawObjects(g, topLayer, minX, minY, maxX, maxY);
		this.drawLabels(g, minX, minY, maxX, maxY);
		if (MapConfig.weatherType == 0) {
			GameUtil.drawRain(g);
			GameUtil.drawRings(g);
		} else if (MapConfig.weatherType == 1) {
			GameUtil.drawSnow(g);
		}

		// The mini map is skipped only in display mode 3 when viewSettings[3] is non-zero.
		if (GameCanvas.displayMode != 3) {
			this.drawMiniMap(g);
		} else if (GameCanvas.displayMode == 3 && PacketHandler.getCanvas().viewSettings[3] == 0) {
			this.drawMiniMap(g);
		}

		// Restores the full-screen clip, since drawMiniMap and the grid painter leave their own
		// clips set.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * A reduced draw: always recentres on the hero and paints only the background, object layers,
	 * path and raised cells.
	 */
	public final void renderBase(Graphics g) {
		if (this.needsRefresh || this.blockWindow.dirty) {
			this.camera.dirty = true;
			this.needsRefresh = false;
			this.blockWindow.dirty = false;
		}

		int highY = this.elevationStep * this.getCellHeight(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
		this.setCamera(PacketHandler.getHero().x - (this.viewWidth >> 1), PacketHandler.getHero().y - ((this.viewHeight >> 1) + 20) - highY);
		int bottomY = this.cameraY + this.elevationStep * 15;
		int minX = (this.cameraY + (this.cameraX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int maxX = (bottomY + this.viewHeight + (this.cameraX + this.viewWidth - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int minY = (this.cameraY - (this.cameraX + this.viewWidth - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int maxY = (bottomY + this.viewHeight - (this.cameraX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		if (minX < 0) {
			minX = 0;
		}

		if (minY < 0) {
			minY = 0;
		}

		if (maxX > this.mapWidth) {
			maxX = this.mapWidth;
		}

		if (maxY > this.mapHeight) {
			maxY = this.mapHeight;
		}

		this.camera.render(g);
		this.drawObjects(g, groundLayer, minX, minY, maxX, maxY);
		this.drawPath(g, PacketHandler.getHero().pathNodes);
		this.drawCells(g, minX, minY, maxX, maxY);
		this.drawObjects(g, topLayer, minX, minY, maxX, maxY);
	}

	/**
	 * Sets the marked bit on each actor's cell so that drawCells draws it; nothing here clears
	 * bits of cells actors have left.
	 */
	public final void syncNpcBlocks() {
		for(int i = 0; i < ActorManager.actors.size(); i++) {
			Actor n = (Actor) ActorManager.actors.elementAt(i);
			this.setMarked(n.cellX, n.cellY, true);
		}
	}

	public final void updateMiniMapCenter() {
		// Uses scale 1 and then halves, matching the halved positions drawSprites uses on the mini
		// map image.
		this.miniMapCenterX = this.toScreenX(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow,  1);
		this.miniMapCenterY = this.toScreenY(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow,  1);
		this.miniMapCenterX /= 2;
		this.miniMapCenterY /= 2;
	}

	/**
	 * Layout: a border at miniMapY, then the map panel 35 pixels lower, clipped 3 pixels inside
	 * its edge. Without miniMapImage nothing is drawn.
	 */
	private void drawMiniMap(Graphics g) {
		if (this.miniMapImage != null ) {
			// 绘制小地图边框
			Painter.drawBorder(g, this.miniMapX, this.miniMapY, miniMapWidth);
			Painter.mapCorner.drawIcon(g, this.miniMapX, this.miniMapY + 10, 0, Painter.ICON_A);
			Painter.mapCorner.drawIcon(g, this.miniMapX + miniMapWidth - 20, this.miniMapY + 10, 0, Painter.ICON_B);
			g.setClip(0, 0, this.viewWidth, this.viewHeight);
			// 绘制地图区域
			Painter.drawPanel(g, this.miniMapX, this.miniMapY + 35, miniMapWidth, miniMapHeight, 1);
			g.setClip(this.miniMapX + 3, this.miniMapY + 35 + 3, miniMapWidth - 6, miniMapHeight - 6);
			g.setColor(0);
			g.fillRect(this.miniMapX + 3, this.miniMapY + 35 + 3, miniMapWidth - 6, miniMapHeight - 6);

			// 绘制图像
			g.drawImage(this.miniMapImage, this.miniMapX - (this.miniMapCenterX - miniMapWidth / 2),
					this.miniMapY + 35 - (this.miniMapCenterY - miniMapHeight / 2), 0);

			// 绘制玩家点和其他精灵
			this.drawSprites(g, this.miniMapX - (this.miniMapCenterX - miniMapWidth / 2), this.miniMapY +  35 - (this.miniMapCenterY - miniMapHeight / 2), this.miniMapScale);

			// The arrow marks the hero at the panel centre; direction picks the icon, and values
			// outside 0-7 draw none.
			int arrowX = this.miniMapX + miniMapWidth / 2 - 4;
			int arrowY = this.miniMapY + 28 + miniMapHeight / 2 + 4;
			int direction = PacketHandler.getHero().direction;
			switch(direction) {
				case 0:
				case 4:
				case 5:
					Painter.mapArrow.drawIcon(g, arrowX, arrowY, 0, Painter.ICON_F);
					break;
				case 1:
				case 6:
				case 7:
					Painter.mapArrow.drawIcon(g, arrowX, arrowY, 0, Painter.ICON_E);
					break;
				case 2:
					Painter.mapArrow.drawIcon(g, arrowX, arrowY, 0, Painter.ICON_A);
					break;
				case 3:
					Painter.mapArrow.drawIcon(g, arrowX, arrowY, 0, Painter.ICON_D);
					break;
			}

			g.setClip(0, 0, this.viewWidth, this.viewHeight);

		}
	}

	/**
	 * Paints the background grid into a rectangle at (left, top) for the view origin (viewX,
	 * viewY). It fills with the back colour, then walks iso columns left to right. Only ground
	 * cells and flagged objects are drawn here; raised cells are left to drawCells.
	 */
	public final void drawCellGrid(Graphics g, int left, int top, int viewX, int viewY, int width, int height) {
		// Starts two cells further back along x so that tiles reaching up into the top edge are
		// included.
		int startA = (viewY + (viewX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight - 2;
		int startB = (viewY - (viewX - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;

		g.setColor(this.mapInfo.backColor);

		g.setClip(left, top, width, height);
		g.fillRect(left, top, width, height);
		// Screen position of cell (startA, startB) by the forward projection. Example with
		// tileWidth 64, offsetX 3200, startA 5 and startB 3: 64 + 3200 - 32, which is 3232.
		int startX = (this.tileWidth * (startA - startB) >> 1) + this.offsetX - (this.tileWidth >> 1);
		int startY = (this.tileHeight * (startA + startB)) >> 1;
		int screenX = left - (viewX - startX) + (this.tileWidth >> 1);
		int screenY = top - (viewY - startY) + this.tileHeight;

		// Two extra columns cover the partial tiles at both sides.
		int iterationsX = width / this.tileWidth + 3;

		for(int iX = 0; iX < iterationsX; ++iX) {
			boolean keepGoing = true;
			int row = 0;
			while(keepGoing) {
				// Each row of a column holds two cells, (A+row, B+row) and (A+row+1, B+row); the
				// second sits half a tile lower and right.
				for(int iY = 0; iY < 2; ++iY) {
					int cellXIter = startA + row + iY;
					int cellYIter = startB + row;
					// Cells before the map edge are skipped, but the column keeps going, since
					// later rows may enter the map.
					if (cellXIter < 0 || cellYIter < 0) {
						continue;
					}

					// Past the far edge no later row of this column can be inside, so the column
					// ends after this row.
					if (cellXIter >= this.mapWidth || cellYIter >= this.mapHeight) {
						keepGoing = false;
						continue;
					}

					int tileid = this.getTileId(cellXIter, cellYIter);

					if (this.isBlocked(cellXIter, cellYIter)) {
						int objectY = screenY + row * this.tileHeight + iY * (this.tileHeight >> 1) - this.getObjectHeight(cellXIter, cellYIter) * this.elevationStep;
						int objectX = screenX + iY * (this.tileWidth >> 1);
						int tileObjectId = this.getObjectId(cellXIter, cellYIter);
						byte flip = this.getObjectFlip(cellXIter, cellYIter);
						// An object is drawn only when its flag bit (bit 28 of its word) is 0.
						if (this.getObjectFlag(cellXIter, cellYIter) == 0) {
							this.drawTile(g, tileObjectId, objectX, objectY, 0, flip);
						}
					}

					if (tileid != 0) {
						int cellHeight = this.getCellHeight(cellXIter, cellYIter);
						int tileY = screenY + row * this.tileHeight + iY * (this.tileHeight >> 1) - cellHeight * this.elevationStep;
						if (this.isGround(cellXIter, cellYIter)) {
							this.drawTile(g, tileid, screenX + iY * (this.tileWidth >> 1), tileY, 0, this.getCellFlip(cellXIter, cellYIter));
						}


						// Ends the column once the second cell of a pair lies more than the area
						// height below its top.
						if (iY > 0 && tileY - screenY - this.tileHeight - 4 > height) {
							keepGoing = false;
							break;
						}
					}

				}

				++row;
			}

			// Moving one column right steps the start cell by (+1, -1), which keeps it on the same
			// screen row.
			screenX += this.tileWidth;
			++startA;
			--startB;
		}
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	public final boolean isFree(int x, int y, int cellX, int cellY) {
		// The pixel is turned into a cell with the same inverse projection as tileCol and tileRow.
		int targetX = (y + (x - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		int targetY = (y - (x - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight;
		return this.canStep(targetX, targetY, cellX, cellY);
	}

	/**
	 * The same cell is always allowed. Climbing more than 2 height units is refused; any drop is
	 * allowed if the target is walkable. Example: from height 2 to 5 is refused, from 6 to 1 is
	 * allowed.
	 */
	private boolean canStep(int cellX1, int cellY1, int cellX2, int cellY2) {
		if (cellX1 == cellX2 && cellY1 == cellY2) {
			return true;
		} else {
			return this.getCellHeight(cellX1, cellY1) - this.getCellHeight(cellX2, cellY2) > 2 ? false : this.isWalkable(cellX1, cellY1);
		}
	}

	/**
	 * Inverse projection, truncated toward zero. Example with tile 64x32 and offsetX 3200: point
	 * (3232, 64) gives col (64+16)/32, which is 2, and row (64-16)/32, which is 1.
	 */
	public final short tileCol(int x, int y) {
		return (short)((y + (x - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight);
	}

	public final short tileRow(int x, int y) {
		return (short)((y - (x - this.offsetX) * this.tileHeight / this.tileWidth) / this.tileHeight);
	}

	public final short findCellX(int x, int y) {
		// Uses fixed 60-cell chunks in a window three chunks wide. Example: scene (130, 70) is
		// chunk 2*3 + 1, which is 7; lookup turns it into a window block, or -1 when absent.
		int chunk = x / 60 * 3 + y / 60;
		short index = this.blockWindow.lookup(chunk);
		return (index == -1) ? -1 : (short)(index / this.mapInfo.chunksPerRow * 60 + x % 60);
	}


	public final short findCellY(int x, int y) {
		int chunk = x / 60 * 3 + y / 60;
		short index = this.blockWindow.lookup(chunk);
		return (index == -1) ? -1 : (short)(index % this.mapInfo.chunksPerRow * 60 + y % 60);
	}

	private int getCellFlip(int x, int y){
		// Cells outside the map read as flip 0, and the other accessors below likewise return 0 or
		// false out of range.
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			return cells[x][y] >> 10 & 0x3;
		else return 0;
	}

	private boolean isBlocked(int x, int y) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			if ((cellFlags[x][y] & 128) >> 7 == 1) return true;
			else return false;
		else return false;
	}

	public final boolean isWalkable(int x, int y) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			if ((cells[x][y] & 16384) >> 14 != 0) return true;
			else return false;
		else return false;
	}

	public final byte getCellHeight(int x, int y) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			return (byte)((cellFlags[x][y] & 15) >> 0);
		else return 0;
	}

	public final int getTileId(int x, int y){
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			return (cells[x][y] & 1023) >> 0;
		else return 0;
	}

	private int getCellFrame(int x, int y){
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			return (cells[x][y] & 12288) >> 12;
		else return 0;
	}

	private boolean isMarked(int x, int y){
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			if ((cellFlags[x][y] & 16) >> 4 != 0) return true;
			else return false;
		else return false;
	}

	public final void setMarked(int x, int y, boolean marked) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			cellFlags[x][y] = (byte)(cellFlags[x][y] & 239 | (marked ? 1 : 0) << 4);
	}

	private boolean isGround(int x,int y) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			if ((cells[x][y] & 32768) >> 15 != 0) return true;
			else return false;
		else return false;
	}

	private void setCellFrame(int x, int y, int frame) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			// Only two bits hold the frame, so values wrap into 0-3.
			if(frame > 3) frame = 0;
			if(frame < 0) frame = 3;
			cells[x][y] = (short)(cells[x][y] & ~0x3000 | frame << 12);
		}

	}

	/**
	 * Draws raised cells (ground bit clear) and actors for the range, with max bounds exclusive.
	 * It may call itself for a narrower strip when a tile spans several cells.
	 */
	private void drawCells(Graphics g, int minX, int minY, int maxX, int maxY) {
		boolean clampRows = true;
		// If no block of group 3 is loaded, rows above mapInfo.minRow are not drawn.
		int groupSize = this.blockWindow.groups[3].length;

		for(int i = 0; i < groupSize; ++i) {
			if (this.blockWindow.values[this.blockWindow.groups[3][i]] >= 0) {
				clampRows = false;
				break;
			}
		}

		if (clampRows && minY <= this.mapInfo.minRow) {
			minY = this.mapInfo.minRow;
		}

		for(int x = minX; x < maxX; ++x) {
			for(int y = minY; y < maxY; ++y) {
				int tile;
				// An empty cell looks at the cell below it. The column ends at the range's last
				// row, or when the tile below spans fewer than 2 cells on the axis its flip
				// selects. An empty cell below is skipped. Otherwise the cell carries on below
				// with tile 0.
				if ((tile = this.getTileId(x, y)) == 0) {
					int nextY;
					if ((nextY = y + 1) >= maxY) {
						break;
					}

					int below;
					if ((below = this.getTileId(x, nextY)) == 0) {
						continue;
					}

					int belowOffset = this.tileOffsets[below];
					int belowSpanA = this.tileData[belowOffset + this.headerSize + 2];
					byte belowSpanB = this.tileData[belowOffset + this.headerSize + 3];
					int belowFlip;
					if ((belowFlip = this.getCellFlip(x, nextY)) != 0 && belowFlip != 2) {
						if (belowSpanA < 2) {
							break;
						}
					} else if (belowSpanB < 2) {
						break;
					}
				}

				// Ground cells are painted by the grid into the background, so only raised cells
				// are drawn here.
				boolean raised = !this.isGround(x, y);
				int flip = this.getCellFlip(x, y);

				int offset = this.tileOffsets[tile];
				byte kind = this.tileData[offset + this.headerSize];
				byte frames = this.tileData[offset + this.headerSize + 7];
				byte spanA = this.tileData[offset + this.headerSize + 2];
				byte spanB = this.tileData[offset + this.headerSize + 3];
				if (raised) {
					int screenX = (this.tileWidth * (x - y) >> 1) + this.offsetX - this.cameraX;
					int screenY = (this.tileHeight * (x + y) >> 1) + this.tileHeight - this.cameraY;
					byte height = this.getCellHeight(x, y);
					int frame = 0;
					// Animated tiles advance one frame on each call and keep it in the cell's bits
					// 12-13. Example with 3 frames: 0, 1, 2, 0. More than 4 frames cannot be
					// stored.
					if (kind == 1) {
						// advance the animation frame of this cell
						frame = this.getCellFrame(x, y);

						if (++frame >= frames) {
							frame = 0;
						}
						this.setCellFrame(x, y, frame);
					}

					this.drawTile(g, tile, screenX, screenY - height * this.elevationStep, frame, flip);
				}

				// A marked cell draws every visible actor whose cell matches, so these actors are
				// layered among the raised tiles.
				if (this.isMarked(x, y)) {

					ActorManager.count();
					int count = ActorManager.count();
					for(int i = 0; i < count; ++i) {
						Actor actor;
						if ((actor = ActorManager.get(i)) != null && actor.visible && x == actor.cellX && y == actor.cellY) {
							actor.draw(g);
						}
					}
				}

				byte span;
				// A tile wider than one cell redraws the span-1 columns to its left from the next
				// row down. Example: span 3 at (10, 5) redraws columns 8 and 9 from row 6 to maxY.
				if (raised && (span = flip != 0 && flip != 2 ? spanB : spanA) > 1) {
					this.drawCells(g, x - span + 1, y + 1, x, maxY);
				}
			}
		}

	}

	/**
	 * Mini map projection: scale multiplies only the centring term. Example with sceneRows 100 and
	 * scale 1: cell (10, 4) gives 100 + 2*6/2, which is 106.
	 */
	public final int toScreenX(int cellX, int cellY, int scale) {
		int halfWidth = (this.isoSpanX * this.mapInfo.sceneRows * scale) >> 1;
		int offset = (this.isoSpanX * (cellX - cellY)) / 2;
		return offset + halfWidth;
	}

	public final int toScreenY(int cellX, int cellY, int scale) {
		// Example: cell (10, 4) gives (1*14 >> 1) * scale, which is 7 at scale 1.
		return ((this.isoSpanY * (cellX + cellY)) >> 1) * scale;
	}

	/**
	 * imageX and imageY are where the mini map image's origin sits on screen; positions are halved
	 * to match that image.
	 */
	private void drawSprites(Graphics g, int imageX, int imageY, int scale) {
		int sx = 0;
		int sy = 0;
		int screenX = 0;
		int screenY = 0;
		// Flips on each call, so markers pinned to the edge are shown every other frame.
		this.blinkPhase = !this.blinkPhase;
		int doorCount = this.mapInfo.doors.size();

		for(int i = 0; i < doorCount; ++i) {
			Door door = (Door)this.mapInfo.doors.elementAt(i);
			// Doors of these types are tested against half the panel size around the centre. Other
			// types are always drawn at their image position.
			if (door.type == 0 || door.type == 2 || door.type == 3 || door.type == 4) {
				int dx = door.pixelX - PacketHandler.getMap().miniMapCenterX;
				int dy = door.pixelY - PacketHandler.getMap().miniMapCenterY;
				if (Math.abs(dx) <= miniMapWidth >> 1 && Math.abs(dy) <= miniMapHeight >> 1) {
					sx = imageX + door.pixelX;
					sy = imageY + door.pixelY;
				} else {
					// outside the mini map: pin the marker to its edge
					if (dx <= -(miniMapWidth >> 1)) {
						sx = this.miniMapX + 2;
						sy = this.miniMapY + 35 + miniMapHeight / 2 + dy;
						if (sy <= this.miniMapY + 35) {
							sx += 4;
							sy += 4;
						} else if (sy >= this.miniMapY + 35 + miniMapHeight) {
							sx += 4;
							sy -= 4;
						}
					} else if (dx >= miniMapWidth >> 1) {
						sx = this.miniMapX + miniMapWidth - 6;
						sy = this.miniMapY + 35 + miniMapHeight / 2 + dy;
						if (sy <= this.miniMapY + 35) {
							sx -= 4;
							sy += 4;
						} else if (sy >= this.miniMapY + 35 + miniMapHeight) {
							sx -= 4;
							sy -= 4;
						}
					} else if (dy <= -(miniMapHeight >> 1)) {
						sx = this.miniMapX + miniMapWidth / 2 + dx;
						sy = this.miniMapY + 35 + 2;
						if (sx <= this.miniMapX) {
							sx += 4;
							sy += 4;
						} else if (sx >= this.miniMapX + miniMapWidth) {
							sx -= 4;
							sy += 4;
						}
					} else if (dy >= miniMapHeight >> 1) {
						sx = this.miniMapX + miniMapWidth / 2 + dx;
						sy = this.miniMapY + 35 + miniMapHeight - 6;
						if (sx <= this.miniMapX) {
							sx += 4;
							sy -= 4;
						} else if (sx >= this.miniMapX + miniMapWidth) {
							sx -= 4;
							sy -= 4;
						}
					}

					if (this.blinkPhase) {
						g.setColor(65280);
						g.drawArc(sx, sy, 2, 2, 0, 360);
					}
					continue;
				}
			} else {
				sx = imageX + door.pixelX;
				sy = imageY + door.pixelY;
			}

			// Type 6 doors are filled blue (255); other doors are filled green.
			if (door.type == 6) {
				g.setColor(255);
				g.fillArc(sx - 2, sy - 2, 8, 8, 0, 360);
			} else {
				g.setColor(65280);
				g.fillArc(sx - 2, sy - 2, 8, 8, 0, 360);
			}
		}

		int markerCount = this.mapInfo.taskNpcs.size();

		for(int i = 0; i < markerCount; ++i) {
			Door marker = (Door)this.mapInfo.taskNpcs.elementAt(i);
			screenX = this.toScreenX(marker.col, marker.row, scale);
			screenY = this.toScreenY(marker.col, marker.row, scale);
			int halfX = screenX / 2;
			int halfY = screenY / 2;
			int iconX = imageX + halfX - 4 + 3;
			int iconY = imageY + halfY - 12;
			// Types below 7 use icons from 338 up; higher types use type - 4.
			if (marker.type < 7) {
				GameCanvas.sharedPainter.drawIcon(g, 338 + marker.type - 1, iconX, iconY, 0);
			} else {
				GameCanvas.sharedPainter.drawIcon(g, marker.type - 4, iconX, iconY, 0);
			}
		}

		this.mapInfo.otherNpcs.size();
		int npcCount = PacketHandler.getHero().teamMembers.length;
		for(int i = 0; i < npcCount; ++i) {
			BuildingNode member = PacketHandler.getHero().teamMembers[i];
			// Team members are shown only when their note names the current map and is not
			// strings[65].
			if (member != null && member.note != null && !member.note.equals(GameUtil.strings[65]) && PacketHandler.getMap().mapInfo.name.equals(member.note)) {
				screenX = this.toScreenX(member.sceneCol, member.sceneRow, scale);
				screenY = this.toScreenY(member.sceneCol, member.sceneRow, scale);
				int halfX = screenX / 2;
				int halfY = screenY / 2;
				g.drawRegion(this.npcSprite, 0, 0, 8, 23, 0, halfX + imageX, halfY + imageY, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		for(int i = 0; i < ActorManager.actors.size(); ++i) {
			Actor actor = (Actor)ActorManager.actors.elementAt(i);
			// Actors with team 0 are BuildingNodes; those on a side other than the hero's get a
			// small red mark.
			if (actor.team == 0) {
				BuildingNode building = (BuildingNode)actor;
				screenX = this.toScreenX(building.sceneCol, building.sceneRow, scale);
				screenY = this.toScreenY(building.sceneCol, building.sceneRow, scale);
				int halfWidth = screenX / 2;
				int halfHeight = screenY / 2;
				if (building.side != PacketHandler.getHero().side) {
					g.setColor(16711680);
					g.drawLine(halfWidth + imageX + 1, halfHeight + imageY + 1, halfWidth + imageX + 2, halfHeight + imageY + 2);
					g.drawArc(halfWidth + imageX, halfHeight + imageY, 2, 2, 0, 360);
				}
			}
		}

	}

	/**
	 * Like drawObjects, but the lift comes from the cell's height rather than from an object word.
	 */
	public final void drawObjectLayer(Graphics g, int tile, int cellX, int cellY, int flip, int frame) {
		int screenX = (this.tileWidth * (cellX - cellY) >> 1) + this.offsetX - this.cameraX;
		int screenY = (this.tileHeight * (cellX + cellY) >> 1) + this.tileHeight - this.cameraY;
		int height = this.getCellHeight(cellX, cellY);
		int lift = height * this.elevationStep;
		this.drawTile(g, tile, screenX, screenY - lift, frame, flip);
	}

	/**
	 * An empty array gives 0 here and in maxOf.
	 */
	private static int minOf(int[] values) {
		if (values.length == 0) {
			return 0;
		} else {
			int min = values[0];

			for(int i = 0; i < values.length; ++i) {
				if (min > values[i]) {
					min = values[i];
				}
			}

			return min;
		}
	}

	private static int maxOf(int[] values) {
		if (values.length == 0) {
			return 0;
		} else {
			int max = values[0];

			for(int i = 0; i < values.length; ++i) {
				if (max < values[i]) {
					max = values[i];
				}
			}

			return max;
		}
	}

	/**
	 * For image-part tiles this is the extent from the leftmost dx to the rightmost dx plus width.
	 * Example: parts (dx -10, width 30) and (dx 5, width 40) give 45 - (-10), which is 55.
	 * Animated tiles take the widest child. Images not yet loaded count as width 0.
	 */
	public final int getSpanWidth(boolean flag, int tile) {
		int offset = this.tileOffsets[tile];
		int body = offset + this.headerSize + 8;
		byte count = this.tileData[offset + this.headerSize + 7];
		byte kind = this.tileData[offset + this.headerSize];
		if (kind == 0) {
			int[] lefts = new int[count];
			int[] rights = new int[count];

			for(int i = 0; i < count; ++i) {
				short imageId = (short)((((this.tileData[body + i * 6] & 255) << 8)) | ((this.tileData[body + i * 6 + 1] & 255)));

				lefts[i] = this.tileData[body + i * 6 + 2];
				int width = this.imageSizes[imageId * 2] & 255;
				rights[i] = (short)(lefts[i] + width);
			}

			return maxOf(rights) - minOf(lefts);
		} else {
			int[] widths = new int[count];

			for(int i = 0; i < count; ++i) {
				widths[i] = this.getSpanWidth(flag, (short)((((this.tileData[body + i * 2] & 255) << 8)) | ((this.tileData[body + i * 2 + 1] & 255))));
			}

			return maxOf(widths);
		}
	}

	/**
	 * Same scheme vertically, using the 16-bit dy and the stored heights.
	 */
	public final int getSpanHeight(boolean flag, int tile) {
		int offset = this.tileOffsets[tile];
		int body = offset + this.headerSize + 8;
		byte count = this.tileData[offset + this.headerSize + 7];
		byte kind = this.tileData[offset + this.headerSize];
		if (kind == 0) {
			int[] tops = new int[count];
			int[] bottoms = new int[count];

			for(int i = 0; i < count; ++i) {
				short imageId = (short)((((this.tileData[body + i * 6] & 255) << 8)) | (this.tileData[body + i * 6 + 1] & 255));

				tops[i] = (short)((((this.tileData[body + i * 6 + 3] & 255) << 8)) | (this.tileData[body + i * 6 + 4] & 255));
				int height = this.imageSizes[imageId * 2 + 1] & 255;
				bottoms[i] = (short)(tops[i] + height);
			}

			return maxOf(bottoms) - minOf(tops);
		} else {
			int[] heights = new int[count];

			for(int i = 0; i < count; ++i) {
				heights[i] = this.getSpanHeight(flag, (short)((((this.tileData[body + i * 2] & 255) << 8)) | (this.tileData[body + i * 2 + 1] & 255)));
			}

			return maxOf(heights);
		}
	}

	/**
	 * Loads every wanted image at once from files named p<id>.png. A failure is printed and
	 * skipped, and that image's slot stays as it was.
	 */
	public final void loadImages() {
		int count = this.visibleTileIds.length;

		for(int i = 0; i < count; ++i) {
			try {
				this.tileImages[this.visibleTileIds[i]] = Painter.loadPng("p"+this.visibleTileIds[i]+".png");
				this.imageSizes[this.visibleTileIds[i]*2] = (byte)this.tileImages[this.visibleTileIds[i]].getWidth();
				this.imageSizes[this.visibleTileIds[i]*2 + 1] = (byte)this.tileImages[this.visibleTileIds[i]].getHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		Painter.flushCache();
	}

	private static void clearPngCache() {
		Painter.clearCache("png");
	}

	/**
	 * Loads images in three calls for a progress display. Part 1 loads a third of what is left
	 * from the first pending image, part 2 half, part 3 the rest. Example with 30 pending: 0-9,
	 * then 10-19, then 20-29. Any other part value leaves end at -1 and loads nothing.
	 */
	public final void loadStep(int part) {
		int first = -1;
		int end = -1;
		int index = 0;
		int length = this.imagePending.length;

		// find the first image still waiting to be loaded
		while (index < length) {
			if (this.imagePending[index] == 0) {
				index++;
				continue;
			}
			first = index;
			if (part == 1) {
				end = index + (this.imagePending.length - index) / 3;
			} else if (part == 2) {
				end = index + (this.imagePending.length - index) / 2;
			} else if (part == 3) {
				end = this.imagePending.length;
			}

			if (end > this.imagePending.length) {
				end = this.imagePending.length;
			}
			break;
		}
		if (first != -1) {
			for(int i = first; i < end; ++i) {
				try {
					this.tileImages[this.visibleTileIds[i]] = Painter.loadPng("p"+this.visibleTileIds[i]+".png");
					// A missing file falls back to the image from addImage. If that is absent too,
					// getWidth throws and the entry stays pending.
					if(this.tileImages[this.visibleTileIds[i]] == null) this.tileImages[this.visibleTileIds[i]] = this.getImage(this.visibleTileIds[i]);
					this.imageSizes[this.visibleTileIds[i]*2] = (byte)this.tileImages[this.visibleTileIds[i]].getWidth();
					this.imageSizes[this.visibleTileIds[i]*2 + 1] = (byte)this.tileImages[this.visibleTileIds[i]].getHeight();

					this.imagePending[i] = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Part 3 marks everything loaded even when some images failed.
		if (part == 3) {
			Painter.flushCache();
			this.allLoaded = true;
		}

	}

	private void setCamera(int x, int y) {
		this.cameraX = x;
		this.cameraY = y;
		// camera is null while the constructor is still running, so the scroll buffer is only
		// moved once it exists.
		if (this.camera != null) {
			this.camera.scrollTo(this.cameraX, this.cameraY);
		}
	}

	/**
	 * Forward projection to the cell's centre; cellToScreenY adds half a tile for that. Example
	 * with tile 64x32 and offsetX 3200: cell (2, 1) is at (3232, 64).
	 */
	public final int cellToScreenX(int cellX, int cellY) {
		return (this.tileWidth * (cellX - cellY) >> 1) + this.offsetX;
	}

	public final int cellToScreenY(int cellX, int cellY) {
		return (this.tileHeight * (cellX + cellY) >> 1) + (this.tileHeight >> 1);
	}

	/**
	 * 1 for image-part tiles, the frame count for animated ones.
	 */
	public final int getPartCount(int tile) {
		int count = 1;
		int offset = this.tileOffsets[tile];
		if (this.tileData[offset + this.headerSize] != 0) {
			count = this.tileData[offset + this.headerSize + 7];
		}

		return count;
	}

	/**
	 * Sends the type, plus, for this one type, the format version and the ids given through
	 * addImage. The writer is finished after the send.
	 */
	public final void requestSave(int type)	{
		DataReader writer;
		(writer = new DataReader()).writeInt(type);
		switch(type){
			case 0x2000030:
				writer.writeString(formatVersion);
				int sz = loadedImages.size();
				writer.writeInt(sz);
				for(int i = 0; i < sz; i++) {
					writer.writeShort(((TileImage)loadedImages.elementAt(i)).id);
				}
				break;
			default:
				break;
		}

		PacketHandler.send(writer.toByteArray());
		writer.finish();
	}


	// Each object entry is 6 bytes: cell x, cell y and a packed 32-bit word.
	private static int readObjectWord(byte[] entries, int index) {
		return ((entries[index * 6 + 2] & 255) << 24) | ((entries[index * 6 + 3] & 255) << 16) | ((entries[index * 6 + 4] & 255) << 8) | (entries[index * 6 + 5] & 255);
	}

	/**
	 * Object word bits: 0-9 tile, 10-11 flip, 12-15 height, 16-21 group, 22-27 level, 28 flag.
	 */
	private static int getTileBits(int word) {
		return (word & 1023) >> 0;
	}

	private static int getFlipBits(int word) {
		return (word & 3072) >> 10;
	}

	private static int getHeightBits(int word) {
		return (word & 0xF000) >> 12;
	}

	public static int getGroupBits(int word) {
		return (word >> 16) & 63;
	}

	public static int getLevelBits(int word) {
		return (word >> 22) & 63;
	}

	private static int getFlagBit(int word) {
		return (word & 268435456) >> 28;
	}

	/**
	 * Unlike drawCells, both bounds are inclusive here. The lift comes from the height bits of the
	 * object word.
	 */
	private void drawObjects(Graphics g, byte[] entries, int minX, int minY, int maxX, int maxY) {
		for(int i = 0; i < entries.length; i += 6) {
			int cellX = entries[i] & 255;
			int cellY = entries[i + 1] & 255;
			if (cellX >= minX && cellX <= maxX && cellY >= minY && cellY <= maxY) {
				int word = readObjectWord(entries, i / 6);
				int tile = getTileBits(word);
				int flip = getFlipBits(word);
				int screenX = (this.tileWidth * (cellX - cellY) >> 1) + this.offsetX - this.cameraX;
				int screenY = (this.tileHeight * (cellX + cellY) >> 1) + this.tileHeight - this.cameraY - getHeightBits(word) * this.elevationStep;
				this.drawTile(g, tile, screenX, screenY, 0, flip);
			}
		}
	}

	/**
	 * Skips types 6, 2 and 5 and draws tile 426 at the cell. The frame cycles 0-3 and advances
	 * only while the effect is in range.
	 */
	private void drawEffects(Graphics g, int minX, int minY, int maxX, int maxY) {
		int count = this.effects.size();

		for(int i = 0; i < count; ++i) {
			Door effect;
			if ((effect = (Door)this.effects.elementAt(i)).type != 6 && effect.type != 2 && effect.type != 5) {
				short cellX = effect.col;
				short cellY = effect.row;
				if (cellX >= minX && cellX <= maxX && cellY >= minY && cellY <= maxY) {
					byte height = this.getCellHeight(cellX, cellY);
					int screenX = (this.tileWidth * (cellX - cellY) >> 1) + this.offsetX - cameraX;
					int screenY = (this.tileHeight * (cellX + cellY) >> 1) + this.tileHeight - cameraY - height * this.elevationStep;
					drawTile(g, 426, screenX, screenY, effect.frame, 0);
					++effect.frame;
					if (effect.frame > 3) {
						effect.frame = 0;
					}
				}
			}
		}

	}

	/**
	 * Each name is centred horizontally, 100 pixels above the cell's lifted position.
	 */
	private void drawLabels(Graphics g, int minX, int minY, int maxX, int maxY) {
		int count = this.effects.size();

		for(int i = 0; i < count; ++i) {
			Door effect;
			if ((effect = (Door)this.effects.elementAt(i)).type != 6 && effect.type != 2 && effect.type != 5) {
				short cellX = effect.col;
				short cellY = effect.row;
				if (cellX >= minX && cellX <= maxX && cellY >= minY && cellY <= maxY) {
					byte height = this.getCellHeight(cellX, cellY);
					int x = (this.tileWidth * (cellX - cellY) >> 1) + this.offsetX - cameraX;
					int y = (this.tileHeight * (cellX + cellY) >> 1) + this.tileHeight - this.cameraY;
					int textWidth = GameScreen.font.stringWidth(effect.name);
					Painter.drawText(g, effect.name, x - (textWidth >> 1), y - height * this.elevationStep - 100, 16777215, 255, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

	}

	/**
	 * Collects image ids over every frame of each tile, then sorts them ascending with an O(n^2)
	 * exchange sort.
	 */
	private void rebuildVisibleList(short[] ids) {
		this.visitedIds.removeAllElements();

		for(int i = 0, n = ids.length; i < n; ++i) {
			int id = ids[i];
			int offset = this.tileOffsets[id];
			byte frames = this.tileData[offset + this.headerSize + 7];
			for(int frame = 0; frame < frames; ++frame) {
				this.collectTiles(id, frame);
			}
		}
		this.visibleTileIds = new short[this.visitedIds.size()];

		for(int i = 0, n = this.visibleTileIds.length; i < n; ++i) {
			Integer vid = ((Integer)this.visitedIds.elementAt(i));
			this.visibleTileIds[i] = (short)(vid.intValue());
		}

		for(int i = 0, last = this.visibleTileIds.length - 1; i < last; ++i) {
			for(int j = i + 1; j < this.visibleTileIds.length; ++j) {
				if (this.visibleTileIds[i] > this.visibleTileIds[j]) {
					short swap = this.visibleTileIds[i];
					this.visibleTileIds[i] = this.visibleTileIds[j];
					this.visibleTileIds[j] = swap;
				}
			}
		}

	}

	/**
	 * Follows an animated tile into its child for this frame, down to image parts.
	 */
	private void collectTiles(int tile, int frame) {
		int offset = this.tileOffsets[tile];
		byte kind = this.tileData[offset + this.headerSize];
		byte count = this.tileData[offset + this.headerSize + 7];
		int body = offset + this.headerSize + 8;
		if (kind == 0) {
			for(int i = 0; i < count; ++i) {
				short imageId = (short)((((this.tileData[body + i * 6] & 255) << 8)) | (this.tileData[body + i * 6 + 1] & 255));
				this.addVisibleId(imageId);
			}

		} else {

			if (frame < count) {
				short child = (short)((((this.tileData[body + frame * 2] & 255) << 8)) | (this.tileData[body + frame * 2 + 1] & 255));
				this.collectTiles(child, frame);
			}

		}
	}

	/**
	 * A linear scan keeps visitedIds free of duplicates.
	 */
	private void addVisibleId(int id) {
		boolean add = true;

		for(int i = 0; i < this.visitedIds.size(); ++i) {
			if (id == ((Integer)this.visitedIds.elementAt(i)).intValue()) {
				add = false;
				break;
			}
		}

		if (add) {
			this.visitedIds.addElement(new Integer(id));
		}

	}

	// A* search over the cell grid, limited to 500 expansions.
	public final Vector findPath(byte retarget, int startX, int startY, int goalX, int goalY) {
		Vector openNodes = new Vector();
		Vector closed = new Vector();
		Vector reached = new Vector();
		// A cell index is x * mapHeight + y, so neighbours differ by 1 in y and by mapHeight in x.
		int startIndex = startX * this.mapHeight + startY;
		int goalIndex = goalX * this.mapHeight + goalY;
		openNodes.addElement(new PathNode(startIndex, 0, 0));
		int steps = 0;
		boolean found = false;

		while(true) {
			// The search stops when the open list is empty or the step count passes 500. The node
			// popped is always the one with the lowest total.
			if (openNodes.size() != 0 && steps++ <= 500) {
				PathNode current = (PathNode)openNodes.elementAt(0);
				openNodes.removeElement(current);
				closed.addElement(current);
				if (current.index != goalIndex) {
					// dx changes the index by 1 (the y axis) and dy by mapHeight (the x axis). dir
					// 5 is the node itself, which is already closed.
					for(int dir = 1; dir <= 9; ++dir) {
						int dx = ((dir - 1) % 3) - 1;
						int dy = ((dir - 1) / 3) - 1;
						int next = current.index + this.mapHeight * dy + dx;
						int fromX = current.index / this.mapHeight;
						int fromY = current.index % this.mapHeight;
						int toX = next / this.mapHeight;
						int toY = next % this.mapHeight;
						// The toY - fromY check rejects moves that wrap across a column. Example
						// with mapHeight 50: index 49 plus 1 is cell (1, 0), whose y difference is
						// -49, not 1.
						if (next >= 0 && next < this.mapHeight * this.mapWidth && toY - fromY == dx && this.canStep(toX, toY, fromX, fromY) && findNodeById(closed, next) == null) {
							PathNode known;
							if ((known = findNode(openNodes, next)) == null) {
								int nextY = next % this.mapHeight;
								int nextX = next / this.mapHeight;
								int goalCellY = goalIndex % this.mapHeight;
								int goalCellX = goalIndex / this.mapHeight;
								// Manhattan distance times 10. Example: next (3, 4) and goal (6,
								// 8) give 70.
								int heuristic = (Math.abs(goalCellY - nextY) + Math.abs(goalCellX - nextX)) * 10;
								PathNode node;
								// Straight steps cost 10 and diagonal steps 14.
								if (Math.abs(dx) == Math.abs(dy)) {
									node = new PathNode(next, current.cost + 14, heuristic);
								} else {
									node = new PathNode(next, current.cost + 10, heuristic);
								}

								node.parent = current;
								insertNode(openNodes, node);
							} else {
								int cost;
								int delta;
								// A node already open gets a cheaper parent when the move from
								// current costs less; its place in the sorted list is not updated.
								if ((delta = known.index - current.index) == -this.mapHeight - 1 || delta == -this.mapHeight + 1 || delta == this.mapHeight - 1 || delta == this.mapHeight + 1) {
									cost = current.cost + 14;
								} else {
									cost = current.cost + 10;
								}

								if (known.cost > cost) {
									known.parent = current;
									known.cost = (short)cost;
									known.total = (short)(known.cost + known.heuristic);
								}
							}
						}
					}
					continue;
				}

				found = true;
			}
			if (found) {
				// The goal is the last node closed. The path is listed from the goal back toward
				// the start, without the start itself.
				PathNode last = (PathNode)closed.elementAt(closed.size() - 1);
				reached.addElement(last);
				for(PathNode node = last.parent; node != null && node.index != startIndex; node = node.parent) {
					reached.addElement(node);
				}

			} else {
				// On failure the result is empty. With retarget 1 and the hero standing still, it
				// stores the hero's cell and sends a command.
				if (retarget != 0) {
					if (retarget == 1 && !PacketHandler.getHero().moving) {
						PacketHandler.getHero().pendingCellX = PacketHandler.getMap().findCellX(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow);
						PacketHandler.getHero().pendingCellY = PacketHandler.getMap().findCellY(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow);
						PacketHandler.getHero().sendCommand(50331657, null);
					}
				}
			}

			return reached;
		}
	}

	// Finds the cell under a screen point, walking down one tile row per step to account for cell heights.
	public final int pickCell(int x, int y) {
		// Each step probes one tile row lower, because a cell lifted by its height shows up higher
		// than its flat position.
		for(int step = 0; step < 16; ++step) {
			int offsetY = y + step * this.tileHeight;
			short cellX = this.tileCol(x, offsetY);
			short cellY = this.tileRow(x, offsetY);
			int lift = this.elevationStep * this.getCellHeight(cellX, cellY);
			int cellHalfW = this.tileWidth >> 1;
			int cellHalfH = this.tileHeight >> 1;
			int[][] upper = new int[3][2];
			int[][] lower = new int[3][2];
			// The lifted diamond is split into an upper triangle (top, left, right corners) and a
			// lower one (left, right, bottom).
			upper[0][0] = cellHalfW * (cellX - cellY) + this.offsetX;
			upper[0][1] = cellHalfH * (cellX + cellY) - lift - cellHalfH;
			lower[0][0] = upper[1][0] = upper[0][0] - cellHalfW;
			lower[0][1] = upper[1][1] = upper[0][1] + cellHalfH;
			lower[1][0] = upper[2][0] = upper[0][0] + cellHalfW;
			lower[1][1] = upper[2][1] = upper[0][1] + cellHalfH;
			lower[2][0] = upper[0][0];
			lower[2][1] = upper[0][1] + this.tileHeight;
			this.triangleErrors[step * 2] = triangleError(x, y, upper);
			this.triangleErrors[step * 2 + 1] = triangleError(x, y, lower);
			// Packs the cell as x << 16 | y. Example: (5, 7) gives 327687.
			this.cellKeys[step] = cellX << 16 | cellY;
			if (this.triangleErrors[step * 2] == 0 || this.triangleErrors[step * 2 + 1] == 0) {
				return this.cellKeys[step];
			}
		}

		return this.bestCellKey();
	}

	/**
	 * When no triangle held the point, this returns the candidate whose triangle error is smallest
	 * over all 32.
	 */
	private int bestCellKey() {
		int best = 0;
		int bestScore = 1000000;

		for(int i = 0; i < 32; ++i) {
			if (this.triangleErrors[i] < bestScore) {
				bestScore = this.triangleErrors[i];
				best = i;
			}
		}

		return this.cellKeys[best / 2];
	}

	// Zero when the point lies inside the triangle, positive otherwise.
	private static int triangleError(int x, int y, int[][] triangle) {
		int area = Math.abs((triangle[0][0] - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
		int parts = Math.abs((x - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (y - triangle[2][1]) * (triangle[1][0] - triangle[2][0])) + Math.abs((triangle[0][0] - triangle[2][0]) * (y - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (x - triangle[2][0])) + Math.abs((triangle[0][0] - x) * (triangle[1][1] - y) - (triangle[0][1] - y) * (triangle[1][0] - x));
		return parts - area;
	}

	private void drawPath(Graphics g, Vector v) {
		int count;
		if (this.showWaypoints && (count = v.size()) > 0) {
			for(int i = 0; i < count; ++i) {
				// Only every second node gets an arrow. The arrow frame changes every 2 frames,
				// each frame with its own offset.
				if (i % 2 == 0) {
					PathNode node = (PathNode)v.elementAt(i);
					int cellY = node.index % this.mapHeight;
					int cellX = node.index / this.mapHeight;
					int arrowFrame = GameScreen.frameCount / 2 % 2;
					int arrowOffsetX;
					int arrowOffsetY;
					if (arrowFrame == 0) {
						arrowOffsetX = 11;
						arrowOffsetY = 6;
					} else {
						arrowOffsetX = 8;
						arrowOffsetY = 4;
					}

					Painter.arrowFrames[arrowFrame].drawArrow(g,
							this.cellToScreenX(cellX, cellY) - this.cameraX - arrowOffsetX,
							this.cellToScreenY(cellX, cellY) - this.cameraY - this.getCellHeight(cellX, cellY) * this.elevationStep - arrowOffsetY,
							0, 0);
				}
			}

		}
	}

	// Keeps the open list sorted by total cost.
	private static void insertNode(Vector nodes, PathNode newNode) {
		// Equal totals go right, so a new node is placed after nodes with the same total.
		int low = 0;
		int high = nodes.size() - 1;

		while (low <= high) {
			int mid = low + high >> 1;
			PathNode node = (PathNode)nodes.elementAt(mid);
			if (newNode.total < node.total) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}

		nodes.insertElementAt(newNode, low);
	}

	/**
	 * Linear search by cell index; findNodeById does the same over the closed list.
	 */
	private static PathNode findNode(Vector nodes, int index) {
		int size = nodes.size();
		for(int i = 0; i < size; ++i) {
			PathNode node;
			if ((node = (PathNode)nodes.elementAt(i)).index == index) {
				return node;
			}
		}
		return null;
	}

	private static PathNode findNodeById(Vector nodes, int index) {
		int size = nodes.size();
		for(int i = 0; i < size; ++i) {
			PathNode node;
			if ((node = (PathNode)nodes.elementAt(i)).index == index) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Returns the tile of the first object entry on the cell, or 0 when none. Entries outside the
	 * map are ignored; the three getters below work the same way.
	 */
	private short getObjectId(int x, int y) {
		short result = 0;
		if (this.objectEntries != null) {
			for(int i = 0; i < this.objectEntries.length; i += 6) {
				int entryX = this.objectEntries[i] & 255;
				int entryY = this.objectEntries[i + 1] & 255;
				if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
					int word = readObjectWord(this.objectEntries, i / 6);
					if (entryX == x && entryY == y) {
						return (short)getTileBits(word);
					}
				}
			}
		}

		return result;
	}

	private byte getObjectFlag(int x, int y) {
		byte result = 0;
		if (this.objectEntries != null) {
			for(int i = 0; i < this.objectEntries.length; i += 6) {
				int entryX = this.objectEntries[i] & 255;
				int entryY = this.objectEntries[i + 1] & 255;
				if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
					int word = readObjectWord(this.objectEntries, i / 6);
					if (entryX == x && entryY == y) {
						return (byte)getFlagBit(word);
					}
				}
			}
		}

		return result;
	}

	private byte getObjectFlip(int x, int y) {
		byte result = 0;
		if (this.objectEntries != null) {
			for(int i = 0; i < this.objectEntries.length; i += 6) {
				int entryX = this.objectEntries[i] & 255;
				int entryY = this.objectEntries[i + 1] & 255;
				if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
					int word = readObjectWord(this.objectEntries, i / 6);
					if (entryX == x && entryY == y) {
						return (byte)getFlipBits(word);
					}
				}
			}
		}

		return result;
	}

	private byte getObjectHeight(int x, int y) {
		byte result = 0;
		if (this.objectEntries != null) {
			for(int i = 0; i < this.objectEntries.length; i += 6) {
				int entryX = this.objectEntries[i] & 255;
				int entryY = this.objectEntries[i + 1] & 255;
				if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
					int word = readObjectWord(this.objectEntries, i / 6);
					if (entryX == x && entryY == y) {
						return (byte)getHeightBits(word);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Always returns a new array one longer with val at the end.
	 */
	private static short[] appendShort(short[] src, short val) {
		short[] result = null;
		if (src.length == 0) {
			result = new short[1];
			result[0] = val;
		} else {
			result = new short[src.length + 1];
			System.arraycopy(src, 0, result, 0, src.length);
			result[src.length] = val;
		}
		return result;
	}

}
