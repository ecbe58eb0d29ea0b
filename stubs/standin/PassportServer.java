// Stands in for the passport server that the game names by fixed address (http://203.0.113.10/passport/...,
// http://203.0.113.20:8080/passport/...): log on, register, server list, pages by URL, charges (always unpaid).
// It is an HTTP proxy on 127.0.0.1: the game's JVM sends every request here (-Dhttp.proxyHost/-Dhttp.proxyPort),
// with the absolute URL in the request line (or the host in X-Online-Host), and it answers the passport's part
// itself; no other address is ever called. Pages are screen markup (the /xml/*.xml form dialect), plain UTF-8.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PassportServer implements HttpHandler {
    // account name -> password; kept while the stand-in runs
    static final Map<String, String> accounts = new HashMap<String, String>();
    private final int gamePort;
    private final Random random = new Random();
    private HttpServer server;

    public PassportServer(int gamePort) {
        this.gamePort = gamePort;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        System.out.println("passport stand-in: http proxy on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    static synchronized boolean checkAccount(String name, String password) {
        String known = accounts.get(name);
        return known != null && known.equals(password);
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (host == null) {
            host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        }
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath();
        System.out.println("passport stand-in: " + ex.getRequestMethod() + " " + host + " " + uri);
        String body;
        try {
            body = answer(path, q);
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(String path, Map<String, String> q) {
        String name = v(q, "name");
        String password = v(q, "password");
        if (path.endsWith("/passport/update")) {
            return "";                                   // no update
        }
        if (path.endsWith("/passport/logon")) {
            if (name.length() == 0) {
                return page("Log on", "No account given" + (q.containsKey("userId") ? " (user " + v(q, "userId") + ")" : "") + ".");
            }
            if (!accounts.containsKey(name)) {
                return page("Log on", "Unknown account: " + name + ".");
            }
            if (!checkAccount(name, password)) {
                return page("Log on", "Wrong password for " + name + ".");
            }
            return serverList(name, "Welcome, " + name + ".");
        }
        if (path.endsWith("/passport/register")) {
            if (name.length() == 0 || password.length() == 0) {
                return page("Register", "Name and password are both needed.");
            }
            if (accounts.containsKey(name)) {
                return page("Register", "The account " + name + " exists already.");
            }
            accounts.put(name, password);
            // the game's register command keeps name/password for the log-on page but builds no account: log on next
            return page("Register", "Account " + name + " registered. Log on with it.");
        }
        if (path.endsWith("/passport/quickreg")) {
            String n;
            do {
                n = "guest" + (1000 + random.nextInt(9000));
            } while (accounts.containsKey(n));
            String p = String.valueOf(100000 + random.nextInt(900000));
            accounts.put(n, p);
            return page("Quick account", "Your account: " + n + ", password: " + p + ". Log on with them.");
        }
        if (path.endsWith("/passport/modifypwd")) {
            if (!checkAccount(name, password)) {
                return page("Password", "Wrong account or password.");
            }
            String np = v(q, "newpassword");
            if (np.length() == 0) {
                return page("Password", "The new password is empty.");
            }
            accounts.put(name, np);
            return page("Password", "Password of " + name + " changed.");
        }
        if (path.endsWith("/passport/activate")) {
            return page("Activation", "The code " + v(q, "code") + " is not valid.");
        }
        if (path.endsWith("/passport/balance")) {
            return page("Balance", "Account " + v(q, "passport") + ": balance 0.");
        }
        if (path.endsWith("/passport/charge") || path.endsWith("/passport/qbcharge")) {
            String what = q.containsKey("card") ? "card " + v(q, "card") + " (value " + v(q, "cardvalue") + ")"
                    : "amount " + v(q, "amount");
            return page("Charge", "Charge of " + what + " for " + v(q, "passport") + " is not paid.");
        }
        if (path.endsWith("/passport/chargerecord") || path.endsWith("/passport/consumerecord")) {
            return page("Records", "No records for " + v(q, "passport") + ".");
        }
        if (path.endsWith("/passport/userinfo")) {
            String p = v(q, "passport");
            if (!accounts.containsKey(p)) {
                return "userId=null\nkey=\nhRet=\n";
            }
            return "userId=" + p + "\nkey=" + Integer.toHexString(p.hashCode()) + "\nhRet=0\n";
        }
        if (path.endsWith("/passport/channel")) {
            return "http://203.0.113.10/";
        }
        if (path.endsWith("/passport/ui")) {
            return uiPage(v(q, "ui"), v(q, "passport"));
        }
        return null;
    }

    // the pages asked for by name: charge pages (all unpaid in the end) and the bind page
    private String uiPage(String ui, String passport) {
        if (ui.startsWith("bind")) {
            return page("Bind", "Binding a phone number is not offered here.");
        }
        if (ui.indexOf("charge") >= 0) {
            // amounts (send1), an SMS (sendsms) and a card (sendcharge: the script fills in the three fields)
            StringBuilder b = new StringBuilder();
            b.append("<form nm='charge' tl='Charge' w='100%' h='100%'>");
            b.append("<s><![CDATA[ card() { action(setField(setField(setField(\"g:sendcharge:c:p:v\", 2, getVal(\"card\")),"
                    + " 3, getVal(\"pwd\")), 4, getVal(\"val\"))); } ]]></s>");
            b.append("<p>Account ").append(esc(passport)).append("</p>");
            int[] amounts = {1, 5, 10};
            for (int i = 0; i < amounts.length; i++) {
                b.append("<a nm='m").append(i).append("' type='but' cmd='g:send1:").append(amounts[i]).append("'>Charge ")
                        .append(amounts[i]).append("</a><br h='2'/>");
            }
            b.append("<a nm='sms' type='but' cmd='g:sendsms:10658000:CJSH").append(esc(passport)).append("'>Charge by SMS</a><br h='4'/>");
            b.append("<i nm='card' len='20'>Card number</i><br h='2'/><i nm='pwd' len='20' pw='y'>Card password</i><br h='2'/>");
            b.append("<i nm='val' type='n' len='4'>Card value</i><br h='2'/>");
            b.append("<a nm='ok' type='but' cmd='' oc='card()'>Charge by card</a>");
            b.append("</form>");
            return b.toString();
        }
        return page(ui, "No page " + ui + ".");
    }

    // the log-on answer: one entry per game server; its option n:HOST:PORT:SUBGAME:TOKEN connects there
    private String serverList(String name, String msg) {
        StringBuilder b = new StringBuilder();
        b.append("<form nm='serverList' tl='Servers' w='100%' h='100%'>");
        b.append("<p>").append(esc(msg)).append("</p><br h='4'/>");
        b.append("<a nm='s0' type='but' btn='lr' cmd='n:127.0.0.1:").append(gamePort).append(":1:Stand-in'>Stand-in (127.0.0.1:")
                .append(gamePort).append(")</a>");
        b.append("</form>");
        return b.toString();
    }

    private static String page(String title, String text) {
        return "<form nm='msg' type='msg' tl='" + esc(title) + "'><a>" + esc(text) + "</a></form>";
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c == '\'') b.append("&apos;");
            else if (c == '"') b.append("&quot;");
            else b.append(c);
        }
        return b.toString();
    }

    private static String v(Map<String, String> q, String key) {
        String s = q.get(key);
        return s == null ? "" : s;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        String[] parts = raw.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                q.put(URLDecoder.decode(parts[i].substring(0, eq), "UTF-8"), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                q.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        return q;
    }
}
