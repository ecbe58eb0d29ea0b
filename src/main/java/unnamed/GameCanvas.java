/*
 * Runs the game client's main canvas as a state machine. A Timer task ticks every timerPeriod ms.
 * While a socket is open it sends heartbeats and processes packets, then it repaints, and
 * renderContent draws whatever gameState selects. Loading screens advance one step per frame
 * through loadProgress, each step value triggering one resource load, and then call changeState.
 * Taps, keys and XML form options flow into handleOption and handleCommand. These set the shared
 * static session fields, queue PassportRequest jobs on CommandQueue, or build packets in
 * sendPacket. Settings, key bindings, login data and skill slots persist as GameUtil records.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import main.MainMidlet;
import java.util.TimeZone;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import java.util.Date;
import javax.microedition.lcdui.Displayable;

/**
 * Implements CommandListener so the chat input Form's send, back and insert commands come back to
 * commandAction. Most state lives in static fields that PacketHandler, ChatManager and the form
 * classes read and write directly.
 */
public final class GameCanvas extends GameScreen implements CommandListener {
  /**
   * Period in milliseconds handed to Timer.schedule in startTimer. Tick-based counts such as the
   * 250-tick heartbeat in tickHeartbeat and the chat cooldowns checked in submitInput are measured
   * in these periods.
   */
  public static int timerPeriod = 100;
  /**
   * Sent in the login packet and drawn together with buildSuffix as the version label: "1.0" and
   * ".15" show as "version:1.0.15".
   */
  public static String version = "1.0";
  public static String buildSuffix = ".15";
  /**
   * Game channel name. The constructor may replace it from the "game" application property, and
   * detectPlatformCode matches it to choose platformCode, so it must be set before that call.
   */
  public static String channel = "cjsh";
  /**
   * Written as its own string field in the login packet.
   */
  public static String channelTag = "";
  public byte roleCount;
  /**
   * Role ids by slot, parallel to roleSpecs. The "enter" command stores roleIds[index] as
   * lastRole, and the role menu substitutes roleIds[selectedSlot] for {roleId}.
   */
  public byte[] roleIds;
  public short[] itemCodes;
  /**
   * Per-slot role spec strings; a null entry is an empty slot that draws the empty sprite and
   * leads to role creation. The first ':' token is the role id, and drawRoleSelect appends
   * ":000:001" before UiItem.parseSpec reads the spec.
   */
  public String[] roleSpecs;
  /**
   * Per-slot text for the role tip box. Columns 0 and 1 form the first line, columns 4 and 2 the
   * second, and column 3 is compared with two label strings to pick an icon.
   */
  public String[][] formTable;
  /**
   * Last chosen role, saved as a one-byte record under oldRoleKey and sent in packet 16777219.
   * changeState(11) turns the wheel to it only when it is above -1.
   */
  public byte lastRole;
  /**
   * Sent as the last byte of the login packet; starts at -1.
   */
  public byte menuSelection = -1;
  /**
   * Screen state read by renderContent: 0 intro, 1 startup loading, 2 title menu, 3 loading into
   * the world, 4 playing, 6 world map list, 7 scene map view, 9 and 10 exit and link pages, 11
   * role wheel, 12 and 13 offline opening scene, 14 credits.
   */
  public static byte gameState;
  /**
   * State recorded at the end of each changeState call. It lets a repeated changeState(3) keep its
   * loading progress instead of restarting.
   */
  public static byte previousState;
  /**
   * Phase inside a state. In state 2, 0 loads menu images and 1 shows the menu; in state 4, 0
   * plays and 1 shows a waiting box for up to 600 frames.
   */
  public static byte subState;
  public static byte displayMode;
  /** The last command split at ':'; the settings packet sends all but its name. */
  public String[] commandArgs;
  /**
   * Intro animation frame. At 1 a tap chooses music on or off; values from 32 upward finish the
   * intro, and setting it to 48 skips straight there.
   */
  public int introFrame;
  /**
   * Fourteen logo images. loadIconSet fills prefix0.png to prefix13.png, the exit page reloads
   * entries 12 and 13 on demand, and resetScene drops them all.
   */
  public static Image[] iconImages = new Image[14];
  /**
   * Amount read by the "qbCharge" command before request 29 is queued.
   */
  public static int qbChargeAmount;
  /**
   * Set by "send1" to the chosen amount times 100, so an amount of 10 stores 1000.
   */
  public int chargeValue = 0;
  /**
   * Position in menuIdsA or menuIdsB for the title menu. Taps and left/right keys wrap it within 0
   * to menuCount-1.
   */
  private byte menuIndex = 0;
  /**
   * Step counter for loading screens, one step per painted frame. Startup and world loading run 50
   * steps shown as loadProgress*2 percent; the title loader runs 25 steps shown as loadProgress*4
   * percent.
   */
  public static int loadProgress;
  public static String accountName;
  /**
   * Login name. account is this name plus domainSuffix, and the logon, lo3, register and modifypd
   * commands overwrite it from form tokens.
   */
  public static String userName = "";
  /**
   * userName with domainSuffix appended; written into the login packet.
   */
  public static String account = null;
  /**
   * Card number, password and value filled by "sendcharge" just before request 3 is queued.
   */
  public static String chargeCardNo = null;
  public static String chargeCardPassword = null;
  public static String chargeCardValue = null;
  /**
   * Number and text filled by "sendsms" just before request 35 is queued.
   */
  public static String smsTarget = null;
  public static String smsContent = null;
  public static String lastMessage = null;
  /**
   * Password typed at logon. The login packet sends it as is, except on platform 7 where
   * TextEncoder.encode is applied; logon_q saves it with userName in the "user" record.
   */
  public static String password = "";
  /**
   * Code read by the "act" command.
   */
  public static String activationCode = "";
  /**
   * Third token of "modifypd", read before request 5 is queued.
   */
  public static String newPassword;
  /**
   * One GameUtil instance used as every canvas's painter and called directly for digits, icons,
   * frames and sprite sizes.
   */
  public static GameUtil sharedPainter = new GameUtil();
  /**
   * User id parsed by parseUserInfo. When a reply gives no usable id, parseUserInfo restores this
   * initial value, sets clientToken to "1" and clears hasSession.
   */
  public String userId = "b10451295";
  /**
   * Token parsed from the "key=" line; sent in the login and charge-check packets.
   */
  public String clientToken = "";
  /**
   * Charge gate. A value of 1 makes openChargePage show a message, and tCharge refuses at 1 or
   * above. Platform 1 starts at 0 and the others at 1, and "cm" sets it from a token.
   */
  public byte chargeFlag;
  /**
   * Written as a login packet field; reset to empty whenever the title state is entered.
   */
  public static String emptyText = "";
  /** Text entered in the chat input form */
  public String lastMessage2;
  /**
   * Channel id sent after a fixed prefix in the login packet and used in the charge page query.
   * The constructor always ends by setting it from the appId property or from makeAppKey.
   */
  public static String channelId = "ob";
  /**
   * Value of the "jad" application property. detectPlatformCode compares it only after every
   * channel check has failed.
   */
  public static String distributor = null;
  /**
   * Names of persisted records: account type, key bindings, view, chat and game settings, subgame
   * id, saved connection data, last role and the network tip flag.
   */
  public static String accountTypeKey = "acctp";
  /**
   * Record name for the skill slot table: the role id as decimal text, set by loadServerData and
   * the save helpers.
   */
  public static String serverSeed = "";
  /**
   * Record name for the default skill: the role id followed by "i", set by loadServerData.
   * setDefault writes to whatever name it holds.
   */
  public static String textRecordName = "";
  public static String keyRecordName = "key";
  public static String viewSettingKey = "set_view";
  public static String chatSettingKey = "set_chat";
  public static String gameSettingKey = "set_game";
  public static String subGameKey = "subgame";
  public static String oldKey = "old";
  public static String oldRoleKey = "oldRole";
  public static String netTipKey = "nettip";
  /**
   * Also used as the record name holding the last passport check time and deviceId.
   */
  public static String platformName = "PHONE";
  /**
   * Record name whose mere presence makes loadUserData clear firstRun.
   */
  public static String loginType = "mobile";
  /**
   * True when no loginType record exists. tCharge then takes the first-charge request path.
   */
  public static boolean firstRun = true;
  /**
   * Top scrolling log stored as alternating pairs of level text and message. renderOverlay shows
   * element 1 and removes both elements once its laps are done.
   */
  public static Vector mainLog = new Vector();
  /**
   * Bottom message log in the same pair layout. Each pair stays for 21 overlay frames.
   */
  public static Vector bottomMessages = new Vector();
  /**
   * One-off message from addLogEntry level 5. It is drawn above ChatManager.bottomY in palette
   * colour 5 for 11 overlay frames, and a newer message replaces it.
   */
  public static String bannerMessage;
  /**
   * Scroll distance of the top log text; it grows by 5 pixels per overlay frame and returns to 0
   * at the end of each lap.
   */
  private static short topScrollX = 0;
  /**
   * Frames the current bottom message has been shown.
   */
  private static short bottomScrollTicks = 0;
  private static short bannerTicks = 0;
  /**
   * Finished laps of the current top log entry. Level 0 entries leave after 2 laps and level 1
   * entries after 1.
   */
  private byte topScrollLaps = 0;
  /**
   * Text colours indexed by a log entry's level; renderOverlay uses index 5 for the banner.
   */
  public int[] colorPalette = new int[]{16776960, 16777215, '\uff00', 16711680, 16155629, '\uff00'};
  /**
   * Five view options saved under viewSettingKey. Entries 0 and 1 are copied to Unit.sameSideView
   * and Unit.otherSideView, and all five fill placeholders in the graphics settings page.
   */
  public byte[] viewSettings = new byte[5];
  /**
   * Five chat channel switches saved under chatSettingKey. A value of 1 blocks sending on that
   * channel in submitInput, and packet 301989890 sends all five bytes.
   */
  public byte[] chatSettings = new byte[5];
  /**
   * Eight game options saved under gameSettingKey. flags[0] equal to 0 means music on, and
   * flags[7] equal to 0 lets reminders be shown and previewed.
   */
  public byte[] flags = new byte[8];
  /**
   * Menu form loaded once at boot step 10 from a platform-specific XML. The left soft key or
   * onCommand(1) opens it.
   */
  public static Form2 activeForm;
  /**
   * Second menu form from mainMenu_l.xml. The right soft key or onCommand(0) opens it.
   */
  public static Form2 mainLayoutLeft;
  /**
   * Device id from the platformName record. getAccountOrRandom returns it, and the login packet
   * sends it, or an empty string when it is null.
   */
  public static String deviceId;
  /**
   * Subgame id from the subgame record or the connect option; sent in packet 0x01000011 right
   * after connecting.
   */
  public static String subgameId = "0";
  /** Platform code chosen by detectPlatformCode() */
  public static byte platformCode;
  /**
   * Ticks since the last heartbeat; tickHeartbeat sends one and restarts the count at 250.
   */
  private int retryCount = 0;
  /**
   * Set on every game frame in which no screen is open.
   */
  public boolean needsRedraw;
  /**
   * The microedition.platform system property, or "N/A" when it is absent; sent in the login
   * packet.
   */
  public static String devicePlatform;
  /**
   * Nineteen menu images. Entries 0 to 5 animate the highlight, 6 is the arrow, 7 the menu
   * backdrop, and 8 to 16 the item captions picked through menuIdsA or menuIdsB. Entry 17 is the
   * centred title picture and 18 the top-right image.
   */
  public Image[] menuImages = new Image[19];
  /**
   * Query kind read by "yecx" before request 6 is queued.
   */
  public byte queryType = 0;
  /**
   * True after parseUserInfo gets a real user id. On platform 1, requests that need a session are
   * preceded by request 10 when this is false.
   */
  public static boolean hasSession;
  /**
   * Time in milliseconds of the last daily passport request, read from the platformName record.
   */
  public static long lastPassportCheck = 0L;
  /**
   * Byte count reported by the "flow" command in kilobytes, as trafficBytes >> 10; 5000 shows as
   * "4k".
   */
  public static int trafficBytes = 0;
  /**
   * Saved connection data: element 0 is the full "host:port:subgame:token" option, used to
   * reconnect on quick login, and element 1 is the token shown on the logon form.
   */
  public static String[] oldPasswords = new String[2];
  /**
   * True once saved connection data has been loaded or connectServer has run. It switches the
   * logon form to check1() and lets logon_q reconnect directly.
   */
  public static boolean connected;
  /**
   * True when the user typed credentials, so the next connectServer call saves the connection
   * data. logon_q clears it for quick login.
   */
  public static boolean manualLogin = true;
  public static boolean logonPending;
  /**
   * Time of the last charge, or -1 for none. tCharge sends a charge check packet instead of a new
   * request within an hour of it.
   */
  public static long lastChargeTime = -1L;
  public WorldMapData worldMap = new WorldMapData();
  /**
   * Argument buffer kept by "setInfo". keyPut and applySkillSlot read and rewrite its ':' fields.
   */
  public StringBuffer dataBuffer;
  /**
   * Nineteen logical key slots, mapped into the GameScreen key constants by applyKeyBindings; the
   * order matches GameUtil.keyNames.
   */
  public byte[] keyBindings;
  /**
   * Scene map view, created by lookCurSceneMap and dropped by releaseMap.
   */
  public MapView mapView;
  /**
   * Top edge of the scrolling log bar when no screen is open. drawHeadInfo sets it under the unit
   * whose team is 100.
   */
  private static int barY = 0;
  /**
   * Scene data cached by map id, holding at most three records.
   */
  public Vector sceneRecords = new Vector();
  public Cache cacheInstance;
  /**
   * Scheduled time of this tick and of the previous one, plus the previous real time. Lag
   * detection compares the two spacings.
   */
  public long scheduledTime = 0L;
  public long prevScheduled = 0L;
  public long prevFrame = 0L;
  /**
   * Consecutive ticks whose timing drifted more than 100 ms.
   */
  public byte lagCount = 0;
  /**
   * Set by openUrl; the next tick calls exitGame when it is true.
   */
  public boolean needsRefresh;
  /**
   * Tick body, run on the Timer thread at timerPeriod intervals once startTimer has scheduled it.
   */
  public TimerTask gameTask = new TimerTask() {

    public final void run() {
      // Publishes the tick time shared by cooldowns, actions and the clock, and advances both chat
      // cooldown counters even when offline.
      GameScreen.now = System.currentTimeMillis();
      ChatManager.ticksSinceWorld++;
      ChatManager.ticksSinceChannel++;

      // Heartbeat and packet handling run only while a socket is open. An exception is printed
      // rather than thrown, because an uncaught exception in a TimerTask ends the Timer thread and
      // stops every later tick.
      if ((PacketHandler.client != null) && (!PacketHandler.client.isClosed())) {
        update();
        try {
          PacketHandler.processPackets();
        } catch(Exception e) {
          e.printStackTrace();
        }
      }

      // Asks for a repaint every tick; serviceRepaints forces it to finish now, but only while the
      // canvas is visible.
      repaint();
      if (isShown())
        serviceRepaints();

      scheduledTime = scheduledExecutionTime();

      // Count ticks whose scheduled spacing drifts from the real clock; too many in a row drops back to state 2
      if (gameState == 4) {
        // Compares the scheduled gap with the real gap: scheduled 100 ms apart but run 250 ms
        // apart gives |100 - 250| = 150 > 100, which counts as lag. Six such ticks in a row end
        // play.
        if (java.lang.Math.abs((scheduledTime - prevScheduled) - (GameScreen.now - prevFrame)) > 100L) {
          lagCount++;
        } else
        if (lagCount > 0)
          lagCount = 0;
        if (lagCount > 5) {
          PacketHandler.getCanvas().changeState((byte)2);
          PacketHandler.getCanvas().showMessage(GameUtil.strings[174]);
        }
      }

      prevScheduled = scheduledTime;
      prevFrame = GameScreen.now;
      // Exiting after the tick leaves the URL handed to the platform by openUrl in effect.
      if (needsRefresh)
        exitGame();
    }
  };
  /**
   * Dialogue lines shown by showNextTalk; talkIndex is the next one to show.
   */
  public String talkLines[] = null;
  public byte talkIndex = 0;
  /**
   * Sound file paths in row 0 and their MIME types in row 1, in the form SoundPlayer's constructor
   * takes.
   */
  public static final String[][] soundResources = {{"/cg/cjsh.mid"}, {"audio/midi"}};
  public static final int[] soundIndexes = {1};
  /**
   * Music switch; on platforms other than 1 it is derived from flags[0] == 0, on platform 1 it
   * comes from the intro choice.
   */
  public boolean musicOn = false;
  /**
   * Created only on platforms other than 1, so every use checks the platform or checks for null.
   */
  public static SoundPlayer soundPlayer;
  /**
   * Index into GameUtil.keyNames for the tip drawn while showTip is true.
   */
  public static byte refreshMode = 1;
  /**
   * Shows the tip text; drawGameScreen hides it once tipTimer passes 20 frames.
   */
  public boolean showTip;
  public int tipTimer = 0;
  /** Reminder list for display */
  public Vector reminders = new Vector(10);
  /** Account type name */
  public static String accountType = GameUtil.strings[139];
  /** Email domain suffixes for different login types */
  public static final String emailSuffixes[] = {"@examplepub.example", "@partner-one.example", "@partner-two.example", "@partner-three.example", "@partner-four.example", "@partner-five.example"};
  /** Currently selected email domain */
  public static String domainSuffix = emailSuffixes[0];
  /**
   * Platform id string sent in the login packet.
   */
  public static String platformId = Integer.toString(5);
  /**
   * Scroll offsets cleared on each overlay frame in which the canvas is ready.
   */
  public static int scrollOffsetX;
  public static int scrollOffsetY;
  /**
   * Loading icon, loaded on the first overlay frame that needs it.
   */
  public static Image loadingIcon;
  /**
   * Passed as the last flag of several role pack loads during startup loading.
   */
  public boolean hasPhone = false;
  /**
   * Stage list for the offline opening scene, built by loadPages and cleared by resetScene.
   */
  public StageController currentPage;
  public String seedTableA[] = {"8::0000000000:", "8::0101010100:", "8::0202010101:"};
  public String seedTableB[] = {"7::00000000", "7::01010100", "7::01020200"};
  public String seedTableC[] = {"6::0000000000", "6::0100010100", "6::0201020201"};
  public String seedTableD[] = {"0:1:0913111010111000010101:", "1:1:1310131110130600000001:", "0:5:0503050505050500010101:",
          "0:0:0012100000100000000101:", "0:7:0302030303030300010101:", "1:2:0811070807070800000001:",
          "1:7:0202020202020200000001:", "0:7:0402040404040400010001:", "1:3:0712070707070700000001:",
          "1:7:0301030303030300000001:", "1:0:0909080908080900000001:", "0:7:0101010101010100010101:"};
  /**
   * Stage lists for the offline opening scene. Each string is one comma-separated entry parsed by
   * the Stage constructor, and loadPages picks the row by index.
   */
  public String mapData[][] = {{"0,8,1,480,385,0,aa,0,0,1,0,0,40,0,0,8,0,2,-1",
          "1,8,1,380,435,0,bb,0,1,2,0,0,40,1,0,1,0,5,-1", "2,8,1,340,355,0,cc,0,2,3,0,0,40,2,0,2,0,7,-1",
          "3,8,1,410,400,0,dd,0,3,4,0,0,25,3,100,3,0,0,-1",
          "4,1,1,2,200,0," + GameUtil.strings[284] + ",0,4,5,0,1,2,-1",
          "5,1,0,2,200,0," + GameUtil.strings[285] + ",0,4,6,0,4,2,-1",
          "6,1,1,2,200,0," + GameUtil.strings[286] + ",0,4,7,0,7,3,-1",
          "7,1,1,2,200,0," + GameUtil.strings[287] + ",0,4,8,0,11,3,-1",
          "8,1,0,2,200,0," + GameUtil.strings[288] + ",0,4,9,0,15,2,-1",
          "9,8,1,430,470,0,bb,0,1,10,0,0,40,5,0,10,0,4,-1", "10,8,1,470,450,0,bb,0,1,11,0,0,40,55,0,3,0,4,-1",
          "11,8,1,510,430,0,bb,0,1,12,0,0,40,5,0,3,0,4,-1", "12,8,1,520,315,0,bb,0,1,13,0,0,40,6,0,10,0,7,-1",
          "13,8,1,550,300,0,bb,0,1,14,0,0,40,6,0,10,0,7,-1", "14,8,1,580,285,0,bb,0,1,15,0,0,40,6,0,10,0,7,-1",
          "15,8,1,600,355,0,bb,0,1,16,0,0,40,5,0,3,0,4,-1", "16,8,1,630,340,0,bb,0,1,17,0,0,40,5,0,3,0,4,-1",
          "17,8,1,660,325,0,bb,0,1,-1,0,0,40,5,0,3,0,4,-1"},
          {"18,8,1,410,400,0,dd,0,3,-1,0,0,25,101,100,3,1,0,0,770,230"},
          {"19,8,1,800,145,0,dd,0,3,20,0,0,25,18,0,11,0,6,-1", "20,8,1,830,160,0,dd,0,1,21,0,0,25,19,0,11,0,6,-1",
          "21,8,1,860,175,0,dd,0,2,22,0,0,25,20,0,11,0,6,-1", "22,8,1,890,190,0,dd,0,3,23,0,0,25,21,0,11,0,6,-1",
          "23,8,1,920,205,0,dd,0,3,24,0,0,25,22,0,11,0,6,-1", "24,8,1,800,205,0,dd,0,4,25,0,0,25,23,0,7,0,6,-1",
          "25,8,1,770,230,0,dd,0,5,26,0,0,25,101,100,3,0,5,-1",
          "26,1,1,2,200,0," + GameUtil.strings[289] + ",0,8,27,0,2,3,-1",
          "27,1,0,2,200,0," + GameUtil.strings[290] + ",0,8,28,0,7,2,-1",
          "28,1,1,2,200,0," + GameUtil.strings[291] + ",0,8,29,0,10,2,-1",
          "29,1,0,2,200,0," + GameUtil.strings[292] + ",0,8,-1,0,13,2,-1"},
          {"30,8,1,600,285,0,dd,0,0,31,0,0,25,0,0,8,1,0,1,740,225",
          "31,8,1,650,305,0,dd,0,0,32,0,0,25,1,0,1,1,0,1,780,245,0,0,1",
          "32,1,1,2,200,0," + GameUtil.strings[293] + ",0,8,33,0,6,2,-1",
          "33,1,0,2,200,0," + GameUtil.strings[294] + ",0,8,34,0,9,3,-1",
          "34,1,0,2,200,0," + GameUtil.strings[295] + "\u3002,0,8,35,0,13,3,-1",
          "35,1,1,2,200,0," + GameUtil.strings[296] + ",0,8,-1,0,17,2,-1"},
          {"36,8,1,800,145,0,dd,0,0,37,0,0,25,18,0,11,1,0,1,660,205",
          "37,8,1,830,160,0,dd,0,0,38,0,0,25,19,0,11,1,6,1,770,180",
          "38,8,1,860,175,0,dd,0,0,39,0,0,25,20,0,11,1,6,1,820,190",
          "39,8,1,890,190,0,dd,0,0,40,0,0,25,21,0,11,1,0,1,840,215",
          "40,8,1,920,205,0,dd,0,0,41,0,0,25,22,0,11,1,5,1,800,250",
          "41,8,1,800,205,0,dd,0,0,42,0,0,25,23,0,7,1,6,1,795,210",
          "42,8,1,770,230,0,dd,0,5,43,0,0,25,101,100,3,0,5,-1", "43,8,1,740,225,0,dd,0,0,44,0,17,25,0,0,8,1,0,-1",
          "44,8,1,780,245,0,dd,0,0,-1,0,17,25,1,0,1,1,0,-1"},
          {"45,8,1,660,205,0,dd,0,0,46,0,0,25,18,0,11,1,7,-1", "46,8,1,770,180,0,dd,0,0,47,0,17,25,19,0,11,1,2,-1",
          "47,8,1,820,190,0,dd,0,0,48,0,0,25,20,0,11,1,2,-1", "48,8,1,840,215,0,dd,0,0,49,0,0,25,21,0,11,1,2,-1",
          "49,8,1,800,250,0,dd,0,0,50,0,0,25,22,0,11,1,0,-1,", "50,8,1,795,210,0,dd,0,0,51,0,0,25,23,0,7,1,2,-1",
          "51,8,1,770,230,0,dd,0,5,52,0,0,25,101,100,3,0,5,-1", "52,8,1,740,225,0,dd,0,0,53,0,0,25,0,0,8,1,2,-1",
          "53,8,1,780,245,0,dd,0,0,54,0,17,25,1,0,1,1,0,-1",
          "54,1,1,2,200,0," + GameUtil.strings[297] + ",0,8,55,0,2,2,-1",
          "55,1,0,2,200,0," + GameUtil.strings[298] + ",0,8,56,0,5,2,-1",
          "56,1,0,2,200,0," + GameUtil.strings[299] + ",0,8,-1,0,19,2,-1"},
          {"57,8,1,770,230,0,dd,0,5,58,0,0,1000,101,100,3,0,5,0,410,400",
          "58,8,1,340,395,0,aa,0,0,59,0,0,40,7,0,6,0,7,-1", "59,8,1,420,365,0,bb,0,1,60,0,0,40,8,0,6,0,7,-1",
          "60,8,1,340,355,0,cc,0,2,-1,0,0,40,2,0,2,0,7,-1"},
          {"61,8,1,450,420,0,dd,0,5,62,0,0,1000,101,100,3,0,0,-1,",
          "62,1,1,2,200,0," + GameUtil.strings[300] + ",0,8,63,0,2,2,-1",
          "63,1,1,2,200,0," + GameUtil.strings[301] + ",0,8,-1,0,5,2,-1"}};
  /**
   * Credit lines. paintCredits prefixes the even-indexed ones with the hero's name.
   */
  public String creditLines[] = {GameUtil.strings[281], GameUtil.strings[282], GameUtil.strings[283]};
  public int creditIndex = 0;
  /**
   * Entry index passed to triggerEntry when a stage list starts.
   */
  public static int pageIndex = 0;
  /**
   * Raw time zone offset in milliseconds, taken at boot step 46 and added to the tick time for the
   * clock.
   */
  private long timeOffset;
  /**
   * Frames spent on credits; the shown line advances every 10 frames.
   */
  public int creditFrame = 0;
  // offsets of the animated highlight on the title menu
  public int[][] shakeOffsets = {{-6, 3}, {-3, 2}, {3, -3}, {2, -4}, {2, -3}, {-3, 4}};
  /**
   * Number of title menu items, set by detectPlatformCode: 9 for platform 1 and 4 otherwise.
   */
  public byte menuCount;
  /**
   * Left edge of the map name in the minimap box, and how far the name has moved out past the box
   * edge while scrolling.
   */
  public int nameScrollX = 0;
  public int nameScrollOffset = 0;
  /**
   * When true, drawHud scrolls the map name instead of centring it.
   */
  public boolean nameScrolling = false;
  /**
   * Set by the background thread in sendSms: true only after the send returned.
   */
  public static boolean smsSent = false;
  public static boolean pendingNotice = false;
  // sine and cosine in 30 degree steps, scaled by 10000
  public static final int[] SIN_TABLE = {0, 5000, 8660, 10000, 8660, 5000, 0, -5000, -8660, -10000, -8660, -5000};
  public static final int[] COS_TABLE = {10000, 8660, 5000, 0, -5000, -8660, -10000, -8660, -5000, 0, 5000, 8660};
  /**
   * Wheel rotation in 30-degree steps. A multiple of 3 means the four slots are at rest, and keys
   * are read only then.
   */
  public int wheelAngle = -3;
  /**
   * Per-frame wheel step: +1 or -1 while turning, 0 at rest.
   */
  public byte rotateStep;
  /**
   * Slot 0 to 3 currently at the front of the role wheel.
   */
  public byte selectedSlot;
  /**
   * Title menu action ids for platforms other than 1; each id is also the menuImages index of its
   * caption.
   */
  public byte[] menuIdsA = {9, 14, 15, 16};
  /**
   * Title menu action ids for platform 1, where all nine actions are shown.
   */
  public byte[] menuIdsB = {8, 9, 10, 11, 12, 13, 14, 15, 16};
  /**
   * Clock hour and minute, refreshed every 50 frames by renderWithFocus.
   */
  public int clockHour = 0;
  public int clockMinute = 0;
  // UI Components
  private Command sendCommand = new Command(GameUtil.strings[190], Command.OK, 0);
  private Command backCommand = new Command(GameUtil.strings[125], Command.BACK, 5);
  private Command insertCommand = new Command(GameUtil.strings[191], Command.BACK, 5);
  /**
   * LCDUI form that showInputForm rebuilds each time it is opened.
   */
  private Form inputForm = new Form("");
  /**
   * Chat message field of up to 50 characters; the ci command appends item tokens to it.
   */
  private TextField accountField = new TextField(GameUtil.strings[192], "", 50, TextField.ANY);
  /** Secondary input field for the target id */
  private TextField codeField = new TextField(GameUtil.strings[193], "", 7, TextField.ANY);
  /**
   * Alert shown for two seconds by showAlert before returning to the form.
   */
  public Alert alert = new Alert(GameUtil.strings[194]);
  /** Previous value of codeField (to detect changes) */
  private String pendingMessage;
  /** Value passed to ChatManager.addMessage; reset to -1 after sending or when the target id changes */
  private long receiverId;
  // Item panel rendering templates
  public String itemTemplate = "<a cov='{p}' pic='11' cmd='g:ci:{n}' oc='disap()' alt='{name}'></a>";
  /**
   * Cell markup for an empty slot in the insert panel.
   */
  public String emptyTemplate = "<a pic='11' cov='-1'></a>";
  /**
   * Remembers whether "chatInput0" closed the chat list. "chatInput1" passes it on as the
   * keep-text flag.
   */
  public boolean inputFlag;
  /** First counter value */
  public short ownCount = 0;
  /** Second counter value */
  public short otherCount = 0;
  /** Total shown after both counters */
  public short totalCount = 0;
  /** Whether the counter overlay is shown */
  public boolean showCounters;
  /** Icon drawn beside ownCount */
  public Image ownIcon = null;
  /** Icon drawn beside otherCount */
  public Image otherIcon = null;

