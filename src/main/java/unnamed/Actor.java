package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that stands on the map: its id and name, its kind, its place and its look.
 * team: 0 other player, 1 npc or monster, 2 pet, 3 item on the ground, 6 summon, 100 the own hero.
 */
public class Actor {

    public long id;
    public String userName = null;
    public byte team;
    public byte role;
    public byte state;
    // map pixels: x, y where it is drawn; anchorX, anchorY the pixel of its cell
    public int x;
    public int y;
    public int anchorX;
    public int anchorY;
    public short cellX;
    public short cellY;
    public short lastCellX;
    public short lastCellY;
    public short targetX;
    public short targetY;
    // the tile of the whole map (cellX, cellY are cells of the loaded window)
    public short sceneCol;
    public short sceneRow;
    public int screenX;
    public int screenY;
    public short heightOffset;
    public boolean visible = true;
    // look: "spriteSet:lookVariant:equipVariants (two digits each):markerIndex"
    public short spriteSet = -1;
    public short lookVariant;
    public short[] equipVariants;
    public byte markerIndex;
    public Summon summon;

    /**
     * Splits the record on ':' into four fields, and a missing field reads as empty. So "12" gives
     * spriteSet 12, lookVariant 0, no equipVariants and markerIndex 0. A non-numeric field throws
     * NumberFormatException.
     */
    public void applyPalette(String record) {
        int start = 0;
        String[] fields = new String[4];
        for (int i = 0; i < 4; i++) {
            int end = record.indexOf(':', start);
            if (end < 0) {
                end = record.length();
            }
            fields[i] = start < end ? record.substring(start, end) : "";
            // Clamped to the length, so every field after the last ':' reads as empty instead of
            // failing in substring.
            start = end + 1 > record.length() ? record.length() : end + 1;
        }
        this.spriteSet = fields[0].length() > 0 ? Short.parseShort(fields[0]) : -1;
        this.lookVariant = fields[1].length() > 0 ? Short.parseShort(fields[1]) : 0;
        // Two digits per entry and an odd last digit is dropped, so "0102030" gives 1, 2, 3. One
        // digit alone gives no array at all.
        if (fields[2].length() > 1) {
            this.equipVariants = new short[fields[2].length() / 2];
            for (int i = 0; i < this.equipVariants.length; i++) {
                this.equipVariants[i] = Short.parseShort(fields[2].substring(i * 2, i * 2 + 2));
            }
        } else {
            this.equipVariants = null;
        }
        this.markerIndex = fields[3].length() > 0 ? Byte.parseByte(fields[3]) : 0;
    }

    /**
     * Screen position is the map pixel minus the camera offset.
     */
    public final int getX() {
        return this.x - PacketHandler.getMap().cameraX;
    }

    public final int getY() {
        return this.y - PacketHandler.getMap().cameraY;
    }

    public void tick() {
    }

    public void draw(Graphics g) {
    }
}
