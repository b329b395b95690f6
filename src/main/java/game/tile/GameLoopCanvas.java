package game.tile;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Main loop canvas: fixed-rate game loop, input handling, and shared state.
 * <p>
 * This class centralizes screen metadata (size/scale), the frame timer,
 * and a small input system. Subclasses implement the drawing hooks and
 * render methods.
 */
public abstract class GameLoopCanvas extends FullCanvas implements Runnable
{
	/** Milliseconds between frames (affects FPS). */
	public static int frameDelayMs = 80;
	/** Frames per second derived from the frame delay, plus one. */
	public static final byte sleepTicks = (byte)(1000 / frameDelayMs + 1);
	// execution
	protected volatile Thread loopThread;
	protected long lastFrameTime;

	// flags
	public static boolean repaintUnderPopup = true;
	public static boolean pauseOnHide = true;
	public static boolean resumeOnShow = true;
	public static boolean vibrationSupported = false;
	public static boolean swapSoftKeyActions = false;
	
	// screen metadata
	public static boolean swapSoftKeys = false;
	public static boolean ready = false;

	/** Current canvas width. */
	public static int screenWidth;
	/** Current canvas height. */
	public static int screenHeight;
	/** Center X (screenWidth >> 1). */
	public static int centerX;
	/** Center Y (screenHeight >> 1). */
	public static int centerY;

	public static byte screenSizeIndex;
	public static int scale;

	/**
	 * Key bitsets of the previous frame: keys pressed during it, keys
	 * released during it, and keys held at its start.
	 */
	private static long lastPressed, lastReleased, lastState;
	
	// on-going key states for current tick
	protected static long pressedMask, releasedMask, keyState;
	
	private static int timeoutMs = 500;
	
	private static long keyTimes[][];
	
	private byte keyMode;
	
	
	// ---------------------------------------------------------------
	// keys on keyboard
	// ---------------------------------------------------------------
	public static long keyM, keyR, keyT, keyY, keyF, keyG, keyH, keyV, keyB, keyN, keyU, keyJ;
	
	public static long gameUp, gameDown, gameLeft, gameRight, gameFire;
	
	public static long softLeftKey, softRightKey, backKey;
	
	public static long softLeftKeys, upCombo, downCombo, leftCombo, rightCombo, fireCombo, softRightKeys;
	
	
	private int keyActions[] = new int[64];
	private long keyMasks[] = new long[64];
	private boolean keyIsGameAction[] = new boolean[64];
	private int keyCount = 0;
	
	/**
	 * Creates a full-screen canvas and prepares initial metadata.
	 */
	public GameLoopCanvas()
	{
		setScreenSize(320, 240);
		initScale();
		initialize();
	}
	
	/**
	 * Full initialization: build input masks and set the key mode.
	 */
	private void initialize() {
		// key map initialization
		initKeyCodes();
		// keyTimes is sized by the events registered so far, so this must follow initKeyCodes.
		setKeyMode(KEY_MODE_NORMAL);
	}
	
	/**
	 * Lifecycle: MIDP calls this when the canvas becomes visible.
	 */
	protected void showNotify() {
		// With resumeOnShow set, the visibility callbacks drive onStart and onPause; otherwise
		// start and shutdown call them.
		if(resumeOnShow) onStart();
	}
	
	/**
	 * Lifecycle: MIDP calls this when the canvas becomes hidden.
	 */
	protected void hideNotify() {
		if(resumeOnShow) onPause();
	}

	/** Starts a new internal game thread, replacing the previous one. */
	public void start() {
		loopThread = null;
		// run exits once loopThread no longer refers to its own thread, so replacing the field
		// ends the old loop after its current pass.
		loopThread = new Thread(this);
		loopThread.start();

		if(!resumeOnShow) onStart();
	}
	
	public void stopThread() {
		// The thread notices this at its next loop check, which can be up to frameDelayMs later.
		loopThread = null;
	}
	
	/** Stops the game loop. */
	public void shutdown() {
		if(!resumeOnShow) onPause();
		this.loopThread = null;
	}
	
