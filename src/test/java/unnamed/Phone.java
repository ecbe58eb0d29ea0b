package unnamed;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs a test class as MicroEmulator runs the game: MicroEmulator's default device, an in-memory record
 * store, and the game's classes (and the test's) loaded through its MIDletClassLoader, which routes their
 * getResourceAsStream and System.out to the emulator. The static members are the test side of the phone,
 * used from the tests' copy of this class (the one that MIDletClassLoader loads with them).
 */
public class Phone extends BlockJUnit4ClassRunner {
    /**
     * One loader for every test class, so they all share the game's statics and this class's
     * statics (canvas, log).
     */
    private static MIDletClassLoader loader;

    public Phone(Class test) throws Exception {
        super(load(test));
    }

    private static synchronized Class load(Class test) throws Exception {
        if (loader == null) {
            // The emulator field is private; reflection reaches it to run initParams with the
            // default device and in-memory record stores.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Vector args = new Vector();
            args.addElement("--rms");
            args.addElement("memory");
            ((Common) f.get(new Headless())).initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            System.setProperty("http.proxyHost", "127.0.0.1");   // never the fixed addresses the game names
            System.setProperty("http.proxyPort", "1");
            Logger.removeAllAppenders();   // the game's System.out goes to Phone.log only
            loader = new MIDletClassLoader(Phone.class.getClassLoader()) {
                // Only the game's and the tests' classes are loaded here; JUnit and the emulator
                // come from the parent, so both sides see one copy of them.
                public boolean classLoadByParent(String name) {
                    return !name.startsWith("unnamed.") && !name.startsWith("main.");
                }
            };
            loader.addClassURL(MainMidlet.class.getName());
            // Resource loads by the emulator go through the same loader, so they find the game's
            // resources.
            MIDletResourceLoader.classLoader = loader;
        }
        loader.addClassURL(test.getName());
        // The runner runs this copy of the test class, not the one JUnit passed in, so the test
        // uses the loader's game classes.
        return loader.loadClass(test.getName());
    }

    /** What the game printed (System.out, stack traces) since the last clear. */
    public static final StringBuffer log = new StringBuffer();
    private static GameCanvas canvas;
    private static Graphics screen;

    static {
        // Writes to the process's real stderr descriptor, not through System.err, which is
        // replaced below and would feed back into itself.
        final PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err));   // stack traces
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (log) {
                    // One char per byte, so text outside one-byte characters shows up in the log
                    // as several chars.
                    log.append((char) b);
                }
                err.write(b);
            }
        }, true));
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                // The loader's own messages are left out, so an empty log means the game printed
                // nothing.
                if (e.getMessage() != null && e.getMessage().startsWith("Loading MIDlet class")) {
                    return;
                }
                synchronized (log) {
                    log.append(e.getMessage()).append(e.getThrowable() != null ? " " + e.getThrowable() : "").append('\n');
                }
            }
        });
    }

    /** The game canvas, made as MainMidlet.startApp makes it and run through its start until the title menu. */
    public static synchronized GameCanvas canvas() {
        // Made once and shared by every test; a test must leave it at the title for the next one
        // (Server.close checks this).
        if (canvas == null) {
            canvas = new GameCanvas(new MainMidlet());
            PacketHandler.setSlot(canvas, (byte) 0);
            screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
            // At most 200 frames to reach scene 2, the title menu; without it, or without a map,
            // every test would fail later for an unclear reason.
            for (int i = 0; i < 200 && GameCanvas.gameState != 2; i++) {
                frame();
            }
            if (GameCanvas.gameState != 2 || PacketHandler.getMap() == null) {
                throw new IllegalStateException("the start did not reach the title menu: scene " + GameCanvas.gameState);
            }
        }
        return canvas;
    }

    /** One frame of the game timer's task, and the paint that its repaint asks the display for. */
    public static synchronized void frame() {
        // Runs on the caller's thread, not the game timer's, so each frame's effects are in place
        // when this returns.
        canvas.gameTask.run();
        canvas.paint(screen);
    }

    /** A key pressed and released on the game canvas (a key code: Canvas.KEY_NUM1, or getKeyCode(Canvas.FIRE)), a frame after each. */
    public static void key(int code) {
        // A frame between press and release, so the game sees the key down for a whole frame.
        canvas.keyPressed(code);
        frame();
        canvas.keyReleased(code);
        frame();
    }
}
