/*
 * Holds one unit on the tile map: its cell and pixel position, the path it walks, its animation
 * code and frame, ten buff slots with sprite effects, six floating popups and a speech bubble.
 * Each game tick, tick() runs advancePath() to turn the target cell into a path and take one step
 * along it. It then derives the cell from the pixel position and moves the animation on through
 * advanceFrame(). Moves are requested through moveToTile() or tryMoveTo(), which only set the
 * target and moveRequested; the path itself is built on the next advancePath() call. setAction()
 * is the single gate for animation changes, applying priority, rank and mirror offsets, and draw()
 * paints the unit, its summon and its bubble in a fixed order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A team of 100 marks the player's own unit: many branches below cast this to Hero or use
 * PacketHandler.getHero() only when team is 100.
 */
public class Unit extends Actor {
    /**
     * Compared with the hero's side in draw() to choose between the same-side and other-side view
     * settings.
     */
    public byte side;
    /**
     * Selects the power type in getPowerType() for units on team 0 or 100.
     */
    public byte career;
    public int auxValue;
    public short auxShort;
    public int maxHp;
    public int hp;
    public int maxMana;
    public int mana;
    public boolean isHidden;
    /**
     * Set from lookVariant for full-palette sprite sets; setAction() adds it to move, idle, 19 and
     * 24 codes, so higher ranks pick later animations in the same range.
     */
    public byte rank = 0;
    public byte stepSize = 2;
    /**
     * Counts drawBubble() calls; an unpinned bubble is hidden once this passes 10.
     */
    public int speechTick;
    public String[] speechLines;
    /**
     * Width of the speech bubble, shared by all units; drawBubble() also places the bubble this
     * far plus 18 pixels left of the unit.
     */
    public static byte bubbleWidth = 80;
    public short bubbleX = 0;
    /**
     * When set, advanceFrame() also advances this node's frame and its slots, and getSubFrame()
     * returns 0.
     */
    public LinkNode leader;
    /**
     * Direction codes 0 to 7 as setDirection() stores them; stepInDirection() maps each code to a
     * pixel step.
     */
    public byte direction;
    /**
     * Direction before the latest real turn, kept across a switch between 0 and 1 so
     * isFacingLeft() can fall back on it for those two codes.
     */
    public byte oldDirection;
    /**
     * Direction before the latest setDirection() call; advancePath() compares it with direction to
     * see whether the unit just turned.
     */
    public byte lastDirection;
    /**
     * Animation code: a base action plus rank offsets, plus 41 when mirrored; the is*Action()
     * helpers strip the 41 before testing.
     */
    public byte animation;
    /**
     * On team 1, a value of 1 makes setAction() keep any current code of 5 or more; advanceFrame()
     * and setAction() clear it.
     */
    public byte spareByte;
    /**
     * Frame within the current motion; set to -1 so the next advanceFrame() increment shows frame
     * 0.
     */
    public byte frameIndex;
    /**
     * Pixel step per tick: index 0 is the horizontal step and also the straight vertical step,
     * index 1 the vertical part of a diagonal step.
     */
    public byte[] stepOffsets = {4, 2};
    /**
     * Set by moveToTile(); the next advancePath() builds pathNodes for the target and clears it.
     */
    public boolean moveRequested;
    public boolean isMoving;
    /**
     * Buff slots 0 to 9: power is overwritten, count accumulates, and extra and time come from the
     * latest addBuff(); removeSlotValue() zeroes all four together.
     */
    public short[] slotPower = new short[10];
    public byte[] slotCount = new byte[10];
    public short[] slotExtra = new short[10];
    public long[] slotTime = new long[10];
    /**
     * Per-slot sprite effect, also registered with Overlay; setEffect() and clearEffect() keep the
     * slot and Overlay in step.
     */
    public SpriteActor[] effects = new SpriteActor[10];
    public String title;
    public String tooltip;
    public SpriteActor auraEffect;
    public SpriteActor sprite;
    /**
     * Adds 41 to every animation code stored through setAction().
     */
    public boolean mirrored;
    public boolean wandering;
    public byte spareFlag;
    /**
     * Height used for the shadow: tick() raises it at once on a higher cell, while draw() lowers
     * it by 2 per frame toward a lower one.
     */
    public byte shadowLevel = 0;
    /**
     * Path of PathNode cells stored last-first: the element at the end is the next cell to reach.
     */
    public Vector pathNodes = new Vector();
    /**
     * Queued waypoints as short[]{tileX, tileY}, taken one at a time once the current path is used
     * up.
     */
    public Vector moveQueue = new Vector();
    /**
     * Six popup slots; a value of 0 marks the slot free, positive values rise and bounce, negative
     * ones drift away and fade.
     */
    public byte[] popupKind = new byte[6];
    public int[] popupValue = new int[6];
    public byte[] popupOffset = new byte[6];
    public byte[] popupVelocity = new byte[6];
    /**
     * Stage of a positive popup: 0 rising, 1 settling back, 2 waiting for velocity to climb back
     * to 0.
     */
    public byte[] popupPhase = new byte[6];
    /**
     * Calls the hero's popup waits before it is drawn; addPopup() sets 3.
     */
    public byte[] popupDelay = new byte[6];
    /**
     * Start and length of the arc that drawHitArc() draws while state is 100.
     */
    public long hitStartTime;
    public long hitDuration;
    /**
     * Action kind pushed by drawHitArc() on each frame while the arc runs; -1 means none.
     */
    public byte pendingSlot = -1;
    public byte extraFlag;
    /**
     * While true, setAction() keeps a defense, 38 or 3 animation until the same kind is asked for;
     * advanceFrame() clears it at the end of such a loop for teams 0 and 100.
     */
    public boolean cautious;
    /**
     * Bubble built by showSpeech(); its targetAbove flag decides whether draw() paints it before
     * or after the body.
     */
    public Formation speechBubble;
    /**
     * View settings for team-0 units in display mode 3: 0 draws the unit, 1 draws only the shadow
     * image, any other value draws nothing.
     */
    public static byte sameSideView;
    public static byte otherSideView;
    public short[] spareShorts;
    public short level;
    // seconds a gather on this unit takes
    public byte gatherTime;
    public int nameColor;
    public short[] icons;
    public String guildName;
    // team members: selected is the team leader, alive a member that is still in the game
    public boolean selected;
    public boolean alive = true;
    public Unit companion;
    public boolean stunned;
    public boolean showHit;
    public int descriptionColor;
    public short zoneId;
    // speech: mode 0 stays, 1 goes after a while, 2 none
    public byte speechMode;
    public boolean speechPinned;
    public byte speechStyle;

    static {
        // color table that is never read
        int[] colors = {16737792, 16776960, 13209, 10079743, 104756, 10898373};
        // Both views start at 0, so team-0 units are drawn in full until these are changed.
        sameSideView = 0;
        otherSideView = 0;
    }

    /**
     * Teams 0 and 100 map career 0 or 1 to 1, career 2 or 3 to 0, career 4 to 2 and any other
     * career to 0; every other team gets 1 on team 2 and 0 otherwise.
     */
    public final byte getPowerType() {
        if (super.team == 100 || super.team == 0) {
            switch (this.career) {
                case 0:
                case 1:
                    return 1;
                case 2:
                case 3:
                    return 0;
                case 4:
                    return 2;
                default:
                    return 0;
            }
        } else {
            return (byte) (super.team == 2 ? 1 : 0);
        }
    }

    // stands the unit on the tile col, row of the map; false where that part of the map is not loaded
    public final boolean canPlaceAt(int col, int row) {
        short newCellX = PacketHandler.getMap().findCellX(col, row);
        short newCellY = PacketHandler.getMap().findCellY(col, row);
        if (newCellX == -1 || newCellY == -1) {
            return false;
        }
        // The target is set to the new cell as well, so no move is pending and advancePath() sees
        // the unit as already arrived.
        super.cellX = super.lastCellX = super.targetX = newCellX;
        super.cellY = super.lastCellY = super.targetY = newCellY;
        // Anchor and drawn position both come from the cell, which drops any drawing offset the
        // unit had before.
        super.anchorX = super.x = PacketHandler.getMap().cellToScreenX(newCellX, newCellY);
        super.anchorY = super.y = PacketHandler.getMap().cellToScreenY(newCellX, newCellY);
        return true;
    }

