package game.tile;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a tile layer for a view of a fixed size.
 * <p>
 * The view is the layer's target: its x and y are the camera position in
 * map pixels, boundsX and boundsY the place of the view on the screen. The
 * cells under the view are worked out again when the camera moves or after
 * {@link #clear()}, and each call to {@link #render} draws them from the
 * layer's tile set, clipped to the view.
 * <p>
 * The tiles are drawn straight onto the screen rather than through an
 * offscreen image: a mutable MIDP image is opaque, and the back decor that
 * is painted before the tiles must show through the empty cells.
 */
public class LayerBuffer {

	private int width; // view width in pixels
	private int height; // view height in pixels
	private int tileWidth; // tile width in pixels
	private int tileHeight; // tile height in pixels

	// window of cells under the view, in map pixels, aligned to the tiles
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;

	// camera position the window was worked out for
	private int viewX;
	private int viewY;

	private boolean dirty = true;

	/**
	 * Creates a renderer for a view of the given size.
	 *
	 * @param width      view width in pixels
	 * @param height     view height in pixels
	 * @param tileWidth  tile width in pixels
	 * @param tileHeight tile height in pixels
	 */
	public LayerBuffer(int width, int height, int tileWidth, int tileHeight) {
		this.width = width;
		this.height = height;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/**
	 * Marks the window as stale, so the next render works it out again
	 * (after a new map or a jump of the camera).
	 */
	public void clear() {
		dirty = true;
	}

	/**
	 * Draws the tiles of the layer that lie under its view.
	 *
	 * @param g     graphics handle
	 * @param layer the layer to draw; its target is the view (the layer
	 *              itself when it has none)
	 */
	public void render(Graphics g, TileLayer layer) {
		if (layer.tileSet == null || layer.tiles == null) {
			return;
		}
		TileLayer view = layer.target != null ? layer.target : layer;
		if (dirty || view.x != viewX || view.y != viewY) {
			update(view.x, view.y);
		}

		// The view is the smaller of this buffer and the view rect.
		int w = view.width > 0 && view.width < width ? view.width : width;
		int h = view.height > 0 && view.height < height ? view.height : height;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(view.boundsX, view.boundsY, w, h);

		// A tile at map pixel p lands at p - view.x + boundsX on the screen.
		layer.drawTiles(g, areaX, areaY, areaWidth, areaHeight,
				areaX - viewX + view.boundsX, areaY - viewY + view.boundsY);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Works out the tile-aligned window of map pixels that covers the view
	 * at a camera position.
	 */
	private void update(int x, int y) {
		viewX = x;
		viewY = y;
		// Rounds down also left of the map: x -5 with 16-pixel tiles starts at -16.
		areaX = floorDiv(x, tileWidth) * tileWidth;
		areaY = floorDiv(y, tileHeight) * tileHeight;
		// Covers the view plus the partly shown cell on each side: x 20 and width 40 give 16 to 63.
		areaWidth = (floorDiv(x + width - 1, tileWidth) + 1) * tileWidth - areaX;
		areaHeight = (floorDiv(y + height - 1, tileHeight) + 1) * tileHeight - areaY;
		dirty = false;
	}

	private static int floorDiv(int a, int b) {
		int q = a / b;
		if (a % b != 0 && a < 0) {
			q--;
		}
		return q;
	}
}
