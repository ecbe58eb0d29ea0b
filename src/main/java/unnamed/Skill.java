/*
 * Holds one skill's properties, read in a fixed order from a DataReader, plus extra values looked
 * up in a static 46-row table by moveIndex. The constructor fills defaults for a plain attack.
 * read then overwrites the fields carried in the stream, and loadSkill copies table columns into
 * category, power, summon, aura and duration. The static helpers read the same table by row
 * without a Skill instance, and each returns -1 for a negative row.
 */
package unnamed;

import java.io.IOException;

public final class Skill {
    public byte   kind;
    public String name;
    public String displayName;
    public String description;
    public byte   range;
    public byte   cost;
    public byte   target;
    public short  iconId;
    public byte   level;
    public short  delay;
    public byte   needsTarget;
    public boolean alwaysOn;
    public short  speed;
    public short  chargeTime;
    public byte   flags;
    public byte   summon;
    public byte   moveIndex;
    public byte   category;
    public short  power;
    public byte   aura;
    public short  duration;
    /**
     * Each row has five columns read by index: 0 by actionOf and as category, 1 by getTarget, 2 as
     * power or summon code, 3 as aura and 4 as duration.
     */
    public static short[][] skillTable;

    /**
     * Defaults use string 72 for both display name and description; a successful read replaces
     * every field it reads from the stream.
     */
    public Skill() {
        this.chargeTime = 9;
        this.summon = -1;
        this.moveIndex = -1;
        this.category = -1;
        this.power = -1;
        this.aura = -1;
        this.duration = -1;
        this.kind = 0;
        this.name = "attack";
        this.displayName = GameUtil.strings[72];
        this.description = GameUtil.strings[72];
        this.range = 1;
        this.cost = 1;
        this.target = 1;
        this.iconId = 0;
        this.level = 0;
        this.delay = 0;
        this.moveIndex = -1;
        this.needsTarget = 1;
        this.speed = 0;
        this.chargeTime = 145;
    }

