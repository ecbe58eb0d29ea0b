/*
 * Builds and runs one passport request, chosen by type. start shows the network tip once and
 * unpauses the canvas, then sends either an SMS (type 35) or an HttpLoader request to the address
 * picked for the type. isDone is polled until the loader leaves state 0, or until the SMS is sent
 * or times out. finish then turns the answer into a canvas action: a message, a browser page,
 * parsed user info or a screen read from the body. start must run before isDone and finish, since
 * both read what start set up.
 */
package unnamed;

import java.io.ByteArrayInputStream;

// One request to the passport server, by type; CommandQueue runs it over HttpLoader and hands its answer to the canvas.
public final class PassportRequest {
    /**
     * The tip shows only while no record is stored under netTipKey; start clears the flag on first
     * use, so it appears once per run.
     */
    public static boolean showNetTip = GameUtil.loadRecord(GameCanvas.netTipKey) == null;
    /** The last user-info answer (type 10), null until there is one */
    public static String ydLoginResult;

    private static final String PASSPORT = "http://203.0.113.10";
    private static final String MOBILE = "http://203.0.113.20:8080";

    public byte type;
    /** The type to run after this one has been answered, -1 for none */
    public byte next = -1;
    /** How HttpLoader connects: 1 straight to the address, 0 through the operator's WAP gateway */
    public byte mode = 1;
    private String url;
    private HttpLoader loader;
    private long sentAt;

    public PassportRequest(byte type) {
        this.type = type;
    }

