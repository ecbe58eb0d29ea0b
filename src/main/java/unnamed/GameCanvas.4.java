package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import main.MainMidlet;

public final class GameCanvas extends GameScreen implements CommandListener {

    public static int TIMER_PERIOD = 100;
    public static String appVersion = "1.0";
    public static String versionSuffix = ".15";
    public static String channelCode = "cjsh";
    public static String channelTag = "";
    public byte pendingState;
    public byte[] roleTypes;
    public short[] roleLevels;
    public String[] roleNames;
    public String[][] roleDetails;
    public byte selectedRole;
    public static byte stateFlag;
    public static byte screenFlag;
    public static byte optionFlag;
    public int selectedValue;
    public static Image[] icons = new Image[14];
    public static int qbChargeAmount;
    public int chargeValue = 0;
    public static int statusCode;
    public static String statusText;
    public static String userName = "";
    public static String account = null;
    public static String chargeCardNo = null;
    public static String chargeCardPassword = null;
    public static String chargeCardValue = null;
    public static String smsTarget = null;
    public static String smsContent = null;
    public static String extraText = null;
    public static String password = "";
    public static String activationCode = "";
    public static String newPassword;
    public byte chargeMode;
    public String lastChatLine;
    public static String obKey = "ob";
    public static String lastRecord = null;
    public static String accountTypeKey = "acctp";
    public static String defaultTaskKey = "";
    public static String viewSettingsKey = "set_view";
    public static String chatSettingsKey = "set_chat";
    public static String gameSettingsKey = "set_game";
    public static String subgameKey = "subgame";
    public static String oldRoleKey = "oldRole";
    public static String netTipKey = "nettip";
    public static String phoneKey = "PHONE";
    public static String mobileKey = "mobile";
    public static boolean directCharge = true;
    public static Vector messages = new Vector();
    public static Vector notices = new Vector();
    public static String serverInfo;
    public byte[] viewSettings = new byte[5];
    public byte[] chatSettings = new byte[5];
    public byte[] gameSettings = new byte[8];
    public static Form2 activeForm;
    public static byte platform;
    public byte queryType = 0;
    public static boolean hasSession;
    public static long lastTime = 0L;
    public static int trafficBytes = 0;
    public static String[] quickLoginData = new String[2];
    public static boolean quickLogin;
    public static boolean manualLogin = true;
    public static boolean quickLoggedIn;
    public static long lastChargeTime = -1L;
    public Session session = null;
    public StringBuffer infoBuffer;
    public MapView mapView;
    public Vector entries = new Vector();
    public Cache cache;
    public byte subState = 0;
    public boolean soundOn = false;
    public static SoundPlayer soundPlayer;
    public static byte refreshMode = 1;
    public Vector reminders = new Vector(10);
    public static String accountType = GameUtil.strings[139];
    public static String emailSuffix = GameCanvas.emails[0];
    public boolean pending = false;
    public byte option;
    private Form inputForm = new Form("");
    private TextField contentField = new TextField(GameUtil.strings[192], "", 50, 0);
    private TextField receiverField = new TextField(GameUtil.strings[193], "", 7, 0);
    private long receiverId;
    public boolean inputFlag;

    /**
     * Dispatches a UI command of the form name:arg:arg...
     */
    public final void handleCommand(final StringBuffer args) {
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
                    if (PacketHandler.net2 != null) {
                        PacketHandler.net2.close();
                    }

                    changeState((byte)2);
                    return;
                }

                if ("bag".equals(command)) {
                    BagManager.open();
                    return;
                }

