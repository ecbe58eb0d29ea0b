/*
 * Lays out and paints one rectangular block of markup inside its parent's inner area, then paints
 * its children inside it. readFields fills the position, width, rim, style, colour and visibility
 * fields from the reader and parses the nested child elements. paintInto then places the block,
 * fills its background, passes the shared DrawState cursor through each child in turn, and draws
 * the rim frame around the height that results. The background is painted before the children, so
 * it uses the height stored by the previous paint; blockHeight is refreshed at the end of each
 * call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxElement extends GroupNode {
    
   /**
    * Horizontal offset from the parent's inner left edge, as whole pixels ("10") or a percentage
    * of the parent's inner width ("50%"); null or empty means no offset.
    */
   public String xExpr;
   /**
    * Vertical offset in the same two forms, with percentages taken of the parent's inner height.
    */
   public String yExpr;
   /**
    * Block width in pixels or as a percentage of the parent's inner width; null makes the block as
    * wide as the parent.
    */
   public String widthExpr;
   /**
    * Outer height measured at the end of the last paintInto call and used by the next call to size
    * the background fill; it is 0 before any paint.
    */
   public short blockHeight=0;
   /**
    * Rim kind: "r0" insets the content by 4 pixels per side, "r1" and "r2" by 6, and each selects
    * frame variant 0, 1 or 2.
    */
   public String rim;
   /**
    * Fill style code, consulted only when bgColor is -1.
    */
   public String style;
   
   
    /**
     * Returns the same DrawState, moved below this block, so the parent can hand it to the next
     * sibling; each child receives it in order and returns the cursor it leaves.
     */
    public final DrawState paintInto(Graphics g, DrawState st) {
        
        if (!visible) {
            // If invisible, return early with current state
            return st;
        }
        
        short cx = 0;
        short cy = 0;
        // Parse x offset parameter (e.g. "10" or "50%")
        if ((xExpr != null) && (xExpr.length() > 0)) {
            if (xExpr.indexOf('%') < 0) {
                // Absolute pixel offset
                cx = Short.parseShort(xExpr);
            } else {
                // Percentage-based offset relative to parent width
                String percentStr = xExpr.substring(0, xExpr.indexOf('%'));
                // E.g. "25%" with a parent inner width of 176 gives 176*25/100 = 44 pixels;
                // integer division truncates.
                cx = (short)(parent.innerWidth * Short.parseShort(percentStr) / 100);
            }
        }
        
        // Parse y offset parameter similarly
        if ((yExpr != null) && (yExpr.length() > 0)) {
            if (yExpr.indexOf('%') < 0) {
                // Absolute pixel offset
                cy = Short.parseShort(yExpr);
            } else {
                // Percentage-based offset relative to parent height
                String percentStr = yExpr.substring(0, yExpr.indexOf('%'));
                cy = (short)(parent.innerHeight * Short.parseShort(percentStr) / 100);
            }
        }
        
        // Determine box width
        if (widthExpr != null) {
            if (widthExpr.indexOf('%') < 0) {
                // Absolute pixel 
                cellX = innerWidth = Short.parseShort(widthExpr);
            } else {
                // Percentage-based — relative to parent's width
                String percentStr = widthExpr.substring(0, widthExpr.indexOf('%'));
                // E.g. "80%" of a 200-pixel parent gives 160, and with no x offset the centring
                // branch below places it at parent.innerX + (200-160)/2, which is 20 pixels in.
                cellX = innerWidth = (short)(parent.innerWidth * Integer.parseInt(percentStr) / 100);
            }
            // Horizontal positioning: flush with x-offset or centered
            if (cx > 0) {
                innerX =  offsetX = (short)(parent.innerX + cx);
                // E.g. an offset of 50 and a width of 160 in a 200-pixel parent would overrun, so
                // the width becomes 200-50 = 150.
                if (cx + innerWidth > parent.innerWidth) {
                    // Clamp to remaining parent width
                    cellX = innerWidth = (short)(parent.innerWidth - cx);
                }
            } else {
                // Auto-centered within parent cell
                innerX = offsetX = (short)(parent.innerX
                        + (parent.innerWidth - innerWidth) / 2);
            }
        } else {
            // No explicit width — inherits parent's full width
            cellX = innerWidth = parent.innerWidth;
            if (cx > 0) {
                innerX = offsetX = (short)(parent.innerX + cx);
                // An offset without an explicit width keeps the right edge aligned with the
                // parent's, so the width is the parent width minus the offset.
                cellX = innerWidth = (short)(parent.innerWidth - cx);
            } else {
                innerX = offsetX = parent.innerX;
            }
        }
        
        // Only a positive offset moves the cursor; zero or a negative offset starts the block at
        // the parent's inner top.
        if (cy > 0) {
            st.y = (short)(parent.innerY + cy);
        } else {
            st.y = parent.innerY;            
        }
                
        // The rim shrinks the content area: the left edge and cursor move in by the inset, the
        // width loses twice the inset, and a positive innerHeight loses twice the inset as well.
        if ((rim != null) && rim.equals("r0")) {
            // top border inset
            innerX += 4;
            st.y += 4;
            // reduce our width — shrink content area to match border inset
            innerWidth = cellX -= 8;
            if (innerHeight > 0) {
                innerHeight -= 8;
            }
        } else if ((rim != null) && (rim.equals("r1") || rim.equals("r2"))) {
            // top border inset
            innerX += 6;
            st.y += 6;
            // reduce our width — shrink content area to match border inset
            innerWidth = cellX -= 12;
            if (innerHeight > 0) {
                innerHeight -= 12;
            }
        }

        // Children start at the content's left edge, inside any rim.
        st.x = innerX;
        
        // Inside a ButtonField or another box the cursor drops past the pending row; under any
        // other parent only non-first children drop, by the pending row plus a 3-pixel gap.
        if (parent != null && (parent instanceof ButtonField || parent instanceof BoxElement)) {
            // Below another element
            st.y += st.rowHeight;
        } else {
            if (((GroupNode)parent).indexOfChild(this) > 0) {
                st.y += st.rowHeight + 3;
            }
        }
                        
        // x and y are the outer top-left corner; y backs out the rim inset added above, so the
        // background and frame cover the rim area too.
        final int
                x = st.x,
                y = (rim != null && rim.equals("r0"))
                ? st.y - 4
                : (rim != null && (rim.equals("r1") || rim.equals("r2")))
                ? st.y - 6
                : st.y;
        // Cleared so the children start a fresh row and the height added after them counts only
        // their own last row.
        st.rowHeight = 0;
        
        // yOff is the top inset of the fill and yOff2 the total height it loses, keeping the fill
        // inside the rim: 4 and 8 for "r0", 6 and 12 for "r1" or "r2", 0 otherwise.
        int yOff=0;
        int yOff2=0;
        if ((rim != null) && rim.equals("r0")) {
            yOff=4;
            yOff2=8;
        } else if ((rim != null) && (rim.equals("r1") || rim.equals("r2"))) {
            yOff=6;
            yOff2=12;
        }

        // An explicit colour from the "bc" attribute takes precedence over any style; a style not
        // listed below draws no background.
        if (bgColor != -1) {

            g.setColor(bgColor);
            g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);
        } else if (style != null) {
            if (style.equals("hb")) {
                g.setColor(7434609);
              g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                 
                
            } else if (style.equals("b")) {
                g.setColor(7434609);
              g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);          
          } else  if (style.equals("nl")) {
                g.setColor(3618615);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                  
          } else if (style.equals("d")) {
                g.setColor(1513239);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);            
          } else if (style.equals("dd")) {
                g.setColor(1513239);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                   
          } else if (style.equals("g")) {
                // Paints one-pixel rows, blending from the first colour to the second by row index
                // over the fill height; narrowing the two outer rows at each end rounds the
                // corners.
                for (int i = 0; i < blockHeight-yOff2; i++) {
                    // Get interpolated color for the current row
                    final int color = MarkupNode.blendColor(
                            7434609,
                            1513239,
                            i,                            
                            blockHeight-yOff2                       
                    );
                    g.setColor(color);

                    if (i == 0 || i ==  blockHeight-yOff2-1) {
                        // First and last rows are inset by two pixels
                        g.fillRect(x + 2, y+yOff+i, cellX - 4, 1);
                    } else if (i ==1 || i ==  blockHeight-yOff2-2) {
                        // Second and second-to-last rows are inset by one pixel
                        g.fillRect(x + 1, y+yOff+i, cellX - 2, 1);                        
                    } else {
                        // Draw the full row
                        g.fillRect(x, y+yOff+i, cellX , 1);                        
                    }
                }      
           } else if (style.equals("gr")) {

                    // A solid fill goes down first, then a grid in the second colour is drawn over
                    // it.
                    g.setColor(3618615);
                    g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                    
                    g.setColor(1513239);
                            
                // Horizontal lines every 4 pixels, starting 2 below the fill top; e.g. a fill
                // height of 20 gives (20-4)/4 = 4, so i runs 0 to 4 and lines fall at 2, 6, 10, 14
                // and 18.
                for (int i=0;i<=(blockHeight-yOff2-4)/4;i++)
                g.drawLine(x, y+yOff+2+i*4, x+cellX-1, y+yOff+2+i*4);
                      
                // Vertical lines every 6 pixels, starting 2 right of x; e.g. a width of 30 gives
                // (30-4)/6 = 4, with lines at 2, 8, 14, 20 and 26.
                for (int i=0;i<=(cellX-4)/6;i++)
                g.drawLine(x+2+6*i, y+yOff, x+2+6*i, y+yOff+blockHeight-yOff2-1);
            
            }
        }
        
        for (int n = 0; n < super.childCount; n++) {
            st = getChild(n).paintInto(g, st);
        }        
        // The last child's row is still pending in rowHeight, so it is added here before the
        // height is measured.
        st.y+=st.rowHeight;
                                        
        if ((rim != null) && rim.equals("r0")) {
            // bottom border of the container
            st.y += 4;
        } else if ((rim != null) && (rim.equals("r1") || rim.equals("r2"))) {
            // bottom border of the container
            st.y += 6;
        }
        
        //store block height for vertical background rendering        
        blockHeight = (short)(st.y - y);                
        
        //min height for button fields
        if (parent!=null && parent instanceof ButtonField && blockHeight<parent.innerHeight) {
            // Inside a ButtonField a short block is stretched, e.g. a parent inner height of 30
            // and a y offset of 5 give 30+2-5 = 27.
            blockHeight=(short)(parent.innerHeight+2-cy);
        }
        // A block 1 pixel tall or less gets neither a frame nor a trailing gap; the frame starts
        // one inset left of x and is two insets wider than cellX, so it encloses the rim.
        if (st.y - y > 1) {
            if ((rim != null) && rim.equals("r0")) {
                // Draw the rim frame around the block
                Painter.drawFrame(g, x - 4, y, cellX + 8,blockHeight,0);
            } else if ((rim != null) && rim.equals("r1")) {
                Painter.drawFrame(g, x - 6, y, cellX + 12,blockHeight,1);
            } else if ((rim != null) && rim.equals("r2")) {
                Painter.drawFrame(g, x - 6, y, cellX + 12,blockHeight,2);
            }

            // Apply inter-element spacing unless this is the last element
            if (((GroupNode)parent).indexOfChild(this) !=
                    ((GroupNode)parent).childCount - 1) {
                st.y += 3;
            }
        }
        
        return st;
    }
   
   public BoxElement(MarkupNode parent) {
        this.parent=parent;    
    }        
   
   /**
    * Reads the attributes at the current start tag, then consumes events until the closing "div"
    * at the recorded depth; startDepth is what distinguishes that tag from the end tags of nested
    * divs.
    */
   public final void readFields(AttributeReader reader) throws Exception {
        String a;

      startDepth =reader.depth;
        //name
      readName(reader);
      xExpr=reader.getAttribute(null, "x");
      yExpr=reader.getAttribute(null, "y");
      widthExpr=reader.getAttribute(null, "w");
      rim=reader.getAttribute(null, "rim");

      
        // An empty style is ignored and leaves any earlier value in place.
        if ((a = reader.getAttribute(null,
                "style")) != null && !a.equals("")) {


            style=a;
        }        
        a=reader.getAttribute(null,
                "bglogo");        
        //bg color
        
        if ((a = reader.getAttribute(null,
                "bc")) != null && !a.equals("")) {
            
            // Parsed as hex without a prefix, e.g. "FF0000" gives 16711680; text that is not hex
            // throws NumberFormatException out of readFields.
            this.bgColor=Integer.parseInt(a,16);
        }        
        
        
        //visibility
        if ((a = reader.getAttribute(null,
                "hide")) != null && !a.equals("n")) {
         
            // Any value other than "n" hides the block, including an empty one; an absent
            // attribute leaves visibility unchanged.
            visible=false;
        }        
                        
        while (true) {
            reader.advance();
            String tag = reader.tagName;
            // Every event, not only text events, is passed to parseText.
            this.parseText(reader);
            // 2: start tag, 3: end tag
            if (reader.eventType == 2) {
                // Each start tag goes to parseChild, which must leave the reader on that element's
                // end tag, as the require call checks.
                parseChild(reader);
                reader.require(3, null, tag);
            } else if (reader.eventType == 3
                    && reader.tagName.equals("div")
                    && startDepth == reader.depth) {
                return;
            }
        }
    }    
}