  /**
   * Drops the oldest record before adding once three are held, so the cache never holds more than
   * three scenes.
   */
  public final void addRecord(SceneRecord record) {
    if (this.sceneRecords.size() > 2) {
      this.sceneRecords.removeElementAt(0);
    }
    this.sceneRecords.addElement(record);
  }

  /**
   * Linear search by map id that returns the first match, or null. mapId must not be null because
   * equals is called on it.
   */
  private SceneRecord findSceneRecord(String mapId) {
    for (int i = 0; i < this.sceneRecords.size(); i++) {
      SceneRecord record = (SceneRecord)this.sceneRecords.elementAt(i);
      if (mapId.equals(record.name)) {
        return record;
      }
    }
    return null;
  }

  public final SceneRecord makeRecord(String mapId, byte[] data) {
    SceneRecord record = new SceneRecord();
    record.name = mapId;
    record.data = data;
    return record;
  }

  /**
   * Reads the "game" property, which may carry a "-suffix" (for "abc-xy" the channel becomes
   * "abc"). It then reads appId, which sets channelId in every case, and then the distributor.
   * detectPlatformCode runs only after channel and distributor are known.
   */
  public GameCanvas(MainMidlet midlet) {
    super(midlet);
    super.midlet = midlet;
    super.painter = sharedPainter;
    String property;
    if((property = this.midlet.getAppProperty("game")) == null) {
      channel = "cjsh_gm";
      channelId = "examplepub";
    } else if(property.indexOf("-") > -1) {
      channel = property.substring(0, property.indexOf("-"));
      channelId = property.substring(property.indexOf("-") + 1, property.length());
    } else {
      channel = property;
    }

    // Without an appId property, channelId is the last six characters of the derived key.
    if((property = this.midlet.getAppProperty("appId")) == null) {
      property = makeAppKey();
      channelId = property.substring(property.length() - 6);
    } else {
      channelId = property;
    }
    distributor = this.midlet.getAppProperty("jad");
    platformCode = detectPlatformCode();

    // Platform 1 starts with the logo intro (state 0) and no sound player. Other platforms go
    // straight to loading (state 1) and create the sound player.
    if(platformCode == 1) {
      this.chargeFlag = 0;
      this.menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
      loadIconSet("/logo/logo");
      changeState((byte)0);
    } else {
      this.menuImages[17] = GameUtil.loadImage("/menu/17.png");
      this.chargeFlag = 1;
      changeState((byte)1);
      soundPlayer = new SoundPlayer(soundResources[0], soundResources[1], soundIndexes);
    }

    if(platformCode == 6) {
      this.menuIdsA = (new byte[] { 9, 14, 15, 16 });
    }

    if(platformCode == 7) {
      this.menuIdsA = (new byte[] { 9, 14, 15, 16 });
    }
  }

  /**
   * Loads prefix + i + ".png" for every slot, so "/logo/logo" fills /logo/logo0.png to
   * /logo/logo13.png.
   */
  private static void loadIconSet(String prefix) {
    int count = iconImages.length;
    for(int i = 0; i < count; i++) {
      iconImages[i] = GameUtil.loadImage(prefix + i + ".png");
    }
  }

  /**
   * Runs at startup loading step 46 and restores saved connection data, last role, key bindings,
   * login, account type, subgame, passport time and deviceId. Each value is kept only when its
   * record exists.
   */
  private void loadUserData() {
    oldPasswords = GameUtil.loadStrings(oldKey, 2);
    // A missing record leaves oldPasswords null and connected unchanged; connectServer creates a
    // new array when needed.
    if(oldPasswords != null) {
      connected = true;
    }
    byte[] data;
    if((data = GameUtil.loadRecord(oldRoleKey)) != null) {
      this.lastRole = data[0];
    }
    // Key bindings are applied to GameScreen here, before any menu key is read.
    this.loadKeyBindings();
    String values[];
    if((values = GameUtil.loadStrings("user", 2)) != null) {
      this.userName = values[0];
      this.password = values[1];
      account = this.userName + this.domainSuffix;
    }

    if((values = GameUtil.loadStrings(accountTypeKey, 1)) != null && values[0] != null) {
      this.accountType = values[0];
    }
    if((values = GameUtil.loadStrings(subGameKey, 1)) != null) {
      this.subgameId = values[0];
    }
    // The platform property is read unconditionally so the login packet always has a value.
    if((devicePlatform = System.getProperty("microedition.platform")) == null) {
      devicePlatform = "N/A";
    }
    if((values = GameUtil.loadStrings(platformName, 2)) != null) {
      // A passport time that is not a number throws NumberFormatException out of this method.
      lastPassportCheck = Long.parseLong(values[0]);
      deviceId = values[1];
    }
    // firstRun depends only on whether the loginType record exists, not on its contents.
    if((data = GameUtil.loadRecord(loginType)) != null) {
      this.firstRun = false;
    } else {
      this.firstRun = true;
    }
  }

  private void createWorldMap() {
    this.worldMap = new WorldMapData();
  }

  /**
   * Drops the map image reference before the view, so the image is not kept alive through the old
   * view.
   */
  public final void releaseMap() {
    if(this.mapView != null) {
      this.mapView.mapImage = null;
    }
    this.mapView = null;
  }

  /**
   * Sets gameState first, then applies the entry actions of the new state, then records
   * previousState. Most states pause input with setPaused(true).
   */
  public final void changeState(byte newState) {
    gameState = newState;
    // Entering play resets loading progress, starts the music when it is on (never on platform 1,
    // which has no player), and pauses input.
    if(newState == 4) {
      loadProgress = 0;
      subState = 0;
      if(platformCode != 1) {
        if(this.musicOn && soundPlayer != null) {
          soundPlayer.play(0, 1, true);
        }
      }
      setPaused(true);
    } else if(newState == 3) {
      if(previousState != gameState) {
        loadProgress = 0;
        PacketHandler.getMap().loaded = false;
        PacketHandler.getMap().sceneReady = false;
      }
      setPaused(true);
    } else if(newState == 2) {
      // Returning to the title drops the client, closes any open form, and skips image loading
      // when menuImages[0] is already loaded.
      lagCount = 0;
      PacketHandler.client = null;
      emptyText = "";
      setPaused(true);
      handle((Form2)null);
      setSubState((byte)0);
      if(menuImages[0] != null) {
        setSubState((byte)1);
      }
      loadProgress = 0;
    } else if(newState == 7) {
      setPaused(true);
    } else if(newState == 6) {
      setPaused(true);
    } else if(newState == 7) {
      setPaused(true);
    } else if(newState == 12) {
      loadProgress = 0;
      subState = 0;
      setPaused(true);
      // The offline intro starts loading from 0 with every selection cleared.
      deselectAll();
    } else if(newState == 11) {
      setPaused(true);
      if(lastRole > -1) {
        selectedSlot = lastRole;
        wheelAngle = selectedSlot - 3 + 12;
        // Turns the wheel so the saved slot is at position 9, the front. For slot 2, (-3 - 6) % 12
        // = -9, and drawRoleSelect then computes (2*3 - 9 + 12) % 12 = 9.
        wheelAngle = (-3 - selectedSlot * 3) % 12;
      }
    }
    previousState = gameState;
  }

  public static void setSubState(byte value) {
    // frameCount restarts so timers within the sub-state, such as the 600-frame wait in state 4,
    // count from zero.
    subState = value;
    frameCount = 0;
  }

  /**
   * Routes a tap by state. During the intro at frame 1, the bottom 50 pixels left of (width-120)/2
   * turn music on and right of (width+120)/2 turn it off; at width 240 these are x < 60 and x >
   * 180. Pages 9 and 10 use the bottom 90 pixels either side of a 100-pixel centre band.
   */
  public final void onPointerDown(int x, int y) {
    if(gameState == 0) {
      if(introFrame == 1) {
        if(y > screenHeight - 50 && x < screenWidth - 120 >> 1) {
          // Platform 1 only advances one intro frame. Other platforms jump to 48 so paintIntro
          // ends on its next frame.
          if(platformCode == 1) {
            this.flags[0] = 1;
            introFrame++;
          } else {
            this.flags[0] = 0;
            this.musicOn = true;
            if(soundPlayer != null) {
              soundPlayer.play(0, 1, true);
            }
            introFrame = 48;
          }
        } else if(y > screenHeight - 50 && x > screenWidth + 120 >> 1) {
          this.musicOn = false;
          this.flags[0] = 1;
          if(platformCode == 1) {
            introFrame++;
          } else {
            introFrame = 48;
          }
        }
      } else if(introFrame >= 32 && platformCode == 1) {
        introFrame = 0;
        changeState((byte)1);
      }
    } else if(gameState != 10 && gameState != 9) {
      if(gameState == 4) {
        // In play, the small corner button opens the main menu and any other tap goes to the hero.
        if(inSoftKeyArea(x, y)) {
          activeForm.handle((Form2)null);
          handle(activeForm);
          this.setPaused(true);
          resetKeys();
        } else {
          PacketHandler.getHero().handleTouch(x, y);
        }
      } else if(gameState == 2) {
        handleTouch(x, y);
      } else if(gameState == 13) {
        if(x >= screenWidth - 80 && x < screenWidth && y >= screenHeight - 40 && y <= screenHeight) {
          resetKeys();
          PacketHandler.getCanvas().deselectAll();
        }
      } else if(gameState == 11) {
        handleRolePointer(x, y);
      } else if(gameState == 6) {
        handleDown(x, y);
      } else if(gameState == 7) {
        handleRelease(x, y);
      }
    } else if(x < (screenWidth >> 1) - 50 && y >= screenHeight - 90) {
      openUrl(getChannelUrl(), true);
    } else if(x > (screenWidth >> 1) + 50 && y >= screenHeight - 90) {
      if(gameState == 10) {
        gameState = 2;
      } else if(gameState == 9) {
        exitGame();
      }
    }
  }

  /**
   * Hit test for a 12-by-26-pixel box 3 pixels from the right edge and 2 from the bottom, both
   * edges exclusive.
   */
  private static boolean inSoftKeyArea(int x, int y) {
    if(x > screenWidth - 15 && y > screenHeight - 28 && x < screenWidth - 3 && y < screenHeight - 2) {
      return true;
    }
    return false;
  }

  /**
   * Both pointer helpers always return true and pass the tap on unchanged.
   */
  private boolean handleDown(int x, int y) {
    this.worldMap.handlePointer(x, y);
    return true;
  }

  private boolean handleRelease(int x, int y) {
    this.mapView.handleClick(x, y);
    return true;
  }

  /**
   * Cached scene data keyed by map id, held in sceneRecords.
   */
  public static final class SceneRecord {
    public String name;
    public byte[] data;
  }

    /**
     * Returns the channel link for platforms 1, 4 and 5, and an empty string for every other
     * platform.
     */
    private static String getChannelUrl() {
        StringBuffer buffer = new StringBuffer();
        switch (platformCode) {
            case 1: {
                buffer.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                break;
            }
            case 4: {
                buffer.append("http://zt.d.cn/a091111_netgame_forum_promotion/index.pih?fid=7330&cid=359");
                break;
            }
            case 5: {
                buffer.append("http://9Game.CN/Url.Aspx?Id=950&Type=Go");
                break;
            }
            default:
                break;
        }

        return buffer.toString();
    }

