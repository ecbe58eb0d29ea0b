/*
 * Runs one effect animation. advance steps the frame each tick and, for an effect on an actor,
 * copies the owner's position. render draws the current frame relative to the map camera, and
 * isFinished tells when the effect can be dropped. Looping effects wrap to frame 0; once-only
 * effects run past their last frame and stop drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One effect animation (table 4 of ResourceTables): on an actor, at a place on the map,
 * or flying from a place to an actor. x, y are map pixels.
 */
public final class SpriteActor {

    public Actor owner;
    public short effectId;
    public int x;
    public int y;
    public int startX;
    public int startY;
    public boolean hidden;
    public boolean once;
    private boolean follow;
    private boolean flying;
    private byte frame;

    public SpriteActor(Actor owner, int spriteId, boolean once) {
        this.owner = owner;
        this.effectId = (short) spriteId;
        this.once = once;
        // Only this constructor sets follow, so only effects placed on an actor track its
        // movement.
        this.follow = true;
        this.x = owner.x;
        this.y = owner.y;
    }

    public SpriteActor(int x, int y, int spriteId, boolean once) {
        this.x = x;
        this.y = y;
        this.effectId = (short) spriteId;
        this.once = once;
    }

    // flies from x, y to the middle of owner
    public SpriteActor(short spriteId, int x, int y, Actor owner) {
        this.effectId = spriteId;
        this.x = x;
        this.y = y;
        this.owner = owner;
        // advance leaves x and y alone for a flying effect, so it ends only when something else
        // brings them to the owner's middle.
        this.flying = true;
    }

    private int frameCount() {
        short[][] motions = ResourceTables.getMotions((short) 4);
        // An unknown effect id counts as zero frames: it never draws, and a once-only one is
        // finished at once.
        if (motions == null || this.effectId < 0 || this.effectId >= motions.length || motions[this.effectId] == null) {
            return 0;
        }
        return motions[this.effectId].length;
    }

    public final void advance() {
        if (this.follow) {
            this.x = this.owner.x;
            this.y = this.owner.y;
        }
        // A looping effect wraps to 0 after its last frame; a once-only effect keeps counting,
        // which render and isFinished read as done.
        if (++this.frame >= this.frameCount() && !this.once) {
            this.frame = 0;
        }
    }

    public final boolean isFinished() {
        if (this.flying) {
            // The middle is half the owner's heightOffset above its point: y 100 with heightOffset
            // 40 gives a target y of 80.
            return this.x == this.owner.x && this.y == this.owner.y - (this.owner.heightOffset >> 1);
        }
        return this.once && this.frame >= this.frameCount();
    }

    public final void render(Graphics g) {
        if (this.frame < this.frameCount()) {
            ResourceTables.drawPiece(g, this.x - PacketHandler.getMap().cameraX,
                    this.y - PacketHandler.getMap().cameraY, this.effectId, this.frame, false);
        }
    }

    public final boolean isOnActor() {
        return this.follow;
    }
}
