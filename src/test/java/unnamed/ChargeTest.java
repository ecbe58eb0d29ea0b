package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 16, charges: the charge page (g:dian) from the passport server, whose card charge (sendcharge) sends the card's
 * fields and shows the answer, unpaid; an SMS charge (sendsms) is answered not sent. The passport server is on
 * 127.0.0.1 as the proxy, as in PassportTest.
 */
@RunWith(Phone.class)
public class ChargeTest {
    private static HttpServer server;
    /**
     * Addresses the proxy was asked for. The server's thread fills it, and a Vector's methods are
     * synchronized.
     */
    private static final Vector asked = new Vector();

    @BeforeClass
    public static void start() throws IOException {
        // card() puts the card, password and value into fields 2, 3 and 4 of "g:sendcharge:c:p:v".
        // The SMS button's command carries the number and the text.
        server = PassportTest.proxy(asked, new String[][] {
            {"/passport/ui?ui=charge.xml&passport=alice&", "<form nm='charge' tl='Charge' w='100%' h='100%'><s><![CDATA["
                    + " card() { action(setField(setField(setField(\"g:sendcharge:c:p:v\", 2, getVal(\"card\")), 3,"
                    + " getVal(\"pwd\")), 4, getVal(\"val\"))); } ]]></s>"
                    + "<a nm='sms' type='but' cmd='g:sendsms:10658000:CJSHalice'>Charge by SMS</a>"
                    + "<i nm='card' len='20'>Card number</i><i nm='pwd' len='20' pw='y'>Card password</i>"
                    + "<i nm='val' type='n' len='4'>Card value</i><a nm='ok' type='but' cmd='' oc='card()'>Charge by card</a></form>"},
            {"/passport/charge?", "<form nm='msg' type='msg' tl='Charge'><a>Charge for alice is not paid.</a></form>"}});
    }

    @AfterClass
    public static void stop() {
        // Port 1 stops later classes' requests from reaching the stopped server.
        System.setProperty("http.proxyPort", "1");
        server.stop(0);
    }

    // frames until the request queued is answered and its page shown; the address asked
    private static String answered(GameCanvas c) throws InterruptedException {
        asked.removeAllElements();
        Form2 before = c.getActiveScreen();
        // Waits at most 1000 frames until something was asked, the canvas is no longer suspended
        // and the screen has changed.
        for (int i = 0; i < 1000 && (asked.size() == 0 || GameScreen.isSuspended() || c.getActiveScreen() == before); i++) {
            Phone.frame();
            Thread.sleep(10);
        }
        // One address is returned as it is. Any other count gives the whole list, so a failure
        // shows every request.
        return asked.size() == 1 ? (String) asked.elementAt(0) : asked.toString();
    }

    @Test
    public void cardChargeSendsTheCardFieldsAndShowsTheAnswerUnpaidAndSmsIsNotSent() throws Exception {
        GameCanvas c = Phone.canvas();
        GameCanvas.userName = "alice";   // as the log-on leaves it
        c.handleOption("g:dian");   // the main menu's Charge
        answered(c);
        Form2 page = c.getActiveScreen();
        assertEquals("charge", page.name);
        ((ChoiceItem) page.findByName("card")).setText("12345678");
        ((ChoiceItem) page.findByName("pwd")).setText("pass 1");
        ((ChoiceItem) page.findByName("val")).setText("50");
        ((UiItem) page.findByName("ok")).fire();
        // The space in the password goes out as %20. The game parameter and everything after it
        // are cut before the comparison.
        assertEquals("http://203.0.113.10/passport/charge?passport=alice&card=12345678&cardpwd=pass%201&cardvalue=50",
                answered(c).replaceAll("&game=.*", ""));
        assertEquals("Charge for alice is not paid.", c.getActiveScreen().children[0].caption);

        c.getActiveScreen().getCommandRunner().runCommand("disap()");   // the message closed: the charge page
        assertEquals(page, c.getActiveScreen());
        ((UiItem) page.findByName("sms")).fire();
        for (int i = 0; i < 150 && c.getActiveScreen() == page; i++) {   // the game gives the message ten seconds
            Phone.frame();
            Thread.sleep(GameCanvas.timerPeriod);   // at the timer's pace: after 300 frames the game stops waiting
        }
        // The SMS charge ends on this message and not on an answer from the server.
        assertEquals(GameUtil.strings[145], c.getActiveScreen().children[0].caption);
        // Leaves the game in state 2 for the next test.
        c.changeState((byte) 2);
    }
}
