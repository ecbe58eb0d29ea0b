package unnamed;

// One cell of the A* search: index = cellX * mapHeight + cellY.
public final class PathNode {
	public int index;
	public short cost;
	public short heuristic;
	public short total;
	public PathNode parent;

	public PathNode(int index, int cost, int heuristic) {
		this.index = index;
		this.cost = (short)cost;
		this.heuristic = (short)heuristic;
		this.total = (short)(cost + heuristic);
	}
}
