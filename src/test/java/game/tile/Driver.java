package game.tile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts game.GameMidlet in MicroEmulator without a window (as the README's start command does,
 * headless) and then drives the canvas itself: the game thread is stopped, each frame is one
 * paint into a 320x240 image, and keys go in through keyPressed/keyReleased with the codes the
 * host delivers.
 */
public class Driver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int KEY_R = 'r', KEY_T = 't', KEY_Y = 'y', KEY_F = 'f', KEY_H = 'h', KEY_B = 'b';

	public static GameLoopCanvas canvas;
	public static Image screen;

	/**
	 * Starts the MIDlet, once a test JVM, with the record stores in memory (or as the system
	 * property rms says: file).
	 */
	public static GameLoopCanvas boot() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
				"--rms", System.getProperty("rms", "memory"), "game.GameMidlet"});
		for (int i = 0; i < 100 && game.GameScreen.getInstance() == null; i++) {
			Thread.sleep(50);
		}
		canvas = game.GameScreen.getInstance();
		canvas.stopThread();
		Thread.sleep(300);
		screen = Image.createImage(320, 240);
		return canvas;
	}

	public static void frame() {
		Graphics g = screen.getGraphics();
		canvas.paint(g);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Presses and releases a key around one frame. */
	public static void press(int key) {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
		frame();
	}

	/** Holds a key down for n frames. */
	public static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frame();
	}

	/**
	 * Runs frames at the game loop's pace (some screens time themselves by the clock) until the
	 * screen state is the one given; false when it never comes.
	 */
	public static boolean until(int state, int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames; i++) {
			if (((game.GameScreen) canvas).getState() == state) {
				return true;
			}
			frame();
			Thread.sleep(GameLoopCanvas.frameDelayMs);
		}
		return ((game.GameScreen) canvas).getState() == state;
	}

	/** Boots if needed and waits for the main menu. */
	public static boolean toMainMenu() throws Exception {
		boot();
		return until(5, 150);
	}

	/** From the main menu, moves the arrow to a row and presses fire. */
	public static void pick(int row) throws Exception {
		toMainMenu();
		for (int i = 0; i < 8 && ((IndexRange) get(canvas, "mainMenu")).cursor != row; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu, starts a new game and plays until level 1-1 is revealed (play state 2). */
	public static game.GameController newGame() throws Exception {
		pick(0);
		return play();
	}

	/**
	 * Runs frames until the game screen (8) is in play (state 2) with no dialog open: fire every 20
	 * frames before that (a question, a level's key prompt), every 5 on a dialog page.
	 */
	public static game.GameController play() {
		game.GameController c = game.GameController.getGameController();
		for (int i = 0; i < 400 && (state() != 8 || c.getState() != 2 || c.isDialogActive()); i++) {
			frame();
			if (c.isDialogActive() ? i % 5 == 4 : i % 20 == 19) {
				press(FIRE);
			}
		}
		return c;
	}

	/** The colour (0xRRGGBB) of a pixel of the last frame. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A new game (leaving a level first), then level 1-1 loaded again at one of its entries, as
	 * doors and restarts load it: a shortcut past the start of the level.
	 */
	public static game.GameController newGameAt(int entry) throws Exception {
		boot();
		if (state() == 8) {
			game.GameController.getGameController().quitToMainMenu();
		}
		game.GameController c = newGame();
		game.SaveData at = game.SaveData.load();
		at.entry = (short) entry;
		c.setStartRecord(at);
		c.selectLevel(1, 1);
		for (int i = 0; i < 100 && c.getState() != 2; i++) {
			frame();
		}
		return c;
	}

	public static int state() {
		return ((game.GameScreen) canvas).getState();
	}

	/** Reads a field the game keeps private (static when o is a Class). */
	public static Object get(Object o, String name) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	public static void hide() {
		canvas.hideNotify();
	}

	public static void show() {
		canvas.showNotify();
	}
}
