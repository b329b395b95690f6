package game.tile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite sheet read from a <code>.sprite</code> resource entry. It holds three lists:
 * <ul>
 * <li><b>modules</b>: regions of the sheet's image (x, y, width, height);</li>
 * <li><b>cells</b>: drawable frames, each a list of placed parts (module, x, y, flip), a list of
 * collision rects and a list of points;</li>
 * <li><b>sequences</b>: animations, each a list of cell indexes played one per tick.</li>
 * </ul>
 * All positions in a cell are relative to the sprite origin, the point the animator is drawn
 * at (an actor's x and y). A part's x and y are the top-left corner of the part as it is drawn,
 * that is after its flip: a module of 10x20 placed with flip 4 covers x..x+20, y..y+10.
 * A flip or orientation is one of the codes 0..7 of {@link Rect#transform(int)} (numerically the
 * Sprite.TRANS_* constants): 0 none, 1 mirror y, 2 mirror x, 3 both, 4 swap axes,
 * 5 swap and mirror x, 6 swap and mirror y, 7 swap and mirror both.
 *
 * <p>Byte layout, big-endian as written by DataOutputStream; every value is a signed short
 * unless marked byte:</p>
 * <pre>
 * moduleCount
 *   moduleCount times:  x, y, width, height          (region of the image, in pixels)
 * cellCount
 *   cellCount times:
 *     partCount
 *       partCount times:  module, x, y, flip(byte)    (module index, 0-based)
 *     rectCount
 *       rectCount times:  x, y, width, height        (collision rects)
 *     pointCount
 *       pointCount times: x, y                       (reference points)
 * sequenceCount
 *   sequenceCount times:
 *     frameCount
 *       frameCount times: cell                       (cell index, 0-based)
 * </pre>
 * A part is 7 bytes, a module and a rect 8 bytes, a point 4 bytes, a frame 2 bytes.
 */
public class AnimationData {

	/**
	 * Image regions: x, y, width, height for each module.
	 */
	private short[][] modules;

	/**
	 * Parts of each cell, four values per part: module, x, y, flip.
	 */
	private short[][] parts;

	/**
	 * Collision rects of each cell, four values per rect: x, y, width, height.
	 */
	private short[][] rects;

	/**
	 * Points of each cell, two values per point: x, y.
	 */
	private short[][] points;

	/**
	 * Cell indexes of each sequence, one per frame.
	 */
	private short[][] sequences;

	/**
	 * Reads a sheet in the layout described above.
	 * 
	 * @param data is the content of the .sprite entry.
	 */
	public AnimationData(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count = in.readShort();
			modules = new short[count][];
			for (int i = 0; i < count; i++) {
				modules[i] = readShorts(in, 4);
			}

			count = in.readShort();
			parts = new short[count][];
			rects = new short[count][];
			points = new short[count][];
			for (int c = 0; c < count; c++) {
				int n = in.readShort();
				short[] list = new short[n * 4];
				for (int p = 0; p < n; p++) {
					list[p * 4] = in.readShort();
					list[p * 4 + 1] = in.readShort();
					list[p * 4 + 2] = in.readShort();
					list[p * 4 + 3] = in.readByte();
				}
				parts[c] = list;
				rects[c] = readShorts(in, in.readShort() * 4);
				points[c] = readShorts(in, in.readShort() * 2);
			}

			count = in.readShort();
			sequences = new short[count][];
			for (int s = 0; s < count; s++) {
				sequences[s] = readShorts(in, in.readShort());
			}
			in.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("bad sprite data: " + e);
		}
	}

	private static short[] readShorts(DataInputStream in, int count) throws IOException {
		short[] list = new short[count];
		for (int i = 0; i < count; i++) {
			list[i] = in.readShort();
		}
		return list;
	}

	/**
	 * @return a new array with one slot per sequence, all 0 (the orientation of each sequence).
	 */
	public int[] createOrientations() {
		return new int[sequences.length];
	}

	/**
	 * @param sequence is the sequence index.
	 * @param frame is the frame index inside the sequence.
	 * @return the cell shown at that frame.
	 */
	public int getCell(int sequence, int frame) {
		return sequences[sequence][frame];
	}

	/**
	 * @return the number of frames of the sequence.
	 */
	public int getFrameCount(int sequence) {
		return sequences[sequence].length;
	}

	/**
	 * @return a new array {x, y} holding point <code>index</code> of the cell, unoriented.
	 */
	public int[] getPoint(int cell, int index) {
		short[] list = points[cell];
		return new int[] {list[index * 2], list[index * 2 + 1]};
	}

	/**
	 * Returns a new Rect (the caller may change it) holding collision rect <code>index</code> of
	 * the cell, unoriented. A cell with no rect of that index gives its bounds
	 * ({@link #getBounds(int)}).
	 */
	public Rect getRect(int cell, int index) {
		short[] list = rects[cell];
		if (index * 4 >= list.length) {
			return getBounds(cell);
		}
		return new Rect(list[index * 4], list[index * 4 + 1], list[index * 4 + 2], list[index * 4 + 3]);
	}

	/**
	 * Returns a new Rect holding the bounds of the cell as drawn with orientation 0: the smallest
	 * rect covering all its placed parts. A cell without parts gives an empty rect at the origin.
	 */
	public Rect getBounds(int cell) {
		int n = getPartCount(cell);
		if (n == 0) {
			return new Rect(0, 0, 0, 0);
		}
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int p = 0; p < n; p++) {
			int module = getPartModule(cell, p);
			int x = getPartX(cell, p);
			int y = getPartY(cell, p);
			int w = getModuleWidth(module);
			int h = getModuleHeight(module);
			// Flips 4 to 7 swap the axes, so the drawn part trades width and height.
			if (getPartFlip(cell, p) >= 4) {
				int t = w;
				w = h;
				h = t;
			}
			left = Math.min(left, x);
			top = Math.min(top, y);
			right = Math.max(right, x + w);
			bottom = Math.max(bottom, y + h);
		}
		return new Rect(left, top, right - left, bottom - top);
	}

	/**
	 * @return the number of parts drawn for the cell.
	 */
	public int getPartCount(int cell) {
		return parts[cell].length / 4;
	}

	/**
	 * @return the module index of part <code>part</code> of the cell.
	 */
	public int getPartModule(int cell, int part) {
		return parts[cell][part * 4];
	}

	/**
	 * @return the left of the drawn part, relative to the sprite origin.
	 */
	public int getPartX(int cell, int part) {
		return parts[cell][part * 4 + 1];
	}

	/**
	 * @return the top of the drawn part, relative to the sprite origin.
	 */
	public int getPartY(int cell, int part) {
		return parts[cell][part * 4 + 2];
	}

	/**
	 * @return the flip (orientation code 0..7) the part is drawn with.
	 */
	public int getPartFlip(int cell, int part) {
		return parts[cell][part * 4 + 3];
	}

	/**
	 * @return the x of the module's region in the image.
	 */
	public int getSourceX(int module) {
		return modules[module][0];
	}

	/**
	 * @return the y of the module's region in the image.
	 */
	public int getSourceY(int module) {
		return modules[module][1];
	}

	/**
	 * @return the width of the module's region in the image.
	 */
	public int getModuleWidth(int module) {
		return modules[module][2];
	}

	/**
	 * @return the height of the module's region in the image.
	 */
	public int getModuleHeight(int module) {
		return modules[module][3];
	}
}
