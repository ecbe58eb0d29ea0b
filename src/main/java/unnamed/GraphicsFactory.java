/*
 * Wraps a Graphics context in a new WrappedGraphics on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicsFactory {
     public static WrappedGraphics wrap(final Graphics g) {
          return new WrappedGraphics(g);
     }
}
