/*
 * Keeps a screen-sized off-screen image of the map that acts as a ring in both axes, so that
 * scrolling repaints only the strips that come into view. scrollTo either repaints everything from
 * the map, or for small steps repaints the exposed horizontal and vertical strips through
 * drawRegion. It cuts those strips where they cross the buffer's wrap seam and advances offsetX
 * and offsetY. render then copies the image to the screen in four clipped pieces, so the buffer
 * pixel at the offsets lands at the screen's top-left. The offsets, origin and last position are
 * shared state that scrollTo keeps consistent for render and drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Off-screen buffer used as a wrapping ring: scrolling only redraws the newly exposed strips.
public final class ScrollBuffer {

   // Draws the buffer as four quadrants split at the current wrap offsets.
   public final void render(Graphics graphics) {
      // Buffer column offsetX holds the view's left edge. For example, with width 240 and offsetX
      // 60, restX is 180: buffer columns 60..239 go to screen 0..179 and columns 0..59 go to
      // screen 180..239.
      int wrapX = this.offsetX;
      int restX = this.bufferWidth - wrapX;
      int wrapY = this.offsetY;
      int restY = this.bufferHeight - wrapY;
      // The first call puts the buffer part before both offsets at the screen's bottom-right, and
      // the last call puts the part after both offsets at the top-left.
      this.drawImageClipped(graphics, this.buffer, restX, restY, restX, restY, wrapX, wrapY);
      this.drawImageClipped(graphics, this.buffer, 0, restY, -wrapX, restY, restX, wrapY);
      this.drawImageClipped(graphics, this.buffer, restX, 0, restX, -wrapY, wrapX, restY);
      this.drawImageClipped(graphics, this.buffer, 0, 0, -wrapX, -wrapY, restX, restY);
   }

   public GameMap map;
   public Image buffer;
   public Graphics bufferGraphics;
   public int bufferWidth;
   public int bufferHeight;
   /**
    * World coordinate drawn in buffer column 0 (originX) or row 0 (originY). It moves to the
    * current position whenever the matching offset returns to 0, so offsetX stays equal to (lastX
    * - originX) mod bufferWidth.
    */
   public int originX;
   public int originY;
   /**
    * Buffer column and row holding the world point lastX, lastY, which render places at the
    * screen's top-left.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Position given to the previous scrollTo, used to measure each move.
    */
   public int lastX;
   public int lastY;
   /**
    * Forces the next scrollTo to repaint the whole buffer; it is cleared after that repaint.
    */
   public boolean dirty;

   // Redraws the world rectangle (left, top)-(right, bottom) into its wrapped place in the buffer.
   private void drawRegion(int left, int top, int right, int bottom) {
      // Adding the buffer size before the modulo keeps the result non-negative for left down to
      // originX - bufferWidth. For example, width 240, originX 100 and left 350 give
      // (350-100+240)%240 = 10.
      int bufferX = (left - this.originX + this.bufferWidth) % this.bufferWidth;
      int bufferY = (top - this.originY + this.bufferHeight) % this.bufferHeight;
      // Taking the modulo by size plus one leaves a full-size span whole (240 % 241 = 240). A zero
      // span stays 0 and is skipped below.
      int width = (right - left) % (this.bufferWidth + 1);
      int height = (bottom - top) % (this.bufferHeight + 1);
      if(width != 0 && height != 0) {
         this.map.drawCellGrid(this.bufferGraphics, bufferX, bufferY, left, top, width, height);
      }

   }

   public final void scrollTo(int x, int y) {
      // A move larger than the buffer cannot be covered by strips. A large jump, or the dirty
      // flag, falls back to a full repaint with the ring unrotated: offsets are 0 and the origin
      // is the new position.
      if(this.dirty || Math.abs(x - this.lastX) > this.bufferWidth || Math.abs(y - this.lastY) > this.bufferHeight) {
         this.offsetX = 0;
         this.offsetY = 0;
         this.originX = x;
         this.originY = y;
         this.map.drawCellGrid(this.bufferGraphics, 0, 0, x, y, this.bufferWidth, this.bufferHeight);
         this.dirty = false;
         // syncNpcBlocks runs only on this full-repaint path, not on incremental scrolls.
         this.map.syncNpcBlocks();
      } else {
         // Horizontal strip exposed by vertical movement.
         int left = x;
         int right = x + this.bufferWidth;
         // Moving down exposes world rows from lastY+H up to y+H; moving up exposes rows from y up
         // to lastY. With no vertical move, top equals bottom and the strip is skipped.
         int top = y > this.lastY ? this.lastY + this.bufferHeight : y;
         int bottom = y > this.lastY ? y + this.bufferHeight : this.lastY;
         // First world column from left that lands in buffer column 0, so each strip is drawn as a
         // part before the seam and a part after it. For example, originX 0, width 240 and left
         // 100 give 100+140 = 240; when left sits on the seam, the first part has zero width.
         int splitX = left + (this.bufferWidth - (left - this.originX) % this.bufferWidth) % this.bufferWidth;
         int splitY = 0;
         int wrapY = this.lastY;
         boolean wrappedY = false;
         if(top != bottom) {
            if(y > this.lastY) {
               // The strip lies below the view, so splitY is the seam row within the strip and
               // wrapY is the same seam one buffer height higher, as the view's top meets it.
               if(y - (this.originY + this.bufferHeight) > 0 && this.lastY - (this.originY + this.bufferHeight) < 0) {
                  splitY = this.originY + this.bufferHeight * 2;
                  wrapY = this.originY + this.bufferHeight;
                  wrappedY = true;
               } else if(y - this.originY > 0 && this.lastY - this.originY < 0) {
                  splitY = this.originY + this.bufferHeight;
                  wrapY = this.originY;
                  wrappedY = true;
               }

               if(wrappedY) {
                  this.drawRegion(left, top, splitX, splitY);
                  this.drawRegion(splitX, top, right, splitY);
                  // The offset is first advanced only up to the seam. If that brings it to 0, the
                  // origin moves to wrapY, so the part after the seam is placed against the new
                  // origin.
                  this.offsetY = (this.offsetY + (wrapY - this.lastY) + this.bufferHeight) % this.bufferHeight;
                  if(this.offsetY == 0) {
                     this.originY = wrapY;
                  }

                  this.drawRegion(left, splitY, splitX, bottom);
                  this.drawRegion(splitX, splitY, right, bottom);
               }
            } else if(y < this.lastY) {
               // Moving up, the strip lies at the view's top, so the seam row is the same for the
               // strip and for the view top.
               if(this.originY - y > 0 && this.lastY - this.originY > 0) {
                  wrapY = splitY = this.originY;
                  wrappedY = true;
               } else if(this.originY - this.bufferHeight - y > 0 && this.lastY - (this.originY - this.bufferHeight) > 0) {
                  wrapY = splitY = this.originY - this.bufferHeight;
                  wrappedY = true;
               }

               if(wrappedY) {
                  this.drawRegion(left, splitY, splitX, bottom);
                  this.drawRegion(splitX, splitY, right, bottom);
                  this.offsetY = (this.offsetY + (wrapY - this.lastY) + this.bufferHeight) % this.bufferHeight;
                  if(this.offsetY == 0) {
                     this.originY = wrapY;
                  }

                  this.drawRegion(left, top, splitX, splitY);
                  this.drawRegion(splitX, top, right, splitY);
               }
            }

            // No seam was crossed, so the strip is drawn as its left and right parts against the
            // current origin.
            if(!wrappedY) {
               this.drawRegion(left, top, splitX, bottom);
               this.drawRegion(splitX, top, right, bottom);
            }
         }

         // Vertical strip exposed by horizontal movement.
         int stripTop = y;
         int stripBottom = y + this.bufferHeight;
         // The same scheme turned sideways: the exposed column strip spans the new y range and is
         // cut at stripSplitY into top and bottom parts, and also at stripSplitX if the move
         // crosses a column seam.
         int stripLeft = x > this.lastX ? this.lastX + this.bufferWidth : x;
         int stripRight = x > this.lastX ? x + this.bufferWidth : this.lastX;
         int stripSplitY = stripTop + (this.bufferHeight - (stripTop - this.originY)) % this.bufferHeight;
         int stripSplitX = this.lastX;
         int wrapX = this.lastX;
         boolean wrappedX = false;
         if(stripLeft != stripRight) {
            if(x > this.lastX) {
               if(x - (this.originX + this.bufferWidth) > 0 && this.lastX - (this.originX + this.bufferWidth) < 0) {
                  stripSplitX = this.originX + this.bufferWidth * 2;
                  wrapX = this.originX + this.bufferWidth;
                  wrappedX = true;
               } else if(x - this.originX > 0 && this.lastX - this.originX < 0) {
                  stripSplitX = this.originX + this.bufferWidth;
                  wrapX = this.originX;
                  wrappedX = true;
               }

               if(wrappedX) {
                  this.drawRegion(stripLeft, stripTop, stripSplitX, stripSplitY);
                  this.drawRegion(stripLeft, stripSplitY, stripSplitX, stripBottom);
                  this.offsetX = (this.offsetX + (wrapX - this.lastX) + this.bufferWidth) % this.bufferWidth;
                  if(this.offsetX == 0) {
                     this.originX = wrapX;
                  }

                  this.drawRegion(stripSplitX, stripTop, stripRight, stripSplitY);
                  this.drawRegion(stripSplitX, stripSplitY, stripRight, stripBottom);
               }
            } else if(x < this.lastX) {
               if(this.originX - x > 0 && this.lastX - this.originX > 0) {
                  wrapX = stripSplitX = this.originX;
                  wrappedX = true;
               } else if(this.originX - this.bufferWidth - x > 0 && this.lastX - (this.originX - this.bufferWidth) > 0) {
                  wrapX = stripSplitX = this.originX - this.bufferWidth;
                  wrappedX = true;
               }

               if(wrappedX) {
                  this.drawRegion(stripSplitX, stripTop, stripRight, stripSplitY);
                  this.drawRegion(stripSplitX, stripSplitY, stripRight, stripBottom);
                  this.offsetX = (this.offsetX + (wrapX - this.lastX) + this.bufferWidth) % this.bufferWidth;
                  if(this.offsetX == 0) {
                     this.originX = wrapX;
                  }

                  this.drawRegion(stripLeft, stripTop, stripSplitX, stripSplitY);
                  this.drawRegion(stripLeft, stripSplitY, stripSplitX, stripBottom);
               }
            }

            if(!wrappedX) {
               this.drawRegion(stripLeft, stripTop, stripRight, stripSplitY);
               this.drawRegion(stripLeft, stripSplitY, stripRight, stripBottom);
            }
         }

         // Adds the rest of the move after wrapX and wrapY (the whole move when no seam was
         // crossed), so each offset advances by the full move in total. For example, offsetY 100,
         // originY 0, lastY 100 and y 130 give (100+30+320)%320 = 130 with height 320.
         this.offsetX = (this.offsetX + (x - wrapX) + this.bufferWidth) % this.bufferWidth;
         this.offsetY = (this.offsetY + (y - wrapY) + this.bufferHeight) % this.bufferHeight;
         // A zero offset means buffer column 0 now holds x, so the origin follows it.
         if(this.offsetX == 0) {
            this.originX = x;
         }

         if(this.offsetY == 0) {
            this.originY = y;
         }
      }

      this.lastX = x;
      this.lastY = y;
   }

   private void drawImageClipped(Graphics graphics, Image image, int clipX, int clipY, int drawX, int drawY, int clipWidth, int clipHeight) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      // The clip is reset to the buffer's size, which matches the screen, rather than to the
      // caller's previous clip.
      graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
   }

   public ScrollBuffer(GameMap map) {
      this.map = map;
      // The buffer is exactly one screen in size, read from GameScreen at construction; render and
      // the clip reset rely on that.
      this.bufferWidth = GameScreen.screenWidth;
      this.bufferHeight = GameScreen.screenHeight;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
   }
}
