package unnamed;

import java.io.IOException;

/**
 * A pet: it stands by the unit it belongs to (linkedActor) and goes at what that unit fights.
 */
public final class defaultCover extends Unit {

    public Unit linkedActor;

    public defaultCover() {
        team = 2;
    }

    public final void read(final DataReader src) {
        try {
            id = src.readLong();
            final long ownerId = src.readLong();
            tileX = src.readShort();
            tileY = src.readShort();
            name = src.readString();
            applyRecord(src.readString());
            level = src.readShort();
            stepOffsets[0] = src.readByte();
            stepOffsets[1] = (byte) (stepOffsets[0] >> 1);
            linkedActor = (Unit) ActorManager.find(ownerId);
            if (linkedActor != null) {
                linkedActor.companion = this;
            }
            if (!canPlaceAt(tileX, tileY)) {
                return;
            }
            PacketHandler.getScreenState().setMarked(cellX, cellY, true);
            ActorManager.add(this);
            setDirection((byte) 1);
            setAction((byte) 0);
            heightOffset = (short) (GameCanvas.resourceCache.getFrameHeight(spriteSet, actionSet) - 5);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // walks up to target
    public final void link(final Unit target) {
        if (target != null) {
            avoidOther(target);
            moveToTile(target.cellY, target.cellX, true);
        }
    }
}
