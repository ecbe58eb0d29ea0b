package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxElement extends GroupNode {
    
   public String xExpr;
   public String yExpr;
   public String widthExpr;
   public short blockHeight=0;
   public String rim;
   public String style;
   
   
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
                cx = (short)(((MarkupNode)parent).cellEnd * (short)Short.parseShort(percentStr) / 100);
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
                cy = (short)(((MarkupNode)parent).cellSpan * (short)Short.parseShort(percentStr) / 100);
            }
        }
        
        // Determine box width
        if (widthExpr != null) {
            if (widthExpr.indexOf('%') < 0) {
                // Absolute pixel 
                cellX = cellEnd = (short)Short.parseShort(widthExpr);
            } else {
                // Percentage-based — relative to parent's width
                String percentStr = widthExpr.substring(0, widthExpr.indexOf('%'));
                cellX = cellEnd = (short)(((MarkupNode)parent).cellEnd * Integer.parseInt(percentStr) / 100);
            }
            // Horizontal positioning: flush with x-offset or centered
            if (cx > 0) {
                cellEndX =  offsetX = (short)(((MarkupNode)parent).cellEndX + cx);
                if (cx + cellEnd > ((MarkupNode)parent).cellEnd) {
                    // Clamp to remaining parent width
                    cellX = cellEnd = (short)(((MarkupNode)parent).cellEnd - cx);
                }
            } else {
                // Auto-centered within parent cell
                cellEndX = offsetX = (short)(((MarkupNode)parent).cellEndX
                        + (((MarkupNode)parent).cellEnd - cellEnd) / 2);
            }
        } else {
            // No explicit width — inherits parent's full width
            cellX = cellEnd = ((MarkupNode)parent).cellEnd;
            if (cx > 0) {
                cellEndX = offsetX = (short)(((MarkupNode)parent).cellEndX + cx);
                cellX = cellEnd = (short)(((MarkupNode)parent).cellEnd - cx);
            } else {
                cellEndX = offsetX = ((MarkupNode)parent).cellEndX;
            }
        }
        
        if (cy > 0) {
            st.y = (short)(((MarkupNode)parent).cellFirst + cy);
        } else {
            st.y = ((MarkupNode)parent).cellFirst;            
        }
                
        if ((rim != null) && rim.equals("r0")) {
            // top border inset
            cellEndX += 4;
            st.y += 4;
            // reduce our width — shrink content area to match border inset
            cellEnd = cellX -= 8;
            if (cellSpan > 0) {
                cellSpan -= 8;
            }
        } else if ((rim != null) && (rim.equals("r1") || rim.equals("r2"))) {
            // top border inset
            cellEndX += 6;
            st.y += 6;
            // reduce our width — shrink content area to match border inset
            cellEnd = cellX -= 12;
            if (cellSpan > 0) {
                cellSpan -= 12;
            }
        }

        st.x = cellEndX;
        
        if (parent != null && (parent instanceof ButtonField || parent instanceof BoxElement)) {
            // Below another element
            st.y += st.rowHeight;
        } else {
            if (((GroupNode)parent).indexOfChild(this) > 0) {
                st.y += st.rowHeight + 3;
            }
        }
                        
        final int
                x = st.x,
                y = (rim != null && rim.equals("r0"))
                ? st.y - 4
                : (rim != null && (rim.equals("r1") || rim.equals("r2")))
                ? st.y - 6
                : st.y;
        st.rowHeight = 0;
        
        int yOff=0;
        int yOff2=0;
        if ((rim != null) && rim.equals("r0")) {
            yOff=4;
            yOff2=8;
        } else if ((rim != null) && (rim.equals("r1") || rim.equals("r2"))) {
            yOff=6;
            yOff2=12;
        }

        if (linkIndex != -1) {

            g.setColor(linkIndex);
            g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);
        } else if (style != null) {
            if (style.equals("hb")) {
                final int base = 7434609;
               // Fill with base color
                g.setColor(base);
              g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                 
                
            } else if (style.equals("b")) {
                final int base = 7434609;
               // Fill with base color
                g.setColor(base);
              g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);          
          } else  if (style.equals("nl")) {
                final int base = 3618615;
                // Fill with base color
                g.setColor(base);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                  
          } else if (style.equals("d")) {
                final int base = 1513239;
                // Fill with base color
                g.setColor(base);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);            
          } else if (style.equals("dd")) {
                final int base = 1513239;
                // Fill with base color
                g.setColor(base);
               g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                   
          } else if (style.equals("g")) {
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

                    g.setColor(3618615);
                    g.fillRoundRect(x, y+yOff, cellX, blockHeight-yOff2, 5, 5);                    
                    g.setColor(1513239);
                            
                for (int i=0;i<=(blockHeight-yOff2-4)/4;i++)
                g.drawLine(x, y+yOff+2+i*4, x+cellX-1, y+yOff+2+i*4);
                      
                for (int i=0;i<=(cellX-4)/6;i++)
                g.drawLine(x+2+6*i, y+yOff, x+2+6*i, y+yOff+blockHeight-yOff2-1);
            
            }
        }
        
        for (int n = 0; n < super.childCount; n++) {
            st = getChild(n).paintInto(g, st);
        }        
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
        if (parent!=null && parent instanceof ButtonField && blockHeight<((MarkupNode)parent).cellSpan) {
            blockHeight=(short)(((MarkupNode)parent).cellSpan+2-cy);
        }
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
   
   public final void readFields(AttributeReader reader) throws Exception {
        String a;

      selectedIndex =reader.depth;
        //name
      readName(reader);
      xExpr=reader.getAttribute((String)null, "x");
      yExpr=reader.getAttribute((String)null, "y");
      widthExpr=reader.getAttribute((String)null, "w");
      rim=reader.getAttribute((String)null, "rim");

      
        if ((a = reader.getAttribute((String)null,
                "style")) != null && !a.equals("")) {


            style=a;
        }        
        a=reader.getAttribute((String)null,
                "bglogo");        
        //bg color
        
        if ((a = reader.getAttribute((String)null,
                "bc")) != null && !a.equals("")) {
            
            this.linkIndex=Integer.parseInt(a,16);
        }        
        
        
        //visibility
        if ((a = reader.getAttribute((String)null,
                "hide")) != null && !a.equals("n")) {
         
            visible=false;
        }        
                        
        while (true) {
            reader.advance();
            String end = reader.tagName;
            this.parseText(reader);
            // 2: start tag, 3: end tag
            if (reader.eventType == 2) {
                parseChild(reader);
                reader.require(3, null, end);
            } else if (reader.eventType == 3
                    && reader.tagName.equals("div")
                    && selectedIndex == reader.depth) {
                return;
            }
        }
    }    
}
