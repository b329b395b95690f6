package game.tile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Tile layer class.
 * <p>
 * It stores basic metadata (sizes, camera rectangle, target object)
 * and it provides drawing and map queries.
 */
public class TileLayer {
	protected int mapWidth; // width of the map in tiles
	protected int mapHeight; // height of the map in tiles
	protected int mapPixelWidth; // layer width in pixels
	protected int mapPixelHeight; // layer height in pixels

	//used internally to calc bounds of the layer/camera
	protected int minX;
	protected int maxX;
	protected int minY;
	protected int maxY;
	

	
	// object movement will be limited by the map boundaries
	public TileLayer target; // object to follow
	
	protected int tileWidth; // tile width in pixels
	protected int tileHeight; // tile height in pixels
	protected TileSet tileSet; // tileset
	protected short tiles[][]; // the map as linked tile ids
	private LayerBuffer renderer;
	
	public int x;
	public int y;
	public int width;
	public int height;
	
	public int boundsX;
	public int boundsY;
	
	/**
	 * Small history buffers used for simple camera smoothing.
	 * <p>
	 * A new position is pushed into the array, the oldest one drops out,
	 * and the average of the stored values becomes the new position.
	 */
	private int[] historyX = new int[8];
	private int[] historyY = new int[8];
	
	/**
	 * Creates an empty layer with a specified tile size.
	 *
	 * @param tileWidth  width of a single tile (in pixels)
	 * @param tileHeight height of a single tile (in pixels)
	 */
	public TileLayer(int tileWidth, int tileHeight) {
		// custom tile size
		this.setTileSize(tileWidth, tileHeight);
	}

	/**
	 * Returns the flag bit that corresponds to the tile type at the given
	 * cell, provided that bit is present in the requested mask.
	 *
	 * @param x    tile X coordinate
	 * @param y    tile Y coordinate
	 * @param mask the flag bits to test
	 * @return the matching flag bit, or 0 when none matches
	 */
	public int cellMask(int x, int y, int mask) {
		int t1 = this.getTileType(x, y);
		// The tile type picks a single flag bit. Types 0 to 5 map to 1, 2, 4, 8, 16 and 32, type 6
		// to 128 and type 7 to 64. Other types and unmatched masks give 0. Out-of-bounds cells
		// read as type 0, so mask bit 1 also matches outside the map.
		if ((mask & 1) != 0 && t1 == 0) {
			return 1;
		}
		if ((mask & 2) != 0 && t1 == 1) {
			return 2;
		}
		if ((mask & 4) != 0 && t1 == 2) {
			return 4;
		}
		if ((mask & 0x10) != 0 && t1 == 4) {
			return 16;
		}
		if ((mask & 0x20) != 0 && t1 == 5) {
			return 32;
		}
		if ((mask & 8) != 0 && t1 == 3) {
			return 8;
		}
		if ((mask & 0x40) != 0 && t1 == 7) {
			return 64;
		}
		if ((mask & 0x80) != 0 && t1 == 6) {
			return 128;
		}
		return 0;
	}