	/**
	 * Main loop:
	 * - if the canvas is shown call repaint()/serviceRepaints()
	 * - waits for the rest of the frame delay, or yields when the frame took longer
	 */
	public void run()
	{
		// store current thread to check if canvas is running
		Thread currentThread = Thread.currentThread();

		// main loop
		while (currentThread == loopThread)
		{
			try {
				long ticks = System.currentTimeMillis();
				if (isShown())
				{
					repaint();
					serviceRepaints();
				}

				// time spent painting this frame
				lastFrameTime = System.currentTimeMillis() - ticks;

				// The strict comparison keeps the wait argument positive, since wait(0) would
				// block until notified. A 30 ms paint with an 80 ms delay waits 50 ms.
				if (lastFrameTime < frameDelayMs)
				{
					synchronized (this)
					{
						wait(frameDelayMs - lastFrameTime);
					}
				}
				else
				{
					Thread.yield();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called by MIDP when the canvas needs to be painted. Rolls over the
	 * key state and calls {@link #render}.
	 */
	protected void paint(Graphics g)
	{	
		// Key state rolls over once per painted frame. Presses arriving between paints accumulate
		// in pressedMask and are read through lastPressed after the next paint. While the canvas
		// is hidden nothing rolls over.
		beginFrame();
		render(g);
		
	}

	// show methods and events
	protected void keyPressed(int k)
	{
		pressKey(k);
	}

	protected void keyReleased(int k)
	{
		releaseKey(k);
	}

	// methods to overwrite
	protected abstract void onStart();
	protected abstract void onPause();
	protected abstract void render(Graphics g);

	// constructors utils
	/**
	 * Stores width/height and computes center values.
	 */
	public static void setScreenSize(int x, int y)
	{
		screenWidth = x;
		screenHeight = y;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		
		// check screen size index
		screenSizeIndex = 0;
		for(int i = 0; i < screenSizes.length; i++) {
			if(x == screenSizes[i][0] && y == screenSizes[i][1]) {
				// Index 0 means no listed size matched, hence i+1; 320x240 gives 12.
				screenSizeIndex = (byte)(i+1);
				break;
			}
		}
	}
	
	private static final short[][] screenSizes = {
		{128, 128},
		{128, 149},
		{128, 160},
		
		{176, 204},
		{176, 205},
		{176, 206},
		{176, 208},

		{208, 208},
		{176, 220},
		
		{240, 304},
		{240, 320},
		{320, 240},
		{360, 360},
	};

	/**
	 * Sets a fixed scale (always 8 for this engine).
	 */
	static void initScale() {
		// fixed number
		scale = 8;
	}

	private static final byte KEY_MODE_NORMAL = 0;
	private static final byte KEY_MODE_MAPPING = 1;
	
	private void setKeyMode(byte mode) {
		keyTimes = new long[2][getKeyEventCount()];
		keyMode = mode;
	}

	private void beginFrame()
	{
		// copy states from previous frame
		lastState = keyState;
		lastPressed = pressedMask;
		lastReleased = releasedMask;
		
		// reset status
		pressedMask = 0;
		releasedMask = 0;
		
		if(keyMode == KEY_MODE_MAPPING) {
			// In this mode, softkeys are released just after
			// its corresponding key code is processed
			keyState &= ~softLeftKey;
			keyState &= ~softRightKey;
		}
	}

	// sets the keystate for the given key
	private void pressKey(int key)
	{	
		// take a copy to compare
		long st0 = keyState;
		// iterate over registered events
		int max = getKeyEventCount();
		for (int i = 0; i < max; i++)
		{
			int code = key;
			// Events registered through registerGameAction compare the game action of the code, not
			// the raw code.
			if (isGameActionEvent(i))
			{
				code = getGameAction(key);
			}
			// if match then set specific key event bit
			if (getKeyEventAction(i) == code) {
				long m = getKeyEventMask(i);
				keyState |= m;
				break;
			}
		}
		
		// These are the bits newly set by this press: st0 0100 and new state 0110 give 0010. A
		// repeated press of a held key gives 0, so it is neither reported nor timed again.
		long rst = (keyState ^ st0) & (~st0);
		// mark only current pressed
		pressedMask |= rst;
		if(rst != 0) {
			recordKeyTime(rst);
		}
	}
	
	private void releaseKey(int key)
	{
		// take a copy to compare
		long st0 = keyState;
		// iterate over registered events
		int max = getKeyEventCount();
		for (int i = 0; i < max; i++)
		{
			int code = key;
			if (isGameActionEvent(i))
			{
				code = getGameAction(key);
			}
			// if match then remove specific key event bit
			if (getKeyEventAction(i) == code) {
				long m = getKeyEventMask(i);
				keyState &= ~m;
				break;
			}
		}
		
		// These are the bits cleared by this release; releasing a key that was not held gives 0.
		long rst = (keyState ^ st0) & st0;
		// set keyState only for current released to avoid
		// set pressed state on NOT released keys
		releasedMask |= rst;
		
		if(keyMode == KEY_MODE_MAPPING) {
			// remove from keyState the released keys
			keyState &= ~releasedMask;
		}
	}
	
	private static void recordKeyTime(long rst) {
		int idx = Draw.bitIndex(rst);
		// keyTimes[0] keeps the previous press time and keyTimes[1] the latest for that event bit.
		keyTimes[0][idx] = keyTimes[1][idx];
		keyTimes[1][idx] = System.currentTimeMillis();
	}
	
	private long registerKeyCode(int k) {
		return addKeyEvent(k, false);
	}
	
	private long registerGameAction(int k) {
		return addKeyEvent(k, true);
	}
	
	/** @return true when the key was pressed during the last frame. */
	public static boolean wasPressed(long keyMask)
	{
		if ((lastPressed & keyMask) != 0)
			return true;
	
		return false;
	}
	
	/** @return true when the key was held at the start of the last frame. */
	public static boolean wasHeld(long keyMask)
	{
		if ((lastState & keyMask) != 0)
			return true;

		return false;
	}
	
	/** Clears all pending input for this frame. */
	public static void clearInput() {
		pressedMask = 0;
		// keyState is cleared too, so a key held across this call is not reported until it is
		// pressed again.
		keyState = 0;
		releasedMask = 0;
		
		lastPressed = 0;
		lastState = 0;
		lastReleased = 0;
	}
	
	/** Removes a key from the pressed masks. */
	public static void consumeKey(long keyMask) {
		// Both masks are cleared, so the key neither reports as pressed this frame nor rolls into
		// the next. keyState is kept, so wasHeld can still see it.
		pressedMask &= ~keyMask;
		lastPressed &= ~keyMask;
	}
	
	/** @return true when any key was pressed during the last frame. */
	public static boolean anyPressed() {
		return lastPressed != 0;
	}
	
	/** @return true when the given key is pressed or held. */
	public static boolean isActive(long keyMask)
	{
		return wasPressed(keyMask) || wasHeld(keyMask);
	}
	
	private long addKeyEvent(int key, boolean gameAction) {
		// The 40 events registered in initKeyCodes use bits 0 to 39. The arrays hold 64, and a
		// 65th registration throws ArrayIndexOutOfBoundsException.
		long m = 1L << keyCount;
		keyActions[keyCount] = key;
		keyMasks[keyCount] = m;
		keyIsGameAction[keyCount] = gameAction;
		keyCount++;
		return m;
	}
	
	private int getKeyEventCount() {
		return keyCount;
	}
	
	private int getKeyEventAction(int idx) {
		return keyActions[idx];
	}
	
	private long getKeyEventMask(int idx) {
		return keyMasks[idx];
	}
	
	private boolean isGameActionEvent(int idx) {
		return keyIsGameAction[idx];
	}
	
	/**
	 * Register key mappings and predefined combos.
	 */
	private void initKeyCodes()
	{
		final int VK_Q = 113;
		final int VK_W = 119;
		final int VK_E = 101;
		final int VK_R = 114;
		final int VK_T = 116;
		final int VK_Y = 121;
		final int VK_U = 117;
		final int VK_I = 105;
		final int VK_O = 111;
		final int VK_P = 112;
		final int VK_A = 97;
		final int VK_S = 115;
		final int VK_D = 100;
		final int VK_F = 102;
		final int VK_G = 103;
		final int VK_H = 104;
		final int VK_J = 106;
		final int VK_K = 107;
		final int VK_L = 108;
		final int VK_BACKSPACE = 8;
		final int VK_Z = 122;
		final int VK_X = 120;
		final int VK_C = 99;
		final int VK_V = 118;
		final int VK_B = 98;
		final int VK_N = 110;
		final int VK_M = 109;
		final int VK_COMMA = 44;
		final int VK_PERIOD = 46;
		final int VK_ENTER = 10;
		final int VK_YEN = -50;
		final int VK_SPACE = 32;
		final int VK_APOSTROPHE = 39;

		// qwerty keys
		registerKeyCode(VK_Q);
		registerKeyCode(VK_W);
		registerKeyCode(VK_E);
		
		// These locals shadow the static fields and are copied into them below.
		long keyR = registerKeyCode(VK_R);
		long keyT = registerKeyCode(VK_T);
		long keyY = registerKeyCode(VK_Y);
		long keyU = registerKeyCode(VK_U);
		
		registerKeyCode(VK_I);
		registerKeyCode(VK_O);
		registerKeyCode(VK_P);
		registerKeyCode(VK_A);
		registerKeyCode(VK_S);
		registerKeyCode(VK_D);
		
		long keyF = registerKeyCode(VK_F);
		long keyG = registerKeyCode(VK_G);
		long keyH = registerKeyCode(VK_H);
		long keyJ = registerKeyCode(VK_J);
		registerKeyCode(VK_K);
		registerKeyCode(VK_L);
		
		backKey = registerKeyCode(VK_BACKSPACE);
		registerKeyCode(VK_Z);
		registerKeyCode(VK_X);
		registerKeyCode(VK_C);
		long keyV = registerKeyCode(VK_V);
		long keyB = registerKeyCode(VK_B);
		long keyN = registerKeyCode(VK_N);
		long keyM = registerKeyCode(VK_M);
		
		registerKeyCode(VK_COMMA);
		registerKeyCode(VK_PERIOD);
		registerKeyCode(VK_ENTER);
		
		registerKeyCode(VK_YEN);
		registerKeyCode(VK_SPACE);
		registerKeyCode(VK_APOSTROPHE);

		// mappings
		GameLoopCanvas.keyR = keyR;
		GameLoopCanvas.keyM = keyM;
		GameLoopCanvas.keyU = keyU;
		GameLoopCanvas.keyJ = keyJ;

		GameLoopCanvas.keyT = keyT;
		GameLoopCanvas.keyY = keyY;

		GameLoopCanvas.keyF = keyF;
		GameLoopCanvas.keyG = keyG;
		GameLoopCanvas.keyH = keyH;

		GameLoopCanvas.keyV = keyV;
		GameLoopCanvas.keyB = keyB;
		GameLoopCanvas.keyN = keyN;
		
		
		// softkeys would change depending on the mobile device
		softLeftKey = registerKeyCode(-6);
		softRightKey = registerKeyCode(-7);

		// cursor keys
		gameUp = registerGameAction(UP);
		gameDown = registerGameAction(DOWN);
		gameLeft = registerGameAction(LEFT);
		gameRight = registerGameAction(RIGHT);
		gameFire = registerGameAction(FIRE);

		// Combos OR several masks so that isActive matches any of them, for example T or the up
		// action.
		upCombo = keyT | gameUp;
		downCombo = keyB | gameDown;
		leftCombo = keyF | gameLeft;
		rightCombo = keyH | gameRight;
		fireCombo = keyG | gameFire | softLeftKey;

		softRightKeys = softRightKey;
		
		
	}


}
