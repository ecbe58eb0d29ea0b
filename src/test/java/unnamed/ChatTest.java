package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9, chat: writing on a channel (the input form), the wait between lines, the channel settings, the chat log. */
@RunWith(Phone.class)
public class ChatTest {
    @Before
    public void showTheGame() throws Exception {
        shown();
    }

    /**
     * Starts the MIDlet only once. It then waits up to 1 s (200 × 5 ms) for a marker queued with
     * callSerially, so getCurrent sees every earlier setCurrent.
     */
    private static Displayable shown() throws Exception {
        MainMidlet m = (MainMidlet) Phone.canvas().midlet;
        if (m.display == null) {
            m.startApp();   // as the phone shows the game: the canvas on the display
        }
        // An array, so the anonymous Runnable can set it.
        final boolean[] done = {false};
        m.display.callSerially(new Runnable() {   // after the display's earlier events (setCurrent among them)
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(5);
        }
        return m.display.getCurrent();
    }

    // the input form's command with this label, as the phone's soft key gives it to the form's listener
    private static void command(String label) throws Exception {
        // getCommands is not public, so reflection reads the form's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(shown());
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Every command with this label is passed to the listener, as the soft key would
                // pass it.
                Phone.canvas().commandAction(c, shown());
            }
        }
    }

    // the chat command (the quick menu's Chat, the log's Write): the text typed in the input form that it shows, and Send
    private static void write(String text) throws Exception {
        Phone.canvas().handleOption("g:chat");
        ((TextField) ((Form) shown()).get(0)).setString(text);
        // strings[190] is the Send label.
        command(GameUtil.strings[190]);
    }

    private static String said(DataReader p) throws Exception {
        // A channel line goes out as the channel byte, then the text.
        return p.readByte() + ":" + p.readString();
    }

    // frames past the wait after an earlier line (ChatManager.ticksSinceWorld, ticksSinceChannel), as a user who has not written for a while
    private static void pause() {
        frames(101);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Phone.frame();
        }
    }

    // the lines of the chat log's table, newest first
    private static String log() {
        Host chart = (Host) Phone.canvas().findScreenById("log").findByName("prichart");
        StringBuffer b = new StringBuffer();
        // Rows come newest first and are joined with " / ".
        for (int i = 0; i < chart.childCount; i++) {
            b.append(i > 0 ? " / " : "").append(link(chart, i).caption);
        }
        return b.toString();
    }

    // a row of the table (a tr) holds a cell (td) with the line's link
    private static UiItem link(Host chart, int row) {
        // children[0] of the row is the td, and its children[0] is the link.
        return (UiItem) ((GroupNode) ((GroupNode) chart.children[row]).children[0]).children[0];
    }

    // a menu's item with this command, tapped
    private static void tap(Form2 menu, String command) {
        for (int i = 0; i < menu.childCount; i++) {
            // Fires every item with the command, then one frame so that the screen it opens
            // becomes active.
            if (menu.children[i] instanceof UiItem && command.equals(((UiItem) menu.children[i]).command)) {
                ((UiItem) menu.children[i]).fire();
            }
        }
        Phone.frame();
    }

    private static void hear(Server s, int channel, String name, String text) throws Exception {
        DataReader p = Server.packet(0x12001000);
        // The channel, a sender id of 9, the name, then the text.
        p.writeByte(channel);
        p.writeLong(9);
        p.writeString(name);
        p.writeString(text);
        s.send(p);
    }

    @Test
    public void aLineWrittenOnAChannelGoesOutOnIt() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            pause();
            GameCanvas c = Phone.canvas();
            c.handleOption("g:chach:2");   // the channel menu's Team
            write("hello team");
            assertEquals("2:hello team", said(s.expect(0x12000000)));
            // After Send the canvas is back on the display.
            assertEquals(c, shown());

            // On channel 6 the quick menu's Chat first asks for a channel on the chai menu.
            c.handleOption("g:chach:6");   // All: the quick menu's Chat asks the channel first
            c.onCommand((byte) 0);
            tap(c.getActiveScreen(), "g:chat");
            assertEquals("chai", c.getActiveScreen().name);
            tap(c.getActiveScreen(), "g:chatInput1:0");   // World
            assertEquals("World", shown().getTitle());
            ((TextField) ((Form) shown()).get(0)).setString("hello all");
            command(GameUtil.strings[190]);
            assertEquals("0:hello all", said(s.expect(0x12000000)));
        } finally {
            // Channel 0 again, so later tests write on World.
            ChatManager.setChannel((byte) 0);
            Server.back();
            s.close();
        }
    }

    @Test
    public void theSettingsPageSendsTheChosenChannelsAndLinesHeardLandInTheLog() throws Exception {
        Server s = Server.connect();
        GameCanvas c = Phone.canvas();
        try {
            s.roleList("Hero");
            s.enter();
            // The key is held across one frame, as a real press is.
            c.keyPressed(Canvas.KEY_STAR);   // the world's * key: the chat settings
            Phone.frame();
            c.keyReleased(Canvas.KEY_STAR);
            Form2 set = c.getActiveScreen();
            assertEquals("chatSet", set.name);
            ((ChoiceItem) set.findByName("6")).select(1);   // Team: Off
            set.getCommandRunner().runCommand("save()");
            DataReader p = s.expect(0x12000002);
            // One byte per channel. Team, the third byte, is the only 1.
            assertEquals("0,0,1,0,0", p.readByte() + "," + p.readByte() + "," + p.readByte() + "," + p.readByte() + "," + p.readByte());
            // Save closes the page.
            assertNull(c.getActiveScreen());

            hear(s, 0, "Bob", "hi all");   // what the server lets through
            c.onCommand((byte) 0);   // the quick menu, its Chat log
            tap(c.getActiveScreen(), "m:log");
            // 12 frames, so pull() has run at least once.
            frames(12);   // the log's run="pull()" every 10 frames
            assertEquals("[World]Bob:hi all", log());
            hear(s, 4, "Ann", "over here");
            frames(12);
            assertEquals("[Local]Ann:over here / [World]Bob:hi all", log());
        } finally {
            // Every channel back on for later tests.
            c.handleOption("g:chatset:0:0:0:0:0");
            Server.back();
            s.close();
        }
    }

    @Test
    public void aSecondWorldLineWithinTheWaitIsRefusedAndGoesOutAfterIt() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            pause();
            write("one");
            assertEquals("0:one", said(s.expect(0x12000000)));
            write("two");
            // strings[198] is the alert for a line within the wait, and nothing goes out.
            assertEquals(GameUtil.strings[198], ((Alert) shown()).getString());
            assertNull(s.poll(0x12000000, 5));
            pause();
            write("two");
            assertEquals("0:two", said(s.expect(0x12000000)));
        } finally {
            s.close();
        }
    }

    @Test
    public void aChannelTurnedOffInTheSettingsTakesNoLine() throws Exception {
        Server s = Server.connect();
        GameCanvas c = Phone.canvas();
        try {
            s.roleList("Hero");
            s.enter();
            pause();
            c.handleOption("g:chatset:0:0:1:0:0");   // the settings page's Save, Team off
            c.handleOption("g:chach:2");
            write("hello team");
            assertNull(s.poll(0x12000000, 5));
            // strings[163] is the message for a channel turned off.
            assertEquals(GameUtil.strings[163], c.getActiveScreen().children[0].caption);
        } finally {
            c.handleOption("g:chatset:0:0:0:0:0");
            ChatManager.setChannel((byte) 0);
            // strings[125] is the Back label.
            command(GameUtil.strings[125]);   // Back from the input form
            Server.back();
            s.close();
        }
    }

    @Test
    public void aTapOnALineInTheLogAnswersItsSenderPrivately() throws Exception {
        Server s = Server.connect();
        GameCanvas c = Phone.canvas();
        try {
            s.roleList("Hero");
            s.enter();
            hear(s, 0, "Bob", "hi all");
            c.onCommand((byte) 0);
            tap(c.getActiveScreen(), "m:log");
            frames(12);
            link((Host) c.getActiveScreen().findByName("prichart"), 0).fire();
            // The input form's second field holds the sender's name.
            assertEquals("Bob", ((TextField) ((Form) shown()).get(1)).getString());
            ((TextField) ((Form) shown()).get(0)).setString("hi Bob");
            command(GameUtil.strings[190]);
            // A private line goes out as "name:text" with no channel byte.
            assertEquals("Bob:hi Bob", s.expect(0x12000001).readString());
            frames(12);
            assertEquals("[Private]Bob:hi Bob / [World]Bob:hi all", log());
        } finally {
            ChatManager.setChannel((byte) 0);
            Server.back();
            s.close();
        }
    }

    @Test
    public void aLineHeardShowsAsTypedInTheLogAndTheChatBar() throws Exception {
        Server s = Server.connect();
        GameCanvas c = Phone.canvas();
        try {
            s.roleList("Hero");
            s.enter();
            // The backquote is the forced break.
            hear(s, 0, "Bob", "see you`tomorrowtomorrowtomorrowtomorrow");   // a forced break, then a word wider than the bar
            hear(s, 0, "O'Neil", "a<b & \"c\" > d");
            frames(40);   // the chat bar wraps the first line, then the second
            c.onCommand((byte) 0);
            tap(c.getActiveScreen(), "m:log");
            frames(12);
            // The log keeps the text as sent: the backquote, <, &, quotes and > are unchanged.
            assertEquals("[World]O'Neil:a<b & \"c\" > d / [World]Bob:see you`tomorrowtomorrowtomorrowtomorrow", log());
            link((Host) c.getActiveScreen().findByName("prichart"), 0).fire();
            // The apostrophe in the name reaches the reply field unchanged.
            assertEquals("O'Neil", ((TextField) ((Form) shown()).get(1)).getString());
        } finally {
            ChatManager.setChannel((byte) 0);
            command(GameUtil.strings[125]);   // Back from the input form
            Server.back();
            s.close();
        }
    }
}