    /**
     * The Actor palette step runs first, so rank follows the lookVariant that step leaves behind.
     */
    public final void applyPalette(String record) {
        super.applyPalette(record);
        if (ResourceTables.isFullPalette(super.spriteSet)) {
            this.rank = (byte) super.lookVariant;
        }
    }

    /**
     * A slot that already holds the same effect id is left alone; a different effect is removed
     * first. A negative id therefore only clears the slot: setEffect(3, -1) removes slot 3's
     * effect and adds none.
     */
    public final void setEffect(int slot, int effectId) {
        if (this.effects[slot] != null) {
            if (this.effects[slot].effectId == effectId) {
                return;
            }

            this.clearEffect(slot);
        }

        if (effectId < 0) {
            return;
        }

        // The new sprite is both kept in the slot and registered with Overlay, so clearEffect()
        // can later remove it from both.
        this.effects[slot] = new SpriteActor(this, effectId, false);
        Overlay.add(this.effects[slot]);
    }

    /**
     * Callers such as removeSlotValue() call this even when the slot is already empty.
     */
    public final void clearEffect(int slot) {
        Overlay.remove(this.effects[slot]);
        this.effects[slot] = null;
    }

    /**
     * Only occupied slots are cleared.
     */
    public final void clearEffects() {
        for (int slot = 0; slot < this.effects.length; ++slot) {
            if (this.effects[slot] != null) {
                this.clearEffect(slot);
            }
        }
    }

    /**
     * The aura is kept apart from the ten slot effects, and clearEffects() does not touch it.
     */
    public final void clearAura() {
        if (this.auraEffect != null) {
            Overlay.remove(this.auraEffect);
            this.auraEffect = null;
        }
    }

    /**
     * A negative kind shows nothing. The bubble starts two thirds of the unit's height above its
     * y, and targetAbove is true when the target's y is smaller than this unit's. target must be
     * non-null whenever kind is 0 or more, since its getY() is read.
     */
    public final void showSpeech(byte kind, short duration, Actor target) {
        if (kind >= 0) {
            this.speechBubble = new Formation(kind, super.x, super.y - super.heightOffset * 2 / 3, target, target.getY() < this.getY(), duration);
        }
    }

    // the ground (anchor) pixel of a point the unit is placed or sent to: a placed unit stands on its anchor
    public final int tileColumn(int px) {
        return px;
    }

    public final int tileRow(int py) {
        return py;
    }

    /**
     * oldDirection changes only on a real turn whose two codes add up to more than 1, so a switch
     * between 0 and 1 keeps the earlier facing: 5, then 0, then 1 leaves oldDirection at 5.
     * lastDirection always takes the previous code, and the new code is folded into 0 to 7 by
     * absolute value modulo 8, so -3 becomes 3.
     */
    public final void setDirection(byte newDirection) {
        if (this.direction != newDirection && this.direction + newDirection > 1) {
            this.oldDirection = this.direction;
        }

        this.lastDirection = this.direction;
        this.direction = (byte) (Math.abs(newDirection) % 8);
    }

