/*
 * Keeps the actors on the map in a Vector with one entry per id, plus separate lists of summons
 * and of dead actors, and a focus that falls back to the hero whenever its actor goes away. Each
 * frame update ticks every actor except the hero and every corpse, and only then applies the
 * removals queued by removeDeferred, so the lists are not changed while the ticks run. draw paints
 * the corpses and the summons without an owner. drawLabels is a separate pass that paints names,
 * speech bubbles and popups over the actors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The actors on the map: the list, the focus (the chosen target), their update and drawing.
 * Dead actors move to corpses until their death animation has played.
 */
public final class ActorManager {

    /**
     * List order matters: findAt searches from the end, and focusNext walks forward by index.
     */
    public static Vector actors = new Vector();
    public static Vector summons = new Vector();
    /**
     * Corpses are ticked and drawn but are not in actors, so findAt, focusNext and chooseTarget
     * never reach them; they leave only through removals.
     */
    public static Vector corpses = new Vector();
    /**
     * Units waiting to leave both actors and corpses; emptied at the end of update, after all
     * ticks.
     */
    private static Vector removals = new Vector();
    /**
     * The hero as focus counts as no target: chooseTarget only replaces a focus that is null or of
     * team 100.
     */
    public static Unit focus;
    // pixels: a touched actor this near the hero becomes the focus, a farther one is walked to
    public static int range = 150;

