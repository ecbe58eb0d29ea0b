/*
 * Builds a chain of sprite actors from one of three preset sprite lists, all starting at one
 * point, and each draw call moves and renders them. The first member is hidden and homes in on its
 * owner's centre. Each later member steps into the place its predecessor held at the start of the
 * same pass, so the chain trails behind. Finished members are dropped, the first of them may fire
 * a one-shot end effect on the owner, and the array is released once all are gone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Formation {
    public SpriteActor[] members;
    public byte          count;
    public short[][]     memberSprites;
    public short         endEffectId;
    public boolean       targetAbove;

    public Formation(final byte kind, final int x, final int y, final Actor owner, final boolean targetAbove, final short endEffectId) {
        this.endEffectId = -1;
        // The row is picked by kind, so kind must be 0, 1 or 2, giving 6, 3 or 4 members.
        this.memberSprites = new short[][] { { 2, 3, 4, 5, 6, 7 }, { 10, 11, 12 }, { 15, 16, 17, 18 } };
        this.targetAbove = targetAbove;
        if (endEffectId >= 0) {
            this.endEffectId = endEffectId;
        }
        final short[] sprites;
        this.count = (byte)(sprites = this.memberSprites[kind]).length;
        this.members = new SpriteActor[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.members[i] = new SpriteActor(sprites[i], x, y, owner);
            if (i == 0) {
                this.members[i].hidden = true;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        if (this.members != null) {
            for (int i = 0; i < this.members.length; ++i) {
                if (this.members[i] != null) {
                    if (!this.members[i].isFinished()) {
                        this.members[i].advance();
                        // Saved before this member moves, so the next member, handled later in
                        // this same pass, lands where this one stood and lags one frame behind.
                        this.members[i].startX = this.members[i].x;
                        this.members[i].startY = this.members[i].y;
                        // A member also homes in when the one ahead has been removed, so the chain
                        // keeps moving after its leader ends.
                        if (this.members[i].hidden || (i >= 1 && this.members[i - 1] == null)) {
                            // move towards the owner's centre by at most 40 units per axis
                            final int dx = this.members[i].owner.x - this.members[i].x;
                            final int dy = this.members[i].owner.y - (this.members[i].owner.heightOffset >> 1) - this.members[i].y;
                            final int dist = GameUtil.isqrt(dx * dx + dy * dy);
                            int stepX = 40 * dx / dist;
                            int stepY = 40 * dy / dist;
                            // Clamp so a step never overshoots: with dx = 10 and dist = 10, stepX
                            // is 40 and is cut back to 10.
                            if ((dx > 0 && stepX > dx) || (dx < 0 && stepX < dx)) {
                                stepX = dx;
                            }
                            if ((dy > 0 && stepY > dy) || (dy < 0 && stepY < dy)) {
                                stepY = dy;
                            }
                            this.members[i].x += stepX;
                            this.members[i].y += stepY;
                        }
                        else if (this.members[i - 1] != null) {
                            this.members[i].x = this.members[i - 1].startX;
                            this.members[i].y = this.members[i - 1].startY;
                        }
                        this.members[i].render(graphics);
                    }
                    else {
                        // The effect fires once, for the first member found finished, then is
                        // cleared to -1.
                        if (this.endEffectId >= 0) {
                            Overlay.playEffect(this.members[i].owner, this.endEffectId, true);
                            this.endEffectId = -1;
                        }
                        this.members[i] = null;
                        --this.count;
                    }
                }
            }
            if (this.count <= 0) {
                this.members = null;
            }
        }
    }
}
