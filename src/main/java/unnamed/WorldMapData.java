package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// The world map: every map's id, name, type (0, 1, 2) and place on the world picture; the selected one.
public final class WorldMapData {
	public int count;
	public String[] mapIds = new String[0];
	public String[] mapNames = new String[0];
	public byte[] mapTypes = new byte[0];
	public short[][] positions = new short[0][2];
	public int selectedIndex;

	public WorldMapData() {
		this.load(null, "/worldRes/world.dat");
	}

	/**
	 * Reads from the resource at path when path is set, else from data. Layout: a short count,
	 * then per map its id and name (UTF), a type byte, and x and y shorts.
	 */
	public final void load(byte[] data, String path) {
		try {
			DataInputStream in = null;
			if(path != null) in = new DataInputStream(Painter.openResource(path));
			else in = new DataInputStream(new ByteArrayInputStream(data));
			int n = in.readShort();
			this.mapIds = new String[n];
			this.mapNames = new String[n];
			this.mapTypes = new byte[n];
			this.positions = new short[n][2];
			for(int i = 0; i < n; ++i) {
				this.mapIds[i] = in.readUTF();
				this.mapNames[i] = in.readUTF();
				this.mapTypes[i] = in.readByte();
				this.positions[i][0] = in.readShort();
				this.positions[i][1] = in.readShort();
			}
			// count is set only once every map has been read.
			this.count = n;
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the read failed, so the selection is always reset.
		this.refresh();
	}

	// Selects the map the hero is on.
	public final void refresh() {
		// Index 0 stays selected when the hero has no map or no id matches.
		this.selectedIndex = 0;
		if (PacketHandler.getMap() == null) return;
		for(int i = 0; i < this.count; ++i) {
			if (this.mapIds[i].equals(PacketHandler.getMap().mapInfo.id)) {
				this.selectedIndex = i;
				return;
			}
		}
	}

	// A touch selects the map within 10 pixels of it; a second touch on it asks the server for that map's view.
	public final void handlePointer(int x, int y) {
		for(int i = 0; i < this.count; ++i) {
			// Both axes within 10 give a 21 by 21 square around each point. Where squares overlap,
			// the earlier map in the file wins.
			if (Math.abs(this.positions[i][0] - x) <= 10 && Math.abs(this.positions[i][1] - y) <= 10) {
				if (i == this.selectedIndex) {
					DataReader writer = new DataReader();
					writer.writeInt(33554438);
					writer.writeString(this.mapIds[i]);
					PacketHandler.send(writer.toByteArray());
					writer.finish();
				}
				// A first touch only moves the selection and sends nothing.
				this.selectedIndex = i;
				return;
			}
		}
	}
}
