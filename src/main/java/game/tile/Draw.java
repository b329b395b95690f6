package game.tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's utility class: resource packs, images, record stores, text, screen fills, clipping,
 * random numbers and small array helpers.
 * <p>
 * An instance is a resource pack: a resource folder such as "/r15", whose entries are the files
 * in it ("/r15/system.std").
 */
public class Draw {

	/**
	 * Font style (Font.STYLE_*) the screens use for their text.
	 */
	public static final int defaultFont = Font.STYLE_PLAIN;

	/**
	 * Height of the current font in pixels (set by setFont; GameScreen's constructor sets the
	 * default font first).
	 */
	public static int fontHeight;

	/**
	 * Width of one full-width (Chinese) character of the current font in pixels.
	 */
	public static int fontWidth;

	/**
	 * Whether the screens draw with the font chosen here; when off, getFont() returns null.
	 */
	private static boolean enabled;

	/**
	 * The current font; null until setFont.
	 */
	private static Font font;

	/**
	 * Colour of text drawn by drawText without colours.
	 */
	private static int textColor = 0xFFFFFF;

	/**
	 * Colour of the shadow under that text; a negative value draws no shadow.
	 */
	private static int shadowColor = -1;

	/**
	 * Clip saved by saveClip: x, y, width, height.
	 */
	private static int[] savedClip = new int[4];

	private static Random random = new Random();

	/**
	 * Folder of the pack, such as "/r0".
	 */
	private String path;

	private Draw(String path) {
		this.path = path;
	}

	// ------------------------------------------------------------------
	// Resource packs
	// ------------------------------------------------------------------

	/**
	 * Opens a resource pack.
	 * 
	 * @param path is the pack folder, such as "/r15".
	 * @param cache is passed as false by every caller; entries are always read afresh.
	 * @return the pack.
	 */
	public static Draw openPack(String path, boolean cache) {
		return new Draw(path);
	}

	/**
	 * Reads several entries in one go.
	 * 
	 * @param names are the entry names.
	 * @return the bytes of each entry, in the order of the names.
	 */
	public byte[][] readEntries(String[] names) {
		byte[][] data = new byte[names.length][];
		for (int i = 0; i < names.length; i++) {
			data[i] = readEntry(names[i]);
		}
		return data;
	}

