package unnamed;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameScreen implements CommandListener {
  public static String version = ".15";
  public static String channel = "cjsh";
  public static String extraChannel = "";
  public byte mode;
  public byte[] roleIds;
  public String[] roleSpecs;
  public String[][] roleInfo;
  public static byte gameState;
  public static byte subState;
  public static Image[] menuImages = new Image[14];
  public static int selectedIndex;
  public static int loadProgress;
  public static String accountName = "";
  public static String cachedInfo = null;
  public static String cachedDetail = null;
  public static String password = "";
  public static String cachedExtra;
  public static GameUtil resources = new GameUtil();
  public String userId = "b10451295";
  public String userKey = "";
  public byte viewIndex;
  public static String distributor = null;
  public static String shopRecordName = "";
  public static String textRecordName = "";
  public static String keyRecordName = "key";
  public static String viewRecordName = "set_view";
  public static String chatRecordName = "set_chat";
  public static String gameRecordName = "set_game";
  public static String subgameRecordName = "subgame";
  public static String oldRecordName = "old";
  public static String oldRoleRecordName = "oldRole";
  public static String netTipRecordName = "nettip";
  public static Vector chatLog = new Vector();
  public static Vector systemLog = new Vector();
  public static String lastNotice;
  public int[] textColors = new int[] { 0xFFFF00, 0xFFFFFF, 0xFF00, 0xFF0000, 0xF683ED, 0xFF00 };
  public byte[] settingBytes = new byte[5];
  public static Form2 activeForm;
  public static String phoneNumber;
  public static byte platform;
  public static boolean hasUserId;
  public static long lastPassportCheck = 0L;
  public static String[] oldAccount = new String[2];
  public static boolean useOldAccount;
  public static boolean autoLogon;
  public WorldMapData worldMap = null;
  public byte[] keyBindings;
  public boolean openUrlFlag;
  public static SoundPlayer soundPlayer;
  public Vector sceneQueue = new Vector(10);
  public static String defaultAccount = GameUtil.texts[139];
  public static final String[] MAIL_DOMAINS = new String[] {
    "@mail1.example", "@mail2.example", "@mail3.example", "@mail4.example", "@mail5.example", "@mail6.example" };
  public static String mailDomain = GameCanvas.MAIL_DOMAINS[0];
  public StageController currentPage;
  private long clockOffset;
  public byte billingType;

  // sine and cosine of 30-degree steps, scaled by 10000
  public static final int[] SIN_TABLE = new int[] { 0, 5000, 8660, 10000, 8660, 5000, 0,
                                       -5000, -8660, -10000, -8660, -5000 };
  public static final int[] COS_TABLE = new int[] {
      10000, 8660, 5000, 0, -5000, -8660, -10000, -8660, -5000, 0, 5000, 8660 };
  public int wheelAngle = -3;
  public byte rotateStep;
  public byte selectedSlot;
  public int clockHour = 0;
  public int clockMinute = 0;
  public boolean inScene;

  public final void showWorldMap() {
    StringBuffer vString = new StringBuffer();
    String vNode1 = "<a nm='{mapId}' cmd='g:transferScene:{id}'>{mapNm}  {mapType}</a>";
    if (worldMap == null)
      initSession();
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
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.texts[128]);
      } else if (vType == 0) {
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.texts[127]);
      } else if (vType == 2) {
        vText = Painter.replaceText(vText, "{mapType}", GameUtil.texts[126]);
      }
      vString.append(vText);
      vString.append("</td>");
      vString.append("</tr>");
    }
    String vPage = GameUtil.readEncodedText("/xml/worldMap.xml");
    vPage = Painter.replaceText(vPage, "{world}", vString.toString());
    showXml(Painter.prepareXml(vPage));
  }

  private void resetScene() {
    inScene = false;
    PacketHandler.getWorldState().sceneDelay = (short)(resources.getNpcConfig(((Actor)PacketHandler.getWorldState()).statsId, -1) - 5);
    PacketHandler.getWorldState().reset((byte)0);
    PacketHandler.getWorldState().resetCooldowns();
    sendPacket(16777219, null);
    sendPacket(301989890, null);
    PacketHandler.getWorldState().postEvent(50331655, null);
    for (int vLoop = 0; vLoop < menuImages.length; vLoop++) {
      menuImages[vLoop] = null;
    }
    clearMenuImages();
    changeState((byte)3);
    ActorManager.reset();
    currentPage = null;
    StageController.pendingIds.removeAllElements();
    PacketHandler.getScreenState().clear();
    sceneQueue.removeAllElements();
  }

  private void applyKeyBindings() {
    GameScreen.keyUp = keyBindings[0];
    GameScreen.keyDown = keyBindings[1];
    GameScreen.keyLeft = keyBindings[2];
    GameScreen.keyRight = keyBindings[3];
    GameScreen.keyFire = keyBindings[4];
    GameScreen.keyBubble = keyBindings[5];
    GameScreen.keyRed = keyBindings[6];
    GameScreen.keyBlue = keyBindings[7];
    GameScreen.keyGreen = keyBindings[8];
    GameScreen.keyRide = keyBindings[9];
    GameScreen.actUp = keyBindings[10];
    GameScreen.actDown = keyBindings[11];
    GameScreen.actLeft = keyBindings[12];
    GameScreen.actRight = keyBindings[13];
    GameScreen.actFire = keyBindings[14];
    GameScreen.keyStar = keyBindings[15];
    GameScreen.keyPound = keyBindings[16];
    GameScreen.keySoftLeft = keyBindings[17];
    GameScreen.keySoftRight = keyBindings[18];
  }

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

  private void refreshKeySetForm() {
    GroupNode keyForm;
    if ((keyForm = ((GameScreen)this).findScreen("keySet")) != null) {
      for (int aIndex = 0; aIndex < keyBindings.length; ++aIndex) {
        UiItem item = (UiItem)keyForm.findByName(aIndex + "a");
        item.value = String.valueOf(keyBindings[aIndex]);
        item.setCaption(GameUtil.keyNames[keyBindings[aIndex]]);
      }
    }
  }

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
    showXml(Painter.prepareXml(page));
  }

  private void fillRegisterForm() {
    Form2 form;
    if ((form = ((GameScreen)this).findScreen("reg")) != null) {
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
    long Time = (new Date()).getTime();
    long Interval = Time - lastPassportCheck;
    Interval = Interval / 1000L / 60L / 60L / 24L;
    if (Interval >= 1L) {
      CommandQueue.push(new PassportRequest((byte)0));
      lastPassportCheck = Time;
    }
  }

  public final void showMessage(String text) {
    String label = GameUtil.readEncodedText("/xml/message.xml");
    label = Painter.replaceText(label, "$text", text);
    showXml(Painter.prepareXml(label));
    ((GameScreen)this).setPaused(true);
  }

  private static long powerOf(int base, int count) {
    long result = 1;
    for (int index = 0; index < count; index++) {
      result *= base;
    }
    return result;
  }

  public final void handleSceneChange(byte direction) {
    ActorManager.summons.removeAllElements();
    PacketHandler.getWorldState().slots = null;
    ChatMessage.clearMessages();
    PacketHandler.getWorldState().reset((byte) 0);
    clearLogs();
    PacketHandler.getWorldState().roleSlots = null;
    switch (direction) {
      case 0:
        if (PacketHandler.client != null) {
          PacketHandler.client.close();
        }
        ActorManager.reset();
        ((GameScreen) this).showXml((Form2) null);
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

  private void showLogon() {
    autoLogon = false;
    String Str = "logon";
    if (platform == 7) {
      Str = "logon_lx";
    } else if (platform == 4) {
      Str = "logon_dl";
    } else if (platform == 1) {
      Str = "logon_zw";
    }

    String Text = GameUtil.readEncodedText("/xml/" + Str + ".xml");
    if (platform == 4) {
      if (defaultAccount.length() > 0) {
        Text = Painter.replaceText(Text, "{accname}", defaultAccount);
      } else {
        Text = Painter.replaceText(Text, "{accname}", GameUtil.texts[139]);
      }
    }

    if (useOldAccount) {
      Text = Painter.replaceText(Text, "$oc", "check1()");
      Text = Painter.replaceText(Text, "$old", oldAccount[1]);
    } else {
      Text = Painter.replaceText(Text, "$oc", "check()");
      Text = Painter.replaceText(Text, "$old", GameUtil.texts[140]);
    }

    showXml(Painter.prepareXml(Text));
    if (accountName != null) {
      ((ChoiceItem)((GameScreen)this).findScreen("logon")
       .findByName("name")).setText(accountName);
      ((ChoiceItem)((GameScreen)this).findScreen("logon")
       .findByName("password")).setText(ChoiceItem.encodePassword(password));
      ((ChoiceItem)((GameScreen)this).findScreen("logon")
       .findByName("password")).setPassword(password);
    }

    ((GameScreen)this).setPaused(true);
  }

  private void drawRoleSelect(Graphics vg) {
    String text = GameUtil.texts[124];
    if (roleSpecs == null || roleSpecs[selectedSlot] == null) {
      text = GameUtil.texts[199];
    }
    drawLabeledBox(vg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameUtil.texts[200], text, GameUtil.texts[125]);
    int wheelRadius = (GameScreen.screenWidth - 90) >> 1;
    int centerX = GameScreen.screenWidth >> 1;
    int baseY = 155;
    // four role slots placed on an ellipse, 90 degrees apart
    for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
      int slotX = centerX + wheelRadius * COS_TABLE[(slotIndex * 3 + wheelAngle + 12) % 12] / 10000;
      int slotY = baseY - 50 * SIN_TABLE[(slotIndex * 3 + wheelAngle + 12) % 12] / 10000;
      drawArrowPair(vg, slotX, slotY, (byte) 0);
      if ((slotIndex * 3 + wheelAngle + 12) % 12 == 9 && wheelAngle % 3 == 0) {
        drawArrowPair(vg, slotX, slotY, (byte) 1);
        Painter.arrowSprite.draw(vg, (slotX - 30 - 12) - (GameScreen.frameCounter % 3), slotY - 27, 0, Painter.flipFlag);
        Painter.arrowSprite.draw(vg, (slotX + 30) + (GameScreen.frameCounter % 3), slotY - 27, 0, 0);
      }
      if (roleSpecs != null && roleSpecs[slotIndex] != null) {
        UiItem item = new UiItem(null);
        item.parseSpec(roleSpecs[slotIndex] + ":000:001");
        String rawRole = UiItem.readToken(new StringBuffer(roleSpecs[slotIndex]), ':');
        short roleId = Short.parseShort(rawRole);
        if (roleId == 1) {
          roleId = 0;
        }
        AnimationTable.drawAnimation(vg, roleId, item.rawEffectType, item.effectParam, item.effectData, slotX, slotY, false);
        if ((slotIndex * 3 + wheelAngle + 12) % 12 != 9) {
          Painter.selectSprite.draw(vg, slotX - 26, slotY - 56, 0, 0);
        }
      } else {
        Painter.emptySprite.draw(vg, slotX - 11, slotY - 60, 0, 0);
      }
    }
    if (rotateStep != 0) {
      wheelAngle += rotateStep;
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
    int tipY = GameScreen.screenHeight - (Form2.softKeyHeight + 10 + 8) - 44;
    int tipHeight = 44;
    Painter.fillGradientBox(vg, tipX, tipY, tipWidth, tipHeight, 16739584, 1639424);
    vg.setColor(8136192);
    vg.drawRoundRect(tipX, tipY, tipWidth, tipHeight, 5, 5);
    if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
      int infoY = tipY + 2;
      vg.setColor(16777215);
      Painter.roleIcons[0].draw(vg, GameScreen.screenWidth - 40, tipY, 0, 0);
      if (GameUtil.texts[128].equals(roleInfo[selectedSlot][3])) {
        Painter.roleIcons[1].draw(vg, (GameScreen.screenWidth - 40) + 4, infoY, 0, 0);
      } else if (GameUtil.texts[127].equals(roleInfo[selectedSlot][3])) {
        Painter.roleIcons[2].draw(vg, (GameScreen.screenWidth - 40) + 3, infoY, 0, 0);
      }
      int textY = (tipY + 2) + 2;
      vg.drawString(new StringBuffer().append(roleInfo[selectedSlot][0]).append(" (").append(roleInfo[selectedSlot][1]).append(")").toString(), tipX + 2, textY, 20);
      vg.drawString(new StringBuffer().append(roleInfo[selectedSlot][4]).append(" (").append(roleInfo[selectedSlot][2]).append(")").toString(), tipX + 2, textY + 20, 20);
    } else {
      int textY = (tipY + 2) + 2;
      vg.setColor(16777215);
      int fullWidth = GameScreen.font.stringWidth(GameUtil.texts[201]);
      if (GameScreen.screenWidth - 30 >= fullWidth) {
        vg.drawString(GameUtil.texts[201], GameScreen.screenWidth >> 1, textY, 17);
      } else {
        vg.drawString(GameUtil.texts[202], GameScreen.screenWidth >> 1, textY, 17);
        vg.drawString(GameUtil.texts[203], GameScreen.screenWidth >> 1, textY + 20, 17);
      }
    }
    if (super.screen != null || wheelAngle % 3 != 0) {
      return;
    }
    if (((GameScreen) this).isActionPressed(GameScreen.actLeft)) {
      rotateStep = 1;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (((GameScreen) this).isActionPressed(GameScreen.actRight)) {
      rotateStep = -1;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (((GameScreen) this).isActionPressed(GameScreen.keySoftRight)) {
      loadXmlScreen("/xml/selectRoleBack.xml");
      rotateStep = 0;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (!((GameScreen) this).isActionPressed(GameScreen.keySoftLeft) && !((GameScreen) this).isActionPressed(GameScreen.actFire)) {
      return;
    }
    if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
      String menuXml = GameUtil.readEncodedText("/xml/selectRoleMenu.xml");
      menuXml = Painter.replaceText(menuXml, "{roleId}", new StringBuffer().append("").append(roleIds[selectedSlot]).toString());
      showXml(Painter.prepareXml(menuXml));
    } else {
      loadXmlScreen("/xml/createRole.xml");
      randomizeRoleName();
    }
    rotateStep = 0;
    ((GameScreen) this).resetKeys();
  }

  private void randomizeRoleName() {
    String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
    StringBuffer nameBuffer = new StringBuffer();
    for (int i = 0; i < 7; i++) {
      nameBuffer.append(chars.charAt(GameUtil.randomInt(36)));
    }
    GroupNode parentForm = ((GameScreen)this).findScreen("createRole");
    ChoiceItem textInput = (ChoiceItem)parentForm.findByName("rolenm");
    if (textInput != null) {
      textInput.setText(nameBuffer.toString());
    }
    UiItem roleItem = (UiItem)parentForm.findByName("rnm");
    if (roleItem != null) {
      roleItem.value = nameBuffer.toString();
    }
  }

  private void handleRolePointer(int x, int y) {
    if (x > 12 && x < 52 && y > GameScreen.screenHeight - Form2.labelHeight - 12 && y < GameScreen.screenHeight - 12) {
      if (roleSpecs != null && roleSpecs[selectedSlot] != null) {
        String menuXml = GameUtil.readEncodedText("/xml/selectRoleMenu.xml");
        menuXml = Painter.replaceText(menuXml, "{roleId}", new StringBuffer().append("").append(roleIds[selectedSlot]).toString());
        showXml(Painter.prepareXml(menuXml));
      } else {
        loadXmlScreen("/xml/createRole.xml");
        randomizeRoleName();
      }
      rotateStep = 0;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (x > (GameScreen.screenWidth - 12 - 40) && x < GameScreen.screenWidth - 12 && y > GameScreen.screenHeight - Form2.labelHeight - 12 && y < GameScreen.screenHeight - 12) {
      loadXmlScreen("/xml/selectRoleBack.xml");
      rotateStep = 0;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (x < (GameScreen.screenWidth >> 1) - 10 && y < GameScreen.screenHeight - 35) {
      rotateStep = 1;
      ((GameScreen) this).resetKeys();
      return;
    }
    if (x > (GameScreen.screenWidth >> 1) + 10 && y < GameScreen.screenHeight - 35) {
      rotateStep = -1;
      ((GameScreen) this).resetKeys();
    }
  }

  public static void drawArrowPair(Graphics g, int x, int y, byte direction) {
    Painter.arrowSprites[direction].draw(g, x - 26, y - 13, 0, 0);
    Painter.arrowSprites[direction].draw(g, x, y - 13, 0, Painter.flipFlag);
  }

  // keeps the latest 15 level/text pairs per log
  public static void addLogEntry(String text, int level) {
    Vector history;
    if (level <= 1) {
      history = chatLog;
    } else if (level == 5) {
      lastNotice = text;
      return;
    } else {
      history = systemLog;
    }
    history.addElement(Integer.toString(level));
    history.addElement(text);
    if (history.size() > 30) {
      history.removeElementAt(0);
      history.removeElementAt(0);
    }
  }

  private static void clearLogs() {
    chatLog.removeAllElements();
    systemLog.removeAllElements();
  }

  public final void hideNotify() {
    if (platform != 1 && soundPlayer != null) {
      soundPlayer.update();
    }
    ((GameScreen)this).resetKeys();
  }

  public final void showNotify() {
    if (platform != 1 && soundPlayer != null) {
      soundPlayer.update();
    }
    ((GameScreen)this).resetKeys();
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

  public final void parseUserInfo(String Str) {
    String Str0;
    for (int aIndex = 0; (Str0 = getLogLine(Str, aIndex)) != null; ++aIndex) {
      if (Str0.startsWith("userId=")) {
        userId = Str0.substring(Str0.indexOf("userId=") + 7);
      } else if (Str0.startsWith("key=")) {
        userKey = Str0.substring(Str0.indexOf("key=") + 4);
      } else if (Str0.startsWith("hRet=")) {
        Str0.substring(Str0.indexOf("hRet=") + 5);
      }
    }

    System.out.println(
     new StringBuffer().append("\u5f97\u5230\u7684userId\u503c\u4e3a\uff1a")
      .append(userId).toString());
    if (
     userId.equals("b10451295") ||
     userId == null || userId.equals("null")) {
      userId = "b10451295";
      userKey = "1";
      hasUserId = false;
    } else {
      hasUserId = true;
    }
  }

  public final void openUrl(final String url, final boolean showSuccessMsg)
  {
    if (url.equals("http://"))
    {
      ((GameScreen)this).setPaused(true);
      return;
    }
    try {
      openUrlFlag = showSuccessMsg;
      super.midlet.platformRequest(url);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getAccountOrRandom(int length) {
    if (phoneNumber == null || "".equals(phoneNumber) || "13810008888".equals(phoneNumber)) {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < length; i++) {
        result.append(GameUtil.randomInt(10));
      }
      return result.toString();
    }
    return phoneNumber;
  }

  public final void cancel() {
  }

  private byte detectPlatformCode() {
    billingType = 4;
    if ("rhlt".equals(channel)) {
      return 2;
    }
    if ("cjsh_cmcc".equals(channel)) {
      billingType = 9;
      return 1;
    }
    if ("cjsh_qq".equals(channel)) {
      billingType = 4;
      return 6;
    }
    if ("rhdx".equals(channel)) {
      return 3;
    }
    if ("cjsh_hwtw".equals(channel)) {
      mailDomain = MAIL_DOMAINS[4];
      return 8;
    }
    if (channel.endsWith("hwyn")) {
      mailDomain = MAIL_DOMAINS[5];
      return 9;
    }
    if ("dl".equals(distributor)) {
      return 4;
    }
    if ("9y".equals(distributor)) {
      return 5;
    }
    if ("lx".equals(distributor)) {
      billingType = 4;
      return 7;
    }
    return 0;
  }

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
    long elapsed = GameScreen.clockTime + clockOffset;
    g.setColor(65280);
    if (!isLeft) {
      if (GameScreen.frameCounter % 50 == 0) {
        clockHour = (int) (elapsed / 3600000L % 24L);
        clockMinute = (int) (elapsed / 60000L % 60L);
      }
      resources.drawDigits(g, clockHour, digitX, digitY);
      int offset;
      if (clockHour > 9) {
        offset = 10;
      } else {
        offset = 5;
      }
      resources.drawSprite(g, 257, digitX + offset, digitY, 0);
      offset += 5;
      if (clockMinute > 9) {
        resources.drawDigits(g, clockMinute, digitX + offset, digitY);
        return;
      }
      // single-digit minutes get a leading zero
      resources.drawDigits(g, 0, digitX + offset, digitY);
      offset += 5;
      resources.drawDigits(g, clockMinute, digitX + offset, digitY);
    }
  }

  public static void loadServerData(long recordId) {
    shopRecordName = null;
    shopRecordName = Long.toString(recordId);
    byte[] record = GameUtil.loadRecord(shopRecordName);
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
    if (items == null) {
      PacketHandler.getWorldState().slotTable = new String[GameUtil.shopItems.length][GameUtil.shopItems[0].length];
      for (int i = 0; i < GameUtil.shopItems.length; i++) {
        for (int j = 0; j < GameUtil.shopItems[i].length; j++) {
          PacketHandler.getWorldState().slotTable[i][j] = GameUtil.shopItems[i][j];
        }
      }
    } else {
      for (int i = 0; i < PacketHandler.getWorldState().slotTable.length; i++) {
        int subLength = PacketHandler.getWorldState().slotTable[i].length;
        for (int j = 0; j < subLength; j++) {
          PacketHandler.getWorldState().slotTable[i][j] = items[j + i * subLength];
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
        PacketHandler.getWorldState().recordText = text;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
