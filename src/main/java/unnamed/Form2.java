/*
 * A markup-driven screen or dialog that parses its own attributes and child tags, sizes itself,
 * then paints and takes input every frame. readFields reads the <form> element, then calls
 * measure, which sizes the form and calls layout to derive the inner content rectangle that
 * children are painted into. Each frame the host calls paintBox, which paints the form through
 * paintInto, paints any overlay on top and runs the "run" and "lc" timers. paintInto ends by
 * polling keys through onKeys for the front-most form only. Overlays form a chain linked by
 * overlay (downward) and host (upward), and the static isActive flag gates input for every form at
 * once. Tab pages live in numberedChildren and are swapped in by copyFrom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Form2 — a screen or dialog container. Reads its attributes and children
 * from markup, lays the children out in a scrolling column, draws the frame,
 * soft keys, optional tab row, "up" text box and scroll bar, handles key and
 * pointer input and can host an overlay form on top of itself.
 */
public final class Form2
        extends GroupNode
        implements FormHost
{

    // ---------------------------------------------------------------
    // constants
    // ---------------------------------------------------------------
    public static final String DEFAULT_RIGHT_KEY = GameUtil.strings[100];
    /**
     * The soft-key labels are read from the shared string table once, when the class is
     * initialised, so that table must be filled before Form2 is first loaded.
     */
    public static final String DEFAULT_LEFT_KEY = GameUtil.strings[99];
    public static final String CHOICE_LABEL = GameUtil.strings[106];

    // ---------------------------------------------------------------
    // fields
    // ---------------------------------------------------------------

    /** "pl" attribute — placement ("ld" = lower left, "fw" = next to the focused item). */
    private String pageLayout;

    /** "type" attribute ("menu", "list", "msg" or empty). */
    public String type = "";

    /** Owning canvas. */
    public GameScreen canvas;

    /** Option handler passed at construction. */
    private GameCanvas handler;

    /**
     * Taken over from a tab page in copyFrom, together with handler.
     */
    public GameCanvas listener;

    /** Only an active form receives input. */
    private static boolean isActive = true;

    /** Nested &lt;form&gt; children. */
    private Vector nestedForms = new Vector(0);

    /** "tp" attribute — background style (null = solid, "half" = translucent). */
    public String backgroundStyle = null;

    /** "tl" attribute. */
    public String title;

    /** Horizontal scroll offset of a title that is too long. */
    public int titleScroll;

    /** Currently focused widget. */
    public MarkupNode focusedItem;

    /** Previously focused widget. */
    private MarkupNode lastFocusedItem;

    /** Cached draw state (scroll position and painter). */
    public DrawState drawState = new DrawState();

    /** Vertical scroll position of the content. */
    private int scrollOffset = -32768;

    /** Nested overlay form. */
    public Form2 overlay;

    /** The host this form sits on; notified when this form closes. */
    public FormHost host;

    /** "ub" attribute — when positive, closing does not notify the parent. */
    private int overlayMode = 0;

    /** Enables the "run" script. */
    public boolean autoRun;

    /**
     * Created when an <s> child is parsed; otherwise getCommandRunner creates one with a blank
     * script on first use.
     */
    private ArgStack commandRunner; // handler for <s>

    /**
     * Copied from the tab page in copyFrom.
     */
    public String label;

    /** "lc" attribute — timeout before the parent is notified. */
    private String timeout = null;

    /** Timestamp at which the "lc" timeout started. */
    public long timeoutStart = 0;

    /** "ob" attribute. */
    private String onBackAction;

    /** "run" attribute. */
    public String runAction;

    /** "lcs" attribute — script run when the "lc" timeout expires. */
    public String timeoutAction;

    /** "up" text box geometry. */
    private short dialogX = 0;
    /**
     * Together with dialogX these four shorts describe the "up" box rectangle in screen
     * coordinates; layout fills them according to dialogType.
     */
    private short dialogY = 0;
    private short dialogWidth = 0;
    private short dialogHeight = 0;
    /**
     * Holds the first character of the "up" tag's "t" attribute as a char code; layout handles 98
     * ('b'), 114 ('r'), 108 ('l') and 116 ('t'), and every other value reserves no space.
     */
    private byte dialogType = 110; // 'n'=none

    /** default text color when the script didn't pick one. */
    private int defaultColor = 0x40a1c9;

    // Dialog fields
    private byte textAlignMode; // 0 left, 1 center
    /**
     * Set from the "s" attribute ("h" gives 1, "v" gives 2, anything else gives 0). paintInto also
     * switches to 1 when a bottom box turns out too short for two lines.
     */
    private byte scrollDirection; // 0 none, 1 horizontal, 2 vertical
    /**
     * While true, a bottom ('b') box with no explicit height is sized from the free space on the
     * first paint; it is cleared once that sizing or an explicit height has been applied.
     */
    private boolean firstScroll = true;
    /**
     * Per-line horizontal offsets of the "up" text; only element 0 is advanced, and only for the
     * horizontal ticker.
     */
    private short[] lineOffsets;
    /**
     * Vertical offset of the scrolling "up" text. It moves 2 px per frame from dialogHeight - 4
     * down to -scrollMax and then wraps.
     */
    private short scrollPos;
    /**
     * Total pixel height of the wrapped text when vertical scrolling is needed, otherwise 0, in
     * which case vertical scrolling is off.
     */
    private short scrollMax;
    /**
     * Colours handed out in order, one per '[' marker; once they run out, the last entry is
     * reused.
     */
    private int[] colorPalette = {0x00ff00};
    private int currentColor = 0x40a1c9;
    private String dialogText = " ";
    /**
     * The "up" text split into display lines; null when there is no text to draw.
     */
    private String[] wrappedLines;

    /** Set when an &lt;up&gt; child is present. */
    public boolean hasUpBox;

    // Scroll related
    private int scrollBarOffset = -1;
    private int scrollBarLength = -1;
    public int contentHeight;
    /**
     * Pointer y where a thumb drag (dragTop) or content drag (dragBottom) last stood; -1 means no
     * such drag is active.
     */
    private int dragTop = -1;
    private int dragBottom = -1;

    /** Open script not yet fired. */
    public boolean pendingOpen;

    /** "open" attribute. */
    private String openCommand;
    /** "close" attribute. */
    private String closeCommand;

    /** focusTime — ms-timestamp at which focus last moved. */
    public long focusTime = 0;

    /** Title bar height. */
    public static int labelHeight = 24;
    /** Spacing around page content. */
    public static int PADDING_SMALL = 3;
    /**
     * Added on top of PADDING_SMALL around full-screen content, and used again as the inner-frame
     * margin when crossMode is not "n".
     */
    public static int PADDING_MEDIUM = 5;
    /** Frame border width. */
    public static int borderWidth = 3;
    /** Soft-key row height. */
    public static int softKeyHeight = 20;
    /** Tab row height. */
    public static int tabHeight = GameScreen.lineHeight + 4;
    /** Bottom padding of non full-screen forms. */
    public static int bottomPadding = 10;

    /** "lkt" attribute — left soft-key label override. */
    public String leftKeyText;
    /** "rkt" attribute — right soft-key label override. */
    public String rightKeyText;
    /** "ol" attribute — OK action. */
    public String okAction;
    /** "rt" attribute — repeat interval of the "run" script in frames. */
    public byte repeatRate;
    /** "cr" attribute — "n" = no inner frame. */
    public String crossMode = "";

    /** "lab" attribute — number of tabs. */
    public int labelCount;
    /** "labtxt" attribute — tab caption. */
    public String labelText;
    /** "labkey" attribute — key selecting this tab. */
    public char labelKey = 0;
    /** Selected tab. */
    public int selectedTab;
    /** First visible tab. */
    public int firstVisibleIndex;
    /** Last visible tab. */
    public int lastVisibleIndex;
    /** Tab hit rectangles. */
    public Vector hitRects;
    /** X position of the right tab arrow. */
    public int nextArrowX;
    /** Children with numeric names (tab pages). */
    public Vector numberedChildren;

    /** Per-tab blink flags. */
    public boolean[] labelBlinks;

    /** Tab page already loaded. */
    public boolean loaded;
    /** "fun" attribute. */
    public String functionName;
    /** "msg" attribute — status text shown in the soft-key row. */
    public String message;
    /** Scroll offset of the status text. */
    public short messageScroll;
    /** Tick at which the status text started scrolling. */
    public int messageScrollStart;
    /** hotkeys. */
    public String hotkeys;
    /** hasKeyFilter. */
    public boolean hasKeyFilter;
    /** keyFilter. */
    public byte[] keyFilter;
    /**
     * Set by any "top" attribute and copied down to direct nested forms after parsing. handle()
     * uses it to decide which form a new overlay attaches to.
     */
    public boolean topLevel;

    /** "ap" attribute — sprite drawn on top of the form. */
    public int topSprite = -1;
    /** "px" attribute. */
    public int topSpriteX;
    /** "py" attribute. */
    public int topSpriteY;
    /** Frame counter for the "run" script. */
    public short runTick;

    // ---------------------------------------------------------------
    // construction
    // ---------------------------------------------------------------

    public Form2(GameScreen canvas, GameCanvas ext) {
        // Binds the owning canvas and option handler before any parsing, because readFields and
        // measure read canvas sizes and nested forms reuse both references.
        super();
        setup(canvas, ext);
    }

    /**
     * A form built this way has no canvas; readFields always ends in measure, which reads the
     * canvas size, so canvas must be assigned before parsing.
     */
    public Form2() {
        super();
    }

    private void setup(GameScreen ownerCanvas, GameCanvas ownerExt) {
        this.canvas = ownerCanvas;
        this.handler = ownerExt;
    }

    // ---------------------------------------------------------------
    // draw
    // ---------------------------------------------------------------

    /**
     * Paints one frame: fires the pending open script, paints this form
     * unless a full-screen overlay covers it, paints the overlay and then
     * runs the "run" and "lc" timers.
     */
    public final void paintBox(Graphics g, Painter p) {
        // Fire the pending open-script once.
        if (pendingOpen && openCommand != null) {
            // The flag is cleared before the script runs, so the open script fires only once even
            // if it triggers another paint.
            pendingOpen = false;
            getCommandRunner().runCommand(openCommand);
        }

        // When a full-screen overlay covers this form, painting it would be wasted work, so only
        // the overlay is drawn.
        if (overlay == null || !overlay.isFullScreen()) {
            // drawState is rebuilt each frame: y starts at the current scroll offset, and children
            // advance it as they paint, so the values left in it afterwards describe the content's
            // extent.
            drawState.x = super.innerX;
            drawState.y = (short) scrollOffset;
            drawState.areaHeight = super.innerHeight;
            drawState.areaY = super.innerY;
            drawState.iconSet = p;
            paintInto(g, drawState);
        }

        // Overlay is drawn above.
        if (overlay != null) {
            overlay.paintBox(g, p);
        }

        // runAction — fires whenever focusedItem changes (repeatRate=0), or
        // every repeatRate frames.
        if (runAction != null && autoRun) {

            // With repeatRate 0 the run script fires once per focus change, compared against
            // lastFocusedItem, rather than on a timer.
            if (repeatRate == 0) {
                if (focusedItem != lastFocusedItem) {
                    getCommandRunner().runCommand(runAction);
                    lastFocusedItem = focusedItem;
                }
            } else {
                runTick++;
                if (runTick > 0xfffe) {
                    runTick = 0;
                }
                // For example, with repeatRate 5 the script runs on ticks 5, 10, 15 and so on,
                // once every five painted frames.
                if (runTick % repeatRate == 0) {
                    getCommandRunner().runCommand(runAction);
                }
            }
        }

        // "lc" attribute — timeout (in units of 1024 ms) before the parent is notified.
        if (timeout != null && timeoutStart == 0) {
            // The countdown starts on the first frame that sees a timeout, not when the attribute
            // is parsed.
            timeoutStart = GameScreen.now;
        }
        // The elapsed milliseconds are shifted right by 10, so they are counted in 1024 ms units.
        // With lc="3", 4095 ms gives 3, which is not greater than 3, while 4096 ms gives 4 and
        // fires. A non-numeric lc value makes parseInt throw here, on every frame.
        if (timeout != null && (GameScreen.now - timeoutStart >> 10) > Integer.parseInt(timeout) ) {
            // Run the "lcs" script then notify the parent.
            if (timeoutAction != null) {
                getCommandRunner().runCommand(timeoutAction);
            }
            if (host != null) {
                // Zeroing timeoutStart restarts the countdown on the next frame. This only happens
                // when a host exists.
                timeoutStart = 0;
                // The host receives this form's own overlay, which may be null, as its new
                // overlay, so this form leaves the chain.
                host.handle(overlay);
            }
        }
    }

    /**
     * Paints the background, tab row, children, tooltip, "up" text box,
     * soft keys, frame and scroll bar, then polls the keys.
     */
    public final DrawState paintInto(Graphics g, DrawState rc) {
        // An invisible form hands back the draw state unchanged, so any sibling painted after it
        // continues from the same position.
        if (!super.visible) {
            return rc;
        }

        // Outer clip = the full container rect. Children will narrow it further.
        g.setClip(super.offsetX, super.offsetY, super.cellX, super.cellY);

        int left;
        int top;
        int width;

        // Outer background
        if (isFullScreen() && !isSmallScreen()) {
            left = super.offsetX + 12;
            top = super.offsetY + 10;
            if (title != null) {
                top = super.offsetY + 3 + labelHeight + 2;
            }
            width = super.cellX - 24;
            if (backgroundStyle == null) {
                g.setColor(0);
                g.fillRect(0, 0, super.cellX, super.cellY);
            } else if (backgroundStyle.equals("half")) {
                GameUtil.fillRect(g, 0, 0, super.cellX, super.cellY, 0xBB000000);
            }
        } else {
            // A windowed form is inset 2 px on each side and its rounded background starts below
            // the title bar. With tabs a further 3 px per side is taken, so a 200 px wide form
            // gets width 190.
            left = super.offsetX + 2;
            top = super.offsetY;
            width = super.cellX - 4;
            int height = super.cellY;
            if (title != null) {
                top = super.offsetY + labelHeight;
                height = super.cellY - labelHeight;
            }
            if (labelCount > 0) {
                left = super.offsetX + 2 + 3;
                width = super.cellX - (2 * 2 + 3 * 2);
            }
            if (backgroundStyle == null) {
                g.setColor(0x1e1a17);
                g.fillRoundRect(super.offsetX + 2, top, super.cellX - 4, height, 10, 10);
            } else if (backgroundStyle.equals("half")) {
                GameUtil.fillRect(g, super.offsetX + 2, top, super.cellX - 4, height, 0xBB000000);
            }
        }

        // -- tab row --
        if (labelCount > 0) {
            // x is a running cursor across the tab row. Each visible tab advances it by its width
            // plus 1, and the left arrow takes 16 px plus a 2 px gap when tabs are scrolled out on
            // the left.
            int x = left;

            // Left arrow
            if (firstVisibleIndex > 0) {
                rc.iconSet.drawSprite(g, 188, x, top + 2 + (tabHeight - 16) / 2, 0);
                x += 16 + 2;
            }

            // The hit rectangles are rebuilt on every paint; onPointer maps entry i back to tab
            // firstVisibleIndex + i.
            hitRects = new Vector();

            for (int i = firstVisibleIndex; i < labelCount; i++) {
                Form2 kid;
                if ((kid = findNumberedChild(i + "")) != null) {
                    int w;
                    if (kid.labelText != null) {
                        // A tab is as wide as its caption plus 4 px. A page without labelText is
                        // measured with a fallback string from the table, but no caption is drawn
                        // for it.
                        w = GameScreen.font.stringWidth(kid.labelText) + 4;
                    } else {
                        w = GameScreen.font.stringWidth(GameUtil.strings[107]) + 4;
                    }

                    // Only unselected tabs get the grey fill; the selected tab shows the form
                    // background through it.
                    if (selectedTab != i) {
                        g.setColor(0x424242);
                        g.fillRoundRect(x + 2, top + 2 + 2, w + 1 - 4,
                                tabHeight + 6 - 4, 6, 6);
                    }

                    Painter.drawBox(g, x, top + 2, w + 1, tabHeight + 6, 1);

                    g.setColor(0);
                    g.fillRect(left, top + 2 + tabHeight - 1, width, 8);

                    if (selectedTab == i) {
                        g.setColor(0xffffff);
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xffaa00);
                        g.setColor(0xb9b3a3);
                    }

                    if (kid.labelText != null) {
                        // A blinking tab shows its caption only when frameCount / 2 is odd, so for
                        // frames 0 to 7 the text is hidden, hidden, shown, shown, hidden, hidden,
                        // shown, shown.
                        if (!labelBlinks[i] || (GameScreen.frameCount / 2 % 2 > 0)) {
                            g.drawString(kid.labelText, x + 2, top + 2 + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    x += w + 1;

                    // The cursor has already moved past the tab, so the rectangle is rebuilt
                    // backwards. Starting from x = 20 with w = 40, x becomes 61 and the rectangle
                    // spans 18 to 58 horizontally.
                    if (hitRects != null) {
                        short[] dims = {
                                (short) (x - w - 3),
                                (short) (top + 2),
                                (short) (x - 3),
                                (short) (top + 2 + tabHeight)
                        };
                        hitRects.addElement(dims);
                    }

                    // See if more fit; mark last visible if not.
                    Form2 next;
                    int nextW;
                    // Looks ahead one tab. Once the next caption would cross cellX - 8, or, unless
                    // it is one of the final two tabs, would leave no 10 px for the right arrow,
                    // this tab becomes the last one visible.
                    if (i < labelCount - 1 && (next = findNumberedChild((i + 1) + "")) != null) {
                        if (next.labelText != null) {
                            nextW = GameScreen.font.stringWidth(next.labelText) + 4;
                        } else {
                            nextW = GameScreen.font.stringWidth(GameUtil.strings[107]) + 4;
                        }

                        if (x + nextW > super.cellX - 5 - 3 ||
                                (i < labelCount - 2 && x + nextW + 10 > super.cellX - 5 - 3)) {
                            lastVisibleIndex = i;

                            // If that cut leaves the selected tab off the right end, the window
                            // slides right by the difference. With last visible 2 and tab 4
                            // selected, both bounds move up by 2.
                            if (lastVisibleIndex < selectedTab) {
                                firstVisibleIndex += selectedTab - lastVisibleIndex;
                                lastVisibleIndex += selectedTab - lastVisibleIndex;
                            }
                            break;
                        }
                    }
                }

                // This runs on every iteration, including when no page exists for the index, so
                // after a loop that does not break the last index becomes labelCount - 1.
                lastVisibleIndex = i;
            }

            // Right arrow
            if (lastVisibleIndex < labelCount - 1) {
                // The right arrow follows the last tab but is clamped to cellX - 26, so it stays
                // on screen.
                nextArrowX = x < super.cellX - 10 - 16 ? x : super.cellX - 10 - 16;
                rc.iconSet.drawSprite(g, 189, nextArrowX, top + 2 + (tabHeight - 16) / 2, 0);
            }

            // Content box border below the tabs
            int contentTop = top + 2 + tabHeight - 1;
            int tabBoxHeight = super.cellY - contentTop - (softKeyHeight + 10 + 2);
            if (!isFullScreen()) {
                tabBoxHeight = super.cellY - tabHeight - 4;
                if (title != null) {
                    tabBoxHeight -= labelHeight;
                }
            }
            Painter.drawBox(g, left - 2, contentTop, width + 4, tabBoxHeight, 1);

            // Underline the currently-selected tab
            int uX = left;
            if (firstVisibleIndex > 0) uX += 16 + 2;
            for (int i = firstVisibleIndex; i < labelCount; i++) {
                Form2 k2;
                if ((k2 = findNumberedChild(i + "")) != null) {
                    int w;
                    if (k2.labelText != null) {
                        w = GameScreen.font.stringWidth(k2.labelText) + 4;
                    } else {
                        w = GameScreen.font.stringWidth(GameUtil.strings[107]) + 4;
                    }
                    if (selectedTab == i) {
                        g.setColor(0);
                        g.fillRect(uX + 2, top + 2 + tabHeight - 1, w - 3, 3);
                    }
                    uX += w + 1;
                }
            }
        }

        // Clip to content area for children
        g.setClip(super.innerX, super.innerY, super.innerWidth + 1, super.innerHeight + 1);

        // Tabbed form without content yet: load tab 0.
        if (labelCount > 0 && super.childCount == 0) {
            Form2 kid;
            if ((kid = findNumberedChild("0")) != null) {
                kid.loaded = true;
                copyFrom(kid);
                focusedItem = null;
                lastFocusedItem = null;
                rc.rowHeight = 0;
                scrollOffset = super.innerY;
            }
        }

        // Paint each child
        rc.rowHeight = 0;
        for (int i = 0; i < super.childCount; i++) {
            // Each child returns the draw state it was given, advanced by its own size, so
            // children flow one after another.
            rc = super.getChild(i).paintInto(g, rc);
        }

        // Restore clip
        g.setClip(super.offsetX, super.offsetY, super.cellX, super.cellY);
        // contentHeight is independent of scrolling. With scrollOffset 40, a final y of 300 and
        // row height 20 it is 280 px, and the scroll bar and drag code scale against it.
        contentHeight = rc.y + rc.rowHeight - scrollOffset;

        // Tooltip
        if (this.focusedItem != null && this.focusedItem.hint != null &&
                ((!this.focusedItem.hintAlwaysVisible && (GameScreen.now - focusTime > 1000) &&
                        (GameScreen.now - focusTime < 11000)) ||
                        this.focusedItem.hintAlwaysVisible)) {
            int tipWidth;
            // The tip is at most 10 characters wide; longer hints wrap onto more lines.
            if (this.focusedItem.hint.length() > 10) {
                tipWidth = GameScreen.charWidth * 10;
            } else {
                tipWidth = this.focusedItem.hint.length() * GameScreen.charWidth;
            }
            String[] tipLines = MarkupNode.wrapText(this.focusedItem.hint, tipWidth, GameScreen.font);

            // The tip sits one character right of the item and just above it, and is pushed left
            // if it would pass screenWidth - 14.
            int tx = this.focusedItem.offsetX + GameScreen.charWidth;
            int tipHeight = (tipLines.length * GameScreen.lineHeight) + 2;
            int ty = this.focusedItem.offsetY - tipHeight;
            if (tx + tipWidth > GameScreen.screenWidth - 14) {
                tx = GameScreen.screenWidth - 14 - tipWidth - 2;
            }
            // A single-line tip shrinks to its own text width plus 2 px.
            if (tipLines.length == 1) {
                tipWidth = (tipLines[0].length() * GameScreen.charWidth) + 2;
            }

            // If the tip would sit above the content area it moves below the item, and if it then
            // overflows the bottom it is pinned 5 px under the content top.
            if (ty < super.innerY) {
                ty = this.focusedItem.offsetY + GameScreen.lineHeight;
                if (ty + tipHeight > super.innerY + super.innerHeight) {
                    ty = super.innerY + 5;
                }
            }
            // The tip may extend past the form, so the clip is opened to the whole screen before
            // the panel is drawn.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            rc.iconSet.drawPanel(g, tx - 2, ty - 2, tipWidth + 4, tipHeight + 4, (byte) 1, false);
            g.setColor(0xc0c0c0);
            for (int i = 0; i < tipLines.length; i++) {
                g.drawString(tipLines[i], tx + 1, ty + 1 + i * GameScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // "up" text box
        if (hasUpBox) {
            g.setColor(0x3e3a34);

            // With crossMode "n" the box is drawn exactly on its rectangle; otherwise it grows 2
            // px left and right and extends further at the bottom, and the clip follows.
            if (crossMode.equals("n")) {
                g.fillRoundRect(dialogX, dialogY, dialogWidth, dialogHeight, 3, 3);
                Painter.drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight, 1);
                g.setClip(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);
            } else {
                g.fillRoundRect(dialogX - 2, dialogY - 1, dialogWidth + 4, dialogHeight + 3, 3, 3);
                Painter.drawBox(g, dialogX - 2, dialogY - 1, dialogWidth + 4, dialogHeight + 3, 1);
                g.setClip(dialogX, dialogY + 1, dialogWidth, dialogHeight + 2);
            }

            if (wrappedLines != null) {
                byte colorIdx = 0;
                // A bottom box with no explicit height takes the space left under the content. If
                // that is less than two lines, the box becomes a single-line horizontal ticker and
                // the content area shrinks by one line. firstScroll makes this adjustment happen
                // only once.
                if (dialogType == 98 && firstScroll) {
                    dialogHeight = (short) (super.innerHeight - contentHeight);
                    dialogY = (short) (super.innerY + super.innerHeight - dialogHeight + 2);
                    if (dialogHeight < 2 * GameScreen.lineHeight) {
                        scrollDirection = 1;
                        wrappedLines = new String[]{dialogText};
                        dialogHeight = (short) GameScreen.lineHeight;
                        firstScroll = false;
                        super.innerHeight -= dialogHeight;
                        dialogY = (short) (super.innerY + super.innerHeight + 2);
                    }
                }

                // The ticker moves only when the text is wider than the box minus 4 px. It moves 2
                // px left per frame and re-enters at canvas width - 8 once it has fully left on
                // the left side.
                if (scrollDirection == 1) {
                    if (GameScreen.font.stringWidth(wrappedLines[0]) > dialogWidth - 4) {
                        lineOffsets[0] -= 2;
                        if (lineOffsets[0] < -GameScreen.font.stringWidth(wrappedLines[0])) {
                            lineOffsets[0] = (short) (canvas.getWidth() - 8);
                        }
                    }
                    drawColoredText(g, wrappedLines[0], dialogX + 2 + lineOffsets[0], dialogY + 2, (byte) 0);
                } else {
                    // Vertical scrolling moves up 2 px per frame and restarts from the box bottom
                    // (dialogHeight - 4) once scrollPos passes -scrollMax.
                    if (scrollDirection == 2 && scrollMax > 0) {
                        scrollPos -= 2;
                        if (scrollPos < -scrollMax) {
                            scrollPos = (short) (dialogHeight - 4);
                        }
                    }
                    for (int i = 0; i < wrappedLines.length; i++) {
                        // colorIdx is carried from line to line, so '[' markers take successive
                        // palette colours across the whole text, not per line.
                        if (textAlignMode == 0) {
                            colorIdx = drawColoredText(g, wrappedLines[i], dialogX + 2,
                                    dialogY + scrollPos + i * GameScreen.lineHeight + 2, colorIdx);
                        } else if (textAlignMode == 1) {
                            // Centred lines are centred on the whole canvas width, not on the box.
                            colorIdx = drawColoredText(g, wrappedLines[i],
                                    (canvas.getWidth() - GameScreen.font.stringWidth(wrappedLines[i])) >> 1,
                                    dialogY + scrollPos + i * GameScreen.lineHeight + 2, colorIdx);
                        }
                    }
                }
            }
        }

        // -- soft keys --
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        if (isFullScreen() && !isSmallScreen()) {
            // The soft-key row sits 10 px above the screen bottom; with the default 20 px height
            // its top is at screenHeight - 30.
            int skY = GameScreen.screenHeight - (10 + softKeyHeight);

            String softLeft;
            String softRight;

            // Right soft key
            if (this.rightKeyText != null) {
                softRight = this.rightKeyText;
            } else {
                softRight = DEFAULT_RIGHT_KEY;
            }

            // The right key sprite starts 72 px from the right edge and its label is centred 42 px
            // from that edge, inside the 60 px sprite.
            Painter.softKeySprite.drawSprite(g, GameScreen.screenWidth - 12 - 60, skY, 0, 0);
            Painter.drawText(g, softRight, GameScreen.screenWidth - 12 - 30, skY + (softKeyHeight - GameScreen.lineHeight) / 2, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);

            // Left soft key
            if (okAction != null) {
                if (this.leftKeyText != null) softLeft = this.leftKeyText; else softLeft = GameUtil.strings[108];
            } else if (this.focusedItem != null) {
                if (this.focusedItem instanceof ChoiceItem) {
                    if (((ChoiceItem) this.focusedItem).choiceType == 104) { // 'h'
                        softLeft = GameUtil.strings[109];
                    } else {
                        softLeft = CHOICE_LABEL;
                    }
                } else if (this.leftKeyText != null) {
                    softLeft = this.leftKeyText;
                } else {
                    softLeft = DEFAULT_LEFT_KEY;
                }
            } else {
                softLeft = "";
            }

            if (!softLeft.equals("")) {
                Painter.softKeySprite.drawSprite(g, 12, skY, 0, 0);
                Painter.drawText(g, softLeft, 42, skY + (softKeyHeight - GameScreen.lineHeight) / 2, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
            }

            // Message row between the two soft keys
            if (this.message != null) {
                int mw = GameScreen.font.stringWidth(this.message);
                // The message uses the strip between the two soft keys, 68 px from each edge, so a
                // 240 px screen leaves 104 px.
                int rw = GameScreen.screenWidth - 68 * 2;
                g.setColor(0xffffff);
                g.setClip(68, skY, rw, softKeyHeight);
                if (mw > rw) {
                    // A zero start tick means scrolling has not begun. The text waits 16 frames,
                    // then moves 2 px per frame and restarts at rw - 5 once only 5 px of its end
                    // remain; close() zeroes both values.
                    if (messageScrollStart == 0) {
                        messageScrollStart = GameScreen.frameCount;
                    }
                    if (GameScreen.frameCount - messageScrollStart > 0x10) {
                        messageScroll -= 2;
                        if (messageScroll <= -mw + 5) {
                            messageScroll = (short) (rw - 5);
                        }
                    }
                    g.drawString(this.message, 68 + messageScroll, skY + (softKeyHeight - GameScreen.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(this.message, 68 + (rw >> 1), skY + (softKeyHeight - GameScreen.lineHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            // Title bar + corners
            int boxX = super.offsetX + 3;
            int boxY = super.offsetY + 3;
            int boxW = super.cellX - 6;

            if (title != null) {
                Painter.drawBar(g, boxX, boxY, boxW);
                // 45 px are kept free on each side of the title bar; a title wider than what
                // remains is clipped and ticker-scrolled, and the previous clip is restored
                // afterwards.
                int titleRoom = boxW - 90;
                if (GameScreen.font.stringWidth(title) > titleRoom) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.setClip(boxX + 45, boxY, titleRoom, labelHeight);

                    titleScroll -= 2;
                    if (titleScroll < -GameScreen.font.stringWidth(title)) {
                        titleScroll = titleRoom - 5;
                    }
                    Painter.drawText(g, title, boxX + 45 + titleScroll, boxY + 3, 0, 0xffffff, Graphics.TOP | Graphics.LEFT);

                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    Painter.drawText(g, title, super.offsetX + (super.cellX >> 1), boxY + 3, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // Without a title bar, the two top corners are drawn as sprites instead.
                Painter.buttonSprites[2].drawSprite(g, boxX, boxY, 0, 0);
                Painter.buttonSprites[2].drawSprite(g, boxX + boxW - 27, boxY, 0, Painter.iconFrameA);
            }

            Painter.buttonSprites[2].drawSprite(g, boxX, super.offsetY + super.cellY - 3 - 27, 0, Painter.iconFrameB);
            Painter.buttonSprites[2].drawSprite(g, boxX + boxW - 27, super.offsetY + super.cellY - 3 - 27, 0, Painter.iconFrameC);

            // Inner accent lines
            int ix = super.offsetX + 3 + 5;
            int iw = super.cellX - 6 - 10;
            int iy, ih;
            g.setColor(0x555655);
            if (title != null) {
                iy = super.offsetY + 3 + 24 + 40;
                ih = super.cellY - 6 - 24 - 40 - 27;
            } else {
                iy = super.offsetY + 3 + 27;
                ih = super.cellY - 6 - 54;
                g.setColor(0x555655);
                g.drawLine(super.offsetX + 3 + 27, super.offsetY + 3 + 5, super.offsetX + super.cellX - 3 - 27, super.offsetY + 3 + 5);
            }
            g.drawLine(ix, iy, ix, iy + ih);
            g.drawLine(ix + iw - 1, iy, ix + iw - 1, iy + ih);
            g.drawLine(super.offsetX + 3 + 27, super.offsetY + super.cellY - 3 - 5 - 1, super.offsetX + super.cellX - 3 - 27, super.offsetY + super.cellY - 3 - 5 - 1);

            // Sprite tile lines drawn via clipped tile images
            int savX = g.getClipX();
            int savY = g.getClipY();
            int savW = g.getClipWidth();
            int savH = g.getClipHeight();

            // Each divider sprite is shifted up by half of (280 minus the visible length), so the
            // clip shows its middle part.
            g.setClip(ix, iy, super.cellX, ih);
            Painter.dividerSprite.drawSprite(g, ix, iy - (280 - ih) / 2, 0, 0);
            Painter.dividerSprite.drawSprite(g, ix + iw - 1, iy - (280 - ih) / 2, 0, 0);

            g.setClip(super.offsetX + 3 + 27,
                    super.offsetY + super.cellY - 3 - 5 - 1,
                    super.cellX - 6 - 54, 1);
            Painter.dividerSprite.drawSprite(g,
                    super.offsetX + 3 + 27 - (280 - (super.cellX - 6 - 54)) / 2,
                    super.offsetY + super.cellY - 3 - 5 - 1,
                    0, Painter.lineFrame);

            if (title == null) {
                g.setClip(super.offsetX + 3 + 27,
                        super.offsetY + 3 + 5,
                        super.cellX - 6 - 54, 2);
                Painter.dividerSprite.drawSprite(g,
                        super.offsetX + 3 + 27 - (280 - (super.cellX - 6 - 54)) / 2,
                        super.offsetY + 3 + 5,
                        0, Painter.lineFrame);
            }

            g.setClip(savX, savY, savW, savH);

            // Inner frame when cr is not "n" and there are no tabs
            if (!crossMode.equals("n") && labelCount == 0) {
                int bx = super.offsetX + 10;
                int bw = super.cellX - 20;
                int by = super.offsetY + 10;
                if (title != null) {
                    by = super.offsetY + 28;
                }
                int bh = super.cellY - 10 - (softKeyHeight + 10 + 2);
                if (title != null) {
                    bh = super.cellY - 28 - (softKeyHeight + 10 + 2);
                }
                Painter.drawBox(g, bx, by, bw, bh, 1);
            }

        } else {
            // Small screen / menu style boxes
            if (title != null && !type.equals("menu") && !type.equals("list")) {
                Painter.drawBox(g, super.offsetX, super.offsetY + 22, super.cellX, super.cellY - 22, 1);
                Painter.drawBar(g, super.offsetX - 3, super.offsetY, super.cellX + 6);
                Painter.drawText(g, title, super.offsetX + (super.cellX >> 1), super.offsetY + 3, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
            } else if (!type.equals("menu") && !type.equals("list")) {
                Painter.drawBox(g, super.offsetX, super.offsetY, super.cellX, super.cellY, 1);
            } else {
                Painter.drawBox(g, super.offsetX, super.offsetY, super.cellX, super.cellY, 0);
            }

            // Menu and list arrows hang below the bottom corners of the box, while other forms
            // place them inside the corners; softKeyAt tests the same squares to recognise taps on
            // them.
            if (type.equals("menu") || type.equals("list")) {
                Painter.arrowSprites[0].drawSprite(g, super.offsetX, super.offsetY + super.cellY, 0, 0);
                Painter.arrowSprites[1].drawSprite(g, super.offsetX + super.cellX - 12, super.offsetY + super.cellY, 0, 0);
            } else {
                Painter.arrowSprites[0].drawSprite(g, super.offsetX + borderWidth + 4, super.offsetY + super.cellY - borderWidth - 10, 0, 0);
                Painter.arrowSprites[1].drawSprite(g,
                        super.offsetX + super.cellX - borderWidth - 4 - 14,
                        super.offsetY + super.cellY - borderWidth - 10, 0, 0);
            }
        }

        // Scroll bar
        if (contentHeight > super.innerHeight) {
            // sbX holds the rail's top y and sbH its length; with a title the rail starts 30 px
            // down, and in menus and lists it spans the whole content height.
            int sbX = super.innerY + 5;
            int sbH = super.innerHeight - 10;
            if (title != null) {
                sbX = super.innerY + 30;
                sbH = super.innerHeight - 30;
            }

            g.setColor(0xa29da3);
            int sbPadX = 0;
            if (type.equals("menu") || type.equals("list")) {
                sbX = super.innerY;
                sbH = super.innerHeight;
                sbPadX = 7;
            }
            // Scrollbar rail
            g.drawRect(super.offsetX + super.cellX + (sbPadX - 7) - 1, sbX, 6, sbH);

            // The thumb is proportional to the visible share of the content. With innerY 40,
            // scrollOffset -60 (scrolled 100 px), sbH 200, content 400 and innerHeight 200, the
            // offset is 50 and the length is 100. Storing these values also enables the scroll-bar
            // pointer regions.
            scrollBarOffset = (super.innerY - scrollOffset) * sbH / contentHeight;
            scrollBarLength = sbH * super.innerHeight / contentHeight;

            g.setColor(0x4f514f);
            // The thumb is drawn as three nested fills for shading. Each starts 7 px below its
            // offset and is 12 px shorter than the computed length, keeping it clear of the end
            // caps.
            g.fillRoundRect(super.offsetX + super.cellX + (sbPadX - 7), sbX + scrollBarOffset + 5 + 2, 5, scrollBarLength - 5 - 7, 2, 2);

            g.setColor(0x888888);
            g.fillRect(super.offsetX + super.cellX + (sbPadX - 7) + 1, sbX + scrollBarOffset + 5 + 2, 3, scrollBarLength - 5 - 7);

            g.setColor(0xbfbfc1);
            g.fillRect(super.offsetX + super.cellX + (sbPadX - 7) + 2, sbX + scrollBarOffset + 5 + 2, 1, scrollBarLength - 5 - 7);

            Painter.trackSprite.drawSprite(g, super.offsetX + super.cellX + (sbPadX - 7) - 1, sbX + 1, 0, 0);
            Painter.trackSprite.drawSprite(g, super.offsetX + super.cellX + (sbPadX - 7) - 1, sbX + sbH - 5, 0, Painter.iconFrameB);

            g.setColor(0xa29da3);
            g.drawLine(super.offsetX + super.cellX + (sbPadX - 7) - 1, sbX + 5 + 2, super.offsetX + super.cellX + sbPadX - 2, sbX + 5 + 2);
            g.drawLine(super.offsetX + super.cellX + (sbPadX - 7) - 1, sbX + sbH - 2 - 5, super.offsetX + super.cellX + sbPadX - 2, sbX + sbH - 2 - 5);
        }

        // Front-most active form polls the keys after painting.
        if (this.overlay == null && Form2.isActive) {
            onKeys();
        }

        // Sprite drawn on top of the form
        if (this.topSprite > 0) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            rc.iconSet.drawSprite(g, this.topSprite, this.topSpriteX, this.topSpriteY, 0);
        }

        return rc;
    }

    /**
     * Draws text char by char; '[' switches to the next color of the
     * palette and ']' back to the default color.
     */
    private byte drawColoredText(Graphics g, String text, int x, int y, byte colorIdx) {
        // Characters are drawn one at a time so that the colour can change in the middle of a
        // line. The markers become spaces, so line widths do not change.
        for (int i = 0; i < text.length(); ) {
            char ch = text.charAt(i);
            if (ch == '[') {
                if (colorPalette != null) {
                    // Each '[' takes the next palette colour and later ones reuse the last. With
                    // palette {A, B}, "[x] [y] [z]" draws x in A and both y and z in B.
                    if (colorIdx < colorPalette.length) {
                        currentColor = colorPalette[colorIdx++];
                    } else {
                        currentColor = colorPalette[colorPalette.length - 1];
                    }
                } else {
                    currentColor = defaultColor;
                }
                ch = ' ';
            } else if (ch == ']') {
                currentColor = defaultColor;
                ch = ' ';
            }
            g.setColor(currentColor);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += GameScreen.font.charWidth(ch);
            i = i + 1;
        }
        // The updated index is returned so that the caller can continue the colour sequence on the
        // next line.
        return colorIdx;
    }

    // ---------------------------------------------------------------
    // child lookup
    // ---------------------------------------------------------------

    /** Find a nested form by name among nestedForms. */
    public final Form2 findChildByName(String name) {
        // Searches only the non-tab nested forms, since measure has moved the numerically named
        // ones out, and the match is case-sensitive, unlike findFormRecursive.
        for (int i = 0; i < nestedForms.size(); i++) {
            Form2 k;
            if ((k = (Form2) nestedForms.elementAt(i)).name != null && k.name.equals(name)) {
                return k;
            }
        }
        return null;
    }

    /** Find a tab page by its numeric name. */
    public final Form2 findNumberedChild(String name) {
        // numberedChildren stays null until measure runs for a tabbed form, so every lookup before
        // that returns null.
        if (numberedChildren != null) {
            for (int i = 0; i < numberedChildren.size(); i++) {
                Form2 k;
                if ((k = (Form2) numberedChildren.elementAt(i)).name != null && k.name.equals(name)) {
                    return k;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Input handling
    // ---------------------------------------------------------------

    /**
     * Key handling, called every frame. Handles the key filter, forwarding
     * to the overlay, initial focus, item key scripts, tab switching,
     * hotkeys, focus movement and scrolling, and the soft keys.
     */
    public final void onKeys() {
        // While the filter is on, a frame in which none of the listed keys is pressed is ignored
        // completely, including forwarding to overlays. A null or empty list therefore blocks all
        // keys.
        if (hasKeyFilter) {
            boolean allowed = false;
            for (int i = 0; keyFilter != null && i < keyFilter.length; ++i) {
                if (canvas.isActionPressed(keyFilter[i])) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) return;
        }

        // Keys go to the top overlay instead of this form.
        if (overlay != null) {
            overlay.onKeys();
            return;
        }

        // First time: pick first focusable descendant.
        Vector keyed;
        // The first leaf gets focus even on frames without input, so the tooltip timer starts as
        // soon as the form appears.
        if (focusedItem == null && (keyed = GroupNode.collectLeaves(this, null)).size() > 0) {
            lastFocusedItem = focusedItem;
            focusedItem = (MarkupNode) keyed.firstElement();
            focusTime = GameScreen.now;
        }

        if (!canvas.hasKeyInput()) {
            return;
        }

        Vector childList = GroupNode.collectLeaves(this, null);
        // lastRowY is the content extent measured from the top of the content. The scroll offset
        // that shows the bottom is innerY - (lastRowY - innerHeight).
        int lastRowY = drawState.y + drawState.rowHeight - scrollOffset;

        // Per-UiItem key scripts (key1/key2)
        if (focusedItem != null && focusedItem instanceof UiItem) {
            // Item-specific keys take priority over everything else. A match runs the item's
            // script and clears the keys so that no other handler sees them.
            if ((((UiItem) focusedItem).key1 > 0) || (((UiItem) focusedItem).key2 > 0)) {
                final int k = canvas.firstPressedKey();
                if (k == ((UiItem) focusedItem).key1) {
                    if (((UiItem) focusedItem).key1Label != null) {
                        getCommandRunner().runCommand(((UiItem) focusedItem).key1Label);
                        canvas.resetKeys();
                        return;
                    }
                } else if (k == ((UiItem) focusedItem).key2) {
                    if (((UiItem) focusedItem).key2Label != null) {
                        getCommandRunner().runCommand(((UiItem) focusedItem).key2Label);
                        canvas.resetKeys();
                        return;
                    }
                }
            }
        }

        // Tab navigation
        if (labelCount > 0) {
            // Star cycles through the tabs. Going past the last one wraps to tab 0 and resets the
            // window; moving past the visible window slides it one step.
            if (canvas.isActionPressed(GameScreen.KEY_STAR)) {
                selectedTab++;
                if (selectedTab > labelCount - 1) {
                    selectedTab = 0;
                    firstVisibleIndex = 0;
                }
                if (selectedTab > lastVisibleIndex) {
                    firstVisibleIndex++;
                }
                selectLabel(selectedTab + "");
                canvas.resetKeys();
                return;
            }

            final int k = canvas.firstPressedKey();
            // A digit selects the tab whose labkey character equals it ('3' minus 48 gives 3). A
            // focused ChoiceItem blocks this unless its type is 116 or 104, so other choice types
            // keep the digits for their own input.
            if (k != -1 && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 116 ||
                    ((ChoiceItem) focusedItem).choiceType == 104)) {
                for (int i = 0; i < labelCount; i++) {
                    Form2 kid = findNumberedChild(i + "");
                    if (kid != null && (kid.labelKey - 48 == k || (kid.labelKey == '*' && k == GameScreen.KEY_STAR) ||
                            (kid.labelKey == '#' && k == GameScreen.KEY_HASH))) {
                        if (i != selectedTab) {
                            selectLabel(i + "");
                        }
                        canvas.resetKeys();
                        return;
                    }
                }
            }
        }

        // "hotkeys" — a colon-separated list of keys, each dispatching a script.
        int k = canvas.firstPressedKey();
        if (k != -1 && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 116 ||
                ((ChoiceItem) focusedItem).choiceType == 104)) {

            if (hotkeys != null) {
                // Each ':' token is matched on its first character: a digit, '*', '#', 'l' for
                // left or 'r' for right. The matching token runs the script "s" + token + "()", so
                // token "5" runs s5().
                String[] hks = GameUtil.splitTokens(hotkeys, ':');
                for (int i = 0; i < hks.length; i++) {
                    if (hks[i].charAt(0) - 48 == k || (hks[i].charAt(0) == '*' && k == GameScreen.KEY_STAR) ||
                            (hks[i].charAt(0) == '#' && k == GameScreen.KEY_HASH) ||
                            (hks[i].charAt(0) == 'l' && k == GameScreen.ACTION_LEFT) ||
                            (hks[i].charAt(0) == 'r' && k == GameScreen.ACTION_RIGHT)) {
                        getCommandRunner().runCommand("s" + hks[i] + "()");
                        canvas.resetKeys();
                        return;
                    }
                }
            }

            // Per-child hotkey (hot key on each UiItem)
            for (int i = 0; i < childList.size(); i++) {
                MarkupNode box;
                UiItem item;
                if ((box = (MarkupNode) childList.elementAt(i)) instanceof UiItem && (
                        ((item = (UiItem) box).hotkey - 48 == k || (item.hotkey == '*' && k == GameScreen.KEY_STAR) ||
                                (item.hotkey == '#' && k == GameScreen.KEY_HASH)))) {
                    lastFocusedItem = focusedItem;
                    focusedItem = item;
                    item.fire();
                    if (item.offsetY < super.innerY) {
                        scrollOffset += super.innerY - item.offsetY;
                    }
                    if (item.offsetY > super.innerY + super.innerHeight) {
                        scrollOffset -= item.offsetY - (super.innerY + super.innerHeight) + GameScreen.lineHeight;
                    }
                    canvas.resetKeys();
                    return;
                }
            }
        }

        // Arrow/number/D-pad → traversal direction
        byte dir = -1;
        // Arrow actions always count. The digits 2, 8, 4 and 6 count only when the focused item is
        // not a ChoiceItem or is of type 104, because other choice types use digits themselves.
        if (canvas.isActionPressed(GameScreen.ACTION_UP) ||
                canvas.isActionPressed(GameScreen.KEY_2) && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 104)) {
            dir = 0;
        } else if (canvas.isActionPressed(GameScreen.ACTION_DOWN) ||
                canvas.isActionPressed(GameScreen.KEY_8) && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 104)) {
            dir = 1;
        } else if (canvas.isActionPressed(GameScreen.ACTION_LEFT) ||
                canvas.isActionPressed(GameScreen.KEY_4) && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 104)) {
            dir = 2;
        } else if (canvas.isActionPressed(GameScreen.ACTION_RIGHT) ||
                canvas.isActionPressed(GameScreen.KEY_6) && (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 104)) {
            dir = 3;
        }

        // Down always moves forward; right moves forward only when the focus is neither a
        // GraphicItem nor a type-104 ChoiceItem, which handle horizontal keys themselves.
        if (dir == 1 || (dir == 3 && !(focusedItem instanceof GraphicItem) &&
                    (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType != 104))) {
            // Scroll down / next leaf
            int idx = childList.indexOf(focusedItem);

            if (idx + 1 < childList.size()) {
                MarkupNode cand = null;
                if (focusedItem != null) {
                    // The item may name a spatial neighbour first. Without one, down skips the
                    // items that share the current row (same offsetY) and takes the first leaf on
                    // a lower row; otherwise the next leaf in order is used.
                    cand = focusedItem.findChild(focusedItem, dir);
                }
                if (cand == null && dir == 1) {
                    MarkupNode better = null;
                    for (int i = idx + 1; i < childList.size(); i++) {
                        MarkupNode candidate;
                        if ((candidate = (MarkupNode) childList.elementAt(i)).offsetY != focusedItem.offsetY) {
                            better = candidate;
                            break;
                        }
                    }
                    cand = better;
                }
                if (cand == null) {
                    cand = (MarkupNode) childList.elementAt(idx + 1);
                }

                // The candidate gets focus only if its row ends inside the content area. Otherwise
                // the view scrolls one line, and it snaps to the bottom offset once the next step
                // would reach the end.
                if (cand.offsetY + drawState.rowHeight <= super.innerY + super.innerHeight) {
                    lastFocusedItem = focusedItem;
                    focusedItem = cand;
                    focusTime = GameScreen.now;
                } else {
                    scrollOffset -= GameScreen.lineHeight;
                    if (drawState.y - GameScreen.lineHeight + drawState.rowHeight <= super.innerY + super.innerHeight) {
                        scrollOffset = super.innerY - (lastRowY - super.innerHeight);
                    }
                }
            } else if (scrollOffset != super.innerY - (lastRowY - super.innerHeight) && lastRowY >= super.innerHeight
                    || childList.size() <= 0) {
                scrollOffset -= GameScreen.lineHeight;
                if (drawState.y - GameScreen.lineHeight + drawState.rowHeight <= super.innerY + super.innerHeight) {
                    scrollOffset = super.innerY - (lastRowY - super.innerHeight);
                }
            } else {
                lastFocusedItem = focusedItem;
                focusedItem = (MarkupNode) childList.firstElement();
                focusTime = GameScreen.now;
                scrollOffset = super.innerY;
            }

            // Content shorter than the area is always pinned to the top.
            if (lastRowY < super.innerHeight) {
                scrollOffset = super.innerY;
            }

        } else if (dir == 0 || (dir == 2 && !(focusedItem instanceof GraphicItem) &&
                !(focusedItem instanceof ChoiceItem))) {
            // Scroll up / prev leaf
            int idx = childList.indexOf(focusedItem);

            if (idx - 1 >= 0) {
                MarkupNode cand = null;
                if (focusedItem != null) {
                    cand = focusedItem.findChild(focusedItem, dir);
                }
                if (cand == null && dir == 0) {
                    MarkupNode better = null;
                    for (int i = idx - 1; i >= 0; i--) {
                        MarkupNode candidate;
                        if ((candidate = (MarkupNode) childList.elementAt(i)).offsetY != focusedItem.offsetY) {
                            better = candidate;
                            break;
                        }
                    }
                    cand = better;
                }
                if (cand == null) {
                    cand = (MarkupNode) childList.elementAt(idx - 1);
                }

                // A candidate above the content top is not focused; the view scrolls up a line
                // instead, and never past innerY.
                if (cand.offsetY >= super.innerY) {
                    lastFocusedItem = focusedItem;
                    focusedItem = cand;
                    focusTime = GameScreen.now;
                } else {
                    scrollOffset += GameScreen.lineHeight;
                    if (scrollOffset > super.innerY) {
                        scrollOffset = super.innerY;
                    }
                }

            } else if (scrollOffset == super.innerY && childList.size() > 0) {
                lastFocusedItem = focusedItem;
                focusedItem = (MarkupNode) childList.elementAt(childList.size() - 1);
                focusTime = GameScreen.now;
                scrollOffset = super.innerY - (lastRowY - super.innerHeight);
            } else {
                scrollOffset += GameScreen.lineHeight;
                if (scrollOffset > super.innerY) {
                    scrollOffset = super.innerY;
                }
            }

            if (lastRowY < super.innerHeight) {
                scrollOffset = super.innerY;
            }

        } else {
            // Soft key / dispatch
            if (canvas.isActionPressed(GameScreen.SOFT_LEFT)) {
                // The left soft key closes the form unless a ChoiceItem with a value is focused
                // whose type is not one of 116, 97 or 104 and is not 110 with value "0". In that
                // case the key goes to the item, provided it is visible.
                if (!(focusedItem instanceof ChoiceItem) || ((ChoiceItem) focusedItem).choiceType == 116 || ((ChoiceItem) focusedItem).choiceType == 97 ||
                        ((ChoiceItem) focusedItem).choiceType == 104 || ((ChoiceItem) focusedItem).choiceType == 110 && ((ChoiceItem) focusedItem).choiceValue.equals("0") ||
                        ((ChoiceItem) focusedItem).choiceValue.length() <= 0) {
                    close();
                    canvas.resetKeys();
                    return;
                }
                if (focusedItem != null && focusedItem.offsetY >= super.innerY && focusedItem.offsetY <= super.innerY + super.innerHeight) {
                    focusedItem.onKeys();
                    return;
                }
            } else if (okAction != null && (canvas.isActionPressed(GameScreen.SOFT_RIGHT) || canvas.isActionPressed(GameScreen.KEY_STAR))) {
                getCommandRunner().runCommand(okAction);
                canvas.resetKeys();
                return;
            } else if (canvas.isActionPressed(GameScreen.KEY_0) && !(focusedItem instanceof ChoiceItem)) {
                if (focusedItem != null) {
                    lastFocusedItem = focusedItem;
                    focusedItem = (MarkupNode) childList.firstElement();
                    focusTime = GameScreen.now;
                }
                scrollOffset = super.innerY;
                canvas.resetKeys();
            }

            // Any remaining keys go to the focused item, but only while it is inside the visible
            // content area.
            if (focusedItem != null && focusedItem.offsetY >= super.innerY && focusedItem.offsetY <= super.innerY + super.innerHeight) {
                focusedItem.onKeys();
            }
        }
    }

    /**
     * Pointer press — tab arrows and tabs, soft keys, widget focus and
     * scroll bar.
     */
    public final void onPointer(int x, int y) {
        // Taps are dropped entirely while input is globally suspended.
        if (!Form2.isActive) return;

        if (overlay != null) {
            overlay.onPointer(x, y);
            return;
        }

        Vector childList = GroupNode.collectLeaves(this, null);

        // As with keys, the first leaf gets focus on the first tap, but focusTime is set only for
        // a UiItem.
        if (focusedItem == null && childList.size() > 0) {
            lastFocusedItem = focusedItem;
            focusedItem = (MarkupNode) childList.firstElement();
            if (focusedItem instanceof UiItem) {
                focusTime = GameScreen.now;
            }
        }

        // Tab arrow / tab click
        if (labelCount > 0) {
            // Tapping the arrows steps one tab and clamps at the ends, unlike star, which wraps
            // around. The window slides when the selection leaves it.
            if (labelArrowAt(x, y) == 0) { // left arrow
                selectedTab--;
                if (selectedTab < 0) {
                    selectedTab = 0;
                }
                if (selectedTab < firstVisibleIndex) {
                    firstVisibleIndex--;
                }
                selectLabel(selectedTab + "");
                return;
            }
            if (labelArrowAt(x, y) == 1) {
                selectedTab++;
                if (selectedTab > labelCount - 1) {
                    selectedTab = labelCount - 1;
                }
                if (selectedTab > lastVisibleIndex) {
                    firstVisibleIndex++;
                }
                selectLabel(selectedTab + "");
                return;
            }
            if (hitRects != null && hitRects.size() > 0) {
                for (int i = 0; i < hitRects.size(); i++) {
                    short[] hit = (short[]) hitRects.elementAt(i);
                    if (x >= hit[0] && x <= hit[2] && y >= hit[1] && y <= hit[3]) {
                        selectedTab = firstVisibleIndex + i;
                        selectLabel(selectedTab + "");
                        return;
                    }
                }
            }
        }

        // Soft-key / box-corner hit test
        if (softKeyAt(x, y) != 0 && softKeyAt(x, y) != 2) {
            if (softKeyAt(x, y) == 1 || softKeyAt(x, y) == 3) {
                close();
                return;
            }

            // Click on a child — shift focus then scroll bar
            MarkupNode hit = null;
            // The loop does not stop at the first match, so when leaves overlap the last one in
            // the leaf order wins.
            for (int i = 0; i < childList.size(); i++) {
                MarkupNode box;
                if ((box = (MarkupNode) childList.elementAt(i)).contains(x, y)) {
                    hit = box;
                    if (box instanceof UiItem) {
                        focusTime = GameScreen.now;
                    }
                }
            }

            // This test runs before focus moves, so the first tap on an item only focuses it and a
            // second tap on the same item activates it.
            if (hit == focusedItem && focusedItem != null) {
                focusedItem.onPointer(x, y);
            }

            if (hit != null) {
                lastFocusedItem = focusedItem;
                focusedItem = hit;
            }

            // The scroll-bar regions are tested only after a scroll bar has been drawn. Grabbing
            // the thumb starts a thumb drag, taps on the rail page by the pixel distance to the
            // thumb, and a press in the content area starts a content drag.
            if (scrollBarOffset != -1) {
                int region = scrollRegion(x, y);
                if (region == 0) {
                    dragTop = y;
                    return;
                }
                if (region == 1) {
                    // The tap lies above the thumb, so the offset grows by the gap between tap and
                    // thumb top and is clamped to the top.
                    scrollOffset += super.innerY + 4 + scrollBarOffset - y;
                    if (scrollOffset >= super.innerY) {
                        scrollOffset = super.innerY;
                        return;
                    }
                    return;
                }
                if (region == 2) {
                    // The mirror case for taps below the thumb, clamped to the bottom offset
                    // innerY - (contentHeight - innerHeight).
                    scrollOffset -= y - (super.innerY + 4 + scrollBarOffset + scrollBarLength);
                    if (scrollOffset <= super.innerY - (contentHeight - super.innerHeight)) {
                        scrollOffset = super.innerY - (contentHeight - super.innerHeight);
                        return;
                    }
                    return;
                }
                if (region == 3) {
                    dragBottom = y;
                    return;
                }
            }

        } else {
            // Taps on the left soft key or left corner run the OK script when there is one,
            // otherwise they go to the focused item.
            if (okAction != null) {
                getCommandRunner().runCommand(okAction);
                return;
            }
            if (focusedItem != null) {
                focusedItem.onPointer(x, y);
            }
        }
    }

    /** Release: forget the drag origin. */
    public final void handleRelease(int x, int y) {
        if (overlay != null) {
            overlay.handleRelease(x, y);
            return;
        }
        // Clearing both origins ends any thumb or content drag; handleDrag does nothing until the
        // next press.
        dragTop = -1;
        dragBottom = -1;
    }

    /** Drag: scroll proportionally to movement. */
    public final void handleDrag(int x, int y) {
        if (overlay != null) {
            overlay.handleDrag(x, y);
            return;
        }
        // Movement is scaled by contentHeight over the rail height, so the content moves more than
        // the finger. With 600 px of content and innerHeight 208 (rail 200), a 10 px drag scrolls
        // 30 px.
        int height = super.innerHeight - 8;

        if (dragTop != -1) {
            // Moving the thumb down lowers the offset, scrolling the content up, and the result is
            // clamped between the top (innerY) and the bottom offset.
            scrollOffset += (dragTop - y) * contentHeight / height;
            if (scrollOffset >= super.innerY) {
                scrollOffset = super.innerY;
            } else if (scrollOffset <= super.innerY - (contentHeight - super.innerHeight)) {
                scrollOffset = super.innerY - (contentHeight - super.innerHeight);
            }
            dragTop = y;
        }
        if (dragBottom != -1) {
            // A content drag has the opposite sign, so the content follows the finger; dragging up
            // by 10 px also lowers the offset.
            scrollOffset -= (dragBottom - y) * contentHeight / height;
            if (scrollOffset >= super.innerY) {
                scrollOffset = super.innerY;
            } else if (scrollOffset <= super.innerY - (contentHeight - super.innerHeight)) {
                scrollOffset = super.innerY - (contentHeight - super.innerHeight);
            }
            dragBottom = y;
        }
    }

    /** Scroll-bar region test — 0=thumb, 1=track above, 2=track below, 3=content area, -1=none. */
    private int scrollRegion(int x, int y) {
        // The scroll-bar strip is the 12 px at the right edge of the form; its regions are
        // measured from innerY + 4 using the thumb values from the last paint.
        if (x > super.offsetX + super.cellX - 7 - 5 && y > super.innerY + 4 + scrollBarOffset &&
                x < super.offsetX + super.cellX && y < super.innerY + 4 + scrollBarOffset + scrollBarLength) {
            return 0;
        }
        if (x > super.offsetX + super.cellX - 7 - 5 && x < super.offsetX + super.cellX &&
                y > super.innerY + 4 && y < super.innerY + 4 + scrollBarOffset) {
            return 1;
        }
        if (x > super.offsetX + super.cellX - 7 - 5 && x < super.offsetX + super.cellX &&
                y > super.innerY + 4 + scrollBarOffset + scrollBarLength && y < super.innerY + super.innerHeight) {
            return 2;
        }
        // The content region stops 17 px short of the right edge, leaving the scroll bar and a 5
        // px gap out of it.
        if (x > super.offsetX && y > super.innerY && x < super.offsetX + super.cellX - 7 - 5 - 5 &&
                y < super.innerY + super.innerHeight) {
            return 3;
        }
        return -1;
    }

    /** Which soft key (if any) is under (x,y)? */
    private byte softKeyAt(int x, int y) {
        // In menus and lists the hot spots are the 16 px squares just below the bottom corners,
        // where paintInto draws the arrows: right gives 3 and left gives 2.
        if (type.equals("menu") || type.equals("list")) {
            if (x >= super.offsetX + super.cellX - 16 && x <= super.offsetX + super.cellX &&
                    y >= super.offsetY + super.cellY && y <= super.offsetY + super.cellY + 16) {
                return 3;
            }
            if (x >= super.offsetX && x <= super.offsetX + 16 && y >= super.offsetY + super.cellY &&
                    y <= super.offsetY + super.cellY + 16) {
                return 2;
            }
            return -1;
        }

        // Full-screen: left and right soft keys at the bottom of the screen.
        if (isFullScreen() && x > 3 &&
                y > GameScreen.screenHeight - labelHeight - 3 &&
                x < 63 && y < GameScreen.screenHeight - 3) {
            return 0;
        }
        if (isFullScreen() && x > GameScreen.screenWidth - 3 - 60 &&
                y > GameScreen.screenHeight - labelHeight - 3 &&
                x < GameScreen.screenWidth - 3 && y < GameScreen.screenHeight - 3) {
            return 1;
        }
        // Box corners — only outside full-screen mode.
        if (!isFullScreen() && x >= super.offsetX &&
                x <= super.offsetX + borderWidth + 4 + 14 &&
                y >= super.offsetY + super.cellY - borderWidth - 10 &&
                y <= super.offsetY + super.cellY) {
            return 2;
        }
        if (!isFullScreen() && x >= super.offsetX + super.cellX - borderWidth - 4 - 14 &&
                x <= super.offsetX + super.cellX &&
                y >= super.offsetY + super.cellY - borderWidth - 10 &&
                y <= super.offsetY + super.cellY) {
            return 3;
        }
        return -1;
    }

    /** Hit test against the two tab arrow buttons. */
    private byte labelArrowAt(int x, int y) {
        // The tab row top is offsetY + 10, or offsetY + 29 below a title. The left arrow is tested
        // at fixed x 12 to 28, and the right arrow at nextArrowX, which is only known after a
        // paint.
        if (firstVisibleIndex > 0 && x >= 12 && x <= 12 + 16 && y >= (title == null ? super.offsetY + 10 : super.offsetY + 3 + labelHeight + 2) && y <= (title == null ? super.offsetY + 10 : super.offsetY + 3 + labelHeight + 2) + tabHeight) {
            return 0;
        } else if (lastVisibleIndex < labelCount - 1 && x >= nextArrowX && x <= nextArrowX + 16 && y >= (title == null ? super.offsetY + 10 : super.offsetY + 3 + labelHeight + 2) && y <= (title == null ? super.offsetY + 10 : super.offsetY + 3 + labelHeight + 2) + tabHeight) {
            return 1;
        }
        return -1;
    }

    // ---------------------------------------------------------------
    // lifecycle
    // ---------------------------------------------------------------

    /** Clear focus, stop the run script and fire the close script. */
    public final void cancel() {
        // Clearing focus makes the next onKeys or onPointer pick the first leaf again. Turning off
        // autoRun stops the run script until close or dismiss on an overlay turns it back on.
        focusedItem = null;
        lastFocusedItem = null;
        autoRun = false;
        if (closeCommand != null) {
            getCommandRunner().runCommand(closeCommand);
        }
        // The next frame with an "lc" value restarts the countdown from zero.
        timeoutStart = 0L;
    }

    /** True for very small displays when the form has no tabs. */
    private boolean isSmallScreen() {
        // Only a screen of at most 128 by 160 with no tabs counts as small. readFields then forces
        // the form to full-screen size and drops the title.
        if (GameScreen.screenWidth <= 128 && GameScreen.screenHeight <= 160 && labelCount == 0) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------
    // XML parse
    // ---------------------------------------------------------------

    /**
     * Reads the attributes of &lt;form&gt; and its nested children up to the
     * matching closing tag, then measures and lays out the form. Nested
     * &lt;form&gt; tags become new Form2 instances in {@link #nestedForms}.
     *
     * @param xml the pull-parser on the &lt;form&gt; tag
     */
    public final void readFields(AttributeReader xml) throws Exception {
        // Depth of the opening tag, used to find the matching close tag.
        startDepth = xml.depth;

        // -32768 marks a coordinate that was not given; measure then centres the form on that
        // axis.
        short x = -32768;
        short y = -32768;

        int nAttrs = xml.attributeCount;
        for (int i = 0; i < nAttrs; i++) {
            // Each attribute is parsed inside its own try, so a bad value prints a stack trace and
            // skips only that attribute.
            try {
                String attrName = xml.getName(i);
                String attrValue = xml.getValue(i);

                if (attrName.equals("tp")) {
                    backgroundStyle = attrValue;

                } else if (attrName.equals("nm")) {
                    this.name = attrValue;

                } else if (attrName.equals("tl")) {
                    title = attrValue;

                } else if (attrName.equals("pic")) {
                    setIcon(Integer.parseInt(attrValue));

                } else if (attrName.equals("x")) {
                    // A value ending in '%' is a share of the canvas: "50%" on a 240 px canvas
                    // gives 120.
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        x = super.offsetX = (short) (Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getWidth() / 100);
                    } else {
                        x = super.offsetX = Short.parseShort(attrValue);
                    }

                } else if (attrName.equals("y")) {
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        y = super.offsetY = (short) (Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getHeight() / 100);
                    } else {
                        y = super.offsetY = Short.parseShort(attrValue);
                    }

                } else if (attrName.equals("w")) {
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        super.cellX = (short) (Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getWidth() / 100);
                    } else {
                        super.cellX = Short.parseShort(attrValue);
                    }
                    // The small-screen test reads labelCount as parsed so far, so the result
                    // depends on whether "lab" comes before or after "w" and "h".
                    if (isSmallScreen()) {
                        super.cellX = (short) GameScreen.screenWidth;
                    }

                } else if (attrName.equals("h")) {
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        super.cellY = (short) (Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getHeight() / 100);
                    } else if (attrValue.indexOf('#') >= 0) {
                        // "#n" sizes the form for n rows of lineHeight + 4 plus 15 px; with a 16
                        // px line, "#3" gives 75.
                        super.cellY = (short) (Short.parseShort(attrValue.substring(1)) * (GameScreen.lineHeight + 4) + 15);
                    } else {
                        super.cellY = Short.parseShort(attrValue);
                    }
                    if (isSmallScreen()) {
                        super.cellY = (short) GameScreen.screenHeight;
                    }

                } else if (attrName.equals("ap")) {
                    if (attrValue != null) {
                        topSprite = Integer.parseInt(attrValue);
                    }

                } else if (attrName.equals("px")) {
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        topSpriteX = Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getWidth() / 100;
                    } else {
                        topSpriteX = Short.parseShort(attrValue);
                    }

                } else if (attrName.equals("py")) {
                    if (attrValue.indexOf('%') >= 0) {
                        String s2 = attrValue.trim();
                        topSpriteY = Short.parseShort(s2.substring(0, s2.length() - 1)) * canvas.getHeight() / 100;
                    } else {
                        topSpriteY = Short.parseShort(attrValue);
                    }

                } else if (attrName.equals("pl")) {
                    pageLayout = attrValue;

                } else if (attrName.equals("run")) {
                    runAction = attrValue;
                    autoRun = true;

                } else if (attrName.equals("ob")) {
                    onBackAction = attrValue;

                } else if (attrName.equals("lc")) {
                    timeout = attrValue;

                } else if (attrName.equals("lcs")) {
                    timeoutAction = attrValue;

                } else if (attrName.equals("ub")) {
                    overlayMode = Integer.parseInt(attrValue);

                } else if (attrName.equals("type")) {
                    type = attrValue;

                } else if (attrName.equals("open")) {
                    openCommand = attrValue;
                    pendingOpen = true;

                } else if (attrName.equals("close")) {
                    closeCommand = attrValue;

                } else if (attrName.equals("lkt")) {
                    leftKeyText = attrValue;

                } else if (attrName.equals("rkt")) {
                    rightKeyText = attrValue;

                } else if (attrName.equals("ol")) {
                    okAction = attrValue;

                } else if (attrName.equals("rt")) {
                    repeatRate = Byte.parseByte(attrValue);

                } else if (attrName.equals("cr")) {
                    crossMode = attrValue;

                } else if (attrName.equals("cc")) {
                    // ignored

                } else if (attrName.equals("lab")) {
                    // A positive tab count allocates the blink flags and sets a default status
                    // text from the table unless "msg" was already read; a later "msg" still
                    // replaces it.
                    if (attrValue != null && !attrValue.equals("")) {
                        labelCount = Integer.parseInt(attrValue);
                        if (labelCount > 0) {
                            labelBlinks = new boolean[labelCount];
                            if (this.message == null) {
                                this.message = GameUtil.strings[110];
                            }
                        }
                    }

                } else if (attrName.equals("labtxt")) {
                    this.labelText = attrValue;

                } else if (attrName.equals("labkey")) {
                    if (attrValue != null && attrValue.length() > 0) {
                        labelKey = attrValue.charAt(0);
                    }

                } else if (attrName.equals("msg")) {
                    this.message = attrValue;

                } else if (attrName.equals("hide")) {
                    // Any value other than "n" hides the form, including an empty one.
                    if (attrValue != null && !attrValue.equals("n")) {
                        super.visible = false;
                    }

                } else if (attrName.equals("fun")) {
                    if (attrValue != null && !attrValue.equals("")) {
                        functionName = attrValue;
                    }

                } else if (attrName.equals("hk")) {
                    if (attrValue != null && !attrValue.equals("")) {
                        this.hotkeys = attrValue;
                    }

                } else if (attrName.equals("top")) {
                    if (attrValue != null) {
                        topLevel = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The key character is prefixed to the caption, so labkey "3" with labtxt "Map" shows
        // "3Map".
        if (labelKey != 0 && labelText != null && labelText.length() > 0) {
            labelText = labelKey + labelText;
        }

        if (isSmallScreen()) {
            title = null;
        }

        // Child loop
        do {
            // The loop reads events until the end tag of this form at its own depth. Nested forms
            // consume their own closing tags, so those never end the loop.
            xml.advance();

            String tag = xml.tagName;

            parseText(xml);

            // Event types 2 and 3 are the XmlPull START_TAG and END_TAG codes.
            if (xml.eventType == 2) {

                if (tag.equals("form")) {
                    // A nested form gets the same canvas and handler and parses itself recursively
                    // before the loop continues.
                    Form2 k = new Form2(canvas, handler);
                    nestedForms.addElement(k);
                    k.readFields(xml);

                } else if (tag.equals("up")) {
                    hasUpBox = true;

                    String w = xml.getAttribute(null, "w");
                    if (w != null) {
                        dialogWidth = Short.parseShort(w);
                    }

                    String h = xml.getAttribute(null, "h");
                    if (h != null) {
                        if (h.indexOf('#') >= 0) {
                            // "#n" gives n text lines; "#2" with a 16 px line gives 32 px.
                            dialogHeight = (short) (Byte.parseByte(h.substring(1)) * GameScreen.lineHeight);
                        } else {
                            dialogHeight = Short.parseShort(h);
                        }
                    }

                    String t = xml.getAttribute(null, "t");
                    if (t != null) {
                        dialogType = (byte) t.charAt(0);
                    }

                    String c = xml.getAttribute(null, "c");
                    if (c != null) {
                        dialogText = c;
                    }

                    String a = xml.getAttribute(null, "a");
                    if (a != null) {
                        if (a.equals("mid")) {
                            textAlignMode = 1;
                        } else {
                            textAlignMode = 0;
                        }
                    }

                    String s = xml.getAttribute(null, "s");
                    if (s != null) {
                        if (s.equals("h")) {
                            scrollDirection = 1;
                        } else if (s.equals("v")) {
                            scrollDirection = 2;
                        } else {
                            scrollDirection = 0;
                        }
                    }

                    String col = xml.getAttribute(null, "color");
                    if (col != null) {
                        // Colours are given as hex without a prefix; "ff0000" parses to 0xff0000
                        // and becomes both the current and the default colour.
                        currentColor = defaultColor = Integer.parseInt(col, 16);
                    }

                    String cols = xml.getAttribute(null, "colors");
                    if (cols != null) {
                        // The palette replaces the previous one completely; its entries are used
                        // in order by the '[' markers.
                        String[] items = GameUtil.splitTokens(cols, ':');
                        colorPalette = new int[items.length];
                        for (int idx = 0; idx < colorPalette.length; idx++) {
                            colorPalette[idx] = Integer.parseInt(items[idx], 16);
                        }
                    }

                    // Skips the rest of the element so the parser ends on its closing tag, which
                    // the require call below expects.
                    MarkupNode.waitForTag(xml, tag);

                } else if (tag.equals("s")) {
                    xml.advance();
                    String script = xml.readText();
                    // The text of the <s> element becomes this form's script, replacing any runner
                    // created before; later runCommand calls go to it.
                    commandRunner = new ArgStack();
                    commandRunner.setScript(script);
                    commandRunner.setHost(new CommandRunner(this));
                    MarkupNode.waitForTag(xml, tag);
                } else {
                    parseChild(xml);
                }

                // Every child handler must leave the parser on that child's end tag, otherwise
                // this throws and the parse fails.
                xml.require(3, null, tag);
            }
        } while (xml.eventType != 3 || !xml.tagName.equals("form") || startDepth != xml.depth);

        // Measuring happens only after all children are known, because menu, list and msg sizes
        // depend on them.
        measure(x, y);

        // Only direct nested forms are updated here; they have already parsed their own children,
        // so deeper forms keep their own value.
        if (topLevel) {
            for (int i = 0; i < nestedForms.size(); i++) {
                ((Form2) nestedForms.elementAt(i)).topLevel = true;
            }
        }
    }

    /** True iff every char in the string is 0..9. */
    private static boolean isAllDigits(String s) {
        // An empty string passes this test.
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** Select a tab; loads it inline or requests it through the "fun" function. */
    public final void selectLabel(String idx) {
        int index = Integer.parseInt(idx);

        // Slides the tab window so the chosen index becomes its last or first visible tab. With
        // window 1 to 3, selecting 5 gives 3 to 5; selecting 0 gives -1 to 0 + ... that is, it
        // shifts both bounds down until the first is 0.
        if (index > lastVisibleIndex && lastVisibleIndex > 0) {
            firstVisibleIndex += index - lastVisibleIndex;
            lastVisibleIndex += index - lastVisibleIndex;
        } else if (index < firstVisibleIndex) {
            lastVisibleIndex -= firstVisibleIndex - index;
            firstVisibleIndex -= firstVisibleIndex - index;
        }

        selectedTab = index;

        Form2 selected;
        if ((selected = findNumberedChild(selectedTab + "")) != null) {
            // A page already loaded, or any page when there is no "fun", is shown at once.
            // Otherwise selectedTab changes and an action command carrying functionName and the
            // tab number is run instead.
            if (selected.loaded || functionName == null) {
                // Show the tab page inline.
                copyFrom(selected);
                focusedItem = null;
                lastFocusedItem = null;
                drawState.rowHeight = 0;
                scrollOffset = super.innerY;
                return;
            }
            getCommandRunner().runCommand("action(\"r:01000024:" + functionName + ":" + selectedTab + "\")");
        }
    }

    /** True if this form or one of its overlays is full-screen. */
    public final boolean isOpen() {
        // Walks down the overlay chain and stops at the first full-screen form.
        if (isFullScreen()) {
            return true;
        }
        if (overlay != null) {
            return overlay.isOpen();
        }
        return false;
    }

    /** Follows the overlay chain and returns the last one. */
    public final Form2 topmostOverlay() {
        if (overlay != null) {
            return overlay.topmostOverlay();
        }
        return this;
    }

    /** FormHost.next() — returns the host below this form. */
    public final FormHost next() {
        return host;
    }

    /**
     * Closes this form: cancels it, fires {@code onBackAction} and, unless
     * "ub" is set, detaches it from its parent.
     */
    public final void close() {
        cancel();

        // The back script runs after cancel, so focus is already cleared and the close script has
        // already run when it executes.
        if (onBackAction != null && onBackAction.length() > 0) {
            getCommandRunner().runCommand(onBackAction);
        }

        // With "ub" set, the form stays attached to its host, and the scroll state below is kept
        // as it is.
        if (overlayMode > 0) {
            return;
        }

        if (host != null) {
            // The host drops its overlay, and a host with a run script gets autoRun back so that
            // the script resumes.
            host.handle(null);
            // Trigger the auto-run if the parent form dismisses a modal overlay.
            if (host instanceof Form2) {
                if (((Form2) host).runAction != null) {
                    ((Form2) host).autoRun = true;
                }
            }
        }

        // Ticker positions are reset so a reopened form starts its scrolling from the beginning.
        messageScroll = 0;
        messageScrollStart = 0;
        lineOffsets = null;
        scrollPos = 0;
    }

    /**
     * Takes over the children and most settings of another form
     * (used to show a tab page).
     */
    public final void copyFrom(Form2 o) {
        // The page's child array is shared, not copied, and every child is re-parented to this
        // form, so the page and this form now point to the same items.
        super.children = o.children;
        super.childCount = o.childCount;
        for (int i = 0; i < super.childCount; i++) {
            if (super.children[i] != null) {
                super.children[i].parent = this;
            }
        }
        handler = o.handler;
        listener = o.listener;
        int n = o.nestedForms.size();
        // the nested forms of the tab page shown before go with it
        for (int i = 0; numberedChildren != null && i < numberedChildren.size(); i++) {
            Vector shown = ((Form2) numberedChildren.elementAt(i)).nestedForms;
            for (int j = 0; j < shown.size(); j++) {
                nestedForms.removeElement(shown.elementAt(j));
            }
        }
        for (int i = 0; i < n; i++) {
            nestedForms.addElement(o.nestedForms.elementAt(i));
        }

        // The page's title replaces the form title only if the page has one.
        if (o.title != null) {
            title = o.title;
        }
        overlayMode = o.overlayMode;
        autoRun = o.autoRun;
        label = o.label;
        timeout = o.timeout;
        timeoutStart = o.timeoutStart;
        onBackAction = o.onBackAction;
        runAction = o.runAction;
        dialogType = o.dialogType;
        // The scroll bar and any drag are reset because the old geometry no longer applies to the
        // new children.
        scrollBarOffset = -1;
        dragTop = -1;
        dragBottom = -1;

        pendingOpen = o.pendingOpen;
        openCommand = o.openCommand;
        closeCommand = o.closeCommand;
        focusTime = 0;

        leftKeyText = o.leftKeyText;
        rightKeyText = o.rightKeyText;
        okAction = o.okAction;
        repeatRate = o.repeatRate;

        loaded = o.loaded;
        hotkeys = o.hotkeys;
    }

    /** True when the form size equals the device screen. */
    public final boolean isFullScreen() {
		// Only an exact match with the screen size counts; a form one pixel smaller is drawn
		// windowed.
		return super.cellX == GameScreen.screenWidth && super.cellY == GameScreen.screenHeight;
    }

    /** Returns the leaf before the given one, or the second leaf if it is the first. */
    public final MarkupNode neighbourItem(MarkupNode box) {
        Vector list;

        if ((list = GroupNode.collectLeaves(this, null)).size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.elementAt(i) == box) {
                    if (i == 0) {
                        // The first leaf has no predecessor, so the second leaf is returned; a
                        // form with a single leaf returns null.
                        return list.size() > 1 ? (MarkupNode) list.elementAt(i + 1) : null;
                    }
                    return (MarkupNode) list.elementAt(i - 1);
                }
            }
        }

        return null;
    }

    /** Sets whether forms receive input; suspends the canvas otherwise. */
    public static void setActive(boolean v) {
        // The flag is static, so this enables or suspends input for all forms and pauses the
        // canvas at the same time.
        isActive = v;
        GameScreen.setSuspended(!v);
    }

    /** Find an overlay in the overlay chain by name. */
    public final Form2 getOverlayByName(String name) {
        Form2 o;
        if ((o = this.overlay) != null) {
            // Names are compared case-sensitively along the chain below this form, not including
            // this form itself.
            if (name.equals(o.name)) return o;
            return o.getOverlayByName(name);
        }
        return null;
    }

    /** Find any form with a matching name, here or from the canvas root form. */
    public final Form2 findForm(String name) {
        Form2 f;

        if ((f = findFormRecursive(name)) != null)
            return f;

        // If nothing is found below this form, the search continues from the canvas root form.
        if (canvas.screen != null)
            return canvas.screen.findFormRecursive(name);

        return null;
    }

    /** Find a container element (div, tb, tr, td ...) of this form by name. */
    public final GroupNode findGroup(String name) {
        MarkupNode n = findByName(name);
        return n instanceof GroupNode ? (GroupNode) n : null;
    }

    /** Case-insensitive name search through nested forms, tab pages and overlays. */
    private Form2 findFormRecursive(String name) {
        // Names match ignoring case, tried in order: this form, nested forms, tab pages and then
        // the overlay chain.
        if (this.name != null && this.name.toLowerCase().equals(name.toLowerCase()))
            return this;

        int n = nestedForms.size();
        for (int i = 0; i < n; ++i) {
            Form2 f;
            if ((f = ((Form2) nestedForms.elementAt(i)).findFormRecursive(name)) != null)
                return f;
        }

        // Tab pages are searched only on forms that have tabs.
        if (labelCount > 0 && numberedChildren != null) {
            for (int i = 0; i < numberedChildren.size(); ++i) {
                Form2 f;
                if ((f = ((Form2) numberedChildren.elementAt(i)).findFormRecursive(name)) != null)
                    return f;
            }
        }

        if (overlay != null)
            return overlay.findFormRecursive(name);

        return null;
    }

    /** Places the form and computes the content area. */
    public final void layout(int x, int y) {
        // The inner rectangle starts as the whole cell and is narrowed step by step. A 240x320
        // full-screen form with a title, no tabs, no box and crossMode "" ends with innerY 35,
        // innerHeight 247, innerX 13 and innerWidth 214.
        super.offsetX = (short) x;
        super.offsetY = (short) y;
        super.innerX = super.offsetX;
        super.innerWidth = super.cellX;

        super.innerY = super.offsetY;
        super.innerHeight = super.cellY;

        if (!type.equals("menu") && !type.equals("list")) {
            if (title != null) {
                if (isFullScreen() && !isSmallScreen()) {
                    // A full-screen title takes 3 + 24 px from the top; a windowed title takes the
                    // border width plus 24 px.
                    super.innerY += PADDING_SMALL + labelHeight;
                    super.innerHeight -= PADDING_SMALL + labelHeight;
                } else {
                    super.innerY += borderWidth + labelHeight;
                    super.innerHeight -= borderWidth + labelHeight;
                }
            } else {
                if (isFullScreen() && !isSmallScreen()) {
                    super.innerY += PADDING_SMALL + PADDING_MEDIUM;
                    super.innerHeight -= PADDING_SMALL + PADDING_MEDIUM;
                } else {
                    super.innerY += borderWidth;
                    super.innerHeight -= borderWidth;
                }
            }

            if (isFullScreen() && !isSmallScreen()) {
                // Full-screen forms also reserve the soft-key row and its margins at the bottom
                // (30 px with the defaults).
                super.innerHeight -= PADDING_SMALL + PADDING_MEDIUM + softKeyHeight + 2;
            }
            if (isFullScreen() && !isSmallScreen()) {
                // The inner frame adds 5 px of margin above and below; crossMode "n" leaves it
                // out. Windowed forms lose only bottomPadding.
                if (!crossMode.equals("n")) {
                    super.innerY += PADDING_MEDIUM;
                    super.innerHeight -= PADDING_MEDIUM * 2;
                }
            } else {
                super.innerHeight -= bottomPadding;
            }

            // Reserve space for the "up" text box
            switch (dialogType) {
                case 98:  // 'b' bottom
                    // A bottom box spans the cell minus 24 px and wraps the text at the '^'
                    // separator to the box width. With a height given, the box either grows to fit
                    // the text or, when vertical scrolling is on, keeps its height and scrolls.
                    dialogWidth = (short) (super.cellX - 24);

                    if (dialogText != null) {
                        if (scrollDirection == 1) {
                            wrappedLines = new String[]{dialogText};
                        } else {
                            wrappedLines = MarkupNode.wrapLines(dialogText, '^', dialogWidth - 4, GameScreen.font);
                        }

                        lineOffsets = new short[wrappedLines.length];

                        if (dialogHeight > 0) {
                            firstScroll = false;
                            short textHeight = (short) (wrappedLines.length * GameScreen.lineHeight);
                            if (dialogHeight < textHeight) {
                                if (scrollDirection == 2) {
                                    scrollMax = textHeight;
                                } else {
                                    dialogHeight = textHeight;
                                }
                            } else {
                                scrollMax = 0;
                                scrollPos = 0;
                            }
                        }
                    }

                    dialogX = (short) (super.offsetX + 12);
                    // A height of 0 reserves nothing here; paintInto sizes the box from the free
                    // space on its first paint.
                    if (dialogHeight > 0) {
                        super.innerHeight -= dialogHeight;
                        dialogY = (short) (super.innerY + super.innerHeight);
                    }
                    break;

                case 114:  // 'r' right side
                    // Side boxes keep their parsed width, take that width from the content, and
                    // span the full content height.
                    super.innerWidth -= dialogWidth;
                    dialogX = (short) (super.innerX + super.innerWidth);
                    dialogY = super.innerY;
                    dialogHeight = super.innerHeight;
                    break;

                case 108:  // 'l' left side
                    dialogX = super.innerX;
                    super.innerX += dialogWidth;
                    super.innerWidth -= dialogWidth;
                    dialogY = super.innerY;
                    dialogHeight = super.innerHeight;
                    break;

                case 116:  // 't' top
                    dialogWidth = (short) (super.cellX - 24);

                    if (dialogText != null) {
                        if (scrollDirection == 1) {
                            // The top box's ticker mode wraps at 1000 px, so each '^' segment
                            // stays on a single line.
                            wrappedLines = MarkupNode.wrapLines(dialogText, '^', 1000, GameScreen.font);
                        } else {
                            wrappedLines = MarkupNode.wrapLines(dialogText, '^', dialogWidth - 4, GameScreen.font);
                        }

                        lineOffsets = new short[wrappedLines.length];
                        short textHeight = (short) (wrappedLines.length * GameScreen.lineHeight);

                        if (dialogHeight < textHeight) {
                            if (scrollDirection == 2) {
                                scrollMax = textHeight;
                            } else {
                                dialogHeight = textHeight;
                            }
                        } else {
                            scrollMax = 0;
                            scrollPos = 0;
                        }
                    }

                    // The top box's height is always taken from the top of the content area, which
                    // then starts below it.
                    super.innerHeight -= dialogHeight;
                    dialogY = super.innerY;
                    super.innerY += dialogHeight;
                    dialogX = (short) (super.offsetX + 12);
                    break;

                case 110:  // 'n' no text box
                default:
                    break;
            }

            // Side margins: 10 px, or 13 px with the inner frame, on full-screen forms; border
            // width + 3 px on windowed ones.
            if (isFullScreen() && !isSmallScreen()) {
                if (crossMode.equals("n")) {
                    super.innerX += 10;
                    super.innerWidth -= 20;
                } else {
                    super.innerX += 13;
                    super.innerWidth -= 26;
                }
            } else {
                super.innerX += borderWidth + 3;
                super.innerWidth -= (borderWidth + 3) * 2;
            }

            super.innerY += 3;
            super.innerHeight -= 6;

            if (labelCount > 0) {
                // On tabbed forms the content starts below the tab row.
                super.innerY += tabHeight;
                super.innerHeight -= tabHeight;
            }
        } else {
            // menu / list
            super.innerY += borderWidth;
            super.innerHeight -= borderWidth * 2;
        }

        // Every layout returns the view to the top.
        scrollOffset = super.innerY;
    }

    /**
     * Computes the size for "menu", "list" and "msg" forms, centers the
     * form when no position was given, moves numeric-named nested forms to
     * {@link #numberedChildren} and lays the form out.
     */
    private void measure(int x, int y) {
        // Menus and lists take their size from their items: the width of the widest caption, and
        // the wrapped line count times lineHeight plus 5 px per item.
        if ( type.equals("menu") || type.equals("list")) {
            super.cellX = 0;
            super.cellY = 0;

            // Stretch each child to the full edge and compute height.
            for (int i = 0; i < super.childCount; i++) {
                MarkupNode box;
                // Items whose caption is "`" are skipped. The others are restyled with the fixed
                // link values used by menus and lists.
                if ((box = super.getChild(i)).visible && box instanceof UiItem &&
                        !((UiItem) box).caption.equals("`")) {
                    ((UiItem) box).linkType = 6;
                    ((UiItem) box).buttonName = "lr";
                    ((UiItem) box).layout = 1;

                    short wid = (short)GameScreen.font.stringWidth(((UiItem) box).caption);
                    if (super.cellX < wid) {
                        super.cellX = wid;
                    }

                    String[] wrapped = MarkupNode.wrapText(((UiItem) box).caption, canvas.getWidth() - 4 - 6, GameScreen.font);

                    if (i < super.childCount) {
                        super.cellY += GameScreen.lineHeight * wrapped.length + 5;
                    }
                }
            }

            // Border and padding are added last; with items 60 and 80 px wide and borderWidth 3
            // the width is 94.
            super.cellX += borderWidth * 2 + 8;
            super.cellY += borderWidth * 2;

        } else if (type.equals("msg")) {
            // msg box — fixed width; height follows the content.
            super.cellX = (short) (canvas.getWidth() * 80 / 100);
            super.cellY = 0;

            String txt = "";
            byte lineH = (byte) GameScreen.lineHeight;

            for (int i = 0; i < super.childCount; i++) {
                MarkupNode box;
                if ((box = super.getChild(i)).visible && box instanceof UiItem &&
                        (box.caption == null || !box.caption.equals("`"))) {
                    // Captions are joined into one paragraph; a link item in it raises that
                    // paragraph's line height by 4 px.
                    txt = txt + ((UiItem) box).caption;
                    if (((UiItem) box).linkType != 0) {
                        lineH = (byte) (GameScreen.lineHeight + 4);
                    }
                } else if (box instanceof VerticalGap || (box instanceof UiItem &&
                        box.caption != null && box.caption.equals("`"))) {
                    String[] temp = MarkupNode.wrapText(txt, super.cellX - (borderWidth + 3) * 2, GameScreen.font);
                    super.cellY += temp.length * lineH;
                    lineH = (byte) GameScreen.lineHeight;
                    txt = "";
                } else if (box instanceof ChoiceItem) {
                    super.cellY += GameScreen.lineHeight + 4;
                } else if (box instanceof GraphicItem) {
                    super.cellY += ((GraphicItem) box).itemHeight;
                }
            }

            // Text still pending after the last child is counted only when that child is a caption
            // item.
            if (!(super.children[super.childCount - 1] instanceof VerticalGap)) {
                if (super.children[super.childCount - 1] instanceof UiItem &&
                        !((UiItem) super.children[super.childCount - 1]).caption.equals("`")) {
                    String[] temp = MarkupNode.wrapText(txt, super.cellX - (borderWidth + 3) * 2, GameScreen.font);
                    super.cellY += temp.length * lineH;
                }
            }

            super.cellY += (borderWidth + 3) * 2 + bottomPadding;
            if (title != null) {
                super.cellY += labelHeight;
            }
            // Min/max vertical clamp
            if (super.cellY > canvas.getHeight() - 20) {
                super.cellY = (short) (canvas.getHeight() - 20);
            }
            if (title == null) {
                if (super.cellY < 90) {
                    super.cellY = 90;
                }
            } else if (super.cellY < 90 + labelHeight) {
                super.cellY = (short) (90 + labelHeight);
            }
        }

        // Fall back to full-device size if we never got one.
        if (super.cellX == -32768) super.cellX = (short) canvas.getWidth();
        if (super.cellY == -32768) super.cellY = (short) canvas.getHeight();

        // Centering when x/y weren't given.
        if (x == -32768) x = (short) (canvas.getWidth() - super.cellX >> 1);
        if (y == -32768) y = (short) (canvas.getHeight() - super.cellY >> 1);

        // "ld" pins the form 9 px from the left, just above the soft-key row.
        if (pageLayout != null && pageLayout.equals("ld")) {
            x = 9;
            y = (short) (GameScreen.screenHeight - super.cellY - 10 - softKeyHeight);
        }

        if (!isFullScreen()) {
            // A windowed form larger than the canvas shrinks to 4 px less than the canvas and is
            // placed at 2 px.
            if (super.cellX > canvas.getWidth()) {
                super.cellX = (short) (canvas.getWidth() - 4);
                x = 2;
            }
            if (super.cellY > canvas.getHeight()) {
                super.cellY = (short) (canvas.getHeight() - 4);
                y = 2;
            }
        }

        // Move numeric-named children to the numberedChildren Vector.
        if (labelCount > 0) {
            int n = nestedForms.size();
            // j runs one step behind i after each removal, so elements are not skipped as the
            // vector shrinks. Only names made entirely of digits become tab pages; the vector is
            // created even when there are none.
            for (int i = 0, j = 0; i < n; i++, j++) {
                Form2 k = (Form2) nestedForms.elementAt(j);
                if (numberedChildren == null) {
                    numberedChildren = new Vector(0);
                }
                if (k.name != null && isAllDigits(k.name)) {
                    numberedChildren.addElement(k);
                    nestedForms.removeElementAt(j--);
                }
            }
        }

        layout(x, y);
    }

    /** Re-measure with automatic position. */
    public final void relayout() {
        // The sentinels make measure centre the form again, so any explicit x and y are lost.
        measure(-32768, -32768);
    }

    /** Toggle visibility on every direct child. */
    public final void setItemsVisible(boolean v) {
        for (int i = 0; i < super.childCount; i++) {
            MarkupNode box;
            if ((box = super.getChild(i)) != null) {
                box.visible = v;
            }
        }
    }

    /**
     * Attach a form as overlay (null detaches). A form with layout "fw" is
     * placed next to the focused item.
     */
    public final void handle(Form2 box) {
        if (box != null) {
            // The new overlay records its host and will fire its open script on its first paint.
            box.host = this;
            box.pendingOpen = true;

            if (box.pageLayout != null && box.pageLayout.equals("fw") && focusedItem != null) {
                // Place next to the focused item
                short x = focusedItem.offsetX;
                short y = focusedItem.offsetY;
                // "fw" places the box 10 px right of and below the focused item. Focus at (50,
                // 100), a 100x60 box and a 240x320 screen give (60, 110). The box flips to the
                // left of the item if it would pass the right edge, rises to keep 23 px free at
                // the bottom, and is never placed at negative coordinates.
                int leftX = ((x += 10) - box.cellX);
                int belowY = (y += 10);
                int lowestY = (GameScreen.screenHeight - 16 - 7 - box.cellY);
                short screenX = (short) (x + box.cellX > GameScreen.screenWidth ? leftX : x);
                short screenY = (short) (y < lowestY ? belowY : lowestY);
                if (screenX < 0) screenX = 0;
                if (screenY < 0) screenY = 0;
                box.layout(screenX, screenY);
            }

            // Clears any overlay the box was still holding from an earlier showing.
            box.handle(null);

            // A top-level box attaches here. Otherwise, when this form is top-level, the box goes
            // to this form's host and this form is re-stacked on top of it, so a top-level form
            // stays in front; this path needs host to be set.
            if (box.topLevel) {
                this.overlay = box;
            } else if (topLevel) {
                host.handle(box);
                box.handle(this);
            } else {
                this.overlay = box;
            }

        } else {
            this.overlay = null;
        }
    }

    /**
     * Set the owning parent. If it's a GameScreen this form becomes its
     * root form.
     */
    public final void setParent(FormHost p) {
        if (p != null) {
            // A canvas takes this form as its root form and a Form2 takes it as its overlay.
            // Either way host is set, so close and dismiss can notify it.
            if (p instanceof GameScreen) {
                ((GameScreen) p).screen = this;
            } else if (p instanceof Form2) {
                ((Form2) p).overlay = this;
            }
        }
        this.host = p;
    }

    /** Static accessor for external guards. */
    public static boolean isActiveStatic() {
        return isActive;
    }

    // ---------------------------------------------------------------
    // MarkupNode/parent callback implementations
    // ---------------------------------------------------------------

    /** Move the focus to the given item and scroll it into view. */
    public final void setFocus(MarkupNode kid) {
        lastFocusedItem = focusedItem;
        focusTime = GameScreen.now;
        focusedItem = kid;

        if (kid != null) {
            // Items above the content top move into view by exactly their distance. Items below it
            // move in with one extra line: with innerY 40 and the item at 20, the offset grows by
            // 20. Items at offsetY 0 or above the screen are left alone.
            if (kid.offsetY > 0 && kid.offsetY < super.innerY) {
                scrollOffset += super.innerY - kid.offsetY;
            }
            if (kid.offsetY > super.innerY + super.innerHeight) {
                scrollOffset -=
                        kid.offsetY - (super.innerY + super.innerHeight) +
                                GameScreen.lineHeight;
            }
        }
    }

    /** Returns the script runner, creating an empty one on first use. */
    public final ArgStack getCommandRunner() {
        // Forms without an <s> script still get a runner, with a blank script, so that command
        // calls always have a target.
        if (commandRunner == null) {
            commandRunner = new ArgStack();
            commandRunner.setScript(" ");
            commandRunner.setHost(new CommandRunner(this));
        }
        return commandRunner;
    }

    /** Item command dispatched up to parent — passes through handler. */
    public final void onItemCommand(MarkupNode kid, String cmd) {
        // The item is ignored; only the command string goes to the handler, if one was given.
        if (handler != null) {
            handler.handleOption(cmd);
        }
    }

    /** Hide this form and hand its overlay to the command parent. */
    public final void dismiss() {
        FormHost p = this.host;
        Form2 o = this.overlay;
        // The overlay is saved before cancel. The host then gets it in place of this form, and a
        // host left without an overlay re-arms its run script.
        cancel();

        if (p != null) {
            p.handle(o);
            // Trigger the auto-run if the parent form dismisses a modal overlay.
            if (p instanceof Form2 && o == null) {
                final Form2 up = (Form2) p;
                if (up.runAction != null) up.autoRun = true;
            }
        }
        // Drops this form's overlay reference, since the host now holds it.
        handle(null);
    }

    /**
     * Replace the "up" box text at runtime (used by script).
     * Re-wraps the text if it changed.
     */
    public final void setDialogText(String newText) {
        // Identical text, including null replacing null, is ignored, so scroll positions are not
        // reset by repeated calls.
        if (this.dialogText == null ? newText == null : this.dialogText.equals(newText)) return;
        this.dialogText = newText;
        if (this.dialogText != null) {
            if (scrollDirection == 1) {
                wrappedLines = new String[]{this.dialogText};
            } else {
                wrappedLines = MarkupNode.wrapLines(this.dialogText, '^', dialogWidth - 4, GameScreen.font);
            }
            lineOffsets = new short[wrappedLines.length];
            // Vertically scrolling text restarts from the bottom of the box.
            if (scrollMax > 0) scrollPos = (short) (dialogHeight - 4);
        } else {
            wrappedLines = null;
            lineOffsets = null;
            scrollPos = 0;
        }

        // Bottom and top boxes repeat layout's sizing for the new text. The content area and box
        // position are not recomputed here, so a height change shows only after the next layout.
        switch (dialogType) {
            case 98:
                dialogWidth = (short) (super.cellX - 24);
                if (this.dialogText != null) {
                    if (scrollDirection == 1) {
                        wrappedLines = new String[]{this.dialogText};
                    } else {
                        wrappedLines = MarkupNode.wrapLines(this.dialogText, '^', dialogWidth - 4, GameScreen.font);
                    }
                    lineOffsets = new short[wrappedLines.length];
                    if (dialogHeight > 0) {
                        firstScroll = false;
                        short contentH = (short) (wrappedLines.length * GameScreen.lineHeight);
                        if (dialogHeight < contentH) {
                            if (scrollDirection == 2) scrollMax = contentH;
                            else dialogHeight = contentH;
                        } else {
                            scrollMax = 0;
                            scrollPos = 0;
                        }
                    }
                }
                break;
            case 116:
                dialogWidth = (short) (super.cellX - 24);
                if (this.dialogText != null) {
                    if (scrollDirection == 1) {
                        wrappedLines = MarkupNode.wrapLines(this.dialogText, '^', 1000, GameScreen.font);
                    } else {
                        wrappedLines = MarkupNode.wrapLines(this.dialogText, '^', dialogWidth - 4, GameScreen.font);
                    }
                    lineOffsets = new short[wrappedLines.length];
                    short contentH = (short) (wrappedLines.length * GameScreen.lineHeight);
                    if (dialogHeight < contentH) {
                        if (scrollDirection == 2) scrollMax = contentH;
                        else dialogHeight = contentH;
                    } else {
                        scrollMax = 0;
                        scrollPos = 0;
                    }
                }
                break;
        }
    }

    /** Switch the "up" box text color at runtime. */
    public final void setColor(String hex) {
        if (hex != null) {
            // The default colour changes as well, so text after a ']' also uses the new colour.
            currentColor = defaultColor = Integer.parseInt(hex, 16);
        }
    }

    /** Set the "up" box color palette from a ':'-separated hex list. */
    public final void setColors(String colorsAttr) {
        if (colorsAttr != null) {
            // Tokens are hex colours; the palette is replaced completely, and a null argument
            // leaves it as it was.
            String[] colors = GameUtil.splitTokens(colorsAttr, ':');
            colorPalette = new int[colors.length];
            for (int i = 0; i < colorPalette.length; i++) {
                colorPalette[i] = Integer.parseInt(colors[i], 16);
            }
        }
    }

    /** Enable/disable the key filter; clears the filter list. */
    public final void setKeyFilterEnabled(boolean enabled) {
        this.hasKeyFilter = enabled;
        // The list is cleared, so enabling the filter blocks every key until setKeyFilter supplies
        // codes.
        keyFilter = null;
    }

    /** Set the key filter from a ':'-separated list of key codes. */
    public final void setKeyFilter(String v) {
        if (v != null) {
            String[] items = GameUtil.splitTokens(v, ':');
            keyFilter = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                // Each code must fit in a byte (-128 to 127); a value out of range makes parseByte
                // throw, leaving a partly filled list.
                keyFilter[i] = Byte.parseByte(items[i]);
            }
        }
    }
}
