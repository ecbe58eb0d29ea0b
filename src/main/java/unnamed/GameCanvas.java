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

public final class GameCanvas extends GameScreen implements CommandListener {
  public static int timerPeriod = 100;
  public static String version = "1.0";
  public static String buildSuffix = ".15";
  public static String channelCode = "cjsh";
  public static String channelTag = "";
  public byte pendingState;
  public byte[] roleIds;
  public short[] itemCodes;
  public String[] helpLines;
  public String[][] formTable;
  public byte introStep;
  public byte menuSelection = -1;
  public static byte memberLevel;
  public static byte dialogMode;
  public static byte fadeFlag;
  public int introFrame;
  public static Image[] iconImages = new Image[14];
  public static int cursorIndex;
  public int pendingAction = 0;
  private byte cursor2 = 0;
  public static int loadProgress;
  public static String accountName;
  public static String passportId = "";
  public static String buildInfo = null;
  public static String serverAddress = null;
  public static String accountInfo = null;
  public static String pendingUrl = null;
  public static String sessionKey = null;
  public static String targetName = null;
  public static String lastMessage = null;
  public static String userName = "";
  public static String password = "";
  public static String sessionToken2;
  public static GameUtil resourceCache = new GameUtil();
  public String buildId = "b10451295";
  public String clientToken = "";
  public byte chargeFlag;
  public static String emptyText = "";
  public String lastMessage2;
  public static String channelId = "ob";
  public static String channelTag2 = null;
  public static String accountType = "acctp";
  public static String serverSeed = "";
  public static String cacheKey = "";
  public static String keyBindingRecord = "key";
  public static String viewSettingKey = "set_view";
  public static String chatSettingKey = "set_chat";
  public static String gameSettingKey = "set_game";
  public static String subGameKey = "subgame";
  public static String oldKey = "old";
  public static String oldRoleKey = "oldRole";
  public static String netTipKey = "nettip";
  public static String platformName = "PHONE";
  public static String loginType = "mobile";
  public static boolean firstRun = true;
  public static Vector mainLog = new Vector();
  public static Vector bottomMessages = new Vector();
  public static String bannerMessage;
  private static short topScrollX = 0;
  private static short bottomScrollTicks = 0;
  private static short bannerTicks = 0;
  private byte topScrollLaps = 0;
  public int[] colorPalette = new int[]{16776960, 16777215, '\uff00', 16711680, 16155629, '\uff00'};
  public byte[] sessionKey2 = new byte[5];
  public byte[] keyBuffer = new byte[5];
  public byte[] flags = new byte[8];
  public static Form2 activeForm;
  public static Form2 mainLayoutLeft;
  public static String deviceId;
  public static String subgameId = "0";
  public static byte loginType2;
  private int retryCount = 0;
  public boolean needsRedraw;
  public static String sessionToken;
  public Image[] menuImages = new Image[19];
  public byte mode = 0;
  public static boolean hasValidUser;
  public static long lastDailyCheck = 0L;
  public static int counter = 0;
  public static String[] oldPasswords = new String[2];
  public static boolean connected;
  public static boolean firstOption = true;
  public static boolean logonPending;
  public static long lastTime = -1L;
  public Session activeSprite = null;
  public StringBuffer dataBuffer;
  public byte[] byteValues;
  public MapView activeForm2;
  private static int tickCounter = 0;
  public Vector records = new Vector();
  public Cache cacheInstance;
  public long scheduledTime = 0L;
  public long prevScheduled = 0L;
  public long prevFrame = 0L;
  public byte lagCount = 0;
  public boolean needsRefresh;
  public TimerTask gameTask = new TimerTask() {

    public final void run() {
      GameScreen.clockTime = System.currentTimeMillis();

      if ((GameContext.client != null) && (!GameContext.client.isClosed())) {
        refreshScreen();
        try {
          GameContext.processNetwork();
        } catch(Exception e) {
          e.printStackTrace();
        }
      }

      repaint();
      if (isShown())
        serviceRepaints();

      scheduledTime = scheduledExecutionTime();

      // Count ticks whose scheduled spacing drifts from the real clock; too many in a row drops back to state 2
      if (memberLevel == 4) {
        if (java.lang.Math.abs((scheduledTime - prevScheduled) - (GameScreen.clockTime - prevFrame)) > 100L) {
          lagCount++;
        } else
        if (lagCount > 0)
          lagCount = 0;
        if (lagCount > 5) {
          GameContext.getPlayerState().setScene((byte)2);
          GameContext.getPlayerState().showNotice(GameUtil.strings[174]);
        }
      }

      prevScheduled = scheduledTime;
      prevFrame = GameScreen.clockTime;
      if (needsRefresh)
        exitGame();
    }
  };
  public String talkLines[] = null;
  public byte talkIndex = 0;
  public static final String[][] soundResources = {{"/cg/cjsh.mid"}, {"audio/midi"}};
  public static final int[] soundIndexes = {1};
  public boolean hintShown = false;
  public static SoundPlayer pauseHandler;
  public static byte defaultLevel = 1;
  public boolean showHelp;
  public int messageTicks = 0;
  public Vector itemList = new Vector(10);
  public static String defaultAccount = GameUtil.strings[139];
  public static final String emailSuffixes[] = {"@examplepub.example", "@partner-one.example", "@partner-two.example", "@partner-three.example", "@partner-four.example", "@partner-five.example"};
  public static String domainSuffix = emailSuffixes[0];
  public static String platformId = Integer.toString(5);
  public static int scrollTop;
  public static int scrollCount;
  public static Image backgroundImage;
  public boolean hasPhone = false;
  public StageController currentPage;
  public String seedTableA[] = {"8::0000000000:", "8::0101010100:", "8::0202010101:"};
  public String seedTableB[] = {"7::00000000", "7::01010100", "7::01020200"};
  public String seedTableC[] = {"6::0000000000", "6::0100010100", "6::0201020201"};
  public String seedTableD[] = {"0:1:0913111010111000010101:", "1:1:1310131110130600000001:", "0:5:0503050505050500010101:",
          "0:0:0012100000100000000101:", "0:7:0302030303030300010101:", "1:2:0811070807070800000001:",
          "1:7:0202020202020200000001:", "0:7:0402040404040400010001:", "1:3:0712070707070700000001:",
          "1:7:0301030303030300000001:", "1:0:0909080908080900000001:", "0:7:0101010101010100010101:"};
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
  public String creditLines[] = {GameUtil.strings[281], GameUtil.strings[282], GameUtil.strings[283]};
  public int creditIndex = 0;
  public static int pageIndex = 0;
  private long timeOffset;
  public int creditFrame = 0;
  public int[][] shakeOffsets = {{-6, 3}, {-3, 2}, {3, -3}, {2, -4}, {2, -3}, {-3, 4}};
  public byte channelFlag;
  public int scrollX = 0;
  public int scrollOffset = 0;
  public boolean scrolling = false;
  public static boolean promptShown = false;
  public static String pendingNotice = null;
  // sine and cosine in 30 degree steps, scaled by 10000
  public static final int[] sinTable = {0, 5000, 8660, 10000, 8660, 5000, 0, -5000, -8660, -10000, -8660, -5000};
  public static final int[] cosTable = {10000, 8660, 5000, 0, -5000, -8660, -10000, -8660, -5000, 0, 5000, 8660};
  public int rotation = -3;
  public byte cmdA;
  public byte selectedRole;
  public byte[] menuIdsA = {9, 14, 15, 16};
  public byte[] menuIdsB = {8, 9, 10, 11, 12, 13, 14, 15, 16};
  public int clockHour = 0;
  public int clockMinute = 0;
  private Command okCommand = new Command(GameUtil.strings[190], 4, 0);
  private Command backCommand = new Command(GameUtil.strings[125], 2, 5);
  private Command insertCommand = new Command(GameUtil.strings[191], 2, 5);
  private Form inputForm = new Form("");
  private TextField accountField = new TextField(GameUtil.strings[192], "", 50, 0);
  private TextField codeField = new TextField(GameUtil.strings[193], "", 7, 0);
  public Alert alert = new Alert(GameUtil.strings[194]);
  private String pendingInput;
  private long lastInputTime;
  public String pageTemplate = "<a cov='{p}' pic='11' cmd='g:ci:{n}' oc='disap()' alt='{name}'></a>";
  public String emptyTemplate = "<a pic='11' cov='-1'></a>";
  public boolean busy;
  public short ownCount = 0;
  public short otherCount = 0;
  public short totalCount = 0;
  public boolean needsRedraw2;
  public Image ownIcon = null;
  public Image otherIcon = null;

