package unnamed;

// The weather of the current map, as the enter-map packet sends it.
public final class MapConfig {
	public static byte weatherType; // 0 rain, 1 snow, other: clear
	public static byte weatherLevel;
}
