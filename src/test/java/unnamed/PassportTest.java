/*
 * Checks that the logon and activation commands reach the passport server through HttpLoader, and
 * how the game handles good, odd and cut-short answers. proxy() starts an HttpServer on a free
 * local port and makes it the JVM's HTTP proxy; start() gives it the pages before any test runs,
 * and stop() points the proxy away again afterwards. Each test clears the shared asked list and
 * issues a command with handleOption. runQueue then runs frames until the request queue settles
 * and counts the requests made. The server's handler threads and the test thread share asked,
 * which is a synchronized Vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * PassportRequest over HttpLoader against a passport server on 127.0.0.1. The game names fixed addresses; the
 * JVM's http.proxyHost/http.proxyPort (Phone sets 127.0.0.1) send them here, as a proxy gets them.
 */
@RunWith(Phone.class)
public class PassportTest {
    /**
     * Shared by every test and started once in start(); the last test also adds a context to it.
     */
    private static HttpServer server;
    /**
     * Filled by the server's handler threads and read and cleared by the tests; the tests clear it
     * before each command.
     */
    private static final Vector asked = new Vector();

    /**
     * A passport server on 127.0.0.1, made the JVM's HTTP proxy: it notes each address asked and answers the page of
     * the first pair {part of the address, page} that the address holds, else an empty page.
     */
    static HttpServer proxy(final Vector asked, final String[][] pages) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String url = x.getRequestURI().toString();
                asked.addElement(url);
                String page = "";
                // Stops at the first pair whose part is found, so a more specific pair must come
                // before a broader one it overlaps.
                for (int i = 0; i < pages.length && page.length() == 0; i++) {
                    // With a proxy the request URI is the full absolute address, so a path part
                    // can only match after its start; hence > 0.
                    page = url.indexOf(pages[i][0]) > 0 ? pages[i][1] : "";
                }
                byte[] b = page.getBytes("UTF-8");
                // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
                // body of any length.
                x.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        server.start();
        // Only the port is set here; Phone already set the proxy host. Connections the game opens
        // after this go to this server.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    @BeforeClass
    public static void start() throws IOException {
        // Both pairs match the first test's request, so the page for that name comes first; any
        // other name gets the second page.
        server = proxy(asked, new String[][] {
            {"/passport/logon?name=alice&", "<form nm='serverList' tl='Servers' w='100%' h='100%'><p>Welcome</p>"
                    + "<a nm='s0' type='but' cmd='n:127.0.0.1:8091:1:tok'>Local</a></form>"},
            {"/passport/logon?", "<wml>operator's page</wml>"}});
    }

    @AfterClass
    public static void stop() {
        // Back to the port Phone sets before any server runs, so later classes do not reach this
        // stopped server.
        System.setProperty("http.proxyPort", "1");
        server.stop(0);
    }

    // frames until the requests queued are answered and handled (a request running suspends the canvas)
    private static int runQueue(String asking) throws InterruptedException {
        int idle = 0;
        // Ends after three frames in a row with some request recorded and the canvas not
        // suspended, or after 1000 frames.
        for (int i = 0; i < 1000 && idle < 3; i++) {
            Phone.frame();
            Thread.sleep(10);
            // A suspended canvas means a request is still running, so the idle count starts over.
            idle = asked.size() > 0 && !GameScreen.isSuspended() ? idle + 1 : 0;
        }
        int n = 0;
        for (int i = 0; i < asked.size(); i++) {
            // Counts by prefix, so retries of the same request are all counted.
            n += ((String) asked.elementAt(i)).startsWith(asking) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void logonCommandAsksThePassportServerAndShowsItsServerList() throws Exception {
        GameCanvas c = Phone.canvas();
        asked.removeAllElements();
        c.handleOption("g:logon:alice:secret");
        // One request alone means the server list was accepted on the first try, with no retry.
        assertEquals(asked.toString(), 1, runQueue("http://203.0.113.10/passport/logon?name=alice&password=secret&type=1&game="));
        Form2 shown = c.getActiveScreen();
        assertEquals("serverList", shown.name);
        assertEquals("n:127.0.0.1:8091:1:tok", ((UiItem) shown.findByName("s0")).command);
    }

    @Test
    public void operatorPageIsRetriedThenTheFailureShown() throws Exception {
        GameCanvas c = Phone.canvas();
        asked.removeAllElements();
        c.handleOption("g:logon:bob:x");
        // The operator page is not accepted: the first try plus two retries makes three requests
        // before the failure text is shown.
        assertEquals(asked.toString(), 3, runQueue("http://203.0.113.10/passport/logon?name=bob&password=x&"));
        assertEquals(GameUtil.strings[143], c.getActiveScreen().children[0].caption);
    }

    @Test
    public void aBodyCutShortIsRetriedThenTheFailureShown() throws Exception {
        GameCanvas c = Phone.canvas();
        asked.removeAllElements();
        server.createContext("/passport/activate", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                asked.addElement(x.getRequestURI().toString());
                byte[] b = "<form nm='msg' type='msg'><a>The code".getBytes("UTF-8");
                // Declares 20 bytes more than it writes, so the client's read ends early when the
                // exchange closes.
                x.sendResponseHeaders(200, b.length + 20);   // the connection closes before the rest
                x.getResponseBody().write(b);
                x.close();
            }
        });
        c.handleOption("g:act:1234");
        assertEquals(asked.toString(), 3, runQueue("http://203.0.113.10/passport/activate?"));
        assertEquals(GameUtil.strings[143], c.getActiveScreen().children[0].caption);
    }
}
