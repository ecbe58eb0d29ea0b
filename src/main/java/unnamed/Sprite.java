/*
 * Unit subclass for team 1 entries that are read from a DataReader and drawn with an animated
 * badge, a role effect and a coloured name. readFrom reads fields in stream order, clamps the step
 * offset, and falls back to sprite set 2 for unknown sets of 50 or above. It registers the unit
 * and marks its map cell only when canPlaceAt accepts the position, and sets heightOffset after
 * that. draw adds overlays on top of Unit's drawing, and paintName chooses the text and colour
 * from role and state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 继承至 <code>Unit</code>。
 * */
public final class Sprite extends Unit {

    /**
     * Zero means no badge. A value n uses sprite 555+n, alternating with sprite 563+n.
     */
    public byte badge;

    /**
     * This class's own state field, separate from Unit's state, which paintName reads as
     * super.state.
     */
    public byte state;

    public boolean hasEffect;

    public Sprite() {
        super();
        team = 1;
    }

    public final void readFrom(final DataReader src) {
        try {
            id = src.readInt();
            sceneCol = src.readShort();
            sceneRow = src.readShort();
            userName = src.readString();
            applyPalette(src.readString());
            super.level = src.readShort();
            stepOffsets[0] = src.readByte();
            // Offsets of 10 or more are clamped to 8, giving a half offset of 4.
            if (stepOffsets[0] >= 10) {
                stepOffsets[0] = 8;
            }
            stepOffsets[1] = (byte) (stepOffsets[0] >> 1);

            hasEffect = src.readBoolean();
            if ((spriteSet >= 50) && (ResourceTables.findEntry(spriteSet) == null)) {
                spriteSet = 2;
                lookVariant = 0;
            }

            // An unplaceable unit stays out of the actor list and off the map, and heightOffset is
            // not recomputed.
            if (!canPlaceAt(sceneCol, sceneRow)) {
                return;
            }
            PacketHandler.getMap().setMarked(cellX, cellY,
                    true);
            ActorManager.add(this);
            setDirection((byte) 1);
            setAction((byte) 0);
            // With equipment variants, the height is measured with variant -1; otherwise it uses
            // the current lookVariant.
            if (equipVariants != null && equipVariants.length > 0) {
                heightOffset = (short) (GameCanvas.sharedPainter.getFrameHeight(spriteSet,
                        -1) - 5);
                GameCanvas.sharedPainter.getOffsetX(spriteSet, -1);
            } else if (spriteSet != -1 && spriteSet != -3) {
                heightOffset = (short) (GameCanvas.sharedPainter.getFrameHeight(spriteSet,
                        lookVariant) - 5);
            } else {
                heightOffset = (short) (GameCanvas.sharedPainter.getFrameHeight(spriteSet,
                        lookVariant) - 5);
            }

        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public final void draw(final Graphics g) {
        super.draw(g);
        if (badge > 0) {
            // Swaps between two frames every two ticks and lifts the second frame by 2 pixels.
            // Ticks 0 and 1 draw the first frame, ticks 2 and 3 the second.
            if (GameScreen.frameCount % 4 < 2) {
                GameCanvas.sharedPainter.drawSprite(g, 556 + (badge - 1), getX()
                        - 8, getY() - heightOffset
                        - GameScreen.lineHeight - 25, 0);
            } else {
                GameCanvas.sharedPainter.drawSprite(g, 556 + (badge - 1) + 8, getX()
                        - 8, getY() - heightOffset
                        - GameScreen.lineHeight - 25 - 2, 0);
            }
        }
        // Role 4 adds two sprites whose positions are jittered by random offsets on every draw.
        if (role == 4) {
            GameCanvas.sharedPainter.drawSprite(g, 336, getX() - 8
                    + GameUtil.randomInt(10), getY() - 10
                    + GameUtil.randomInt(5), 0);
            GameCanvas.sharedPainter.drawSprite(g, 337, getX() - 8
                    + GameUtil.randomInt(10), getY() - 12
                    + GameUtil.randomInt(5), 0);
        }

    }

    public final void paintName(final Graphics g) {
        int color = 0xffffff;
        String data = userName;
        // Role 1 prefixes the level and a fixed string to the name. It is yellow when this
        // sprite's state is 0 and red otherwise. Role 2 draws no name at all.
        if (role == 1) {
            data = super.level + GameUtil.strings[66] + userName;
            if (state == 0) {
                color = 0xede50f;
            } else {
                color = 0xff0000;
            }

        } else if (role == 2) {
            return;
        }
        // Unit state 3 overrides whichever colour was chosen above.
        if (super.state == 3) {
            color = 0xffb6b8;
        }
        // Role 100 passes white and blue as the two colours, in place of black and the chosen
        // colour.
        if (role == 100) {
            Painter.drawText(g, data, getX(),
                    getY() - heightOffset - GameScreen.lineHeight, 0xffffff, 0x0000ff,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            Painter.drawText(g, data, getX(),
                    getY() - heightOffset - GameScreen.lineHeight, 0x000000, color,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

}
