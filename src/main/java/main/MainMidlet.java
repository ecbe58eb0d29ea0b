/*
 * MIDlet entry point that puts a single shared game canvas, kept by PacketHandler, on the screen.
 * The constructor creates the Core. startApp creates the canvas and starts its timer only on its
 * first call, then shows the canvas and forwards showNotify. pauseApp forwards hideNotify to the
 * same canvas, so it relies on startApp having run first. destroyApp ends the MIDlet through
 * exitMIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Core;
import unnamed.GameCanvas;
import unnamed.PacketHandler;

public class MainMidlet extends MIDlet {

    public Core core;

    public Display display;

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        exitMIDlet();
    }

    public void pauseApp() {
        PacketHandler.getCanvas().hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
        this.display = Display.getDisplay(this);
        // The null check keeps one canvas across pause and resume. A second startApp reuses the
        // existing canvas and does not start another timer.
        if (PacketHandler.getCanvas() == null) {
            PacketHandler.setSlot(new GameCanvas(this), (byte) 0);
            PacketHandler.getCanvas().startTimer();
        }
        try {
            // A failure to set the display is printed, and showNotify is still called on the
            // canvas.
            display.setCurrent(PacketHandler.getCanvas());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        PacketHandler.getCanvas().showNotify();
    }

    public void exitMIDlet() {
        notifyDestroyed();
    }

    public MainMidlet() {
        core = new Core();
    }

    public static String getUid() {
        return "uuuuuu";
    }

    public static String getSid() {
        return "ssssss";
    }

    public static void smsBuyGood(Displayable nextSrc, int tcode, int ptcode,
            int price, int sckv) {

    }

    public static String getProxyServer() {
        return null;
    }

    public static void smsBuyGoods(Displayable displayable, String title,
            short price) {

    }

    public static void qbBuyGoods(Displayable nextSrc, String url, short price,
            int sckv) {

    }

    public static void shenZhouFuBuyGoods(Displayable nextSrc, String title,
            short price) {

    }
}
