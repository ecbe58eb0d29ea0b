package unnamed;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainMidlet;

public final class GameCanvas extends GameScreen implements CommandListener {

    public static byte fadeFlag;
    public static byte dialogMode;
    public static byte memberLevel;
    public static byte loginType2;
    public static int timerPeriod = 100;
    public static String buildSuffix = ".15";
    public byte menuSelection = -1;
    public int[] colorPalette = new int[]{0xffff00, 0xffffff, 0x00ff00, 0xff0000, 0xf683ed, 0x00ff00};
    public int introFrame;
    public String buildId = "b10451295";
    public String clientToken = "";
    public byte introStep;
    public static Image[] iconImages = new Image[14];
    public static int cursorIndex;
    public static int loadProgress;

    public static String buildInfo = null;
    public static String serverAddress = null;
    public static String accountInfo = null;
    public static String pendingUrl = null;
    public static String lastMessage = null;
    public static String password = "";

    public static String prefix;

    public static String emptyText = "";

    private static String getChannelUrl() {
        StringBuffer buffer = new StringBuffer();
        switch (loginType2) {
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

    public static String channelTag = "";
    public byte pendingState;
    public static String channelCode = "cjsh";
    public static String platformName = "PHONE";
    public static Vector mainLog = new Vector();
    public static Vector bottomMessages = new Vector();
    public static String bannerMessage;
    private static short topScrollX = 0;
    private static short bottomScrollTicks = 0;
    private static short bannerTicks = 0;
    private byte topScrollLaps = 0;
    public static Form2 activeForm;
    public static Form2 mainLayoutLeft;
    public Image[] menuImages = new Image[19];
    public Session activeSprite = null;
    public MapView activeForm2;
    private static int barY = 0;
    public Cache cacheInstance;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static Image loadingIcon;
    public boolean hasPhone = false;
    public StageController currentPage;
    public String[] helpLines;

    public final void renderContent(Graphics graphics) {
        if (GameScreen.focusIndex++ >= 2147483647) {
            GameScreen.focusIndex = 0;
        }
        if (getHeight() < screenHeight) {
            setFullScreenMode(true);//全屏
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        switch (memberLevel) {
            case 0: {
                paintIntro(graphics);
                return;
            }
            case 1: {
                this.paintLoading(graphics);
                return;
            }
            case 2: {
                this.paintStartScreen(graphics);
                return;
            }
            case 3: {
                this.paintBoot(graphics);
                return;
            }
            case 4: {
                this.paintGame2(graphics);
                return;
            }
            case 6: {
                if (this.activeSprite != null) {
                    PacketHandler.getWorldState().tick();
                    ActorManager.update();
                    return;
                }
                this.startIntro();
                return;
            }
            case 7: {
                if (activeForm2 != null) {
                    activeForm2.render(graphics);
                    PacketHandler.getWorldState().tick();
                    ActorManager.update();// 更新一次 actormgr
                    return;
                }
                break;
            }
            case 9:
            case 10: {
                int lineIndex = 0;

                int lineCount = 2;
                String[] tmps = new String[3];

                switch (loginType2) {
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
                if (loginType2 == 1) {
                    if (iconImages[12] == null) {
                        iconImages[12] = GameUtil.loadImage("/logo/logo12.png");
                    }
                    if (iconImages[13] == null) {
                        iconImages[13] = GameUtil.loadImage("/logo/logo13.png");
                    }
                    graphics.drawImage(iconImages[12], screenWidth >> 1, screenHeight >> 1, 3);
                    graphics.drawImage(iconImages[13], screenWidth >> 1, screenHeight - (lineHeight << 1), 17);
                }
                graphics.setColor(0xffffff);
                graphics.drawString(GameUtil.strings[53], charWidth, screenHeight - lineHeight - (lineHeight >> 1), 20);
                if (memberLevel == 10) {
                    graphics.drawString(GameUtil.strings[125], screenWidth - charWidth * 3, screenHeight - lineHeight - (lineHeight >> 1), 20);
                } else if (memberLevel == 9) {
                    graphics.drawString(GameUtil.strings[3], screenWidth - charWidth * 3, screenHeight - lineHeight - (lineHeight >> 1), 20);
                }
                textTop = (screenHeight - (lineHeight << 1) - lineHeight * 3) >> 1;
                if (memberLevel == 10) {
                    lineCount = 2;
                } else if (memberLevel == 9) {
                    lineCount = 3;
                }
                while (lineIndex < lineCount) {
                    graphics.drawString(tmps[lineIndex], screenWidth >> 1, textTop + lineIndex * lineHeight, 17);
                    ++lineIndex;
                }

                if (this.isActionPressed(GameScreen.SOFT_RIGHT) || isActionPressed(GameScreen.ACTION_FIRE)) {
                    if (loginType2 == 1) {
                        this.openUrl(getChannelUrl(), true);
                        return;
                    }
                    CommandQueue.enqueue(new PassportRequest((byte) 25));
                    return;
                }
                if (isActionPressed(GameScreen.SOFT_LEFT)) {
                    if (memberLevel == 10) {
                        memberLevel = 2;
                        return;
                    }
                    if (memberLevel == (byte) 9) {
                        exitGame();
                    }
                }

                return;
            }
            case 11: {
                paintRoleSelect(graphics);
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

    private void checkIdleTimeout() {
        if (this.isReady()) {
            GameScreen.lastFocusIndex = 0;
            return;
        }
        if (loginType2 == 7) {
            GameScreen.lastFocusIndex += 1;
            if (GameScreen.lastFocusIndex >= 900) {
                this.setPaused(true);
                if (memberLevel == 4) {
                    this.showMessage(GameUtil.strings[167]);
                } else {
                    this.showMessage(GameUtil.strings[168]);
                }
            }
            return;
        }
        GameScreen.lastFocusIndex += 1;
        if (GameScreen.lastFocusIndex >= 300) {
            this.setPaused(true);
            if (memberLevel == 4) {
                this.showMessage(GameUtil.strings[167]);
            } else {
                this.showMessage(GameUtil.strings[168]);
            }
        }
    }

    public final void renderOverlay(Graphics g) {
        if (!this.isReady()) {
            if (loadingIcon == null) {
                loadingIcon = GameUtil.loadImage("/ui/load.png");
            }
            GameUtil.fillRect(g, screenWidth - loadingIcon.getWidth() - 40 >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 15, loadingIcon.getWidth() + 40, loadingIcon.getHeight() + 40, -1432905833);
            Painter.drawBorder(g, screenWidth - loadingIcon.getWidth() - 40 >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 15, loadingIcon.getWidth() + 40, loadingIcon.getHeight() + 40, 2);
            Painter.drawSeparator(g, screenWidth - loadingIcon.getWidth() >> 1, screenHeight >> 1, loadingIcon.getWidth());
            g.drawImage(loadingIcon, screenWidth >> 1, (screenHeight >> 1) - loadingIcon.getHeight() - 2, 17);
        } else {
            scrollOffsetY = 0;
            scrollOffsetX = 0;
        }
        int i5 = font.getHeight() + 4;
        if (mainLog.size() > 0) {
            byte i4 = (byte) Integer.parseInt(mainLog.elementAt(0).toString());
            String s2 = mainLog.elementAt(1).toString();
            if (s2 != null) {
                int i3 = font.stringWidth(s2);
                topScrollX = (short) (topScrollX + 5);
                int md;
                md = ((super.screen != null) && (super.screen.isOpen())) ? 0 : barY;

                g.setColor(0);
                g.fillRect(0, md, screenWidth, i5);


                g.setColor(this.colorPalette[i4]);
                g.drawString(s2, screenWidth - topScrollX, md + ((i5 - lineHeight) / 2), 20);
                Painter.drawBorder(g, 0, md, screenWidth, i5, 1);
                if (screenWidth - topScrollX + i3 <= 0) {
                    this.topScrollLaps = (byte) (this.topScrollLaps + 1);
                    topScrollX = 0;
                }
                if (((i4 == 0) && (this.topScrollLaps >= 2)) || ((i4 == 1) && (this.topScrollLaps >= 1))) {
                    mainLog.removeElementAt(0);
                    mainLog.removeElementAt(0);
                    topScrollX = 0;
                    this.topScrollLaps = 0;
                }
            }
        }
        if ((bottomMessages.size() > 0) && (memberLevel != 3)) {
            int i6 = ChatMessage.bottomY;
            int i9 = screenWidth - 20;
            byte i2 = (byte) Integer.parseInt(bottomMessages.elementAt(0).toString());
            String s2 = bottomMessages.elementAt(1).toString();
            String[] s5 = MarkupNode.wrapText(s2, i9, font);
            int i7 = s5.length * font.getHeight() + 4;
            int i8 = i6 - (i7 + 2);
            g.setColor(0);
            g.fillRect(10, i8, i9, i7 + 4);
            g.setColor(this.colorPalette[i2]);
            for (i6 = 0; i6 < s5.length; i6++) {
                g.drawString(s5[i6], screenWidth >> 1, i8 + 2 + i6 * font.getHeight(), 17);
            }
            Painter.drawBorder(g, 8, i8 - 2, i9 + 4, i7 + 6, 1);
            bottomScrollTicks = (short) (bottomScrollTicks + 1);
            if (!s2.equals(GameUtil.strings[182]) && s2.equals(GameUtil.strings[183])) {

            }
            if (bottomScrollTicks > 20) {
                bottomMessages.removeElementAt(0);
                bottomMessages.removeElementAt(0);
                bottomScrollTicks = 0;
            }
        }
        if (bannerMessage != null) {
            int i10 = ChatMessage.bottomY;
            int i13 = screenWidth - 20;
            String[] s3 = MarkupNode.wrapText(bannerMessage, i13, font);
            int i11 = s3.length * font.getHeight() + 4;
            int i12 = i10 - (i11 + 2);
            g.setColor(0);
            g.fillRect(10, i12, i13, i11 + 4);
            g.setColor(this.colorPalette[5]);
            for (int i2 = 0; i2 < s3.length; i2++) {
                g.drawString(s3[i2], screenWidth >> 1, i12 + 2 + i2 * font.getHeight(), 17);
            }
            Painter.drawBorder(g, 8, i12 - 2, i13 + 4, i11 + 6, 1);
            bannerTicks = (short) (bannerTicks + 1);
            if (bannerTicks > 10) {
                bannerMessage = null;
                bannerTicks = 0;
            }
        }
        CommandQueue.process();
        if ((PacketHandler.client != null) && (PacketHandler.client.isClosed())) {
            this.handleSceneChange((byte) 0);
            this.showMessage(GameUtil.strings[166]);
        }
        this.checkIdleTimeout();
    }

    public final synchronized void startTimer() {
        Timer timer = new Timer();
        timer.schedule(gameTask, 0L, timerPeriod);
    }

    public final void exitGame() {
        gameTask.cancel();
        ((MainMidlet) super.midlet).exitMIDlet();
    }

    /**
     * 游戏前logo
     */
    private void paintIntro(Graphics graphics) {

        int left = (screenWidth - 176) >> 1;
        if (loginType2 == 3) {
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
        if (introFrame >= 32) {
            if (this.menuImages[18] == null) {
                this.menuImages[18] = GameUtil.loadImage("/menu/18.png");
            }
            if (loginType2 == 1) {
                if (this.menuImages[17] == null)
                    this.menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
                if (this.menuImages[17] != null)
                    graphics.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                if (this.menuImages[18] != null)
                    graphics.drawImage(this.menuImages[18], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
                if (GameScreen.focusIndex % 10 > 1) {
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


    private void paintLoading(Graphics g) {
        if (this.menuImages[17] != null) {
            g.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (this.menuImages[18] != null) {
            g.drawImage(this.menuImages[18], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
        }
        String middleLine = null;
        switch (loadProgress) {
            case 1: {
                PacketHandler.setSlot(new Hero(), (byte) 1);
                break;
            }
            case 5: {
                AnimationTable.reset();
                break;
            }
            case 13: {
                Painter.loadUiPack("xfui", (byte) 1);
                break;
            }
            case 14: {
                AnimationTable.loadRole("role0_0", false, true);
                break;
            }
            case 15: {
                AnimationTable.loadRole("role0_1", false, true);
                break;
            }
            case 16: {
                AnimationTable.loadRole("role0_2", true, true);
                break;
            }
            case 28: {
                AnimationTable.loadRole(null, true, true);
                break;
            }
            case 32: {
                AnimationTable.loadRole("role2_0", false, this.hasPhone);
                break;
            }
            case 33: {
                AnimationTable.loadRole("role2_1", false, this.hasPhone);
                break;
            }
            case 34: {
                AnimationTable.loadRole("role2_2", false, this.hasPhone);
                break;
            }
            case 35: {
                AnimationTable.loadRole("role2_3", false, this.hasPhone);
                break;
            }
            case 36: {
                AnimationTable.loadRole("role2_4", true, this.hasPhone);
                break;
            }
            case 38: {
                AnimationTable.loadRole(null, true, true);
                break;
            }
            case 39: {
                AnimationTable.loadRole("role4_0", true, false);
                break;
            }
            case 42: {
                AnimationTable.loadRole("role5_0", false, true);
                break;
            }
            case 43: {
                AnimationTable.loadRole("role5_1", true, true);
                AnimationTable.loadRole("role6_0", true, false);
                AnimationTable.loadRole("role7_0", true, false);
                AnimationTable.loadRole("role8_0", true, false);
                AnimationTable.loadRole("role9_0", true, false);
                AnimationTable.loadRole(null, true, true);
                break;
            }
            case 2: {
                PacketHandler.setSlot(new GameMap(screenWidth, screenHeight), (byte) 2);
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
                this.saveSettings();
                break;
            }
            case 48: {
                BagManager.clearItems();
                for (int index = 0; index < this.menuImages.length; ++index) {
                    if (index == 17) {
                        if (loginType2 == 1) {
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
        if (loadProgress >= 50) {
            this.changeState((byte) 2);
        }
        ++loadProgress;
        if (loginType2 != 1) {
            Painter.drawShadowText(g, GameUtil.strings[184], screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1) - 22, 0, 16776960, 17);
            middleLine = GameUtil.strings[185];
            Painter.drawShadowText(g, middleLine, screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1), 0, 16776960, 17);
            Painter.drawShadowText(g, GameUtil.strings[186], screenWidth >> 1, screenHeight * 5 / 6 - lineHeight - 2 - (lineHeight + 2 << 1) + 22, 0, 16776960, 17);
            GameCanvas.drawVersion(g);
        }
    }

    public final void loadPages(int index) {
        this.currentPage = new StageController((byte) this.mapData[index].length, false);
        int j;
        for (j = 0; j < this.currentPage.stages.length; ++j) {
            this.currentPage.stages[j] = null;
        }
        for (j = 0; j < this.mapData[index].length; ++j) {
            this.currentPage.stages[j] = new Stage(this.mapData[index][j]);
        }
        this.currentPage.startTime = System.currentTimeMillis();
        this.currentPage.show(0, GameCanvas.pageIndex);
    }

    private void clearMenuImages() {
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = null;
        }
    }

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
            g.drawString(label, screenWidth >> 1, yPos - lineHeight - 2, 17);
        }
    }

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
            case 2: {
                AnimationTable.loadIndex();
                break;
            }
            case 3: {
                AnimationTable.loadCache();
                break;
            }
            case 8: {
                ChatMessage.init();
                break;
            }
            case 10: {
                if (activeForm == null) {
                    activeForm = new Form2(this, this);
                    mainLayoutLeft = new Form2(this, this);

                    try {
                        if (loginType2 == 1) {
                            activeForm.load(GameCanvas.openEncryptedResource("/xml/mainMenu_zw_r.xml"), "form");
                        } else if (loginType2 == 6) {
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
                PacketHandler.getScreenState().loadStep(1);
                break;
            }
            case 20: {
                PacketHandler.getScreenState().loadStep(2);
                break;
            }
            case 25: {
                PacketHandler.getScreenState().loadStep(3);
                break;
            }
            case 46: {
                timeOffset = TimeZone.getDefault().getRawOffset();
                this.sendPacket(0x2000002, null);
            }
        }
        if (loadProgress >= 11 && !PacketHandler.getScreenState().resourcesReady) {
            loadProgress = 11;
        }
        if (loadProgress > 30 && !PacketHandler.getScreenState().sceneReady) {
            loadProgress = 30;
        }
        drawProgressBar(g, screenHeight * 5 / 6, loadProgress * 2, 100, new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 2).append("%").toString());
        if (loadProgress >= 50) {
            this.changeState((byte) 4);
        }
    }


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
            if (PacketHandler.getScreenState().restartLoading) {
                loadProgress = 0;
            }
            StageController.stage = 0;
            GameCanvas.pageIndex = 0;
            this.loadPages(StageController.stage);
            this.changeState((byte) 13);
        }
    }

    private static void loadIntroScene() {
        ((Actor) PacketHandler.getWorldState()).posX = 410;
        ((Actor) PacketHandler.getWorldState()).posY = 400;
        PacketHandler.getScreenState().scene.frameIndex = 0;
        PacketHandler.getScreenState().scene.loadScene("/gif/xumijie.scene", null);
        PacketHandler.getScreenState().loadPictures("/gif/xumijie.pic", null);
        PacketHandler.getScreenState().prepare();
        PacketHandler.getScreenState().scene.loadData("/gif/xumijie/1.dat", null);
        PacketHandler.getScreenState().visible = true;
        PacketHandler.getScreenState().sceneReady = true;
    }

    private void paintGame(Graphics g) {
        ActorManager.update();
        PacketHandler.getScreenState().paint(g);
        g.setColor(0xffffff);
        Painter.drawShadowText(g, GameUtil.strings[188], screenWidth, screenHeight, 65535, 0, 40);
        this.currentPage.paint(g);
        Overlay.paint(g);
        this.handleSoftKeys();
    }

    public String[] creditLines = new String[]{GameUtil.strings[281],
            GameUtil.strings[282],
            GameUtil.strings[283]};
    public int creditIndex = 0;
    public static int pageIndex = 0;
    private long timeOffset;
    public int creditFrame = 0;

    private void paintCredits(Graphics g) {
        StringBuffer buffer = new StringBuffer();
        String[] lines;
        if (this.creditIndex % 2 == 0) {
            buffer.append(PacketHandler.getWorldState().name).append(this.creditLines[this.creditIndex]);
            lines = MarkupNode.wrapText(buffer.toString(), screenWidth - 5, font);
        } else {
            lines = MarkupNode.wrapText(this.creditLines[this.creditIndex], screenWidth - 5, font);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        Painter.drawBorder(g, 0, 0, screenWidth, screenHeight, 1);
        for (int line = 0; line < lines.length; ++line) {
            Painter.drawShadowText(g, lines[line], screenWidth >> 1, 5 + line * (font.getHeight() + 1), 255, 16777215, 17);
        }
        ++this.creditFrame;
        if (this.creditFrame % 10 == 0) {
            ++this.creditIndex;
        }
        if (this.creditIndex > this.creditLines.length - 1) {
            this.changeState((byte) 4);
            this.resetGameState();
            this.creditIndex = 0;
        }
    }

}
