/*
 * Unit that carries an owner unit plus an array of slot units, filled either from a palette by
 * setSeed or from a DataReader by readFrom. Both paths fall back to sprite set 2 when the set is
 * 500 or above and has no ResourceTables entry. Both also mark the owner mirrored and set the
 * owner's heightOffset to both sprite heights plus 5. readFrom places the owner at the slot named
 * by its spareByte and reads one palette per remaining index into the first free slot.
 */
package unnamed;

/**
 * 联动单位，由一个主、若干个从构成。
 *
 */
public final class LinkNode extends Unit {

    public Unit owner;

    public Unit[] slots;

    public byte count = 1;

    public byte filled = 1;

    public byte layer;

    public LinkNode(final Unit owner) {
        this.owner = owner;
    }

    public final void setSeed(final String palette) {
        slots = new Unit[1];
        this.slots[0] = owner;
        applyPalette(palette);
        if ((spriteSet >= 500) && (ResourceTables.findEntry(spriteSet) == null)) {
            spriteSet = 2;
            lookVariant = 0;
        }
        owner.mirrored = true;
        owner.heightOffset = (short) (ResourceTables.getHeight(spriteSet) + ResourceTables
                .getHeight(owner.spriteSet) + 5);
        owner.setAction((byte) 0);
    }

    public final void readFrom(final DataReader src) {
        try {
            count = src.readByte();
            owner.spareByte = src.readByte();
            if (count > 0) {
                slots = new Unit[count];
                // The owner's slot index comes from the stream and must be below count.
                slots[owner.spareByte] = owner;
                filled = 1;
            }

            applyPalette(src.readString());
            if ((spriteSet >= 500) && (ResourceTables.findEntry(spriteSet) == null)) {
                spriteSet = 2;
                lookVariant = 0;
            }

            owner.mirrored = true;
            final byte lastSlot = src.readByte();
            // Walks indexes 0 to lastSlot and skips the owner's. With lastSlot 2 and the owner at
            // 1, two palettes are read.
            for (int i = 0; i < (lastSlot + 1); i++) {
                if (i != owner.spareByte) {
                    readSlot(src);
                }
            }

            owner.heightOffset = (short) (ResourceTables.getHeight(spriteSet)
                    + ResourceTables.getHeight(owner.spriteSet) + 5);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the first null slot. When every slot is full, or slots is null, no string is read
     * from the stream.
     */
    private void readSlot(final DataReader src) {
        try {
            if (slots != null) {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] == null) {
                        slots[i] = new Unit();
                        slots[i].applyPalette(src.readString());
                        filled++;
                        return;
                    }
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
