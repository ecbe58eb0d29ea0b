package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import main.MainMidlet;

public final class GameCanvas extends GameScreen implements CommandListener {
	public static String version;

	public static String buildSuffix;

	public static String channelCode;

	public byte pendingState;

	public short[] itemCodes;

	public String[][] formTable;

	public static byte memberLevel;
	public static byte loginType;
	public static byte phase;
	public int introFrame;
	public static Image[] iconImages = new Image[14];
	public static int cursorIndex;
	private byte menuIndex = 0;
	public static int loadProgress;
	public static String passportId = "";
	public static String accountInfo = null;
	public static String pendingUrl = null;
	public static String targetName = null;
	public static String playerName = "";
	public static GameUtil cClient = new GameUtil();
	public byte chargeFlag;
	public String statusText;

	public static String channelId;

	public static String channelTag2;

	public static String setGameKey = "set_game";
	public static String subGameKey = "subgame";
	public static String oldKey = "old";
	public static boolean firstLaunch = true;
	public static Vector bottomMessages = new Vector();
	public byte[] flags = new byte[8];
	public static Form2 activeForm;
	public static Form2 mainLayoutLeft;
	public static String subgameId = "0";
	public static byte loginType2;
	private int retryCount = 0;
	public boolean needsRedraw;
	public Image[] menuImages = new Image[19];
	public static boolean hasValidUser;
	public static String[] oldPasswords = new String[2];
	public static boolean connected;
	public static boolean firstOption = true;
	public static byte tipIndex = 1;
	public boolean showTip;
	public int tipTimer = 0;
	public Vector itemList = new Vector(10);
	// offsets of the animated highlight on the title menu
	public int[][] shakeOffsets = { { -6, 3 }, { -3, 2 }, { 3, -3 }, { 2, -4 }, { 2, -3 }, { -3, 4 } };
	public byte channelFlag;
	public int nameScrollX = 0;
	public int nameScrollOffset = 0;
	public boolean nameScrolling = false;
	public static boolean smsSent = false;
	public byte[] menuIdsA = { 9, 14, 15, 16 };
	public byte[] menuIdsB = { 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	private void drawTitleScreen(Graphics graphics) {
		switch (phase) {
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
				if (loginType2 == 1) {
					menuImages[17] = GameUtil.loadImage("/logo/title_zw.png");
				} else {
					menuImages[17] = GameUtil.loadImage("/menu/17.png");
				}
				menuImages[18] = GameUtil.loadImage("/menu/18.png");
				break;
			case 24:
				if (loginType2 == 1) {
					if (iconImages[12] == null) {
						iconImages[12] = GameUtil.loadImage("/logo/logo12.png");
					}
					if (iconImages[13] == null) {
						iconImages[13] = GameUtil.loadImage("/logo/logo13.png");
					}
				}
				phase = 1;
				break;
			default:
				break;
			}
			drawProgressBar(graphics, screenHeight * 5 / 6, loadProgress * 4, 100,
					new StringBuffer().append(GameUtil.strings[187]).append(loadProgress * 4).append("%").toString());
			loadProgress++;
			break;
		case 1:
			graphics.drawImage(menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
			graphics.drawImage(menuImages[18], screenWidth, 0, 24);
			if (screen == null) {
				graphics.drawImage(menuImages[7], screenWidth >> 1, screenHeight - 48, 3);
				graphics.drawImage(menuImages[tick % 6], (screenWidth >> 1) + shakeOffsets[tick % 6][0],
						screenHeight - 48 + shakeOffsets[tick % 6][1], 3);
				if (loginType2 == 1) {
					graphics.drawImage(menuImages[menuIdsB[menuIndex]], screenWidth >> 1, screenHeight - 48, 3);
				} else {
					graphics.drawImage(menuImages[menuIdsA[menuIndex]], screenWidth >> 1, screenHeight - 48, 3);
				}
				graphics.drawImage(menuImages[6], (screenWidth >> 1) - 50 - tick % 2, screenHeight - 48, 3);
				graphics.drawRegion(menuImages[6], 0, 0, 15, 17, 2, (screenWidth >> 1) + 50 + tick % 2,
						screenHeight - 48, 3);
				handleKeys();
			}
			break;
		default:
			break;
		}
		if (loginType2 != 1) {
			drawVersion(graphics);
		}
	}

	private static void drawVersion(Graphics g) {
		g.setColor(16777215);
		g.drawString("version:" + version + buildSuffix, screenWidth >> 1, 5,
				Graphics.TOP | Graphics.HCENTER);

	}

	private void handleTouch(int x, int y) {
		if (x >= (screenWidth >> 1) - 50
				&& x <= (screenWidth >> 1) + 50 && y >= screenHeight - 90
				&& y < screenHeight) {

			if (loginType2 == 1) {
				runMenuAction(menuIdsB[menuIndex]);
			} else {
				runMenuAction(menuIdsA[menuIndex]);
			}
		} else if (x < (screenWidth >> 1) - 50 && y >= screenHeight - 90) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (channelFlag - 1);
			}
		} else if (x > (screenWidth >> 1) + 50 && y >= screenHeight - 90) {
			menuIndex++;
			if (menuIndex > (byte) (channelFlag - 1)) {
				menuIndex = 0;
			}

		}
	}

	private void handleKeys() {
		if (isSuspended()) {
			return;
		}

		if (isActionPressed(ACTION_FIRE) || isActionPressed(SOFT_RIGHT)) {
			if (loginType2 == 1) {
				runMenuAction(menuIdsB[menuIndex]);
			} else {
				runMenuAction(menuIdsA[menuIndex]);
			}
		} else if (isActionPressed(ACTION_RIGHT)) {
			menuIndex++;
			if (menuIndex > (byte) (channelFlag - 1)) {
				menuIndex = 0;
			}
		} else if (isActionPressed(ACTION_LEFT)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (channelFlag - 1);
			}
		}

		resetKeys();
	}

	private void openChargePage() {
		switch (loginType2) {
		case 0: {
			PassportRequest p = new PassportRequest((byte) 7);
			String dl;
			if ("djfc".equals(channelId)) {
				dl = "dlcharge.xml";
			} else {
				dl = "charge.xml";
			}
			p.setUrl("http://203.0.113.10/passport/ui?" + "ui=" + dl
					+ "&passport=" + passportId + "&game=" + channelCode
					+ "&subgame=" + subgameId + "&chanId=" + channelId);
			CommandQueue.submit(p);
			break;
		}
		case 1: {
			if (chargeFlag == 1) {
				showMessage(GameUtil.strings[164]);
				return;
			}
			PassportRequest p;
			if (hasValidUser) {
				p = new PassportRequest((byte) 12);
			} else {
				p = new PassportRequest((byte) 10, (byte) 12);
			}
			CommandQueue.submit(p);
			return;
		}
		default:
			break;
		}
	}

	private void runMenuAction(byte action) {
		switch (action) {
		case 8:
			if (loginType2 == 1) {
				if (hasValidUser) {
					CommandQueue.submit(new PassportRequest((byte) 27));
				} else {
					CommandQueue.submit(new PassportRequest((byte) 10, (byte) 27));
				}
			} else {
				CommandQueue.submit(new PassportRequest((byte) 27));
			}
			break;
		case 9:
			if (loginType2 == 6) {
				loadXmlScreen("/xml/setCm.xml");
			} else {
				showLogonPage();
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
			setPendingState((byte) 10);
			break;
		case 14:
			loadXmlScreen("/xml/help.xml");
			break;
		case 15:
			if (loginType2 == 1) {
				loadXmlScreen("/xml/about_zw.xml");
			} else {
				loadXmlScreen("/xml/about.xml");
			}
			break;
		case 16:
			if (loginType2 == 1) {
				loadXmlScreen("/xml/isExit.xml");
			} else {
				setPendingState((byte) 9);
			}
			break;
		default:
			break;
		}
	}

	private static void openBindPage() {
		String url = "http://203.0.113.20:8080/passport/ui?ui=bind.xml";

		PassportRequest p;
		(p = new PassportRequest((byte) 7)).mode = 0;
		p.setUrl(url);
		CommandQueue.submit(p);
	}

	private void drawGameScreen(Graphics graphics) {
		switch (phase) {
		case 0:
			onCommand((byte) -1);
			ActorManager.update();
			PacketHandler.getWorldState().update();
			FloatingText.update();
			if (screen != null && screen.isModal()) {
				break;
			}
			PacketHandler.getScreenState().draw(graphics);
			Effects.draw(graphics);
			ActorManager.draw(graphics);
			drawHud(graphics);
			PacketHandler.getWorldState().draw(graphics);
			FloatingText.draw(graphics);
			drawPopups(graphics);
			break;
		case 1:
			if (tick >= 600) {
				setPhase((byte) 0);
			}
			PacketHandler.getScreenState().draw(graphics);
			Effects.draw(graphics);
			drawHud(graphics);
			graphics.setColor(0);
			graphics.fillRect((screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30);
			Painter.drawFrame(graphics, (screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30, 3);
			graphics.setColor(16777215);
			graphics.drawString(GameUtil.getText(4), screenWidth >> 1,
					((screenHeight - 30) >> 1) - 15 + ((30 - fontHeight) >> 1), 17);
			break;
		default:
			break;
		}
		if (screen == null) {
			needsRedraw = true;
		}
		if (showTip) {
			Painter.drawOutlinedText(graphics, GameUtil.tips[tipIndex], screenWidth >> 1, screenHeight / 4,
					16777215, 16711680, 17);
			tipTimer++;
			if (tipTimer > 20) {
				showTip = false;
			}
		}
	}

	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		ActorManager.drawSelection(graphics);
		drawHeadInfo(graphics, PacketHandler.getWorldState(), 5, 5, 20);
		if (((Role) ActorManager.focus).typeCode != 100 && ((Role) ActorManager.focus).stateCode != 100) {
			drawHeadInfo(graphics, ActorManager.focus, 70, 5, 20);
			String title;
			if ((title = TitleTable.lookup(ActorManager.focus.titleId)) != null) {
				Painter.drawOutlinedText(graphics, title, 95, 40, 0, 120019, 17);
			}
		}
		String mapName = PacketHandler.getScreenState().info.name;
		String position = "(" + PacketHandler.getWorldState().tileX + "," + PacketHandler.getWorldState().tileY + ")";
		int nameOffset = (Layout.nameBoxWidth - font.stringWidth(mapName)) / 2;
		// scroll the map name when it does not fit the box
		if (nameScrolling) {
			nameScrollX -= 4;
			if (nameScrollX < PacketHandler.getScreenState().x) {
				nameScrollOffset += 4;
			}
			if (nameScrollOffset > font.stringWidth(mapName)) {
				nameScrollX = screenWidth;
				nameScrollOffset = 0;
			}
		} else {
			nameScrollX = PacketHandler.getScreenState().x + nameOffset;
		}
		graphics.setClip(PacketHandler.getScreenState().x, PacketHandler.getScreenState().y, Layout.nameBoxWidth, 19);
		Painter.drawOutlinedText(graphics, mapName, nameScrollX, PacketHandler.getScreenState().y, 0, 16776960, 20);
		int positionOffset = (Layout.nameBoxWidth - font.stringWidth(position)) / 2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Painter.drawOutlinedText(graphics, position, PacketHandler.getScreenState().x + positionOffset,
				PacketHandler.getScreenState().y + 17, 0, 16777215, 20);
		PacketHandler.getWorldState().drawName(graphics);
		PacketHandler.getWorldState().drawEffects(graphics);
		if (flags[7] == 0) {
			drawShortcuts(graphics);
		}
	}

	private void handleGameKeys() {
		if (!isIdle()) {
			return;
		}
		if (screen == null) {
			if (isActionPressed(SOFT_LEFT)) {
				resetKeys();
				PacketHandler.getInstance().showMenu();
				return;
			}
			if (isActionPressed(SOFT_RIGHT)) {
				resetKeys();
				return;
			}
			isActionPressed(KEY_STAR);
		}
	}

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
				if ((g = findScreen("set")) != null && (n = g.findByName("p")) != null) {
					if (PacketHandler.getWorldState().battleReady) {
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
					if (PacketHandler.getWorldState().mounted) {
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

	public final void openItemList() {
		if (flags[7] == 0) {
			handleReminderAction((byte) 0, (byte) (itemList.size() - 1));
		}
	}

	public final void enterStage() {
		if (ActorManager.focus != null
				&& ActorManager.focus.hangSeconds != 0) {
			PacketHandler.getWorldState().hangTime = ActorManager.focus.hangSeconds * 1000;
			PacketHandler.getWorldState().setAction((byte) 12);
			PacketHandler.getWorldState().hangMode = 3;
		} else {
			applySettings();
		}
	}

	public final void displayStream(InputStream in) {
		if (in == null) {
			return;
		}
		showForm(in);
	}

	public final void loadXmlScreen(String path) {
		showForm(openEncryptedResource(path));
	}

	// resources are stored as a 4-byte big-endian length followed by bytes XOR-ed with 0xFF
	public static InputStream openEncryptedResource(String path) {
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

	public final void applyFormCommand(byte action, String targetId, String sourceId) {
		Form2 screen = findForm(targetId);
		if (screen == null) {
			return;
		}
		MarkupNode item = findItem(targetId);

		MarkupNode src = null;
		if (sourceId.length() > 0) {
			InputStream in;
			src = MarkupNode.parseNode(in = Painter.openStream(sourceId), this, this);
		}
		if (screen != null) {
			if (action == 0) {
				if (src != null) {
					if (item instanceof GroupNode) {
						((GroupNode) item).add(src);
					} else {
						screen.add(src);
					}
				}
			} else if (action == 1) {
				MarkupNode next = screen.neighbourItem(screen.focusedItem);
				screen.remove(item);
				if (next != null) {
					screen.setFocus(next);
				} else {
					screen.setFocus((MarkupNode) null);
				}
			} else if (action == 2) {
				if (item != null && src != null) {
					MarkupNode focus = screen.focusedItem;

					screen.replace(item.name, src);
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
					screen.parent2.handle((Form2) src);
					((Form2) src).setParent(screen.overlay);
				}
			} else if (action == 4) {
				screen.dismiss();
			} else if (action == 5) {
				Command2 owner;

				if ((owner = screen.parent2) != null) {
					owner.handle(null);
				}
				screen.cancel();

				screen.setParent((Form2) null);
			}

			Form2.setActive(true);
		}
	}

	private MarkupNode findItem(String target) {
		int sp;
		GroupNode screen;
		if ((sp = target.indexOf('.')) >= 0 && (screen = findScreen(target.substring(0, sp))) != null) {
			return screen.findByName(target.substring(sp + 1));
		}
		return null;
	}

	private Form2 findForm(String target) {
		int sp = target.indexOf('.');
		if (sp >= 0) {
			return findScreen(target.substring(0, sp));
		}
		return findScreen(target);
	}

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
			openGameOption(buffer);
			return;
		}

		token.startsWith("c");
	}

	private void applyOption(StringBuffer buffer, boolean refresh) {
		int type;
		if (loginType2 == 9
				&& buffer.toString().equals("24000011")) {
			CommandQueue.submit(new PassportRequest((byte) 33));
			return;
		}

		type = Integer.parseInt(UiItem.readToken(buffer, ':'), 16);

		sendPacket(type, buffer.toString());
		setPaused(refresh);
	}

	private void connectServer(StringBuffer d) {
		this.setPaused(false);
		String host = UiItem.readToken(d, ':');
		String port = UiItem.readToken(d, ':');
		String subgame = UiItem.readToken(d, ':');
		String token = UiItem.readToken(d, ':');

		subgameId = subgame;

		if (firstOption) {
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
			firstOption = false;
		}

		if (loginType2 == 6) {
			PacketHandler.connect(MainMidlet.getProxyServer());
		} else {
			PacketHandler.connect("socket://" + host + ":" + port);
		}
		sendPacket(0x01000011, subgameId);
		sendPacket(0x1000000, null);
		PacketHandler.getScreenState().sendRequest(0x2000030);
		retryCount = 0;
		connected = true;
	}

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
						connection.close();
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

		channelCode = "cjsh";

		channelId = "ob";

		channelTag2 = null;
	}
}
