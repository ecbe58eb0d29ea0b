/*
 * Checks the screen markup readers. tree() flattens a parsed form into short class names, with a
 * caption for each leaf and brackets around each group. The first test parses one form that uses
 * every element kind, then checks the tree, attributes, nested form and script. The second test
 * loads every screen resource through both of the game's loaders and fails on any logged exception
 * or script error. The third test switches tabs with keys on the shared canvas and restores the
 * previous screen afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The screens: the markup that Form2 and the MarkupNode classes read. */
@RunWith(Phone.class)
public class ScreenTest {
    /**
     * Depth first over childCount, so slots of children past the count are not read.
     */
    private static String tree(GroupNode g) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < g.childCount; i++) {
            MarkupNode n = g.children[i];
            String c = n.getClass().getName();
            // Cuts the name at the first dot, which drops the package.
            b.append(i > 0 ? " " : "").append(c.substring(c.indexOf('.') + 1));
            // Groups recurse into brackets, and leaves show ":caption" only when the caption is
            // not null.
            b.append(n instanceof GroupNode ? "[" + tree((GroupNode) n) + "]" : n.caption != null ? ":" + n.caption : "");
        }
        return b.toString();
    }

    @Test
    public void screenWithEveryElementKindGivesItsTreeAndValues() {
        Form2 f = Phone.canvas().parseForm(Painter.openStream("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<form nm='all' tl='All &amp; more' w='100%' h='100%' ol='s1()' msg='m'>"
                + "<s><![CDATA[ s1() { setText(\"a1\", \"<hot>\"); } ]]></s>"
                + "<up t='b' c='Up text' colors='ff0000:00ff00'/>"
                + "<div nm='d' x='2' w='50%' rim='r1'><a nm='inDiv'>in div</a></div>"
                + "\n  Plain text\n <!-- a comment -->"
                + "<a nm='a1' cmd='g:x' val='v1' c='ff0000'>Caption</a><br h='4'/>"
                + "<i nm='name' len='16' pw='y' val='secret'>Account</i>"
                + "<i nm='sw' type='h' opt='A:B:C' val='1'>Switch</i>"
                + "<tb nm='t'><tr nm='r' h='#2'><td nm='c1' w='30%'><a>cell</a></td><td><b c='00ff00'>Bold</b></td></tr></tb>"
                + "<p nm='para' c='0000ff'>Long text</p>"
                + "<form nm='pop' type='msg' tl='Pop'><a>In pop</a></form>"
                + "</form>"));
        // The script, up box, comment, nested form and blank text give no children. br gives
        // VerticalGap, div gives BoxElement, and the table gives Host, Panel and ButtonField.
        assertEquals("BoxElement[UiItem:in div] UiItem:Plain text UiItem:Caption VerticalGap ChoiceItem:Account "
                + "ChoiceItem:Switch Host[Panel[ButtonField[UiItem:cell] ButtonField[BoldNode:Bold]]] GraphicItem:Long text",
                tree(f));
        // &amp; is decoded in the title, and the up element sets hasUpBox.
        assertEquals("all|All & more|s1()|m|true", f.name + "|" + f.title + "|" + f.okAction + "|" + f.message + "|" + f.hasUpBox);
        UiItem a = (UiItem) f.findByName("a1");
        assertEquals("g:x|v1|ff0000", a.command + "|" + a.value + "|" + Integer.toHexString(a.textColor));
        ChoiceItem in = (ChoiceItem) f.findByName("name");
        // A password field keeps its value but shows a mask in choiceValue.
        assertEquals("16|secret|******", in.maxLength + "|" + in.selectedValue + "|" + in.choiceValue);
        ChoiceItem sw = (ChoiceItem) f.findByName("sw");
        // For the switch, value 1 selects B, the second option.
        assertEquals("1|B|h", sw.selectedValue + "|" + sw.choiceValue + "|" + (char) sw.choiceType);
        assertEquals("30%", ((ButtonField) f.findByName("c1")).widthExpr);
        assertEquals(0xff, ((GraphicItem) f.findByName("para")).textColor);
        Form2 pop = f.findForm("pop");
        assertEquals("msg|Pop|UiItem:In pop", pop.type + "|" + pop.title + "|" + tree(pop));
        // okAction calls s1 from the CDATA script, which writes a caption holding markup
        // characters.
        f.getCommandRunner().runCommand(f.okAction);
        assertEquals("<hot>", a.caption);
    }

    @Test
    public void everyScreenResourceOpensThroughTheGamesLoaders() {
        GameCanvas c = Phone.canvas();
        // A relative path, so the tests must run from the project root.
        String[] names = new File("src/main/resources/xml").list();
        assertTrue(names != null && names.length > 0);
        StringBuffer bad = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            String path = "/xml/" + names[i];
            Phone.log.setLength(0);
            // Each resource is parsed both as an encrypted resource and as decoded text, and both
            // parses must succeed.
            MarkupNode n = MarkupNode.parseNode(GameCanvas.openEncryptedResource(path), c, c);
            MarkupNode m = MarkupNode.parseNode(Painter.openStream(GameUtil.readEncodedText(path)), c, c);
            String[] lines = Phone.log.toString().split("\n");
            for (int j = 0; j < lines.length; j++) {
                // a number attribute may hold a placeholder ({v0}, $pic) that the game fills in before it parses
                if (!lines[j].startsWith("\t") && (lines[j].indexOf("xception") >= 0 || lines[j].startsWith("script"))
                        && !lines[j].matches(".*NumberFormatException: For input string: \"[{$].*")) {
                    // All problems are collected first, so one failure lists every bad file.
                    bad.append(path).append(": ").append(lines[j]).append('\n');
                }
            }
            if (n == null || m == null) {
                bad.append(path).append(" does not load\n");
            }
        }
        assertEquals("", bad.toString());
    }

    @Test
    public void tabsSwitchByTheirKeysAndOnlyTheShownPageLendsItsNestedForms() {
        GameCanvas c = Phone.canvas();
        // Three tabs: two named pages with their own keys, and a nameless form that is not a page.
        Form2 f = c.parseForm(Painter.openStream("<form nm='tabs' w='100%' h='100%' lab='3'>"
                + "<form nm='0' labtxt='A' labkey='1'><a cmd='g:a'>A</a><form nm='pop0' type='msg'><a>0</a></form></form>"
                + "<form nm='1' labtxt='B' labkey='2'><a cmd='g:b'>B</a><a cmd='m:pop1' hk='9'>Pop</a>"
                + "<form nm='pop1' type='msg'><a>1</a></form></form>"
                + "<form type='msg'><a>no name</a></form></form>"));   // three tabs, two pages and a form without a name
        // The shared canvas's screen is saved and restored in finally, so later tests see it
        // unchanged.
        Form2 was = c.screen;
        c.handle(f);
        try {
            Phone.frame();
            Phone.key(Canvas.KEY_NUM2);
            Phone.key(Canvas.KEY_NUM1);
            Phone.key(Canvas.KEY_NUM2);
            // Keys 2, 1, 2 end on page 1. pop0 belongs to page 0, so it is not found while page 1
            // is shown.
            assertEquals("1|B|null", f.selectedTab + "|" + f.focusedItem.caption + "|" + f.findChildByName("pop0"));
            // Key 9 is the hk of the Pop item, which opens pop1.
            Phone.key(Canvas.KEY_NUM9);   // no tab's key: the page's own
            assertEquals("pop1", c.getActiveScreen().name);
        } finally {
            c.screen = was;
        }
    }
}
