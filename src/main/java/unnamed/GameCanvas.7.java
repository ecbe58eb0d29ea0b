package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import main.GameMidlet;

/**
 * GameCanvas - Main game screen
 * Handles the chat input form, the item insert page and reminder pop-ups
 */
public final class GameCanvas extends GameScreen implements CommandListener {

    public static byte memberLevel;
    public static byte dialogMode;
    public static byte fadeFlag;
    public static Image[] iconImages = new Image[14];
    public static int cursorIndex;
    public static String accountInfo = null;
    public static String userName = "";
    public static String password = "";
    /** Text entered in the chat input form */
    public String lastMessage2;
    public static String loginType = "mobile";
    
    public byte[] sessionKey = new byte[5];
    public byte[] keyBuffer   = new byte[5];
    public byte[] flags      = new byte[8];
    
    public static String deviceId;
    /** Login type identifier byte */
    public static byte loginType2;
    
    public SceneList activeSprite = null;
    
    /** Reminder list for display */
    public Vector itemList = new Vector(10);
    
    /** Account type name */
    public static String accountType = GameUtil.strings[139];
    /** Email domain suffixes for different login types */
    public static final String[] emailSuffixes = {"@domain1.example", "@domain2.example", "@domain3.example", "@domain4.example", "@domain5.example", "@domain6.example"};
    /** Currently selected email domain */
    public static String domainSuffix = emailSuffixes[0];
    
    // UI Components
    private Command sendCommand = new Command(GameUtil.strings[190], Command.OK, 0);
    private Command backCommand = new Command(GameUtil.strings[125], Command.BACK, 5);
    private Command insertCommand = new Command(GameUtil.strings[191], Command.BACK, 5);
    private Form inputForm = new Form("");
    private TextField accountField = new TextField(GameUtil.strings[192], "", 50, TextField.ANY);
    /** Secondary input field for the target id */
    private TextField codeField = new TextField(GameUtil.strings[193], "", 7, TextField.ANY);
    /** Previous value of codeField (to detect changes) */
    private String pendingMessage;
    
    /** Value passed to ChatManager.addRecord; reset to -1 after sending or when the target id changes */
    private long lastInsertTime;
    
    // Item panel rendering templates
    public String itemTemplate = "<a cov='{p}' pic='11' cmd='g:ci:{n}' oc='disap()' alt='{name}'></a>";
    public String emptyTemplate = "<a pic='11' cov='-1'></a>";
    /** First counter value */
    public short ownCount;
    /** Second counter value */
    public short otherCount;
    /** Total shown after both counters */
    public short totalCount;
    /** Whether the counter overlay is shown */
    public boolean needsRedraw2;
    
    /** Icon drawn beside ownCount */
    public Image ownIcon;
    /** Icon drawn beside otherCount */
    public Image otherIcon;
    
    // =========================================================================
    // CHAT INPUT PANEL
    // =========================================================================
    