  public final void addRecord(ChatRecord o) {
    if (this.records.size() > 2) {
      this.records.removeElementAt(0);
    }
    this.records.addElement(o);
  }

  private ChatRecord findChatRecord(String s1) {
    for (int i1 = 0; i1 < this.records.size(); i1++) {
      ChatRecord o = (ChatRecord)this.records.elementAt(i1);
      if (s1.equals(o.name)) {
        return o;
      }
    }
    return null;
  }

  public final ChatRecord makeRecord(String s1, byte[] data) {
    ChatRecord o = new ChatRecord();
    o.name = s1;
    o.data = data;
    return o;
  }

  public GameCanvas(MainMidlet midlet) {
    super(midlet);
    super.midlet = midlet;
    super.gameUtil = resourceCache;
    String property;
    if((property = this.midlet.getAppProperty("game")) == null) {
      channelCode = "cjsh_gm";
      channelId = "examplepub";
    } else if(property.indexOf("-") > -1) {
      channelCode = property.substring(0, property.indexOf("-"));
      channelId = property.substring(property.indexOf("-") + 1, property.length());
    } else {
      channelCode = property;
    }

    if((property = this.midlet.getAppProperty("appId")) == null) {
      property = appIdSource();
      channelId = property.substring(property.length() - 6);
    } else {
      channelId = property;
    }
    channelTag2 = this.midlet.getAppProperty("jad");
    loginType2 = detectPlatformCode();

    if(loginType2 == 1) {
      this.chargeFlag = 0;
      this.menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
      loadIconSet("/logo/logo");
      setScene((byte)0);
    } else {
      this.menuImages[17] = GameUtil.loadImage("/menu/17.png");
      this.chargeFlag = 1;
      setScene((byte)1);
      pauseHandler = new SoundPlayer(soundResources[0], soundResources[1], soundIndexes);
    }

    if(loginType2 == 6) {
      this.menuIdsA = (new byte[] { 9, 14, 15, 16 });
    }

    if(loginType2 == 7) {
      this.menuIdsA = (new byte[] { 9, 14, 15, 16 });
    }
  }

