package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 1 and 2: after the start (Phone.canvas), the title menu moves by keys and pointer and opens its pages. */
@RunWith(Phone.class)
public class TitleTest {
    private static void key(GameCanvas c, int action) {
        // A frame runs while the key is down, between the press and the release.
        c.keyPressed(c.getKeyCode(action));
        Phone.frame();
        c.keyReleased(c.getKeyCode(action));
    }

    // fire on the title menu: the page it opened (or the scene), then back to the menu
    private static String fire(GameCanvas c) {
        key(c, Canvas.FIRE);
        String opened = c.getActiveScreen() != null ? c.getActiveScreen().name : "scene " + GameCanvas.gameState;
        // State 2 is the title menu with no page open.
        c.changeState((byte) 2);
        Phone.frame();
        return opened;
    }

    private static void tap(GameCanvas c, int x) {
        c.pointerPressed(x, c.getHeight() - 10);
        c.pointerReleased(x, c.getHeight() - 10);
    }

    @Test
    public void titleMenuMovesByKeysAndPointerAndOpensItsPages() {
        GameCanvas c = Phone.canvas();
        c.changeState((byte) 2);   // the title menu, no page open
        Phone.frame();
        // The focused item at the start is not fixed, so the loop moves right, at most once per
        // item of the four, until fire opens logon.
        for (int i = 0; i < 4 && !"logon".equals(fire(c)); i++) {
            key(c, Canvas.RIGHT);
        }
        StringBuffer pages = new StringBuffer("logon");
        for (int i = 1; i < 4; i++) {
            key(c, Canvas.RIGHT);
            pages.append(", ").append(fire(c));
        }
        // From the fourth item, the right arrow wraps round to logon, and the left arrow then
        // wraps back to the fourth, scene 9.
        tap(c, c.getWidth() - 2);   // the right arrow: round to the first
        pages.append(" / ").append(fire(c));
        tap(c, 2);   // the left arrow
        pages.append(", ").append(fire(c));
        assertEquals("logon, help, about, scene 9 / logon, scene 9", pages.toString());
    }

    @Test
    public void exitAndChannelScreensPaintOnAPlatformWithoutTheirTexts() {
        GameCanvas c = Phone.canvas();
        byte platform = GameCanvas.platformCode;
        // The log is emptied so that only these frames' output is checked.
        Phone.log.setLength(0);
        GameCanvas.platformCode = 2;   // a platform that none of their texts are for
        c.changeState((byte) 10);
        Phone.frame();
        c.changeState((byte) 9);
        Phone.frame();
        // The platform is put back before the next paint, so later tests see the device as it was.
        GameCanvas.platformCode = platform;
        c.changeState((byte) 2);
        Phone.frame();
        assertTrue(Phone.log.toString(), Phone.log.indexOf("NullPointerException") < 0);
    }

    @Test
    public void softKeysOfPositiveCodesAreReleased() {
        GameCanvas c = Phone.canvas();
        // Keys held from earlier tests would leave keyState non-zero.
        c.resetKeys();
        c.keyPressed(22);   // a device whose soft keys are 21 (right) and 22 (left)
        c.keyReleased(22);
        c.keyPressed(21);
        c.keyReleased(21);
        // Both soft keys, though their codes are positive, are cleared on release.
        assertEquals(0, c.keyState);
    }
}