    /**
     * The field order must match the stream layout exactly. On an IOException the fields read so
     * far stay set, the rest keep their defaults, and loadSkill is not run.
     */
    public final void read(final DataReader dataInput) {
        try {
            this.kind = dataInput.readByte();
            this.name = dataInput.readString();
            this.displayName = dataInput.readString();
            this.cost = dataInput.readByte();
            this.target = dataInput.readByte();
            this.moveIndex = dataInput.readByte();
            this.needsTarget = dataInput.readByte();
            this.alwaysOn = dataInput.readBoolean();
            this.chargeTime = dataInput.readShort();
            this.range = dataInput.readByte();
            this.iconId = dataInput.readShort();
            this.level = dataInput.readByte();
            this.delay = dataInput.readShort();
            this.speed = dataInput.readShort();
            this.flags = dataInput.readByte();
            this.description = dataInput.readString();
            // Runs last because it needs moveIndex from the stream; a negative moveIndex leaves
            // category, power, summon, aura and duration at their -1 defaults.
            this.loadSkill(this.moveIndex);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies one table row into the instance; column 1 is not copied, because the target field
     * comes from the stream.
     */
    private void loadSkill(final byte row) {
        if (row >= 0) {
            this.category = (byte)Skill.skillTable[row][0];
            this.power = Skill.skillTable[row][2];
            // values of 200 and above encode a summon index instead of a power
            if (this.power >= 200) {
                // For example, 201 gives summon 1 and power -1; below 200, summon keeps its
                // default of -1.
                this.summon = (byte)(this.power - 200);
                this.power = -1;
            }
            this.aura = (byte)Skill.skillTable[row][3];
            this.duration = Skill.skillTable[row][4];
        }
    }

    /**
     * A row above 45 throws ArrayIndexOutOfBoundsException here and in every other lookup.
     */
    public static byte actionOf(final byte row) {
        if (row >= 0) {
            return (byte)Skill.skillTable[row][0];
        }
        return -1;
    }

    public static byte getTarget(final byte row) {
        if (row >= 0) {
            return (byte)Skill.skillTable[row][1];
        }
        return -1;
    }

    public static short getPower(final byte row) {
        if (row >= 0) {
            // Values of 200 or more hold a summon rather than a power, so row 15 (201) gives -1
            // here and 1 from getSummon.
            if (Skill.skillTable[row][2] >= 200) {
                return -1;
            }
            return Skill.skillTable[row][2];
        }
        else {
            return -1;
        }
    }

    public static byte getSummon(final byte row) {
        if (row >= 0) {
            if (Skill.skillTable[row][2] >= 200) {
                return (byte)(Skill.skillTable[row][2] - 200);
            }
            return -1;
        }
        else {
            return -1;
        }
    }

    public static byte getAura(final byte row) {
        if (row >= 0) {
            return (byte)Skill.skillTable[row][3];
        }
        return -1;
    }

    public static short getDuration(final byte row) {
        if (row >= 0) {
            return Skill.skillTable[row][4];
        }
        return -1;
    }

    static {
        // Column 2 may itself be -1, which getPower and loadSkill pass through as a power of -1.
        final short[][] table = new short[46][];
        table[0] = new short[] { 0, 1, 200, 0, 99 };
        table[1] = new short[] { 0, 1, 200, 0, 21 };
        table[2] = new short[] { 0, 1, -1, 0, 21 };
        table[3] = new short[] { 0, 1, 1, 0, 22 };
        table[4] = new short[] { 0, 1, 1, 0, 22 };
        table[5] = new short[] { 0, 1, 1, 0, 22 };
        table[6] = new short[] { 0, 1, 1, 0, 22 };
        table[7] = new short[] { 0, 1, -1, 0, 22 };
        table[8] = new short[] { 0, 1, -1, 0, 22 };
        table[9] = new short[] { 0, 1, 14, 0, 20 };
        table[10] = new short[] { 0, 1, 200, 0, 20 };
        table[11] = new short[] { 0, 3, 200, 1, 22 };
        table[12] = new short[] { 0, 1, 200, 0, 22 };
        table[13] = new short[] { 0, 1, 200, 0, 22 };
        table[14] = new short[] { 0, 1, 200, 0, 25 };
        table[15] = new short[] { 0, 3, 201, 1, 19 };
        table[16] = new short[] { 0, 1, 201, 0, 19 };
        table[17] = new short[] { 0, 1, 8, 0, 22 };
        table[18] = new short[] { 2, 0, -1, 0, -1 };
        table[19] = new short[] { 0, 1, 13, 0, 22 };
        table[20] = new short[] { 0, 1, 8, 0, 22 };
        table[21] = new short[] { 1, 1, 9, 0, -1 };
        table[22] = new short[] { 0, 1, -1, 0, 22 };
        table[23] = new short[] { 2, 2, 9, 1, -1 };
        table[24] = new short[] { 1, 1, 9, 0, -1 };
        table[25] = new short[] { 1, 2, 9, 1, -1 };
        table[26] = new short[] { 0, 1, 202, 0, 21 };
        table[27] = new short[] { 2, 0, -1, 0, -1 };
        table[28] = new short[] { 2, 0, -1, 0, -1 };
        table[29] = new short[] { 2, 1, -1, 0, -1 };
        table[30] = new short[] { 0, 3, -1, 1, 21 };
        table[31] = new short[] { 0, 1, 202, 0, 21 };
        table[32] = new short[] { 0, 1, 201, 0, 19 };
        table[33] = new short[] { 0, 2, -1, 1, 19 };
        table[34] = new short[] { 0, 1, 201, 0, 19 };
        table[35] = new short[] { 0, 1, 14, 0, 20 };
        table[36] = new short[] { 2, 1, 14, 0, -1 };
        table[37] = new short[] { 0, 3, 14, 1, 20 };
        table[38] = new short[] { 2, 1, 14, 0, -1 };
        table[39] = new short[] { 0, 1, 14, 0, 20 };
        table[40] = new short[] { 0, 1, 14, 0, 20 };
        table[41] = new short[] { 0, 1, -1, 0, 22 };
        table[42] = new short[] { 0, 2, -1, 1, 22 };
        table[43] = new short[] { 0, 1, -1, 0, 22 };
        table[44] = new short[] { 0, 1, -1, 0, 22 };
        table[45] = new short[] { 2, 0, -1, 0, -1 };
        Skill.skillTable = table;
    }
}