	/**
	 * Draws the map tiles.
	 * <p>
	 * This method draws all tiles of the layer that are in the (camera)
	 * rectangle area.
	 *
	 * @param g      graphics handle to the LCDUI Canvas
	 * @param x      bounding box x-coordinate
	 * @param y      bounding box y-coordinate
	 * @param w      bounding box width
	 * @param h      bounding box height
	 * @param drawX  real x-coordinate on the canvas where the map will be drawn
	 * @param drawY  real y-coordinate on the canvas where the map will be drawn
	 */
	protected void drawTiles(Graphics g, int x, int y, int w, int h, int drawX, int drawY) {
		// Division truncates toward zero, so pixels -1 to -15 of a 16-pixel tile land in cell 0,
		// not -1. The clamps below keep the range inside the map. The end cell uses the last
		// covered pixel: x 20 and w 40 with 16-pixel tiles give cells 1 to 3.
		int firstCol = toCellX(x);
		int firstRow = toCellY(y);

		int lastCol = toCellX((x) + w - 1);
		int lastRow = toCellY((y) + h - 1);

		if (firstCol < 0)
			firstCol = 0;
		if (firstRow < 0)
			firstRow = 0;
		if (lastCol > mapWidth - 1)
			lastCol = mapWidth - 1;
		if (lastRow > mapHeight - 1)
			lastRow = mapHeight - 1;

		// These offsets turn map pixels into canvas pixels: a tile at map pixel 32 with x 20 and
		// drawX 8 is drawn at 20.
		int offsetY = (-(y)) + drawY;
		int offsetX = (-(x)) + drawX;

		for (int row = firstRow; row <= lastRow; ++row) {
			int py = toPixelY(row);
			py += offsetY;
			for (int col = firstCol; col <= lastCol; ++col) {
				int px = toPixelX(col);
				px += offsetX;

				drawTile(g, col, row, px, py);
			}
		}
	}

	/**
	 * Sets the number of tiles in the map.
	 *
	 * @param tilesX number of tiles along the X axis
	 * @param tilesY number of tiles along the Y axis
	 */
	public void setMapSize(int tilesX, int tilesY) {
		this.mapWidth = tilesX;
		this.mapHeight = tilesY;
	}

	/**
	 * Sets the pixel size of the layer and resets the limits to it.
	 *
	 * @param widthPx  width in pixels
	 * @param heightPx height in pixels
	 */
	protected void setMapPixelSize(int widthPx, int heightPx) {
		this.mapPixelWidth = widthPx;
		this.mapPixelHeight = heightPx;
		resetLimits();
	}

	/**
	 * Gets layer height in pixels.
	 */
	public int getMapPixelHeight() {
		return mapPixelHeight;
	}

