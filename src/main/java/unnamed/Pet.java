/*
 * Reads a pet from a packet and ties it to its owner unit, found by id. The pet joins the map only
 * where canPlaceAt allows. link makes it face a target unit and then walk up to it.
 */
package unnamed;

import java.io.IOException;

/**
 * A pet: it stands by the unit it belongs to (linkedActor) and goes at what that unit fights.
 */
public final class Pet extends Unit {

    public Unit linkedActor;

    public Pet() {
        team = 2;
    }

    public final void read(final DataReader src) {
        try {
            id = src.readLong();
            // The reads follow the packet's field order; the owner id is read here but looked up
            // only after the other fields.
            final long ownerId = src.readLong();
            sceneCol = src.readShort();
            sceneRow = src.readShort();
            userName = src.readString();
            applyPalette(src.readString());
            level = src.readShort();
            stepOffsets[0] = src.readByte();
            // The second step offset is half the first, by right shift: 9 gives 4.
            stepOffsets[1] = (byte) (stepOffsets[0] >> 1);
            linkedActor = (Unit) ActorManager.findById(ownerId);
            // If the owner is not known yet, linkedActor stays null and no unit gets this pet as
            // its companion.
            if (linkedActor != null) {
                linkedActor.companion = this;
            }
            // A pet that cannot stand here is neither marked on the map nor added to ActorManager.
            if (!canPlaceAt(sceneCol, sceneRow)) {
                return;
            }
            PacketHandler.getMap().setMarked(cellX, cellY, true);
            ActorManager.add(this);
            setDirection((byte) 1);
            setAction((byte) 0);
            heightOffset = (short) (GameCanvas.sharedPainter.getFrameHeight(spriteSet, lookVariant) - 5);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // walks up to target
    public final void link(final Unit target) {
        if (target != null) {
            faceTarget(target);
            moveToTile(target.cellY, target.cellX, true);
        }
    }
}
