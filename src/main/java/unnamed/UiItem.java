/*
 * Lays out, draws and dispatches a single markup item: a text label, an icon, or one of the menu,
 * cell, button, chat, underline or rim link styles, each picked by linkType. readFields fills the
 * item from parsed attributes and its text content. parseSpec decodes an optional effect and boost
 * specification into short arrays, which encodeEffect and encodeBoost turn back into text. On each
 * call, paintInto advances the item's frame counter, has layoutCells place the icon, draws the
 * caption in one of three layouts, and leaves the shared DrawState cursor past the item for the
 * next sibling. contains hit-tests against the rectangles that paint recorded, and fire, reached
 * by key or pointer, routes the command through the root form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UiItem extends MarkupNode {
    /**
     * Badge number drawn over the icon by layoutCells when positive; set from the "num" attribute
     * or from setNumber.
     */
    public byte number = 0;
    /**
     * Set from the "type" attribute: 1 menu, 2 cell, 3 but, 4 chat, 5 undln, 6 rim; 0 when the
     * attribute is absent. It decides which backgrounds, outlines and underlines are painted.
     */
    public byte linkType = 0;
    /**
     * 0 flows the caption character by character, 1 (pl="min") wraps it into centred lines, 2
     * (pl="s") keeps one line that scrolls sideways when too wide.
     */
    public byte layout = 0;
    /**
     * Icon index drawn centred over the main icon; -1 draws none.
     */
    public short cover = -1;
    /**
     * Counts paint calls and wraps before reaching the byte limit; its parity and its quotient by
     * 2 or 3 drive the pulsing outlines and the animated icons.
     */
    private byte frame = 0;
    /**
     * Pixel offset for the marquee. In layout 2 it is horizontal; in the flowing layout inside a
     * panel whose scrollMode is "y" it is vertical. While it is non-zero the item also draws when
     * the cursor is outside the view.
     */
    private short scroll = 0;
    /**
     * Prepended to the caption text in readFields.
     */
    public char hotkey = 0;
    /**
     * Starts at the default text colour value, and resetTextColor puts it back; while it holds
     * that default, an item with a command is drawn in a separate command colour.
     */
    public int textColor = 16777215;
    public String command = null;
    public String onCommand = null;
    public String onTap = null;
    public String onFinish = null;
    public String value = null;
    /**
     * Parsed from the "eq" spec; a parsed 1 is stored as 0 here, while rawEffectType keeps the
     * value as written.
     */
    public short effectType;
    public short rawEffectType;
    public byte effectParam;
    /**
     * For special types: two-digit entries followed by three slots, the first two taken from spec
     * fields 4 and 5, the last one holding a +10000 flag. For other types: a single value.
     */
    public short[] effectData = null;
    public short boostType;
    public short[] boostData = null;
    /**
     * -1 means no icon. In fire, 10010 blocks the command and 10000 runs only onFinish.
     */
    public short iconIndex = -1;
    /**
     * Set in layout 1 and read by layoutCells to put the menu pointer left of the centred text, so
     * layoutCells sees the value from the previous paint.
     */
    private int labelWidth;
    /**
     * From "del"; while set, paintInto returns before drawing or moving the cursor.
     */
    public String deleteTarget = null;
    /**
     * Button background size for linkType 3 and 6. It is computed while the text is laid out but
     * used before the text is drawn, so each paint uses the size from the previous paint, starting
     * at zero.
     */
    public short cellWidth = 0;
    public short cellHeight = 0;
    /**
     * The value "lr" makes a button span the full text width even when the caption fits on one
     * line.
     */
    public String buttonName = null;
    /**
     * "ff" or "fs" makes every part of the item blink; any other value, or null, keeps it steady.
     */
    public String flashMode = null;
    /**
     * null or "r0" selects button style 1 and frame style 0; "r1" selects 2 and 1; "r2" selects 3
     * and 2. Any other value draws neither.
     */
    public String rimMode = null;
    /**
     * "m0" to "m3" draw a frame around the parent's box at the end of paintInto.
     */
    public String mark = null;
    /**
     * Read from the "udk1" and "udk2" attributes; -1 when absent.
     */
    public byte key1 = -1;
    public byte key2 = -1;
    public String key1Label = null;
    public String key2Label = null;

    /**
     * Every layout step reads the parent's box, so parent must be non-null before paintInto or
     * layoutCells runs.
     */
    public UiItem(MarkupNode parent) {
        super.parent = parent;
    }

    /**
     * Draws the item at the cursor held in state and returns the cursor moved past it, with row
     * height raised as needed. Along the way it rebuilds grid from the rectangles covered, so
     * later contains calls match what was drawn. startX keeps the entry x so wrapped button text
     * can return to it.
     */
    public final DrawState paintInto(Graphics g, DrawState state) {
        short startX = state.x;
        // A hidden item neither animates nor takes up space.
        if (!super.visible) return state;
        // The counter wraps to 0 once it reaches 127, which keeps it inside the byte range.
        this.frame = (byte) (this.frame + 1);
        if (this.frame >= 127) this.frame = 0;
        if (this.deleteTarget != null) return state;

        // With no icon and an empty or null caption there is nothing to draw, so the cursor is
        // returned unchanged.
        if (iconIndex < 0 && ("".equals(this.caption) || this.caption == null)) {
            return state;
        }
        // The item's box is copied from the parent's inner box on every paint. textWidth is
        // narrowed later by button padding and icon width, so it has to be reset here each time.
        super.cellX = super.offsetX = super.parent.innerX;
        super.cellY = super.offsetY = super.parent.innerY;
        super.innerWidth = super.textWidth = super.parent.innerWidth;
        // Hit rectangles are gathered afresh each paint and copied into grid at the end.
        Vector gridRects = new Vector();
        grid = null;
        // Records the starting row so the final step can tell whether the item stayed on one row.
        super.offsetY = state.y;
        boolean focused = root().focusedItem == this;

        // A bgColor of -1 means no background; any other value fills the whole ButtonField box
        // behind the item.
        if ((super.bgColor != -1) && (super.parent instanceof ButtonField)) {
            g.setColor(super.bgColor);
            g.fillRoundRect(super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 4, 4);
        }

        // In layout 1 the icon is placed later, once the vertical centring is known.
        if (this.layout != 1) {
            state = layoutCells(g, state, gridRects, null);
        }

        if (this.caption != null) {
            if ((state.isInView()) || (this.scroll != 0)) {
                // Button background at the cursor, or centred in layout 1. Example: textWidth 100
                // and cellWidth 60 put it at x + 20.
                if (this.linkType == 3) {
                    int iconStartX;
                    if (this.layout == 1) {
                        iconStartX = state.x + (super.textWidth - this.cellWidth) / 2;
                    } else {
                        iconStartX = state.x;
                    }

                    state.iconSet.drawButton(g, iconStartX, state.y, this.cellWidth, this.cellHeight, (byte) 0, focused);
                    if (focused) {
                        g.setColor(65280);
                        // The focus outline alternates between a 1 px and a 2 px inset on even and
                        // odd frames, which makes it pulse.
                        if (this.frame % 2 == 0) {
                            g.drawRoundRect(iconStartX + 1, state.y + 1, this.cellWidth - 2 - 1, this.cellHeight - 2 - 1, 3, 3);
                        } else {
                            g.drawRoundRect(iconStartX + 2, state.y + 2, this.cellWidth - 4 - 1, this.cellHeight - 4 - 1, 3, 3);
                        }
                    }
                    // The text is shifted 3 px right and 2 px down and narrowed by 6, so it sits
                    // inside the padding that the button sizing adds (+6 wide, +4 high).
                    state.x += 3;
                    state.y += 2;
                    super.textWidth -= 6;
                }

                if (this.linkType == 6) {
                    int iconStartX;
                    if (this.layout == 1) {
                        iconStartX = state.x + (super.textWidth - this.cellWidth) / 2;
                    } else {
                        iconStartX = state.x;
                    }

                    // null or "r0" draws style 1; "r1" draws style 2; "r2" draws style 3.
                    if (this.rimMode != null && !this.rimMode.equals("r0")) {
                        if (this.rimMode.equals("r1")) {
                            state.iconSet.drawButton(g, iconStartX, state.y, this.cellWidth, this.cellHeight, (byte) 2, focused);
                        } else if (this.rimMode.equals("r2")) {
                            state.iconSet.drawButton(g, iconStartX, state.y, this.cellWidth, this.cellHeight, (byte) 3, focused);
                        }
                    } else {
                        state.iconSet.drawButton(g, iconStartX, state.y, this.cellWidth, this.cellHeight, (byte) 1, focused);
                    }

                    state.x += 3;
                    state.y += 2;
                    super.textWidth -= 6;
                }
                // A focused cell gets a filled highlight over the parent's box behind its text.
                if (focused && this.linkType == 2) {
                    g.setColor(9508888);
                    g.fillRoundRect(super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 4, 4);
                }
            }

            // Every row is at least one text line high.
            if (state.rowHeight < GameScreen.lineHeight) {
                state.rowHeight = GameScreen.lineHeight;
            }
            int len = this.caption.length();
            // Focused items use the focus colour. Otherwise an item with a command whose textColor
            // is still the default gets the command colour, and every other item uses its own
            // textColor.
            int textColorValue = focused ? 10876679 : (this.command != null) && (this.textColor == 16777215) ? 16755200 : this.textColor;
            g.setColor(textColorValue);

            // Single-line layout: the text either scrolls inside a clip or, when it fits, is drawn
            // centred.
            if (this.layout == 2) {
                if (GameScreen.font.stringWidth(this.caption) > super.textWidth) {
                    // Scrolls 2 px left per paint; once the text has gone fully past the left edge
                    // it restarts at textWidth - 5. Example: text 150 px wide in a 100 px box runs
                    // 0, -2, ..., -152, then jumps to 95.
                    this.scroll = (short) (this.scroll - 2);
                    if (this.scroll < -GameScreen.font.stringWidth(this.caption)) {
                        this.scroll = (short) (super.textWidth - 5);
                    }
                    if (state.isInView()) {
                        // The clip is saved and narrowed to the text box so the scrolling text
                        // cannot spill outside it, then restored after drawing.
                        int cx1 = g.getClipX();
                        int cy1 = g.getClipY();
                        int cw1 = g.getClipWidth();
                        int ch1 = g.getClipHeight();
                        g.setClip(state.x, state.y, super.textWidth, GameScreen.lineHeight);

                        // blinking: "ff" hides on every third tick, "fs" on every fifth
                        boolean flashVisible = true;
                        if (this.flashMode != null && this.flashMode.equals("ff")) {
                            if (GameScreen.frameCount % 3 <= 0) {
                                flashVisible = false;
                            }
                        } else if ((this.flashMode != null) && (this.flashMode.equals("fs"))) {
                            if (GameScreen.frameCount % 5 <= 0) {
                                flashVisible = false;
                            }
                        }

                        if (flashVisible) {
                            drawText(g, this.caption, state.x + this.scroll, state.y, Graphics.TOP | Graphics.LEFT, focused);
                        }
                        g.setClip(cx1, cy1, cw1, ch1);
                    }
                } else {
                    if (state.isInView()) {
                        boolean flashVisible2 = true;
                        if (this.flashMode != null && this.flashMode.equals("ff")) {
                            if (GameScreen.frameCount % 3 <= 0) flashVisible2 = false;
                        } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                            if (GameScreen.frameCount % 5 <= 0) flashVisible2 = false;
                        }
                        if (flashVisible2) {
                            drawText(g, this.caption, state.x + (super.textWidth >> 1), state.y, Graphics.TOP | Graphics.HCENTER, focused);
                        }
                    }
                }
                // In both single-line cases one hit rectangle covers the full text width and one
                // line of height.
                gridRects.addElement(new short[]{state.x, state.y, (short) (state.x + super.textWidth), (short) (state.y + GameScreen.lineHeight)});
            } else if (this.layout == 1) {
                if (iconIndex >= 0) {
                    // The icon's width is reserved first so the wrapped lines leave room for it.
                    super.textWidth -= measureWidth(state, iconIndex);
                }
                String[] lines = MarkupNode.wrapText(this.caption, super.textWidth, GameScreen.font);
                if ((this.linkType == 3) || (this.linkType == 6)) {
                    // Several lines, or "lr", make the button as wide as the text box; otherwise
                    // it fits the caption. Height is lines × lineHeight + 4. Example: lineHeight
                    // 14 and 2 lines give 32.
                    if ((lines.length > 1) || ((this.buttonName != null) && (this.buttonName.equals("lr")))) {
                        this.cellWidth = (short) (super.textWidth + 6);
                        this.cellHeight = (short) (GameScreen.lineHeight * lines.length + 4);
                    } else {
                        this.cellWidth = (short) (GameScreen.font.stringWidth(this.caption) + 6);
                        this.cellHeight = (short) (GameScreen.lineHeight + 4);
                    }
                }
                short textY = state.y;
                // Vertical centring only happens when the great-grandparent is a Host.
                if ((super.parent != null) && (super.parent.parent != null) && (super.parent.parent.parent != null) && ((super.parent.parent.parent instanceof Host))) {
                    if (iconIndex >= 0) {
                        // Both icon and text are taller than the box: the text is centred against
                        // the icon only when the icon is the taller of the two.
                        if ((measureHeight(state, iconIndex) > super.parent.innerHeight) && (lines.length * GameScreen.lineHeight > super.parent.innerHeight)) {
                            if (measureHeight(state, iconIndex) > lines.length * GameScreen.lineHeight) {
                                textY = (short) (textY + (measureHeight(state, iconIndex) - lines.length * GameScreen.lineHeight) / 2);
                            }
                        } else if (measureHeight(state, iconIndex) > super.parent.innerHeight) {
                            textY = (short) (textY + (measureHeight(state, iconIndex) - lines.length * GameScreen.lineHeight) / 2);
                        } else if (lines.length * GameScreen.lineHeight <= super.parent.innerHeight) {
                            if (measureHeight(state, iconIndex) > lines.length * GameScreen.lineHeight) {
                                state.y = (short) (state.y + (super.parent.innerHeight - measureHeight(state, iconIndex)) / 2);
                                textY = (short) (textY + (super.parent.innerHeight - lines.length * GameScreen.lineHeight) / 2);
                            } else {
                                textY = (short) (textY + (super.parent.innerHeight - lines.length * GameScreen.lineHeight) / 2);
                                state.y = textY;
                            }
                        }
                    } else if ((this.linkType != 3) && (this.linkType != 6) && (super.parent.innerHeight > lines.length * GameScreen.lineHeight)) {
                        state.y = (short) (state.y + (super.parent.innerHeight - lines.length * GameScreen.lineHeight) / 2);
                    }
                }
                // The icon is drawn at the centred y, and then the cursor y is moved to the text
                // position.
                if (iconIndex >= 0) {
                    state = layoutCells(g, state, gridRects, null);
                    state.y = textY;
                }
                // Half of the first line's approximate width, taken as character count ×
                // charWidth, plus 3. Example: 10 characters of width 6 give 33.
                this.labelWidth = (lines[0].length() * GameScreen.charWidth >> 1) + 3;
                // Hit rectangle for the first line; each further line adds its own below.
                gridRects.addElement(new short[]{state.x, state.y, (short) (state.x + super.textWidth), (short) (state.y + GameScreen.lineHeight)});

                // Lines are drawn centred. The cursor moves down between lines but not after the
                // last one, so the caller's row height covers the final line.
                for (int i = 0; i < lines.length; i++) {
                    if (state.isInView()) {
                        boolean flashVisible4 = true;
                        if (this.flashMode != null && this.flashMode.equals("ff")) {
                            if (GameScreen.frameCount % 3 <= 0) flashVisible4 = false;
                        } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                            if (GameScreen.frameCount % 5 <= 0) flashVisible4 = false;
                        }

                        if (flashVisible4) {
                            drawText(g, lines[i], state.x + (super.textWidth >> 1), state.y, Graphics.TOP | Graphics.HCENTER, focused);
                        }
                    }
                    if (i < lines.length - 1) {
                        state.rowHeight = GameScreen.lineHeight;
                        state.y = (short) (state.y + state.rowHeight);
                        gridRects.addElement(new short[]{state.x, state.y, (short) (state.x + super.textWidth), (short) (state.y + GameScreen.lineHeight)});
                    }
                }
            } else {
                // Flowing layout: characters are placed one by one with word wrap, and each run of
                // characters on a visual line becomes one hit rectangle.
                short cellStartX = state.x;
                short cellStartY = state.y;
                short[] gridCell = null;
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipWidth = g.getClipWidth();
                int savedClipHeight = g.getClipHeight();
                short contentTop = state.y;
                Panel scrollPanel = null;

                // Under a Panel grandparent with scrollMode "y", drawing is clipped to the panel's
                // height so the vertical marquee stays inside it.
                if (super.parent != null && super.parent.parent != null && super.parent.parent.parent != null && super.parent.parent instanceof Panel) {
                    scrollPanel = (Panel) super.parent.parent;
                    if ((scrollPanel.scrollMode != null) && (scrollPanel.scrollMode.equals("y"))) {
                        g.setClip(state.x, contentTop, super.textWidth, scrollPanel.innerHeight);
                    }
                }

                for (int chIdx = 0; chIdx < len; chIdx++) {
                    char ch = this.caption.charAt(chIdx);
                    // The look-ahead adds widths up to and including the next separator, or up to
                    // the end of the caption. A separator at the very start or end skips this
                    // check.
                    if (((ch == '\b') || (ch == ' ')) && (chIdx > 0) && (chIdx < len - 1)) {
                        // measure the following word and wrap before it if it does not fit
                        int savedIdx = chIdx;
                        int advance = 1;
                        char nextCh = this.caption.charAt(chIdx + 1);
                        int wordW = GameScreen.font.charWidth(nextCh);
                        while ((nextCh != '\b') && (nextCh != ' ')) {
                            if (chIdx + ++advance > len - 1) break;
                            nextCh = this.caption.charAt(chIdx + advance);
                            wordW += GameScreen.font.charWidth(nextCh);
                        }
                        if (state.x + wordW > super.cellX + super.textWidth) {
                            chIdx = savedIdx;
                            // A wrapped button line goes back to the entry x, which already
                            // includes the button inset; any other item goes back to its cell's
                            // left edge.
                            if (this.linkType == 3) {
                                state.x = startX;
                            } else {
                                state.x = super.cellX;
                            }
                            state.y = (short) (state.y + state.rowHeight);
                            // The open run is closed and stored, so each visual line keeps its own
                            // rectangle.
                            if (gridCell != null) {
                                gridCell[2] = state.x;
                                gridCell[3] = state.y;
                                gridRects.addElement(gridCell);
                                gridCell = null;
                            }
                        }
                    } else {
                        // '`' forces a line break
                        if ((state.x + GameScreen.font.charWidth(ch) > super.cellX + super.textWidth) || (ch == '`')) {
                            state.y = (short) (state.y + state.rowHeight);
                            if (gridCell != null) {
                                gridCell[2] = state.x;
                                gridCell[3] = state.y;
                                gridRects.addElement(gridCell);
                                gridCell = null;
                            }
                            state.x = super.cellX;
                            state.rowHeight = GameScreen.lineHeight;
                            if (ch == '`') {
                                continue;
                            }
                        }
                        // A run opens at the first drawn non-separator character of each line;
                        // separators alone never open one.
                        if (gridCell == null) {
                            gridCell = new short[4];
                            gridCell[0] = state.x;
                            gridCell[1] = state.y;
                        }
                    }
                    // Drawn when in view or while the vertical marquee is moving.
                    if ((state.isInView()) || (this.scroll != 0)) {
                        boolean charFlashVisible = true;
                        if (this.flashMode != null && this.flashMode.equals("ff")) {
                            if (GameScreen.frameCount % 3 <= 0) charFlashVisible = false;
                        } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                            if (GameScreen.frameCount % 5 <= 0) charFlashVisible = false;
                        }

                        if (charFlashVisible) {
                            // '[' switches to highlight colour, ']' back to the text colour
                            int charColor = g.getColor();
                            if (ch == '[') {
                                charColor = 65280;
                                ch = ' ';
                            } else if (ch == ']') {
                                charColor = textColorValue;
                                ch = ' ';
                            }

                            g.setColor(charColor);
                            drawChar(g, ch, state.x, state.y + this.scroll, Graphics.TOP | Graphics.LEFT, focused);
                        }
                    }
                    // a marker takes a space's width, drawn or not
                    state.x = (short) (state.x + GameScreen.font.charWidth(ch == '[' || ch == ']' ? ' ' : ch));
                }

                // The last run ends at the cursor x, and its bottom is the current row's bottom.
                if (gridCell != null) {
                    gridCell[2] = state.x;
                    gridCell[3] = (short) (state.y + state.rowHeight);
                    gridRects.addElement(gridCell);

                    // More than one rectangle (several lines, or an icon rectangle from
                    // layoutCells), or "lr", gives full width; otherwise the run width + 6.
                    // Example: a run from x 10 to 70 gives 66. Height is from the start row to the
                    // run bottom + 4.
                    if ((this.linkType == 3) || (this.linkType == 6)) {
                        if ((gridRects.size() > 1) || ((this.buttonName != null) && (this.buttonName.equals("lr")))) {
                            this.cellWidth = (short) (super.textWidth + 6);
                        } else {
                            this.cellWidth = (short) (gridCell[2] - cellStartX + 6);
                        }
                        this.cellHeight = (short) (gridCell[3] - cellStartY + 4);
                    }
                }

                // Content height runs from the top to the bottom of the last row.
                int contentHeight = state.y + state.rowHeight - contentTop;
                if ((scrollPanel != null) && (scrollPanel.scrollMode != null) && (scrollPanel.scrollMode.equals("y"))) {
                    // When the content is taller than the panel, it scrolls up 2 px per paint and
                    // restarts at innerHeight - 10 once fully above. Example: content 120 in a
                    // panel of 80 runs to -122, then 70.
                    if ((scrollPanel.innerHeight > 0) && (contentHeight > scrollPanel.innerHeight)) {
                        this.scroll -= 2;
                        if (this.scroll < -contentHeight) {
                            this.scroll = (short) (scrollPanel.innerHeight - 10);
                        }
                    }

                    // The cursor moves to the bottom of the panel area whatever the content
                    // height, so the next sibling starts below the panel box.
                    state.y = (short) (contentTop + scrollPanel.innerHeight);
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            }
        }
        // Buttons add 3 px of row height for their padding.
        if ((this.linkType == 3) || (this.linkType == 6)) {
            state.rowHeight = (short) (state.rowHeight + 3);
        }
        // A focused cell's outline alternates between the parent's box and a box 1 px larger on
        // each side.
        if ((state.isInView()) && (focused) && (this.linkType == 2)) {
            g.setColor(65280);
            if (this.frame % 2 == 0) {
                g.drawRoundRect(super.parent.cellX - 1, super.parent.cellY - 1, super.parent.innerWidth + 2, super.parent.innerHeight + 2, 4, 4);
            } else {
                g.drawRoundRect(super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 4, 4);
            }
        }

        // grid was cleared at the start of paint and is filled once here. offsetX and offsetY take
        // the first rectangle's corner. With no rectangles, grid stays null and contains finds
        // nothing.
        if ((grid == null) && (gridRects.size() > 0)) {
            grid = new short[gridRects.size()][4];
            gridRects.copyInto(grid);
            super.offsetX = grid[0][0];
            super.offsetY = grid[0][1];
        }
        // A command starting with "m:" (which fire treats as opening a child form) gets a marker
        // drawn 10 px from the parent's right edge, centred vertically.
        if (((this.linkType == 1) || (this.linkType == 2) || (this.linkType == 6)) && (this.command != null) && (this.command.startsWith("m:"))) {
            Painter.marker.draw(g, super.parent.cellX + super.parent.innerWidth - 10, super.parent.cellY + (super.parent.innerHeight >> 1), 0, 0);
        }

        boolean itemFlashVisible = true;
        if (this.flashMode != null && this.flashMode.equals("ff")) {
            if (GameScreen.frameCount % 3 <= 0) itemFlashVisible = false;
        } else if (this.flashMode != null && this.flashMode.equals("fs")) {
            if (GameScreen.frameCount % 5 <= 0) itemFlashVisible = false;
        }
        // Frame styles 0 to 2 for "m0" to "m2", the alternate frame for "m3"; each blinks with
        // flashMode.
        if (this.mark != null && this.mark.equals("m0")) {
            if (itemFlashVisible) {
                Painter.drawFrame(g, super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 0);
            }
        } else if (this.mark != null && this.mark.equals("m1")) {
            if (itemFlashVisible) {
                Painter.drawFrame(g, super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 1);
            }
        } else if (this.mark != null && this.mark.equals("m2")) {
            if (itemFlashVisible) {
                Painter.drawFrame(g, super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 2);
            }
        } else if (this.mark != null && this.mark.equals("m3")) {
            if (itemFlashVisible) {
                Painter.drawFrameAlt(g, super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight);
            }
        }

        // If the cursor ends on the row where the first rectangle started (or where painting
        // began, when no rectangle was recorded), 3 px of space is added before the next item.
        if (super.offsetY == state.y) state.x = (short) (state.x + 3);
        return state;
    }

    /**
     * Places and draws the icon at the cursor, adds its hit rectangle, raises the row height to
     * the icon's height, and moves x past the icon plus 2 px. Without an icon it returns the state
     * unchanged. The drawing depends on linkType.
     */
    private DrawState layoutCells(Graphics g, DrawState state, Vector gridRects, short[] unused) {
        boolean focused = root().focusedItem == this;
        if (iconIndex >= 0) {
            if (super.parent instanceof ButtonField) {
                // The sole child of a ButtonField, with no caption, is centred in the field.
                // Example: cellX 0, innerWidth 60 and a 20 px icon give x 20. Vertical centring is
                // skipped when the parent's innerHeight holds Short.MIN_VALUE.
                if ((((ButtonField) super.parent).childCount == 1) && (caption == null)) {
                    state.x = (short) (super.cellX + (super.innerWidth >> 1) - (measureWidth(state, iconIndex) >> 1));
                    if (super.parent.innerHeight != Short.MIN_VALUE) {
                        state.y = (short) (super.cellY + (super.parent.innerHeight >> 1) - (measureHeight(state, iconIndex) >> 1));
                    }
                } else {
                    // Otherwise the icon moves to a new row when it would pass the right edge.
                    if (state.x + measureWidth(state, iconIndex) > super.cellX + super.innerWidth) {
                        state.y = (short) (state.y + state.rowHeight);
                        state.x = super.cellX;
                    }
                }
                // In a ButtonField the hit rectangle is the size of the parent's whole box,
                // measured from the cursor.
                gridRects.addElement(new short[]{state.x, state.y, (short) (state.x + super.parent.innerWidth), (short) (state.y + super.parent.innerHeight)});
            } else {
                if (state.x + measureWidth(state, iconIndex) > super.cellX + super.innerWidth) {
                    state.y = (short) (state.y + state.rowHeight);
                    state.x = super.cellX;
                }
                // Elsewhere the hit rectangle is the icon's own size.
                gridRects.addElement(new short[]{state.x, state.y, (short) (state.x + measureWidth(state, iconIndex)), (short) (state.y + measureHeight(state, iconIndex))});
            }
            if (state.rowHeight < measureHeight(state, iconIndex)) {
                state.rowHeight = (short) measureHeight(state, iconIndex);
            }
            if (state.isInView()) {
                // Plain icon, with a pulsing outline when focused.
                if (this.linkType == 0) {
                    boolean flashVisible = true;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        if (GameScreen.frameCount % 3 <= 0) flashVisible = false;
                    } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                        if (GameScreen.frameCount % 5 <= 0) flashVisible = false;
                    }

                    if (flashVisible) {
                        drawIcon(g, state, state.x, state.y);
                    }
                    if (focused) {
                        g.setColor(65280);
                        if (this.frame % 2 == 0) {
                            g.drawRect(state.x - 1, state.y - 1, measureWidth(state, iconIndex) + 1, measureHeight(state, iconIndex) + 1);
                        } else {
                            g.drawRect(state.x, state.y, measureWidth(state, iconIndex) - 1, measureHeight(state, iconIndex) - 1);
                        }
                    }
                } else if (this.linkType == 1) {
                    // Menu items draw only an animated pointer, and only when focused: (frame / 2)
                    // % 3 steps through indices 0, 1 and 2, changing every two frames. It sits
                    // labelWidth left of the text centre, 5 px above the line's middle.
                    if (focused) {
                        if (this.labelWidth > 0) {
                            state.iconSet.drawIcon(g, (this.frame / 2) % 3, state.x + (super.textWidth >> 1) - this.labelWidth, state.y + (GameScreen.lineHeight >> 1) - 5, 0);
                        } else {
                            state.iconSet.drawIcon(g, (this.frame / 2) % 3, state.x, state.y + (GameScreen.lineHeight >> 1) - 5, 0);
                        }
                    }
                } else if (this.linkType == 4) {
                    // Chat icons alternate between iconIndex and iconIndex + 1 every two frames.
                    state.iconSet.drawIcon(g, iconIndex + (this.frame / 2) % 2, state.x, state.y + 3, 0);
                } else if (this.linkType == 2) {
                    if (focused) {
                        g.setColor(9508888);
                        g.fillRoundRect(super.parent.cellX, super.parent.cellY, super.parent.innerWidth, super.parent.innerHeight, 4, 4);
                    }
                    boolean cellFlashVisible = true;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        if (GameScreen.frameCount % 3 <= 0) cellFlashVisible = false;
                    } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                        if (GameScreen.frameCount % 5 <= 0) cellFlashVisible = false;
                    }
                    if (cellFlashVisible) {
                        drawIcon(g, state, state.x, state.y);
                    }
                } else if (this.linkType == 3) {
                    boolean buttonFlashVisible = true;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        if (GameScreen.frameCount % 3 <= 0) buttonFlashVisible = false;
                    } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                        if (GameScreen.frameCount % 5 <= 0) buttonFlashVisible = false;
                    }
                    if (buttonFlashVisible) {
                        drawIcon(g, state, state.x, state.y);
                    }
                    if (focused) {
                        g.setColor(65280);
                        if (this.frame % 2 == 0) {
                            g.drawRect(state.x, state.y, measureWidth(state, iconIndex), measureHeight(state, iconIndex));
                        } else {
                            g.drawRect(state.x + 1, state.y + 1, measureWidth(state, iconIndex) - 2, measureHeight(state, iconIndex) - 2);
                        }
                    }
                } else if (this.linkType == 6) {
                    boolean rimFlashVisible = true;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        if (GameScreen.frameCount % 3 <= 0) rimFlashVisible = false;
                    } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                        if (GameScreen.frameCount % 5 <= 0) rimFlashVisible = false;
                    }
                    if (rimFlashVisible) {
                        drawIcon(g, state, state.x, state.y);
                    }
                    if ((this.rimMode != null) && (!this.rimMode.equals("r0"))) {
                        if (this.rimMode.equals("r1")) {
                            if ((!focused) || (this.frame % 3 != 0)) {
                                Painter.drawFrame(g, state.x, state.y, measureWidth(state, iconIndex), measureHeight(state, iconIndex), 1);
                            }
                        } else if (this.rimMode.equals("r2")) {
                            if ((!focused) || (this.frame % 3 != 0)) {
                                Painter.drawFrame(g, state.x, state.y, measureWidth(state, iconIndex), measureHeight(state, iconIndex), 2);
                            }
                        }
                    } else if ((!focused) || (this.frame % 3 != 0)) {
                        Painter.drawFrame(g, state.x, state.y, measureWidth(state, iconIndex), measureHeight(state, iconIndex), 0);
                    }
                }
                // Cover icon centred on the main icon. Example: a 32 px icon and a 16 px cover
                // give an offset of 8 on each axis.
                if (this.cover != -1) {
                    boolean coverFlashVisible = true;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        if (GameScreen.frameCount % 3 <= 0) coverFlashVisible = false;
                    } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                        if (GameScreen.frameCount % 5 <= 0) coverFlashVisible = false;
                    }
                    if (coverFlashVisible) {
                        state.iconSet.drawIcon(g, this.cover, state.x + (measureWidth(state, iconIndex) - measureWidth(state, cover) >> 1), state.y + (measureHeight(state, iconIndex) - measureHeight(state, cover) >> 1), 0);
                    }
                }
                // Inside a ButtonField the badge blinks and is drawn in the default text colour;
                // elsewhere it uses the current colour and ignores flashMode.
                if (this.number > 0) {
                    if (super.parent instanceof ButtonField) {
                        boolean numberFlashVisible = true;
                        if (this.flashMode != null && this.flashMode.equals("ff")) {
                            if (GameScreen.frameCount % 3 <= 0) numberFlashVisible = false;
                        } else if (this.flashMode != null && this.flashMode.equals("fs")) {
                            if (GameScreen.frameCount % 5 <= 0) numberFlashVisible = false;
                        }
                        if (numberFlashVisible) {
                            g.setColor(16777215);
                            state.iconSet.drawNumber(g, this.number, state.x, state.y + 1);
                        }
                    } else {
                        state.iconSet.drawNumber(g, this.number, state.x, state.y + 1);
                    }
                }
            }
            state.x = (short) (state.x + measureWidth(state, iconIndex) + 2);
        }
        return state;
    }

    /**
     * True only when the point lies strictly inside a rectangle recorded by the latest paint, so
     * edges do not count. Before the first paint grid is null and the result is false.
     */
    public final boolean contains(int qx, int qy) {
        if (this.grid != null) {
            for (int i = 0; i < this.grid.length; i++) {
                if ((qx > this.grid[i][0]) && (qy > this.grid[i][1]) && (qx < this.grid[i][2]) && (qy < this.grid[i][3])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only visible items with a command can take focus.
     */
    public final boolean isFocusable() {
        return (this.command != null) && (super.visible);
    }

    /**
     * Fires on the fire key, star or right soft key, clearing the canvas key state first.
     */
    public final void onKeys() {
        Form2 form = root();
        if (form.canvas != null) {
            if ((form.canvas.isActionPressed(GameScreen.ACTION_FIRE)) || (form.canvas.isActionPressed(GameScreen.KEY_STAR)) || (form.canvas.isActionPressed(GameScreen.SOFT_RIGHT))) {
                form.canvas.resetKeys();
                fire();
            }
        }
    }

    /**
     * Fires without using the coordinates.
     */
    public final void onPointer(int qx, int qy) {
        fire();
    }

    /**
     * Expects "type:param:digits:_:a:b", optionally followed by "|" and a boost spec with the same
     * six fields; field 3 is never read. A null spec or one shorter than 3 characters leaves
     * effectData and boostData as they were. Non-numeric fields throw NumberFormatException.
     */
    public final void parseSpec(String spec) {
        if ((spec == null) || (spec.length() < 3)) return;
        int divider = spec.indexOf('|');
        String boostSpec = null;
        if (divider >= 0) {
            boostSpec = spec.substring(divider + 1);
            spec = spec.substring(0, divider);
        }

        String[] effectParts = GameUtil.splitTokens(spec, ':');
        if (effectParts.length != 6) {
            this.effectData = null;
        } else {
            this.effectType = Short.parseShort(effectParts[0]);
            this.rawEffectType = this.effectType;
            // Type 1 is treated as type 0 from here on, but rawEffectType keeps the 1 for
            // drawEffect.
            if (this.effectType == 1) this.effectType = 0;
            if (isSpecialType(this.effectType)) {
                // effectParam is only read for type 0, which includes a raw 1.
                if ((this.effectType == 0) || (this.effectType == 1)) {
                    this.effectParam = Byte.parseByte(effectParts[1]);
                }

                // two decimal digits per entry, followed by three trailing slots
                String encoded = effectParts[2];
                // Example: digits "0512" with fields 4 and 5 of "7" and "8" give [5, 12, 7, 8, 0];
                // the last slot starts at zero and later holds the showFight flag. Odd-length
                // digits clear effectData.
                if ((encoded != null) && (encoded.length() % 2 == 0)) {
                    this.effectData = new short[encoded.length() / 2 + 3];
                    int dataLen = this.effectData.length;
                    for (int i = 0; i < dataLen - 3; i++) {
                        this.effectData[i] = Short.parseShort(encoded.substring(i * 2, i * 2 + 2), 10);
                    }
                    this.effectData[dataLen - 3] = Short.parseShort(effectParts[4]);
                    this.effectData[dataLen - 2] = Short.parseShort(effectParts[5]);
                } else {
                    this.effectData = null;
                }
            } else {
                // Non-special types keep just field 1.
                this.effectData = new short[1];
                this.effectData[0] = Short.parseShort(effectParts[1]);
            }
        }

        if (boostSpec != null) {
            effectParts = GameUtil.splitTokens(boostSpec, ':');
            // A malformed boost spec clears boostData but keeps the effect parsed above.
            if (effectParts.length != 6) {
                this.boostData = null;
                return;
            }
            this.boostType = Short.parseShort(effectParts[0]);
            String encoded = effectParts[2];
            if ((encoded == null) || (encoded.length() % 2 != 0)) {
                this.boostData = null;
                return;
            }
            this.boostData = new short[encoded.length() / 2 + 3];
            int dataLen = this.boostData.length;
            for (int i = 0; i < dataLen - 3; i++) {
                this.boostData[i] = Short.parseShort(encoded.substring(i * 2, i * 2 + 2), 10);
            }
            this.boostData[dataLen - 3] = Short.parseShort(effectParts[4]);
            this.boostData[dataLen - 2] = Short.parseShort(effectParts[5]);
        } else {
            this.boostData = null;
        }
    }

    /**
     * Rebuilds only the first three fields plus a trailing colon; fields 4 and 5 are not written
     * back. Each entry is written as its tens digit then its units digit. Example: type 0, param
     * 3, [5, 12, ...] give "0:3:0512:".
     */
    public final String encodeEffect() {
        if (this.effectData == null) return null;
        String encoded = "";
        if (isSpecialType(this.effectType)) {
            int dataLen = this.effectData.length;
            for (int i = 0; i < dataLen - 3; i++) {
                encoded = encoded + this.effectData[i] / 10;
                encoded = encoded + (this.effectData[i] % 10);
            }
            return new StringBuffer().append(this.effectType).append(":").append(this.effectParam).append(":").append(encoded).append(":").toString();
        }
        // A negative single value yields null; otherwise the text is "type:value::".
        if (this.effectData[0] < 0) return null;
        return new StringBuffer().append(this.effectType).append(":").append(this.effectData[0]).append("::").toString();
    }

    /**
     * Same digit encoding as encodeEffect, with the param field left empty: "type::digits:".
     */
    public final String encodeBoost() {
        if (this.boostData == null) return null;
        String encoded = "";
        int dataLen = this.boostData.length;
        for (int i = 0; i < dataLen - 3; i++) {
            encoded = encoded + this.boostData[i] / 10;
            encoded = encoded + (this.boostData[i] % 10);
        }
        return new StringBuffer().append(this.boostType).append("::").append(encoded).append(":").toString();
    }

    /**
     * Reads the item's attributes, then its text. Order matters: "pic" comes before "type", so a
     * menu falls back to icon 0 only when no icon was given. Colours are hexadecimal; a bad "c"
     * value is caught and printed, while other bad numbers throw out of this method.
     */
    public final void readFields(AttributeReader reader) throws Exception {
        String value = reader.getAttribute(null, "pic");
        if (value != null) {
            setIcon(Short.parseShort(value));
        }
        try {
            value = reader.getAttribute(null, "c");
            if ((value != null) && (value.length() > 0) && (!value.equals("null"))) {
                this.textColor = Integer.parseInt(value, 16);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        value = reader.getAttribute(null, "bc");
        if ((value != null) && (!value.equals(""))) {
            super.bgColor = Integer.parseInt(value, 16);
        }
        readName(reader);
        value = reader.getAttribute(null, "id");
        if (value != null) {
            // "id" is narrowed to a byte and stored as kind, which later picks the icon size for
            // non-special effect types.
            super.kind = (byte) Integer.parseInt(value);
        }
        value = reader.getAttribute(null, "pl");
        if ((value != null) && (value.equals("min"))) {
            this.layout = 1;
        }
        if ((value != null) && (value.equals("s"))) {
            this.layout = 2;
        }
        this.command = reader.getAttribute(null, "cmd");
        // Items in a "list" form always get command "s", which fire turns into returning this
        // item's caption and value to the opening form.
        if (((super.parent instanceof Form2)) && (((Form2) super.parent).type.equals("list"))) {
            this.command = "s";
        }
        value = reader.getAttribute(null, "num");
        if (value != null) {
            this.number = Byte.parseByte(value);
        }
        value = reader.getAttribute(null, "type");
        if (value != null) {
            if (value.equals("menu")) {
                this.linkType = 1;
                if (this.iconIndex == -1) this.iconIndex = 0;
            } else if (value.equals("cell")) {
                this.linkType = 2;
            } else if (value.equals("but")) {
                this.linkType = 3;
            } else if (value.equals("chat")) {
                this.linkType = 4;
            } else if (value.equals("undln")) {
                this.linkType = 5;
            } else if (value.equals("rim")) {
                this.linkType = 6;
            }
        }
        value = reader.getAttribute(null, "btn");
        if (value != null) {
            this.buttonName = value;
        }
        value = reader.getAttribute(null, "flash");
        this.flashMode = value;
        value = reader.getAttribute(null, "alt");
        if ((value != null) && (value.length() > 0)) {
            super.hint = value;
        }
        value = reader.getAttribute(null, "rim");
        this.rimMode = value;
        value = reader.getAttribute(null, "isa");
        // Any "isa" value, even empty, marks the item focused.
        if (value != null) {
            super.focused = true;
        }
        value = reader.getAttribute(null, "hk");
        if ((value != null) && (value.length() > 0)) {
            this.hotkey = value.charAt(0);
        }
        value = reader.getAttribute(null, "udk1");
        if ((value != null) && (value.length() > 0)) {
            this.key1 = Byte.parseByte(value);
        }
        value = reader.getAttribute(null, "udk2");
        if ((value != null) && (value.length() > 0)) {
            this.key2 = Byte.parseByte(value);
        }
        value = reader.getAttribute(null, "udk1_s");
        if ((value != null) && (value.length() > 0)) {
            this.key1Label = value;
        }
        value = reader.getAttribute(null, "udk2_s");
        if ((value != null) && (value.length() > 0)) {
            this.key2Label = value;
        }
        this.onCommand = reader.getAttribute(null, "oc");
        this.onTap = reader.getAttribute(null, "ot");
        this.onFinish = reader.getAttribute(null, "of");
        this.value = reader.getAttribute(null, "val");
        parseSpec(reader.getAttribute(null, "eq"));
        value = reader.getAttribute(null, "cov");
        if (value != null) {
            this.cover = Short.parseShort(value);
        }
        value = reader.getAttribute(null, "del");
        if (value != null) {
            this.deleteTarget = value;
        }
        value = reader.getAttribute(null, "hide");
        // Any "hide" value except "n" hides the item.
        if ((value != null) && (!value.equals("n"))) {
            super.visible = false;
        }
        value = reader.getAttribute(null, "mark");
        if (value != null) {
            this.mark = value;
        }

        value = reader.nextText();
        // The hotkey character becomes the first character of the caption; whitespace-only text
        // leaves the caption unchanged.
        if (this.hotkey != 0) value = this.hotkey + value;
        if (value.trim().length() != 0) setCaption(value);

        MarkupNode.waitForTag(reader, "a");
    }

    public final void resetTextColor() {
        this.textColor = 16777215;
    }

	/**
	 * Routes the command through the root form. The form's label, if any, is appended after ':'.
	 * Then the head token picks the action: "m" opens a named child form, "s" closes the form and
	 * hands caption and value back to its opener, and anything else goes to onItemCommand.
	 * readToken consumes the buffer, so onCommand's "cmd" variable holds only what is left.
	 * Example: "m:shop" with label "x" opens child "shop" with label "x", and cmd is "x".
	 */
	public final void fire() {
		if (this.command == null) return;
		if (this.iconIndex == 10010) return;

		Form2 form = root();

		StringBuffer command = new StringBuffer(this.command);
		if (form.label != null) {
			command.append(':');
			command.append(form.label);
		}

		// Items with icon 10000 run only onFinish, with the full command string as "cmd", and skip
		// every other action and script.
		if (this.iconIndex == 10000) {
			if (this.onFinish != null) {
				form.getCommandRunner().setVariable("cmd", new StringValue(command.toString()));
				form.getCommandRunner().runScript(this.onFinish);
			}

			return;
		}
		String head;
		if ((head = readToken(command, ':')).equals("m")) {
			Form2 target;
			if ((target = form.findChildByName(readToken(command, ':'))) != null) {
				// Any text left after the child's name becomes the child form's label.
				if (command.length() > 0) target.label = command.toString();

				form.handle(target);
				target.autoRun = true;
			}
		} else if (head.equals("s")) {
			form.close();
			FormHost owner;
			if (((owner = form.host) instanceof Form2)) {
				Form2 form1 = (Form2) owner;
				if ((form1.focusedItem instanceof ChoiceItem)) {
					ChoiceItem choice;
					(choice = (ChoiceItem) form1.focusedItem).choiceValue = this.caption;
					choice.selectedValue = this.value;
				} else if (form1.focusedItem instanceof UiItem) {
					UiItem cell = (UiItem) form1.focusedItem;
					cell.setCaption(this.caption);
					cell.value = this.value;
				}
			}
		} else {
			// The head that readToken removed is put back. Example: "buy:3" becomes "buy" and "3",
			// then "buy:3" again.
			command.insert(0, ':');
			command.insert(0, head);
			form.onItemCommand(this, command.toString());
		}

		if (this.onCommand != null) {
			form.getCommandRunner().setVariable("cmd", new StringValue(command.toString()));
			form.getCommandRunner().runScript(this.onCommand);
		}
		FormHost parent2;
		// onTap runs in the opener's script runner and needs the opener to be a Form2.
		if ((this.onTap != null) && ((parent2 = form.host) instanceof Form2)) {
			((Form2) parent2).getCommandRunner().runScript(this.onTap);
		}
	}

	/**
	 * Removes characters from the front of the buffer up to and including the first delimiter, and
	 * returns those before it. Example: "m:shop:x" returns "m" and leaves "shop:x". With no
	 * delimiter the whole buffer is returned and left empty.
	 */
	public static String readToken(StringBuffer command, char delimiter) {
		StringBuffer token = new StringBuffer();

		while (command.length() > 0) {
			char ch = command.charAt(0);
			command.deleteCharAt(0);

			if (ch == delimiter) break;
			
			token.append(ch);
		}
		return token.toString();
	}

	public final void setCommand(String command) {
		// The literal string "null" clears the command, which also makes the item unfocusable.
		if ((command != null) && (command.equals("null"))) {
			this.command = null;
		} else {
			this.command = command;
		}
	}

	public final void setNumber(int num) {
		// Narrowed to a byte, so 300 becomes 44.
		this.number = (byte) num;
	}

	public final void setCover(int num) {
		this.cover = (short) num;
	}

	public final void setIcon(int index) {
		this.iconIndex = (short) index;
	}

	public final int getIcon() {
		return this.iconIndex;
	}

	/**
	 * Without effect data the plain icon width is used. Special types first set the last slot's
	 * flag from value: the slot is reduced mod 10000, then 10000 is added back for "showFight".
	 * Repeated calls therefore keep 3 or 10003 rather than piling up. Type -3 measures the icon
	 * stored in effectData[0]; any other type uses kind.
	 */
	private int measureWidth(DrawState state, int icon) {
		if (this.effectData == null) return Painter.iconWidth(icon);
		if (isSpecialType(this.effectType)) {
			// the last slot carries a +10000 flag while "showFight" is set
			this.effectData[(this.effectData.length - 1)] = (short) (this.effectData[(this.effectData.length - 1)] % 10000);
			if ((this.value != null) && (this.value.equals("showFight"))) {
				this.effectData[(this.effectData.length - 1)] += 10000;
			}
			return state.iconSet.iconWidth(this.effectType, -1);
		}
		if (this.effectType == -3) return Painter.iconWidth(this.effectData[0]);
		if (this.effectType == 1) this.effectType = 0;
		return state.iconSet.iconWidth(this.effectType, super.kind);
	}

	/**
	 * Like measureWidth, but special types are capped at the parent's innerHeight unless that
	 * holds Short.MIN_VALUE.
	 */
	private int measureHeight(DrawState state, int icon) {
		if (this.effectData == null) return Painter.measureIcon(icon);
		if (isSpecialType(this.effectType)) {
			this.effectData[(this.effectData.length - 1)] = (short) (this.effectData[(this.effectData.length - 1)] % 10000);
			if ((this.value != null) && (this.value.equals("showFight"))) {
				this.effectData[(this.effectData.length - 1)] += 10000;
			}
			if ((super.parent.innerHeight != Short.MIN_VALUE) && (state.iconSet.iconHeight(this.effectType, -1) > super.parent.innerHeight)) {
				return super.parent.innerHeight;
			}
			return state.iconSet.iconHeight(this.effectType, -1);
		}

		if (this.effectType == -3) return Painter.measureIcon(this.effectData[0]);
		return state.iconSet.iconHeight(this.effectType, super.kind);
	}

	/**
	 * Special types draw the effect and then, when boostData is set, a second layer with the final
	 * flag true.
	 */
	private void drawIcon(Graphics g, DrawState state, int px, int py) {
		if (this.effectData == null) {
			state.iconSet.drawIcon(g, this.iconIndex, px, py, 0);
			return;
		}
		if (isSpecialType(this.effectType)) {
			this.effectData[(this.effectData.length - 1)] = (short) (this.effectData[(this.effectData.length - 1)] % 10000);
			if ((this.value != null) && (this.value.equals("showFight"))) {
				this.effectData[(this.effectData.length - 1)] += 10000;
			}
			state.iconSet.drawEffect(g, this.effectType, this.rawEffectType, this.effectParam, this.effectData, px, py, super.parent.innerWidth, super.parent.innerHeight, 0, false);
			if (this.boostData != null)
				state.iconSet.drawEffect(g, this.effectType, this.rawEffectType, this.effectParam, this.boostData, px, py, super.parent.innerWidth, super.parent.innerHeight, 0, true);
		} else if (this.effectType == -3) {
			state.iconSet.drawIcon(g, this.effectData[0], px, py, 0);
		} else {
			state.iconSet.drawTypedIcon(g, this.effectType, this.effectData[0], px, py, 0);
		}
	}

	private void drawText(Graphics g, String text, int px, int py, int anchor, boolean focused) {
		if (focused) {
			int tw = GameScreen.font.stringWidth(text);
			int th = GameScreen.lineHeight;
			int rx = px;
			int ry = py;
			int oldColor = g.getColor();
			g.setColor(9508888);
			if ((anchor | Graphics.RIGHT) == anchor) rx -= tw;
			if ((anchor | Graphics.HCENTER) == anchor) rx -= (tw / 2);
			if ((anchor | Graphics.VCENTER) == anchor) ry -= (th / 2);
			if ((anchor | Graphics.BOTTOM) == anchor) ry -= th;
			if ((this.linkType != 3) && (this.linkType != 6)) {
				if (!(super.parent instanceof ButtonField)) {
					g.fillRect(rx, ry, tw, th);
				} else {
					ButtonField b = (ButtonField) super.parent;
					if ((b.style != null) && (b.style.equals("btn"))) {
					} else {
						g.fillRect(rx, ry, tw, th);
					}
				}
			}
			g.setColor(oldColor);
		}
		g.drawString(text, px, py, anchor);

		if (this.linkType == 5) {
			int tw = GameScreen.font.stringWidth(text);
			int th = GameScreen.font.getHeight();
			g.drawLine(px, py + th - 2, px + tw, py + th - 2);
		}
	}

	/**
	 * Per-character version of drawText, with the same focus highlight and underline, sized to a
	 * single character.
	 */
	private void drawChar(Graphics g, char ch, int px, int py, int anchor, boolean focused) {
		if (focused) {
			int tw = GameScreen.font.charWidth(ch);
			int th = GameScreen.lineHeight;
			int rx = px;
			int ry = py;
			int oldColor = g.getColor();
			g.setColor(9508888);
			if ((anchor | Graphics.RIGHT) == anchor) rx -= tw;
			if ((anchor | Graphics.HCENTER) == anchor) rx -= (tw / 2);
			if ((anchor | Graphics.VCENTER) == anchor) ry -= (th / 2);
			if ((anchor | Graphics.BOTTOM) == anchor) ry -= th;
			if ((this.linkType != 3) && (this.linkType != 6))
				if (!(super.parent instanceof ButtonField)) {
					g.fillRect(rx, ry, tw, th);
				} else {
					ButtonField b = (ButtonField) super.parent;
					if ((b.style != null) && (b.style.equals("btn"))) {
					} else {
						g.fillRect(rx, ry, tw, th);
					}
				}
			g.setColor(oldColor);
		}
		g.drawChar(ch, px, py, anchor);

		if (this.linkType == 5) {
			int tw = GameScreen.font.charWidth(ch);
			int th = GameScreen.font.getHeight();
			g.drawLine(px, py + th - 2, px + tw, py + th - 2);
		}
	}

	/**
	 * Types 0 and 1, 5 to 49, and 500 and above; 2 to 4, 50 to 499 and negative types use a single
	 * value.
	 */
	private static boolean isSpecialType(short t) {
		return (t == 0) || (t == 1) || ((t >= 5) && (t < 50)) || (t >= 500);
	}

	public final void setMark(String mark) {
		this.mark = mark;
		// As with setCommand, the string "null" clears the mark.
		if ((this.mark != null) && (this.mark.equals("null"))) {
			this.mark = null;
		}
	}
}