  private static void loadIconSet(String s1) {
    int i1 = iconImages.length;
    for(int j1 = 0; j1 < i1; j1++) {
      iconImages[j1] = GameUtil.loadImage(s1 + j1 + ".png");
    }
  }

  private void loadUserData() {
    oldPasswords = GameUtil.loadStrings(oldKey, 2);
    if(oldPasswords != null) {
      connected = true;
    }
    byte[] gs;
    if((gs = GameUtil.loadRecord(oldRoleKey)) != null) {
      this.introStep = gs[0];
    }
    this.loadKeyMap();
    String ss1[];
    if((ss1 = GameUtil.loadStrings("user", 2)) != null) {
      this.passportId = ss1[0];
      this.userName = ss1[1];
      buildInfo = this.passportId + this.domainSuffix;
    }

    if((ss1 = GameUtil.loadStrings(accountType, 1)) != null && ss1[0] != null) {
      this.defaultAccount = ss1[0];
    }
    if((ss1 = GameUtil.loadStrings(subGameKey, 1)) != null) {
      this.subgameId = ss1[0];
    }
    if((sessionToken = System.getProperty("microedition.platform")) == null) {
      sessionToken = "N/A";
    }
    if((ss1 = GameUtil.loadStrings(platformName, 2)) != null) {
      lastDailyCheck = Long.parseLong(ss1[0]);
      deviceId = ss1[1];
    }
    if((gs = GameUtil.loadRecord(loginType)) != null) {
      this.firstRun = false;
    } else {
      this.firstRun = true;
    }
  }

  private void initSession() {
    this.activeSprite = new Session();
  }

  public final void releaseMap() {
    if(this.activeForm2 != null) {
      this.activeForm2.mapImage = null;
    }
    this.activeForm2 = null;
  }

