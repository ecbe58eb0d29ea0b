/*
 * Loads per-sprite-set resource tables and draws units and frames from them. Tiles, frames,
 * motions, equips, effects, sorts and motion heights are tables of this kind. Ids below 50 index
 * Vectors that loadAll fills in a fixed order, and the images Vector is filled by loadPak. Ids
 * 50..499 and from 500 are looked up in Hashtables keyed by the decimal string of the id;
 * loadCache creates these and clearMid/clearBig drop them. Every draw path picks a frame by
 * chaining sorts into motions into frames, then hands it to drawLayers. drawLayers paints each
 * layer's tile image or, when an image is absent, asks Cache for it and stops.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceTables {
    /**
     * Indexed directly by sprite-set id: loadAll appends exactly one entry per id from 0 to 10,
     * using null placeholders so the index of every later entry still equals its id.
     */
    public static Vector tiles;
    public static Vector frames;
    public static Vector motions;
    public static Vector equips;
    public static Vector effects;
    public static Vector sorts;
    /**
     * Not filled by loadAll: each loadPak call since the last reset appends one entry, so an id
     * here is the position of its loadPak call.
     */
    public static Vector images;
    public static Vector motionHeights;

    /**
     * Keyed by the id as a decimal string (for example "512"); lookups for ids from 500 need
     * loadCache to have run and clearBig not to have run since, or the table is null.
     */
    public static Hashtable tilesBig;
    public static Hashtable framesBig;
    public static Hashtable motionsBig;
    public static Hashtable equipsBig;
    public static Hashtable effectsBig;
    public static Hashtable sortsBig;
    public static Hashtable imagesBig;
    public static Hashtable motionHeightsBig;

    /**
     * There are no mid equip or effect tables, which is why getEquips and getEffects return null
     * for ids 50..499.
     */
    public static Hashtable tilesMid;
    public static Hashtable framesMid;
    public static Hashtable motionsMid;
    public static Hashtable sortsMid;
    public static Hashtable imagesMid;
    public static Hashtable motionHeightsMid;

    /**
     * One byte per entry, filled by loadMotionPam, with its length taken from the first byte of
     * the file.
     */
    public static byte[] motionPam;
    /**
     * Indexed [group][image]; pakData keeps undecoded PNG bytes and pakImages decoded Images, and
     * a slot-0 loadPak call sizes both from the pak header.
     */
    public static byte[][][] pakData;
    public static Image[][] pakImages = null;

    // PNG header and the IEND chunk, wrapped around each image body stored in a pak file
    public static final byte[] PNG_SIGNATURE = new byte[]{(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
    /**
     * The signature is 8 bytes and this trailer 12, which is why loadPak allocates each body
     * length plus 20.
     */
    public static final byte[] PNG_END = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};

    /**
     * The Vectors are created only when null, so calling this a second time appends eleven more
     * entries after index 10 instead of replacing the first set.
     */
    public static void loadAll() {
        if (tiles == null) {
            tiles = new Vector();
        }
        if (frames == null) {
            frames = new Vector();
        }
        if (motions == null) {
            motions = new Vector();
        }
        if (equips == null) {
            equips = new Vector();
        }
        if (effects == null) {
            effects = new Vector();
        }
        if (sorts == null) {
            sorts = new Vector();
        }
        if (images == null) {
            images = new Vector();
        }
        if (motionHeights == null) {
            motionHeights = new Vector();
        }
        // Id 0 has all seven tables.
        tiles.addElement(GameUtil.loadPairTable("/tile0.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame0.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion0.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip0.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg0.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort0.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight0.dat"));
        // Id 1 has none of these tables; the nulls keep id 2 at index 2.
        tiles.addElement(null);
        frames.addElement(null);
        motions.addElement(null);
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(null);
        motionHeights.addElement(null);
        // Id 2 has no equip or effect tables, so drawLayers falls back to tile 0 for its layers.
        tiles.addElement(GameUtil.loadPairTable("/tile2.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame2.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion2.dat"));
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort2.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight2.dat"));
        // Id 3 is a placeholder only.
        tiles.addElement(null);
        frames.addElement(null);
        motions.addElement(null);
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(null);
        motionHeights.addElement(null);
        // Id 4 has only tiles, frames and motions; getSorts and getMotionHeights return null for 4
        // before reaching these nulls.
        tiles.addElement(GameUtil.loadPairTable("/tile4.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame4.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion4.dat"));
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(null);
        motionHeights.addElement(null);
        // Read between ids 4 and 5; it fills motionPam and appends nothing to the Vectors.
        loadMotionPam();
        // Ids 5 through 9 each load the full set of seven tables.
        tiles.addElement(GameUtil.loadPairTable("/tile5.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame5.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion5.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip5.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg5.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort5.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight5.dat"));
        tiles.addElement(GameUtil.loadPairTable("/tile6.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame6.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion6.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip6.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg6.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort6.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight6.dat"));
        tiles.addElement(GameUtil.loadPairTable("/tile7.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame7.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion7.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip7.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg7.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort7.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight7.dat"));
        tiles.addElement(GameUtil.loadPairTable("/tile8.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame8.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion8.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip8.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg8.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort8.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight8.dat"));
        tiles.addElement(GameUtil.loadPairTable("/tile9.dat"));
        frames.addElement(GameUtil.loadTripleTable("/frame9.dat"));
        motions.addElement(GameUtil.loadShortArrays("/motion9.dat"));
        equips.addElement(GameUtil.loadByteTable3("/equip9.dat"));
        effects.addElement(GameUtil.loadBytePairs("/eg9.dat"));
        sorts.addElement(GameUtil.loadByteAsShortArrays("/sort9.dat"));
        motionHeights.addElement(GameUtil.loadByteTriples("/motionHeight9.dat"));
        // Id 10 is a placeholder that closes the eleven-entry run.
        tiles.addElement(null);
        frames.addElement(null);
        motions.addElement(null);
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(null);
        motionHeights.addElement(null);
    }

    // the tables of mid (50..499) and big (500..) resources, filled as they arrive
    public static void loadCache() {
        // Each call replaces every table with an empty one, discarding entries that earlier calls
        // had stored.
        ResourceTables.tilesBig = new Hashtable();
        ResourceTables.framesBig = new Hashtable();
        ResourceTables.motionsBig = new Hashtable();
        ResourceTables.equipsBig = new Hashtable();
        ResourceTables.effectsBig = new Hashtable();
        ResourceTables.sortsBig = new Hashtable();
        ResourceTables.imagesBig = new Hashtable();
        ResourceTables.motionHeightsBig = new Hashtable();
        ResourceTables.tilesMid = new Hashtable();
        ResourceTables.framesMid = new Hashtable();
        ResourceTables.motionsMid = new Hashtable();
        ResourceTables.sortsMid = new Hashtable();
        ResourceTables.imagesMid = new Hashtable();
        ResourceTables.motionHeightsMid = new Hashtable();
    }

    // before the pak files are appended again, one entry per type
    public static void reset() {
        // Emptying both lists lets the next loadPak calls append from index 0 again, so images and
        // Cache.entries stay aligned with ids. Nulling the pak arrays makes the next slot-0 read
        // allocate fresh ones.
        ResourceTables.images = new Vector();
        Cache.entries.removeAllElements();
        ResourceTables.pakData = null;
        ResourceTables.pakImages = null;
    }

    /**
     * Getters for ids from 500 use these tables without a null check, so no such lookup may run
     * until loadCache recreates them.
     */
    public static void clearBig() {
        ResourceTables.tilesBig = null;
        ResourceTables.framesBig = null;
        ResourceTables.motionsBig = null;
        ResourceTables.sortsBig = null;
        ResourceTables.equipsBig = null;
        ResourceTables.effectsBig = null;
        ResourceTables.imagesBig = null;
        ResourceTables.motionHeightsBig = null;
    }

    /**
     * Like clearBig, but for ids 50..499; findEntry is the one reader that checks for null here.
     */
    public static void clearMid() {
        ResourceTables.tilesMid = null;
        ResourceTables.framesMid = null;
        ResourceTables.motionsMid = null;
        ResourceTables.sortsMid = null;
        ResourceTables.imagesMid = null;
        ResourceTables.motionHeightsMid = null;
    }

    /**
     * Reads one part of a pak. Slot 0 carries a short total group count; every part then carries a
     * group count byte and, per group, an image count byte followed by a short length and PNG body
     * for each image. Group k of part p lands at index p*50+k, so a part other than 0 writes into
     * the arrays that an earlier slot-0 call allocated.
     */
    public static void loadPak(String fileName, boolean asImage, boolean compressed) {
        if (fileName == null) {
            // A null name still appends one entry to both lists, so the ids of later paks are
            // unchanged.
            ResourceTables.images.addElement(null);
            Cache.entries.addElement(null);
            return;
        }
        try {
            InputStream is = Painter.openResource("/" + fileName + ".pak1");
            // the part number after "_" selects a block of 50 groups
            int slot = Integer.parseInt(fileName.substring(fileName.indexOf("_") + 1));
            DataInputStream dis = new DataInputStream(is);
            // Only part 0 allocates, using the count of groups across all parts; later parts must
            // fit inside that count.
            if (slot == 0) {
                ResourceTables.pakData = null;
                int cnt;
                ResourceTables.pakData = new byte[cnt = dis.readShort()][][];
                ResourceTables.pakImages = new Image[cnt][];
            }
            // Read as a signed byte, like the per-group image count below.
            int groups = dis.readByte();
            int gi = slot * 50;
            // With slot 2 and 30 groups, this fills indices 100 to 129.
            while (gi < slot * 50 + groups) {
                int n = dis.readByte();
                ResourceTables.pakData[gi] = new byte[n][];
                ResourceTables.pakImages[gi] = new Image[n];
                int i = 0;
                while (i < n) {
                    int ln = dis.readShort();
                    // The body is read to offset 8 so the signature can fill bytes 0..7 and the
                    // trailer the last 12 bytes.
                    byte[] png = new byte[ln + 20];
                    dis.readFully(png, 8, ln);
                    System.arraycopy(PNG_SIGNATURE, 0, png, 0, 8);
                    System.arraycopy(PNG_END, 0, png, 8 + ln, 12);
                    // Compressed packs decode now and leave pakData empty; otherwise only the
                    // bytes are kept and every Image slot stays null.
                    if (compressed) {
                        ResourceTables.pakImages[gi][i] = Image.createImage(png, 0, png.length);
                    } else {
                        ResourceTables.pakData[gi][i] = png;
                    }
                    ++i;
                }
                ++gi;
            }
            dis.close();
            // Without asImage the arrays stay in the static fields for the next part to extend,
            // and neither list gets an entry.
            if (!asImage) {
                return;
            }
            // The Image array is appended even for an uncompressed pack, where every slot is null,
            // so drawLayers requests each image through Cache on first use.
            ResourceTables.images.addElement(ResourceTables.pakImages);
            if (compressed) {
                Cache.entries.addElement(null);
                ResourceTables.pakImages = null;
            } else {
                // Cache.entries receives the raw bytes only for an uncompressed pack; a compressed
                // pack gets null because its images are already decoded.
                Cache.entries.addElement(ResourceTables.pakData);
                ResourceTables.pakData = null;
            }
        }
        catch (Exception ex) {
            // Any failure, including a bad part number or a non-zero part read before slot 0, is
            // printed and swallowed; no entry is appended for this call, so later appended entries
            // sit one index lower.
            ex.printStackTrace();
        }
    }

    // ids 50..499 are looked up in the mid tables, ids from 500 in the big tables
    public static short[][] getTiles(short id) {
        // Routing shared by the getters: -1 means none, 50..499 uses the mid table, ids from 500
        // use the big table, and every other id indexes the Vector. For example, id 120 reads
        // tilesMid.get("120"), and id 7 reads tiles.elementAt(7).
        if (id == -1) {
            return null;
        }
        // Ids 2, 3 and 4 reach the same Vector entry that the last line would return.
        if (id == 4 || id == 2 || id == 3) {
            return (short[][])ResourceTables.tiles.elementAt(id);
        }
        if (id >= 50 && id < 500) {
            return (short[][])ResourceTables.tilesMid.get(id + "");
        }
        if (id >= 500) {
            return (short[][])ResourceTables.tilesBig.get(id + "");
        }
        return (short[][])ResourceTables.tiles.elementAt(id);
    }

    private static short[][] getFrames(short id) {
        if (id == -1) {
            return null;
        }
        // Same routing as getTiles, applied to the frame tables.
        if (id == 4 || id == 2 || id == 3) {
            return (short[][])ResourceTables.frames.elementAt(id);
        }
        if (id >= 50 && id < 500) {
            return (short[][])ResourceTables.framesMid.get(id + "");
        }
        if (id >= 500) {
            return (short[][])ResourceTables.framesBig.get(id + "");
        }
        return (short[][])ResourceTables.frames.elementAt(id);
    }

    public static short[][] getMotions(short id) {
        // Returns null before loadAll has filled the Vector, instead of indexing an empty one.
        if (ResourceTables.motions == null || ResourceTables.motions.size() == 0) {
            return null;
        }
        if (id == -1) {
            return null;
        }
        if (id == 4 || id == 2 || id == 3) {
            return (short[][])ResourceTables.motions.elementAt(id);
        }
        if (id >= 50 && id < 500) {
            return (short[][])ResourceTables.motionsMid.get(id + "");
        }
        if (id >= 500) {
            return (short[][])ResourceTables.motionsBig.get(id + "");
        }
        return (short[][])ResourceTables.motions.elementAt(id);
    }

    private static byte[][][] getEquips(short id) {
        if (ResourceTables.equips == null || ResourceTables.equips.size() == 0) {
            return null;
        }
        // Equips exist only for ids 0, 1, 5..49 and from 500, so every other id gives null.
        if (id == -1 || id == 4 || id == 2 || id == 3 || id >= 50 && id < 500) {
            return null;
        }
        if (id >= 500) {
            return (byte[][][])ResourceTables.equipsBig.get(id + "");
        }
        return (byte[][][])ResourceTables.equips.elementAt(id);
    }

    private static byte[][] getEffects(short id) {
        if (ResourceTables.effects == null || ResourceTables.effects.size() == 0) {
            return null;
        }
        // Effects follow the same id rules as equips, and drawLayers needs both to pick a tile.
        if (id == -1 || id == 4 || id == 2 || id == 3 || id >= 50 && id < 500) {
            return null;
        }
        if (id >= 500) {
            return (byte[][])ResourceTables.effectsBig.get(id + "");
        }
        return (byte[][])ResourceTables.effects.elementAt(id);
    }

    public static short[][] getSorts(short id) {
        // Id 4 has no sort table, which is why drawPiece reads set 4's motions by index without
        // sorts.
        if (id == -1 || id == 4) {
            return null;
        }
        // Ids 2 and 3 reach the same Vector entry as the last line would.
        if (id == 2 || id == 3) {
            return (short[][])ResourceTables.sorts.elementAt(id);
        }
        if (id >= 50 && id < 500) {
            return (short[][])ResourceTables.sortsMid.get(id + "");
        }
        if (id >= 500) {
            return (short[][])ResourceTables.sortsBig.get(id + "");
        }
        return (short[][])ResourceTables.sorts.elementAt(id);
    }

    /**
     * Ids below 50 index the Vector that loadPak appends to, so id n is the nth loadPak call since
     * reset.
     */
    public static Image[][] getImages(short id) {
        if (id == -1) {
            return null;
        }
        if (id == 4 || id == 2 || id == 3) {
            return (Image[][])ResourceTables.images.elementAt(id);
        }
        if (id >= 50 && id < 500) {
            return (Image[][])ResourceTables.imagesMid.get(id + "");
        }
        if (id >= 500) {
            return (Image[][])ResourceTables.imagesBig.get(id + "");
        }
        return (Image[][])ResourceTables.images.elementAt(id);
    }

    public static byte[][] getMotionHeights(short id) {
        // Unlike the other getters, ids 2 and 3 have no separate branch and simply index the
        // Vector.
        if (id == -1 || id == 4) {
            return null;
        }
        if (id >= 50 && id < 500) {
            return (byte[][])ResourceTables.motionHeightsMid.get(id + "");
        }
        if (id >= 500) {
            return (byte[][])ResourceTables.motionHeightsBig.get(id + "");
        }
        return (byte[][])ResourceTables.motionHeights.elementAt(id);
    }

    // the frame table of a mid (50..499) or big (500..) resource, null while it is not loaded
    public static short[][] findEntry(short id) {
        // Any id below 500, even one under 50, is looked up in framesMid.
        Hashtable table = id >= 500 ? ResourceTables.framesBig : ResourceTables.framesMid;
        // Returns null instead of throwing when the table has been cleared.
        if (table == null) {
            return null;
        }
        return (short[][])table.get(id + "");
    }

    public static int getHeight(short id) {
        // Reads the second byte of the first motion-height row; id -1 and id 4 return no table, so
        // they cannot be used here.
        return ResourceTables.getMotionHeights(id)[0][1];
    }

    public static byte getMotionPam(int id) {
        // The id must be below the count read by loadMotionPam.
        return ResourceTables.motionPam[id];
    }

    private static void loadMotionPam() {
        // The file holds a count byte followed by that many bytes.
        InputStream is = Painter.openResource("/motionPam4.dat");
        DataInputStream dis = new DataInputStream(is);
        try {
            int n = dis.readByte();
            ResourceTables.motionPam = new byte[n];
            int i = 0;
            while (i < n) {
                ResourceTables.motionPam[i] = dis.readByte();
                ++i;
            }
            dis.close();
            is.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses a draw path. A unit with a leader draws that leader; a unit with equip variants goes
     * through drawFrame, set -3 draws one sprite offset by 8 on both axes, set -1 draws a map
     * object at its scene cell, and sets 2 and 3 go through drawActor. Any other set without equip
     * variants draws nothing.
     */
    public static void drawUnit(Graphics g, boolean mirror, int x, int y, Unit mob) {
        if (mob.leader == null) {
            if (mob.equipVariants != null && mob.equipVariants.length > 0) {
                ResourceTables.drawFrame(g, x, y, mob);
                return;
            }
            if (mob.spriteSet == -3) {
                GameCanvas.sharedPainter.drawSprite(g, (int)mob.lookVariant, x - 8, y - 8, 0);
                return;
            }
            if (mob.spriteSet == -1) {
                PacketHandler.getMap().drawObjectLayer(g, mob.lookVariant, PacketHandler.getMap().findCellX(mob.sceneCol, mob.sceneRow), PacketHandler.getMap().findCellY(mob.sceneCol, mob.sceneRow), GameMap.flipTransforms[mob.markerIndex], mob.frameIndex);
                return;
            }
            if (mob.spriteSet == 2 || mob.spriteSet == 3) {
                ResourceTables.drawActor(g, mirror, x, y, mob);
                return;
            }
        } else {
            ResourceTables.drawAnimated(g, x, y, mob);
        }
    }

    private static void drawFrame(Graphics g, int x, int y, Unit mob) {
        // Indices chain: sorts[animation][subFrame] picks a motion, motions[that][frameIndex]
        // picks a frame, and frames[that] is the list of layers.
        Image[][] i = ResourceTables.getImages(mob.spriteSet);
        short[][] f = ResourceTables.getFrames(mob.spriteSet);
        short[][] m = ResourceTables.getMotions(mob.spriteSet);
        short[][] s = ResourceTables.getSorts(mob.spriteSet);
        short[][] t = ResourceTables.getTiles(mob.spriteSet);
        // An out-of-range frame index is reset to 0 on the unit itself, so the animation loops
        // from its start.
        if (mob.frameIndex >= m[s[mob.animation][mob.getSubFrame()]].length || mob.frameIndex < 0) {
            mob.frameIndex = 0;
        }
        // Linked units pass themselves along so drawLayers can draw their slot units at the layers
        // that refer to them.
        ResourceTables.drawLayers(g, i, f[m[s[mob.animation][mob.getSubFrame()]][mob.frameIndex]], t, mob.equipVariants, x, y, mob.isFacingLeft(), mob.spriteSet, mob instanceof LinkNode ? (LinkNode)mob : null);
    }

    private static void drawAnimated(Graphics g, int x, int y, Unit mob) {
        if (mob.leader != null) {
            // The leader is drawn in the follower's direction and state, not its own.
            mob.leader.setDirection(mob.direction);
            mob.leader.oldDirection = mob.oldDirection;
            // Animations from 41 on map to leader animations 0..3: 43 becomes 2, while 46 gives 5,
            // which is reset to 0.
            if (mob.animation >= 41) {
                mob.leader.animation = (byte)(mob.animation - 41);
                if (mob.leader.animation > 3) {
                    mob.leader.animation = 0;
                }
            }
            ResourceTables.drawFrame(g, x, y, mob.leader);
        }
    }

    public static void drawPiece(Graphics g, int x, int y, int s, byte f, boolean mirror) {
        // Set 4 has no sorts, so s selects a motion directly and f selects a frame inside it.
        Image[][] i = ResourceTables.getImages((short)4);
        short[][] r = ResourceTables.getTiles((short)4);
        short[][] m = ResourceTables.getFrames((short)4);
        short[][] n = ResourceTables.getMotions((short)4);
        // A missing or empty motion draws nothing instead of failing on the index.
        if (n[s] == null || n[s].length == 0) {
            return;
        }
        ResourceTables.drawLayers(g, i, m[n[s][f]], r, null, x, y, mirror, (short)4, null);
    }

    private static void drawActor(Graphics g, boolean mirror, int x, int y, Unit mob) {
        if (mob.spriteSet == -1) {
            PacketHandler.getMap().drawObjectLayer(g, mob.lookVariant, PacketHandler.getMap().findCellX(mob.sceneCol, mob.sceneRow), PacketHandler.getMap().findCellY(mob.sceneCol, mob.sceneRow), GameMap.flipTransforms[mob.markerIndex], mob.frameIndex);
            return;
        }
        Image[][] i = ResourceTables.getImages(mob.spriteSet);
        short[][] f = ResourceTables.getFrames(mob.spriteSet);
        short[][] m = ResourceTables.getMotions(mob.spriteSet);
        short[][] s = ResourceTables.getSorts(mob.spriteSet);
        short[][] t = ResourceTables.getTiles(mob.spriteSet);
        // Unlike drawFrame, the sort row here is lookVariant and the column is the animation.
        if (mob.frameIndex >= m[s[mob.lookVariant][mob.animation]].length || mob.frameIndex < 0) {
            mob.frameIndex = 0;
        }
        ResourceTables.drawLayers(g, i, f[m[s[mob.lookVariant][mob.animation]][mob.frameIndex]], t, null, x, y, mob.isFacingLeft(), mob.spriteSet, null);
    }

    // each layer takes three shorts: flags, x offset, y offset
    private static void drawLayers(Graphics g, Image[][] i, short[] h, short[][] m, short[] s, int x, int y, boolean mirror, short type, LinkNode ln) {
        // Indexed [flip][rotation] and passed straight to Painter.paintFrame.
        int[][] f = new int[][]{{Painter.FRAME_0_0, Painter.FRAME_0_1, Painter.FRAME_0_2, Painter.FRAME_0_3}, {Painter.FRAME_1_0, Painter.FRAME_1_1, Painter.FRAME_1_2, Painter.FRAME_1_3}};
        byte[][] e = ResourceTables.getEffects(type);
        byte[][][] q = ResourceTables.getEquips(type);
        // Any trailing shorts short of a full triple are ignored.
        int layerCount = h.length / 3;
        int j = 0;
        while (j < layerCount) {
            int ey;
            int ex;
            int fm;
            int ux;
            boolean secondPlayer = (h[3 * j] & 1) == 1;
            if (secondPlayer) {
                ux = h[3 * j] >> 1;
                // Mirroring negates only the x offset of the slot unit.
                ex = (short)(h[3 * j + 1] * (mirror ? -1 : 1));
                ey = h[3 * j + 2];
                // Only a visible slot within range is drawn; flags 5 gives slot number 2, which is
                // array index 1.
                if (ln != null && ux - 1 < ln.slots.length && ln.slots[ux - 1] != null && ln.slots[ux - 1].visible) {
                    ln.slots[ux - 1].setDirection(ln.direction);
                    ln.slots[ux - 1].oldDirection = ln.oldDirection;
                    int lead = 0;
                    int i2 = 0;
                    // The first mirrored slot is the lead whose animation every slot copies; with
                    // none, slot 0 is used.
                    while (i2 < ln.slots.length) {
                        if (ln.slots[i2] != null && ln.slots[i2].mirrored) {
                            lead = i2;
                            break;
                        }
                        ++i2;
                    }
                    ln.slots[ux - 1].animation = ln.slots[lead].animation;
                    ResourceTables.drawFrame(g, x + ex, y + ey, ln.slots[ux - 1]);
                }
            } else {
                int sx;
                int tile;
                // A group of -1 marks a layer with nothing to draw.
                ux = h[3 * j] >> 5;
                if (ux != -1) {
                    // Without effects, equips and a variant state, every layer uses tile 0.
                    if (e == null || q == null || s == null) {
                        tile = 0;
                    } else {
                        // The effect row holds the equip slot and a frame byte read as 0..255; the
                        // state gives that slot's variant, so the tile is
                        // equips[slot][variant][frame].
                        fm = e[ux][1] & 255;
                        sx = e[ux][0];
                        int w = s[sx];
                        tile = q[sx][w][fm];
                    }
                    // A tile of -1 skips the layer, for example an equip slot with nothing worn.
                    if (tile != -1) {
                        int unitRotMap;
                        byte ux2;
                        byte uy;
                        fm = (h[3 * j] & 31) >> 4;
                        sx = h[3 * j] >> 1 & 7;
                        unitRotMap = sx;
                        int unitRot = sx;
                        // Each tile takes two shorts in its group: width and height packed as high
                        // and low byte, then the anchor x and y packed the same way, all read as
                        // signed bytes.
                        byte uw = (byte)(m[ux][2 * tile + 0] >> 8);
                        byte uh = (byte)(m[ux][2 * tile + 0] & 255);
                        int x2 = (byte)(m[ux][2 * tile + 1] >> 8);
                        int y2 = (byte)(m[ux][2 * tile + 1] & 255);
                        short sx2 = h[3 * j + 1];
                        short sy2 = h[3 * j + 2];
                        int tx = x2;
                        int ty = y2;
                        int w = uw;
                        int h2 = uh;
                        // Rotations 1 and 3 are quarter turns, so width and height swap before the
                        // anchor is moved.
                        if (unitRot == 1 || unitRot == 3) {
                            h2 = uw;
                            w = uh;
                        }
                        // Mirroring toggles the flip flag, negates the x offset and maps rotation
                        // r to (4 - r) % 4, so 1 and 3 trade places while 0 and 2 stay.
                        if (mirror) {
                            fm = fm == 0 ? 1 : 0;
                            sx2 = (short)(-sx2);
                            sx = (4 - unitRot) % 4;
                            unitRot = sx;
                            unitRotMap = sx;
                        }
                        // Flip moves the anchor across the width: a 20-wide tile with anchor x 4
                        // is drawn with anchor x 16.
                        if (fm != 0) {
                            tx = w - x2;
                        }
                        // Rotation cases overwrite tx and ty, including any flip change made
                        // above. For a 20 by 10 tile with anchor (4, 3) and unmirrored rotation 2,
                        // the anchor becomes (16, 7).
                        switch (unitRot) {
                            case 1: {
                                tx = w - y2;
                                ty = x2;
                                break;
                            }
                            case 2: {
                                if (mirror) {
                                    tx = x2;
                                    ty = h2 - y2;
                                    break;
                                }
                                tx = w - x2;
                                ty = h2 - y2;
                                break;
                            }
                            case 3: {
                                if (mirror) {
                                    tx = y2;
                                    ty = x2;
                                    break;
                                }
                                tx = y2;
                                ty = h2 - x2;
                            }
                        }
                        ux2 = (byte)tx;
                        uy = (byte)ty;
                        // A missing image stops the whole frame, so the layers after it are not
                        // drawn on this call either.
                        if (i == null || i[ux] == null || i[ux][tile] == null) {
                            // image not loaded yet: request it and stop drawing this frame
                            if (PacketHandler.getCanvas().cacheInstance == null) {
                                PacketHandler.getCanvas().cacheInstance = new Cache();
                            }
                            Cache.request(type, (short)ux, (short)tile);
                            return;
                        }
                        // The tile is drawn so that its anchor sits at the layer offset from (x,
                        // y).
                        Painter.paintFrame(g, i[ux][tile], x + (sx2 - ux2), y + (sy2 - uy), f[fm][unitRotMap]);
                    }
                }
            }
            ++j;
        }
    }

    public static short getSlotOffset(short style) {
        // A fixed value per style; styles not listed give 0.
        switch (style) {
            case 0: {
                return 26;
            }
            case 1: {
                return 33;
            }
            case 5: {
                return 30;
            }
            case 6: {
                return 38;
            }
            case 7: {
                return 30;
            }
            case 8: {
                return 33;
            }
            case 9: {
                return 34;
            }
            case 10: {
                return 42;
            }
            case 11: {
                return 35;
            }
        }
        return 0;
    }

    public static boolean isFullPalette(short type) {
        // True for ids 0, 1, 5..49 and from 500; false for 2, 3, 4, 50..499 and negative ids.
        return type == 0 || type == 1 || type >= 5 && type < 50 || type >= 500;
    }

    // draws from a copy of the state, so the caller's frame counter is left unchanged
    public static void drawFrameSet(Graphics g, short type, short raceId, byte facing, short[] state, int x, int y, int width, int height, boolean fullPalette) {
        short[] ms;
        if (state == null) {
            return;
        }
        ms = new short[state.length];
        int i = 0;
        while (i < ms.length) {
            ms[i] = state[i];
            ++i;
        }
        state = ms;
        // For ids 0 and 1, each variant is replaced through the hero's map table for this race,
        // and only as many slots as the table has rows are mapped.
        if (type == 0 || type == 1) {
            i = 0;
            while (i < ms.length - 3) {
                if (i < PacketHandler.getHero().mapTable[raceId].length) {
                    state[i] = PacketHandler.getHero().mapTable[raceId][i][ms[i]];
                }
                ++i;
            }
        }
        // The copy is advanced before the frame is chosen, so a stored counter of 3 shows frame 4,
        // or frame 0 when the motion has only 4 frames.
        state[ms.length - 1] = (short)(state[ms.length - 1] + 1);
        int t = 0;
        if (state[ms.length - 1] >= 10000) {
            t = ms[ms.length - 2];
            // Row 4 is offset by the facing, and row 0 with a non-zero facing moves to 12 + facing
            // - 1. For example, row 0 with facing 2 gives 13, and the full-palette shift then
            // gives 54.
            if (ms[ms.length - 2] == 4) {
                t += facing;
            }
            if (t == 0 && facing > 0) {
                t += 12 + (facing - 1);
            }
            t += fullPalette ? 41 : 0;
            if (state[ms.length - 1] % 10000 >= ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]].length) {
                // Wrapping restarts the alternate row at its first frame, keeping the counter at
                // 10000 or above.
                state[ms.length - 1] = 10000;
            }
            t = ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]][state[ms.length - 1] % 10000];
        } else {
            t = ms[ms.length - 3];
            if (ms[ms.length - 3] == 4) {
                t += facing;
            }
            if (t == 0 && facing > 0) {
                t += 12 + (facing - 1);
            }
            t += fullPalette ? 41 : 0;
            if (state[ms.length - 1] >= ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]].length) {
                state[ms.length - 1] = 0;
            }
            t = ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]][state[ms.length - 1]];
        }
        // Full-palette sets lift the frame by the height in the first motion-height row, and the
        // third byte shifts it up further.
        i = ResourceTables.isFullPalette(type) ? ResourceTables.getMotionHeights(type)[0][1] : 0;
        int cx = x + (width >> 1);
        // With y 0, height 60, a lift of 40 and a shift of 5, cy is 60 - 10 - 5 = 45, centring the
        // leftover space.
        int cy = y + height - (height - i >> 1) - ResourceTables.getMotionHeights(type)[0][2];
        ResourceTables.drawLayers(g, ResourceTables.getImages(type), ResourceTables.getFrames(type)[t], ResourceTables.getTiles(type), state, cx, cy, false, type, null);
    }

    // draws from a copy of the state too, so a state drawn again is not mapped twice
    public static void drawFrameSetAt(Graphics g, short type, short raceId, byte facing, short[] state, int x, int y, boolean fullPalette) {
        // Same frame choice as drawFrameSet, but the frame is drawn at (x, y) with no centring or
        // height offset.
        if (state == null) {
            return;
        }
        short[] ms = new short[state.length];
        System.arraycopy(state, 0, ms, 0, state.length);
        state = ms;
        int i = 0;
        if (type == 0 || type == 1) {
            while (i < state.length - 3) {
                if (i < PacketHandler.getHero().mapTable[raceId].length) {
                    state[i] = PacketHandler.getHero().mapTable[raceId][i][state[i]];
                }
                ++i;
            }
        }
        state[state.length - 1] = (short)(state[state.length - 1] + 1);
        int t = 0;
        if (state[state.length - 1] >= 10000) {
            t = state[state.length - 2];
            if (state[state.length - 2] == 4) {
                t += facing;
            }
            if (t == 0 && facing > 0) {
                t += 12 + (facing - 1);
            }
            t += fullPalette ? 41 : 0;
            if (state[state.length - 1] % 10000 >= ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]].length) {
                state[state.length - 1] = 10000;
            }
            t = ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]][state[state.length - 1] % 10000];
        } else {
            t = state[state.length - 3];
            if (state[state.length - 3] == 4) {
                t += facing;
            }
            if (t == 0 && facing > 0) {
                t += 12 + (facing - 1);
            }
            t += fullPalette ? 41 : 0;
            if (state[state.length - 1] >= ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]].length) {
                state[state.length - 1] = 0;
            }
            t = ResourceTables.getMotions(type)[ResourceTables.getSorts(type)[t][0]][state[state.length - 1]];
        }
        ResourceTables.drawLayers(g, ResourceTables.getImages(type), ResourceTables.getFrames(type)[t], ResourceTables.getTiles(type), state, x, y, false, type, null);
    }

    public static void drawStatic(Graphics g, short type, int state, int x, int y) {
        Image[][] i = ResourceTables.getImages(type);
        short[][] f = ResourceTables.getFrames(type);
        short[][] m = ResourceTables.getMotions(type);
        short[][] s = ResourceTables.getSorts(type);
        short[][] u = ResourceTables.getTiles(type);
        // Always the first frame of the first motion in the state's sort row.
        short t = m[s[state][0]][0];
        // The state's motion-height row gives a width that is halved for x, plus y offsets that
        // are added and subtracted.
        byte dx = ResourceTables.getMotionHeights(type)[state][0];
        byte dy = ResourceTables.getMotionHeights(type)[state][1];
        ResourceTables.drawLayers(g, i, f[t], u, null, x + (dx >> 1), y + dy - ResourceTables.getMotionHeights(type)[state][2], false, type, null);
    }

    public static int getBaseFrame(Unit mob, int motion) {
        // Sets 0 and 1 return 278 for any team other than 0 or 100, and unlisted sets return 279.
        switch (mob.spriteSet) {
            case 0: {
                if (mob.team != 100 && mob.team != 0) {
                    return 278;
                }
                return 472 + motion;
            }
            case 1: {
                if (mob.team != 100 && mob.team != 0) {
                    return 278;
                }
                return 477 + motion;
            }
            case 2: {
                return 359 + motion;
            }
            case 5: {
                return 430 + motion;
            }
            case 6: {
                return 433 + motion;
            }
            case 7: {
                return 436 + motion;
            }
            // Sets 8 and 11 share the same base.
            case 11:
            case 8: {
                return 439 + motion;
            }
            case 9: {
                return 442 + motion;
            }
            case 10: {
                return 430 + motion;
            }
        }
        return 279;
    }

    public static void drawWeapon(Graphics g, Unit mob, int x, int y) {
        short subKey;
        // Teams 0 and 100 select by career; others select by look variant, with a negative variant
        // treated as 0.
        if (mob.team == 100 || mob.team == 0) {
            subKey = mob.career;
        } else {
            subKey = mob.lookVariant < 0 ? 0 : mob.lookVariant;
        }
        int baseFrame = ResourceTables.getBaseFrame(mob, subKey);
        GameCanvas.sharedPainter.drawSprite(g, baseFrame, x, y, 0);
    }
}
