/*
 * A full-screen Nokia canvas that hands painting and key input to a GameApp host. paint draws
 * through host.onPaint, into its own back buffer when the platform does not double buffer. mapKey
 * translates device key codes into the application's codes -1 to -12, and the getKeyName and
 * getGameAction overrides read those codes back. startTimer runs a RepaintTask every 70 ms, and
 * static accessors expose running, phase, interval and host within the package.
 */
package com.norlenor;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyMappingCanvas extends FullCanvas
{
    private GameApp host;
    private boolean running = false;
    private Timer timer;
    private TimerTask timerTask;
    private int interval;
    private int phase;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean firstPaint = true;

    public KeyMappingCanvas(GameApp app)
    {
        // A canvas-sized back buffer is made only without platform double buffering; paint draws
        // into it and then copies it out.
        if(!isDoubleBuffered()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        host = app;
    }

    public final void paint(Graphics g)
    {
        if(firstPaint) {
            // the first paint call is skipped
            firstPaint = false;
            return;
        }
        if(isDoubleBuffered())
            host.onPaint(g);
        else {
            host.onPaint(backGraphics);
            // Manipulation 0 means no flip or rotation, so the buffer covers the canvas unchanged.
            DirectUtils.getDirectGraphics(g).
                drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
    protected final void keyPressed(int i)
    {
        int key = mapKey(i);
        // Exceptions from the host are swallowed on press and release, but not from onKeyRepeated.
        try { host.onKeyPressed(key); } catch(Exception e) {}
    }
    
    protected final void keyRepeated(int i)
    {
        int key = mapKey(i);
        host.onKeyRepeated(key);
    }

    protected final void keyReleased(int i)
    {
        int key = mapKey(i);
        try { host.onKeyReleased(key); } catch(Exception e) {}
    }

    protected final void pointerPressed(int i, int j)
    {
    }

    protected final void pointerReleased(int i, int j)
    {
    }

    protected final void pointerDragged(int i, int j)
    {
    }

    protected final void hideNotify()
    {
        try { running = false; } catch(Exception e) {}
    }

    protected final void showNotify()
    {
        try { running = true; } catch(Exception e) {}
    }

    protected final void sizeChanged(int i, int j)
    {
    }

    public final void setFullScreenMode(boolean fullScreen)
    {
        super.setFullScreenMode(fullScreen);
    }
    
    // maps device key codes to the codes -1 (up) .. -12 used by the application
    private int mapKey(int key)
    {
        int vScanCode = key;
        String keyName;
        
        try {
            // The superclass methods read the device's own name and game action, not the overrides
            // below, which treat -1 to -12 as application codes.
            keyName = super.getKeyName(key);
        } catch (Exception e) {
            keyName = null;
        }
        if (keyName != null) {
            // Trimming and lowercasing let a name such as "Soft 1" match the alias "soft 1",
            // giving -6.
            keyName = keyName.trim().toLowerCase();
        }
        
        int keyAct;
        try {
            keyAct = super.getGameAction(key);
        } catch (Exception e) {
            keyAct = 0;
        }

        // true for codes other than 10 that lie neither in 31..255 nor in -14..-1
        boolean isRawCode = (key != 10 &&
                             (key < 31 || key > 255) && (key >= 0 || key <= -15));

        // Codes 32 to 56 come back unchanged, so KEY_NUM5, which is 53, stays 53.
        if ((key > 31) && (key < 57))
            return vScanCode;

        // Order sets priority: directions and fire need both their game action and a matching
        // name, and the other keys match by name alone. After that, a raw code with a direction or
        // fire game action maps by game action. Any other key keeps its device code.
        if ((keyAct == UP) && matchesKeyName(keyName, -1))
            vScanCode = -1;
        else if ((keyAct == DOWN) && matchesKeyName(keyName, -2))
            vScanCode = -2;
        else if ((keyAct == LEFT) && matchesKeyName(keyName, -3))
            vScanCode = -3;
        else if ((keyAct == RIGHT) && matchesKeyName(keyName, -4))
            vScanCode = -4;
        else if ((keyAct == FIRE) && matchesKeyName(keyName, -5))
            vScanCode = -5;
        else if (matchesKeyName(keyName, -8))
            vScanCode = -8;
        else if (matchesKeyName(keyName, -10))
            vScanCode = -10;
        else if (matchesKeyName(keyName, -11))
            vScanCode = -11;
        else if (matchesKeyName(keyName, -6))
            vScanCode = -6;
        else if (matchesKeyName(keyName, -7))
            vScanCode = -7;
        else if (matchesKeyName(keyName, -9))
            vScanCode = -9;
        else if (matchesKeyName(keyName, -12))
            vScanCode = -12;
        else if (matchesKeyName(keyName, 0))
            vScanCode = 0;
        else if ((keyAct == UP) && isRawCode)
            vScanCode = -1;
        else if ((keyAct == DOWN) && isRawCode)
            vScanCode = -2;
        else if ((keyAct == LEFT) && isRawCode)
            vScanCode = -3;
        else if ((keyAct == RIGHT) && isRawCode)
            vScanCode = -4;
        else if ((keyAct == FIRE) && isRawCode)
            vScanCode = -5;
        return vScanCode;
    }
    
    private static boolean matchesKeyName(String keyName, int vScanCode)
    {
        // vScanCode must lie between -12 and 0, or the lookup throws
        // ArrayIndexOutOfBoundsException; a null keyName matches nothing.
        String[] vPossibleNames = keyAliases[-vScanCode];
        
        for (int i = 0; i < vPossibleNames.length; i++) {
            if (vPossibleNames[i].equals(keyName)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Row n lists the lowercase device key names that map to code -n.
     */
    private static final String[][] keyAliases = {
        { },
        { "up", "navi-up" },
        { "down", "navi-down" },
        { "left", "navi-left" },
        { "right", "navi-right" },
        { "select", "confirm", "navi-center" },
        { "soft1", "soft_1", "softkey 1", "soft 1", "sk2(left)" },
        { "soft2", "soft_2", "softkey 4", "soft 2", "sk1(right)" },
        { "clear", "backspace" },
        { "back" },
        { "send", "start" },
        { "end", "on/off" },
        { "soft3", "menu" },
    };
    
    /**
     * Codes -1 to -12 give the first alias of their row, so -6 gives "soft1"; other codes use the
     * device name.
     */
    public final String getKeyName(int key)
    {
        if ((key < 0) && (key > -keyAliases.length)) {
            return keyAliases[-key][0];
        } else {
            return super.getKeyName(key);
        }
    }
    
    /**
     * Codes -1 to -5 give the directions and fire, -6 to -12 give no game action, and any other
     * code goes to the device.
     */
    public final int getGameAction(int key)
    {
        switch (key) {
        case -1:
            return UP;
        case -2:
            return DOWN;
        case -3:
            return LEFT;
        case -4:
            return RIGHT;
        case -5:
            return FIRE;
        case -6:
        case -7:
        case -8:
        case -9:
        case -10:
        case -11:
        case -12:
            return 0;
        default:
            break;
        }
        return super.getGameAction(key);
    }

    static boolean isRunning(KeyMappingCanvas canvas) {
        return canvas.running;
    }

    static int getPhase(KeyMappingCanvas canvas) {
        return canvas.phase;
    }

    static int getInterval(KeyMappingCanvas canvas) {
        return canvas.interval;
    }

    static GameApp getHost(KeyMappingCanvas canvas) {
        return canvas.host;
    }

    public final void startTimer() {
        // Stopping the old timer first keeps a single task repeating. The new task starts at once
        // and repeats with 70 ms between runs, and running is set here as well as in showNotify.
        if(timerTask != null) stopTimer();
        phase = 1;
        interval = 70;
        running = true;
        timerTask = new RepaintTask(this);
        timer = new Timer();
        timer.schedule(timerTask, 0,interval);
    }
    
    public final void stopTimer() {
        if(timer!=null) timer.cancel();
        // timerTask keeps its reference after cancel, so the next startTimer calls stopTimer
        // again; a second cancel has no effect.
        if(timerTask!=null) timerTask.cancel();
        running = false;
        timer = null;
    }

    public static int videoHeight = 0;
	public static int videoWidth = 0;
	public static int mappedKey = 0;
	public static int lastMappedKey = 0;
	
	public final int getHeight()
    {     
        return(super.getHeight());
	}
		
    /**
     * Returns 0 to 9 for KEY_NUM0 to KEY_NUM9, so KEY_NUM7 gives 7, and -1 for any other key.
     */
    public static int digitValue(int key)
    {
		if(key >= KeyMappingCanvas.KEY_NUM0 && key <= KeyMappingCanvas.KEY_NUM9)
			return(key - KeyMappingCanvas.KEY_NUM0);
						
		return(-1);
    }
  
	/**
	 * Entry d lists the characters on digit key d, the digit included, so a digitValue result can
	 * index it.
	 */
	public static String[] keypadLetters = 
	{
	    " +\n0",         // 0
        ".,-?!'@:;/\\()\"1{}_%",  // 1
		"abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",   // 2
		"def\u00e9\u00e8\u00ea\u00eb3", // 3
        "ghi\u00ee\u00ef\u00ed4",         // 4
        "jkl5",         // 5
        "mno\u00f4\u00f3\u00f6\u00f16",       // 6
        "pqrs\u00df7",     // 7
        "tuv\u00f9\u00fb\u00fa\u00fc8",       // 8
        "wxyz9"         // 9
    };
}
