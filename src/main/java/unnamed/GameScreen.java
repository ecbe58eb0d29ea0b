/*
 * Base full-screen canvas for a game. Each paint draws the subclass content, then the attached
 * Form2 screen with its overlays, then a subclass overlay and a short-lived mark where the screen
 * was touched. Pointer events go to the attached screen when there is one and otherwise to
 * onPointerDown. Key presses are kept as bits in keyState, which follows press and release, and
 * are copied into keyLatch, which paint clears; this lets a key pressed and released between two
 * frames still read as pressed through isActionPressed. Screen size, font metrics, the clock value
 * now and the suspended flag are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullScreenCanvas implements FormHost {
    
    /**
     * Root form attached by handle; while it is null, pointer input goes to the subclass hooks.
     */
    public Form2 screen;
    public static boolean suspended = false;
    public Painter painter = null;
    /**
     * Default size until measureFont or paint reads the real canvas size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static byte charWidth = 12;
    public static byte lineHeight = 12;
    public static Font font;
    /**
     * Compared with lastKeyTime in isActionPressed; nothing in this class advances it.
     */
    public static long now=0;
    public MIDlet midlet;
    
    /**
     * Static, so shared by all instances; pointerPressed sets it and clears it again at once when
     * a screen takes the press.
     */
    public static boolean pointerHeld;
    public static boolean pointerEnabled = true;
    public static int frameCount;
    public static int waitFrames;
    
    public int pointerX;
    public int pointerY;
    /**
     * Set by each press so paint draws the touch mark; paint clears it after five frames.
     */
    public boolean feedbackActive;
    public int feedbackFrames;
    
    /**
     * Bit positions in keyState and keyLatch; the ten digits occupy bits 0 to 9, which is the
     * range the 0x03ff mask tests.
     */
    public static byte
            KEY_0= 0,
            KEY_1 = 1,
            KEY_2 = 2,
            KEY_3 = 3,
            KEY_4 = 4,
            KEY_5 = 5,
            KEY_6 = 6,
            KEY_7 = 7,
            KEY_8 = 8,
            KEY_9 = 9,
            ACTION_UP = 10,
            ACTION_DOWN = 11,
            ACTION_LEFT = 12,
            ACTION_RIGHT = 13,
            ACTION_FIRE = 14,
            KEY_STAR = 15,
            KEY_HASH = 16,
            SOFT_RIGHT = 17,
            SOFT_LEFT =18,
            KEY_CLEAR=19;
    
    /**
     * Bit set of the keys currently held down.
     */
    public int keyState = 0;
    public long lastKeyTime;
    /**
     * Cleared when isActionPressed reports a key and set again by the next keyPressed.
     */
    public boolean keyFresh = true;
    /**
     * Copy of keyState taken at the last press and cleared after each paint, so a press shows up
     * for at least one frame even if the key is already released.
     */
    public int keyLatch = 0;
    
    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Font metrics and canvas size are measured before the first paint.
        measureFont();
    }
    
    public final void measureFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charWidth = (byte)font.charWidth('M');
        lineHeight = (byte)font.getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
    
    /**
     * Order of layers, from bottom to top: subclass content, the form, the focused full-screen
     * redraw, the overlay, then the touch mark.
     */
    public final void paint(Graphics g) {
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            
            renderContent(g);
            
            if (screen != null) {
                screen.paintBox(g, painter);
                if ((getActiveScreen() != null) && (getActiveScreen().isFullScreen())) {
                    renderWithFocus(g, true);
                }
            }
                        
            renderOverlay(g);
            // Cleared only after the whole frame has been drawn, so a press that arrived before
            // this paint was visible to everything drawn in it.
            keyLatch = 0;                            
            
            if (feedbackActive) {
                Painter.drawTouchMark(g, pointerX, pointerY);
                // feedbackFrames passes 0 to 4 before the check succeeds, so the mark shows on
                // five consecutive paints.
                if (feedbackFrames++ > 3) {
                    feedbackActive = false;
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed so that one failed frame does not escape paint.
            e.printStackTrace();
        }
    }
    
    public static void setSuspended(boolean value) {
        suspended = value;
        if (!value) {
            // Resuming restarts the waitFrames count from zero.
            waitFrames = 0;
        }
    }
    
    public static boolean isSuspended() {
        return suspended;
    }
    
    public final void deselectAll() {
        // Walks the chain from the topmost overlay through next(), handing null to each host; it
        // stops at the first host whose next() is null.
        for (FormHost command = getActiveScreen(); command != null; command = command.next()) {
            command.handle(null);
        }
    }
    
    public final boolean isReady() {
        // True when not suspended and either no form is attached or Form2 reports itself active.
        return !suspended && (screen == null || Form2.isActiveStatic());
    }
    
    public abstract void renderContent(Graphics g);
    
    public abstract void renderWithFocus(Graphics g, boolean active);
    
    public void renderOverlay(Graphics g) {
        
    }
    
    public final void pointerPressed(int x, int y) {
        
        // Position and feedback are recorded even when pointer input is disabled, so the mark
        // still appears.
        pointerX = x;
        pointerY = y;
        
        feedbackActive = true;
        feedbackFrames = 0;
        
        pointerHeld = true;
        
        if (!pointerEnabled) {
            return;
        }
        
        if (screen != null) {
            screen.onPointer(x, y);
            // The screen consumes the whole press, so no held state is left behind.
            pointerHeld = false;
        } else {
            onPointerDown(x, y);
        }
    }
    
    public void onPointerDown(int x, int y) {
        
    }
    
    public final void pointerReleased(int x, int y) {
        
        pointerHeld = false;
        if (screen != null) {
            screen.handleRelease(x, y);
        }
    }
    
    public final void pointerDragged(int x, int y) {
        if (screen != null) {
            screen.handleDrag(x, y);
        }
    }    
       
    public void keyPressed(int code) {
        lastKeyTime = now;
        keyFresh=true;
        switch (code) {
            
            case Canvas.KEY_NUM0:
                keyState |= 1<<KEY_0;
                break;
            case Canvas.KEY_NUM1:
                keyState |= 1<<KEY_1;
                break;
            case Canvas.KEY_NUM2:
                keyState |= 1<<KEY_2;
                break;
            case Canvas.KEY_NUM3:
                keyState |= 1<<KEY_3;
                break;
            case Canvas.KEY_NUM4:
                keyState |= 1<<KEY_4;
                break;
            case Canvas.KEY_NUM5:
                keyState |= 1<<KEY_5;
                break;
            case Canvas.KEY_NUM6:
                keyState |= 1<<KEY_6;
                break;
            case Canvas.KEY_NUM7:
                keyState |= 1<<KEY_7;
                break;
            case Canvas.KEY_NUM8:
                keyState |= 1<<KEY_8;
                break;
            case Canvas.KEY_NUM9:
                keyState |= 1<<KEY_9;
                break;
                
                
            case Canvas.KEY_STAR:
                keyState |= 1<<KEY_STAR;
                break;
            case Canvas.KEY_POUND:
                keyState |= 1<<KEY_HASH;
                break;
            // Each of these raw codes sets the same soft-key bit.
            case -22:
            case -7:
            case 22:
                keyState |= 1<<SOFT_LEFT;
                break;
            case -21:
            case -6:
            case 21:
                keyState |= 1<<SOFT_RIGHT;
                break;
            case -8:
                keyState |= 1<<KEY_CLEAR;
                break;
        }
        
        // Game actions are looked up only when neither mask has a digit bit set, counting the
        // digit this press just set, so a digit key the device also maps to a game action sets
        // only its digit bit.
        if (!hasDigitKeys()) {
            switch (this.getGameAction(code)) {
                case Canvas.UP:
                    keyState |= 1<<ACTION_UP;
                    break;
                case Canvas.DOWN:
                    keyState |= 1<<ACTION_DOWN;
                    break;
                case Canvas.LEFT:
                    keyState |= 1<<ACTION_LEFT;
                    break;
                case Canvas.RIGHT:
                    keyState |= 1<<ACTION_RIGHT;
                    break;
                case Canvas.FIRE:
                    keyState |= 1<<ACTION_FIRE;
                    break;
            }
        }        
        // Overwrites the latch with every key now held, so the next frame sees all of them.
        keyLatch = keyState;         
    }
    
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyState &= (~(1<<KEY_0) );
                break;
            case Canvas.KEY_NUM1:
                keyState &= (~(1<<KEY_1) );
                break;
            case Canvas.KEY_NUM2:
                keyState &= (~(1<<KEY_2) );
                break;
            case Canvas.KEY_NUM3:
                keyState &= (~(1<<KEY_3) );
                break;
            case Canvas.KEY_NUM4:
                keyState &= (~(1<<KEY_4) );
                break;
            case Canvas.KEY_NUM5:
                keyState &= (~(1<<KEY_5) );
                break;
            case Canvas.KEY_NUM6:
                keyState &= (~(1<<KEY_6) );
                break;
            case Canvas.KEY_NUM7:
                keyState &= (~(1<<KEY_7) );
                break;
            case Canvas.KEY_NUM8:
                keyState &= (~(1<<KEY_8) );
                break;
            case Canvas.KEY_NUM9:
                keyState &= (~(1<<KEY_9) );
                break;
                
            case Canvas.KEY_STAR:
                keyState &= (~(1<<KEY_STAR) );
                break;
            case Canvas.KEY_POUND:
                keyState &= (~(1<<KEY_HASH) );
                break;
            case -22:
            case -7:
            case 22:
                keyState &= (~(1<<SOFT_LEFT) );
                break;
            case -21:
            case -6:
            case 21:
                keyState &= (~(1<<SOFT_RIGHT) );
                break;
            case -8:
                keyState &= (~(1<<KEY_CLEAR) );
                break;
        }
        
        // If neither mask has a bit above bit 9 set, there is no action bit to clear, so the
        // game-action lookup is skipped.
        if (hasNonDigitKeys()) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    keyState &= (~(1<<ACTION_UP) );
                    break;
                case Canvas.DOWN:
                    keyState &= (~(1<<ACTION_DOWN) );
                    break;
                case Canvas.LEFT:
                    keyState &= (~(1<<ACTION_LEFT) );
                    break;
                case Canvas.RIGHT:
                    keyState &= (~(1<<ACTION_RIGHT) );
                    break;
                case Canvas.FIRE:
                    keyState &= (~(1<<ACTION_FIRE) );
                    break;
            }
        }
        
       }

    /**
     * Drops every held key, the latch and the pointer hold at once.
     */
    public final void resetKeys() {
        keyLatch = 0;
        keyState = 0;
        pointerHeld = false;
    }
    
    /**
     * Checks the latch first, then the held state. E.g. pressing FIRE sets bit 14 in both masks,
     * and the first call returns true and clears keyFresh; after the next paint clears the latch,
     * a still-held key reads false until now is 1000 past lastKeyTime, and true again after that.
     */
    public final boolean isActionPressed(byte action) {
        //within a second of the last key press, an already handled key is not reported again
        if (now-lastKeyTime<1000 && !keyFresh && screen!=null && keyLatch==0 ) {
            return false;
        }
        
        if (((keyLatch >>> action) & 1) == 1) {
            keyFresh = false;
            return true;
        }
        if (((keyState >>> action) & 1) == 1) {
            keyFresh = false;
            return true;
        }
        return false;
    }
    
    public final boolean hasKeyInput() {
        return !(keyState==0 && keyLatch==0);
    }
    
    /**
     * Returns the lowest bit set in either mask, or -1 when none is set; e.g. KEY_5 held together
     * with ACTION_FIRE gives 5.
     */
    public final int firstPressedKey() {
        
        int index = -1;
        
        for (int i=0;i<32;i++) {
            if ((keyState>>i & 1)!=0|| (keyLatch>>i&1)!=0) {
                index = i;
                break;
            }
        }
        return index;
    }    
   
    public final boolean hasDigitKeys() {
        // True when any digit bit, 0 to 9, is set in either mask.
        return !((keyState  & 0x03ff ) == 0 && (keyLatch & 0x03ff )==0);
    }
    
    public final boolean hasNonDigitKeys() {
        return !((keyState  & ~0x03ff ) <= 0 && (keyLatch & ~0x03ff )<=0);
    }     
    
    /**
     * Attaches a form as the root and marks it pendingOpen with this canvas as its parent; passing
     * null detaches the current form.
     */
    public final void handle(Form2 screen) {
        this.screen = screen;
        if (screen != null) {
            screen.pendingOpen = true;
            screen.setParent(this);
        }
    }
    
    public final Form2 getActiveScreen() {
        // Returns the form's topmost overlay rather than the root, or null when no form is
        // attached.
        return screen != null ? screen.topmostOverlay() : null;
    }
    
    public final FormHost next() {
        return null;
    }
    
    /**
     * true makes Form2 active, but only when a form is attached, and clears suspended; false does
     * the opposite.
     */
    public final void setPaused(boolean value) {
        if (screen != null) {
            Form2.setActive(value);
        }
        setSuspended(!value);
    }
    
    public final boolean isIdle() {
        return !suspended && (screen == null || Form2.isActiveStatic());
    }     
    
    public final Form2 findScreen(String id) {
        return screen != null ? screen.findForm(id) : null;
    }
    
    /**
     * Matches the root form's name first, then searches its overlays by name; with no form
     * attached it returns null.
     */
    public final Form2 findScreenById(String id) {
        if (screen != null) {
            if (id.equals(screen.name)) {
                return screen;
            } else {
                return screen.getOverlayByName(id);
            }
        } else {
            return null;
        }
    }
    
    public abstract void update();
    
}
