package unnamed;

// A named point of a map: a door (flag 0), a task NPC (flag 1), another NPC (flag 2); -1 is the player.
public final class Door {
	public String name;
	public short col;
	public short row;
	public byte flag;
	public byte type;
	public short pixelX;
	public short pixelY;
	public byte frame;

	public Door(String name, int col, int row, byte flag, byte type) {
		this.name = name;
		this.col = (short)col;
		this.row = (short)row;
		this.flag = flag;
		this.type = type;
	}
}