    public PassportRequest(byte type, byte next) {
        this.type = type;
        this.next = next;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void buildQueryRecordUrl(String kind, String year, String month, String page) {
        this.url = PASSPORT + "/passport/chargerecord?passport=" + TextEncoder.encode(GameCanvas.userName)
                + "&kind=" + kind + "&year=" + year + "&month=" + month + "&page=" + page + common();
    }

    public final void buildConsumeRecordUrl(String page, String kind, String year, String month, String day) {
        this.url = PASSPORT + "/passport/consumerecord?passport=" + TextEncoder.encode(GameCanvas.userName)
                + "&page=" + page + "&kind=" + kind + "&year=" + year + "&month=" + month + "&day=" + day + common();
    }

    private static String common() {
        return "&game=" + GameCanvas.channel + "&subgame=" + GameCanvas.subgameId + "&chanId="
                + GameCanvas.channelId + "&version=" + GameCanvas.version;
    }

    private static String account() {
        return "name=" + TextEncoder.encode(GameCanvas.userName) + "&password=" + TextEncoder.encode(GameCanvas.password);
    }

    private static GameCanvas canvas() {
        return PacketHandler.getCanvas();
    }

    // the address of this request; pages given by URL (types 4, 7, 8) keep theirs
    private String address() {
        GameCanvas c = canvas();
        // host is the URL from setUrl when one was given, else the passport address; types 0, 10,
        // 12 and 27 ignore it and use their fixed address.
        String host = this.url != null ? this.url : PASSPORT;
        // These pieces are built on every call; user goes into types 11, 12, 23, 24 and 27, and
        // amount only into 11, 23 and 24.
        String user = "&userId=" + TextEncoder.encode(c.userId) + "&key=" + TextEncoder.encode(c.clientToken);
        String amount = "&amount=" + ChargeAmount.amount + "&value=" + c.chargeValue;
        String passport = "passport=" + TextEncoder.encode(GameCanvas.userName);
        switch (this.type) {
            case 0:
                return PASSPORT + "/passport/update?" + passport + common();
            case 1:
            case 28:
            case 31:
            case 32:
                // These four types share one logon URL, and the type parameter tells the server
                // which one it is.
                return host + "/passport/logon?" + account() + "&type=" + this.type + common();
            case 2:
                // Register sends platformCode as its type, not the request type.
                return host + "/passport/register?" + account() + "&type=" + GameCanvas.platformCode + common();
            case 3:
                return host + "/passport/charge?" + passport + "&card=" + TextEncoder.encode(GameCanvas.chargeCardNo)
                        + "&cardpwd=" + TextEncoder.encode(GameCanvas.chargeCardPassword) + "&cardvalue="
                        + TextEncoder.encode(GameCanvas.chargeCardValue) + common();
            case 5:
                return host + "/passport/modifypwd?" + account() + "&newpassword="
                        + TextEncoder.encode(GameCanvas.newPassword) + common();
            case 6:
                return host + "/passport/balance?" + passport + "&kind=" + c.queryType + common();
            case 10:
                return MOBILE + "/passport/userinfo?" + passport + common();
            case 11:
            case 23:
            case 24:
                return host + "/passport/charge?" + passport + user + amount + "&type=" + this.type + common();
            case 12:
                return MOBILE + "/passport/ui?ui=charge_zw.xml&" + passport + user + common();
            case 18:
                return host + "/passport/quickreg?type=" + GameCanvas.platformCode + common();
            case 22:
                return host + "/passport/activate?" + account() + "&code=" + TextEncoder.encode(GameCanvas.activationCode)
                        + common();
            case 25:
                return host + "/passport/channel?" + passport + common();
            case 26:
                return host + "/passport/ui?ui=qqcharge.xml&" + passport + "&mode=" + c.chargeFlag + common();
            case 27:
                return MOBILE + "/passport/logon?type=27" + user + common();
            case 29:
                return host + "/passport/qbcharge?" + passport + "&amount=" + GameCanvas.qbChargeAmount + common();
            case 30:
                return host + "/passport/ui?ui=szfcharge.xml&" + passport + common();
            case 33:
                return host + "/passport/ui?ui=charge_yn.xml&" + passport + common();
            // Types with no case, such as 4, 7 and 8, use the setUrl address unchanged, so without
            // setUrl this returns null.
            default:
                return this.url;
        }
    }

    final void start() {
        GameCanvas c = canvas();
        if (showNetTip) {
            showNetTip = false;
            c.loadXmlScreen("/xml/netTip.xml");
        }
        c.setPaused(false);
        // sentAt starts the ten-second SMS wait that isDone checks.
        this.sentAt = GameScreen.now;
        // Type 35 sends a text message instead of an HTTP request, and no loader is created.
        if (this.type == 35) {
            c.sendSms(GameCanvas.smsTarget, GameCanvas.smsContent);
            return;
        }
        this.loader = new HttpLoader(address(), null, this.mode);
        this.loader.begin();
    }

    final boolean isDone() {
        if (this.type == 35) {
            // the message goes out on its own thread; give it ten seconds
            return GameCanvas.smsSent || GameScreen.now - this.sentAt > 10000L;
        }
        // Loader state 0 means still running; any other value ends the wait, and finish then
        // separates success (1) from failure.
        return this.loader.state != 0;
    }

    // hands the answer on; true when it came
    final boolean finish() {
        GameCanvas c = canvas();
        if (this.type == 35) {
            c.showMessage(GameUtil.strings[GameCanvas.smsSent ? 144 : 145]);
            return GameCanvas.smsSent;
        }
        // Any finished state other than 1 shows message 143 and reports failure.
        if (this.loader.state != 1) {
            c.showMessage(GameUtil.strings[143]);
            return false;
        }
        if (HttpLoader.redirectUrl != null) {
            // a page that moved elsewhere (a billing site) opens in the phone's browser
            c.setPaused(true);
            c.openUrl(HttpLoader.redirectUrl, true);
            return true;
        }
        byte[] body = this.loader.body;
        String text;
        // If UTF-8 decoding is not available, the body is decoded with the platform's default
        // encoding.
        try {
            text = new String(body, "UTF-8");
        } catch (Exception e) {
            text = new String(body);
        }
        switch (this.type) {
            case 10: {
                ydLoginResult = text;
                c.parseUserInfo(text);
                // Example: "...hRet=0\n..." sets ClientInfo.tag to "0"; with no newline after it,
                // the tag runs to the end of the text.
                int at = text.indexOf("hRet=");
                if (at >= 0) {
                    int end = text.indexOf('\n', at);
                    ClientInfo.tag = text.substring(at + 5, end < 0 ? text.length() : end).trim();
                }
                // When another request follows (next ≥ 0), the canvas stays unpaused for it.
                if (this.next < 0) {
                    c.setPaused(true);
                }
                return true;
            }
            // Type 25's answer is itself the address to open.
            case 25:
                c.setPaused(true);
                c.openUrl(text.trim(), true);
                return true;
            // A type 24 answer records the charge time and then goes on to the normal display
            // below.
            case 24:
                GameCanvas.lastChargeTime = GameScreen.now;
                break;
            default:
                break;
        }
        if (text.trim().length() == 0) {
            // nothing to show (no update, an empty answer)
            c.setPaused(true);
        } else {
            // The raw bytes, not the decoded text, are handed to displayStream.
            c.displayStream(new ByteArrayInputStream(body));
        }
        return true;
    }
}
