package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 17, pause and resume: pauseApp/startApp (hideNotify/showNotify) keep the game where it was. startApp puts the
 * canvas on the display, whose own thread then paints it; the tests put a blank one back, as Phone.canvas has it.
 */
@RunWith(Phone.class)
public class PauseTest {
    // until the display's thread has handled what was asked of it (the notices and the paint of a show)
    private static void settle(GameCanvas c) throws InterruptedException {
        // Two rounds, because handling the first round's task can queue more work (a show's paint
        // after its notice), and the second round only runs once that is done.
        for (int n = 0; n < 2; n++) {
            final boolean[] done = {false};
            ((MainMidlet) c.midlet).display.callSerially(new Runnable() {
                public void run() {
                    done[0] = true;
                }
            });
            // Waits at most about 1 s a round (500 x 2 ms), so a display that never runs the task
            // cannot hang the run; the asserts after it fail instead.
            for (int i = 0; i < 500 && !done[0]; i++) {
                Thread.sleep(2);
            }
        }
        c.serviceRepaints();
    }

    private static void pauseAndResume(GameCanvas c) throws Exception {
        // Cleared so that the empty-log check covers only what the pause and resume printed.
        Phone.log.setLength(0);
        ((MainMidlet) c.midlet).pauseApp();
        ((MainMidlet) c.midlet).startApp();
        settle(c);
        assertSame("the same game is shown again", c, PacketHandler.getCanvas());
        assertSame(c, ((MainMidlet) c.midlet).display.getCurrent());
    }

    private static void hide(GameCanvas c) throws InterruptedException {
        // A blank canvas takes the display back, so later tests find the shared canvas not shown,
        // as Phone.canvas leaves it.
        Displayable blank = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        ((MainMidlet) c.midlet).display.setCurrent(blank);
        settle(c);
    }

    @Test
    public void pauseAndResumeKeepTheGameWhereItWas() throws Exception {
        Server s = Server.connect();
        GameCanvas c = Phone.canvas();
        try {
            s.roleList("Hero");
            s.enter();
            // The hero must still be at 5,5 twenty frames after the resume, so this held key must
            // not keep moving him.
            c.keyPressed(c.getKeyCode(Canvas.RIGHT));   // held when a call comes
            pauseAndResume(c);
            s.expect(0x2C000016);   // the game tells the server it is back
            for (int i = 0; i < 20; i++) {
                Phone.frame();
            }
            // Scene 4 is the world that Server.enter reaches; the resume must not fall back to the
            // title (scene 2).
            assertEquals(4, GameCanvas.gameState);
            assertEquals("the hero stays", "5,5", PacketHandler.getHero().cellX + "," + PacketHandler.getHero().cellY);
            assertEquals("", Phone.log.toString());
        } finally {
            hide(c);
            s.close();
        }
    }

    @Test
    public void resumeAtTheTitleWithNoLinkStaysThere() throws Exception {
        GameCanvas c = Phone.canvas();
        try {
            pauseAndResume(c);
            Phone.frame();
            assertEquals(2, GameCanvas.gameState);
            assertEquals("", Phone.log.toString());
        } finally {
            hide(c);
        }
    }
}
