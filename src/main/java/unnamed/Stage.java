/*
 * Parses one comma-separated record into a scene step and draws the overlay that the step's type
 * calls for. The constructor parses at once. An actor block follows only when the actor id is
 * non-negative, and a walk target only for action modes 0 and 1. render switches on type: 1 draws
 * a wrapped dialog box at the bottom, 5 black bars at top and bottom, 6 and 7 rain or snow, and 8
 * the panel sprite; other types draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Stage {
    public byte             id;
    public byte             type;
    public short            x;
    public short            y;
    public boolean          heroSpeaks;
    public String           text;
    public short            barHeight;
    public byte             flag;
    public byte             nextEntryId;
    public byte             rank;
    public long             startSeconds;
    public int              durationSeconds;
    public byte             actorId;
    public byte             actionCode;
    public byte             paletteIndex;
    public byte             actorAction;
    public byte             actorDirection;
    public byte             actionMode;
    public short            walkToX;
    public short            walkToY;
    public Sprite           panel;
    public int              overflowLines;
    public int              cursor;
    public GameUtil         helper;

    public Stage(final String s) {
        this.type = 0;
        this.text = null;
        this.barHeight = 0;
        this.helper = new GameUtil();
        this.parse(s);
    }

    /**
     * The field order is fixed, and a malformed number throws NumberFormatException out of the
     * constructor.
     */
    private void parse(final String s) {
        final StringBuffer sb = new StringBuffer(s);
        this.id = Byte.parseByte(UiItem.readToken(sb, ','));
        this.type = Byte.parseByte(UiItem.readToken(sb, ','));
        // A 0 in this column means the hero speaks, and type-1 dialog is then prefixed with the
        // hero's name.
        this.heroSpeaks = Byte.parseByte(UiItem.readToken(sb, ',')) == 0;
        this.x = Short.parseShort(UiItem.readToken(sb, ','));
        this.y = Short.parseShort(UiItem.readToken(sb, ','));
        // This hexadecimal field is parsed and its value dropped, so the tokens after it stay in
        // step.
        Integer.parseInt(UiItem.readToken(sb, ','), 16);
        this.text = UiItem.readToken(sb, ',');
        // Given as a percentage of screen height: 10 on a 320-pixel screen gives a 32-pixel bar.
        this.barHeight = (short)(Short.parseShort(UiItem.readToken(sb, ',')) * GameScreen.screenHeight / 100);
        this.flag = Byte.parseByte(UiItem.readToken(sb, ','));
        this.nextEntryId = Byte.parseByte(UiItem.readToken(sb, ','));
        this.rank = Byte.parseByte(UiItem.readToken(sb, ','));
        this.startSeconds = Long.parseLong(UiItem.readToken(sb, ','));
        this.durationSeconds = Integer.parseInt(UiItem.readToken(sb, ','));
        // A negative actor id means no actor block follows, and panel stays null.
        if ((this.actorId = Byte.parseByte(UiItem.readToken(sb, ','))) >= 0) {
            this.panel = new Sprite();
            this.actionCode = Byte.parseByte(UiItem.readToken(sb, ','));
            this.paletteIndex = Byte.parseByte(UiItem.readToken(sb, ','));
            this.actorAction = Byte.parseByte(UiItem.readToken(sb, ','));
            this.actorDirection = Byte.parseByte(UiItem.readToken(sb, ','));
            // Only modes 0 and 1 carry a walk target; other modes leave walkToX and walkToY at 0.
            if ((this.actionMode = Byte.parseByte(UiItem.readToken(sb, ','))) == 0 || this.actionMode == 1) {
                this.walkToX = Short.parseShort(UiItem.readToken(sb, ','));
                this.walkToY = Short.parseShort(UiItem.readToken(sb, ','));
            }
        }
        this.resetOverflow();
    }

    private void resetOverflow() {
        this.overflowLines = 0;
    }

    public final void render(final Graphics graphics) {
        switch (this.type) {
            case 0 : {
                break;
            }
            case 1 : {
                graphics.setColor(0);
                String[] lines;
                // Wraps to the screen width minus 5, matching the 5-pixel inset used for the
                // text's x position.
                if (this.heroSpeaks) {
                    lines = MarkupNode.wrapText(PacketHandler.getHero().userName + "\uff1a" + this.text, GameScreen.screenWidth - 5, GameScreen.font);
                }
                else {
                    lines = MarkupNode.wrapText(this.text, GameScreen.screenWidth - 5, GameScreen.font);
                }
                // the dialog box shows between 3 and 6 lines
                int lineCount;
                if (lines.length > 6) {
                    lineCount = 6;
                    // Counts the wrapped lines that don't fit; in this class it is set only here
                    // and reset to 0 by parsing.
                    this.overflowLines = lines.length - 6;
                }
                else if (lines.length < 3) {
                    lineCount = 3;
                }
                else {
                    lineCount = lines.length;
                }
                // Each line takes the font height plus 1, with 2 pixels of padding: 4 lines of a
                // 12-pixel font give 4*13+2 = 54.
                final int height = lineCount * (GameScreen.font.getHeight() + 1) + 2;
                graphics.fillRect(0, GameScreen.screenHeight - height, GameScreen.screenWidth, height);
                Painter.drawBox(graphics, 0, GameScreen.screenHeight - height - 1, GameScreen.screenWidth, height + 2, 1);
                // The clip keeps text inside the box, so lines past the sixth are drawn but cut
                // off; the clip stays set on return.
                graphics.setClip(0, GameScreen.screenHeight - height + 1, GameScreen.screenWidth, height);
                graphics.setColor(16777215);
                for (int i = 0; i < lines.length; ++i) {
                    Painter.drawText(graphics, lines[i], 5, GameScreen.screenHeight - height + 5 + i * (GameScreen.font.getHeight() + 1), 255, 16777215, 0);
                }
                break;
            }
            case 2 : {
                graphics.setColor(16711680);
                break;
            }
            case 3 : {
                break;
            }
            case 4 : {
                break;
            }
            case 5 : {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, this.barHeight);
                graphics.fillRect(0, GameScreen.screenHeight - this.barHeight, GameScreen.screenWidth, this.barHeight);
                break;
            }
            case 6 : {
                GameUtil.drawRain(graphics);
                break;
            }
            case 7 : {
                GameUtil.drawSnow(graphics);
                break;
            }
            case 8 : {
                this.panel.draw(graphics);
                break;
            }
        }
    }
}
