/*
 * Checks the script runner of a screen: user functions, built-ins, calls that find nothing, errors
 * and the up box. screen() parses markup on the shared canvas and fails if nothing loads. Each
 * test runs script either through the open script or through runCommand on the form's ArgStack,
 * then checks captions or defined names. Later steps reuse the same runner, so names and functions
 * defined earlier stay visible.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The script runner of a screen (ArgStack, CommandRunner). */
@RunWith(Phone.class)
public class ScriptTest {
    private static Form2 screen(String xml) {
        Form2 f = Phone.canvas().parseForm(Painter.openStream(xml));
        assertTrue("screen loads", f != null);
        return f;
    }

    @Test
    public void openScriptOfAScreenRunsItsFunctionsAndBuiltIns() {
        // Trace: substr("x21y", 1, 2) is "21", and cap(21) gives max(mod(21, 10), 3), which is 3.
        // tag("7", "c:d") sets field 1 to "7" and gives "c:7". getField("e:f", 1) is "f".
        Form2 f = screen("<form nm='t' w='100%' h='100%' open='def(\"n\", cap(valueOf(substr(\"x21y\", 1, 2))));def(\"c\", substr(\"abcdef\", 2, 3));"
                + "def(\"s\", tag(getVal(\"b\"), \"c:d\"));setText(\"msg\", s);setText(\"b\", getField(\"e:f\", 1))'>"
                + "<s>cap(v) { return max(mod(v, 10), 3); }\n"
                + "tag(a, b) { if (equals(a, \"\")) return \"none\"; else return setField(b, 1, a); }</s>"
                + "<a nm='msg'>old</a><a nm='b' cmd='' val='7'>b</a></form>");
        Phone.canvas().handle(f);
        // The open script runs on the first paint, not at parse time.
        Phone.frame();   // the first paint runs the open script
        assertEquals("3", f.getCommandRunner().lookup("n").asString());
        assertEquals("substr takes a start and a count", "cde", f.getCommandRunner().lookup("c").asString());
        assertEquals("c:7", f.getCommandRunner().lookup("s").asString());
        // v is cap's parameter, so it is not left defined once the call returns.
        assertNull("parameters are the call's own", f.getCommandRunner().lookup("v"));
        assertEquals("c:7", f.findByName("msg").caption);
        assertEquals("f", f.findByName("b").caption);
    }

    @Test
    public void callsThatFindNoFormOrItemDoNothing() {
        Form2 f = screen("<form nm='t'><a nm='msg'>old</a><a nm='y' cmd=''>y</a>"
                + "<form nm='m' type='menu'><a nm='y' cmd=''>y</a></form></form>");
        ArgStack run = f.getCommandRunner();
        String[] calls = {"getFocusName()", "getFocus(\"no\")", "setFocus(\"no\", \"y\")", "popForm(\"no\")",
            "popForm(\"no\", \"m\")", "popForm(\"t\", \"no\")", "setVisible(\"no\", false)", "setFormMsg(\"no\", \"a\")",
            "setOption(\"no\", \"a\")", "setRun(\"no\", true)", "switchLabel(\"no\", \"1\")"};
        for (int i = 0; i < calls.length; i++) {
            // The setText after each call shows that the command went on past the call that found
            // nothing.
            run.runCommand(calls[i] + ";setText(\"msg\", \"" + i + "\")");
            assertEquals(calls[i], "" + i, f.findByName("msg").caption);
        }
        Form2 m = f.findChildByName("m");
        run.runCommand("setFocus(\"m\", \"y\")");
        // setFocus with a form name acts on that nested form rather than the outer one.
        assertTrue("the named form's item", m.focusedItem == m.findByName("y"));
        // Handled as its own screen, f has no form behind it, so getBackForm gives nothing.
        Phone.canvas().handle(f);   // a screen of its own: no form behind it
        run.runCommand("def(\"b\", getBackForm());setText(\"msg\", \"back\")");
        assertEquals("back", f.findByName("msg").caption);
        assertNull(run.lookup("b"));
    }

    @Test
    public void badScriptIsReportedAndTheScreenGoesOn() {
        Phone.log.setLength(0);
        // broken( is not valid, but ok() before it must still be defined; the error is logged with
        // "script".
        Form2 f = screen("<form nm='t'><s>ok() { setText(\"msg\", \"ok\"); } broken( { }</s><a nm='msg'>old</a></form>");
        assertTrue(Phone.log.toString(), Phone.log.indexOf("script") >= 0);
        ArgStack run = f.getCommandRunner();

        Phone.log.setLength(0);
        // An unknown call stops the command, so "b" is never set and the caption stays "a".
        run.runCommand("setText(\"msg\", \"a\"); nosuch(1); setText(\"msg\", \"b\")");
        assertEquals("a", f.findByName("msg").caption);
        assertTrue(Phone.log.toString(), Phone.log.indexOf("unknown call nosuch") >= 0);

        Phone.log.setLength(0);
        // An unclosed call is logged and runs nothing.
        run.runCommand("setText(\"msg\", \"c\"");
        assertEquals("a", f.findByName("msg").caption);
        assertTrue(Phone.log.toString(), Phone.log.indexOf("script") >= 0);

        run.runCommand("ok()");
        assertEquals("ok", f.findByName("msg").caption);
    }

    @Test
    public void theUpBoxTextClearedCanBeClearedAgainAndSet() {
        Form2 f = screen("<form nm='t'><up t='b' c='Up text'/><a nm='msg'>old</a></form>");
        // Clearing the up box text twice in a row does not stop the command, and the final setText
        // proves the rest ran.
        f.getCommandRunner().runCommand("setPanelStr(getOption()); setPanelStr(getOption()); setPanelStr(\"new\"); setText(\"msg\", \"set\")");
        assertEquals("set", f.findByName("msg").caption);
    }
}