    /**
     * An actor with an id already listed replaces the old entry at the same index, so the order is
     * kept and each id appears at most once.
     */
    public static void add(Actor actor) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).id == actor.id) {
                actors.setElementAt(actor, i);
                return;
            }
        }
        actors.addElement(actor);
    }

    public static Actor findById(long id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public static Actor findByName(String name) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // Actors without a userName never match, because the call is on the searched name.
            if (name.equals(actor.userName)) {
                return actor;
            }
        }
        return null;
    }

    // the actor drawn under the screen point x, y
    public static Actor findAt(int x, int y) {
        // Screen coordinates come from getX and getY, which subtract the camera. The hit box is 20
        // px to each side and reaches from getY up to heightOffset + 10 px above it: with getY 200
        // and heightOffset 40, y from 150 to 200 hits. Walking from the end makes the last listed
        // actor win when boxes overlap.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.team != 100 && actor.visible && Math.abs(actor.getX() - x) <= 20
                    && y <= actor.getY() && y >= actor.getY() - actor.heightOffset - 10) {
                return actor;
            }
        }
        return null;
    }

    public static int count() {
        return actors.size();
    }

    public static Actor get(int index) {
        return (Actor) actors.elementAt(index);
    }

    public static int indexOfSummon(Summon summon) {
        for (int i = 0; i < summons.size(); i++) {
            // Compares ids, not object identity; -1 when the summon is not listed.
            if (((Summon) summons.elementAt(i)).id == summon.id) {
                return i;
            }
        }
        return -1;
    }

    public static void removeSummon(long id) {
        // Walks backwards so removing at i does not skip the next element, and every summon with
        // this id is removed. The owner loses its link only if it still points at this summon.
        for (int i = summons.size() - 1; i >= 0; i--) {
            Summon summon = (Summon) summons.elementAt(i);
            if (summon.id == id) {
                if (summon.owner != null && summon.owner.summon == summon) {
                    summon.owner.summon = null;
                }
                summons.removeElementAt(i);
            }
        }
    }

    // a summon of kind 1 goes to another leader, or to the place pos (x in the high, y in the low 16 bits)
    public static void updateSummon(long id, long leaderId, int pos) {
        for (int i = 0; i < summons.size(); i++) {
            Summon summon = (Summon) summons.elementAt(i);
            if (summon.id == id) {
                // The link to the old owner is cut first so it does not keep pointing at a summon
                // that has moved.
                if (summon.owner != null && summon.owner.summon == summon) {
                    summon.owner.summon = null;
                }
                // A leader id not in actors gives a null owner, and the view is then placed at
                // pos. Example: pos 0x00120034 gives x = pos >> 16 = 18 and y = (short) pos = 52.
                summon.owner = findById(leaderId);
                // Only an existing view is rebuilt; the new one keeps its effectId.
                if (summon.view != null) {
                    if (summon.owner != null) {
                        summon.owner.summon = summon;
                        summon.view = new SpriteActor(summon.owner, summon.view.effectId, false);
                    } else {
                        summon.view = new SpriteActor(pos >> 16, (short) pos, summon.view.effectId, false);
                    }
                }
                return;
            }
        }
    }

    public static void remove(Actor actor) {
        actors.removeElement(actor);
        // The focus falls back to the hero right away.
        if (actor == focus) {
            focus = PacketHandler.getHero();
        }
    }

    public static void removeDeferred(Unit unit) {
        if (!removals.contains(unit)) {
            removals.addElement(unit);
        }
    }

    /**
     * Keeps the summons; reset drops them too.
     */
    public static void clear() {
        actors.removeAllElements();
        corpses.removeAllElements();
        removals.removeAllElements();
        focus = PacketHandler.getHero();
    }

    public static void reset() {
        clear();
        summons.removeAllElements();
    }

    public static void setFocus(Unit unit) {
        focus = unit;
    }

    public static void select(Unit unit) {
        setFocus(unit);
    }

    public static void deselectAll() {
        setFocus(PacketHandler.getHero());
    }

    public static boolean isInRange(Unit unit, int distance) {
        Hero hero = PacketHandler.getHero();
        // Squared distances are compared, so no root is needed: dx 30, dy 40 gives 900 + 1600 =
        // 2500, which is within distance 50 (2500).
        return GameUtil.square(unit.x - hero.x) + GameUtil.square(unit.y - hero.y) <= distance * distance;
    }

    public static boolean isSelectable(Actor actor) {
        // Only units that are not the hero, are visible, are not in state 1 and stand on the
        // screen, edges included, can be chosen.
        return actor instanceof Unit && actor.team != 100 && actor.visible && actor.state != 1
                && actor.getX() >= 0 && actor.getX() <= GameScreen.screenWidth
                && actor.getY() >= 0 && actor.getY() <= GameScreen.screenHeight;
    }

    // the next actor on the screen after the focus
    public static void focusNext() {
        // indexOf gives -1 when the focus is not listed, and the search then starts at index 0.
        // With n 5 and start 3, the indices tried are 4, 0, 1, 2, 3, so the focus itself comes
        // last. With an empty list the loop does not run.
        int start = actors.indexOf(focus);
        int n = actors.size();
        for (int i = 1; i <= n; i++) {
            Actor actor = (Actor) actors.elementAt((start + i + n) % n);
            if (isSelectable(actor)) {
                setFocus((Unit) actor);
                return;
            }
        }
    }

    // while the hero walks with no target: the nearest actor in range becomes the focus
    public static void chooseTarget() {
        // A focus on anything but the hero is kept.
        if (focus != null && focus.team != 100) {
            return;
        }
        Unit best = null;
        // Starting at range squared (22500) means only actors strictly closer than 150 px can win.
        int bestDistance = range * range;
        Hero hero = PacketHandler.getHero();
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            int distance = GameUtil.square(actor.x - hero.x) + GameUtil.square(actor.y - hero.y);
            if (isSelectable(actor) && distance < bestDistance) {
                bestDistance = distance;
                best = (Unit) actor;
            }
        }
        if (best != null) {
            setFocus(best);
        }
    }

    // the hero is ticked by the canvas
    public static void update() {
        // The hero is skipped here.
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.team != 100) {
                actor.tick();
            }
        }
        for (int i = 0; i < corpses.size(); i++) {
            ((Actor) corpses.elementAt(i)).tick();
        }
        // Applied only after every tick of this frame.
        for (int i = 0; i < removals.size(); i++) {
            Object actor = removals.elementAt(i);
            actors.removeElement(actor);
            corpses.removeElement(actor);
            if (actor == focus) {
                focus = PacketHandler.getHero();
            }
        }
        removals.removeAllElements();
    }

    // the map draws the actors on their cells; here the dead ones and the summons standing on their own
    public static void draw(Graphics g) {
        for (int i = 0; i < corpses.size(); i++) {
            ((Actor) corpses.elementAt(i)).draw(g);
        }
        for (int i = 0; i < summons.size(); i++) {
            Summon summon = (Summon) summons.elementAt(i);
            // Summons with an owner are not drawn here.
            if (summon.owner == null) {
                summon.paint(g);
            }
        }
    }

    // names (the hero draws its own), speech and the numbers over the actors
    public static void drawLabels(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (!actor.visible) {
                continue;
            }
            if (actor instanceof Sprite) {
                ((Sprite) actor).paintName(g);
            } else if (actor instanceof BuildingNode) {
                ((BuildingNode) actor).paintName(g);
                ((BuildingNode) actor).paintLabel(g);
            } else if (actor instanceof StatusIcon) {
                ((StatusIcon) actor).drawValue(g);
            }
            // Checked apart from the chain above, so a unit also gets its label from that chain.
            if (actor instanceof Unit) {
                ((Unit) actor).drawBubble(g);
                ((Unit) actor).drawPopups(g);
            }
        }
    }
}