  public final void setScene(byte b1) {
    memberLevel = b1;
    if(b1 == 4) {
      loadProgress = 0;
      fadeFlag = 0;
      if(loginType2 != 1) {
        if(this.hintShown && pauseHandler != null) {
          pauseHandler.play(0, 1, true);
        }
      }
      setPaused(true);
    } else if(b1 == 3) {
      if(dialogMode != memberLevel) {
        loadProgress = 0;
        GameContext.getScreenState().dataLoaded = false;
        GameContext.getScreenState().viewReady = false;
      }
      setPaused(true);
    } else if(b1 == 2) {
      lagCount = 0;
      GameContext.client = null;
      emptyText = "";
      setPaused(true);
      handle((Form2)null);
      setFadeFlag((byte)0);
      if(menuImages[0] != null) {
        setFadeFlag((byte)1);
      }
      loadProgress = 0;
    } else if(b1 == 7) {
      setPaused(true);
    } else if(b1 == 6) {
      setPaused(true);
    } else if(b1 == 7) {
      setPaused(true);
    } else if(b1 == 12) {
      loadProgress = 0;
      fadeFlag = 0;
      setPaused(true);
      deselectAll();
    } else if(b1 == 11) {
      setPaused(true);
      if(introStep > -1) {
        selectedRole = introStep;
        rotation = selectedRole - 3 + 12;
        rotation = (-3 - selectedRole * 3) % 12;
      }
    }
    dialogMode = memberLevel;
  }

  public static void setFadeFlag(byte b1) {
    fadeFlag = b1;
    focusIndex = 0;
  }

  public final void onPointer(int i1, int j1) {
    if(memberLevel == 0) {
      if(introFrame == 1) {
        if(j1 > screenHeight - 50 && i1 < screenWidth - 120 >> 1) {
          if(loginType2 == 1) {
            this.flags[0] = 1;
            introFrame++;
          } else {
            this.flags[0] = 0;
            this.hintShown = true;
            if(pauseHandler != null) {
              pauseHandler.play(0, 1, true);
            }
            introFrame = 48;
          }
        } else if(j1 > screenHeight - 50 && i1 > screenWidth + 120 >> 1) {
          this.hintShown = false;
          this.flags[0] = 1;
          if(loginType2 == 1) {
            introFrame++;
          } else {
            introFrame = 48;
          }
        }
      } else if(introFrame >= 32 && loginType2 == 1) {
        introFrame = 0;
        setScene((byte)1);
      }
    } else if(memberLevel != 10 && memberLevel != 9) {
      if(memberLevel == 4) {
        if(inSoftKeyArea(i1, j1)) {
          activeForm.handle((Form2)null);
          handle(activeForm);
          ((GameScreen)this).setPaused(true);
          resetKeys();
        } else {
          GameContext.getWorldState().handleTouch(i1, j1);
        }
      } else if(memberLevel == 2) {
        handleTouch(i1, j1);
      } else if(memberLevel == 13) {
        if(i1 >= screenWidth - 80 && i1 < screenWidth && j1 >= screenHeight - 40 && j1 <= screenHeight) {
          resetKeys();
          GameContext.getPlayerState().closeScreen();
        }
      } else if(memberLevel == 11) {
        handleRolePointer(i1, j1);
      } else if(memberLevel == 6) {
        handleDown(i1, j1);
      } else if(memberLevel == 7) {
        handleRelease(i1, j1);
      }
    } else if(i1 < (screenWidth >> 1) - 50 && j1 >= screenHeight - 90) {
      openUrl(getChannelUrl(), true);
    } else if(i1 > (screenWidth >> 1) + 50 && j1 >= screenHeight - 90) {
      if(memberLevel == 10) {
        memberLevel = (byte)2;
      } else if(memberLevel == 9) {
        exitGame();
      }
    }
  }

  private static boolean inSoftKeyArea(int i1, int j1) {
    if(i1 > screenWidth - 15 && j1 > screenHeight - 28 && i1 < screenWidth - 3 && j1 < screenHeight - 2) {
      return true;
    }
    return false;
  }

  private boolean handleDown(int i1, int j1) {
    this.activeSprite.handlePointer(i1, j1);
    return true;
  }

  private boolean handleRelease(int i1, int j1) {
    this.activeForm2.handlePointer(i1, j1);
    return true;
  }

  public static final class ChatRecord {
    public String name;
    public byte[] data;
  }
}