	/**
	 * Sets the scroll limits for the layer (usually for a camera).
	 *
	 * @param minX map x limit (left side)
	 * @param minY map y limit (top side)
	 * @param maxX map x limit (right side)
	 * @param maxY map y limit (down side)
	 */
	public void setLimits(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	/**
	 * Resets the limits to the layer pixel size.
	 */
	public void resetLimits() {
		setLimits(0, 0, mapPixelWidth, mapPixelHeight);
	}

	/** @return current left limit. */
	public int getMinX() {
		return minX;
	}

	/** @return current right limit. */
	public int getMaxX() {
		return maxX;
	}

	// ensures object positions are in the correct boundaries
	/**
	 * Ensures the target is fully inside the level boundaries.
	 */
	public void updateView() {
		clampX();
		clampY();
	}

	/**
	 * Limits the horizontal camera movement.
	 */
	public void clampX() {
		if (!canScrollX()) {
			return;
		}
		int cameraX = this.target.x;
		int objWidth = this.target.width;

		// out of boundaries?
		if (cameraX < minX) {
			cameraX = minX;
		} else if (objWidth <= maxX && cameraX + objWidth > maxX) {
			cameraX = maxX - objWidth;
		}

		this.target.setX(cameraX);
	}

	/** @return true when the target width fits within the horizontal limits. */
	public boolean canScrollX() {
		// When the target is wider than the limit span, clampX leaves its X untouched.
		if (this.target.width > maxX - minX) {
			return false;
		}
		return true;
	}

	/**
	 * Limits the vertical camera movement.
	 */
	public void clampY() {
		// Unlike clampX there is no span check here; a target taller than maxY is only pushed down
		// to minY.
		int cameraY = this.target.y;
		int objHeight = this.target.height;

		// out of boundaries?
		if (cameraY < minY) {
			cameraY = minY;
		} else if (objHeight <= maxY && cameraY + objHeight > maxY) {
			cameraY = maxY - objHeight;
		}
		this.target.setY(cameraY);
	}

	/**
	 * Sets the pixel size of a single tile.
	 *
	 * @param tilesX tile width in pixels
	 * @param tilesY tile height in pixels
	 */
	public void setTileSize(int tilesX, int tilesY) {
		// custom tile size
		this.tileWidth = tilesX;
		this.tileHeight = tilesY;
	}

	/** @return tile width in pixels. */
	public int getTileWidth() {
		return this.tileWidth;
	}

	/** @return tile height in pixels. */
	public int getTileHeight() {
		return this.tileHeight;
	}

	/**
	 * Fills a rect with area of the tile, given tile cell coords.
	 *
	 * @param tx column tile number
	 * @param ty row tile number
	 * @param cellRect empty rectangle that will contain the tile area
	 */
	// use empty rectangle where store coords
	public void fillCellRect(int tx, int ty, Rect cellRect) {
		// get position of specific tile in the given map
		cellRect.set(toPixelX(tx), toPixelY(ty), tileWidth - 1, tileHeight - 1);
	}

	// --------------------------------------------
	// conversion methods from data tiles position
	// to pixel screen position
	// --------------------------------------------
	/** Converts a tile X index into a pixel X coordinate. */
	public final int toPixelX(int tX) {
		return tX * tileWidth;
	}

	/** Converts a tile Y index into a pixel Y coordinate. */
	public final int toPixelY(int tY) {
		return tY * tileHeight;
	}

	/** Converts a pixel X coordinate into a tile X index. */
	public final int toCellX(int pX) {
		// A tile size of 0 throws ArithmeticException.
		return pX / tileWidth;
	}

	/** Converts a pixel Y coordinate into a tile Y index. */
	public final int toCellY(int pY) {
		return pY / tileHeight;
	}

	/** Integer multiply helper. */
	public static int product(int a, int b) {
		return (a) * (b);
	}

	/** Integer multiply helper. */
	public static int multiply(int a, int b) {
		return (a) * (b);
	}

	// create a new background associated with it the given tileset and its data
	// tiles
	/**
	 * Attach a tileset and tile ids to this layer.
	 *
	 * @param tileSet tile set
	 * @param tiles tile ids as 2D array
	 */
	public void setTileSet(TileSet tileSet, short tiles[][]) {
		// define the tile set
		this.tileSet = tileSet;

		// define the layer tiles
		this.tiles = tiles;

		// defines dimensions for the map
		int w = this.tiles.length;
		// The first array index is X: tiles.length is the map width and tiles[0].length its
		// height. An empty outer array throws here.
		int h = this.tiles[0].length;
		this.setMapSize(w, h);

		// set initial view size as bounds area
		this.setMapPixelSize(w * tileWidth, h * tileHeight);
	}

	/**
	 * Releases references held by the layer.
	 */
	public void release() {
		this.tileSet = null;
		this.tiles = null;
		this.renderer = null;
	}

	/**
	 * Low-level tile drawing helper.
	 * <p>
	 * The tile id is stored in the array with the following layout:
	 * - upper bits (from bit 8): tile index plus one (0 means empty)
	 * - bits 5..7: orientation (0..7)
	 * - bits 0..4: tile type
	 *
	 * @param g   graphics handle
	 * @param tx  tile X
	 * @param ty  tile Y
	 * @param px  destination pixel X
	 * @param py  destination pixel Y
	 */
	protected void drawTile(Graphics g, int tx, int ty, int px, int py) {
		if (!inBounds(tx, ty)) {
			return;
		}

		// Tile data: bits from 8 up = index, bits 5..7 = orientation
		short data = tiles[tx][ty];
		// data is sign-extended to int before the unsigned shift, so this layout decodes only
		// while the stored short is non-negative. For example 0x0325 gives stored index 3 (cell
		// 2), orientation 1 and type 5.
		int index = data >>> 8;

		if (index == 0) {
			return;
		}

		// Stored indexes are one-based so that 0 can mean an empty cell.
		index--;

		// take only orientation bits
		int orientation = (data >>> 5) & 7;
		tileSet.drawCell(g, index, orientation, px, py, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Gets the logical tile type at a given tile coordinate.
	 * Bound-safe: returns 0 when out of range.
	 */
	public int getTileType(int tx, int ty) {
		if (inBounds(tx, ty)) {
			// the low 5 bits hold the tile type
			return tiles[tx][ty] & 0x1f;
		}
		return 0;
	}

	private boolean inBounds(int tx, int ty) {
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
			return false;
		}
		return true;
	}

	// ----------------------------------------------
	// read tile layers from a map data structure
	// ----------------------------------------------
	/** Reads a 3D array of tile ids from a serialized byte array. */
	public static short[][][] readLayers(byte data[]) {
		// On any read failure the stack trace is printed and whatever was built is returned. That
		// is null if the header failed, otherwise an array whose unread cells stay 0.
		short[][][] result = null;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// skip map name
			dis.readUTF();
			// read map dimensions
			int mapWidth = dis.readInt();
			int mapHeight = dis.readInt();
			// read number of layers
			int layers = dis.readInt();
			// read all the map layers information
			result = new short[layers][mapWidth][mapHeight];
			for (int i = 0; i < layers; ++i) {
				// The stream stores column by column: all heights of x=0, then all of x=1, and so
				// on.
				for (int tx = 0; tx < mapWidth; tx++) {
					for (int ty = 0; ty < mapHeight; ty++) {
						result[i][tx][ty] = dis.readShort();
					}
				}
			}
			// close everything
			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers a custom renderer that takes over updating and rendering.
	 */
	public void setRenderer(LayerBuffer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Signals that a layer update occurred.
	 */
	public void invalidate() {
		if(this.renderer != null) this.renderer.clear();
	}
	
	/**
	 * Renders the layer using either the renderer (custom rendering) or
	 * the default tile-based drawing.
	 */
	public void renderLayer(Graphics g) {
		if(this.renderer != null) this.renderer.render(g, this);
		// or redraw map / layers
		else drawTiles(g, target.x, target.y, target.width, target.height, target.boundsX, target.boundsY);
	}
	
	/** Helper: creates a layer with the default tile size (16x16). */
	public static TileLayer createDefault() {
		return new TileLayer(16, 16);
	}

	public Rect getRect() {
		return new Rect(x, y, width, height);
	}

	public void setRect(int x, int y, int width, int height) {
		// Only the screen origin is set here. x and y keep the camera position, and width and
		// height are shared by getRect and getBoundsRect.
		this.boundsX = x;
		this.boundsY = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect getBoundsRect() {
		return new Rect(boundsX, boundsY, width, height);
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int toScreenX(int x) {
		// Map pixel 100 with camera x 40 and boundsX 8 lands at screen 68.
		return x - this.x + this.boundsX;
	}

	public int toScreenY(int y) {
		return y - this.y + this.boundsY;
	}
	
	public void smoothY(int targetY) {
		setY(pushAndAverage(historyY, targetY));
	}
	
	/**
	 * Pushes a new sample into the given history array and returns the new average.
	 * This is a very small moving average used to avoid camera jitter.
	 */
	private int pushAndAverage(int[] buffer, int newY) {
		// This shifts left, stores the newest sample last and returns the truncated mean of all 8.
		// From an all-zero history, a target of 80 yields 10, so without setPosition the camera
		// eases in from 0.
		int len = buffer.length;
        for (int i = 1; i < len; i++) {
            buffer[i - 1] = buffer[i];
        }
        buffer[len - 1] = newY;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += buffer[i];
        }
        return sum / len;
    }

	/**
	 * Sets the camera position directly and resets the smoothing history.
	 */
	public void setPosition(int targetX, int targetY) {
		setX(targetX);
	    setY(targetY);

	    // Filling the history with the new position stops the next smoothY from averaging toward
	    // old positions.
	    for (int i = 0; i < historyX.length; i++) {
        	historyX[i] = targetX;
        }
	    for (int i = 0; i < historyY.length; i++) {
        	historyY[i] = targetY;
        }
	}
}