    public void tick() {
        // A unit in state 1 skips path following; the frame advance and cell marking below still
        // run.
        if (super.state != 1) {
            // mode 1 is used for the player's unit, mode 0 for the others
            if (super.team == 100) {
                this.advancePath((byte) 1);
            } else if (this.wandering) {
                if (super.team == 100) {
                    this.advancePath((byte) 1);
                } else {
                    this.advancePath((byte) 0);
                }
            } else {
                this.advancePath((byte) 0);
            }
        }

        // The map supplies an effect slot and effect id for the ground under the anchor;
        // setEffect() does nothing when that id is already shown in the slot.
        this.setEffect(PacketHandler.getMap().getEffectSlot(super.anchorX, super.anchorY), PacketHandler.getMap().getEffectIndex(super.anchorX, super.anchorY));
        // the cell follows the pixel position
        super.cellX = PacketHandler.getMap().tileCol(super.x, super.y);
        super.cellY = PacketHandler.getMap().tileRow(super.x, super.y);
        // On entering a new cell, the old cell is unmarked before lastCell is overwritten, because
        // its coordinates are lost after that.
        if (super.cellX != super.lastCellX || super.cellY != super.lastCellY) {
            PacketHandler.getMap().setMarked(super.lastCellX, super.lastCellY, false);
            super.lastCellX = super.cellX;
            super.lastCellY = super.cellY;
            // Scene coordinates are recomputed only inside the map bounds; outside them they keep
            // their last values.
            if (super.cellX >= 0 && super.cellY >= 0 && super.cellX < PacketHandler.getMap().mapWidth && super.cellY < PacketHandler.getMap().mapHeight) {
                super.sceneCol = PacketHandler.getMap().toSceneCol(super.cellX, super.cellY);
                super.sceneRow = PacketHandler.getMap().toSceneRow(super.cellX, super.cellY);
            }
            // lastCell already equals the new cell here, so both reads give the new cell's height
            // and a climb raises shadowLevel at once; draw() handles descents.
            byte cellHeight = PacketHandler.getMap().getCellHeight(super.cellX, super.cellY);
            if (this.shadowLevel <= cellHeight) {
                this.shadowLevel = PacketHandler.getMap().getCellHeight(super.lastCellX, super.lastCellY);
            }
        }

        this.advanceFrame();
        // The current cell is marked on every tick, which pairs with the unmarking above when the
        // unit leaves it.
        PacketHandler.getMap().setMarked(super.cellX, super.cellY, true);
        // State 1 holds the unit in action 2, and setAction() also zeroes hp when it sets that
        // code.
        switch (super.state) {
            case 1:
                if (this.animation != 2) {
                    this.setAction((byte) 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With keepOffset, the anchor moves and x, y shift by the same amount, keeping their offset
     * from it: anchor (100,50), position (100,40) and new anchor (110,60) give position (110,50).
     * Without keepOffset, only x and y are set and the anchor stays where it was.
     */
    public void setPosition(int newAnchorX, int newAnchorY, boolean keepOffset) {
        if (keepOffset) {
            super.x += newAnchorX - super.anchorX;
            super.y += newAnchorY - super.anchorY;
            super.anchorX = newAnchorX;
            super.anchorY = newAnchorY;
            return;
        }

        super.x = newAnchorX;
        super.y = newAnchorY;
    }

    /**
     * Only records the destination, row before column: it sets targetX/Y and moveRequested, and
     * advancePath() builds the path later. With direct false the arguments are map tile
     * coordinates, converted into cells with findCellX/Y; with direct true they are used as cells
     * directly.
     */
    public final void moveToTile(short tileY, short tileX, boolean direct) {
        short destY = tileY;
        short destX = tileX;
        if (!direct) {
            // A block lookup of -1 ends the request. For the hero, the wanted tile is kept as
            // pending and a command is sent; other units simply drop the request.
            if ((byte) PacketHandler.getMap().blockWindow.lookup(PacketHandler.getMap().blockIndex(tileX, tileY)) == -1) {
                if (super.team == 100) {
                    ((Hero) this).pendingCellY = destY;
                    ((Hero) this).pendingCellX = destX;
                    PacketHandler.getHero().sendCommand(50331657, null);
                }

                return;
            }

            destY = PacketHandler.getMap().findCellY(tileX, tileY);
            destX = PacketHandler.getMap().findCellX(tileX, tileY);
        }

        // An unwalkable destination is refused. The hero also logs a message and, in team mode,
        // sends a command first.
        if (!PacketHandler.getMap().isWalkable(destX, destY)) {
            if (super.team == 100) {
                if (((Hero) this).teamMode) {
                    PacketHandler.getHero().sendCommand(738197527, null);
                }

                GameCanvas.addLogEntry(GameUtil.strings[82], 4);
            }

            return;
        }

        super.targetY = destY;
        super.targetX = destX;
        // A unit already standing on its target needs no path; for the hero this counts as
        // arrival.
        if (super.targetY == super.cellY && super.targetX == super.cellX) {
            if (super.team == 100) {
                PacketHandler.getHero().arrived = true;
            }

            return;
        }

        // For the hero, a fresh move clears moveQueued, which advancePath() sets when the hero
        // stops to act on its target.
        if (PacketHandler.getHero().id == super.id) {
            PacketHandler.getHero().moveQueued = false;
        }

        this.moveRequested = true;
    }

    /**
     * A unit standing on an unwalkable cell is moved straight onto a walkable new cell: cell and
     * anchor change, x and y do not, and the queue is kept. Otherwise the move goes through
     * moveToTile() and the queued waypoints are dropped, so a new order replaces the queue.
     */
    public final void tryMoveTo(short newCellY, short newCellX, boolean direct) {
        if (!PacketHandler.getMap().isWalkable(super.cellX, super.cellY) && PacketHandler.getMap().isWalkable(newCellX, newCellY)) {
            super.cellX = newCellX;
            super.cellY = newCellY;
            super.anchorX = (short) PacketHandler.getMap().cellToScreenX(super.cellX, super.cellY);
            super.anchorY = (short) PacketHandler.getMap().cellToScreenY(super.cellX, super.cellY);
            this.setAction((byte) 0);
            return;
        }

        this.moveToTile(newCellY, newCellX, direct);
        this.moveQueue.removeAllElements();
    }

    /**
     * Converts a pixel point to a cell with the map's tileCol/tileRow and passes it on as a direct
     * cell, skipping the findCell lookup.
     */
    public final void moveTo(int pixelX, int pixelY) {
        this.tryMoveTo(PacketHandler.getMap().tileRow(pixelX, pixelY), PacketHandler.getMap().tileCol(pixelX, pixelY), true);
    }

    /**
     * The side effects run before the new state is stored, because they compare it with the old
     * state.
     */
    public final void setState(byte newState) {
        if (super.team == 100) {
            // For the hero, any change made while not in state 1 with the screen named death open
            // hands null to the canvas.
            if (super.state != 1 && PacketHandler.getCanvas().screen != null && PacketHandler.getCanvas().screen.name.equals("death")) {
                PacketHandler.getCanvas().handle(null);
            }

            // Leaving state 1 plays effect 9. For the hero it also resets selection, focus and
            // hero state, pauses the canvas and asks the map to refresh.
            if (super.state == 1 && newState != 1) {
                Overlay.playEffect(this, 9, true);
                PacketHandler.getCanvas().deselectAll();
                PacketHandler.getHero().resetState();
                ActorManager.setFocus(PacketHandler.getHero());
                PacketHandler.getCanvas().setPaused(true);
                GameCanvas.setSubState((byte) 0);
                PacketHandler.getMap().needsRefresh = true;
            } else if ((super.state != 12 || newState == 12) && super.state != 12 && newState == 12) {
                PacketHandler.getCanvas().setPaused(true);
            }
        } else if (super.state == 1 && newState != 1) {
            Overlay.playEffect(this, 9, true);
        }

        super.state = newState;
        switch (newState) {
            case 0:
                this.setAction((byte) 0);
                return;
            case 1:
                // When the focused unit enters state 1, focus returns to the hero, with the hero's
                // retry time set to now.
                if (this == ActorManager.focus) {
                    ActorManager.setFocus(PacketHandler.getHero());
                    PacketHandler.getHero().retryAt = GameScreen.now;
                    PacketHandler.getHero().pathWaiting = false;
                }

                // Full-palette units of rank 5 or more get a fixed palette record instead of
                // action 2 and are detached from their leader.
                if (ResourceTables.isFullPalette(super.spriteSet) && this.rank >= 5) {
                    this.applyPalette("-1:50::");
                    if (this.leader != null) {
                        this.leader = null;
                        this.mirrored = false;
                    }
                } else {
                    this.setAction((byte) 2);
                }

                if (super.team == 1 && ((Sprite) this).hasEffect) {
                    Overlay.playEffect(this, -1, true);
                }

                // The hero's popup kinds, values and offsets are cleared; velocity, phase and
                // delay keep their values.
                if (super.team == 100) {
                    this.popupKind = new byte[6];
                    this.popupValue = new int[6];
                    this.popupOffset = new byte[6];
                }

                // A Sprite with role 3 ends in the idle action, even after the branch above.
                if (this instanceof Sprite && super.role == 3) {
                    this.setAction((byte) 0);
                }

                this.frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * power replaces the slot's value while count adds to it: a count of 2 plus addBuff(count 1)
     * gives 3. A hitMarker of 0 or more plays Overlay effect 0, and only kind 67 attaches a sprite
     * effect (id 13) to the slot. The slot time is stamped with GameScreen.now.
     */
    public final void addBuff(byte slot, short power, byte count, short hitMarker, short kind, short extra) {
        this.slotPower[slot] = power;
        this.slotCount[slot] += count;
        if (hitMarker >= 0) {
            Overlay.playEffect(this, 0, true);
        }

        int effectId;
        if (kind == 67) {
            effectId = 13;
        } else {
            effectId = -1;
        }

        if (effectId >= 0) {
            this.setEffect(slot, 13);
        }

        this.slotExtra[slot] = extra;
        this.slotTime[slot] = GameScreen.now;
    }

    /**
     * Once the count reaches 0 or below, every slot array entry is reset and the slot's effect is
     * removed: a count of 3 minus 5 gives -2, which becomes 0.
     */
    public final void removeSlotValue(byte slot, byte amount) {
        this.slotCount[slot] -= amount;
        if (this.slotCount[slot] <= 0) {
            this.slotCount[slot] = 0;
            this.slotPower[slot] = 0;
            this.slotExtra[slot] = 0;
            this.slotTime[slot] = 0L;
            this.clearEffect(slot);
        }
    }

    /**
     * Mode 0 serves non-hero units and mode 1 the hero. The switch handles arrival and path
     * building; the code after it pops reached nodes, picks a direction and takes one step.
     * Several branches return early, so no step is taken on that tick.
     */
    public final void advancePath(byte mode) {
        switch (mode) {
            case 0:
                // At the target, a running move animation is left to finish; advanceFrame()
                // switches it to idle at the end of its loop.
                if (super.targetX == super.cellX && super.targetY == super.cellY) {
                    if (!isMoveAction(this.animation)) {
                        this.setAction((byte) 0);
                    }

                    this.pathNodes.removeAllElements();
                    return;
                }

                if (this.moveRequested) {
                    // findPath runs once per request, and the anchor is snapped to the current
                    // cell centre so the steps start from there.
                    this.pathNodes = PacketHandler.getMap().findPath(mode, super.cellX, super.cellY, super.targetX, super.targetY);
                    this.moveRequested = false;
                    super.anchorX = PacketHandler.getMap().cellToScreenX(super.cellX, super.cellY);
                    super.anchorY = PacketHandler.getMap().cellToScreenY(super.cellX, super.cellY);
                    // Without a path, the unit is placed on the target cell directly; only the
                    // anchor moves, and x and y are not changed here.
                    if (this.pathNodes == null) {
                        super.cellX = super.targetX;
                        super.cellY = super.targetY;
                        super.anchorX = (short) PacketHandler.getMap().cellToScreenX(super.targetX, super.targetY);
                        super.anchorY = (short) PacketHandler.getMap().cellToScreenY(super.targetX, super.targetY);
                        this.setAction((byte) 0);
                    }
                }
                break;
            case 1:
                if (super.targetX == super.cellX && super.targetY == super.cellY) {
                    PacketHandler.getHero().moving = false;
                    Form2 activeScreen;
                    // The hero counts as arrived only if a path had been walked, no waypoint is
                    // queued and no active screen is open.
                    if (this.pathNodes.size() > 0 && !PacketHandler.getHero().arrived && this.moveQueue.size() == 0
                            && ((activeScreen = PacketHandler.getCanvas().getActiveScreen()) == null || !activeScreen.isOpen())) {
                        PacketHandler.getHero().arrived = true;
                    }

                    this.pathNodes.removeAllElements();
                    Form2 stopScreen;
                    if ((stopScreen = PacketHandler.getCanvas().findScreen("stop")) != null) {
                        stopScreen.dismiss();
                    }

                    if (this.moveQueue.size() == 0) {
                        return;
                    }

                    // The next waypoint is started only if its block lookup is not -1; otherwise
                    // the whole path and queue are reset. queued[0] is the column and queued[1]
                    // the row.
                    short[] queued = (short[]) this.moveQueue.elementAt(0);
                    this.moveQueue.removeElementAt(0);
                    if ((byte) PacketHandler.getMap().blockWindow.lookup(PacketHandler.getMap().blockIndex(queued[0], queued[1])) == -1) {
                        this.resetPath();
                        return;
                    }

                    this.moveToTile(queued[1], queued[0], false);
                }

                if (this.moveRequested) {
                    // A locked hero drops the request and logs a message instead of building a
                    // path.
                    if (((Hero) this).movementLocked) {
                        GameCanvas.addLogEntry(GameUtil.strings[80], 5);
                        this.moveRequested = false;
                        return;
                    }

                    this.pathNodes = PacketHandler.getMap().findPath(mode, super.cellX, super.cellY, super.targetX, super.targetY);
                    this.moveRequested = false;
                    // Unlike mode 0, x and y shift together with the anchor, keeping the drawing
                    // offset.
                    int oldAnchorX = super.anchorX;
                    int oldAnchorY = super.anchorY;
                    super.anchorX = PacketHandler.getMap().cellToScreenX(super.cellX, super.cellY);
                    super.anchorY = PacketHandler.getMap().cellToScreenY(super.cellX, super.cellY);
                    super.x += super.anchorX - oldAnchorX;
                    super.y += super.anchorY - oldAnchorY;
                }

                // While approaching a target, the hero stops walking as soon as it can act: the
                // path is cleared, moveQueued is set and approachPending is dropped.
                if (PacketHandler.getHero().id == super.id && super.team == 100 && PacketHandler.getHero().approachPending) {
                    if (ActorManager.focus.role != 3 && ActorManager.focus.role != 4) {
                        if (((Hero) this).teamMode) {
                            int ready = 0;
                            // tryStart is evaluated before the names are compared, so it runs on
                            // each team skill found until one matches currentSkillName.
                            for (int index = 0; index < ((Hero) this).teamSkillNames.length; index++) {
                                Skill skill;
                                if ((skill = ((Hero) this).findSkill(((Hero) this).teamSkillNames[index])) != null && ((Hero) this).tryStart(skill)
                                        && skill.name.equals(((Hero) this).currentSkillName)) {
                                    ready = 1;
                                    break;
                                }
                            }

                            // Without a skill match, being in range of the target, or in range for
                            // the default skill, also counts as ready.
                            if (ready == 0 && ((Hero) this).isTargetInRange()) {
                                ready = 1;
                            }

                            Skill defaultSkill;
                            if (ready == 0 && ((Hero) this).defaultSkillName != null && (defaultSkill = ((Hero) this).findSkill(((Hero) this).defaultSkillName)) != null
                                    && Hero.inRange(defaultSkill, false)) {
                                ready = 1;
                            }

                            if (ready != 0) {
                                PacketHandler.getHero().moveQueued = true;
                                PacketHandler.getHero().approachPending = false;
                                this.pathNodes.removeAllElements();
                                return;
                            }
                            // Not ready yet: leave the switch and keep stepping.
                            break;
                        }

                        // Outside team mode, the default skill starting or the target being in
                        // range ends the approach.
                        if (PacketHandler.getHero().defaultSkillName != null && PacketHandler.getHero().tryStart(PacketHandler.getHero().findSkill(PacketHandler.getHero().defaultSkillName))
                                || PacketHandler.getHero().isTargetInRange()) {
                            PacketHandler.getHero().moveQueued = true;
                            PacketHandler.getHero().approachPending = false;
                            this.pathNodes.removeAllElements();
                            return;
                        }
                        break;
                    }

                    // For a focus of role 3 or 4, the approach ends only when isRestricted()
                    // holds, and interactWithTarget() then runs in its place.
                    if (PacketHandler.getHero().isRestricted()) {
                        PacketHandler.getHero().approachPending = false;
                        this.pathNodes.removeAllElements();
                        PacketHandler.getHero().interactWithTarget();
                        return;
                    }
                }
                break;
            default:
                break;
        }

        boolean takeStep = true;
        if (this.pathNodes.size() > 0) {
            PacketHandler.getHero().moving = true;
            int last = this.pathNodes.size() - 1;
            PathNode node = (PathNode) this.pathNodes.elementAt(last);
            // A node index packs the cell as cellX * mapHeight + cellY: with mapHeight 40, index
            // 122 is cell (3, 2).
            int nextCellY = node.index % PacketHandler.getMap().mapHeight;
            int nextCellX = node.index / PacketHandler.getMap().mapHeight;
            // Standing on the next node pops it. The hero also triggers useDoor on that cell, and
            // a path emptied this way ends the call without a step.
            if (super.cellY == nextCellY && super.cellX == nextCellX) {
                this.pathNodes.removeElementAt(last);
                if (super.team == 100) {
                    ((Hero) this).useDoor(super.cellX, super.cellY);
                }

                if (this.pathNodes.size() <= 0) {
                    return;
                }

                last = this.pathNodes.size() - 1;
                PathNode nextNode = (PathNode) this.pathNodes.elementAt(last);
                nextCellY = nextNode.index % PacketHandler.getMap().mapHeight;
                nextCellX = nextNode.index / PacketHandler.getMap().mapHeight;
            }

            // The eight neighbouring cells map to direction codes; a next cell that is neither
            // adjacent nor two cells away in a straight line leaves the unit standing.
            if (Math.abs(super.cellY - nextCellY) != 2 && Math.abs(super.cellX - nextCellX) != 2) {
                // A next cell higher by 1 in both x and y gives 1 and lower in both gives 0; x+1
                // with y-1 gives 3, x-1 with y+1 gives 2; x+1 alone gives 7, x-1 alone 4, y+1
                // alone 6 and y-1 alone 5.
                if (super.cellY == nextCellY - 1 && super.cellX == nextCellX - 1) {
                    this.setDirection((byte) 1);
                } else if (super.cellY == nextCellY + 1 && super.cellX == nextCellX + 1) {
                    this.setDirection((byte) 0);
                } else if (super.cellY == nextCellY + 1 && super.cellX == nextCellX - 1) {
                    this.setDirection((byte) 3);
                } else if (super.cellY == nextCellY - 1 && super.cellX == nextCellX + 1) {
                    this.setDirection((byte) 2);
                } else if (super.cellY == nextCellY && super.cellX == nextCellX - 1) {
                    this.setDirection((byte) 7);
                } else if (super.cellY == nextCellY && super.cellX == nextCellX + 1) {
                    this.setDirection((byte) 4);
                } else if (super.cellY == nextCellY - 1 && super.cellX == nextCellX) {
                    this.setDirection((byte) 6);
                } else if (super.cellY == nextCellY + 1 && super.cellX == nextCellX) {
                    this.setDirection((byte) 5);
                } else {
                    takeStep = false;
                }

                // On a turn, the anchor is re-centred on the cell and x, y shift with it, so each
                // new heading starts from the cell centre.
                if (this.direction != this.lastDirection) {
                    int oldAnchorX = super.anchorX;
                    int oldAnchorY = super.anchorY;
                    super.anchorX = PacketHandler.getMap().cellToScreenX(super.cellX, super.cellY);
                    super.anchorY = PacketHandler.getMap().cellToScreenY(super.cellX, super.cellY);
                    super.x += super.anchorX - oldAnchorX;
                    super.y += super.anchorY - oldAnchorY;
                }
            } else {
                // the next node is two cells away: insert the cell in between
                if (super.cellY - nextCellY == 2) {
                    // At cell (3,5) with next node (3,7), a node for (3,6) is pushed to the end,
                    // so it is reached first; this tick takes no step.
                    this.pathNodes.addElement(new PathNode(super.cellX * PacketHandler.getMap().mapHeight + (super.cellY - 1), 0, 0));
                } else if (nextCellY - super.cellY == 2) {
                    this.pathNodes.addElement(new PathNode(super.cellX * PacketHandler.getMap().mapHeight + (super.cellY + 1), 0, 0));
                } else if (super.cellX - nextCellX == 2) {
                    this.pathNodes.addElement(new PathNode((super.cellX - 1) * PacketHandler.getMap().mapHeight + super.cellY, 0, 0));
                } else if (-super.cellX + nextCellX == 2) {
                    this.pathNodes.addElement(new PathNode((super.cellX + 1) * PacketHandler.getMap().mapHeight + super.cellY, 0, 0));
                }

                takeStep = false;
            }

            // last is 0 when the node being walked to is the final one, so the hero is flagged as
            // arrived while it still walks that final cell.
            if (super.team == 100 && last == 0 && this.moveQueue.size() == 0) {
                PacketHandler.getHero().arrived = true;
            }
        } else {
            // With no path left, the next queued waypoint is started; its path is built on the
            // following call, since moveToTile() only sets moveRequested.
            if (this.moveQueue.size() > 0) {
                short[] queued = (short[]) this.moveQueue.elementAt(0);
                this.moveQueue.removeElementAt(0);
                if ((byte) PacketHandler.getMap().blockWindow.lookup(PacketHandler.getMap().blockIndex(queued[0], queued[1])) == -1) {
                    this.resetPath();
                    return;
                }

                this.moveToTile(queued[1], queued[0], false);
                return;
            }

            takeStep = false;
            PacketHandler.getHero().moving = false;
            // pathDirty produces one log message and is then cleared.
            if (PacketHandler.getHero().pathDirty) {
                GameCanvas.addLogEntry(GameUtil.strings[81], 4);
                PacketHandler.getHero().pathDirty = false;
            }
        }

        if (takeStep) {
            // Before each step the hero picks a target, except in team mode or while a queued
            // stop, an approach or a path wait is pending.
            if (super.team == 100 && !((Hero) this).teamMode && !((Hero) this).moveQueued && !((Hero) this).approachPending && !((Hero) this).pathWaiting) {
                ActorManager.chooseTarget();
            }

            this.stepInDirection();
        }
    }

    /**
     * With stepOffsets {4, 2}, codes 0 and 1 move y by -4 and +4, and codes 2 and 3 move x by -4
     * and +4. Codes 4 to 7 move diagonally by (-4,-2), (+4,-2), (-4,+2) and (+4,+2). Anchor and
     * drawn position move together, and a step by the hero re-centres the minimap.
     */
    public final void stepInDirection() {
        int dx = 0;
        int dy = 0;
        // Action 1 is requested on every step; setAction() may still refuse it by priority.
        this.setAction((byte) 1);
        switch (this.direction) {
            case 0:
                dy = -this.stepOffsets[0];
                break;
            case 1:
                dy = this.stepOffsets[0];
                break;
            case 2:
                dx = -this.stepOffsets[0];
                break;
            case 3:
                dx = this.stepOffsets[0];
                break;
            case 4:
                dx = -this.stepOffsets[0];
                dy = -this.stepOffsets[1];
                break;
            case 5:
                dx = this.stepOffsets[0];
                dy = -this.stepOffsets[1];
                break;
            case 6:
                dx = -this.stepOffsets[0];
                dy = this.stepOffsets[1];
                break;
            case 7:
                dx = this.stepOffsets[0];
                dy = this.stepOffsets[1];
                break;
            default:
                break;
        }

        super.anchorX += dx;
        super.anchorY += dy;
        super.x += dx;
        super.y += dy;
        if (super.team == 100) {
            PacketHandler.getMap().updateMiniMapCenter();
        }
    }

    /**
     * The painting order sets the layering: hit arc, focus arrows, a bubble whose target is above,
     * a mode-0 summon, the body, a mode-1 summon, then a bubble whose target is below. shadowLevel
     * is eased here once per draw.
     */
    public void draw(Graphics graphics) {
        this.drawHitArc(graphics, this.getX(), this.getY());
        if (this == ActorManager.focus) {
            drawSelection(graphics, this.getX(), this.getY(), this);
        }

        if (this.speechBubble != null && this.speechBubble.targetAbove) {
            this.speechBubble.draw(graphics);
        }

        byte cellHeight = PacketHandler.getMap().getCellHeight(super.cellX, super.cellY);
        // A shadow above the cell sinks by 2 per frame and then snaps to the cell height: 8 over a
        // cell of 3 goes 6, 4, 2 and then 3.
        if (this.shadowLevel > cellHeight) {
            this.shadowLevel -= 2;
        } else {
            this.shadowLevel = cellHeight;
        }

        // A unit in state 1 asks ActorManager to remove its summon by id.
        if (super.state == 1 && super.summon != null) {
            ActorManager.removeSummon(super.summon.id);
        }

        if (super.summon != null && super.summon.mode == 0) {
            super.summon.paint(graphics);
        }

        if (super.visible) {
            super.screenY = this.getY();
            super.screenX = this.getX();
            // Teams 1, 2, 3 and 100 are always drawn, team 0 is filtered only in display mode 3,
            // and units of any other team are not drawn.
            switch (super.team) {
                case 0:
                    if (GameCanvas.displayMode == 3) {
                        if (this.side == PacketHandler.getHero().side) {
                            // Members of the hero's own group are drawn in full, whatever
                            // sameSideView holds.
                            if (PacketHandler.getHero().containsMember(this) || sameSideView == 0) {
                                ResourceTables.drawUnit(graphics, true, super.screenX, super.screenY, this);
                                break;
                            }

                            if (sameSideView == 1) {
                                graphics.drawImage(Painter.shadowImage, super.screenX, super.screenY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        }

                        if (otherSideView == 0) {
                            ResourceTables.drawUnit(graphics, true, super.screenX, super.screenY, this);
                            break;
                        }

                        if (otherSideView == 1) {
                            graphics.drawImage(Painter.shadowImage, super.screenX, super.screenY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    }

                    ResourceTables.drawUnit(graphics, true, super.screenX, super.screenY, this);
                    break;
                case 1:
                case 2:
                case 3:
                case 100:
                    ResourceTables.drawUnit(graphics, true, super.screenX, super.screenY, this);
                    break;
                default:
                    break;
            }

            if (super.summon != null && super.summon.mode == 1) {
                super.summon.paint(graphics);
            }

            if (this.speechBubble != null && !this.speechBubble.targetAbove) {
                this.speechBubble.draw(graphics);
            }
        }
    }

    /**
     * Runs only in state 100. While the hit time runs, a 64 by 40 elliptical arc centred on the
     * unit grows from 180 degrees. The sweep is elapsed * (380000 / duration) / 1000, so a
     * duration of 2000 and 1000 elapsed give 190 degrees, and the full duration reaches about 380.
     * Non-Sprite units with a pending slot re-push that action on every frame of the arc.
     */
    public final void drawHitArc(Graphics graphics, int centerX, int centerY) {
        if (super.state != 100) {
            return;
        }

        graphics.setColor(71, 153, 243);
        if (GameScreen.now - this.hitStartTime < this.hitDuration) {
            if (!(this instanceof Sprite) && this.pendingSlot >= 0) {
                this.pushAction(this, this.pendingSlot);
            }

            graphics.fillArc(centerX - 32, centerY - 20, 64, 40, 180, (int) ((GameScreen.now - this.hitStartTime) * (380000L / this.hitDuration) / 1000L));
        }
    }

    /**
     * The arrow style alternates by frame, with two of every three frames using the first style.
     * Role 1 shows style 2 then 0, the hero's group members 3 then 0, and any other unit 1 then 3.
     */
    public static void drawSelection(Graphics graphics, int centerX, int centerY, Unit unit) {
        if (unit.role == 1) {
            if (GameScreen.frameCount % 3 != 0) {
                GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 2);
            } else {
                GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 0);
            }
        } else if (PacketHandler.getHero().containsMember(unit)) {
            if (GameScreen.frameCount % 3 != 0) {
                GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 3);
            } else {
                GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 0);
            }
        } else if (GameScreen.frameCount % 3 != 0) {
            GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 1);
        } else {
            GameCanvas.drawArrowPair(graphics, centerX, centerY, (byte) 3);
        }
    }

    /**
     * An unpinned bubble is drawn for 12 calls: speechTick is compared before it is incremented,
     * so at 11 speechMode becomes 2 while that call still draws. The box sits bubbleWidth + 18
     * pixels left of the unit, above its head by the height offset plus one line and 5 pixels.
     */
    public final void drawBubble(Graphics graphics) {
        if (this.speechLines != null && this.speechMode != 2) {
            if (!this.speechPinned && this.speechTick++ > 10) {
                this.speechMode = 2;
            }

            MarkupNode.drawBubble(graphics, this.speechLines, Unit.bubbleWidth, this.bubbleX, this.getX() - 18 - Unit.bubbleWidth, this.getY() - super.heightOffset - GameScreen.lineHeight - 5, (byte) 1);
        }
    }

    public final void drawPopups(Graphics graphics) {
        // only the first active popup is drawn and advanced per call
        for (byte slot = 0; slot < 6; ++slot) {
            if (this.popupValue[slot] > 0) {
                // A hero popup with a delay spends each call counting down and draws nothing until
                // the delay reaches 0.
                if (super.team == 100 && this.popupDelay[slot] > 0) {
                    this.popupDelay[slot]--;
                    return;
                }

                // Kinds 1, 2, 4 and 8 are icons shifted by popupValue, which addPopup() sets to 1,
                // in the sense given by isFacingLeft(). Kinds 0, 5 and 6 are numbers, and kind 5
                // shakes by 4 pixels on alternate frames once it reaches phase 2.
                if (this.popupKind[slot] == 5) {
                    int shake = 0;
                    if (this.popupPhase[slot] == 2) {
                        shake = GameScreen.frameCount % 2 * 4;
                    }

                    drawNumber(graphics, this.getX() + shake, this.getY() - super.heightOffset - this.popupOffset[slot], this.popupValue[slot], this.popupKind[slot], super.role == 1, false);
                } else if (this.popupKind[slot] == 2) {
                    GameCanvas.sharedPainter.drawIcon(graphics, 324, this.getX() - 19 - this.popupValue[slot] * (this.isFacingLeft() ? 1 : -1), this.getY() - super.heightOffset - this.popupOffset[slot], 0);
                } else if (this.popupKind[slot] == 1) {
                    GameCanvas.sharedPainter.drawIcon(graphics, 346, this.getX() - 25 - this.popupValue[slot] * (this.isFacingLeft() ? 1 : -1), this.getY() - super.heightOffset - this.popupOffset[slot], 0);
                } else if (this.popupKind[slot] == 4) {
                    GameCanvas.sharedPainter.drawIcon(graphics, 344, this.getX() - 18 - this.popupValue[slot] * (this.isFacingLeft() ? 1 : -1), this.getY() - this.popupOffset[slot], 0);
                } else if (this.popupKind[slot] == 8) {
                    GameCanvas.sharedPainter.drawIcon(graphics, 345, this.getX() - 19 - this.popupValue[slot] * (this.isFacingLeft() ? 1 : -1), this.getY() - this.popupOffset[slot], 0);
                } else if (this.popupKind[slot] == 0 || this.popupKind[slot] == 6) {
                    drawNumber(graphics, this.getX(), this.getY() - super.heightOffset - this.popupOffset[slot], this.popupValue[slot], this.popupKind[slot], super.role == 1, false);
                }

                // Starting from 0, velocity goes to 6 and then 12 while the offset goes to 18 and
                // then 42, which is clamped to 35. Phase 1 lowers the offset by 4 per call, to 31
                // and then 27, below 31, and sets velocity to -4. Phase 2 counts velocity up to 0
                // over four calls and frees the slot.
                if (this.popupOffset[slot] < 35 && this.popupPhase[slot] == 0) {
                    this.popupVelocity[slot] += 6;
                    this.popupOffset[slot] += 12 + this.popupVelocity[slot];
                    if (this.popupOffset[slot] > 35) {
                        this.popupOffset[slot] = 35;
                        this.popupPhase[slot] = 1;
                        return;
                    }
                } else if (this.popupPhase[slot] == 1) {
                    this.popupOffset[slot] -= 4;
                    if (this.popupOffset[slot] < 31) {
                        this.popupVelocity[slot] = -4;
                        this.popupPhase[slot] = 2;
                        return;
                    }
                } else {
                    this.popupVelocity[slot]++;
                    if (this.popupVelocity[slot] == 0) {
                        this.popupValue[slot] = 0;
                        this.popupPhase[slot] = 0;
                        return;
                    }
                }
                break;
            }

            // Negative popups draw the magnitude with the negative glyph set, and their offset
            // grows by 4 per call up to 20 and by 2 after that. Starting from 0, the slot is freed
            // on the tenth call, when the offset reaches 30.
            if (this.popupValue[slot] < 0) {
                if (this.popupKind[slot] == 5) {
                    GameCanvas.sharedPainter.drawIcon(graphics, 325, this.getX() - 16, this.getY() - 110 + this.popupOffset[slot], 0);
                }

                drawNumber(graphics, this.getX(), this.getY() - 40 - this.popupOffset[slot], this.popupValue[slot], this.popupKind[slot], super.role == 1, true);
                if (this.popupOffset[slot] < 20) {
                    this.popupOffset[slot] += 4;
                } else {
                    this.popupOffset[slot] += 2;
                }

                if (this.popupOffset[slot] >= 30) {
                    this.popupValue[slot] = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * A value of 0 draws nothing. Entry 0 of digits stays empty and is drawn as glyph firstFrame +
     * 10; the other entries hold the decimal digits from the most significant. For 345,
     * countDigits gives 4: the first digit is 345 / 100 = 3, the middle one (345 - 300) / 10 = 4
     * and the last (345 - 40) % 10 = 5.
     */
    public static void drawNumber(Graphics graphics, int centerX, int y, int value, byte kind, boolean altStyle, boolean negative) {
        if (value != 0) {
            if (negative) {
                value = 0 - value;
            }

            byte digitCount = countDigits(value);
            byte[] digits = new byte[digitCount];

            // index 0 is left free for the sign glyph
            for (int pos = 1; pos < digitCount; ++pos) {
                if (pos == 1) {
                    digits[pos] = (byte) (value / power(10, digitCount - 2));
                } else if (pos == digitCount - 1) {
                    digits[pos] = (byte) ((value - digits[pos - 1] * power(10, digitCount - pos)) % 10);
                } else {
                    int consumed = 0;

                    for (int prev = 2; prev <= pos; ++prev) {
                        consumed += digits[prev - 1] * power(10, digitCount - prev);
                    }

                    digits[pos] = (byte) ((value - consumed) / power(10, digitCount - pos - 1));
                }
            }

            // The negative set wins, then kind 5, then the plain set when altStyle is false. With
            // altStyle, only kinds 0 and 6 have a set of their own; any other kind keeps frame 0
            // and spacing 10.
            int firstFrame = 0;
            int spacing = 10;
            if (negative) {
                firstFrame = 348;
                spacing = 10;
            } else if (kind == 5) {
                firstFrame = 313;
                spacing = 18;
            } else if (!altStyle) {
                firstFrame = 280;
                spacing = 12;
            } else if (kind == 0) {
                firstFrame = 291;
                spacing = 12;
            } else if (kind == 6) {
                firstFrame = 302;
                spacing = 14;
            }

            // The row is centred on centerX: 345 in the plain set has 4 glyphs at spacing 12, so
            // it starts 24 pixels left and draws frames 290, 283, 284 and 285.
            int startX = centerX - (countDigits(value) * spacing >> 1);

            for (int pos = 0; pos < digitCount; ++pos) {
                if (pos == 0) {
                    GameCanvas.sharedPainter.drawIcon(graphics, firstFrame + 10, startX + pos * spacing, y, 0);
                } else {
                    GameCanvas.sharedPainter.drawIcon(graphics, firstFrame + digits[pos], startX + pos * spacing, y, 0);
                }
            }
        }
    }

    /**
     * Returns the number of decimal digits plus one, the extra slot being the leading glyph: 7
     * gives 2 and 345 gives 4. Any value below 10, negatives included, gives 2, and values of
     * 100000000 or more never pass the test and give 1.
     */
    public static byte countDigits(int value) {
        byte count = 1;

        for (int exponent = 1; exponent <= 8; ++exponent) {
            if (value < power(10, exponent)) {
                count = (byte) (exponent + 1);
                break;
            }
        }

        return count;
    }

    /**
     * Integer power by repeated multiplication. Exponent 0 gives 1, a negative exponent returns
     * the base unchanged because the loop does not run, and results past the int range wrap as int
     * arithmetic does.
     */
    public static int power(int base, int exponent) {
        if (exponent == 0) {
            return 1;
        } else {
            int result = base;

            for (int step = 1; step < exponent; ++step) {
                result *= base;
            }

            return result;
        }
    }

    /**
     * Takes the first slot whose value is 0; when all six are busy, slot 0 is overwritten. The
     * negative flag stores the value negated, which sends it to the fading branch of drawPopups().
     * Icon kinds 1, 2, 4 and 8 store 1, so the slot reads as busy whatever value was passed.
     */
    public final void addPopup(byte kind, int value, boolean negative) {
        if (negative) {
            value = 0 - value;
        }

        boolean allBusy = true;

        for (byte slot = 0; slot < 6; ++slot) {
            if (this.popupValue[slot] == 0) {
                allBusy = false;
                this.popupKind[slot] = kind;
                this.popupValue[slot] = value;
                this.popupOffset[slot] = 0;
                if (super.team == 100) {
                    this.popupDelay[slot] = 3;
                }

                if (kind == 1 || kind == 2 || kind == 4 || kind == 8) {
                    this.popupValue[slot] = 1;
                }
                break;
            }
        }

        if (allBusy) {
            this.popupKind[0] = kind;
            this.popupValue[0] = value;
            this.popupOffset[0] = 0;
            if (super.team == 100) {
                this.popupDelay[0] = 3;
            }

            if (kind == 1 || kind == 2 || kind == 4 || kind == 8) {
                this.popupValue[0] = 1;
            }
        }
    }

    /**
     * The team decides which sort-table index is used: teams 0 and 100 index by animation and sub
     * frame, and teams 1 to 3 by lookVariant and animation unless the sprite set is full-palette.
     * When a motion wraps to frame 0, a move animation falls back to idle through setAction().
     */
    public final void advanceFrame() {
        // A dying unit (state 1 in action 2) or one in code 43 stops on its last frame. Units
        // other than the hero are then handed to ActorManager for deferred removal, and a unit
        // with sprite set -1 counts as finished at once.
        if (super.state == 1 && this.animation == 2 || this.animation == 43) {
            boolean done;
            if (super.spriteSet != -1) {
                if (super.equipVariants == null || super.equipVariants.length <= 0)
                    done = this.frameIndex == ResourceTables.getMotions(super.spriteSet)[ResourceTables.getSorts(super.spriteSet)[super.lookVariant][this.animation]].length - 1;
                else
                    done = this.frameIndex == ResourceTables.getMotions(super.spriteSet)[ResourceTables.getSorts(super.spriteSet)[this.animation][this.getSubFrame()]].length - 1;
            } else
                done = true;
            if (done) {
                if (super.team != 100)
                    ActorManager.removeDeferred(this);
                return;
            }
        }

        switch (super.team) {
            case 0:
            case 100: {
                short frameSet = ResourceTables.getSorts(super.spriteSet)[this.animation][this.getSubFrame()];
                if (++this.frameIndex >= ResourceTables.getMotions(super.spriteSet)[frameSet].length) {
                    this.frameIndex = 0;
                    if (isMoveAction(this.animation)) {
                        this.setAction((byte) 0);
                    }

                    // Codes 38, 79, 3 and 44 are 38 and 3 without and with the 41 mirror offset,
                    // so a cautious hold on any of them ends when its loop completes.
                    if (this.cautious && (isDefenseAction(this.animation) || this.animation == 38 || this.animation == 79 || this.animation == 3 || this.animation == 44)) {
                        this.cautious = false;
                        this.setAction((byte) 0);
                    }
                }

                // The linked leader's frame, and the frames of its slots placed before this unit,
                // advance too, each wrapping at its own motion length; the loop stops at this
                // unit's own slot.
                if (this.leader != null) {
                    if (++this.leader.frameIndex >= ResourceTables.getMotions(this.leader.spriteSet)[ResourceTables.getSorts(this.leader.spriteSet)[this.leader.animation][this.leader.getSubFrame()]].length) {
                        this.leader.frameIndex = 0;
                    }

                    for (int index = 0; this.leader.slots != null && index < this.leader.slots.length && this.leader.slots[index] != this; index++) {
                        if (++this.leader.slots[index].frameIndex
                                >= ResourceTables.getMotions(this.leader.slots[index].spriteSet)[ResourceTables.getSorts(this.leader.slots[index].spriteSet)[this.leader.slots[index].animation][this.leader.getSubFrame()]].length) {
                            this.leader.slots[index].frameIndex = 0;
                        }
                    }

                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
                if (super.spriteSet >= 0) {
                    if (!ResourceTables.isFullPalette(super.spriteSet)) {
                        if (++this.frameIndex >= ResourceTables.getMotions(super.spriteSet)[ResourceTables.getSorts(super.spriteSet)[super.lookVariant][this.animation]].length) {
                            this.frameIndex = 0;
                            if (isMoveAction(this.animation)) {
                                this.setAction((byte) 0);
                            } else if (this.animation == 2) {
                                this.frameIndex = 0;
                            }
                        }
                    } else if (++this.frameIndex >= ResourceTables.getMotions(super.spriteSet)[ResourceTables.getSorts(super.spriteSet)[this.animation][this.getSubFrame()]].length) {
                        this.frameIndex = 0;
                        if (isMoveAction(this.animation)) {
                            this.setAction((byte) 0);
                        } else if (this.animation == 2 || this.animation == 43) {
                            this.frameIndex = 0;
                        } else if (super.team == 1 && this.animation >= 5) {
                            this.spareByte = 0;
                            this.setAction((byte) 0);
                        }
                    }
                } else if (super.spriteSet == -1 && ++this.frameIndex >= PacketHandler.getMap().getPartCount(super.lookVariant)) {
                    this.frameIndex = 0;
                }

                if (this.leader != null) {
                    // Here this unit's sub frame, not the leader's, picks the leader's motion.
                    if (++this.leader.frameIndex >= ResourceTables.getMotions(this.leader.spriteSet)[ResourceTables.getSorts(this.leader.spriteSet)[this.leader.animation][this.getSubFrame()]].length) {
                        this.leader.frameIndex = 0;
                    }

                    for (int index = 0; this.leader.slots != null && index < this.leader.slots.length && this.leader.slots[index] != this; index++) {
                        if (++this.leader.slots[index].frameIndex
                                >= ResourceTables.getMotions(this.leader.slots[index].spriteSet)[ResourceTables.getSorts(this.leader.slots[index].spriteSet)[this.leader.slots[index].animation][this.getSubFrame()]].length) {
                            this.leader.slots[index].frameIndex = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When both the current and the new code are move actions, nothing changes, so walking does
     * not restart. Otherwise the team-1 lock, the cautious holds and the isActionAllowed()
     * priority are checked before the code is stored and adjusted.
     */
    public final void setAction(byte action) {
        if (!isMoveAction(this.animation) || !isMoveAction(action)) {
            if (super.team == 1) {
                if (this.animation >= 5 && this.spareByte == 1) {
                    return;
                }

                this.spareByte = 0;
            }

            if (this.cautious) {
                if (isDefenseAction(this.animation) && !isDefenseAction(action)) {
                    return;
                }

                if (this.animation == 38 && action != 38) {
                    return;
                }

                if (this.animation == 3 && action != 3) {
                    return;
                }
            }

            if (this.isActionAllowed(action)) {
                this.animation = action;
                // Rank shifts keep each code within its range: a move code gets + rank, idle 0
                // becomes 12 + rank - 1 (rank 3 gives 14), and 19 and 24 get + rank. Move codes
                // and 24 also restart their frames at -1.
                if (isMoveAction(this.animation)) {
                    if (this.rank > 0) {
                        this.animation += this.rank;
                    }

                    this.frameIndex = -1;
                }

                // Setting action 2 zeroes hp as a side effect.
                if (this.animation == 2) {
                    this.hp = 0;
                }

                if (this.animation == 0 && this.rank > 0) {
                    this.animation += 12 + (this.rank - 1);
                }

                if (this.animation == 19 && this.rank > 0) {
                    this.animation += this.rank;
                }

                if (this.animation == 24) {
                    if (this.rank > 0) {
                        this.animation += this.rank;
                    }

                    this.frameIndex = -1;
                }

                // The hero's idle codes become 30 while the focus has role 1.
                if (super.team == 100 && ActorManager.focus != null && ActorManager.focus.role == 1 && isIdleAction(this.animation)) {
                    this.animation = 30;
                }

                // mirrored animations are stored 41 entries after the normal ones
                if (this.mirrored) {
                    this.animation += 41;
                }
            }
        }
    }

    /**
     * A new action is refused only when both codes are in the list and the new one sits later:
     * current 2 (index 0) refuses 19 (index 3), a move (index 1) refuses 3 (index 2), and 3
     * accepts a move. Apart from the move test, the raw stored code is compared, so rank-shifted
     * or mirrored codes such as 43 are not found in the list.
     */
    public final boolean isActionAllowed(byte action) {
        // an action later in this list may not replace an earlier one; index 1 stands for all move actions
        int[] priority = new int[]{2, 4, 3, 19, 32, 33};
        int currentRank = -1;
        int newRank = -1;

        for (int index = 0; index < priority.length; ++index) {
            if (index == 1) {
                if (isMoveAction(this.animation)) {
                    currentRank = index;
                }

                if (isMoveAction(action)) {
                    newRank = index;
                }
            } else {
                if (this.animation == priority[index]) {
                    currentRank = index;
                }

                if (action == priority[index]) {
                    newRank = index;
                }
            }
        }

        if (currentRank >= 0 && newRank >= 0 && newRank > currentRank) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true for codes 3, 5 and 7, the steps with positive x in stepInDirection(), and false
     * for 2, 4 and 6. For the hero, a held right key gives true and, unless the code is 3, a held
     * left key gives false. Codes 0 and 1 return true only for the hero or a LinkNode whose
     * oldDirection is 3, 5 or 7.
     */
    public final boolean isFacingLeft() {
        if (this.direction != 3 && (super.team != 100 || !PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_RIGHT))) {
            if (this.direction != 2 && (super.team != 100 || !PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_LEFT))) {
                if (this.direction == 0) {
                    if ((super.team == 100 || this instanceof LinkNode) && (this.oldDirection == 3 || this.oldDirection == 5 || this.oldDirection == 7)) {
                        return true;
                    }
                } else if (this.direction == 1) {
                    if ((super.team == 100 || this instanceof LinkNode) && (this.oldDirection == 3 || this.oldDirection == 5 || this.oldDirection == 7)) {
                        return true;
                    }
                } else {
                    if (this.direction == 6 || this.direction == 4) {
                        return false;
                    }

                    if (this.direction == 7 || this.direction == 5) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Turns this unit toward other by comparing cells. It also turns other, unless other is in
     * state 1, is the hero, or is moving or in a special action. Equal cells change nothing. When
     * both coordinates differ with the same sign, the direction set first is overwritten by 2 or 3
     * depending on the larger difference: this at (5,3) and other at (2,1) differ by 3 and 2, so
     * this faces 2 and other 3.
     */
    public final void faceTarget(Unit other) {
        if (other == null) {
            return;
        }

        int turnOther = 1;
        if (other.state == 1 || other.team == 100 || isMoveAction(other.animation) || isSpecialAction(other.animation)) {
            turnOther = 0;
        }

        if (super.cellX == other.cellX || super.cellY == other.cellY) {
            if (super.cellX != other.cellX && super.cellY == other.cellY) {
                if (super.cellX > other.cellX) {
                    this.setDirection((byte) 4);
                    if (turnOther != 0) {
                        other.setDirection((byte) 3);
                    }
                } else {
                    this.setDirection((byte) 7);
                    if (turnOther != 0) {
                        other.setDirection((byte) 2);
                    }
                }
            } else if (super.cellX == other.cellX && super.cellY != other.cellY) {
                if (super.cellY > other.cellY) {
                    this.setDirection((byte) 5);
                    if (turnOther != 0) {
                        other.setDirection((byte) 2);
                    }
                } else {
                    this.setDirection((byte) 6);
                    if (turnOther != 0) {
                        other.setDirection((byte) 3);
                    }
                }
            }
        } else if (super.cellX > other.cellX && super.cellY > other.cellY) {
            // This first call still updates oldDirection and lastDirection before it is
            // overwritten below.
            this.setDirection((byte) 0);
            if (turnOther != 0) {
                other.setDirection((byte) 1);
            }

            if (super.cellX - other.cellX > super.cellY - other.cellY) {
                this.setDirection((byte) 2);
                if (turnOther != 0) {
                    other.setDirection((byte) 3);
                }
            } else {
                this.setDirection((byte) 3);
                if (turnOther != 0) {
                    other.setDirection((byte) 2);
                }
            }
        } else if (super.cellX < other.cellX && super.cellY < other.cellY) {
            this.setDirection((byte) 1);
            if (turnOther != 0) {
                other.setDirection((byte) 0);
            }

            if (other.cellX - super.cellX > other.cellY - super.cellY) {
                this.setDirection((byte) 3);
                if (turnOther != 0) {
                    other.setDirection((byte) 2);
                }
            } else {
                this.setDirection((byte) 2);
                if (turnOther != 0) {
                    other.setDirection((byte) 3);
                }
            }
        } else if (super.cellX > other.cellX && super.cellY < other.cellY) {
            this.setDirection((byte) 2);
            if (turnOther != 0) {
                other.setDirection((byte) 3);
            }
        } else if (super.cellX < other.cellX && super.cellY > other.cellY) {
            this.setDirection((byte) 3);
            if (turnOther != 0) {
                other.setDirection((byte) 2);
            }
        }
    }

    /**
     * Drops the path, the queue and any pending request, and sets the target to the current cell
     * so advancePath() treats the unit as arrived. Diagonal codes 4 and above are replaced with
     * GameUtil.randomInt(4).
     */
    public final void resetPath() {
        this.pathNodes.removeAllElements();
        this.moveQueue.removeAllElements();
        super.targetX = super.cellX;
        super.targetY = super.cellY;
        if (this.direction >= 4) {
            this.setDirection((byte) GameUtil.randomInt(4));
        }

        this.moveRequested = false;
    }

    /**
     * Returns 1 only when the code without the mirror offset is a move (4 to 11), the direction is
     * 1, 6 or 7, there is no leader, and the sprite set is 0, 1 or full-palette. The result is the
     * second index into the sort tables.
     */
    public final byte getSubFrame() {
        byte action;
        if ((action = this.animation) >= 41) {
            action -= 41;
        }

        if (this.direction != 1 && this.direction != 6 && this.direction != 7 || this.leader != null
                || super.spriteSet != 0 && super.spriteSet != 1 && !ResourceTables.isFullPalette(super.spriteSet) || action < 4 || action > 11) {
            return 0;
        }

        return 1;
    }

    /**
     * Move codes are 4 to 11 after removing the mirror offset of 41, so 45 counts as a move and 53
     * does not.
     */
    public static boolean isMoveAction(byte action) {
        if (action >= 41) {
            action = (byte) (action - 41);
        }

        return action >= 4 && action <= 11;
    }

    /**
     * Special codes are 19 to 23, 32 and 33, tested without the mirror offset; a 19 code shifted
     * by rank stays inside the range up to rank 4.
     */
    public static boolean isSpecialAction(byte action) {
        if (action >= 41) {
            action = (byte) (action - 41);
        }

        return action >= 19 && action <= 23 || action == 32 || action == 33;
    }

    /**
     * Defense codes are 24 to 28, 34 and 35, which covers 24 plus rank and the two other codes set
     * by pushActionTimed().
     */
    public static boolean isDefenseAction(byte action) {
        if (action >= 41) {
            action = (byte) (action - 41);
        }

        return action >= 24 && action <= 28 || action == 34 || action == 35;
    }

    /**
     * Idle codes are 0 and 12 to 18, the range that setAction() gives idle for ranks 1 to 7.
     */
    public static boolean isIdleAction(byte action) {
        if (action >= 41) {
            action = (byte) (action - 41);
        }

        return action == 0 || action >= 12 && action <= 18;
    }

    /**
     * Kinds 0, 1 and 2 map to actions 19, 33 and 32, and any other kind does nothing. The result
     * still goes through setAction(), so the priority or cautious rules may refuse it.
     */
    public final void pushAction(Unit target, byte kind) {
        if (!isSpecialAction(kind)) {
            switch (kind) {
                case 0:
                    target.setAction((byte) 19);
                    break;
                case 1:
                    target.setAction((byte) 33);
                    break;
                case 2:
                    target.setAction((byte) 32);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns target toward the focused unit and sets cautious to the opposite of interruptible,
     * then picks 24, 35 or 34 for kinds 0 to 2. A cautious unit keeps that defense animation
     * against other actions until its loop ends in advanceFrame() (teams 0 and 100).
     */
    public final void pushActionTimed(Unit target, byte kind, boolean interruptible) {
        target.faceTarget(ActorManager.focus);
        if (interruptible) {
            target.cautious = false;
        } else {
            target.cautious = true;
        }

        switch (kind) {
            case 0:
                target.setAction((byte) 24);
                break;
            case 1:
                target.setAction((byte) 35);
                break;
            case 2:
                target.setAction((byte) 34);
                break;
            default:
                break;
        }
    }

    /**
     * An impossible pair (a negative value, a maximum of 0 or less, or a value above the maximum)
     * is replaced by 1 of 1: hp 150 of 100 becomes 1 of 1, while hp 0 of 100 stays. Mana follows
     * the same rule.
     */
    public final void clampBounds() {
        if (this.hp < 0 || this.maxHp <= 0 || this.maxHp < this.hp) {
            this.maxHp = 1;
            this.hp = 1;
        }

        if (this.mana < 0 || this.maxMana <= 0 || this.maxMana < this.mana) {
            this.maxMana = 1;
            this.mana = 1;
        }
    }
}
