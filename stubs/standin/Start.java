// Stands in for the game's real surroundings at start: it starts the passport server stand-in (the HTTP proxy
// named by -Dhttp.proxyPort, default 8090) and the game server stand-in (127.0.0.1, port -Dstandin.gamePort,
// default 8091), then MicroEmulator (org.microemu.app.Main, called through reflection) with the arguments given,
// e.g. main.MainMidlet.  -Dstandin.only=true starts only the two servers (no emulator).
package standin;

import java.lang.reflect.Method;

public class Start {
    public static void main(String[] args) throws Exception {
        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "8090"));
        int gamePort = Integer.parseInt(System.getProperty("standin.gamePort", "8091"));
        GameServer game = new GameServer(gamePort);
        game.start();
        new PassportServer(gamePort).start(proxyPort);
        if (Boolean.getBoolean("standin.only")) {
            return;   // the HTTP server's thread keeps the JVM running
        }
        try {
            Method main = Class.forName("org.microemu.app.Main").getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);   // no emulator: the servers stop too
        }
    }
}
