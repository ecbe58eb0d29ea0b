package unnamed;

/** Held by the MIDlet for its lifetime; the game itself runs in GameCanvas. */
public class Core {
}