	/**
	 * Reads one entry: the file path + "/" + name.
	 * 
	 * @param name is the entry name, such as "gameLogo.png".
	 * @return the bytes of the entry.
	 * @throws RuntimeException when the entry is missing or cannot be read.
	 */
	public byte[] readEntry(String name) {
		String file = path + "/" + name;
		InputStream in = getClass().getResourceAsStream(file);
		if (in == null) {
			throw new RuntimeException("missing entry " + file);
		}
		byte[] data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + file + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the bytes are already read
			}
		}
		return data;
	}

	// ------------------------------------------------------------------
	// Images
	// ------------------------------------------------------------------

	/**
	 * @param data are the bytes of an image file (PNG).
	 * @return the decoded image.
	 */
	public static Image createImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Draws a region of an image. The orientation codes 0 to 7 of Rect.transform are the
	 * Sprite.TRANS_* values: 0 none, 1 mirror y (MIRROR_ROT180), 2 mirror x (MIRROR),
	 * 3 both (ROT180), 4 swap axes (MIRROR_ROT270), 5 swap, mirror x (ROT90),
	 * 6 swap, mirror y (ROT270), 7 swap, mirror both (MIRROR_ROT90).
	 */
	public static void drawImagePart(Graphics g, Image image, int sx, int sy, int w, int h,
			int orientation, int x, int y, int anchor) {
		g.drawRegion(image, sx, sy, w, h, orientation, x, y, anchor);
	}

	/**
	 * Applies an orientation to a point: Rect.transform on a rectangle of size zero.
	 * 
	 * @param point holds x at 0 and y at 1; it is changed in place.
	 * @param orientation is the code 0 to 7; any other value leaves the point unchanged.
	 */
	public static void applyOrientation(int[] point, int orientation) {
		Rect r = new Rect(point[0], point[1], 0, 0);
		r.transform(orientation);
		point[0] = r.left;
		point[1] = r.top;
	}

	// ------------------------------------------------------------------
	// Record stores
	// ------------------------------------------------------------------

	/**
	 * Reads record 1 of the record store with the given name.
	 * 
	 * @return the bytes, or null when the store or the record does not exist.
	 */
	public static byte[] loadBytes(String name) throws RecordStoreException {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Writes the bytes as record 1 of the record store with the given name, creating the store
	 * when needed.
	 */
	public static void saveBytes(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	// ------------------------------------------------------------------
	// Fonts and text
	// ------------------------------------------------------------------

	/**
	 * Turns the font chosen here on or off for the screens (see getFont).
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Chooses the system font of medium size in the given style, and sets fontHeight and
	 * fontWidth from it.
	 * 
	 * @param style is a Font.STYLE_* value (0 plain, 1 bold, 2 italic).
	 */
	public static void setFont(int style) {
		font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		fontWidth = font.charWidth('\u4e2d');
	}

	/**
	 * @return the current font, or null while the font is not enabled.
	 */
	public static Font getFont() {
		return enabled ? font : null;
	}

	/**
	 * @return the font of style defaultFont, the one text is laid out with.
	 */
	public static Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, defaultFont, Font.SIZE_MEDIUM);
	}

	/**
	 * Sets the colour of text drawn by drawText without colours.
	 */
	public static void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * Sets the colour of the shadow under text drawn by drawText without colours; a negative
	 * value draws no shadow.
	 */
	public static void setShadowColor(int color) {
		shadowColor = color;
	}

	/**
	 * Draws text in the colours set by setTextColor and setShadowColor.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, textColor, shadowColor, anchor);
	}

	/**
	 * Draws text with a shadow one pixel right and one pixel down. The colours set by
	 * setTextColor and setShadowColor are not changed.
	 * 
	 * @param shadow is the shadow colour; a negative value draws no shadow.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int color, int shadow,
			int anchor) {
		if (enabled) {
			g.setFont(font);
		}
		if (shadow >= 0) {
			g.setColor(shadow);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * @param count is a positive number.
	 * @return the cells of its decimal digits in the digit strip (cell n shows n), units first:
	 * 125 gives {5, 2, 1}.
	 */
	public static int[] digitCells(int count) {
		int digits = 1;
		for (int n = count / 10; n > 0; n /= 10) {
			digits++;
		}
		int[] cells = new int[digits];
		for (int i = 0; i < digits; i++) {
			cells[i] = count % 10;
			count /= 10;
		}
		return cells;
	}

	// ------------------------------------------------------------------
	// Screen
	// ------------------------------------------------------------------

	/**
	 * Fills the whole screen with black.
	 */
	public static void clearScreen(Graphics g) {
		drawBackground(g, 0);
	}

	/**
	 * Fills the whole screen with a colour.
	 */
	public static void drawBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);
	}

	/**
	 * Keeps the current clip for restoreClip.
	 */
	public static void saveClip(Graphics g) {
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
	}

	/**
	 * Sets the clip to a rectangle.
	 */
	public static void setClip(Graphics g, Rect r) {
		g.setClip(r.left, r.top, r.width, r.height);
	}

	/**
	 * Puts back the clip kept by saveClip.
	 */
	public static void restoreClip(Graphics g) {
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	// ------------------------------------------------------------------
	// Numbers and arrays
	// ------------------------------------------------------------------

	/**
	 * @return a random number from min to max, both included.
	 */
	public static int random(int min, int max) {
		return min + randomInt(max - min + 1);
	}

	/**
	 * @return a random number from 0 to n - 1.
	 */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * @return the index of the lowest set bit of the mask (bit 0 gives 0), or -1 for 0.
	 */
	public static int bitIndex(long mask) {
		for (int i = 0; i < 64; i++) {
			if ((mask & (1L << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks the step of least reach for a move forward (positive).
	 * 
	 * @param steps are the candidate steps: the requested distance and the limits found for it.
	 * @return the smallest candidate.
	 */
	public static int forwardStep(int[] steps) {
		int step = steps[0];
		for (int i = 1; i < steps.length; i++) {
			if (steps[i] < step) {
				step = steps[i];
			}
		}
		return step;
	}

	/**
	 * Picks the step of least reach for a move backward (negative).
	 * 
	 * @param steps are the candidate steps: the requested distance and the limits found for it.
	 * @return the largest candidate.
	 */
	public static int backwardStep(int[] steps) {
		int step = steps[0];
		for (int i = 1; i < steps.length; i++) {
			if (steps[i] > step) {
				step = steps[i];
			}
		}
		return step;
	}

	/**
	 * Adds a short to the vector as a Short object.
	 */
	public static void addShort(Vector v, short value) {
		v.addElement(new Short(value));
	}

	public static void fill(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static void fill(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static void fillInts(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}
}