    /**
     * Open the chat input form
     * @param type Chat type, or -1 to use the current chat mode
     * @param retainContent Keep the current text of the input field
     */
    private void showInputForm(byte type, boolean retainContent) {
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
        
        ((GameMidlet) midlet).display.setCurrent(inputForm);
    }
    
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == sendCommand) {
            submitInput(d);
        } else {
            if (cmd == backCommand) {
                ((GameMidlet) midlet).display.setCurrent((Displayable)this);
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
    private void submitInput(Displayable oc) {
        lastMessage2 = null;
        lastMessage2 = accountField.getString().trim();
        String id = codeField.getString();
        if (!id.equals(pendingMessage)) {
            lastInsertTime = -1L;
        }
        if (lastMessage2.equals("")) {
            showAlert(GameUtil.strings[196], oc);
            return;
        }
        
        if (ChatManager.chatMode == 6) {
            if (ChatManager.chatType == 1 || ChatManager.chatType == 5) {
                if (id.equals("")) {
                    showAlert(GameUtil.strings[197], oc);
                    return;
                }
                if (ChatManager.chatType == 1) {
                    ChatManager.addRecord(ChatManager.chatType, 0L, -1L, id, lastMessage2, true);
                }
                lastMessage2 = new StringBuffer().append(id).append(":").append(lastMessage2).toString();
                ChatManager.sendMessage(301989889);
            } else if (ChatManager.chatType == 0) {
                if (keyBuffer[0] == 1) {
                    showMessage(GameUtil.strings[163]);
                    return;
                }
                if (ChatManager.balanceA <= 100) {
                    showAlert(GameUtil.strings[198], oc);
                    return;
                }
                ChatManager.balanceA = 0;
                ChatManager.sendMessage(301989888);
            } else {
                if (keyBuffer[ChatManager.chatType] == 1) {
                    showMessage(GameUtil.strings[163]);
                    return;
                }
                if (ChatManager.balanceB <= 30) {
                    showAlert(GameUtil.strings[198], oc);
                    return;
                }
                ChatManager.balanceB = 0;
                ChatManager.sendMessage(301989888);
            }
        } else if (ChatManager.chatMode == 1) {
            if (id.equals("")) {
                showAlert(GameUtil.strings[197], oc);
                return;
            }
            ChatManager.addRecord(ChatManager.chatMode, 0L, lastInsertTime, id, lastMessage2, true);
            lastMessage2 = new StringBuffer().append(id).append(":").append(lastMessage2).toString();
            ChatManager.sendMessage(301989889);
        } else if (ChatManager.chatMode == 0) {
            if (keyBuffer[0] == 1) {
                showMessage(GameUtil.strings[163]);
                return;
            }
            if (ChatManager.balanceA <= 100) {
                showAlert(GameUtil.strings[198], oc);
                return;
            }
            ChatManager.balanceA = 0;
            ChatManager.sendMessage(301989888);
        } else {
            if (keyBuffer[ChatManager.chatMode] == 1) {
                showMessage(GameUtil.strings[163]);
                return;
            }
            if (ChatManager.balanceB <= 30) {
                showAlert(GameUtil.strings[198], oc);
                return;
            }
            ChatManager.balanceB = 0;
            ChatManager.sendMessage(301989888);
        }
        lastInsertTime = -1L;
        ((GameMidlet) midlet).display.setCurrent((Displayable)this);
    }
    
    // =========================================================================
    // ITEM INSERTION PANEL
    // =========================================================================
    
    private void showInsertMenu() {
        String page = GameUtil.readEncodedText("/xml/insert.xml");
        StringBuffer tempBuf = new StringBuffer();
        
        // Build equipment grid
        for (int i = 0; i < 12; i++) {
            if (i % 6 == 0) {
                tempBuf.append("<tr>");
            }
            
            tempBuf.append("<td>");
            
            // Show equipped items
            if (BagManager.slots[i][5] != null) {
                String tmp = Painter.replaceTag(itemTemplate, "{p}", BagManager.slots[i][5].toString());
                tmp = Painter.replaceTag(tmp, "{n}", new StringBuffer().append(1).append(":").append(Integer.toString(i)).toString());
                tempBuf.append(Painter.replaceTag(tmp, "{name}", BagManager.slots[i][2].toString()));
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
        openPage(page);
        ((GameMidlet) midlet).display.setCurrent((Displayable)this);
    }
    
    /**
     * Draw the two counter icons with their current/total values, when enabled
     */
    private void drawCounters(Graphics g) {
        if (!needsRedraw2) {
            return;
        }
        if (ownIcon == null) {
            ownIcon = GameUtil.loadImage("/ui/dgj.png");
            otherIcon = GameUtil.loadImage("/ui/tjj.png");
        }
        g.drawImage(ownIcon, GameScreen.screenWidth >> 2, 30, 20);
        Painter.drawText(g, new StringBuffer().append(ownCount).append("/").append(totalCount).toString(),
                (GameScreen.screenWidth >> 2) + 25, 50 - GameScreen.textOffsetY, 65535, 0, 20);
        g.drawImage(otherIcon, GameScreen.screenWidth >> 2, 50, 20);
        Painter.drawText(g, new StringBuffer().append(otherCount).append("/").append(totalCount).toString(),
                (GameScreen.screenWidth >> 2) + 25, 70 - GameScreen.textOffsetY, 16711680, 0, 20);
    }
    
    /**
     * Check if player is VIP (membership level 12 or 13)
     * @return true if VIP player
     */
    public static boolean isVip() {
        if (memberLevel != 13 && memberLevel != 12) {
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
        if (itemList.size() > 0) {
            int pos = GameScreen.focusIndex % (itemList.size() * 10);
            int idx = pos / 10;
            Reminder s = (Reminder) itemList.elementAt(idx);
            int xi = GameScreen.screenWidth - 3 * GameScreen.charWidth;
            int yi = PacketHandler.getScreenState().screenY + 35 + GameMap.miniMapHeight;
            s.draw(g, xi, yi);
        }
    }
    
    /**
     * Handle alert/notification display
     */
    public final void handleReminderAction(byte type, byte index) {
        if (flags[7] != 0) {
            return;
        }
        Form2 oc = new Form2(this, this);
        try {
            oc.load(openEncryptedResource("/xml/reminds.xml"), "form");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (type) {
            case 0:
                if (itemList.size() > 0) {
                    Reminder s = (Reminder) itemList.elementAt(index);
                    UiItem o = (UiItem) oc.findByName("content");
                    if (o != null) {
                        String title = s.title;
                        if (s.type == 6) {
                            int ups = (int) ((GameScreen.clockTime - s.startStamp) / 1000L);
                            int sec;
                            if ((sec = (int) (s.durationSec - ups)) < 0) {
                                sec = 0;
                            }
                            int min1 = sec / 60;
                            int sec1 = sec % 60;
                            String tmp = new StringBuffer().append(min1).append("\u5206").append(sec1).toString();
                            title = Painter.replaceTag(title, "{sec}", new StringBuffer().append("").append(tmp).toString());
                        }
                        o.setText(title);
                    }
                    o = (UiItem) oc.findByName("ok");
                    if (o != null) {
                        o.setText(s.note);
                        o.value = new StringBuffer().append("").append(index).toString();
                        o.setCommand(s.subtitle);
                    }
                    o = (UiItem) oc.findByName("next");
                    if (o != null) {
                        if (index > 0) {
                            o.onTick(189);
                        } else {
                            o.onTick(-1);
                        }
                    }
                    o = (UiItem) oc.findByName("last");
                    if (o != null) {
                        if (index < itemList.size() - 1) {
                            o.onTick(188);
                        } else {
                            o.onTick(-1);
                        }
                    }
                    oc.handle((Form2) null);
                    this.handle(oc);
                    Form2.setActive(true);
                    return;
                } else {
                    addLogEntry(GameUtil.strings[85], 5);
                    return;
                }
            case 1:
                if (itemList.size() > 0) {
                    Reminder s = (Reminder) itemList.elementAt(index);
                    UiItem o = (UiItem) oc.findByName("content");
                    if (o != null) {
                        o.setText(s.title);
                    }
                    o = (UiItem) oc.findByName("ok");
                    if (o != null) {
                        o.value = new StringBuffer().append("").append(index).toString();
                        o.setCommand(s.subtitle);
                    }
                    o = (UiItem) oc.findByName("next");
                    if (o != null) {
                        o.setCommand("null");
                        o.onTick(-1);
                    }
                    o = (UiItem) oc.findByName("last");
                    if (o != null) {
                        o.setCommand("null");
                        o.onTick(-1);
                    }
                }
                oc.handle((Form2) null);
                this.handle(oc);
                Form2.setActive(true);
                break;
            default:
                break;
        }
    }
    
    // =========================================================================
    
    private static void applyServerSuffix(StringBuffer stringBuffer) {
        accountType = UiItem.readToken(stringBuffer, ':');
        if (loginType2 == 4) {
            if (GameUtil.strings[139].equals(accountType)) {
                domainSuffix = emailSuffixes[0];
            } else if (GameUtil.strings[141].equals(accountType)) {
                domainSuffix = emailSuffixes[1];
            } else if (GameUtil.strings[312].equals(accountType)) {
                domainSuffix = emailSuffixes[2];
            }
        } else if (loginType2 == 7) {
            if (GameUtil.strings[313].equals(accountType)) {
                domainSuffix = emailSuffixes[3];
            }
        }
    }
    
    public static void refreshScreen(GameCanvas gc) {
        gc.tickHeartbeat();
    }
    
}
