/*
 * Keeps one shared list of effect animations, each held at most once. paint() advances every
 * effect, drops the finished ones, and then draws those not tied to an actor before those that
 * are.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The effect animations that play on the map: on actors (drawn over them) and on the ground (under them).
 */
public final class Overlay {

    public static Vector effects = new Vector();

    public static void add(SpriteActor effect) {
        // contains() uses equals(), so adding the same effect again is ignored; null adds nothing.
        if (effect != null && !effects.contains(effect)) {
            effects.addElement(effect);
        }
    }

    public static void remove(SpriteActor effect) {
        effects.removeElement(effect);
    }

    public static void playEffect(Actor target, int effectId, boolean once) {
        // A null target or a negative id adds nothing.
        if (target != null && effectId >= 0) {
            add(new SpriteActor(target, effectId, once));
        }
    }

    public static void triggerAt(int x, int y, int effectId, boolean once) {
        if (effectId >= 0) {
            add(new SpriteActor(x, y, effectId, once));
        }
    }

    public static void update() {
        // Walking backwards lets removeElementAt(i) run without skipping the element after it.
        for (int i = effects.size() - 1; i >= 0; i--) {
            SpriteActor effect = (SpriteActor) effects.elementAt(i);
            effect.advance();
            if (effect.isFinished()) {
                effects.removeElementAt(i);
            }
        }
    }

    public static void drawGround(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            SpriteActor effect = (SpriteActor) effects.elementAt(i);
            if (!effect.isOnActor()) {
                effect.render(g);
            }
        }
    }

    public static void drawOver(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            SpriteActor effect = (SpriteActor) effects.elementAt(i);
            if (effect.isOnActor()) {
                effect.render(g);
            }
        }
    }

    public static void paint(Graphics g) {
        // Updating first removes an effect that finishes on this step before it can be drawn.
        update();
        drawGround(g);
        drawOver(g);
    }
}