                break;
            }
            case 'c': {
                if ("chat".equals(command)) {
                    this.openChat();
                    return;
                }

                if (command.equals("chach")) {
                    final String token = UiItem.readToken(args, ':');
                    final byte channel = (byte)Integer.parseInt(token);
                    ChatMessage.setChannel(channel);
                    return;
                }

                if ("chats".equals(command)) {
                    return;
                }

                if (command.equals("chatAddBar")) {
                    if (ChatMessage.pendingBar) {
                        this.refreshChart();
                        ChatMessage.pendingBar = false;
                        return;
                    }
                }

                else {
                    if (command.equals("chatBar")) {
                        final String sender = UiItem.readToken(args, ':');
                        final String senderId = UiItem.readToken(args, ':');
                        final String text = UiItem.readToken(args, ':');
                        if (text != null && text.length() > 0) {
                            this.lastChatLine = new StringBuffer().append(sender).append(":").append(text).toString();
                            ChatMessage.addMessage((byte)1, 0L, Long.parseLong(senderId), sender, text, true);
                            ChatMessage.postEvent(301989889);
                            this.refreshChart();
                        }

                        return;
                    }

                    if (command.equals("chatset")) {
                        for (int i = 0; i < this.chatSettings.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.chatSettings[i] = Byte.parseByte(token);
                        }

                        GameUtil.saveRecord(this.chatSettings, chatSettingsKey);
                        this.sendPacket(301989890, null);
                        return;
                    }

                    if ("chatLeft".equals(command)) {
                        this.receiverField.setString(ActorManager.focus.userName);
                        this.receiverId = ActorManager.focus.mode;
                        ChatMessage.inputMode = 1;
                        this.showInputForm((byte)(-1), false);
                        return;
                    }

                    if ("chatInput".equals(command)) {
                        if (ChatMessage.inputMode == 6) {
                            final Form2 form = ChatMessage.chatTarget.findForm("chal");
                            if (form != null) {
                                ChatMessage.chatTarget.removeForm(form);
                                this.inputFlag = false;
                            }

                            return;
                        }

                        if (ChatMessage.inputMode == 1) {
                            this.receiverField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm((byte)(-1), false);
                        return;
                    }

                    if ("chatInput0".equals(command)) {
                        if (ChatMessage.inputMode == 6) {
                            final Form2 form = ChatMessage.chatTarget.findForm("chal");
                            if (form != null) {
                                ChatMessage.chatTarget.removeForm(form);
                                this.inputFlag = true;
                            }

                            return;
                        }

                        if (ChatMessage.inputMode == 1) {
                            this.receiverField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm((byte)(-1), true);
                        return;
                    }

                    if ("chatInput1".equals(command)) {
                        final String mode = UiItem.readToken(args, ':');
                        if (mode.equals("1")) {
                            this.receiverField.setString(UiItem.readToken(args, ':'));
                            this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        }

                        this.showInputForm(Byte.parseByte(mode), this.inputFlag);
                        return;
                    }

                    if ("ctPri".equals(command)) {
                        this.receiverField.setString(UiItem.readToken(args, ':'));
                        this.receiverId = Long.parseLong(UiItem.readToken(args, ':'));
                        ChatMessage.inputMode = 1;
                        this.showInputForm((byte)(-1), false);
                        return;
                    }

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

                        this.contentField.setString(new StringBuffer().append(this.contentField.getString()).append(insert).toString());
                        ((MainMidlet)super.midlet).display.setCurrent(this.inputForm);
                        return;
                    }

                    if ("create".equals(command)) {
                        PacketHandler.getWorldState().userName = UiItem.readToken(args, ':');
                        return;
                    }

                    if (command.equals("cm")) {
                        this.chargeMode = (byte)Integer.parseInt(UiItem.readToken(args, ':'));
                        if (platform == 6) {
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
                    final MarkupNode screenComponent = ((GameScreen)this).getActiveScreen().findByName("cur");
                    if (PacketHandler.getWorldState().defaultTaskName == null) {
                        screenComponent.setCaption(GameUtil.strings[140]);
                        return;
                    }

                    screenComponent.setCaption(PacketHandler.getWorldState().findTask(PacketHandler.getWorldState().defaultTaskName).description);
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
                    final byte choice = Byte.parseByte(UiItem.readToken(args, ':'));
                    if (choice == 0) {
                        this.sendPacket(16777217, null);
                        this.handleSceneChange((byte)0);
                        PacketHandler.getScreenState().overlay.clear();
                    }

                    else if (choice == 1) {
                        ((GameScreen)this).handle((Form2)null);
                        setFade((byte)1);
                        this.sendPacket(16777225, null);
                        PacketHandler.getScreenState().overlay.clear();
                    }

                    else if (choice == 2) {
                        ((GameScreen)this).handle((Form2)null);
                    }

                    else if (choice == 3) {
                        PacketHandler.getWorldState().pendingCommand = 3;
                        ((GameScreen)this).setPaused(false);
                        PacketHandler.getWorldState().sendCommand(100663321, null);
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
                    final String index = args.toString();
                    PacketHandler.getWorldState().setTask(this.roleNames[Integer.parseInt(index)]);
                    this.selectedRole = this.roleTypes[Integer.parseInt(index)];
                    GameUtil.saveRecord(new byte[] { this.selectedRole }, oldRoleKey);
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
                    this.mapView.spareByteA = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.spareByteB = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.spareByteC = Byte.parseByte(UiItem.readToken(args, ':'));
                    this.mapView.applyFlags(new StringBuffer().append("").append(this.mapView.spareByteA).toString(), new StringBuffer().append("").append(this.mapView.spareByteB).toString(), new StringBuffer().append("").append(this.mapView.spareByteC).toString());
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
                    this.parseLoginResponse(UiItem.readToken(args, ':'));
                    return;
                }

                break;
            }

            case 'j': {
                return;
            }

            case 'k': {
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
                    final StringBuffer keys = new StringBuffer();
                    for (int i = 0; i < 4; ++i) {
                        keys.append(UiItem.readToken(args, ':'));
                        if (i != 3) {
                            keys.append(":");
                        }
                    }

                    this.loadXmlScreen("/xml/skillKey.xml");
                    this.updateSkillSlots(PacketHandler.getWorldState().slotTable, keys.toString());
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

                    ((GameScreen)this).deselectAll();
                    this.loadXmlScreen("/xml/temp_skillKey.xml");
                    this.updateSkillSlots(PacketHandler.getWorldState().slotTable, keys.toString());
                    return;
                }

                if ("keyInit".equals(command)) {
                    this.showAlert(GameUtil.shopItems, null);
                    return;
                }

                if ("keyChange".equals(command)) {
                    this.parseKeySettings(args);
                    return;
                }

                if ("key00".equals(command)) {
                    this.refreshKeySettings();
                    return;
                }

                break;
            }

            case 'l': {
                if (command.equals("lo2")) {
                    this.openBindPage();
                    return;
                }

                if (command.equals("lo3")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    account = new StringBuffer().append(userName).append(emailSuffix).toString();
                    if (platform == 1) {
                        if (hasSession) {
                            CommandQueue.push(new PassportRequest((byte)1));
                            return;
                        }

                        CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                        return;
                    }
                    else if (platform == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                        return;
                    }
                    else if (platform == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                        return;
                    }

                    CommandQueue.push(new PassportRequest((byte)1));
                    return;
                }

                if (command.equals("logon")) {
                    manualLogin = true;
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    quickLoggedIn = false;
                    this.readAccountSuffix(args);
                    account = new StringBuffer().append(userName).append(emailSuffix).toString();
                    if (platform == 1) {
                        if (hasSession) {
                            CommandQueue.push(new PassportRequest((byte)1));
                        }
                        else {
                            CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                        }
                    }
                    else if (platform == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                    }
                    else if (platform == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                    }
                    else if (platform == 7) {
                        CommandQueue.push(new PassportRequest((byte)28));
                    }
                    else {
                        CommandQueue.push(new PassportRequest((byte)1));
                    }

                    this.onLoggedIn();
                    return;
                }

                if (command.equals("logon_q")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    manualLogin = false;
                    this.readAccountSuffix(args);
                    account = new StringBuffer().append(userName).append(emailSuffix).toString();
                    GameUtil.saveStrings(new String[] { userName, password }, "user");
                    GameUtil.saveStrings(new String[] { accountType }, accountTypeKey);
                    if (userName == null) {
                        manualLogin = true;
                        CommandQueue.push(new PassportRequest((byte)18));
                    }

                    else if (quickLogin) {
                        quickLoggedIn = true;
                        if (platform == 1) {
                            if (hasSession) {
                                this.autoLogin(new StringBuffer(quickLoginData[0]));
                            }
                            else {
                                CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                            }
                        }
                        else if (platform == 8) {
                            CommandQueue.push(new PassportRequest((byte)31));
                        }
                        else if (platform == 9) {
                            CommandQueue.push(new PassportRequest((byte)32));
                        }

                        else {
                            this.autoLogin(new StringBuffer(quickLoginData[0]));
                        }
                    }

                    else if (platform == 1) {
                        CommandQueue.push(new PassportRequest((byte)10, (byte)1));
                    }

                    else if (platform == 8) {
                        CommandQueue.push(new PassportRequest((byte)31));
                    }

                    else if (platform == 9) {
                        CommandQueue.push(new PassportRequest((byte)32));
                    }

                    else {
                        CommandQueue.push(new PassportRequest((byte)1));
                    }

                    this.onLoggedIn();
                    return;
                }

                if ("log".equals(command)) {
                    this.loadXmlScreen("/xml/selectServer.xml");
                    return;
                }

                if (command.equals("lookNpc")) {
                    ((Unit)PacketHandler.getWorldState()).moveQueue.removeAllElements();
                    final String position = UiItem.readToken(args, ':');
                    final String[] parts = GameUtil.splitTokens(position, ',');
                    final short x = Short.parseShort(parts[0]);
                    final short y = Short.parseShort(parts[1]);
                    PacketHandler.getWorldState().tryMoveTo(y, x, false);
                    PacketHandler.getScreenState().autoWalk = true;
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

                    PacketHandler.getWorldState().tryMoveTo(actor.cellY, actor.cellX, false);
                    PacketHandler.getScreenState().autoWalk = true;
                    changeState((byte)4);
                    return;
                }
                else if (command.equals("lookCurSceneMap")) {
                    if (this.mapView == null) {
                        this.mapView = new MapView(true);
                        final Cache sceneData = this.findScene(PacketHandler.getScreenState().currentScene.sceneId);
                        if (sceneData == null) {
                            this.sendPacket(33554438, PacketHandler.getScreenState().currentScene.sceneId);
                            ((GameScreen)this).setPaused(false);
                            return;
                        }

                        this.mapView.loadScene(sceneData.data);
                        PacketHandler.getPlayerState().mapView.toScreenX(PacketHandler.getScreenState().currentScene.sceneX, PacketHandler.getScreenState().currentScene.sceneY, PacketHandler.getScreenState().currentScene.sceneZ);
                        this.mapView.syncPlayerNode();
                        return;
                    }

                    this.mapView.needsReload = true;
                    final Cache sceneData = this.findScene(PacketHandler.getScreenState().currentScene.sceneId);
                    if (sceneData == null) {
                        this.sendPacket(33554438, PacketHandler.getScreenState().currentScene.sceneId);
                        ((GameScreen)this).setPaused(false);
                        return;
                    }

                    this.mapView.loadScene(sceneData.data);
                    PacketHandler.getPlayerState().mapView.toScreenX(PacketHandler.getScreenState().currentScene.sceneX, PacketHandler.getScreenState().currentScene.sceneY, PacketHandler.getScreenState().currentScene.sceneZ);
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
                if ("outDoor".equals(command)) {
                    int dx = 0;
                    int dy = 0;
                    final Door door = PacketHandler.getWorldState().findDoorAt(PacketHandler.getWorldState().pixelX, PacketHandler.getWorldState().pixelY);
                    if (door == null) {
                        return;
                    }

                    final short sceneCol = PacketHandler.getScreenState().toSceneCol(door.col, door.row);
                    final short sceneRow = PacketHandler.getScreenState().toSceneRow(door.col, door.row);
                    int minX;
                    if (door.col - 1 >= 0 && sceneCol - 1 >= 0) {
                        minX = door.col - 1;
                    }

                    else {
                        minX = door.col;
                    }

                    int maxX;
                    if (door.col + 1 <= PacketHandler.getScreenState().mapCols - 1 && sceneCol + 1 <= PacketHandler.getScreenState().currentScene.sceneCols - 1) {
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
                    if (door.row + 1 <= PacketHandler.getScreenState().mapRows - 1 && sceneRow + 1 <= PacketHandler.getScreenState().currentScene.sceneRows - 1) {
                        maxY = door.row + 1;
                    }

                    else {
                        maxY = door.row;
                    }

                    // Try the eight cells two steps away for a walkable one outside the door's area.
                    for (int direction = 0; direction < 8; direction++) {
                        int x = PacketHandler.getWorldState().pixelX;
                        int y = PacketHandler.getWorldState().pixelY;
                        dx = 0;
                        dy = 0;
                        if (direction == 0) {
                            x -= 2;
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 1) {
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 2) {
                            x += 2;
                            y -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 3) {
                            x -= 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 4) {
                            x += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 5) {
                            x -= 2;
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 6) {
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                        else if (direction == 7) {
                            x += 2;
                            y += 2;
                            if ((x < minX || x > maxX || y < minY || y > maxY) && PacketHandler.getScreenState().isWalkable(x, y)) {
                                dx = x - PacketHandler.getWorldState().pixelX;
                                dy = y - PacketHandler.getWorldState().pixelY;
                                break;
                            }
                        }
                    }

                    PacketHandler.getWorldState().cellX += dx;
                    PacketHandler.getWorldState().cellY += dy;
                    ((Actor)PacketHandler.getWorldState()).cellFlagA = PacketHandler.getScreenState().currentScene.cellKindA(PacketHandler.getWorldState().cellX, PacketHandler.getWorldState().cellY);
                    ((Actor)PacketHandler.getWorldState()).cellFlagB = PacketHandler.getScreenState().currentScene.cellKindB(PacketHandler.getWorldState().cellX, PacketHandler.getWorldState().cellY);
                    PacketHandler.getScreenState().setOccupied(PacketHandler.getWorldState().pixelX, PacketHandler.getWorldState().pixelY, false);
                    PacketHandler.getWorldState().pixelX += dx;
                    PacketHandler.getWorldState().pixelY += dy;
                    PacketHandler.getScreenState().setOccupied(PacketHandler.getWorldState().pixelX, PacketHandler.getWorldState().pixelY, true);
                    ((Actor)PacketHandler.getWorldState()).cellTile = PacketHandler.getScreenState().cellTile(PacketHandler.getWorldState().pixelX, PacketHandler.getWorldState().pixelY);
                    PacketHandler.getWorldState().mapLevel = PacketHandler.getScreenState().cellFlags(PacketHandler.getWorldState().pixelX, PacketHandler.getWorldState().pixelY);
                    PacketHandler.getWorldState().setAction((byte)0);
                    return;
                }

                break;
            }

            case 'p': {
                if (command.equals("pop")) {
                    final String path = UiItem.readToken(args, ':');
                    this.loadXmlScreen(path);
                    if (!"/xml/reg.xml".equals(path)) {
                        if ("/xml/task.xml".equals(path)) {
                            BagManager.refresh();
                        }

                        return;
                    }

                    this.fillRegisterForm();
                    return;
                }

                if ("pvp".equals(command)) {
                    PacketHandler.getWorldState().sendCommand(83886081, null);
                    ((GameScreen)PacketHandler.getPlayerState()).deselectAll();
                    return;
                }

                if ("pk".equals(command)) {
                    if (ActorManager.focus != null) {
                        if (MapState.currentState != 2 && MapState.currentState != 3) {
                            this.addLogEntry(GameUtil.strings[88], 5);
                            return;
                        }

                        if (ActorManager.focus.isHidden) {
                            ((Actor)ActorManager.focus).pendingSlot = 1;
                            if (!PacketHandler.getWorldState().isHidden) {
                                this.addLogEntry(GameUtil.strings[86], 5);
                            }

                            PacketHandler.getWorldState().sendCommand(83886082, null);
                            ((GameScreen)this).setPaused(true);
                            PacketHandler.getWorldState().moveQueued = true;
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
                if (command.equals("qc")) {
                    if (MapState.frameTimer == 2 || MapState.frameTimer == 3) {
                        this.addLogEntry(GameUtil.strings[89], 5);
                        return;
                    }

                    this.sendPacket(83886084, args.toString());
                    return;
                }

                else if ("query".equals(command)) {
                    final PassportRequest queryRequest = new PassportRequest((byte)8);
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
                if (command.equals("register")) {
                    userName = UiItem.readToken(args, ':');
                    password = UiItem.readToken(args, ':');
                    this.readAccountSuffix(args);

                    if (platform == 1) {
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
                    ((GameScreen)PacketHandler.getPlayerState()).setPaused(false);
                    PacketHandler.getWorldState().startCharging();
                    ((GameScreen)this).deselectAll();
                    return;
                }
                if (command.equals("remindDel")) {
                    final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                    if (this.reminders.size() <= index) {
                        return;
                    }

                    final Form2 remindScreen = ((GameScreen)this).findScreen("reminds");
                    if (remindScreen != null) {
                        remindScreen.dismiss();
                    }

                    final StatusEntry entry = (StatusEntry)this.reminders.elementAt(index);
                    if (entry != null && entry.what == 6) {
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
                    PacketHandler.getWorldState().pendingCommand = Byte.parseByte(value);
                    PacketHandler.getWorldState().sendCommand(100663321, null);
                    return;
                }

                if ("scene".equals(command)) {
                    return;
                }

                if ("setDisplay".equals(command)) {
                    new StringBuffer().append("scene.taskNpcDis=").append(this.mapView.spareByteA).append("scene.otherNpcDis=").append(this.mapView.spareByteB).append("scene.teamDis=").append(this.mapView.spareByteC).toString();
                    String markup = GameUtil.readEncodedText("/xml/setDisplay.xml");

                    markup = Painter.replace(
                            markup,
                            "{v0}",
                            (new StringBuffer().append(""))
                                    .append(this.mapView.spareByteA)
                                    .toString()
                    );

                    markup = Painter.replace(
                            markup,
                            "{v1}",
                            new StringBuffer()
                                    .append("")
                                    .append(this.mapView.spareByteB)
                                    .toString()
                    );

                    markup = Painter.replace(
                            markup,
                            "{v2}",
                            new StringBuffer()
                                    .append("")
                                    .append(this.mapView.spareByteC)
                                    .toString()
                    );
                    this.showText(Painter.prepare(markup));
                    ((GameScreen)this).resetKeys();
                    return;
                }

                if (command.equals("send1")) {
                    ChargeAmount.amount = Integer.parseInt(UiItem.readToken(args, ':'));
                    this.chargeValue = ChargeAmount.amount * 100;
                    CommandQueue.push(new PassportRequest((byte)11));
                    return;
                }

                if (command.equals("send2")) {
                    if (platform == 1) {
                        if (!hasSession) {
                            CommandQueue.push(new PassportRequest((byte)10, (byte)12));
                            ((GameScreen)this).setPaused(false);
                        }
                        return;
                    }

                    break;
                }
                else {
                    if ("setGraphics".equals(command)) {
                        String markup = GameUtil.readEncodedText("/xml/grapSet.xml");

                        markup = Painter.replace(markup, "{ally}", String.valueOf(this.viewSettings[0]));
                        markup = Painter.replace(markup, "{enemy}", String.valueOf(this.viewSettings[1]));
                        markup = Painter.replace(markup, "{roleNm}", String.valueOf(this.viewSettings[2]));
                        markup = Painter.replace(markup, "{smallMap}", String.valueOf(this.viewSettings[3]));
                        markup = Painter.replace(markup, "{titleShow}", String.valueOf(this.viewSettings[4]));
                        this.showText(Painter.prepare(markup));
                        return;
                    }

                    if (command.equals("setView")) {
                        new StringBuffer().append("sss=").append(args).toString();
                        for (int i = 0; i < this.viewSettings.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.viewSettings[i] = (byte)Integer.parseInt(token);
                        }

                        Unit.allyDisplay = this.viewSettings[0];
                        Unit.enemyDisplay = this.viewSettings[1];
                        GameUtil.saveRecord(this.viewSettings, viewSettingsKey);
                        GameCanvas.refreshMode = 3;
                        return;
                    }
                    else if (command.equals("setGame")) {
                        String path = null;
                        if (platform == 1) {
                            path = "/xml/gameSet_zw.xml";
                        }

                        else {
                            path = "/xml/gameSet.xml";
                        }

                        String markup = GameUtil.readEncodedText(path);
                        markup = Painter.replace(markup, "{vido}", String.valueOf(this.gameSettings[0]));
                        markup = Painter.replace(markup, "{dearP}", String.valueOf(this.gameSettings[1]));
                        markup = Painter.replace(markup, "{teamP}", String.valueOf(this.gameSettings[2]));
                        markup = Painter.replace(markup, "{friendP}", String.valueOf(this.gameSettings[3]));
                        markup = Painter.replace(markup, "{shifu}", String.valueOf(this.gameSettings[4]));
                        markup = Painter.replace(markup, "{armyP}", String.valueOf(this.gameSettings[5]));
                        markup = Painter.replace(markup, "{trade}", String.valueOf(this.gameSettings[6]));
                        markup = Painter.replace(markup, "{sec}", String.valueOf(this.gameSettings[7]));
                        this.showText(Painter.prepare(markup));
                        return;
                    }

                    if (command.equals("set_game")) {
                        for (int i = 0; i < this.gameSettings.length; ++i) {
                            final String token = UiItem.readToken(args, ':');
                            this.gameSettings[i] = (byte)Integer.parseInt(token);
                        }

                        GameUtil.saveRecord(this.gameSettings, gameSettingsKey);
                        this.soundOn = this.gameSettings[0] == 0;
                        if (platform != 1) {
                            if (this.soundOn) {
                                GameCanvas.soundPlayer.play(0, 1, true);
                            }
                            else {
                                GameCanvas.soundPlayer.stop();
                            }
                        }

                        PacketHandler.getWorldState().sendCommand(50331655, null);
                        return;
                    }
                    else if (command.equals("setK")) {
                        this.buildKeySetPage();
                        return;
                    }
                    else if (command.equals("setInfo")) {
                        this.infoBuffer = args;
                        return;
                    }
                    else if (command.equals("scene")) {
                        this.sendPacket(0, null);
                        return;
                    }

                    else if (command.equals("stopLookPath")) {
                        PacketHandler.getWorldState().resetPath();
                        return;
                    }

                    else if ("setDefault".equals(command)) {
                        final int index = Integer.parseInt(UiItem.readToken(args, ':'));
                        if (index >= 0) {
                            if (PacketHandler.getWorldState().tasks != null && PacketHandler.getWorldState().tasks.length > index && PacketHandler.getWorldState().tasks[index] != null) {
                                if (PacketHandler.getWorldState().tasks[index].status == 0) {
                                    PacketHandler.getWorldState().defaultTaskName = PacketHandler.getWorldState().tasks[index].taskName;
                                    try {
                                        GameUtil.saveRecord(PacketHandler.getWorldState().defaultTaskName.getBytes("UTF-8"), GameCanvas.defaultTaskKey);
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
                            PacketHandler.getWorldState().defaultTaskName = null;
                            try {
                                GameUtil.saveRecord("".getBytes("UTF-8"), GameCanvas.defaultTaskKey);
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
                    if (PacketHandler.getWorldState().hasMembers()) {
                        this.showText(Painter.prepare(PacketHandler.getWorldState().buildTeamXml()));
                        return;
                    }

                    this.showMessage(GameUtil.strings[165]);
                    return;
                }

                else if (command.equals("tf")) {
                    PacketHandler.getWorldState().sendCommand(704643074, String.valueOf(PacketHandler.getWorldState().mode));
                    ((GameScreen)this).setPaused(false);
                    return;
                }

                else if (command.equals("talks")) {
                    this.showNextTalk();
                    return;
                }

                else if (command.equals("transferScene")) {
                    final String token = UiItem.readToken(args, ':');
                    this.session.selectedIndex = Integer.parseInt(token);
                    if (PacketHandler.getScreenState().currentScene.sceneId.equals(this.session.sceneIds[this.session.selectedIndex])) {
                        ((GameScreen)PacketHandler.getPlayerState()).deselectAll();
                        changeState((byte)4);
                        return;
                    }

                    this.sendPacket(33554437, this.session.sceneIds[this.session.selectedIndex]);
                    return;
                }

                else if (command.equals("toAim")) {
                    if (this.mapView.selected.row == 0) {
                        ++this.mapView.selected.row;
                    }

                    if (this.mapView.selected.col == 0) {
                        ++this.mapView.selected.col;
                    }

                    PacketHandler.getWorldState().tryMoveTo(this.mapView.selected.row, this.mapView.selected.col, false);
                    PacketHandler.getScreenState().autoWalk = true;
                    this.mapView.cursorState = 0;
                    PacketHandler.getPlayerState().changeState((byte)4);
                    ((GameScreen)PacketHandler.getPlayerState()).resetKeys();
                    return;
                }

                else if (command.equals("toCancel")) {
                    ((GameScreen)PacketHandler.getPlayerState()).resetKeys();
                    return;
                }

                else {
                    if (command.equals("tCharge")) {
                        if (this.chargeMode >= 1) {
                            this.showMessage(GameUtil.strings[173]);
                            return;
                        }

                        final String token = UiItem.readToken(args, ':');
                        ChargeAmount.amount = Integer.parseInt(token);
                        if (directCharge) {
                            CommandQueue.push(new PassportRequest((byte)23));
                            if (PassportRequest.ydLoginResult != null) {
                                CommandQueue.push(new PassportRequest((byte)10));
                                return;
                            }

                            CommandQueue.push(new PassportRequest((byte)24));
                            return;
                        }
                        else {
                            if (GameCanvas.lastChargeTime != -1L && GameScreen.clockTime - GameCanvas.lastChargeTime <= 3600000L) {
                                this.sendPacket(603979795, null);
                                ((GameScreen)PacketHandler.getPlayerState()).setPaused(true);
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
                    final short slot = Short.parseShort(Painter.field(args.toString(), 1));
                    String itemName = null;
                    if (BagManager.bagRows[slot] != null) {
                        itemName = BagManager.bagRows[slot][1].toString();
                        final byte castSeconds = Byte.parseByte(BagManager.bagRows[slot][10].toString());
                        if (castSeconds > 0) {
                            PacketHandler.getWorldState().pendingArgs = new StringBuffer().append(args.toString()).append(",").append(itemName).toString();
                            PacketHandler.getWorldState().actionStart = GameScreen.clockTime;
                            PacketHandler.getWorldState().actionDuration = castSeconds * 1000;
                            PacketHandler.getWorldState().setState((byte)12);
                            PacketHandler.getWorldState().actionType = 4;
                            ((GameScreen)this).deselectAll();
                            return;
                        }

                        this.sendPacket(100663297, new StringBuffer().append(args.toString()).append(":").append(ActorManager.focus.mode).toString());
                        PacketHandler.getWorldState().setCooldownFor(itemName);
                    }

                    return;
                }

                if (command.equals("upd")) {
                    final String host = UiItem.readToken(args, ':');
                    final String flag = UiItem.readToken(args, ':');
                    this.checkForUpdate(new StringBuffer().append("http://").append(host).toString(), flag.equals(""));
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

}