    /**
     * Called each repaint. It clears the screen to black and draws the current state; states with
     * no case, such as 100, show only black.
     */
    public final void renderContent(Graphics graphics) {
        // The counter resets to 0 once it has reached Integer.MAX_VALUE, so modulo-based
        // animations never see a negative count.
        if (GameScreen.frameCount++ >= Integer.MAX_VALUE) {
            GameScreen.frameCount = 0;
        }
        // Switches to full screen whenever the canvas is shorter than the expected height, for
        // example after a form was shown.
        if (getHeight() < screenHeight) {
            setFullScreenMode(true);//全屏
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        switch (gameState) {
            case 0: {
                paintIntro(graphics);
                return;
            }
            case 1: {
                this.paintLoading(graphics);
                return;
            }
            case 2: {
                this.drawTitleScreen(graphics);
                return;
            }
            case 3: {
                this.paintBoot(graphics);
                return;
            }
            case 4: {
                this.drawGameScreen(graphics);
                return;
            }
            case 6: {
                // The world map state keeps the hero and actors updating under the list, and
                // creates the map data first if it is missing.
                if (this.worldMap != null) {
                    if (screen == null) {
                        this.showWorldMap();   // the world page, until a map is picked
                    }
                    PacketHandler.getHero().tick();
                    ActorManager.update();
                    return;
                }
                this.createWorldMap();
                return;
            }
            case 7: {
                // Without a map view nothing more is drawn this frame.
                if (mapView != null) {
                    mapView.render(graphics);
                    PacketHandler.getHero().tick();
                    ActorManager.update();// 更新一次 actormgr
                    return;
                }
                break;
            }
            case 9:
            case 10: {
                // Exit and link pages. Platforms 0, 6, 7, 8 and 9 leave immediately; the others
                // show up to three lines, two for page 10 and three for page 9.
                int lineIndex = 0;

                int lineCount = 2;
                String[] tmps = {"", "", ""};

                switch (platformCode) {
                    case 0:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        this.exitGame();
                        break;
                    case 1:
                        tmps[0] = GameUtil.strings[175];
                        tmps[1] = GameUtil.strings[176];
                        tmps[2] = GameUtil.strings[177];
                        break;
                    case 3:
                        tmps[0] = GameUtil.strings[175];
                        tmps[1] = GameUtil.strings[176];
                        tmps[2] = GameUtil.strings[178];
                        break;
                    case 4:
                        tmps[0] = GameUtil.strings[179];
                        tmps[1] = GameUtil.strings[180];
                        tmps[2] = "";
                        break;
                    case 5:
                        tmps[0] = GameUtil.strings[179];
                        tmps[1] = GameUtil.strings[181];
                        tmps[2] = "";
                }
                int textTop;
                if (platformCode == 1) {
                    if (iconImages[12] == null) {
                        iconImages[12] = GameUtil.loadImage("/logo/logo12.png");
                    }
                    if (iconImages[13] == null) {
                        iconImages[13] = GameUtil.loadImage("/logo/logo13.png");
                    }
                    graphics.drawImage(iconImages[12], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.drawImage(iconImages[13], screenWidth >> 1, screenHeight - (lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(0xffffff);
                graphics.drawString(GameUtil.strings[53], charWidth, screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                if (gameState == 10) {
                    graphics.drawString(GameUtil.strings[125], screenWidth - charWidth * 3, screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                } else if (gameState == 9) {
                    graphics.drawString(GameUtil.strings[3], screenWidth - charWidth * 3, screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
                // Centres three text lines in the height left above a two-line footer.
                textTop = (screenHeight - (lineHeight << 1) - lineHeight * 3) >> 1;
                if (gameState == 10) {
                    lineCount = 2;
                } else if (gameState == 9) {
                    lineCount = 3;
                }
                while (lineIndex < lineCount) {
                    graphics.drawString(tmps[lineIndex], screenWidth >> 1, textTop + lineIndex * lineHeight, Graphics.TOP | Graphics.HCENTER);
                    ++lineIndex;
                }

                // The right soft key or fire opens the channel link on platform 1 and queues
                // request 25 elsewhere. The left soft key returns to the title from page 10 and
                // exits from page 9.
                if (this.isActionPressed(GameScreen.SOFT_RIGHT) || isActionPressed(GameScreen.ACTION_FIRE)) {
                    if (platformCode == 1) {
                        this.openUrl(getChannelUrl(), true);
                        return;
                    }
                    CommandQueue.push(new PassportRequest((byte) 25));
                    return;
                }
                if (isActionPressed(GameScreen.SOFT_LEFT)) {
                    if (gameState == 10) {
                        gameState = 2;
                        return;
                    }
                    if (gameState == 9) {
                        exitGame();
                    }
                }

                return;
            }
            case 11: {
                drawRoleSelect(graphics);
                return;
            }
            case 12: {
                this.paintLoadFinish(graphics);
                return;
            }
            case 13: {
                this.paintGame(graphics);
                return;
            }
            case 14: {
                this.paintCredits(graphics);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Counts frames while isReady() is false, showing a timeout message and pausing after 900
     * frames on platform 7 and 300 elsewhere. A ready frame clears the count.
     */
    private void checkIdleTimeout() {
        if (this.isReady()) {
            GameScreen.waitFrames = 0;
            return;
        }
        if (platformCode == 7) {
            GameScreen.waitFrames += 1;
            if (GameScreen.waitFrames >= 900) {
                this.setPaused(true);
                if (gameState == 4) {
                    this.showMessage(GameUtil.strings[167]);
                } else {
                    this.showMessage(GameUtil.strings[168]);
                }
            }
            return;
        }
        GameScreen.waitFrames += 1;
        if (GameScreen.waitFrames >= 300) {
            this.setPaused(true);
            if (gameState == 4) {
                this.showMessage(GameUtil.strings[167]);
            } else {
                this.showMessage(GameUtil.strings[168]);
            }
        }
    }

    /**
     * Drawn over each frame: the loading box while waiting, the top scrolling log, the bottom
     * message, and the banner. Then it runs queued commands, checks for a closed socket and counts
     * idle frames.
     */
    public final void renderOverlay(Graphics g) {
        if (!this.isReady()) {
            if (loadingIcon == null) {
                loadingIcon = GameUtil.loadImage("/ui/load.png");
            }
            // Centres a box 40 pixels wider and taller than the icon, drawn semi-transparent with
            // a border and a separator line under the icon.
            GameUtil.fillRect(g, screenWidth - loadingIcon.getWidth() - 40 >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 15, loadingIcon.getWidth() + 40, loadingIcon.getHeight() + 40, -1432905833);
            Painter.drawBorder(g, screenWidth - loadingIcon.getWidth() - 40 >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 15, loadingIcon.getWidth() + 40, loadingIcon.getHeight() + 40, 2);
            Painter.drawSeparator(g, screenWidth - loadingIcon.getWidth() >> 1, screenHeight >> 1, loadingIcon.getWidth());
            g.drawImage(loadingIcon, screenWidth >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            scrollOffsetY = 0;
            scrollOffsetX = 0;
        }
        int barHeight = font.getHeight() + 4;
        if (mainLog.size() > 0) {
            // Each log pair holds its level text first, which selects the colour, and the message
            // second.
            byte colorIndex = (byte) Integer.parseInt(mainLog.elementAt(0).toString());
            String text = mainLog.elementAt(1).toString();
            if (text != null) {
                int textWidth = font.stringWidth(text);
                topScrollX = (short) (topScrollX + 5);
                int barTop;
                // The bar sits at the top while a form is open, and otherwise at barY below the
                // head info.
                barTop = ((super.screen != null) && (super.screen.isOpen())) ? 0 : barY;

                g.setColor(0);
                g.fillRect(0, barTop, screenWidth, barHeight);

                g.setColor(this.colorPalette[colorIndex]);
                g.drawString(text, screenWidth - topScrollX, barTop + ((barHeight - lineHeight) / 2), Graphics.TOP | Graphics.LEFT);
                Painter.drawBorder(g, 0, barTop, screenWidth, barHeight, 1);
                // A lap ends once the text has left on the left: screenWidth - topScrollX +
                // textWidth <= 0. At width 240 and text width 100 that takes 340 / 5 = 68 frames.
                if (screenWidth - topScrollX + textWidth <= 0) {
                    this.topScrollLaps = (byte) (this.topScrollLaps + 1);
                    topScrollX = 0;
                }
                if (((colorIndex == 0) && (this.topScrollLaps >= 2)) || ((colorIndex == 1) && (this.topScrollLaps >= 1))) {
                    mainLog.removeElementAt(0);
                    mainLog.removeElementAt(0);
                    topScrollX = 0;
                    this.topScrollLaps = 0;
                }
            }
        }
        // The bottom message is hidden while the world loads. It is wrapped to the screen width
        // minus 20 and drawn just above ChatManager.bottomY.
        if ((bottomMessages.size() > 0) && (gameState != 3)) {
            int i6 = ChatManager.bottomY;
            int boxWidth = screenWidth - 20;
            byte colorIndex = (byte) Integer.parseInt(bottomMessages.elementAt(0).toString());
            String text = bottomMessages.elementAt(1).toString();
            String[] lines = MarkupNode.wrapText(text, boxWidth, font);
            int boxHeight = lines.length * font.getHeight() + 4;
            int boxTop = i6 - (boxHeight + 2);
            g.setColor(0);
            g.fillRect(10, boxTop, boxWidth, boxHeight + 4);
            g.setColor(this.colorPalette[colorIndex]);
            for (i6 = 0; i6 < lines.length; i6++) {
                g.drawString(lines[i6], screenWidth >> 1, boxTop + 2 + i6 * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            Painter.drawBorder(g, 8, boxTop - 2, boxWidth + 4, boxHeight + 6, 1);
            bottomScrollTicks = (short) (bottomScrollTicks + 1);
            if (!text.equals(GameUtil.strings[182]) && text.equals(GameUtil.strings[183])) {

            }
            // Each bottom message lasts 21 overlay frames before its pair is removed.
            if (bottomScrollTicks > 20) {
                bottomMessages.removeElementAt(0);
                bottomMessages.removeElementAt(0);
                bottomScrollTicks = 0;
            }
        }
        if (bannerMessage != null) {
            int bottom = ChatManager.bottomY;
            int boxWidth = screenWidth - 20;
            String[] lines = MarkupNode.wrapText(bannerMessage, boxWidth, font);
            int boxHeight = lines.length * font.getHeight() + 4;
            int boxTop = bottom - (boxHeight + 2);
            g.setColor(0);
            g.fillRect(10, boxTop, boxWidth, boxHeight + 4);
            g.setColor(this.colorPalette[5]);
            for (int i2 = 0; i2 < lines.length; i2++) {
                g.drawString(lines[i2], screenWidth >> 1, boxTop + 2 + i2 * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            Painter.drawBorder(g, 8, boxTop - 2, boxWidth + 4, boxHeight + 6, 1);
            bannerTicks = (short) (bannerTicks + 1);
            if (bannerTicks > 10) {
                bannerMessage = null;
                bannerTicks = 0;
            }
        }
        // Queued commands run here once per overlay frame, on the paint path.
        CommandQueue.process();
        // A socket that was closed by the other side returns to the title and reports the loss.
        if ((PacketHandler.client != null) && (PacketHandler.client.isClosed())) {
            this.handleSceneChange((byte) 0);
            this.showMessage(GameUtil.strings[166]);
        }
        this.checkIdleTimeout();
    }

    /**
     * Schedules gameTask every timerPeriod ms with no initial delay. A TimerTask can be scheduled
     * only once, so a second call throws IllegalStateException.
     */
    public final synchronized void startTimer() {
        Timer timer = new Timer();
        timer.schedule(gameTask, 0L, timerPeriod);
    }

    /**
     * Cancels the tick before asking the MIDlet to exit, so no tick runs during teardown.
     */
    public final void exitGame() {
        gameTask.cancel();
        ((MainMidlet) super.midlet).exitMIDlet();
    }

    /**
     * 游戏前logo
     */
    private void paintIntro(Graphics graphics) {

        // Plays the logo animation by frame number: 0-3 title, 4-9 still, 10-20 a three-frame
        // flicker chosen by introFrame % 3, 21-31 final icons. Icons sit at offsets 34, 86 and 138
        // inside a centred 176-pixel strip.
        int left = (screenWidth - 176) >> 1;
        if (platformCode == 3) {
            switch (introFrame) {
                case 1: {
                    introFrame++;
                }
            }
        } else if (introFrame < 4) {
            graphics.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[2], screenWidth >> 1, (screenHeight / 6) * 5, Graphics.VCENTER | Graphics.HCENTER);
            this.introFrame++;
        } else if (introFrame >= 4 && introFrame < 10) {
            graphics.drawImage(iconImages[7], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[2], left + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[0], left + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[1], left + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            this.introFrame++;
        } else if (introFrame >= 10 && introFrame <= 20) {
            graphics.drawImage(iconImages[7], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if (introFrame % 3 == 0) {
                graphics.drawImage(iconImages[5], left + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[5], left + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[5], left + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else if (introFrame % 3 == 1) {
                graphics.drawImage(iconImages[8], left + 34 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[9], left + 86 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[8], left + 138 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else if (introFrame % 3 == 2) {
                graphics.drawImage(iconImages[9], left + 34 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[8], left + 86 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[9], left + 138 + 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            introFrame ++;
        } else if (introFrame >= 21 && introFrame <= 31) {
            graphics.drawImage(iconImages[7], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[3], left + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[2], left + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(iconImages[4], left + 139, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            introFrame += 1;
        }
        // From frame 32, platform 1 waits on the title with a blinking hint, visible while
        // frameCount % 10 > 1, until a key is pressed. Other platforms go straight to loading.
        if (introFrame >= 32) {
            if (this.menuImages[18] == null) {
                this.menuImages[18] = GameUtil.loadImage("/menu/18.png");
            }
            if (platformCode == 1) {
                if (this.menuImages[17] == null)
                    this.menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
                if (this.menuImages[17] != null)
                    graphics.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                if (this.menuImages[18] != null)
                    graphics.drawImage(this.menuImages[18], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
                if (GameScreen.frameCount % 10 > 1) {
                    String hint = "按任意键继续";
                    graphics.setColor(65535);
                    graphics.drawString(hint, (screenWidth - font.stringWidth(hint)) / 2, screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.hasKeyInput()) {
                    introFrame = 0;
                    changeState((byte) 1);
                    System.gc();
                }
            } else {
                introFrame = 0;
                this.menuImages[17] = GameUtil.loadImage("/menu/17.png");
                changeState((byte) 1);
                System.gc();
            }
            return;
        }
    }

    /**
     * Startup loader: each frame runs the action for the current step, draws the bar, and advances
     * one step. Step 50 switches to the title.
     */
    private void paintLoading(Graphics g) {
        if (this.menuImages[17] != null) {
            g.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (this.menuImages[18] != null) {
            g.drawImage(this.menuImages[18], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
        }
        String middleLine = null;
        switch (loadProgress) {
            // Step 1 creates the hero and step 2 the map, both through PacketHandler slots, before
            // any pack that needs them is loaded.
            case 1: {
                PacketHandler.setSlot(new Hero(), (byte) 1);
                break;
            }
            case 5: {
                ResourceTables.reset();
                break;
            }
            case 13: {
                Painter.loadUiPack("xfui", (byte) 1);
                break;
            }
            case 14: {
                ResourceTables.loadPak("role0_0", false, true);
                break;
            }
            case 15: {
                ResourceTables.loadPak("role0_1", false, true);
                break;
            }
            case 16: {
                ResourceTables.loadPak("role0_2", true, true);
                break;
            }
            case 28: {
                ResourceTables.loadPak(null, true, true);
                break;
            }
            case 32: {
                ResourceTables.loadPak("role2_0", false, this.hasPhone);
                break;
            }
            case 33: {
                ResourceTables.loadPak("role2_1", false, this.hasPhone);
                break;
            }
            case 34: {
                ResourceTables.loadPak("role2_2", false, this.hasPhone);
                break;
            }
            case 35: {
                ResourceTables.loadPak("role2_3", false, this.hasPhone);
                break;
            }
            case 36: {
                ResourceTables.loadPak("role2_4", true, this.hasPhone);
                break;
            }
            case 38: {
                ResourceTables.loadPak(null, true, true);
                break;
            }
            case 39: {
                ResourceTables.loadPak("role4_0", true, false);
                break;
            }
            case 42: {
                ResourceTables.loadPak("role5_0", false, true);
                break;
            }
            case 43: {
                ResourceTables.loadPak("role5_1", true, true);
                ResourceTables.loadPak("role6_0", true, false);
                ResourceTables.loadPak("role7_0", true, false);
                ResourceTables.loadPak("role8_0", true, false);
                ResourceTables.loadPak("role9_0", true, false);
                ResourceTables.loadPak(null, true, true);
                break;
            }
            case 2: {
                PacketHandler.setSlot(new GameMap(screenWidth, screenHeight), (byte) 2);
                break;
            }
            case 3: {
                // the sprite tables: the role list (scene 11) draws the roles before the world loads
                ResourceTables.loadAll();
                break;
            }
            case 44: {
                Painter.loadUiPack("xfui", (byte) 0);
                Painter.shadeImage = GameUtil.loadImage("/ui/shade.png");
                break;
            }
            case 45: {
                loadSettings();
                break;
            }
            case 46: {
                this.loadUserData();
                break;
            }
            // Step 48 reloads every menu image, choosing the platform's title picture for slot 17.
            case 48: {
                BagManager.clearTasks();
                for (int index = 0; index < this.menuImages.length; ++index) {
                    if (index == 17) {
                        if (platformCode == 1) {
                            this.menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
                            continue;
                        }
                        this.menuImages[17] = GameUtil.loadImage("/menu/17.png");
                        continue;
                    }
                    this.menuImages[index] = GameUtil.loadImage(new StringBuffer().append("/menu/").append(index).append(".png").toString());
                }
            }
        }
        drawProgressBar(g, screenHeight * 5 / 6, loadProgress * 2, 100, new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 2).append("%").toString());
        // changeState(2) resets loadProgress to 0, and the increment below makes it 1, so the
        // title loader starts at its first image step.
        if (loadProgress >= 50) {
            this.changeState((byte) 2);
        }
        ++loadProgress;
        // Platforms other than 1 also draw three tip lines spaced 22 pixels apart above the bar,
        // and the version.
        if (platformCode != 1) {
            Painter.drawShadowText(g, GameUtil.strings[184], screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1) - 22, 0, 16776960, Graphics.TOP | Graphics.HCENTER);
            middleLine = GameUtil.strings[185];
            Painter.drawShadowText(g, middleLine, screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1), 0, 16776960, Graphics.TOP | Graphics.HCENTER);
            Painter.drawShadowText(g, GameUtil.strings[186], screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1) + 22, 0, 16776960, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawVersion(g);
        }
    }

    /**
     * Builds a stage list with one Stage per string in mapData[index], notes the start time and
     * triggers entry 0 at pageIndex. An index outside mapData throws.
     */
    public final void loadPages(int index) {
        this.currentPage = new StageController((byte) this.mapData[index].length, false);
        int j;
        for (j = 0; j < this.currentPage.entries.length; ++j) {
            this.currentPage.entries[j] = null;
        }
        for (j = 0; j < this.mapData[index].length; ++j) {
            this.currentPage.entries[j] = new Stage(this.mapData[index][j]);
        }
        this.currentPage.startTime = System.currentTimeMillis();
        this.currentPage.triggerEntry(0, GameCanvas.pageIndex);
    }

    private void clearMenuImages() {
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = null;
        }
    }

    /**
     * Draws a bar two thirds of the screen wide, centred, with its label one line above. At width
     * 240 it is 160 wide starting at x 40. Nothing is drawn when current exceeds total or total is
     * 0.
     */
    public static void drawProgressBar(Graphics g, int yPos, int current, int total, String label) {
        if (current > total) {
            return;
        }
        int barWidth = screenWidth * 2 / 3;
        int barX = screenWidth - barWidth >> 1;
        if (total == 0) {
            return;
        }
        Painter.drawProgress(g, barX, yPos, barWidth, current, total, (byte) 0);
        g.setColor(0xffffff);
        if (label != null) {
            g.drawString(label, screenWidth >> 1, yPos - lineHeight - 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * World loader capped at 50 steps. Steps 11 and 30 hold until the map reports loaded and scene
     * ready, so the steps after them wait for the server data.
     */
    private void paintBoot(Graphics g) {
        if (++loadProgress >= 50) {
            loadProgress = 50;
        }
        switch (loadProgress) {
            case 48: {
                if (this.cacheInstance == null) {
                    this.cacheInstance = new Cache();
                }
                System.gc();
                break;
            }
            case 3: {
                ResourceTables.loadCache();
                break;
            }
            case 8: {
                ChatManager.init(this);
                break;
            }
            // The two menu forms are parsed only once; an XML error is printed and leaves the
            // forms partly loaded.
            case 10: {
                if (activeForm == null) {
                    activeForm = new Form2(this, this);
                    mainLayoutLeft = new Form2(this, this);

                    try {
                        if (platformCode == 1) {
                            activeForm.load(GameCanvas.openEncryptedResource("/xml/mainMenu_zw_r.xml"), "form");
                        } else if (platformCode == 6) {
                            activeForm.load(GameCanvas.openEncryptedResource("/xml/mainMenu_r_qq.xml"), "form");
                        } else {
                            activeForm.load(GameCanvas.openEncryptedResource("/xml/mainMenu_r.xml"), "form");
                        }
                        mainLayoutLeft.load(GameCanvas.openEncryptedResource("/xml/mainMenu_l.xml"), "form");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 15: {
                PacketHandler.getMap().loadStep(1);
                break;
            }
            case 20: {
                PacketHandler.getMap().loadStep(2);
                break;
            }
            case 25: {
                PacketHandler.getMap().loadStep(3);
                break;
            }
            case 46: {
                // The offset is taken just before the scene request so the clock uses the current
                // zone.
                timeOffset = TimeZone.getDefault().getRawOffset();
                this.sendPacket(0x2000002, null);
            }
        }
        if (loadProgress >= 11 && !PacketHandler.getMap().loaded) {
            loadProgress = 11;
        }
        if (loadProgress > 30 && !PacketHandler.getMap().sceneReady) {
            loadProgress = 30;
        }
        drawProgressBar(g, screenHeight * 5 / 6, loadProgress * 2, 100, new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 2).append("%").toString());
        if (loadProgress >= 50) {
            this.changeState((byte) 4);
        }
    }

    /**
     * Offline opening-scene loader. Step 16 loads the intro scene, step 40 creates the cache, and
     * step 50 starts stage list 0 and switches to state 13.
     */
    private void paintLoadFinish(Graphics g) {
        ++loadProgress;
        if (loadProgress >= 50) {
            loadProgress = 50;
        }
        switch (loadProgress) {
            case 16: {
                GameCanvas.loadIntroScene();
                break;
            }
            case 40: {
                if (this.cacheInstance != null) break;
                this.cacheInstance = new Cache();
                break;
            }
            default:
                break;
        }
        drawProgressBar(g, screenHeight * 5 / 6, loadProgress * 2, 100, new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 2).append("%").toString());
        if (loadProgress >= 50) {
            // Progress resets only when every map part has loaded.
            if (PacketHandler.getMap().allLoaded) {
                loadProgress = 0;
            }
            StageController.stage = 0;
            GameCanvas.pageIndex = 0;
            this.loadPages(StageController.stage);
            this.changeState((byte) 13);
        }
    }

    /**
     * Places the hero at 410,400 and loads a fixed scene, its visible tiles, images and extra data
     * from resources, then marks the scene ready.
     */
    private static void loadIntroScene() {
        PacketHandler.getHero().x = PacketHandler.getHero().anchorX = 410;
        PacketHandler.getHero().y = PacketHandler.getHero().anchorY = 400;
        PacketHandler.getMap().loadScene("/gif/xumijie.scene", null);
        PacketHandler.getMap().loadVisibleTiles("/gif/xumijie.pic", null);
        PacketHandler.getMap().loadImages();
        PacketHandler.getMap().loadSceneExtra("/gif/xumijie/1.dat", null);
        PacketHandler.getMap().sceneReady = true;
    }

    /**
     * Draws the offline scene, its label, the stage list and the overlay, then reads keys.
     */
    private void paintGame(Graphics g) {
        ActorManager.update();
        PacketHandler.getMap().renderBase(g);
        g.setColor(0xffffff);
        Painter.drawShadowText(g, GameUtil.strings[188], screenWidth, screenHeight, 65535, 0, Graphics.BOTTOM | Graphics.RIGHT);
        this.currentPage.render(g);
        Overlay.paint(g);
        this.handleGameKeys();
    }

    /**
     * Shows credits one line at a time for 10 frames each; even-indexed lines are prefixed with
     * the hero's name.
     */
    private void paintCredits(Graphics g) {
        StringBuffer buffer = new StringBuffer();
        String[] lines;
        if (this.creditIndex % 2 == 0) {
            buffer.append(PacketHandler.getHero().userName).append(this.creditLines[this.creditIndex]);
            lines = MarkupNode.wrapText(buffer.toString(), screenWidth - 5, font);
        } else {
            lines = MarkupNode.wrapText(this.creditLines[this.creditIndex], screenWidth - 5, font);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        Painter.drawBorder(g, 0, 0, screenWidth, screenHeight, 1);
        for (int line = 0; line < lines.length; ++line) {
            Painter.drawShadowText(g, lines[line], screenWidth >> 1, 5 + line * (font.getHeight() + 1), 255, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
        ++this.creditFrame;
        if (this.creditFrame % 10 == 0) {
            ++this.creditIndex;
        }
        // After the last line, state 4 is set and resetScene then switches to 3. The credits
        // therefore lead into world loading with a cleared scene.
        if (this.creditIndex > this.creditLines.length - 1) {
            this.changeState((byte) 4);
            this.resetScene();
            this.creditIndex = 0;
        }
    }

	/**
	 * Title screen. Sub-state 0 loads one image per step; step 24 (96%) switches to the menu.
	 * Sub-state 1 draws the menu and reads keys only while no form is open.
	 */
	private void drawTitleScreen(Graphics graphics) {
		switch (subState) {
		case 0:
			// load one menu image per frame while showing the progress bar
			switch (loadProgress) {
			case 1:
				menuImages[1] = GameUtil.loadImage("/menu/1.png");
				break;
			case 2:
				menuImages[2] = GameUtil.loadImage("/menu/2.png");
				break;
			case 3:
				menuImages[3] = GameUtil.loadImage("/menu/3.png");
				break;
			case 4:
				menuImages[4] = GameUtil.loadImage("/menu/4.png");
				break;
			case 5:
				menuImages[5] = GameUtil.loadImage("/menu/5.png");
				break;
			case 6:
				menuImages[6] = GameUtil.loadImage("/menu/6.png");
				break;
			case 7:
				menuImages[7] = GameUtil.loadImage("/menu/7.png");
				break;
			case 8:
				menuImages[8] = GameUtil.loadImage("/menu/8.png");
				break;
			case 9:
				menuImages[9] = GameUtil.loadImage("/menu/9.png");
				break;
			case 10:
				menuImages[10] = GameUtil.loadImage("/menu/10.png");
				break;
			case 11:
				menuImages[11] = GameUtil.loadImage("/menu/11.png");
				break;
			case 12:
				menuImages[12] = GameUtil.loadImage("/menu/12.png");
				break;
			case 13:
				menuImages[13] = GameUtil.loadImage("/menu/13.png");
				break;
			case 14:
				menuImages[0] = GameUtil.loadImage("/menu/0.png");
				break;
			case 15:
				if (menuImages[14] == null) {
					menuImages[14] = GameUtil.loadImage("/menu/14.png");
				}
				break;
			case 16:
				menuImages[15] = GameUtil.loadImage("/menu/15.png");
				menuImages[16] = GameUtil.loadImage("/menu/16.png");
				if (platformCode == 1) {
					menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
				} else {
					menuImages[17] = GameUtil.loadImage("/menu/17.png");
				}
				menuImages[18] = GameUtil.loadImage("/menu/18.png");
				break;
			case 24:
				if (platformCode == 1) {
					if (iconImages[12] == null) {
						iconImages[12] = GameUtil.loadImage("/logo/logo12.png");
					}
					if (iconImages[13] == null) {
						iconImages[13] = GameUtil.loadImage("/logo/logo13.png");
					}
				}
				subState = 1;
				break;
			default:
				break;
			}
			drawProgressBar(graphics, screenHeight * 5 / 6, loadProgress * 4, 100,
					new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 4).append("%").toString());
			loadProgress++;
			break;
		case 1:
			graphics.drawImage(menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(menuImages[18], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			if (screen == null) {
				graphics.drawImage(menuImages[7], screenWidth >> 1, screenHeight - 48, Graphics.VCENTER | Graphics.HCENTER);
				// Highlight frames 0 to 5 cycle with frameCount, each nudged by its shakeOffsets
				// pair.
				graphics.drawImage(menuImages[frameCount % 6], (screenWidth >> 1) + shakeOffsets[frameCount % 6][0],
						screenHeight - 48 + shakeOffsets[frameCount % 6][1], Graphics.VCENTER | Graphics.HCENTER);
				if (platformCode == 1) {
					graphics.drawImage(menuImages[menuIdsB[menuIndex]], screenWidth >> 1, screenHeight - 48, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					graphics.drawImage(menuImages[menuIdsA[menuIndex]], screenWidth >> 1, screenHeight - 48, Graphics.VCENTER | Graphics.HCENTER);
				}
				// Arrows sit 50 pixels either side of centre and jitter by one pixel on alternate
				// frames. The right one is the same image mirrored, transform 2.
				graphics.drawImage(menuImages[6], (screenWidth >> 1) - 50 - frameCount % 2, screenHeight - 48, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawRegion(menuImages[6], 0, 0, 15, 17, 2, (screenWidth >> 1) + 50 + frameCount % 2,
						screenHeight - 48, Graphics.VCENTER | Graphics.HCENTER);
				handleKeys();
			}
			break;
		default:
			break;
		}
		if (platformCode != 1) {
			drawVersion(graphics);
		}
	}

	/**
	 * Draws the version label centred at the top in white.
	 */
	private static void drawVersion(Graphics g) {
		g.setColor(16777215);
		g.drawString("version:" + version + buildSuffix, screenWidth >> 1, 5,
				Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * Bottom 90 pixels: a tap in the centre 100-pixel band runs the shown action, and taps to the
	 * left or right of it move the selection with wraparound.
	 */
	private void handleTouch(int x, int y) {
		if (x >= (screenWidth >> 1) - 50
				&& x <= (screenWidth >> 1) + 50 && y >= screenHeight - 90
				&& y < screenHeight) {

			if (platformCode == 1) {
				runMenuAction(menuIdsB[menuIndex]);
			} else {
				runMenuAction(menuIdsA[menuIndex]);
			}
		} else if (x < (screenWidth >> 1) - 50 && y >= screenHeight - 90) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (menuCount - 1);
			}
		} else if (x > (screenWidth >> 1) + 50 && y >= screenHeight - 90) {
			menuIndex++;
			if (menuIndex > (byte) (menuCount - 1)) {
				menuIndex = 0;
			}

		}
	}

	/**
	 * One action per press: the keys are reset after handling, so a held key does not repeat.
	 * Nothing is read while suspended.
	 */
	private void handleKeys() {
		if (isSuspended()) {
			return;
		}

		if (isActionPressed(ACTION_FIRE) || isActionPressed(SOFT_RIGHT)) {
			if (platformCode == 1) {
				runMenuAction(menuIdsB[menuIndex]);
			} else {
				runMenuAction(menuIdsA[menuIndex]);
			}
		} else if (isActionPressed(ACTION_RIGHT)) {
			menuIndex++;
			if (menuIndex > (byte) (menuCount - 1)) {
				menuIndex = 0;
			}
		} else if (isActionPressed(ACTION_LEFT)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (menuCount - 1);
			}
		}

		resetKeys();
	}

	/**
	 * Opens charging by platform. Platform 0 builds a passport UI request carrying user, channel,
	 * subgame and channel id, with its page chosen by channel id. Platform 1 queues request 12,
	 * preceded by request 10 when there is no session. Other platforms do nothing.
	 */
	private void openChargePage() {
		switch (platformCode) {
		case 0: {
			PassportRequest p = new PassportRequest((byte) 7);
			String dl;
			if ("djfc".equals(channelId)) {
				dl = "dlcharge.xml";
			} else {
				dl = "charge.xml";
			}
			p.setUrl("http://203.0.113.10/passport/ui?" + "ui=" + dl
					+ "&passport=" + userName + "&game=" + channel
					+ "&subgame=" + subgameId + "&chanId=" + channelId);
			CommandQueue.push(p);
			break;
		}
		case 1: {
			// On platform 1 a charge flag of 1 means charging is not offered.
			if (chargeFlag == 1) {
				showMessage(GameUtil.strings[164]);
				return;
			}
			PassportRequest p;
			if (hasSession) {
				p = new PassportRequest((byte) 12);
			} else {
				p = new PassportRequest((byte) 10, (byte) 12);
			}
			CommandQueue.push(p);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Maps menu action ids to screens: 8 request 27, 9 logon, 10 register, 11 network settings, 12
	 * charge, 13 page 10, 14 help, 15 about, 16 exit.
	 */
	private void runMenuAction(byte action) {
		switch (action) {
		case 8:
			if (platformCode == 1) {
				if (hasSession) {
					CommandQueue.push(new PassportRequest((byte) 27));
				} else {
					CommandQueue.push(new PassportRequest((byte) 10, (byte) 27));
				}
			} else {
				CommandQueue.push(new PassportRequest((byte) 27));
			}
			break;
		case 9:
			if (platformCode == 6) {
				loadXmlScreen("/xml/setCm.xml");
			} else {
				showLogon();
			}
			break;
		case 10:
			loadXmlScreen("/xml/reg.xml");
			fillRegisterForm();
			break;
		case 11:
			loadXmlScreen("/xml/net_Set.xml");
			break;
		case 12:
			openChargePage();
			break;
		case 13:
			changeState((byte) 10);
			break;
		case 14:
			loadXmlScreen("/xml/help.xml");
			break;
		case 15:
			if (platformCode == 1) {
				loadXmlScreen("/xml/about_zw.xml");
			} else {
				loadXmlScreen("/xml/about.xml");
			}
			break;
		case 16:
			if (platformCode == 1) {
				loadXmlScreen("/xml/isExit.xml");
			} else {
				changeState((byte) 9);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Queues request 7 in mode 0 for the bind page.
	 */
	private static void openBindPage() {
		String url = "http://203.0.113.20:8080/passport/ui?ui=bind.xml";

		PassportRequest p;
		(p = new PassportRequest((byte) 7)).mode = 0;
		p.setUrl(url);
		CommandQueue.push(p);
	}

	/**
	 * In-game frame. Sub-state 0 updates the hero, actors and overlay, and draws the world only
	 * when no form covers it. Sub-state 1 draws the map behind a centred waiting box for at most
	 * 600 frames.
	 */
	private void drawGameScreen(Graphics graphics) {
		switch (subState) {
		case 0:
			onCommand((byte) -1);
			ActorManager.update();
			PacketHandler.getHero().tick();
			Overlay.update();
			if (screen != null && screen.isOpen()) {
				break;
			}
			PacketHandler.getMap().draw(graphics);
			Overlay.drawGround(graphics);
			ActorManager.draw(graphics);
			drawHud(graphics);
			PacketHandler.getHero().drawHud(graphics);
			Overlay.drawOver(graphics);
			drawCounters(graphics);
			break;
		case 1:
			if (frameCount >= 600) {
				setSubState((byte) 0);
			}
			PacketHandler.getMap().draw(graphics);
			Overlay.drawGround(graphics);
			drawHud(graphics);
			graphics.setColor(0);
			graphics.fillRect((screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30);
			Painter.drawFrame(graphics, (screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30, 3);
			graphics.setColor(16777215);
			graphics.drawString(GameUtil.getString(4), screenWidth >> 1,
					((screenHeight - 30) >> 1) - 15 + ((30 - lineHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
		if (screen == null) {
			needsRedraw = true;
		}
		if (showTip) {
			Painter.drawOutlinedText(graphics, GameUtil.keyNames[refreshMode], screenWidth >> 1, screenHeight / 4,
					16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
			tipTimer++;
			if (tipTimer > 20) {
				showTip = false;
			}
		}
	}

	/**
	 * Draws the head info for the hero and for the focused unit, the minimap name and coordinates,
	 * hero tags and progress, and the reminder preview when reminders are enabled.
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		ActorManager.drawLabels(graphics);
		drawHeadInfo(graphics, PacketHandler.getHero(), 5, 5, 20);
		PacketHandler.getHero().drawTeamNames(graphics);
		// Team and role values of 100 on the focus mean there is nothing to show for it.
		if (ActorManager.focus.team != 100 && ActorManager.focus.role != 100) {
			drawHeadInfo(graphics, ActorManager.focus, 70, 5, 20);
			String title;
			if ((title = ActorManager.focus.title) != null) {
				Painter.drawOutlinedText(graphics, title, 95, 40, 0, 120019, Graphics.TOP | Graphics.HCENTER);
			}
		}
		String mapName = PacketHandler.getMap().mapInfo.name;
		String position = "(" + PacketHandler.getHero().sceneCol + "," + PacketHandler.getHero().sceneRow + ")";
		int nameOffset = (GameMap.miniMapWidth - font.stringWidth(mapName)) / 2;
		// scroll the map name when it does not fit the box
		if (nameScrolling) {
			nameScrollX -= 4;
			if (nameScrollX < PacketHandler.getMap().miniMapX) {
				nameScrollOffset += 4;
			}
			if (nameScrollOffset > font.stringWidth(mapName)) {
				nameScrollX = screenWidth;
				nameScrollOffset = 0;
			}
		} else {
			nameScrollX = PacketHandler.getMap().miniMapX + nameOffset;
		}
		// The clip keeps the scrolling name inside the 19-pixel band over the minimap; the full
		// clip is restored before the coordinates are drawn 17 pixels lower.
		graphics.setClip(PacketHandler.getMap().miniMapX, PacketHandler.getMap().miniMapY, GameMap.miniMapWidth, 19);
		Painter.drawOutlinedText(graphics, mapName, nameScrollX, PacketHandler.getMap().miniMapY, 0, 16776960, Graphics.TOP | Graphics.LEFT);
		int positionOffset = (GameMap.miniMapWidth - font.stringWidth(position)) / 2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Painter.drawOutlinedText(graphics, position, PacketHandler.getMap().miniMapX + positionOffset,
				PacketHandler.getMap().miniMapY + 17, 0, 16777215, Graphics.TOP | Graphics.LEFT);
		PacketHandler.getHero().drawNameTag(graphics);
		PacketHandler.getHero().drawActionProgress(graphics);
		if (flags[7] == 0) {
			drawPreview(graphics);
		}
	}

	/**
	 * Soft keys in the offline scene: the left key opens the main menu through onCommand(1), the
	 * right key is only consumed.
	 */
	private void handleGameKeys() {
		if (!isIdle()) {
			return;
		}
		if (screen == null) {
			if (isActionPressed(SOFT_LEFT)) {
				resetKeys();
				onCommand((byte) 1);
				return;
			}
			if (isActionPressed(SOFT_RIGHT)) {
				resetKeys();
				return;
			}
			isActionPressed(KEY_STAR);
		}
	}

	/**
	 * Opens a menu from a key or a direct code: -1 means keys only, 1 is the main form and 0 the
	 * left form. The star key starts an action or opens chat settings, and the hash key opens
	 * reminders. Nothing happens while busy or when a form is open.
	 */
	public final void onCommand(byte command) {
		if (!isIdle())
			return;
		if (screen == null) {
			if (isActionPressed(SOFT_LEFT) || command == 1) {

				activeForm.setParent((Form2) null);
				handle(activeForm);
				setPaused(true);
				resetKeys();
				GroupNode g = null;
				MarkupNode n = null;
				// Updates the captions of menu entries that reflect hero state: team mode on the
				// settings page and riding on the ride page.
				if ((g = findScreen("set")) != null && (n = g.findByName("p")) != null) {
					if (PacketHandler.getHero().teamMode) {
						n.setCaption(GameUtil.strings[359]);
					} else {
						n.setCaption(GameUtil.strings[360]);
					}
				}
				resetKeys();
				return;
			} else if (isActionPressed(SOFT_RIGHT) || command == 0) {

				mainLayoutLeft.setParent((Form2) null);
				handle(mainLayoutLeft);
				setPaused(true);
				resetKeys();

				GroupNode g = null;
				MarkupNode n = null;
				if ((g = findScreen("ride")) != null && (n = g.findByName("horse")) != null) {
					if (PacketHandler.getHero().mirrored) {
						n.setCaption(GameUtil.strings[189]);
					} else {
						n.setCaption(GameUtil.strings[305]);
					}
				}
				resetKeys();
				return;
			} else if (isActionPressed(KEY_STAR)) {
				enterStage();
				return;
			} else if (isActionPressed(KEY_HASH)) {
				openItemList();
			}
		}
	}

	/**
	 * Opens the most recent reminder when reminders are enabled. With none, the index is -1 and
	 * handleReminderAction logs a notice instead.
	 */
	public final void openItemList() {
		if (flags[7] == 0) {
			handleReminderAction((byte) 0, (byte) (reminders.size() - 1));
		}
	}

	/**
	 * A focused target with a gather time starts gather action 12 lasting gatherTime seconds, 5
	 * giving 5000 ms. Otherwise the chat settings form opens.
	 */
	public final void enterStage() {
		if (ActorManager.focus != null
				&& ActorManager.focus.gatherTime != 0) {
			PacketHandler.getHero().actionDuration = ActorManager.focus.gatherTime * 1000;
			PacketHandler.getHero().setAction((byte) 12);
			PacketHandler.getHero().actionType = 3;
		} else {
			applySettings();
		}
	}

	/**
	 * Shows form markup from a stream, ignoring null.
	 */
	public final void displayStream(InputStream in) {
		if (in == null) {
			return;
		}
		showForm(in);
	}

	/**
	 * Loads an encoded XML resource and shows it; a resource that fails to load shows nothing.
	 */
	public final void loadXmlScreen(String path) {
		showForm(openEncryptedResource(path));
	}

	// resources are stored as a 4-byte big-endian length followed by bytes XOR-ed with 0xFF
	public static InputStream openEncryptedResource(String path) {
		// The header bytes 00 00 01 00 give a length of 256. Any failure, including a missing
		// resource, returns null instead of throwing.
		try {
			InputStream in = Painter.openResource(path);
			int len = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16
					| (in.read() & 0xff) << 8 | in.read() & 0xff;

			byte[] data = new byte[len];
			in.read(data);
			for (int i = 0; i < len; i++) {
				data[i] ^= 0xff;
			}
			in.close();
			return new ByteArrayInputStream(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses form markup; a parse error is printed and yields null.
	 */
	public final Form2 parseForm(InputStream in) {
		Form2 s;

		s = new Form2(this, this);

		try {
			s.load(in, "form");

		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

	/**
	 * Nests the new form inside the open screen when there is one, otherwise makes it the top
	 * form. Forms with an up box report back to this canvas.
	 */
	private void showForm(InputStream in) {
		Form2 s;
		if ((s = parseForm(in)) == null) {
			return;
		}
		if (s.hasUpBox) {
			s.listener = this;
		}
		if (getActiveScreen() != null) {
			getActiveScreen().handle(s);
		} else {
			handle(s);
		}
		setPaused(true);
	}

	/**
	 * Changes a form named by "screen" or "screen.item": 0 adds parsed markup, 1 removes the item,
	 * 2 replaces it, 3 opens it as a new form, 4 dismisses the form, and 5 closes and detaches it.
	 * An unknown screen leaves everything as is.
	 */
	public final void updateWidget(byte action, String targetId, String sourceId) {
		Form2 screen = findForm(targetId);
		if (screen == null) {
			return;
		}
		MarkupNode item = findItem(targetId);

		MarkupNode src = null;
		if (sourceId.length() > 0) {
			src = MarkupNode.parseNode(Painter.openStream(sourceId), this, this);
		}
		if (screen != null) {
			if (action == 0) {
				if (src != null) {
					if (item instanceof GroupNode) {
						((GroupNode) item).addChild(src);
					} else {
						screen.addChild(src);
					}
				}
			} else if (action == 1) {
				// The neighbour is found before removal because the focused item may be the one
				// removed.
				MarkupNode next = screen.neighbourItem(screen.focusedItem);
				screen.removeChild(item);
				if (next != null) {
					screen.setFocus(next);
				} else {
					screen.setFocus((MarkupNode) null);
				}
			} else if (action == 2) {
				if (item != null && src != null) {
					MarkupNode focus = screen.focusedItem;

					screen.replaceChild(item.name, src);
					if (!(item instanceof GroupNode)) {
						if (focus == item) {
							screen.setFocus(src);
						}
					} else if (focus != null) {
						MarkupNode c;

						if ((c = screen.findByName(focus.name)) != null) {
							screen.setFocus(c);
						} else {
							screen.setFocus((MarkupNode) null);
						}

					}

				}

			} else if (action == 3) {
				if (src != null && src instanceof Form2) {
					screen.host.handle((Form2) src);
					((Form2) src).handle(screen.overlay);
				}
			} else if (action == 4) {
				screen.dismiss();
			} else if (action == 5) {
				FormHost owner;

				if ((owner = screen.host) != null) {
					owner.handle(null);
				}
				screen.cancel();

				screen.setParent((Form2) null);
			}

			Form2.setActive(true);
		}
	}

	/**
	 * Splits "screen.item" at the first dot; without a dot, or with an unknown screen, it returns
	 * null.
	 */
	private MarkupNode findItem(String target) {
		int sp;
		GroupNode screen;
		if ((sp = target.indexOf('.')) >= 0 && (screen = findScreen(target.substring(0, sp))) != null) {
			return screen.findByName(target.substring(sp + 1));
		}
		return null;
	}

	/**
	 * Looks up only the part before the first dot, so "bag.slot3" finds the "bag" screen.
	 */
	public final Form2 findForm(String target) {
		int sp = target.indexOf('.');
		if (sp >= 0) {
			return findScreen(target.substring(0, sp));
		}
		return findScreen(target);
	}

	/**
	 * Dispatches a form option by the first letter of its first ':' token. r and u send a packet,
	 * leaving input unpaused or paused; n connects; g runs a command; c does nothing.
	 */
	public final void handleOption(String option) {

		new StringBuffer("option : ").append(option).toString();
		StringBuffer buffer = new StringBuffer(option);

		String token;
		if ((token = UiItem.readToken(buffer, ':')).startsWith("r")) {
			applyOption(buffer, false);
			return;
		}

		if (token.startsWith("u")) {
			applyOption(buffer, true);
			return;
		}

		if (token.startsWith("n")) {
			connectServer(buffer);
			return;
		}

		if (token.startsWith("g")) {
			handleCommand(buffer);
			return;
		}

		token.startsWith("c");
	}

	/**
	 * The next token is the packet type in hexadecimal, so "2000002:abc" sends type 33554434 with
	 * payload "abc". Platform 9 turns one fixed option into request 33 instead.
	 */
	private void applyOption(StringBuffer buffer, boolean refresh) {
		int type;
		if (platformCode == 9
				&& buffer.toString().equals("24000011")) {
			CommandQueue.push(new PassportRequest((byte) 33));
			return;
		}

		type = Integer.parseInt(UiItem.readToken(buffer, ':'), 16);

		sendPacket(type, buffer.toString());
		setPaused(refresh);
	}

	/**
	 * Takes "host:port:subgame:token". A manual login saves the whole string and the token for
	 * later quick login. It then connects, through the proxy on platform 6, and sends the subgame,
	 * login and map requests in that order.
	 */
	private void connectServer(StringBuffer d) {
		this.setPaused(false);
		String host = UiItem.readToken(d, ':');
		String port = UiItem.readToken(d, ':');
		String subgame = UiItem.readToken(d, ':');
		String token = UiItem.readToken(d, ':');

		subgameId = subgame;

		if (manualLogin) {
			if (oldPasswords == null) {
				oldPasswords = new String[2];
			}
			oldPasswords[0] = host + ":" + port + ":" + subgame + ":"
					+ token;
			oldPasswords[1] = token;

			GameUtil.saveStrings(new String[] { subgameId },
					subGameKey);
			GameUtil.saveStrings(new String[] {
					oldPasswords[0], oldPasswords[1] }, oldKey);
			manualLogin = false;
		}

		if (platformCode == 6) {
			PacketHandler.connect(MainMidlet.getProxyServer());
		} else {
			PacketHandler.connect("socket://" + host + ":" + port);
		}
		// These sends follow connect, so the socket exists before the login packet is built.
		sendPacket(0x01000011, subgameId);
		sendPacket(0x1000000, null);
		PacketHandler.getMap().requestSave(0x2000030);
		retryCount = 0;
		connected = true;
	}

	/**
	 * Sends a text message on a separate thread so the blocking send and any permission prompt do
	 * not hold up the caller. smsSent turns true only after send returns, and the connection is
	 * closed either way.
	 */
	public final void sendSms(final String number, final String text) {
		smsSent = false;

		Thread t;
		t = new Thread(new Runnable() {
			public MessageConnection connection;
			public TextMessage textMessage;

			public final void run() {
				try {
					connection = (MessageConnection) Connector.open("sms://"
							+ number);
					textMessage = (TextMessage) connection.newMessage("text");
					textMessage.setPayloadText(text);
					connection.send(textMessage);
					smsSent = true;

				} catch (SecurityException e) {
					smsSent = false;
				} catch (InterruptedIOException e) {
					smsSent = false;
				} catch (IOException e) {
					smsSent = false;
				} catch (IllegalArgumentException e) {
					smsSent = false;
				} catch (Exception e) {
					smsSent = false;
				} finally {
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}

			}
		});

		t.start();

	}

	static {
		version = "1.0";

		buildSuffix = ".15";

		channel = "cjsh";

		channelId = "ob";

		distributor = null;
	}

    /**
     * Dispatches a UI command of the form name:arg:arg...
     */
    public final void handleCommand(final StringBuffer args) {
        // Keeps every token for the settings packet, then reads the command name and dispatches on
        // its first letter. Each branch reads its own arguments from the remaining buffer.
        commandArgs = GameUtil.splitTokens(args.toString(), ':');
        final String command = UiItem.readToken(args, ':');
        if (command.length() == 0) {
            return;
        }
        switch (command.charAt(0)) {
            case 'a': {
                if (command.equals("act")) {
                    CommandQueue.push(new PassportRequest((byte)22));
                    activationCode = UiItem.readToken(args, ':');
                    return;
                }

                break;
            }
            case 'b': {
                if (command.equals("back")) {
                    if (PacketHandler.client != null) {
                        PacketHandler.client.close();
                    }

                    changeState((byte)2);
                    return;
                }

                if ("bag".equals(command)) {
                    BagManager.renderBag();
                    return;
                }

                break;
            }
            case 'c': {
                if ("chat".equals(command)) {
                    // In chat mode 6 the chat command opens the chat list form instead of the
                    // input form.
                    if (ChatManager.chatMode == 6) {
                        mainLayoutLeft.handle(mainLayoutLeft.findChildByName("chai"));
                        return;
                    }
                    this.showInputForm((byte)(-1), false);
                    return;
                }

                if (command.equals("chach")) {
                    final String token = UiItem.readToken(args, ':');
                    final byte channel = (byte)Integer.parseInt(token);
                    ChatManager.setChannel(channel);
                    return;
                }

                if ("chats".equals(command)) {
                    return;
                }

                if (command.equals("chatAddBar")) {
                    if (ChatManager.pendingBar) {
                        this.refreshChart();
                        ChatManager.pendingBar = false;
                        return;
                    }
                }

                else {
                    // Adds a reply from the chat bar locally as "sender:text" and sends it as a
                    // private message (type 301989889), ignoring empty text.
                    if (command.equals("chatBar")) {
                        final String sender = UiItem.readToken(args, ':');
                        final String senderId = UiItem.readToken(args, ':');
                        final String text = UiItem.readToken(args, ':');
                        if (text != null && text.length() > 0) {
                            this.lastMessage2 = new StringBuffer().append(sender).append(":").append(text).toString();
                            ChatManager.addMessage((byte)1, 0L, Long.parseLong(senderId), sender, text, true);
                            ChatManager.sendMessage(301989889);
                            this.refreshChart();
                        }

                        return;
                    }

                    // Reads five channel switches, saves them, and sends them to the server in
                    // packet 301989890.
                    if (command.equals("chatset")) {
                        for (int i = 0; i < this.chatSettings.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.chatSettings[i] = Byte.parseByte(token);
                        }

                        GameUtil.saveRecord(this.chatSettings, chatSettingKey);
                        this.sendPacket(301989890, null);
                        return;
                    }

                    // Opens a private message to the focused unit, filling in its name and id.
                    if ("chatLeft".equals(command)) {
                        this.codeField.setString(ActorManager.focus.userName);
                        this.receiverId = ActorManager.focus.id;
                        ChatManager.chatMode = 1;
                        this.showInputForm((byte)(-1), false);
                        return;
                    }

                    // In chat mode 6 this only closes the chat list; in private mode 1 it first
                    // reads the target name and id.
                    if ("chatInput".equals(command)) {
                        if (ChatManager.chatMode == 6) {
                            final Form2 form = this.findScreen("chal");
                            if (form != null) {
                                form.dismiss();
                                this.inputFlag = false;
                            }

                            return;
                        }

                        if (ChatManager.chatMode == 1) {
                            this.codeField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm((byte)(-1), false);
                        return;
                    }

                    if ("chatInput0".equals(command)) {
                        if (ChatManager.chatMode == 6) {
                            final Form2 form = this.findScreen("chal");
                            if (form != null) {
                                form.dismiss();
                                this.inputFlag = true;
                            }

                            return;
                        }

                        if (ChatManager.chatMode == 1) {
                            this.codeField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm((byte)(-1), true);
                        return;
                    }

                    if ("chatInput1".equals(command)) {
                        final String mode = UiItem.readToken(args, ':');
                        if (mode.equals("1")) {
                            this.codeField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm(Byte.parseByte(mode), this.inputFlag);
                        return;
                    }

                    if ("ctPri".equals(command)) {
                        this.codeField.setString(UiItem.readToken(args, ':'));
                        this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        ChatManager.chatMode = 1;
                        this.showInputForm((byte)(-1), false);
                        return;
                    }

                    // Inserts a chat token: kind 0 gives "#value", 1 gives "[evalue]" and 2 gives
                    // "[bvalue]"; "ci:1:3" appends "[e3]". The chat input form is shown again
                    // afterwards.
                    if ("ci".equals(command)) {
                        final String kind = UiItem.readToken(args, ':');
                        final String value = UiItem.readToken(args, ':');
                        String insert = "";
                        if (kind.equals("0")) {
                            insert = new StringBuffer().append("#").append(value).toString();
                        }

                        else if (kind.equals("1")) {
                            insert = new StringBuffer().append("[e").append(value).append("]").toString();
                        }

                        else if (kind.equals("2")) {
                            insert = new StringBuffer().append("[b").append(value).append("]").toString();
                        }

                        this.accountField.setString(new StringBuffer().append(this.accountField.getString()).append(insert).toString());
                        ((MainMidlet)super.midlet).display.setCurrent(this.inputForm);
                        return;
                    }

                    if ("create".equals(command)) {
                        PacketHandler.getHero().userName = UiItem.readToken(args, ':');
                        return;
                    }

                    // Sets the charge flag; platform 6 also queues request 26.
                    if (command.equals("cm")) {
                        this.chargeFlag = (byte)Integer.parseInt(UiItem.readToken(args, ':'));
                        if (platformCode == 6) {
                            CommandQueue.push(new PassportRequest((byte)26));
                            return;
                        }
                    }

                    else if (command.equals("compa")) {
                        final String url = new StringBuffer().append("http://").append(UiItem.readToken(args, ':')).append(":").append(UiItem.readToken(args, ':')).toString();
                        final String type = UiItem.readToken(args, ':');
                        PassportRequest passportRequest;
                        if ("".equals(type)) {
                            passportRequest = new PassportRequest(Byte.parseByte("4"));
                        }

                        else {
                            passportRequest = new PassportRequest(Byte.parseByte(type));
                        }

                        passportRequest.setUrl(url);
                        CommandQueue.push(passportRequest);
                        return;
                    }

                    break;
                }

                break;
            }

            case 'd': {
                if ("defaultSk".equals(command)) {
                    this.loadXmlScreen("/xml/dftSk.xml");
                    final MarkupNode screenComponent = this.getActiveScreen().findByName("cur");
                    // Shows the default skill's name, or a fallback text when none is set.
                    if (PacketHandler.getHero().defaultSkillName == null) {
                        screenComponent.setCaption(GameUtil.strings[140]);
                        return;
                    }

                    screenComponent.setCaption(PacketHandler.getHero().findSkill(PacketHandler.getHero().defaultSkillName).displayName);
                    return;
                }
                else if ("dian".equals(command)) {
                    this.openChargePage();
                    return;
                }

                break;
            }

            case 'e': {
                if (command.equals("exit")) {
                    // Exit choice: 0 logs out and returns to the title, 1 shows the waiting box
                    // while asking the server, 2 just closes forms, 3 queues hero command 3.
                    final byte choice = Byte.parseByte(UiItem.readToken(args, ':'));
                    if (choice == 0) {
                        this.sendPacket(16777217, null);
                        this.handleSceneChange((byte)0);
                        PacketHandler.getMap().clearTransient();
                    }

                    else if (choice == 1) {
                        this.handle((Form2)null);
                        setSubState((byte)1);
                        this.sendPacket(16777225, null);
                        PacketHandler.getMap().clearTransient();
                    }

                    else if (choice == 2) {
                        this.handle((Form2)null);
                    }

                    else if (choice == 3) {
                        PacketHandler.getHero().pendingCommand = 3;
                        this.setPaused(false);
                        PacketHandler.getHero().sendCommand(100663321, null);
                    }

                    return;
                }

                if (command.equals("exit1")) {
                    this.handleSceneChange((byte)0);
                    return;
                }

                if ("exitZW".equals(command)) {
                    changeState((byte)9);
                    return;
                }

                if (command.equals("enter")) {
                    // The rest of the buffer is the slot index. Its role palette is applied, its
                    // id remembered and saved, and then reminders open.
                    final String index = args.toString();
                    PacketHandler.getHero().applyPalette(this.roleSpecs[Integer.parseInt(index)]);
                    this.lastRole = this.roleIds[Integer.parseInt(index)];
                    GameUtil.saveRecord(new byte[] { this.lastRole }, oldRoleKey);
                    this.openItemList();
                    return;
                }

                if ("export".equals(command)) {
                    this.saveSkillData(args);
                    return;
                }

                break;
            }

            case 'f': {
                if ("flow".equals(command)) {
                    final String label = GameUtil.strings[169];
                    // Shows traffic in kilobytes, trafficBytes >> 10.
                    this.showMessage(new StringBuffer().append(label).append(trafficBytes >> 10).append("k").toString());
                    return;
                }
                else if ("findPathNpc".equals(command)) {
                    this.mapView.showNpcList();
                    return;
                }

                break;
            }

            case 'g': {
                if ("getNpcDisplay".equals(command)) {
                    // Reads three display flags for task NPCs, other NPCs and the team, and
                    // applies them to the map view.
                    this.mapView.taskNpcDisplay = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.otherNpcDisplay = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.teamDisplay = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.applyFlags(new StringBuffer().append("").append(this.mapView.taskNpcDisplay).toString(), new StringBuffer().append("").append(this.mapView.otherNpcDisplay).toString(), new StringBuffer().append("").append(this.mapView.teamDisplay).toString());
                    return;
                }

                if ("gm".equals(command)) {
                    final String text = UiItem.readToken(args, ':');
                    this.sendPacket(16777227, text);
                    this.showMessage(GameUtil.strings[170]);
                    return;
                }

                break;
            }

            case 'h': {
                // The name holds no ':' once read, so this only checks for "help"; other h
                // commands do nothing.
                final StringBuffer buffer = new StringBuffer(command);
                final String name = UiItem.readToken(buffer, ':');
                UiItem.readToken(buffer, ':');
                if ("help".equals(name)) {
                    this.loadXmlScreen("/xml/help.xml");
                }

                return;
            }

            case 'i': {
                if ("idk".equals(command)) {
                    this.parseUserInfo(UiItem.readToken(args, ':'));
                    return;
                }

                break;
            }

            case 'j': {
                return;
            }

            case 'k': {
                // Skill key page variants: -1 the plain page, 0 learned skills, 3 bag items, 2 key
                // map entries.
                if ("keyset".equals(command)) {
                    this.fillSkillPage((byte)(-1));
                    return;
                }

                if ("keyset0".equals(command)) {
                    this.fillSkillPage((byte)0);
                    return;
                }

                if ("keyset1".equals(command)) {
                    this.fillSkillPage((byte)3);
                    return;
                }

                if ("keyset2".equals(command)) {
                    this.fillSkillPage((byte)2);
                    return;
                }

                if ("keyset3".equals(command)) {
                    // Joins four tokens back with ':' as the temporary slot value on the page.
                    final StringBuffer keys = new StringBuffer();
                    for (int i = 0; i < 4; ++i) {
                        keys.append(UiItem.readToken(args, ':'));
                        if (i != 3) {
                            keys.append(":");
                        }
                    }

                    this.loadXmlScreen("/xml/skillKey.xml");
                    this.updateSkillSlots(PacketHandler.getHero().slotTable, keys.toString());
                    return;
                }

                if ("keyset4".equals(command)) {
                    final StringBuffer keys = new StringBuffer();
                    for (int i = 0; i < 4; ++i) {
                        keys.append(UiItem.readToken(args, ':'));
                        if (i != 3) {
                            keys.append(":");
                        }
                    }

                    this.deselectAll();
                    this.loadXmlScreen("/xml/temp_skillKey.xml");
                    this.updateSkillSlots(PacketHandler.getHero().slotTable, keys.toString());
                    return;
                }

                if ("keyPut".equals(command)) {
                    this.applySkillSlot(Painter.getField(this.dataBuffer.toString(), 1));
                    return;
                }

                if ("keyInit".equals(command)) {
                    this.updateSkillSlots(GameUtil.shopItems, null);
                    return;
                }

                if ("keyChange".equals(command)) {
                    this.parseKeySettings(args);
                    return;
                }

                if ("key00".equals(command)) {
                    this.refreshKeySetForm();
                    return;
                }

                break;
            }

            case 'l': {
                // lo3 stores the login and queues the platform's login request: 1 for most, 31 on
                // platform 8, 32 on platform 9, and on platform 1 request 10 first when there is
                // no session.
                if (command.equals("lo2")) {
                    this.openBindPage();
                    return;
                }

                if (command.equals("lo3")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    account = new StringBuffer().append(userName).append(domainSuffix).toString();
                    if (platformCode == 1) {
                        if (hasSession) {
                            CommandQueue.push(new PassportRequest((byte)1));
                            return;
                        }

                        CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                        return;
                    }
                    else if (platformCode == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                        return;
                    }
                    else if (platformCode == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                        return;
                    }

                    CommandQueue.push(new PassportRequest((byte)1));
                    return;
                }

                // Manual logon also reads the account type, which may change domainSuffix. It uses
                // request 28 on platform 7 and checks whether the daily passport request is due.
                if (command.equals("logon")) {
                    manualLogin = true;
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    logonPending = false;
                    this.readAccountSuffix(args);
                    account = new StringBuffer().append(userName).append(domainSuffix).toString();
                    if (platformCode == 1) {
                        if (hasSession) {
                            CommandQueue.push(new PassportRequest((byte)1));
                        }
                        else {
                            CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                        }
                    }
                    else if (platformCode == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                    }
                    else if (platformCode == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                    }
                    else if (platformCode == 7) {
                        CommandQueue.push(new PassportRequest((byte)28));
                    }
                    else {
                        CommandQueue.push(new PassportRequest((byte)1));
                    }

                    checkPassportDaily();
                    return;
                }

                // Quick login saves the name, password and account type. With saved connection
                // data it reconnects directly (platform 1 only with a session), and otherwise it
                // goes through the platform's login request.
                if (command.equals("logon_q")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    manualLogin = false;
                    this.readAccountSuffix(args);
                    account = new StringBuffer().append(userName).append(domainSuffix).toString();
                    GameUtil.saveStrings(new String[] { userName, password }, "user");
                    GameUtil.saveStrings(new String[] { accountType }, accountTypeKey);
                    if (userName == null) {
                        manualLogin = true;
                        CommandQueue.push(new PassportRequest((byte)18));
                    }

                    else if (connected) {
                        logonPending = true;
                        if (platformCode == 1) {
                            if (hasSession) {
                                this.connectServer(new StringBuffer(oldPasswords[0]));
                            }
                            else {
                                CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                            }
                        }
                        else if (platformCode == 8) {
                            CommandQueue.push(new PassportRequest((byte)31));
                        }
                        else if (platformCode == 9) {
                            CommandQueue.push(new PassportRequest((byte)32));
                        }

                        else {
                            this.connectServer(new StringBuffer(oldPasswords[0]));
                        }
                    }

                    else if (platformCode == 1) {
                        CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                    }

                    else if (platformCode == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                    }

                    else if (platformCode == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                    }

                    else {
                        CommandQueue.push(new PassportRequest((byte)1));
                    }

                    checkPassportDaily();
                    return;
                }

                if ("log".equals(command)) {
                    this.loadXmlScreen("/xml/selectServer.xml");
                    return;
                }

                if (command.equals("lookNpc")) {
                    PacketHandler.getHero().moveQueue.removeAllElements();
                    final String position = UiItem.readToken(args, ':');
                    // The token is "col,row"; tryMoveTo takes the row first, as the lookNpcName
                    // call shows.
                    final String[] parts = GameUtil.splitTokens(position, ',');
                    final short x = Short.parseShort(parts[0]);
                    final short y = Short.parseShort(parts[1]);
                    PacketHandler.getHero().tryMoveTo(y, x, false);
                    PacketHandler.getMap().showWaypoints = true;
                    changeState((byte)4);
                    return;
                }

                if (command.equals("lookNpcName")) {
                    final String npcName = UiItem.readToken(args, ':');
                    final Actor actor = ActorManager.findByName(npcName);
                    if (actor == null) {
                        this.showMessage(new StringBuffer().append(npcName).append(GameUtil.strings[171]).toString());
                        return;
                    }

                    PacketHandler.getHero().tryMoveTo(actor.sceneRow, actor.sceneCol, false);
                    PacketHandler.getMap().showWaypoints = true;
                    changeState((byte)4);
                    return;
                }
                else if (command.equals("lookCurSceneMap")) {
                    // Shows the current scene's map from cache. Without a cached record it
                    // requests the scene by map id and unpauses to wait for it. An existing view
                    // is also made interactive.
                    if (this.mapView == null) {
                        this.mapView = new MapView(true);
                        final SceneRecord sceneData = this.findSceneRecord(PacketHandler.getMap().mapInfo.id);
                        if (sceneData == null) {
                            this.sendPacket(33554438, PacketHandler.getMap().mapInfo.id);
                            this.setPaused(false);
                            return;
                        }

                        this.mapView.loadScene(sceneData.data);
                        this.mapView.setNodes(PacketHandler.getMap().mapInfo.doors, PacketHandler.getMap().mapInfo.taskNpcs, PacketHandler.getMap().mapInfo.otherNpcs);
                        this.mapView.syncPlayerNode();
                        return;
                    }

                    this.mapView.interactive = true;
                    final SceneRecord sceneData = this.findSceneRecord(PacketHandler.getMap().mapInfo.id);
                    if (sceneData == null) {
                        this.sendPacket(33554438, PacketHandler.getMap().mapInfo.id);
                        this.setPaused(false);
                        return;
                    }

                    this.mapView.loadScene(sceneData.data);
                    this.mapView.setNodes(PacketHandler.getMap().mapInfo.doors, PacketHandler.getMap().mapInfo.taskNpcs, PacketHandler.getMap().mapInfo.otherNpcs);
                    this.mapView.syncPlayerNode();
                    return;
                }

                break;
            }

            case 'm': {
                if (command.equals("modifypd")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    newPassword = UiItem.readToken(args, ':');
                    CommandQueue.push(new PassportRequest((byte)5));
                    return;
                }

                break;
            }

            case 'n': {
                if ("nettip".equals(command)) {
                    GameUtil.saveRecord(new byte[] { 1 }, netTipKey);
                    PassportRequest.showNetTip = false;
                    return;
                }

                break;
            }

            case 'o': {
                // Moves the hero off the door cell to a walkable cell two steps away that lies
                // outside the door's 3-by-3 area. The area is trimmed where the map or scene edge
                // is closer.
                if ("outDoor".equals(command)) {
                    int dx = 0;
                    int dy = 0;
                    final Door door = PacketHandler.getHero().findDoorAt(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
                    if (door == null) {
                        return;
                    }

                    final short sceneCol = PacketHandler.getMap().toSceneCol(door.col, door.row);
                    final short sceneRow = PacketHandler.getMap().toSceneRow(door.col, door.row);
                    int minX;
                    if (door.col - 1 >= 0 && sceneCol - 1 >= 0) {
                        minX = door.col - 1;
                    }

                    else {
                        minX = door.col;
                    }

                    int maxX;
                    if (door.col + 1 <= PacketHandler.getMap().mapWidth - 1 && sceneCol + 1 <= PacketHandler.getMap().mapInfo.sceneCols - 1) {
                        maxX = door.col + 1;
                    }

                    else {
                        maxX = door.col;
                    }

                    int minY;
                    if (door.row - 1 >= 0 && sceneRow - 1 >= 0) {
                        minY = door.row - 1;
                    }

                    else {
                        minY = door.row;
                    }

                    int maxY;
                    if (door.row + 1 <= PacketHandler.getMap().mapHeight - 1 && sceneRow + 1 <= PacketHandler.getMap().mapInfo.sceneRows - 1) {
                        maxY = door.row + 1;
                    }

                    else {
                        maxY = door.row;
                    }

                    // Try the eight cells two steps away for a walkable one outside the door's area.
                    for (int direction = 0; direction < 8; direction++) {
                        int x = PacketHandler.getHero().cellX;
                        int y = PacketHandler.getHero().cellY;
                        dx = 0;
                        dy = 0;
                        if (direction == 0) {
                            x -= 2;
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 1) {
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 2) {
                            x += 2;
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 3) {
                            x -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 4) {
                            x += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 5) {
                            x -= 2;
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 6) {
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                        else if (direction == 7) {
                            x += 2;
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getMap().isWalkable(x, y)) {
                                dx = x - PacketHandler.getHero().cellX;
                                dy = y - PacketHandler.getHero().cellY;
                                break;
                            }
                        }
                    }

                    // The target, scene position, occupancy marks (old cell cleared before the new
                    // one is set), screen position, tile and height all move by the same offset,
                    // and the hero returns to idle.
                    PacketHandler.getHero().targetX += dx;
                    PacketHandler.getHero().targetY += dy;
                    PacketHandler.getHero().sceneCol = PacketHandler.getMap().toSceneCol(PacketHandler.getHero().targetX, PacketHandler.getHero().targetY);
                    PacketHandler.getHero().sceneRow = PacketHandler.getMap().toSceneRow(PacketHandler.getHero().targetX, PacketHandler.getHero().targetY);
                    PacketHandler.getMap().setMarked(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY, false);
                    PacketHandler.getHero().cellX += dx;
                    PacketHandler.getHero().cellY += dy;
                    PacketHandler.getHero().x = PacketHandler.getHero().anchorX = PacketHandler.getMap().cellToScreenX(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
                    PacketHandler.getHero().y = PacketHandler.getHero().anchorY = PacketHandler.getMap().cellToScreenY(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
                    PacketHandler.getMap().setMarked(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY, true);
                    PacketHandler.getHero().cellTile = PacketHandler.getMap().getTileId(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
                    PacketHandler.getHero().shadowLevel = PacketHandler.getMap().getCellHeight(PacketHandler.getHero().cellX, PacketHandler.getHero().cellY);
                    PacketHandler.getHero().setAction((byte)0);
                    return;
                }

                break;
            }

            case 'p': {
                if (command.equals("pop")) {
                    // Shows any XML page. The register page is pre-filled, and the task page
                    // refreshes its list.
                    final String path = UiItem.readToken(args, ':');
                    this.loadXmlScreen(path);
                    if (!"/xml/reg.xml".equals(path)) {
                        if ("/xml/task.xml".equals(path)) {
                            BagManager.refreshTaskList();
                        }

                        return;
                    }

                    this.fillRegisterForm();
                    return;
                }

                if ("pvp".equals(command)) {
                    PacketHandler.getHero().sendCommand(83886081, null);
                    PacketHandler.getCanvas().deselectAll();
                    return;
                }

                // Attacking is only allowed on map types 2 and 3, and only against a hidden focus;
                // other cases log a reason through the banner.
                if ("pk".equals(command)) {
                    if (ActorManager.focus != null) {
                        if (MapState.mapType != 2 && MapState.mapType != 3) {
                            this.addLogEntry(GameUtil.strings[88], 5);
                            return;
                        }

                        if (ActorManager.focus.isHidden) {
                            ActorManager.focus.role = 1;
                            if (!PacketHandler.getHero().isHidden) {
                                this.addLogEntry(GameUtil.strings[86], 5);
                            }

                            PacketHandler.getHero().sendCommand(83886082, null);
                            this.setPaused(true);
                            PacketHandler.getHero().moveQueued = true;
                            return;
                        }

                        this.addLogEntry(GameUtil.strings[87], 5);
                        return;
                    }

                    break;
                }
                else if ("passDoor".equals(command)) {
                    this.sendPacket(33554433, null);
                    return;
                }

                break;
            }

            case 'q': {
                // The same map types 2 and 3 forbid this; elsewhere the rest of the arguments are
                // sent as the payload.
                if (command.equals("qc")) {
                    if (MapState.mapType == 2 || MapState.mapType == 3) {
                        this.addLogEntry(GameUtil.strings[89], 5);
                        return;
                    }

                    this.sendPacket(83886084, args.toString());
                    return;
                }

                else if ("query".equals(command)) {
                    final PassportRequest queryRequest = new PassportRequest((byte)8);
                    // "A" builds a record query from four tokens. Otherwise the first token is
                    // skipped and the next is normalised through parseInt ("007" becomes "7")
                    // before four more are read.
                    String first = UiItem.readToken(args, ':');
                    if ("A".equals(first)) {
                        first = UiItem.readToken(args, ':');
                        final String second = UiItem.readToken(args, ':');
                        final String third = UiItem.readToken(args, ':');
                        final String fourth = UiItem.readToken(args, ':');
                        queryRequest.buildQueryRecordUrl(first, second, third, fourth);
                    }

                    else {
                        first = UiItem.readToken(args, ':');
                        first = Integer.toString(Integer.parseInt(first));
                        final String second = UiItem.readToken(args, ':');
                        final String third = UiItem.readToken(args, ':');
                        final String fourth = UiItem.readToken(args, ':');
                        final String fifth = UiItem.readToken(args, ':');
                        queryRequest.buildConsumeRecordUrl(first, second, third, fourth, fifth);
                    }

                    CommandQueue.push(queryRequest);
                    return;
                }
                else if ("qbCharge".equals(command)) {
                    qbChargeAmount = Integer.parseInt(UiItem.readToken(args, ':'));
                    CommandQueue.push(new PassportRequest((byte)29));
                    return;
                }
                else if ("qqSzfCharge".equals(command)) {
                    CommandQueue.push(new PassportRequest((byte)30));
                    return;
                }

                break;
            }

            case 'r': {
                // Stores the login and account type, then queues request 2, preceded by request 10
                // on platform 1 without a session.
                if (command.equals("register")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    this.readAccountSuffix(args);

                    if (platformCode == 1) {
                        if (hasSession) {
                            CommandQueue.push(new PassportRequest((byte)2));
                        } else {
                            CommandQueue.push(new PassportRequest((byte)10, (byte)2));
                        }
                    } else {
                        CommandQueue.push(new PassportRequest((byte)2));
                    }
                    return;
                }
                if (command.equals("ride")) {
                    PacketHandler.getCanvas().setPaused(false);
                    PacketHandler.getHero().startCharging();
                    this.deselectAll();
                    return;
                }
                if (command.equals("remindDel")) {
                    // Deletes a reminder by index after closing the reminder screen. Out-of-range
                    // indices and entries of type 6 are left alone.
                    final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                    if (this.reminders.size() <= index) {
                        return;
                    }

                    final Form2 remindScreen = this.findScreen("reminds");
                    if (remindScreen != null) {
                        remindScreen.dismiss();
                    }

                    final StatusEntry entry = (StatusEntry)this.reminders.elementAt(index);
                    if (entry != null && entry.type == 6) {
                        return;
                    }

                    this.reminders.removeElementAt(index);
                    return;
                }

                else if (command.equals("remindLast")) {
                    final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                    if (index >= 0 && this.reminders.size() > index) {
                        this.handleReminderAction((byte)0, (byte)index);
                    }
                    return;
                }

                else if (command.equals("remindNext")) {
                    final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                    if (index >= 0 && this.reminders.size() > index) {
                        this.handleReminderAction((byte)0, (byte)index);
                    }
                    return;
                }

                else if (command.equals("rnm")) {
                    randomizeRoleName();
                    return;
                }

                break;
            }

            case 's': {
                if ("skills".equals(command)) {
                    this.showSkills("/xml/skills.xml");
                    return;
                }

                if ("skills_temp".equals(command)) {
                    this.showSkills("/xml/temp_skills.xml");
                    return;
                }

                if (command.equals("sendC")) {
                    final String value = UiItem.readToken(args, ':');
                    PacketHandler.getHero().pendingCommand = Byte.parseByte(value);
                    PacketHandler.getHero().sendCommand(100663321, null);
                    return;
                }

                if ("scene".equals(command)) {
                    return;
                }

                if ("setDisplay".equals(command)) {
                    // Fills {v0} to {v2} in the display settings page with the map view's three
                    // flags.
                    new StringBuffer().append("scene.taskNpcDis=").append(this.mapView.taskNpcDisplay).append("scene.otherNpcDis=").append(this.mapView.otherNpcDisplay).append("scene.teamDis=").append(this.mapView.teamDisplay).toString();
                    String markup = GameUtil.readEncodedText("/xml/setDisplay.xml");

                    markup = Painter.replace(
                            markup,
                            "{v0}",
                            (new StringBuffer().append(""))
                                    .append(this.mapView.taskNpcDisplay)
                                    .toString()
                    );

                    markup = Painter.replace(
                            markup,
                            "{v1}",
                            new StringBuffer()
                                    .append("")
                                    .append(this.mapView.otherNpcDisplay)
                                    .toString()
                    );

                    markup = Painter.replace(
                            markup,
                            "{v2}",
                            new StringBuffer()
                                    .append("")
                                    .append(this.mapView.teamDisplay)
                                    .toString()
                    );
                    this.handle(Painter.prepareXml(markup));
                    this.resetKeys();
                    return;
                }

                if (command.equals("send1")) {
                    // Queues charge request 11 for the given amount.
                    ChargeAmount.amount = Integer.parseInt(UiItem.readToken(args, ':'));
                    this.chargeValue = ChargeAmount.amount * 100;
                    CommandQueue.push(new PassportRequest((byte)11));
                    return;
                }

                if (command.equals("send2")) {
                    if (platformCode == 1) {
                        if (!hasSession) {
                            CommandQueue.push(new PassportRequest((byte)10, (byte)12));
                            this.setPaused(false);
                        }
                        return;
                    }

                    break;
                }
                else {
                    if ("setGraphics".equals(command)) {
                        String markup = GameUtil.readEncodedText("/xml/grapSet.xml");

                        // Fills the graphics settings page with the five view options.
                        markup = Painter.replace(markup, "{ally}", String.valueOf(this.viewSettings[0]));
                        markup = Painter.replace(markup, "{enemy}", String.valueOf(this.viewSettings[1]));
                        markup = Painter.replace(markup, "{roleNm}", String.valueOf(this.viewSettings[2]));
                        markup = Painter.replace(markup, "{smallMap}", String.valueOf(this.viewSettings[3]));
                        markup = Painter.replace(markup, "{titleShow}", String.valueOf(this.viewSettings[4]));
                        this.handle(Painter.prepareXml(markup));
                        return;
                    }

                    // Reads five view options, applies the first two to Unit at once, and saves
                    // all five.
                    if (command.equals("setView")) {
                        new StringBuffer().append("sss=").append(args).toString();
                        for (int i = 0; i < this.viewSettings.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.viewSettings[i] = (byte)Integer.parseInt(token);
                        }

                        Unit.sameSideView = this.viewSettings[0];
                        Unit.otherSideView = this.viewSettings[1];
                        GameUtil.saveRecord(this.viewSettings, viewSettingKey);
                        GameCanvas.displayMode = 3;   // the saved choices show in display mode 3
                        return;
                    }
                    else if (command.equals("setGame")) {
                        String path = null;
                        if (platformCode == 1) {
                            path = "/xml/gameSet_zw.xml";
                        }

                        else {
                            path = "/xml/gameSet.xml";
                        }

                        String markup = GameUtil.readEncodedText(path);
                        markup = Painter.replace(markup, "{vido}", String.valueOf(this.flags[0]));
                        markup = Painter.replace(markup, "{dearP}", String.valueOf(this.flags[1]));
                        markup = Painter.replace(markup, "{teamP}", String.valueOf(this.flags[2]));
                        markup = Painter.replace(markup, "{friendP}", String.valueOf(this.flags[3]));
                        markup = Painter.replace(markup, "{shifu}", String.valueOf(this.flags[4]));
                        markup = Painter.replace(markup, "{armyP}", String.valueOf(this.flags[5]));
                        markup = Painter.replace(markup, "{trade}", String.valueOf(this.flags[6]));
                        markup = Painter.replace(markup, "{sec}", String.valueOf(this.flags[7]));
                        this.handle(Painter.prepareXml(markup));
                        return;
                    }

                    // Reads eight flags, saves them and applies the music switch: flags[0] equal
                    // to 0 plays and anything else stops. The player exists only off platform 1,
                    // hence the check.
                    if (command.equals("set_game")) {
                        for (int i = 0; i < this.flags.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.flags[i] = (byte)Integer.parseInt(token);
                        }

                        GameUtil.saveRecord(this.flags, gameSettingKey);
                        this.musicOn = this.flags[0] == 0;
                        if (platformCode != 1) {
                            if (this.musicOn) {
                                GameCanvas.soundPlayer.play(0, 1, true);
                            }
                            else {
                                GameCanvas.soundPlayer.stop();
                            }
                        }

                        PacketHandler.getHero().sendCommand(50331655, null);
                        return;
                    }
                    else if (command.equals("setK")) {
                        this.showKeySet();
                        return;
                    }
                    else if (command.equals("setInfo")) {
                        // Keeps the buffer object itself, so keyPut sees the rest of this
                        // command's text.
                        this.dataBuffer = args;
                        return;
                    }
                    else if (command.equals("scene")) {
                        this.sendPacket(0, null);
                        return;
                    }

                    else if (command.equals("stopLookPath")) {
                        PacketHandler.getHero().resetPath();
                        return;
                    }

                    else if ("setDefault".equals(command)) {
                        // A non-negative index sets that skill as default only if its kind is 0
                        // and saves its name under textRecordName. A negative index clears the
                        // default and saves an empty record, which loadServerData reads back as
                        // none.
                        final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                        if (index >= 0) {
                            if (PacketHandler.getHero().skills != null && PacketHandler.getHero().skills.length > index && PacketHandler.getHero().skills[index] != null) {
                                if (PacketHandler.getHero().skills[index].kind == 0) {
                                    PacketHandler.getHero().defaultSkillName = PacketHandler.getHero().skills[index].name;
                                    try {
                                        GameUtil.saveRecord(PacketHandler.getHero().defaultSkillName.getBytes("UTF-8"), GameCanvas.textRecordName);
                                    }

                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    this.addLogEntry(GameUtil.strings[90], 5);
                                }

                                else {
                                    this.addLogEntry(GameUtil.strings[91], 5);
                                }
                            }
                        }

                        else {
                            PacketHandler.getHero().defaultSkillName = null;
                            try {
                                GameUtil.saveRecord("".getBytes("UTF-8"), GameCanvas.textRecordName);
                            }

                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        return;
                    }
                    else if ("sendsms".equals(command)) {
                        GameCanvas.smsTarget = UiItem.readToken(args, ':');
                        GameCanvas.smsContent = UiItem.readToken(args, ':');
                        CommandQueue.push(new PassportRequest((byte)35));
                        return;
                    }

                    else if ("sendcharge".equals(command)) {
                        GameCanvas.chargeCardNo = UiItem.readToken(args, ':');
                        GameCanvas.chargeCardPassword = UiItem.readToken(args, ':');
                        GameCanvas.chargeCardValue = UiItem.readToken(args, ':');
                        CommandQueue.push(new PassportRequest((byte)3));
                        return;
                    }
                }

                break;
            }

            case 't': {
                if (command.equals("trade")) {
                    this.showMessage(GameUtil.strings[172]);
                    return;
                }

                if (command.equals("team")) {
                    if (PacketHandler.getHero().hasMembers()) {
                        this.handle(Painter.prepareXml(PacketHandler.getHero().describeTeam()));
                        return;
                    }

                    this.showMessage(GameUtil.strings[165]);
                    return;
                }

                else if (command.equals("tf")) {
                    PacketHandler.getHero().sendCommand(704643074, String.valueOf(PacketHandler.getHero().id));
                    this.setPaused(false);
                    return;
                }

                else if (command.equals("talks")) {
                    this.showNextTalk();
                    return;
                }

                else if (command.equals("transferScene")) {
                    // Picking the current map just closes the list and resumes play; any other map
                    // is requested with packet 33554437 and its map id.
                    final String token = UiItem.readToken(args, ':');
                    this.worldMap.selectedIndex = Integer.parseInt(token);
                    if (PacketHandler.getMap().mapInfo.id.equals(this.worldMap.mapIds[this.worldMap.selectedIndex])) {
                        PacketHandler.getCanvas().deselectAll();
                        changeState((byte)4);
                        return;
                    }

                    this.sendPacket(33554437, this.worldMap.mapIds[this.worldMap.selectedIndex]);
                    return;
                }

                else if (command.equals("toAim")) {
                    // Row or column 0 is bumped to 1 before moving toward the selected node.
                    if (this.mapView.selected.row == 0) {
                        ++this.mapView.selected.row;
                    }

                    if (this.mapView.selected.col == 0) {
                        ++this.mapView.selected.col;
                    }

                    PacketHandler.getHero().tryMoveTo(this.mapView.selected.row, this.mapView.selected.col, false);
                    PacketHandler.getMap().showWaypoints = true;
                    this.mapView.selIndex = 0;
                    PacketHandler.getCanvas().changeState((byte)4);
                    PacketHandler.getCanvas().resetKeys();
                    return;
                }

                else if (command.equals("toCancel")) {
                    PacketHandler.getCanvas().resetKeys();
                    return;
                }

                else {
                    if (command.equals("tCharge")) {
                        // Charging is refused while the flag is 1 or above. A first run queues
                        // request 23, then request 10 or 24 depending on whether a login result
                        // exists. Later runs within an hour of the last charge only send a check
                        // packet.
                        if (this.chargeFlag >= 1) {
                            this.showMessage(GameUtil.strings[173]);
                            return;
                        }

                        final String token = UiItem.readToken(args, ':');
                        ChargeAmount.amount = Integer.parseInt(token);
                        if (firstRun) {
                            CommandQueue.push(new PassportRequest((byte)23));
                            if (PassportRequest.ydLoginResult != null) {
                                CommandQueue.push(new PassportRequest((byte)10));
                                return;
                            }

                            CommandQueue.push(new PassportRequest((byte)24));
                            return;
                        }
                        else {
                            // 3600000 ms is one hour since lastChargeTime.
                            if (GameCanvas.lastChargeTime != -1L && GameScreen.now - GameCanvas.lastChargeTime <= 3600000L) {
                                this.sendPacket(603979795, null);
                                PacketHandler.getCanvas().setPaused(true);
                                return;
                            }

                            if (PassportRequest.ydLoginResult != null) {
                                CommandQueue.push(new PassportRequest((byte)10));
                                return;
                            }

                            CommandQueue.push(new PassportRequest((byte)24));
                            return;
                        }
                    }

                    break;
                }
            }

            case 'u': {
                if ("useItem".equals(command)) {
                    // Field 1 of the arguments is the bag slot. Column 10 of that row is a cast
                    // time in seconds; above 0, the use is deferred through hero state 12 with the
                    // arguments and item name kept.
                    final short slot = Short.parseShort(Painter.getField(args.toString(), 1));
                    String itemName = null;
                    if (BagManager.bagRows[slot] != null) {
                        itemName = BagManager.bagRows[slot][1].toString();
                        final byte castSeconds = Byte.parseByte(BagManager.bagRows[slot][10].toString());
                        if (castSeconds > 0) {
                            PacketHandler.getHero().pendingArgs = new StringBuffer().append(args.toString()).append(",").append(itemName).toString();
                            PacketHandler.getHero().actionStart = GameScreen.now;
                            PacketHandler.getHero().actionDuration = castSeconds * 1000;
                            PacketHandler.getHero().setState((byte)12);
                            PacketHandler.getHero().actionType = 4;
                            this.deselectAll();
                            return;
                        }

                        // Instant use sends "args:focusId" and starts the item's cooldown.
                        this.sendPacket(100663297, new StringBuffer().append(args.toString()).append(":").append(ActorManager.focus.id).toString());
                        PacketHandler.getHero().setCooldownFor(itemName);
                    }

                    return;
                }

                if (command.equals("upd")) {
                    final String host = UiItem.readToken(args, ':');
                    final String flag = UiItem.readToken(args, ':');
                    this.openUrl(new StringBuffer().append("http://").append(host).toString(), flag.equals(""));
                    return;
                }

                break;
            }

            case 'v': {
                return;
            }

            case 'w': {
                if ("worldMap".equals(command)) {
                    this.showWorldMap();
                    return;
                }

                return;
            }

            case 'x': {
                return;
            }

            case 'y': {
                if ("yecx".equals(command)) {
                    this.queryType = Byte.parseByte(UiItem.readToken(args, ':'));
                    CommandQueue.push(new PassportRequest((byte)6));
                    return;
                }

                break;
            }

            case 'z': {
                break;
            }
        }
    }

  /**
   * Builds one table row per known map with a link to "transferScene" with its index, labels map
   * types 0, 1 and 2, and shows the world page. Missing map data is created first, and existing
   * data is refreshed.
   */
  public final void showWorldMap() {
    StringBuffer vString = new StringBuffer();
    String vNode1 = "<a nm='{mapId}' cmd='g:transferScene:{id}'>{mapNm}  {mapType}</a>";
    if (worldMap == null)
      createWorldMap();
    else
      worldMap.refresh();
    for (int vLoop = 0; vLoop < worldMap.count; vLoop++) {
      vString.append("<tr>");
      vString.append("<td>");
      String vText = vNode1;
      vText = Painter.replaceText(vText, "{mapId}", worldMap.mapIds[vLoop]);
      vText = Painter.replaceText(vText, "{id}", String.valueOf(vLoop));
      vText = Painter.replaceText(vText, "{mapNm}", worldMap.mapNames[vLoop]);
      byte vType = worldMap.mapTypes[vLoop];
      if (vType == 1) {
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.strings[128]);
      } else if (vType == 0) {
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.strings[127]);
      } else if (vType == 2) {
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.strings[126]);
      }
      vString.append(vText);
      vString.append("</td>");
      vString.append("</tr>");
    }
    String vPage = GameUtil.readEncodedText("/xml/worldMap.xml");
    vPage = Painter.replaceText(vPage, "{world}", vString.toString());
    handle(Painter.prepareXml(vPage));
  }

  /**
   * Clears scene and UI state before reloading the world. It resets the hero, sends the role, chat
   * settings and a hero command, frees logo and menu images, enters state 3, and clears actors,
   * stages, map extras and reminders.
   */
  private void resetScene() {
    inputFlag = false;
    PacketHandler.getHero().heightOffset = (short)(sharedPainter.getFrameHeight(PacketHandler.getHero().spriteSet, -1) - 5);
    PacketHandler.getHero().reset((byte)0);
    PacketHandler.getHero().resetCooldowns();
    sendPacket(16777219, null);
    sendPacket(301989890, null);
    PacketHandler.getHero().sendCommand(50331655, null);
    for (int vLoop = 0; vLoop < iconImages.length; vLoop++) {
      iconImages[vLoop] = null;
    }
    clearMenuImages();
    changeState((byte)3);
    ActorManager.reset();
    currentPage = null;
    StageController.pendingIds.removeAllElements();
    PacketHandler.getMap().clearTransient();
    reminders.removeAllElements();
  }

  /**
   * Copies the 19 bindings into GameScreen in a fixed order: digits 0 to 9, up, down, left, right,
   * fire, star, hash, then right and left soft keys.
   */
  private void applyKeyBindings() {
    GameScreen.KEY_0 = keyBindings[0];
    GameScreen.KEY_1 = keyBindings[1];
    GameScreen.KEY_2 = keyBindings[2];
    GameScreen.KEY_3 = keyBindings[3];
    GameScreen.KEY_4 = keyBindings[4];
    GameScreen.KEY_5 = keyBindings[5];
    GameScreen.KEY_6 = keyBindings[6];
    GameScreen.KEY_7 = keyBindings[7];
    GameScreen.KEY_8 = keyBindings[8];
    GameScreen.KEY_9 = keyBindings[9];
    GameScreen.ACTION_UP = keyBindings[10];
    GameScreen.ACTION_DOWN = keyBindings[11];
    GameScreen.ACTION_LEFT = keyBindings[12];
    GameScreen.ACTION_RIGHT = keyBindings[13];
    GameScreen.ACTION_FIRE = keyBindings[14];
    GameScreen.KEY_STAR = keyBindings[15];
    GameScreen.KEY_HASH = keyBindings[16];
    GameScreen.SOFT_RIGHT = keyBindings[17];
    GameScreen.SOFT_LEFT = keyBindings[18];
  }

  /**
   * Without a record each slot maps to itself. A shorter record fills only its prefix and leaves
   * later slots 0, so a 17-byte record sets slots 17 and 18 to 0. A longer or equal one replaces
   * the array.
   */
  private void loadKeyBindings() {
    keyBindings = new byte[19];
    byte[] aTmpData = GameUtil.loadRecord(keyRecordName);
    if (aTmpData != null) {
      if (aTmpData.length < keyBindings.length) {
        System.arraycopy(aTmpData, 0, keyBindings, 0, aTmpData.length);
      } else {
        keyBindings = aTmpData;
      }
    } else {
      // default: every action keeps its own index
      for (byte aIndex = 0; aIndex < keyBindings.length; ++aIndex) {
        keyBindings[aIndex] = aIndex;
      }
    }
    applyKeyBindings();
  }

  /**
   * Updates the key setting items named "0a" to "18a" with each binding's value and key name.
   */
  private void refreshKeySetForm() {
    GroupNode keyForm;
    if ((keyForm = this.findScreen("keySet")) != null) {
      for (int aIndex = 0; aIndex < keyBindings.length; ++aIndex) {
        UiItem item = (UiItem)keyForm.findByName(aIndex + "a");
        item.value = String.valueOf(keyBindings[aIndex]);
        item.setCaption(GameUtil.keyNames[keyBindings[aIndex]]);
      }
    }
  }

  /**
   * Builds one row per logical key, each with its name and a cell named index + "a" that holds the
   * bound key, and shows the key settings page.
   */
  private void showKeySet() {
    StringBuffer buffer = new StringBuffer();
    String tag1 = "<td><a>$tl</a></td>";
    String tag2 = "<td><a nm='$nm' cmd='m:fun' val='$v' type='cell'>$text</a></td>";
    for (byte index = 0; index < keyBindings.length; index++) {
      buffer.append("<tr>");
      buffer.append(Painter.replaceText(tag1, "$tl", GameUtil.keyNames[index]));
      String cell = tag2;
      cell = Painter.replaceText(cell, "$nm", index + "a");
      cell = Painter.replaceText(cell, "$v", String.valueOf(keyBindings[index]));
      cell = Painter.replaceText(cell, "$text", GameUtil.keyNames[keyBindings[index]]);
      buffer.append(cell);
      buffer.append("</tr>");
    }
    String page = GameUtil.readEncodedText("/xml/keySet.xml");
    page = Painter.replaceText(page, "$key", buffer.toString());
    handle(Painter.prepareXml(page));
  }

  /**
   * Pre-fills name and both password fields of the register form with one value from
   * getAccountOrRandom(7) and focuses the submit item.
   */
  private void fillRegisterForm() {
    Form2 form;
    if ((form = this.findScreen("reg")) != null) {
      String account = getAccountOrRandom(7);
      MarkupNode field;
      if ((field = form.findByName("name")) != null) {
        ((ChoiceItem)field).setText(account);
        ((ChoiceItem)form.findByName("password")).setText(account);
        ((ChoiceItem)form.findByName("password1")).setText(account);
        form.setFocus(form.findByName("sub"));
      }
    }
  }

  // sends a passport request at most once a day
  private static void checkPassportDaily() {
    // Whole days since the last check, so 30 hours counts as 1 and 20 hours as 0. With
    // lastPassportCheck still 0 the first call always queues request 0.
    long Time = (new Date()).getTime();
    long Interval = Time - lastPassportCheck;
    Interval = Interval / 1000L / 60L / 60L / 24L;
    if (Interval >= 1L) {
      CommandQueue.push(new PassportRequest((byte)0));
      lastPassportCheck = Time;
    }
  }

  /**
   * Shows text in the message page and pauses input.
   */
  public final void showMessage(String text) {
    String label = GameUtil.readEncodedText("/xml/message.xml");
    label = Painter.replaceText(label, "$text", text);
    handle(Painter.prepareXml(label));
    this.setPaused(true);
  }

  /**
   * Multiplies base by itself count times in a long; powerOf(2, 31) is 2147483648, one more than
   * Integer.MAX_VALUE.
   */
  private static long powerOf(int base, int count) {
    long result = 1;
    for (int index = 0; index < count; index++) {
      result *= base;
    }
    return result;
  }

  /**
   * Clears summons, leader, chat, hero action, logs and companion. Direction 0 closes the socket
   * and returns to the title; direction 1 resets actors and sets state 100, which renderContent
   * draws as a black screen.
   */
  public final void handleSceneChange(byte direction) {
    ActorManager.summons.removeAllElements();
    PacketHandler.getHero().leader = null;
    ChatManager.clearMessages();
    PacketHandler.getHero().reset((byte) 0);
    clearLogs();
    PacketHandler.getHero().companion = null;
    switch (direction) {
      case 0:
        if (PacketHandler.client != null) {
          PacketHandler.client.close();
        }
        ActorManager.reset();
        this.handle((Form2) null);
        loadProgress = 0;
        changeState((byte) 2);
        break;
      case 1:
        ActorManager.reset();
        changeState((byte) 100);
        break;
      default:
        break;
    }
  }

  /**
   * Picks the platform's logon page. Platform 4 fills in the account type, and saved connection
   * data switches the check script and shows the saved token. The form is then filled with the
   * stored name and password.
   */
  private void showLogon() {
    logonPending = false;
    String formName = "logon";
    if (platformCode == 7) {
      formName = "logon_lx";
    } else if (platformCode == 4) {
      formName = "logon_dl";
    } else if (platformCode == 1) {
      formName = "logon_zw";
    }

    String markup = GameUtil.readEncodedText("/xml/" + formName + ".xml");
    if (platformCode == 4) {
      if (accountType.length() > 0) {
        markup = Painter.replaceText(markup, "{accname}", accountType);
      } else {
        markup = Painter.replaceText(markup, "{accname}", GameUtil.strings[139]);
      }
    }

    if (connected) {
      markup = Painter.replaceText(markup, "$oc", "check1()");
      markup = Painter.replaceText(markup, "$old", oldPasswords[1]);
    } else {
      markup = Painter.replaceText(markup, "$oc", "check()");
      markup = Painter.replaceText(markup, "$old", GameUtil.strings[140]);
    }

    handle(Painter.prepareXml(markup));
    if (userName != null) {
      ((ChoiceItem)this.findScreen("logon")
       .findByName("name")).setText(userName);
      ((ChoiceItem)this.findScreen("logon")
       .findByName("password")).setText(ChoiceItem.encodePassword(password));
      ((ChoiceItem)this.findScreen("logon")
       .findByName("password")).setPassword(password);
    }

    this.setPaused(true);
  }

  /**
   * Draws four role slots on an ellipse and the tip box, then reads keys only when no form is open
   * and the wheel is at rest.
   */
  private void drawRoleSelect(Graphics vg) {
    String text = GameUtil.strings[124];
    if (roleSpecs == null || roleSpecs[selectedSlot] == null) {
      text = GameUtil.strings[199];
    }
    drawFramedBox(vg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameUtil.strings[200], text, GameUtil.strings[125]);
    int wheelRadius = (GameScreen.screenWidth - 90) >> 1;
    int centerX = GameScreen.screenWidth >> 1;
    int baseY = 155;
    // four role slots placed on an ellipse, 90 degrees apart
    for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
      // Wheel position p = (slot*3 + wheelAngle + 12) % 12. The horizontal radius is (width-90)/2
      // and the vertical one 50 around y 155. At width 240, position 9 (cos 0, sin -1) lands at
      // (120, 205), the front.
      int slotX = centerX + wheelRadius * COS_TABLE[(slotIndex * 3 + wheelAngle + 12) % 12] / 10000;
      int slotY = baseY - 50 * SIN_TABLE[(slotIndex * 3 + wheelAngle + 12) % 12] / 10000;
      drawArrowPair(vg, slotX, slotY, (byte) 0);
      // The front slot at rest gets the highlight arrows, which jitter by one pixel.
      if ((slotIndex * 3 + wheelAngle + 12) % 12 == 9 && wheelAngle % 3 == 0) {
        drawArrowPair(vg, slotX, slotY, (byte) 1);
        Painter.arrowSprite.draw(vg, (slotX - 30 - 12) - (GameScreen.frameCount % 3), slotY - 27, 0, Painter.flipFlag);
        Painter.arrowSprite.draw(vg, (slotX + 30) + (GameScreen.frameCount % 3), slotY - 27, 0, 0);
      }
      if (roleSpecs != null && roleSpecs[slotIndex] != null) {
        UiItem item = new UiItem(null);
        item.parseSpec(roleSpecs[slotIndex] + ":000:001");
        String rawRole = UiItem.readToken(new StringBuffer(roleSpecs[slotIndex]), ':');
        short roleId = Short.parseShort(rawRole);
        // Role id 1 is drawn with role 0's frames.
        if (roleId == 1) {
          roleId = 0;
        }
        ResourceTables.drawFrameSetAt(vg, roleId, item.rawEffectType, item.effectParam, item.effectData, slotX, slotY, false);
        if ((slotIndex * 3 + wheelAngle + 12) % 12 != 9) {
          Painter.selectSprite.draw(vg, slotX - 26, slotY - 56, 0, 0);
        }
      } else {
        Painter.emptySprite.draw(vg, slotX - 11, slotY - 60, 0, 0);
      }
    }
    // Moves one 30-degree step per frame. Every third step, a quarter turn, selectedSlot moves
    // opposite to the step and wraps within 0 to 3, and the wheel stops.
    if (rotateStep != 0) {
      wheelAngle += rotateStep;
      // Resetting past ±11 keeps the same position because 12 steps is a full turn.
      if (wheelAngle > 11 || wheelAngle < -11) {
        wheelAngle = 0;
      }
      if (wheelAngle % 3 == 0) {
        selectedSlot -= rotateStep;
        if (selectedSlot > 3) {
          selectedSlot = 0;
        }
        if (selectedSlot < 0) {
          selectedSlot = 3;
        }
        rotateStep = 0;
      }
    }
    int tipWidth = GameScreen.screenWidth - 28;
    int tipX = 14;
    // The tip box sits 18 pixels above the soft key bar and is 44 pixels high.
    int tipY = GameScreen.screenHeight - (Form2.softKeyHeight + 10 + 8) - 44;
    int tipHeight = 44;
    Painter.fillGradientBox(vg, tipX, tipY, tipWidth, tipHeight, 16739584, 1639424);
    vg.setColor(8136192);
    vg.drawRoundRect(tipX, tipY, tipWidth, tipHeight, 5, 5);
    if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
      int infoY = tipY + 2;
      vg.setColor(16777215);
      Painter.roleIcons[0].draw(vg, GameScreen.screenWidth - 40, tipY, 0, 0);
      if (GameUtil.strings[128].equals(formTable[selectedSlot][3])) {
        Painter.roleIcons[1].draw(vg, (GameScreen.screenWidth - 40) + 4, infoY, 0, 0);
      } else if (GameUtil.strings[127].equals(formTable[selectedSlot][3])) {
        Painter.roleIcons[2].draw(vg, (GameScreen.screenWidth - 40) + 3, infoY, 0, 0);
      }
      int textY = (tipY + 2) + 2;
      vg.drawString(new StringBuffer().append(formTable[selectedSlot][0]).append(" (").append(formTable[selectedSlot][1]).append(")").toString(), tipX + 2, textY, Graphics.TOP | Graphics.LEFT);
      vg.drawString(new StringBuffer().append(formTable[selectedSlot][4]).append(" (").append(formTable[selectedSlot][2]).append(")").toString(), tipX + 2, textY + 20, Graphics.TOP | Graphics.LEFT);
    } else {
      int textY = (tipY + 2) + 2;
      vg.setColor(16777215);
      int fullWidth = GameScreen.font.stringWidth(GameUtil.strings[201]);
      if (GameScreen.screenWidth - 30 >= fullWidth) {
        vg.drawString(GameUtil.strings[201], GameScreen.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
      } else {
        vg.drawString(GameUtil.strings[202], GameScreen.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        vg.drawString(GameUtil.strings[203], GameScreen.screenWidth >> 1, textY + 20, Graphics.TOP | Graphics.HCENTER);
      }
    }
    if (super.screen != null || wheelAngle % 3 != 0) {
      return;
    }
    // Left turns the wheel by +1 and right by -1. The left soft key opens the back page. Fire or
    // the right soft key opens the role menu for a filled slot, or role creation with a random
    // name for an empty one.
    if (this.isActionPressed(GameScreen.ACTION_LEFT)) {
      rotateStep = 1;
      this.resetKeys();
      return;
    }
    if (this.isActionPressed(GameScreen.ACTION_RIGHT)) {
      rotateStep = -1;
      this.resetKeys();
      return;
    }
    if (this.isActionPressed(GameScreen.SOFT_LEFT)) {
      loadXmlScreen("/xml/selectRoleBack.xml");
      rotateStep = 0;
      this.resetKeys();
      return;
    }
    if (!this.isActionPressed(GameScreen.SOFT_RIGHT) && !this.isActionPressed(GameScreen.ACTION_FIRE)) {
      return;
    }
    if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
      String menuXml = GameUtil.readEncodedText("/xml/selectRoleMenu.xml");
      menuXml = Painter.replaceText(menuXml, "{roleId}", new StringBuffer().append("").append(roleIds[selectedSlot]).toString());
      handle(Painter.prepareXml(menuXml));
    } else {
      loadXmlScreen("/xml/createRole.xml");
      randomizeRoleName();
    }
    rotateStep = 0;
    this.resetKeys();
  }

  /**
   * Fills the role name input and the "rnm" item with 7 random characters from digits and
   * lower-case letters. The createRole form must be open.
   */
  private void randomizeRoleName() {
    String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
    StringBuffer nameBuffer = new StringBuffer();
    for (int i = 0; i < 7; i++) {
      nameBuffer.append(chars.charAt(GameUtil.randomInt(36)));
    }
    GroupNode parentForm = this.findScreen("createRole");
    ChoiceItem textInput = (ChoiceItem)parentForm.findByName("rolenm");
    if (textInput != null) {
      textInput.setText(nameBuffer.toString());
    }
    UiItem roleItem = (UiItem)parentForm.findByName("rnm");
    if (roleItem != null) {
      roleItem.value = nameBuffer.toString();
    }
  }

  /**
   * Taps: a 40-pixel button at the bottom-left selects or creates, one at the bottom-right goes
   * back, and taps left or right of centre above the bottom 35 pixels turn the wheel.
   */
  private void handleRolePointer(int x, int y) {
    if (x > 12 && x < 52 && y > GameScreen.screenHeight - Form2.labelHeight - 12 && y < GameScreen.screenHeight - 12) {
      if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
        String menuXml = GameUtil.readEncodedText("/xml/selectRoleMenu.xml");
        menuXml = Painter.replaceText(menuXml, "{roleId}", new StringBuffer().append("").append(roleIds[selectedSlot]).toString());
        handle(Painter.prepareXml(menuXml));
      } else {
        loadXmlScreen("/xml/createRole.xml");
        randomizeRoleName();
      }
      rotateStep = 0;
      this.resetKeys();
      return;
    }
    if (x > (GameScreen.screenWidth - 12 - 40) && x < GameScreen.screenWidth - 12 && y > GameScreen.screenHeight - Form2.labelHeight - 12 && y < GameScreen.screenHeight - 12) {
      loadXmlScreen("/xml/selectRoleBack.xml");
      rotateStep = 0;
      this.resetKeys();
      return;
    }
    if (x < (GameScreen.screenWidth >> 1) - 10 && y < GameScreen.screenHeight - 35) {
      rotateStep = 1;
      this.resetKeys();
      return;
    }
    if (x > (GameScreen.screenWidth >> 1) + 10 && y < GameScreen.screenHeight - 35) {
      rotateStep = -1;
      this.resetKeys();
    }
  }

  /**
   * Draws the arrow sprite at x-26 and a mirrored copy at x, together spanning the slot.
   */
  public static void drawArrowPair(Graphics g, int x, int y, byte direction) {
    Painter.arrowSprites[direction].draw(g, x - 26, y - 13, 0, 0);
    Painter.arrowSprites[direction].draw(g, x, y - 13, 0, Painter.flipFlag);
  }

  // keeps the latest 15 level/text pairs per log
  public static void addLogEntry(String text, int level) {
    Vector history;
    // Levels 0 and 1 go to the top log, 5 replaces the banner, and other levels go to the bottom
    // log.
    if (level <= 1) {
      history = mainLog;
    } else if (level == 5) {
      bannerMessage = text;
      return;
    } else {
      history = bottomMessages;
    }
    history.addElement(Integer.toString(level));
    history.addElement(text);
    // More than 30 elements means more than 15 pairs, so the oldest pair is dropped.
    if (history.size() > 30) {
      history.removeElementAt(0);
      history.removeElementAt(0);
    }
  }

  /**
   * Empties both logs; the banner is left alone.
   */
  private static void clearLogs() {
    mainLog.removeAllElements();
    bottomMessages.removeAllElements();
  }

  /**
   * Called when the canvas is hidden and again when shown. Each call toggles the music pause,
   * clears held keys, and on show sends packet 738197526.
   */
  public final void hideNotify() {
    if (platformCode != 1 && soundPlayer != null) {
      soundPlayer.togglePause();
    }
    this.resetKeys();
  }

  public final void showNotify() {
    if (platformCode != 1 && soundPlayer != null) {
      soundPlayer.togglePause();
    }
    this.resetKeys();
    sendPacket(738197526, null);
  }

  private static String getLogLine(String text, int lineNumber) {
    String logText = text.replace('\r', '\n');
    String result = null;
    if (!logText.endsWith("\n")) {
      logText = new StringBuffer().append(logText).append("\n").toString();
    }
    if (logText != null) {
      for (int i = 0; i < lineNumber; i++) {
        int startPos = logText.indexOf('\n') + 1;
        if (startPos <= logText.length()) {
          logText = logText.substring(startPos);
        }
      }
      int endPos = logText.indexOf('\n');
      if (endPos != -1) {
        result = logText.substring(0, endPos);
      } else {
        result = null;
      }
    }
    return result;
  }

  /**
   * Reads "key=value" lines until getLogLine returns null, taking userId and key. A missing or
   * "null" id restores the initial id, sets token "1" and clears hasSession; any other id sets it.
   */
  public final void parseUserInfo(String text) {
    String line;
    for (int aIndex = 0; (line = getLogLine(text, aIndex)) != null; ++aIndex) {
      if (line.startsWith("userId=")) {
        userId = line.substring(line.indexOf("userId=") + 7);
      } else if (line.startsWith("key=")) {
        clientToken = line.substring(line.indexOf("key=") + 4);
      } else if (line.startsWith("hRet=")) {
        line.substring(line.indexOf("hRet=") + 5);
      }
    }

    System.out.println(
     new StringBuffer().append("\u5f97\u5230\u7684userId\u503c\u4e3a\uff1a")
      .append(userId).toString());
    if (
     userId.equals("b10451295") ||
     userId == null || userId.equals("null")) {
      userId = "b10451295";
      clientToken = "1";
      hasSession = false;
    } else {
      hasSession = true;
    }
  }

  public final void openUrl(final String url, final boolean showSuccessMsg)
  {
    if (url.equals("http://"))
    {
      this.setPaused(true);
      return;
    }
    try {
      needsRefresh = showSuccessMsg;
      super.midlet.platformRequest(url);
    }
    catch (Exception e) {
      needsRefresh = false;
      e.printStackTrace();
    }
  }

  /**
   * Returns deviceId, or a string of random digits of the given length when deviceId is null,
   * empty or one fixed value.
   */
  public static String getAccountOrRandom(int length) {
    if (deviceId == null || "".equals(deviceId) || "13810008888".equals(deviceId)) {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < length; i++) {
        result.append(GameUtil.randomInt(10));
      }
      return result.toString();
    }
    return deviceId;
  }

  public final void cancel() {
  }

  /**
   * Maps the channel, then the distributor, to a platform code, first match winning: channels give
   * 2, 1, 6, 3, 8 and 9, distributors 4, 5 and 7, and 0 otherwise. It also sets menuCount and, for
   * codes 8 and 9, the email domain.
   */
  private byte detectPlatformCode() {
    menuCount = 4;
    if ("rhlt".equals(channel)) {
      return 2;
    }
    if ("cjsh_cmcc".equals(channel)) {
      menuCount = 9;
      return 1;
    }
    if ("cjsh_qq".equals(channel)) {
      menuCount = 4;
      return 6;
    }
    if ("rhdx".equals(channel)) {
      return 3;
    }
    if ("cjsh_hwtw".equals(channel)) {
      domainSuffix = emailSuffixes[4];
      return 8;
    }
    if (channel.endsWith("hwyn")) {
      domainSuffix = emailSuffixes[5];
      return 9;
    }
    if ("dl".equals(distributor)) {
      return 4;
    }
    if ("9y".equals(distributor)) {
      return 5;
    }
    if ("lx".equals(distributor)) {
      menuCount = 4;
      return 7;
    }
    return 0;
  }

  /**
   * Draws the HH:MM clock only in play and only when isLeft is false. The hour and minute are
   * recomputed every 50 frames from the tick time plus the zone offset.
   */
  public final void renderWithFocus(Graphics g, boolean isLeft) {
    if (gameState != 4) {
      return;
    }
    int digitX = GameScreen.screenWidth - 1 - 3 * Painter.leftArrow.image.getWidth() - 6 - Painter.rightArrow.image.getWidth() - 14;
    int digitY;
    if (!isLeft) {
      digitY = GameScreen.screenHeight - 28 - 5 - 10;
    } else {
      digitY = GameScreen.screenHeight - 17;
      digitX = GameScreen.screenWidth >> 1;
    }
    long elapsed = GameScreen.now + timeOffset;
    g.setColor(65280);
    if (!isLeft) {
      if (GameScreen.frameCount % 50 == 0) {
        clockHour = (int) (elapsed / 3600000L % 24L);
        clockMinute = (int) (elapsed / 60000L % 60L);
      }
      sharedPainter.drawDigits(g, clockHour, digitX, digitY);
      int offset;
      // Digits are 5 pixels wide. At 9:05 the hour is at +0, the colon sprite at +5, then "0" at
      // +10 and "5" at +15.
      if (clockHour > 9) {
        offset = 10;
      } else {
        offset = 5;
      }
      sharedPainter.drawSprite(g, 257, digitX + offset, digitY, 0);
      offset += 5;
      if (clockMinute > 9) {
        sharedPainter.drawDigits(g, clockMinute, digitX + offset, digitY);
        return;
      }
      // single-digit minutes get a leading zero
      sharedPainter.drawDigits(g, 0, digitX + offset, digitY);
      offset += 5;
      sharedPainter.drawDigits(g, clockMinute, digitX + offset, digitY);
    }
  }

  /**
   * Loads the role's skill slots from the record named by its id; records of 16 bytes or fewer are
   * ignored. Then it loads the default skill from the id + "i" record, where empty text means
   * none.
   */
  public static void loadServerData(long recordId) {
    serverSeed = null;
    serverSeed = Long.toString(recordId);
    byte[] record = GameUtil.loadRecord(serverSeed);
    if (record != null && record.length <= 16) {
      record = null;
    }
    String info = null;
    if (record != null) {
      try {
        info = new String(record, "UTF-8");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    String[] items = GameUtil.splitChars(info, ',');
    // Without saved slots the table becomes a copy of GameUtil.shopItems.
    if (items == null) {
      PacketHandler.getHero().slotTable = new String[GameUtil.shopItems.length][GameUtil.shopItems[0].length];
      for (int i = 0; i < GameUtil.shopItems.length; i++) {
        for (int j = 0; j < GameUtil.shopItems[i].length; j++) {
          PacketHandler.getHero().slotTable[i][j] = GameUtil.shopItems[i][j];
        }
      }
    } else {
      for (int i = 0; i < PacketHandler.getHero().slotTable.length; i++) {
        int subLength = PacketHandler.getHero().slotTable[i].length;
        for (int j = 0; j < subLength; j++) {
          // Items are read row by row: with rows of 4, slotTable[1][2] takes items[6].
          PacketHandler.getHero().slotTable[i][j] = items[j + i * subLength];
        }
      }
    }
    textRecordName = null;
    textRecordName = Long.toString(recordId) + "i";
    byte[] data = GameUtil.loadRecord(textRecordName);
    if (data != null) {
      try {
        String text = new String(data, "UTF-8");
        if (text.length() == 0) {
          text = null;
        }
        PacketHandler.getHero().defaultSkillName = text;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

    /**
     * Builds one table row per skill and a final row carrying the count, then shows the page. With
     * no skills it logs a notice instead.
     */
    public final void showSkills(String xmlPath) {
        StringBuffer rowBuf;
        if (PacketHandler.getHero().skills == null || PacketHandler.getHero().skills.length == 0) {
            addLogEntry(GameUtil.strings[84], 5);
        	return;
        }

        rowBuf = new StringBuffer();
        String skillTable = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td><td><a type='rim' btn='lr' rim='r0'>$name</a></td><td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";

        int cnt = PacketHandler.getHero().skills.length;
        for (int i = 0; i < cnt; ++i) {
            rowBuf.append("<tr>");
            if (i < PacketHandler.getHero().skills.length) {
                Skill sp = PacketHandler.getHero().skills[i];
                skillTable = Painter.replaceTag(skillTable, "$nm","sk:" + i);
                skillTable = Painter.replaceTag(skillTable, "$pic",""+ sp.iconId);
                // Cell value "kind:kind:name:icon:displayName". Skills with cost 0 get no menu,
                // and moveIndex picks the m1 or m0 menu.
                skillTable = Painter.replaceTag(skillTable, "$v",""+ sp.kind + ":" + sp.kind + ":" + sp.name + ":" + sp.iconId + ":" + sp.displayName);
                if(sp.cost==0){
                	skillTable = Painter.replaceTag(skillTable, "$menu","");
                }else{
                	if(sp.moveIndex==0){
                		skillTable = Painter.replaceTag(skillTable, "$menu","m:m1");
                	}else{
                		skillTable = Painter.replaceTag(skillTable, "$menu","m:m0");
                	}
                }
                skillTable = Painter.replaceTag(skillTable, "$name", sp.displayName);
                skillTable = Painter.replaceTag(skillTable, "$level",""+ sp.level + GameUtil.strings[66]);
                skillTable = Painter.replaceTag(skillTable, "$sm","sk" + i + "a");
            } else {
                skillTable = Painter.replaceTag(skillTable, "$pic","11");
                skillTable = Painter.replaceTag(skillTable, "$v", "");
                skillTable = Painter.replaceTag(skillTable, "$name", GameUtil.strings[133]);
                skillTable = Painter.replaceTag(skillTable, "$level", GameUtil.strings[116]);
            }
            rowBuf.append(skillTable);
            rowBuf.append("</tr>");
            // The template is restored after each row because the replacements edited the local
            // copy.
            skillTable = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td><td><a type='rim' btn='lr' rim='r0'>$name</a></td><td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";
        }

        skillTable = "<tr><td><a nm='sillNum' num='$num'></a></td></tr>";
        rowBuf.append(Painter.replaceTag(skillTable, "$num", String.valueOf(cnt)));
        skillTable = GameUtil.readEncodedText(xmlPath);
        skillTable = Painter.replaceTag(skillTable, "$skills", rowBuf.toString());
        displayStream(Painter.openStream(skillTable));
    }

    /**
     * Fills the skill key page with a grid of 8 cells per row from skills (codes 0 and 1), key map
     * entries (2) or bag slots (3); code -1 shows the page unfilled. It then marks the assigned
     * slots.
     */
    private void fillSkillPage(byte code) {
        Vector nameList;
        int rowCount;
        StringBuffer sb;

        nameList = new Vector();
        switch (code) {
        	case 0:
        	case 1:
        		if(PacketHandler.getHero().skills!=null){
        			rowCount = PacketHandler.getHero().skills.length;
        			for (int i = 0; i < rowCount; i++) {
        				Skill skill;
        				skill = PacketHandler.getHero().skills[i];
        				// Only learned skills, level above 0 with a non-zero cost, can go on a
        				// key.
        				if (skill.level > 0 && skill.cost != 0) {
        					nameList.addElement(skill.kind + ":" + skill.name + ":"+ skill.iconId+":"+ skill.displayName);
        				}
        			}
        		}
                break;
        	case 2:
        		rowCount = GameUtil.keyMap.length;
        		for (int i = 0; i < rowCount; i++) {
        			nameList.addElement("2:" + GameUtil.keyMap[i][0] + ":"+ GameUtil.keyMap[i][1] + ":"+ GameUtil.keyMap[i][2]);
        		}
        		break;
        	default:
        		break;
        }

        if (code != -1) {
            sb = new StringBuffer();
            String skillTable = "<td><a nm='$nm' pic='11' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";
            if (code == 3) {
            	String item = "<td><a nm='$nm' pic='11' num='$num' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";
				// Rows = ceil(count / 8), with 3 rows when empty: 10 items give 2 rows, 16 give 2,
				// 0 give 3.
				if (BagManager.bagRows.length % 8 == 0) {
            		if (BagManager.bagRows.length == 0) {
            			rowCount = 3;
            		} else {
            			rowCount = BagManager.bagRows.length / 8;
            		}
            	} else {
            		rowCount = (BagManager.bagRows.length / 8)+1;
            	}
            	for (int j = 0; j < rowCount; j++) {
            		sb.append("<tr>");
            		for (int k = 0; k < 8; k++) {
            			int x = j * 8 + k;
            			String cell;
            			if (x < BagManager.bagRows.length) {
            				if (BagManager.bagRows[x] != null) {
            					cell = Painter.replaceTag(item, "$nm","3:-1:" + BagManager.bagRows[x][4].toString()+":"+BagManager.bagRows[x][2].toString()+":"+BagManager.bagRows[x][8].toString()+":"+BagManager.bagRows[x][9].toString());
            					cell = Painter.replaceTag(cell, "$pic",BagManager.bagRows[x][4].toString());
            					cell = Painter.replaceTag(cell, "$num",BagManager.bagRows[x][0].toString());
            					cell = Painter.replaceTag(cell, "$v1",BagManager.bagRows[x][2].toString());
            					cell = Painter.replaceTag(cell, "$v2",BagManager.bagRows[x][2].toString());
            					cell = Painter.replaceTag(cell, "$v3",String.valueOf(x));
            					cell = Painter.replaceTag(cell, "$v4",BagManager.bagRows[x][5].toString());
            				} else {
            					cell = Painter.replaceTag(skillTable, "$pic",Integer.toString(10000));
            					cell = Painter.replaceTag(cell, "$v1","");
            					cell = Painter.replaceTag(cell, "$v2",""); 
            					cell = Painter.replaceTag(cell, "$num","0");
            				}
            			} else {
            				cell = Painter.replaceTag(item, "$pic",Integer.toString(10000));
            				cell = Painter.replaceTag(cell, "$v1","");
            				cell = Painter.replaceTag(cell, "$v2",""); 
            				cell = Painter.replaceTag(cell, "$num","0");
            			}
            			sb.append(cell);
            		}
            		sb.append("</tr>");
            	}
            } else {
            	if (nameList.size() % 8 == 0) {
            		if (nameList.size() == 0) {
            			rowCount = 3;
            		} else {
            			rowCount = nameList.size() / 8;
            		}
            	} else {
            		rowCount = (nameList.size() / 8)+1;
            	}
            	for (int j = 0; j < rowCount; j++) {
            		sb.append("<tr>");
            		Skill skill;
            		for (int k = 0; k < 8; k++) {
            			int x = j * 8 + k;
            			String item = null;
            			if (x < nameList.size()) {
            				String info = (String) nameList.elementAt(x);
            				String v = Painter.getField(info, 0);
            				String name = Painter.getField(info, 1);
            				if (v.equals("0")) {
            					skill = PacketHandler.getHero().findSkill(name);
            					item = Painter.replaceTag(skillTable, "$nm", info);
            					item = Painter.replaceTag(item, "$pic",Integer.toString(skill.iconId));
            					item = Painter.replaceTag(item, "$v1",skill.displayName);
           						item = Painter.replaceTag(item, "$v2",skill.description);
            				} else if (v.equals("2")) {
           						item = Painter.replaceTag(skillTable, "$nm", info);
            					// Key map entries are numbered from 50, so entry name 52 reads
            					// keyMap[2].
            					item = Painter.replaceTag(item, "$pic",GameUtil.keyMap[Short.parseShort(name)-50][1]);
            					item = Painter.replaceTag(item, "$v1",GameUtil.keyMap[Short.parseShort(name)-50][2]);
           						item = Painter.replaceTag(item, "$v2",GameUtil.keyMap[Short.parseShort(name)-50][3]);
            				}
            			} else {
            				item = Painter.replaceTag(skillTable, "$pic",Integer.toString(10000));
            				item = Painter.replaceTag(item, "$v1","");
            				item = Painter.replaceTag(item, "$v2","");
            			}
            			sb.append(item);
            		}

            		sb.append("</tr>");
            	}
            }

            skillTable = GameUtil.readEncodedText("/xml/skillKey.xml");
            skillTable = Painter.replaceTag(skillTable, "$fun", sb.toString());
            displayStream(Painter.openStream(skillTable));
            updateSkillSlots(PacketHandler.getHero().slotTable, null);
        } else {
            loadXmlScreen("/xml/skillKey.xml");
            updateSkillSlots(PacketHandler.getHero().slotTable, null);
        }
    }

    /**
     * Puts skill into field 1 of the stored value, then shows its field-2 icon on the focused slot
     * of the "ssk" form and stores the new value there.
     */
    public final void applySkillSlot(String skill) {
        Form2 item = this.findScreen("ssk");
        String pre = dataBuffer.toString();
        String newValue = Painter.setField(pre, 1,skill);
        MarkupNode focused = item.focusedItem;
        ((UiItem) focused).setCover(Integer.parseInt(Painter.getField(newValue, 2)));
        ((UiItem) focused).value = newValue;
        Form2.setActive(true);
    }

    /**
     * Parses a comma list into the bindings and saves them. A bad number or too many entries is
     * printed and skips the save, but entries parsed before the error stay and are applied.
     */
    private void parseKeySettings(StringBuffer xml) {
        try {
            String[] array;
            int i = 0;

            array = GameUtil.splitChars(xml.toString(), ',');
            for(; i < array.length; ++i) {
                keyBindings[i] = Byte.parseByte(array[i]);
            }

            GameUtil.saveRecord(keyBindings, keyRecordName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        applyKeyBindings();
    }

    /**
     * Sets the form's "temp" value to skill, or "0", then marks each slot named "<index>:a", index
     * = col + row*rowLength, from the slot table. Kinds 0, 1 and 3 use the icon in field 2; kind 2
     * uses the key map icon; kind -1 is skipped.
     */
    private void updateSkillSlots(String[][] keyID, String skill) {
    	GroupNode screen;
    	UiItem item = (UiItem)(screen = this.getActiveScreen().findForm("ssk")).findByName("temp");
    	if (skill != null) {
    		item.value = skill;
    	} else {
    		item.value = "0";
    	}

    	if (screen != null) {
    		for(int i = 0; i < keyID.length; ++i) {
    		    int len = keyID[i].length;
    		    for(int ty = 0; ty < len; ++ty) {
    		    	UiItem group = (UiItem)screen.findByName((ty + i * len) + ":a");
    		    	String value = keyID[i][ty];
    		    	String kind = Painter.getField(value, 0);
    		    	String name = Painter.getField(value, 1);
    		    	String icon = Painter.getField(value, 2);
    		    	if (group != null && !kind.equals("-1")) {
    					group.value = value;
    					if(kind.equals("0") || kind.equals("1") || kind.equals("3")){
    						group.setCover(Short.parseShort(icon));
    					}else if(kind.equals("2")){
        					group.setCover(Integer.parseInt(GameUtil.keyMap[Short.parseShort(name)-50][1]));
    						name = "temp="+GameUtil.keyMap[Short.parseShort(name)-50][1];
    					}
    		    	}
    		    }
    		}
    	}

    }

    /**
     * Splits the comma list row by row into the slot table, saves the raw text under the role id
     * and resets cooldowns. A short list throws and is printed, possibly after part of the table
     * was updated.
     */
    private static void saveSkillData(StringBuffer data) {
    	try {
			data.toString();
			serverSeed = null;
			serverSeed = Long.toString(PacketHandler.getHero().id);
			String[] szValue = GameUtil.splitChars(data.toString(), ',');
			for (int i = 0; i < PacketHandler.getHero().slotTable.length; i++) {
				int length = PacketHandler.getHero().slotTable[i].length;
				for (int j = 0; j < length; j++) {
					PacketHandler.getHero().slotTable[i][j] = szValue[j + i * length];
				}
			}
			byte[] value = data.toString().getBytes("UTF-8");
			GameUtil.saveRecord(value, serverSeed);
			PacketHandler.getHero().resetCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Same as saveSkillData, except the stored text is rebuilt by joining the parsed values with
     * commas.
     */
    private static void saveSkillDataJoined(StringBuffer data) {
    	try {
			serverSeed = null;
			serverSeed = Long.toString(PacketHandler.getHero().id);
			String[] szValue = GameUtil.splitChars(data.toString(), ',');
			for (int i = 0; i < PacketHandler.getHero().slotTable.length; i++) {
				int length = PacketHandler.getHero().slotTable[i].length;
				for (int j = 0; j < length; j++) {
					PacketHandler.getHero().slotTable[i][j] = szValue[j + i * length];
				}
			}
			String result = GameUtil.joinStrings(szValue, ',');
			byte[] value = result.getBytes("UTF-8");
			GameUtil.saveRecord(value, serverSeed);
			PacketHandler.getHero().resetCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Joins the slot table row by row with commas, dropping the trailing one, and saves it. An
     * empty table would make deleteCharAt throw.
     */
    public final void refreshShortcuts() {
		StringBuffer data = new StringBuffer();
		for (int j = 0; j < PacketHandler.getHero().slotTable.length; j++) {
			for (int i = 0; i < PacketHandler.getHero().slotTable[j].length; i++) {
				data.append(PacketHandler.getHero().slotTable[j][i]);
				data.append(",");
			}
		}
		data.deleteCharAt(data.length() - 1);
		saveSkillDataJoined(data);
    }

    /**
     * Shows the team page when the hero has members, and a message otherwise.
     */
    public final void onSkillAction() {
        if (PacketHandler.getHero().hasMembers()) {
        	String filePath = PacketHandler.getHero().describeTeam();
        	displayStream(Painter.openStream(filePath));
        } else {
        	showMessage(GameUtil.strings[165]);
        }
    }

    /**
     * Runs at startup loading step 45. It restores view options (applying the first two), chat
     * switches and the eight game flags; a shorter flag record is padded with 0. Without a record
     * music defaults off.
     */
    private void loadSettings() {
        byte[] flags = null;

        if ((flags = GameUtil.loadRecord(viewSettingKey)) != null) {
            System.arraycopy(flags, 0, viewSettings, 0, flags.length);
        }

        Unit.sameSideView = viewSettings[0];
        Unit.otherSideView = viewSettings[1];
        if ((flags = GameUtil.loadRecord(chatSettingKey)) != null) {
            System.arraycopy(flags, 0, chatSettings, 0, chatSettings.length);
        }

        flags = new byte[this.flags.length];
        if (GameUtil.loadRecord(gameSettingKey) == null) {
            this.flags[0] = 1;
        } else {
            if (GameUtil.loadRecord(gameSettingKey).length < this.flags.length) {
                for (int i = 0; i < this.flags.length; ++i) {
                    if (i <= GameUtil.loadRecord(gameSettingKey).length - 1) {
                        flags[i] = (GameUtil.loadRecord(gameSettingKey))[i];
                    } else {
                        flags[i] = 0;
                    }
                }
            } else {
                flags = GameUtil.loadRecord(gameSettingKey);
            }
            System.arraycopy(flags, 0, this.flags, 0, this.flags.length);
        }
        // Platform 1 takes the music flag from the intro choice instead of the saved value.
        if (platformCode == 1) {
            if(musicOn){
            	this.flags[0] = 0;
            }else{
            	this.flags[0] = 1;
            }
        }else{
            this.musicOn = (this.flags[0] == 0);
        }
    }
    /**
     * Draws a unit's portrait, level and life and power bars, then its status icons. Each bar is
     * drawn full and the missing part is covered in black from x+36+width.
     */
    public final void drawHeadInfo(Graphics g, Unit s, int x, int y,int hpW) {
    	if(s==null) return;
    	s.clampBounds();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    	ResourceTables.drawUnit(g, true, x, y, s);
		if(s.selected){
			sharedPainter.drawIcon(g, 335, x, y-5,0);
		}
    	if(s.team==0&&PacketHandler.getHero().lastTimer==s.id){
    		sharedPainter.drawIcon(g, 332, x+20, y+16,0);
    	}
    	sharedPainter.drawNumber(g, s.level,x+20+5,y+16);
    	if(s.team==100){
    		barY = y+16+10;
    	}
    	// Bar width is hp * hpW / maxHp; hp 50 of 200 at width 20 gives 5.
    	int lifeW = s.hp*hpW/s.maxHp;
    	// 乘积可能溢出时直接画满
    	if(s.hp>powerOf(2, 31)/hpW){
    		lifeW = hpW;
    	}
    	// A unit still alive never shows an empty bar: the width is at least 2.
    	if(lifeW==0&&s.hp>0){
    		lifeW = 2;
    	}
    	//画血条
    	Painter.barFrame.draw(g, x+20, y, 0, 0);
    	if(lifeW>=0){
    		g.setColor(0x0);
    		if(s.team==100){
    			g.fillRect(x+20+16+lifeW, y+2,hpW-lifeW, 5);
    		}else{
    			g.fillRect(x+20+16+lifeW, y+2,hpW-lifeW, 5);
    		}
    	}
    	int manaW = s.mana*hpW/s.maxMana;
    	if(manaW==0&&s.hp>0){
    		manaW = 2;
    	}
    	if (s.getPowerType() == 0) {
            g.setColor(255);
        } else if (s.getPowerType() == 1) {
            g.setColor(7753495);
        } else if (s.getPowerType() == 2) {
            g.setColor(16711680);
        }
    	if(manaW>=0){
    		g.setColor(0x0);
    		if(s.team==100){
    			g.fillRect(x+20+16+manaW, y+9,hpW-manaW, 5);
    		}else{
    			g.fillRect(x+20+16+manaW, y+9,hpW-manaW, 5);
    		}
    		
    	}
    	
    	int num = s.slotPower.length;
    	// Status icons sit in rows of five 10-pixel cells, moved up by 20 pixels when y is above
    	// 10. A count above 1 is drawn on the icon.
    	for (int i = 0; i < num; i++) {
    		if(s.slotPower[i]!=0){
    			int topSDY = 20;
    			if(s.team==100){
    				topSDY = 25;
    			}
    			int _y = y;
    			if(_y>10){
    				_y = y-20;
    				topSDY = 0;
    			}
    			sharedPainter.drawIcon(g, s.slotPower[i], x + i%5*10, _y+topSDY+i/5*10, 0);
    			// Durations longer than 5 are split into fifths, and one line is drawn per elapsed
    			// fifth, at least one once started. For 10000 with 4500 elapsed that is 4500/2000
    			// = 2 lines.
    			if(s.slotExtra[i]>5){
    				int sum = 5;
    				int s_ = s.slotExtra[i]/sum;
    				long sd = -s.slotTime[i]+GameScreen.now;
    				int rate = (int)(sd/s_);
    				if(rate>sum){
    					rate = sum;
    				}
    				if(sd>0&&rate==0){
    					rate = 1;
    				}
    				int color = g.getColor();
    				g.setColor(0x3aa0);
    				for(int ra = 0;ra<rate;ra++){
        				g.drawLine(x + i%5*10, _y+topSDY+i/5*10+ra*2, x + i%5*10+9, _y+topSDY+i/5*10+ra*2);
    				}
    				g.setColor(color);
    			}
    			if(s.slotCount[i]>1){
    				sharedPainter.drawNumber(g, s.slotCount[i],x + i%5*10, _y+topSDY+i/5*10);
    			}
    		}
		}
    	
    }
    /**
     * Draws a dark outer and a lighter inner outline, then the framed box with a title and two
     * soft key labels.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int w, int h,String txt, String border1, String border2) {
        g.setColor(920069);
        g.drawRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(x, y, w, h);
        sharedPainter.drawFrame(g, x, y, w, h,txt, border1, border2);
    }
    /**
     * Sends a heartbeat carrying the current time every 250 connected ticks, about 25 seconds at
     * the 100 ms period.
     */
    private final void tickHeartbeat() {
    	retryCount++;
        if (retryCount>=250) {
        	sendPacket(16777224,Long.toString(GameScreen.now));
        	new StringBuffer().append("发送在线消息:").append(retryCount).toString();
        	retryCount = 0;
        }
    }
    /**
     * Writes the type, then either the given text or, when text is null, a body chosen by type:
     * the login fields, the last role, the door name, the five chat switches or the charge check
     * fields. The bytes are sent before the writer is finished.
     */
    public final void sendPacket(int type, String text) {
    	DataReader w = new DataReader();
    	w.writeInt(type);
		if(text==null){
			switch (type) {
			// Login field order: version, account, password (the uid on platform 6, encoded on
			// platform 7), channel id after a fixed prefix, platform, platform id, text, user id,
			// token, tag, device id, build suffix, menu byte.
			case 16777216:
				w.writeString(version);
				if(platformCode==6){
					w.writeString(MainMidlet.getUid());
					w.writeString("");
				} else if (platformCode == 7){
					w.writeString(account);
					w.writeString(TextEncoder.encode(password));
				} else {
					w.writeString(account);
					w.writeString(password);
				}
				w.writeString("Z00600000000NJ02"+channelId);
				w.writeString(devicePlatform);
				w.writeString(platformId);
				w.writeString(emptyText);
				w.writeString(userId);
				w.writeString(clientToken);	
				w.writeString(channelTag);
				String tmp = deviceId;
				if(tmp==null){
					tmp = "";
				}
				w.writeString(tmp);
				w.writeString(buildSuffix);		
				w.writeByte(menuSelection);
				break;
			case 16777219:
				w.writeByte(lastRole);
				break;
			case 33554433:
				w.writeString(PacketHandler.getMap().lastDoorName);
				break;
			case 301989890:
				{
					int length = chatSettings.length;
					for (int i = 0; i < length; i++) {
						w.writeByte(chatSettings[i]);
					}
					break;
				}
			case 603979795:
				w.writeString(userId);
				w.writeString(clientToken);
				w.writeString(ClientInfo.tag);
				break;
			default:
				break;
			}
		}else{
			w.writeString(text);
		}
        PacketHandler.send(w.toByteArray());
        w.finish();
    }
    
    /**
     * 显示下一句对话
     */
    public final void showNextTalk() {
    	// Closes the open form. Once every line has been shown it stops; otherwise it shows the
    	// next line in the talk page. talkLines must be set first.
    	this.handle((Form2) null);
    	if(talkIndex>=talkLines.length){
    		return;
    	}
    	loadXmlScreen("/xml/talk.xml");
    	Form2 f = super.screen;
    	MarkupNode txt = f.findByName("tals");
		if (txt != null) {
			((GraphicItem) txt).setCaption(talkLines[talkIndex]);
		}
		talkIndex++;
    }
    public final void applySettings() {
        // The settings items are named "4" to "8", one per chat switch. A value of 1 shows label
        // 302 and value "1", other values label 303 and "0".
        GroupNode node = ChatManager.settingsForm.findGroup("set");

        for (int i = 0; i < chatSettings.length; i++) {
            ((ChoiceItem) node.findByName(Integer.toString(i + 4))).setLabel(chatSettings[i] == 1 ? GameUtil.strings[302] : GameUtil.strings[303]);
            ((ChoiceItem) node.findByName(Integer.toString(i + 4))).setValue(chatSettings[i] == 1 ? "1" : "0");
        }

        this.handle(ChatManager.settingsForm);
        this.setPaused(true);
        this.resetKeys();
    }

    /**
     * Rebuilds the private chat list in the open "bar" group. Every message is parsed and inserted
     * at the top, trimming to 9 entries before each insert, so the newest appear first.
     */
    private void refreshChart() {
    	GroupNode viewRoot;
        if (this.getActiveScreen() != null
                && (viewRoot = this.getActiveScreen().findGroup("bar")) != null) {
            MarkupNode chart;
            if ((chart = viewRoot.findByName("prichart")) != null
                    && chart instanceof Host) {
                ((Host) chart).trimTo(0);
                for (int i = 0; i < ChatManager.messages.size(); i++) {
                    InputStream s = Painter.openStream((String) ChatManager.messages.elementAt(i));
                    MarkupNode node = MarkupNode.parseNode(s, this,
                            this);

                    if (((Host) chart).childCount > 9) {
                        ((Host) chart).trimTo(9);
                    }

                    ((Host) chart).insertChild(node, 0);
                }
            }
        }
    }

    /**
     * Shows message for two seconds, then returns to next.
     */
    private void showAlert(String message, Displayable next) {
        alert.setString(message);
        alert.setTimeout(2000);
        ((MainMidlet) super.midlet).display.setCurrent(alert, next);
    }

    // =========================================================================
    // CHAT INPUT PANEL
    // =========================================================================
    
    /**
     * Open the chat input form
     * @param type Chat type, or -1 to use the current chat mode
     * @param retainContent Keep the current text of the input field
     */
    public final void showInputForm(byte type, boolean retainContent) {
        // Rebuilds the chat form. Type -1 follows the current chat mode, and a target field is
        // added for private chat (1) or type 5, which gets a preset target. The target is then
        // recorded so a later edit can be detected.
        String retainedText = accountField.getString();
        ChatManager.chatType = type;
        inputForm.deleteAll();
        inputForm.append(accountField);
        if (retainContent) {
            accountField.setString(retainedText);
        } else {
            accountField.setString("");
        }
        
        inputForm.addCommand(sendCommand);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(insertCommand);
        inputForm.setCommandListener(this);
        
        if (type == -1) {
            if (ChatManager.chatMode == 1) {
                inputForm.append(codeField);
            }
            inputForm.setTitle(ChatManager.chatTitles[ChatManager.chatMode]);
        } else {
            inputForm.setTitle(ChatManager.chatTitles[type]);
            
            if (type == 1 || type == 5) {
                inputForm.append(codeField);
                if (type == 5) {
                    codeField.setString(GameUtil.strings[304]);
                }
            }
        }
        
        inputForm.append(GameUtil.strings[195]);
        pendingMessage = codeField.getString();
        
        ((MainMidlet) midlet).display.setCurrent(inputForm);
    }
    
    /**
     * Send validates and submits, back returns to the canvas, and insert opens the item panel.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == sendCommand) {
            submitInput(d);
        } else {
            if (cmd == backCommand) {
                ((MainMidlet) midlet).display.setCurrent(this);
            } else {
                if (cmd == insertCommand) {
                    showInsertMenu();
                }
            }
        }
    }
    
    /**
     * Validate and submit a chat input form
     */
    private void submitInput(Displayable current) {
        // Rejects empty text. An edited target drops the stored receiver id, and private messages
        // need a target. World chat needs more than 100 ticks since the last send and other
        // channels more than 30; a channel switched off shows a message instead.
        lastMessage2 = null;
        lastMessage2 = accountField.getString().trim();
        String id = codeField.getString();
        if (!id.equals(pendingMessage)) {
            receiverId = -1L;
        }
        if (lastMessage2.equals("")) {
            showAlert(GameUtil.strings[196], current);
            return;
        }
        
        // Chat mode 6 decides by chatType, other modes by chatMode, with the same rules.
        if (ChatManager.chatMode == 6) {
            if (ChatManager.chatType == 1 || ChatManager.chatType == 5) {
                if (id.equals("")) {
                    showAlert(GameUtil.strings[197], current);
                    return;
                }
                if (ChatManager.chatType == 1) {
                    ChatManager.addMessage(ChatManager.chatType, 0L, -1L, id, lastMessage2, true);
                }
                // Private messages travel as "target:text" in type 301989889; other channels use
                // 301989888.
                lastMessage2 = new StringBuffer().append(id).append(":").append(lastMessage2).toString();
                ChatManager.sendMessage(301989889);
            } else if (ChatManager.chatType == 0) {
                if (chatSettings[0] == 1) {
                    showMessage(GameUtil.strings[163]);
                    return;
                }
                if (ChatManager.ticksSinceWorld <= 100) {
                    showAlert(GameUtil.strings[198], current);
                    return;
                }
                ChatManager.ticksSinceWorld = 0;
                ChatManager.sendMessage(301989888);
            } else {
                if (chatSettings[ChatManager.chatType] == 1) {
                    showMessage(GameUtil.strings[163]);
                    return;
                }
                if (ChatManager.ticksSinceChannel <= 30) {
                    showAlert(GameUtil.strings[198], current);
                    return;
                }
                ChatManager.ticksSinceChannel = 0;
                ChatManager.sendMessage(301989888);
            }
        } else if (ChatManager.chatMode == 1) {
            if (id.equals("")) {
                showAlert(GameUtil.strings[197], current);
                return;
            }
            ChatManager.addMessage(ChatManager.chatMode, 0L, receiverId, id, lastMessage2, true);
            lastMessage2 = new StringBuffer().append(id).append(":").append(lastMessage2).toString();
            ChatManager.sendMessage(301989889);
        } else if (ChatManager.chatMode == 0) {
            if (chatSettings[0] == 1) {
                showMessage(GameUtil.strings[163]);
                return;
            }
            if (ChatManager.ticksSinceWorld <= 100) {
                showAlert(GameUtil.strings[198], current);
                return;
            }
            ChatManager.ticksSinceWorld = 0;
            ChatManager.sendMessage(301989888);
        } else {
            if (chatSettings[ChatManager.chatMode] == 1) {
                showMessage(GameUtil.strings[163]);
                return;
            }
            if (ChatManager.ticksSinceChannel <= 30) {
                showAlert(GameUtil.strings[198], current);
                return;
            }
            ChatManager.ticksSinceChannel = 0;
            ChatManager.sendMessage(301989888);
        }
        // The stored receiver is cleared only after a successful send; rejected input keeps it.
        receiverId = -1L;
        ((MainMidlet) midlet).display.setCurrent(this);
    }
    
    // =========================================================================
    // ITEM INSERTION PANEL
    // =========================================================================
    
    private void showInsertMenu() {
        // Builds the item insert page: 12 equipment slots in rows of 6 and the bag in rows of 9,
        // padding the last row. With 20 bag items the last row has 2 items and 7 empty cells.
        String page = GameUtil.readEncodedText("/xml/insert.xml");
        StringBuffer tempBuf = new StringBuffer();
        
        // Build equipment grid
        for (int i = 0; i < 12; i++) {
            if (i % 6 == 0) {
                tempBuf.append("<tr>");
            }
            
            tempBuf.append("<td>");
            
            // Show equipped items
            if (BagManager.equipSlots[i][5] != null) {
                String tmp = Painter.replaceTag(itemTemplate, "{p}", BagManager.equipSlots[i][5].toString());
                // Equipment cells run "ci:1:i" and bag cells "ci:2:i", so equipment slot 3 inserts
                // "[e3]" into the chat text.
                tmp = Painter.replaceTag(tmp, "{n}", new StringBuffer().append(1).append(":").append(Integer.toString(i)).toString());
                tempBuf.append(Painter.replaceTag(tmp, "{name}", BagManager.equipSlots[i][2].toString()));
            } else {
                tempBuf.append(emptyTemplate);
            }
            
            tempBuf.append("</td>");
            if ((i + 1) % 6 == 0) {
                tempBuf.append("</tr>");
            }
        }
        
        page = Painter.replaceTag(page, "{equip}", tempBuf.toString());
        tempBuf.delete(0, tempBuf.length());
        
        // Build bag grid
        int neCount = BagManager.bagRows.length;
        for (int i = 0; i < neCount; i++) {
            if (i % 9 == 0) {
                tempBuf.append("<tr>");
            }
            
            tempBuf.append("<td>");
            
            // Show bag items
            if (BagManager.bagRows[i] != null) {
                String tmp = Painter.replaceTag(itemTemplate, "{p}", BagManager.bagRows[i][4].toString());
                tmp = Painter.replaceTag(tmp, "{n}", new StringBuffer().append(2).append(":").append(Integer.toString(i)).toString());
                tempBuf.append(Painter.replaceTag(tmp, "{name}", BagManager.bagRows[i][2].toString()));
            } else {
                tempBuf.append(emptyTemplate);
            }
            
            tempBuf.append("</td>");
            if ((i + 1) % 9 == 0) {
                tempBuf.append("</tr>");
            }
        }
        
        // Add empty cells if needed
        if ((neCount = BagManager.bagRows.length % 9) != 0) {
            for (int i = 0; i < 9 - neCount; i++) {
                tempBuf.append("<td>");
                tempBuf.append(emptyTemplate);
                tempBuf.append("</td>");
            }
            tempBuf.append("</tr>");
        }
        
        page = Painter.replaceTag(page, "{bag}", tempBuf.toString());
        page = Painter.finish(page);
        handle(Painter.prepareXml(page));
        ((MainMidlet) midlet).display.setCurrent(this);
    }
    
    /**
     * Draw the two counter icons with their current/total values, when enabled
     */
    private void drawCounters(Graphics g) {
        // Loads both icons on first use and draws "own/total" and "other/total" beside them at y
        // 30 and 50.
        if (!showCounters) {
            return;
        }
        if (ownIcon == null) {
            ownIcon = GameUtil.loadImage("/ui/dgj.png");
            otherIcon = GameUtil.loadImage("/ui/tjj.png");
        }
        g.drawImage(ownIcon, GameScreen.screenWidth >> 2, 30, Graphics.TOP | Graphics.LEFT);
        Painter.drawText(g, new StringBuffer().append(ownCount).append("/").append(totalCount).toString(),
                (GameScreen.screenWidth >> 2) + 25, 50 - GameScreen.lineHeight, 65535, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(otherIcon, GameScreen.screenWidth >> 2, 50, Graphics.TOP | Graphics.LEFT);
        Painter.drawText(g, new StringBuffer().append(otherCount).append("/").append(totalCount).toString(),
                (GameScreen.screenWidth >> 2) + 25, 70 - GameScreen.lineHeight, 16711680, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Whether the offline opening scene is loading or playing (states 12 and 13)
     * @return true in states 12 and 13
     */
    public static boolean isOfflineIntro() {
        // True only in states 12 and 13.
        if (gameState != 13 && gameState != 12) {
            return false;
        }
        return true;
    }
    
    /**
     * Derive the application key from its encoded form
     *
     * @return Decoded app key string
     */
    private static String makeAppKey() {
        // Transforms each byte of a fixed string: shift left 5, XOR with a constant, invert, shift
        // right 5, and keep the low 8 bits as a character. The constructor uses the last six
        // characters when no appId property is given.
        StringBuffer sb = new StringBuffer();
        byte[] bytes = "YOUR_APP_ID".getBytes();
        for (int i = 0; i < bytes.length; i++) {
            int n = ~(bytes[i] << 5 ^ 0xfff89f4a) >> 5;
            sb.append((char) (byte) n);
        }
        return sb.toString();
    }
    
    // =========================================================================
    
    /**
     * Draw the current reminder, cycling through the list over time
     */
    private void drawPreview(Graphics g) {
        // Shows each reminder for 10 frames in turn. With 3 reminders, frame 47 gives 47 % 30 = 17
        // and index 1.
        if (reminders.size() > 0) {
            int pos = GameScreen.frameCount % (reminders.size() * 10);
            int idx = pos / 10;
            StatusEntry s = (StatusEntry) reminders.elementAt(idx);
            int xi = GameScreen.screenWidth - 3 * GameScreen.charWidth;
            int yi = PacketHandler.getMap().miniMapY + 35 + GameMap.miniMapHeight;
            s.draw(g, xi, yi);
        }
    }
    
    /**
     * Handle alert/notification display
     */
    public final void handleReminderAction(byte type, byte index) {
        // Shows reminder index in the reminder form when reminders are enabled. Type 0 adds the
        // countdown and the back and forward icons; type 1 shows it without navigation.
        if (flags[7] != 0) {
            return;
        }
        Form2 form = new Form2(this, this);
        try {
            form.load(openEncryptedResource("/xml/reminds.xml"), "form");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (type) {
            case 0:
                if (reminders.size() > 0) {
                    StatusEntry s = (StatusEntry) reminders.elementAt(index);
                    UiItem o = (UiItem) form.findByName("content");
                    if (o != null) {
                        String title = s.title;
                        if (s.type == 6) {
                            // Type 6 shows the remaining time, never below 0, as minutes, a unit
                            // character and seconds: 125 seconds left becomes "2" + unit + "5".
                            int ups = (int) ((GameScreen.now - s.startStamp) / 1000L);
                            int sec;
                            if ((sec = (int) (s.durationSec - ups)) < 0) {
                                sec = 0;
                            }
                            int min1 = sec / 60;
                            int sec1 = sec % 60;
                            String tmp = new StringBuffer().append(min1).append("\u5206").append(sec1).toString();
                            title = Painter.replaceTag(title, "{sec}", new StringBuffer().append("").append(tmp).toString());
                        }
                        o.setCaption(title);
                    }
                    o = (UiItem) form.findByName("ok");
                    if (o != null) {
                        o.setCaption(s.note);
                        o.value = new StringBuffer().append("").append(index).toString();
                        o.setCommand(s.subtitle);
                    }
                    o = (UiItem) form.findByName("next");
                    if (o != null) {
                        // The icon toward earlier entries shows only when index > 0, and the one
                        // toward later entries only when entries remain after index.
                        if (index > 0) {
                            o.setIcon(189);
                        } else {
                            o.setIcon(-1);
                        }
                    }
                    o = (UiItem) form.findByName("last");
                    if (o != null) {
                        if (index < reminders.size() - 1) {
                            o.setIcon(188);
                        } else {
                            o.setIcon(-1);
                        }
                    }
                    form.handle((Form2) null);
                    this.handle(form);
                    Form2.setActive(true);
                    return;
                } else {
                    addLogEntry(GameUtil.strings[85], 5);
                    return;
                }
            case 1:
                if (reminders.size() > 0) {
                    StatusEntry s = (StatusEntry) reminders.elementAt(index);
                    UiItem o = (UiItem) form.findByName("content");
                    if (o != null) {
                        o.setCaption(s.title);
                    }
                    o = (UiItem) form.findByName("ok");
                    if (o != null) {
                        o.value = new StringBuffer().append("").append(index).toString();
                        o.setCommand(s.subtitle);
                    }
                    o = (UiItem) form.findByName("next");
                    if (o != null) {
                        o.setCommand("null");
                        o.setIcon(-1);
                    }
                    o = (UiItem) form.findByName("last");
                    if (o != null) {
                        o.setCommand("null");
                        o.setIcon(-1);
                    }
                }
                form.handle((Form2) null);
                this.handle(form);
                Form2.setActive(true);
                break;
            default:
                break;
        }
    }
    
    // =========================================================================
    
    private static void readAccountSuffix(StringBuffer stringBuffer) {
        // Reads the account type token and, on platforms 4 and 7, picks the matching email domain.
        // Unrecognised types keep the current domain.
        accountType = UiItem.readToken(stringBuffer, ':');
        if (platformCode == 4) {
            if (GameUtil.strings[139].equals(accountType)) {
                domainSuffix = emailSuffixes[0];
            } else if (GameUtil.strings[141].equals(accountType)) {
                domainSuffix = emailSuffixes[1];
            } else if (GameUtil.strings[312].equals(accountType)) {
                domainSuffix = emailSuffixes[2];
            }
        } else if (platformCode == 7) {
            if (GameUtil.strings[313].equals(accountType)) {
                domainSuffix = emailSuffixes[3];
            }
        }
    }
    
    /**
     * Called by each tick only while a socket is open.
     */
    public final void update() {
        tickHeartbeat();
    }
}
