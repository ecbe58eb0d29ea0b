/*
 * Unit subclass for team 0 entries that are read from a DataReader and drawn with a name, icons
 * and a label. readFrom consumes fields in the exact order the stream holds them, including two
 * skipped bytes. Only when canPlaceAt accepts the position is the unit added to ActorManager and
 * its map cell marked. paintName picks a colour from role, hero membership, selection, hover and
 * hiding, then stacks icons above the name. paintLabel draws the title and a sprite that depends
 * on side.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BuildingNode extends Unit {

    public boolean hovered;

    public short dir, nick, deviceId, password;

    public String note;
    public boolean hasMail;
    public boolean hasFlag;

    public BuildingNode() {
        team = 0;
    }

    public final void readFrom(final DataReader src) {
        try {
            id = src.readInt();
            sceneCol = src.readShort();
            sceneRow = src.readShort();
            userName = src.readString();
            applyPalette(src.readString());
            side = src.readByte();
            // Skipped byte, read so that the fields after it stay aligned.
            src.readByte();
            career = src.readByte();
            src.readByte();
            level = src.readShort();
            role = src.readByte();
            dir = src.readShort();
            nick = src.readShort();
            deviceId = src.readShort();
            password = src.readShort();
            setState(src.readByte());
            stepOffsets[0] = src.readByte();
            // The second step offset is half the first, by an arithmetic shift: 9 gives 4.
            stepOffsets[1] = (byte) (stepOffsets[0] >> 1);
            isHidden = src.readBoolean();
            tooltip = src.readString();

            // If the position is not placeable, the fields stay set but the unit is neither
            // registered nor marked on the map.
            if (canPlaceAt(sceneCol, sceneRow)) {
                heightOffset = (byte) (GameCanvas.sharedPainter
                        .getFrameHeight(spriteSet, -1) - 5);
                ActorManager.add(this);
                PacketHandler.getMap().setMarked(cellX, cellY,
                        true);
                // Only a state other than 1 resets the action to 0.
                if (state != 1) {
                    setAction((byte) 0);
                }
                setDirection((byte) 1);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public final void paintName(final Graphics g) {
        // Later checks override earlier ones: hiding beats the highlight, and the highlight beats
        // role 1.
        int color = 0x0058fd;
        if (role == 1) {
            color = 0xff0000;
        }
        if (PacketHandler.getHero().containsMember(this)
                || (PacketHandler.getHero().lastTimer == id) || selected
                || hovered) {
            color = 0x3bf3ff;
        }

        if (isHidden) {
            color = 0xff7800;
        }

        Painter.drawText(g, userName, getX(),
                getY() - heightOffset - 15 - (26 - GameScreen.lineHeight) / 2
                        - GameScreen.lineHeight, 0x000000, color, Graphics.TOP
                        | Graphics.HCENTER);

        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                // Icons are centred as a row above the name. With 3 icons of width 10, the first
                // starts 15 pixels left of the unit's x. A non-positive entry leaves its gap
                // empty.
                if (icons[i] > 0) {
                    final int width = Painter.iconWidth(icons[i]);
                    final int height = Painter.measureIcon(icons[i]);
                    GameCanvas.sharedPainter.drawSprite(g,
                            icons[i],
                            (getX() - (icons.length * width / 2) + (i * width))
                                    , getY() - heightOffset - 15
                                    - (26 - GameScreen.lineHeight) / 2
                                    - GameScreen.lineHeight - height, 0);

                }
            }
        }
    }

    public final void paintLabel(final Graphics g) {
        int width = 0;

        // The title is drawn only when viewSettings[4] is 0. Its width then shifts the side sprite
        // right by half that width; otherwise the width stays 0.
        if ((title != null)
                && (PacketHandler.getCanvas().viewSettings[4] == 0)) {
            width = GameScreen.font.stringWidth(title);
            Painter.drawText(g, title, getX() - 7, getY() - heightOffset
                    - 15 - (26 - GameScreen.lineHeight) / 2,
                    0x000000, nameColor, Graphics.TOP
                            | Graphics.HCENTER);
        }

        if (side == 0) {
            GameCanvas.sharedPainter.drawSprite(g, 326,
                    getX() + (width / 2) - 7, getY()
                            - heightOffset - 15, 0);
        } else {
            GameCanvas.sharedPainter.drawSprite(g, 327,
                    getX() + (width / 2) - 7, getY()
                            - heightOffset - 15, 0);
        }
    }
}
