package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BuildingNode extends Unit {

    public String tooltip;

    public boolean selected = false;

    public boolean hovered;

    public BuildingNode() {
        unitType = 0;
    }

    public final void readFrom(final DataReader src) {
        try {
            mode = src.readInt();
            displayX = src.readShort();
            displayY = src.readShort();
            userName = src.readString();
            applyPalette(src.readString());
            chatLog = src.readByte();
            src.readByte();
            weaponCount = src.readByte();
            src.readByte();
            spareShort = src.readWord();
            displayState = src.readByte();
            dir = src.readShort();
            nick = src.readShort();
            deviceId = src.readShort();
            password = src.readShort();
            setState(src.readByte());
            stepOffsets[0] = src.readByte();
            stepOffsets[1] = (byte) (stepOffsets[0] >> 1);
            isHidden = src.readBoolean();
            tooltip = src.readString();

            if (canPlaceAt(displayX, displayY)) {
                heightOffset = (short) (byte) (GameCanvas.resourceCache
                        .getFrameHeight(token, -1) - 5);
                ActorManager.add(this);
                PacketHandler.getScreenState().setPosition(sessionKey, lagCount,
                        true);
                if (teamRole != 1) {
                    setAction((byte) 0);
                }
                setDirection((byte) 1);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public final void paintName(final Graphics g) {
        int color = 0x0058fd;
        if (displayState == 1) {
            color = 0xff0000;
        }
        if (PacketHandler.getWorldState().containsMember(this)
                || (PacketHandler.getWorldState().lastTimer == mode) || selected
                || hovered) {
            color = 0x3bf3ff;
        }

        if (isHidden) {
            color = 0xff7800;
        }

        GameDraw.drawText(g, userName, getX(),
                getY() - heightOffset - 15 - (26 - GameScreen.lineHeight) / 2
                        - GameScreen.lineHeight, 0x000000, color, Graphics.TOP
                        | Graphics.HCENTER);

        if (needsRefresh != null) {
            for (int i = 0; i < needsRefresh.length; i++) {
                if (needsRefresh[i] > 0) {
                    final int width = GameDraw.iconWidth(needsRefresh[i]);
                    final int height = GameDraw.iconHeight(needsRefresh[i]);
                    GameCanvas.resourceCache.drawSprite(g,
                            needsRefresh[i],
                            (getX() - (needsRefresh.length * width / 2) + (i * width))
                                    , getY() - heightOffset - 15
                                    - (26 - GameScreen.lineHeight) / 2
                                    - GameScreen.lineHeight - height, 0);

                }
            }
        }
    }

    public final void paintLabel(final Graphics g) {
        int width = 0;

        if ((userId != null)
                && (PacketHandler.getPlayerState().sessionKey[4] == 0)) {
            width = GameScreen.font.stringWidth(userId);
            GameDraw.drawText(g, userId, getX() - 7, getY() - heightOffset
                    - 15 - (26 - GameScreen.lineHeight) / 2,
                    0x000000, zoneIndex, Graphics.TOP
                            | Graphics.HCENTER);
        }

        if (chatLog == 0) {
            GameCanvas.resourceCache.drawSprite(g, 326,
                    getX() + (width / 2) - 7, getY()
                            - heightOffset - 15, 0);
        } else {
            GameCanvas.resourceCache.drawSprite(g, 327,
                    getX() + (width / 2) - 7, getY()
                            - heightOffset - 15, 0);
        }
    }
}
