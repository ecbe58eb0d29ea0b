/*
 * Drawing helpers and resource loading shared by the screens. loadUiPack fills the static UI
 * images (part 0) or the icon sheet and its rectangle table (part 1); drawIcon and drawDigits then
 * cut icons from that sheet. drawSprite and the size lookups route a resource id to the map (-1),
 * the icon sheet (-3) or ResourceTables. Map PNGs are cached by name in a table that clearCache,
 * flushCache and reset manage. The text helpers fill templates, strip unfilled placeholders and
 * read colon-separated fields, and the box, bar and button helpers draw framed shapes with
 * gradient fills.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 绘制工具：文字、边框、界面图片、图标表，以及文本模板和资源的读取
public class Painter {
	/* 图片变换：FRAME_镜像_旋转(顺时针 90 度的倍数) */
	public static final int FRAME_0_0 = Sprite.TRANS_NONE;
	public static final int FRAME_0_1 = Sprite.TRANS_ROT90;
	public static final int FRAME_0_2 = Sprite.TRANS_ROT180;
	public static final int FRAME_0_3 = Sprite.TRANS_ROT270;
	public static final int FRAME_1_0 = Sprite.TRANS_MIRROR;
	public static final int FRAME_1_1 = Sprite.TRANS_MIRROR_ROT90;
	public static final int FRAME_1_2 = Sprite.TRANS_MIRROR_ROT180;
	public static final int FRAME_1_3 = Sprite.TRANS_MIRROR_ROT270;
	/* 地图图块的翻转位：1 左右，2 上下 */
	public static final int ICON_A = Sprite.TRANS_NONE;
	public static final int ICON_B = Sprite.TRANS_MIRROR;
	public static final int ICON_C = Sprite.TRANS_MIRROR_ROT180;
	public static final int ICON_D = Sprite.TRANS_ROT180;
	public static final int ICON_E = Sprite.TRANS_ROT90;
	public static final int ICON_F = Sprite.TRANS_ROT270;
	public static final int flipFlag = Sprite.TRANS_MIRROR;
	public static final int barCapTransform = Sprite.TRANS_MIRROR;
	public static final int iconFrameA = Sprite.TRANS_MIRROR;
	public static final int iconFrameB = Sprite.TRANS_MIRROR_ROT180;
	public static final int iconFrameC = Sprite.TRANS_ROT180;
	public static final int lineFrame = Sprite.TRANS_ROT90;
	/* 数字图标 0-9 的起始编号，257 是冒号 */
	public static final int DIGIT_ICON = 247;

	/* 界面图片 (loadUiPack 第 0 部分) */
	public static Icon hudIconA, hudIconB, hudIconC, hudIconD;
	public static Icon[] hudBar;
	public static Icon barCap, softKeyLeft, softKeyRight;
	public static Icon[] statusIcons;
	public static Icon arrowSprite, selectSprite, emptySprite;
	public static Icon[] arrowSprites;
	public static Icon[] roleIcons;
	public static Icon leftArrow, rightArrow, barFrame;
	public static Icon[] buttonSprites;
	public static Icon dividerSprite, trackSprite, softKeySprite;
	public static Icon arrows, marker, mapCorner, mapArrow;
	public static Icon[] arrowFrames;
	public static Image shadowImage;
	public static Image shadeImage;

	/* 图标表 (loadUiPack 第 1 部分)：每个图标 x, y, 宽, 高 */
	public static Image iconImage;
	/**
	 * Icon id n starts at index 4n; width and height were read as unsigned bytes, so neither
	 * exceeds 255.
	 */
	public static short[] iconRects;

	/* 地图图片 */
	private static String pngDir;
	/**
	 * Keyed by bare file name, so clearCache sets the directory and empties the table together,
	 * and an image from an earlier directory is never returned for the same name.
	 */
	private static Hashtable pngCache;

	// 一张界面图片，按锚点和变换绘制
	public static final class Icon {
		public Image image;

		public Icon(String path) {
			this.image = loadImage(path);
		}

		public final void draw(Graphics g, int x, int y, int anchor, int transform) {
			GraphicsFactory.wrap(g).drawImage(this.image, x, y, anchor, transform);
		}

		/**
		 * This overload draws a region of the image directly with drawRegion.
		 */
		public final void draw(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
			g.drawRegion(this.image, sx, sy, w, h, transform, x, y, anchor);
		}

		/**
		 * paintAt, drawSprite, drawIcon and drawArrow each draw the whole image exactly as draw
		 * does.
		 */
		public final void paintAt(Graphics g, int x, int y, int anchor, int transform) {
			draw(g, x, y, anchor, transform);
		}

		public final void drawSprite(Graphics g, int x, int y, int anchor, int transform) {
			draw(g, x, y, anchor, transform);
		}

		public final void drawIcon(Graphics g, int x, int y, int anchor, int transform) {
			draw(g, x, y, anchor, transform);
		}

		public final void drawArrow(Graphics g, int x, int y, int anchor, int transform) {
			draw(g, x, y, anchor, transform);
		}
	}

	private static Image loadImage(String path) {
		try {
			// A missing or bad file is printed and yields null instead of an exception, so an Icon
			// can hold a null image.
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Icon[] loadIcons(String dir, String name, int count) {
		Icon[] icons = new Icon[count];
		for (int i = 0; i < count; i++) {
			// File names are the name plus an index: loadIcons(dir, "status", 4) reads status0.png
			// through status3.png.
			icons[i] = new Icon(dir + name + i + ".png");
		}
		return icons;
	}

	// part 1: 图标表 /pack/icons.dat + /pack/icons.png；part 0: 界面图片 /pack/名字.png
	public static void loadUiPack(String pack, byte part) {
		// A pack name p puts every path under /p/.
		String dir = "/" + pack + "/";
		if (part == 1) {
			iconImage = loadImage(dir + "icons.png");
			try {
				DataInputStream in = new DataInputStream(openResource(dir + "icons.dat"));
				// icons.dat holds a short count and then, per icon, x and y as shorts and width
				// and height as unsigned bytes.
				int count = in.readShort();
				iconRects = new short[count * 4];
				for (int i = 0; i < count; i++) {
					iconRects[i * 4] = in.readShort();
					iconRects[i * 4 + 1] = in.readShort();
					iconRects[i * 4 + 2] = (short) in.readUnsignedByte();
					iconRects[i * 4 + 3] = (short) in.readUnsignedByte();
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only part 1 returns here; every other part value loads the part 0 images below.
			return;
		}
		hudIconA = new Icon(dir + "hudIconA.png");
		hudIconB = new Icon(dir + "hudIconB.png");
		hudIconC = new Icon(dir + "hudIconC.png");
		hudIconD = new Icon(dir + "hudIconD.png");
		hudBar = loadIcons(dir, "hudBar", 2);
		barCap = new Icon(dir + "barCap.png");
		softKeyLeft = new Icon(dir + "softKeyLeft.png");
		softKeyRight = new Icon(dir + "softKeyRight.png");
		statusIcons = loadIcons(dir, "status", 4);
		arrowSprite = new Icon(dir + "arrow.png");
		arrowSprites = loadIcons(dir, "arrow", 4);
		selectSprite = new Icon(dir + "select.png");
		emptySprite = new Icon(dir + "empty.png");
		roleIcons = loadIcons(dir, "role", 3);
		leftArrow = new Icon(dir + "leftArrow.png");
		rightArrow = new Icon(dir + "rightArrow.png");
		barFrame = new Icon(dir + "barFrame.png");
		buttonSprites = loadIcons(dir, "button", 3);
		dividerSprite = new Icon(dir + "divider.png");
		trackSprite = new Icon(dir + "track.png");
		softKeySprite = new Icon(dir + "softKey.png");
		arrows = new Icon(dir + "arrows.png");
		marker = new Icon(dir + "marker.png");
		mapCorner = new Icon(dir + "mapCorner.png");
		mapArrow = new Icon(dir + "mapArrow.png");
		arrowFrames = loadIcons(dir, "pathArrow", 2);
		shadowImage = loadImage(dir + "shadow.png");
	}

	public static InputStream openResource(String path) {
		// Looks the path up through String's class, so it must start with '/' to resolve from the
		// jar root; the result is null when the resource is absent.
		return "".getClass().getResourceAsStream(path);
	}

	public static InputStream openStream(String text) {
		byte[] data;
		try {
			// Encoded as UTF-8 so non-ASCII text reaches the parser intact, with the platform
			// default encoding as the fallback if UTF-8 is unsupported.
			data = text.getBytes("UTF-8");
		} catch (Exception e) {
			data = text.getBytes();
		}
		return new ByteArrayInputStream(data);
	}

	// 把一页 xml 文本读成窗体
	public static Form2 prepareXml(String xml) {
		return PacketHandler.getCanvas().parseForm(openStream(xml));
	}

	// 去掉模板里没有填上的 {名字}
	public static String finish(String page) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int start;
		while ((start = page.indexOf('{', from)) >= 0) {
			int end = start + 1;
			while (end < page.length() && (Character.isDigit(page.charAt(end))
					|| Character.isLowerCase(page.charAt(end)) || Character.isUpperCase(page.charAt(end)))) {
				end++;
			}
			sb.append(page.substring(from, start));
			// A placeholder is removed only when a nonempty run of letters and digits ends in '}':
			// "a{hp}b" gives "ab", while "a{ b}" and "x{" keep their text.
			if (end > start + 1 && end < page.length() && page.charAt(end) == '}') {
				from = end + 1;
			} else {
				sb.append('{');
				from = start + 1;
			}
		}
		sb.append(page.substring(from));
		return sb.toString();
	}

	/**
	 * Positions are always searched in the original text, so an inserted value is never rescanned:
	 * replace("aa", "a", "ab") gives "abab". Returns the same string when the tag is absent.
	 */
	public static String replace(String text, String tag, String value) {
		int i = text.indexOf(tag);
		if (i < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (i >= 0) {
			sb.append(text.substring(from, i)).append(value);
			from = i + tag.length();
			i = text.indexOf(tag, from);
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/**
	 * replaceAll, replaceTag and replaceText all behave like replace; the byte overload turns its
	 * value into a decimal string first.
	 */
	public static String replaceAll(String text, String tag, String value) {
		return replace(text, tag, value);
	}

	public static String replaceTag(String text, String tag, String value) {
		return replace(text, tag, value);
	}

	public static String replaceTag(String text, String tag, byte value) {
		return replace(text, tag, String.valueOf(value));
	}

	public static String replaceText(String text, String tag, String value) {
		return replace(text, tag, value);
	}

	/* 以 ':' 分隔的字段 */
	private static int fieldStart(String text, int index) {
		int start = 0;
		for (int i = 0; i < index && start >= 0; i++) {
			start = text.indexOf(':', start);
			if (start >= 0) {
				start++;
			}
		}
		return start;
	}

	public static String getField(String text, int index) {
		int start = fieldStart(text, index);
		if (start < 0) {
			return "";
		}
		int end = text.indexOf(':', start);
		// getField("a:bc:d", 1) gives "bc", the last field runs to the end of the text, and a
		// missing field gives "".
		return text.substring(start, end < 0 ? text.length() : end);
	}

	public static String setField(String text, int index, String value) {
		int start = fieldStart(text, index);
		if (start < 0) {
			return text;
		}
		int end = text.indexOf(':', start);
		// setField("a:bc:d", 1, "x") gives "a:x:d"; a missing field leaves the text unchanged.
		return text.substring(0, start) + value + (end < 0 ? "" : text.substring(end));
	}

	/**
	 * slotPart and token are both getField.
	 */
	public static String slotPart(String text, int index) {
		return getField(text, index);
	}

	public static String token(String text, int index) {
		return getField(text, index);
	}

	/* 地图图片 /dir/名字，读过的留在表里，flushCache 清掉 */
	public static void clearCache(String dir) {
		pngDir = dir;
		pngCache = new Hashtable();
	}

	public static Image loadPng(String name) {
		if (pngCache == null) {
			pngCache = new Hashtable();
		}
		Image image = (Image) pngCache.get(name);
		if (image == null) {
			try {
				// A failed load caches nothing, so every later call for that name tries again and
				// returns null; callers have to handle null.
				image = Image.createImage("/" + pngDir + "/" + name);
				pngCache.put(name, image);
			} catch (Exception e) {
				// 不在包里：由服务器发来
			}
		}
		return image;
	}

	public static void flushCache() {
		pngCache = null;
	}

	public static void reset() {
		pngCache = null;
		pngDir = null;
	}

	/* 图标 */
	public static int iconWidth(int id) {
		// An id outside the table, or a sheet that was never loaded, gives 0, which drawIcon takes
		// to mean there is no icon.
		if (iconRects == null || id < 0 || id * 4 >= iconRects.length) {
			return 0;
		}
		return iconRects[id * 4 + 2];
	}

	public static int measureIcon(int id) {
		if (iconRects == null || id < 0 || id * 4 >= iconRects.length) {
			return 0;
		}
		return iconRects[id * 4 + 3];
	}

	public final void drawIcon(Graphics g, int id, int x, int y, int transform) {
		if (iconWidth(id) == 0) {
			return;
		}
		// Cuts the icon's rectangle out of the sheet and draws it with its top-left corner at x,
		// y.
		g.drawRegion(iconImage, iconRects[id * 4], iconRects[id * 4 + 1], iconRects[id * 4 + 2],
				iconRects[id * 4 + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawSprite(Graphics g, int id, int x, int y, int transform) {
		drawIcon(g, id, x, y, transform);
	}

	public final void drawDigits(Graphics g, int value, int x, int y) {
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			// Each character maps to DIGIT_ICON plus its digit, and icons are placed left to right
			// by their own widths: 305 draws icons 250, 247 and 252.
			int id = DIGIT_ICON + digits.charAt(i) - '0';
			drawIcon(g, id, x, y, 0);
			x += iconWidth(id);
		}
	}

	public final void drawNumber(Graphics g, int value, int x, int y) {
		drawDigits(g, value, x, y);
	}

	/* 资源类型的帧：-1 地图布局，-3 图标，其余 ResourceTables */
	public final void drawSprite(Graphics g, short resourceId, int x, int y, int state) {
		// -1 draws nothing here; -3 treats the state as an icon id on the sheet.
		if (resourceId == -1)
			return;
		if (resourceId == -3) {
			drawIcon(g, state, x, y, 0);
			return;
		}
		ResourceTables.drawStatic(g, resourceId, state, x, y);
	}

	public final void drawTypedIcon(Graphics g, short resourceId, short state, int x, int y, int transform) {
		drawSprite(g, resourceId, x, y, state);
	}

	/**
	 * Full-palette types share row 0 of the motion table, while other types pick the row by state;
	 * column 0 is used here and column 1 by getOffsetY.
	 */
	public final int getOffsetX(short resourceId, int state) {
		if (resourceId == -1)
			return PacketHandler.getMap().getSpanWidth(true, state);
		if (resourceId == -3)
			return iconWidth(state);

		if (ResourceTables.isFullPalette(resourceId)) {
			return ResourceTables.getMotionHeights(resourceId)[0][0];
		}
		return ResourceTables.getMotionHeights(resourceId)[state][0];
	}

	public final int getOffsetY(short resourceId, int state) {
		if (resourceId == -1)
			return PacketHandler.getMap().getSpanHeight(true, state);
		if (resourceId == -3)
			return measureIcon(state);

		if (ResourceTables.isFullPalette(resourceId)) {
			return ResourceTables.getMotionHeights(resourceId)[0][1];
		}
		return ResourceTables.getMotionHeights(resourceId)[state][1];
	}

	public final int iconWidth(short resourceId, int state) {
		return getOffsetX(resourceId, state);
	}

	public final int iconHeight(short resourceId, int state) {
		return getOffsetY(resourceId, state);
	}

	public final int getFrameHeight(short resourceId, int state) {
		return getOffsetY(resourceId, state);
	}

	public final void drawSpriteLayer(Graphics g, short resourceId,
			short raceId, byte facing, short[] state,
			int x, int y, int width,
			int height, int animationState, boolean fullPalette) {
		ResourceTables.drawFrameSet(g, resourceId, raceId, facing,
				state, x, y, width, height,
				fullPalette);
	}

	public final void drawEffect(Graphics g, short resourceId, short raceId, byte facing,
			short[] state, int x, int y, int width, int height, int animationState, boolean fullPalette) {
		drawSpriteLayer(g, resourceId, raceId, facing, state, x, y, width, height,
				animationState, fullPalette);
	}

	/* 文字 */
	public static void drawText(Graphics g, String text, int x, int y, int edgeColor, int color, int anchor) {
		// Outlines the text by drawing four copies in the edge colour, offset one pixel left,
		// right, up and down, and then the text on top; the diagonals get no edge.
		g.setColor(edgeColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int edgeColor, int color, int anchor) {
		drawText(g, text, x, y, edgeColor, color, anchor);
	}

	public static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int color, int anchor) {
		// One copy offset one pixel down and right acts as the shadow.
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/* 框和条 */
	public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
		GraphicsFactory.wrap(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	public static void paintFrame(Graphics g, Image image, int x, int y, int transform) {
		drawImage(g, image, x, y, transform);
	}

	public static void fillGradientBox(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
		for (int i = 0; i < h; i++) {
			// Each channel is blended per row, (h - i)/h top with i/h bottom: with h = 4 and red
			// going from 200 to 0, the rows get 200, 150, 100 and 50, so the last row stops one
			// step short of bottomColor. With h = 0 no row is drawn and nothing is divided.
			int r = ((topColor >> 16 & 0xff) * (h - i) + (bottomColor >> 16 & 0xff) * i) / h;
			int gr = ((topColor >> 8 & 0xff) * (h - i) + (bottomColor >> 8 & 0xff) * i) / h;
			int b = ((topColor & 0xff) * (h - i) + (bottomColor & 0xff) * i) / h;
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// style 0 单线，1 双线
	public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(0x5a4a2a);
		// drawRect with w - 1 and h - 1 covers exactly w by h pixels; style 1 adds a second
		// rectangle inset one pixel.
		g.drawRect(x, y, w - 1, h - 1);
		if (style == 1) {
			g.setColor(0xc8a060);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
		}
	}

	// style 1 细边，2 粗边
	public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(0xc8a060);
		// The style is the number of nested rectangles, each inset one pixel; style 0 draws
		// nothing.
		for (int i = 0; i < style; i++) {
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	// 标题条，高 24
	public static void drawBar(Graphics g, int x, int y, int w) {
		// The bar height is fixed at 24, and the border is drawn after the fill so it stays
		// visible.
		fillGradientBox(g, x, y, w, 24, 0x7a5a2a, 0x2a1a08);
		drawBox(g, x, y, w, 24, 0);
	}

	// 框，高 24，不填充（画在内容之后）
	public static void drawBorder(Graphics g, int x, int y, int w) {
		drawBox(g, x, y, w, 24, 0);
	}

	public static void drawSeparator(Graphics g, int x, int y, int w) {
		g.setColor(0xc8a060);
		g.drawLine(x, y, x + w - 1, y);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(0x1a1208);
		g.fillRect(x, y, w, h);
		drawBox(g, x, y, w, h, style);
	}

	/**
	 * A hollow panel draws only the box lines; otherwise the panel is filled first.
	 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h, byte style, boolean hollow) {
		if (hollow) {
			drawBox(g, x, y, w, h, style);
		} else {
			drawPanel(g, x, y, w, h, style);
		}
	}

	// style 0 黄，1 绿，2 红，3 弹出框
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
		if (style == 3) {
			drawBorder(g, x, y, w, h, 2);
			return;
		}
		// Any style other than 0, 1 and 3 takes the style-2 colour.
		g.setColor(style == 0 ? 0xffff00 : style == 1 ? 0x00ff00 : 0xff0000);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// 带标题条和左右软键文字的整屏框
	public final void drawFrame(Graphics g, int x, int y, int w, int h, String title, String left, String right) {
		drawBar(g, x, y, w);
		if (title != null) {
			drawText(g, title, x + (w >> 1), y + 3, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
		}
		if (left != null) {
			// The soft key images sit in the bottom corners, with their labels inset 3 pixels and
			// drawn on top.
			softKeyLeft.draw(g, x, y + h - 1, Graphics.LEFT | Graphics.BOTTOM, 0);
			drawText(g, left, x + 3, y + h - 3, 0, 0xffffff, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != null) {
			softKeyRight.draw(g, x + w, y + h - 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
			drawText(g, right, x + w - 3, y + h - 3, 0, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public static void drawFrameAlt(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x00a0ff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// 按钮底：style 0 普通，1 选中，2 按下，3 不可用
	public final void drawButton(Graphics g, int x, int y, int w, int h, byte style, boolean focused) {
		// Styles 0 and 1 share a top colour; focus or style 1 adds the inner second line through
		// drawBox.
		int top = style == 3 ? 0x505050 : style == 2 ? 0x604010 : 0x8a6a3a;
		fillGradientBox(g, x, y, w, h, top, 0x2a1a08);
		drawBox(g, x, y, w, h, focused || style == 1 ? 1 : 0);
	}

	public static void drawProgress(Graphics g, int x, int y, int w, int value, int total, byte style) {
		g.setColor(0x1a1208);
		g.fillRect(x, y, w, 8);
		// The fill width is (w - 2) * value / total inside a one-pixel border: w 50, value 3 and
		// total 4 give 36. total must not be 0, because the division is integer.
		fillGradientBox(g, x + 1, y + 1, (w - 2) * value / total, 6, 0xffe070, 0xa06010);
		drawBox(g, x, y, w, 8, style);
	}

	public static void drawTouchMark(Graphics g, int x, int y) {
		g.setColor(0xffff00);
		// A full 360-degree arc draws a 12-pixel circle centred on x, y.
		g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
	}
}
