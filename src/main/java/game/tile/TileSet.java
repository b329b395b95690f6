package game.tile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Maintains a grid of tiles together with their pixel positions on screen.
 * <p>
 * A tile set is defined by an image and a number of rows and columns. Each
 * tile has a width and height, cells can be separated by a gap, and a pixel
 * offset is added to every cell position.
 * <p>
 * The class computes and caches the on-screen position of each cell. The
 * cache is updated lazily after a size change, so repeated lookups do not
 * trigger unnecessary recalculation.
 */
public class TileSet {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------
    /// The image from which tiles are drawn
    private Image image;

    /// Cached top-left positions of each cell in pixels
    private int cellPositions[][];

    /// Number of cells per column (vertical count)
    public int rows;

    /// Number of cells per row (horizontal count)
    public int cols;

    /// Width of a single tile in pixels
    public int cellWidth;

    /// Height of a single tile in pixels
    public int cellHeight;

    /// Vertical gap between cells in pixels
    public int gapY;

    /// Horizontal gap between cells in pixels
    public int gapX;

    /// Horizontal offset applied to every cell position
    private int offsetX;

    /// Vertical offset applied to every cell position
    private int offsetY;

    /// Flag indicating that cell positions must be recalculated
    private boolean dirty = true;

    /**
     * Private constructor used by the factory methods.
     */
    private TileSet() {
    }

    /**
     * Creates a tile set from the cell size. The number of cells is computed
     * from the image dimensions.
     *
     * @param img    the image to draw tiles from
     * @param sizeX  width of each cell
     * @param sizeY  height of each cell
     * @return a configured tile set
     */
    public static TileSet ofCellSize(Image img, int sizeX, int sizeY) {
        TileSet tileSet = new TileSet();
        // The image must be set first because the apply methods read its width and height.
        tileSet.setImage(img);
        tileSet.applyCellSize(sizeX, sizeY);
        return tileSet;
    }

    /**
     * Creates a tile set from the number of rows and columns. Cell size is
     * computed from image dimensions.
     *
     * @param img   the image to draw tiles from
     * @param rows  number of vertical cells
     * @param cols  number of horizontal cells
     * @return a configured tile set
     */
    public static TileSet ofGridCount(Image img, int rows, int cols) {
        TileSet tileSet = new TileSet();
        tileSet.setImage(img);
        tileSet.applyGridCount(rows, cols);
        return tileSet;
    }

    /**
     * Assigns the source image for the set.
     */
    private void setImage(Image img) {
        this.image = img;
    }

    /**
     * Applies a specific cell size and derives grid dimensions from the
     * image size.
     */
    private void applyCellSize(int sizeX, int sizeY) {
        // Integer division drops leftover pixels: a 100-pixel-wide image with 16-pixel cells gives
        // 6 columns and leaves 4 pixels unused. A zero size throws ArithmeticException.
        int cols1 = image.getWidth() / sizeX;
        int rows1 = image.getHeight() / sizeY;
        setGridDimensions(rows1, cols1);
        setCellSize(sizeX, sizeY);
    }

    /**
     * Applies a grid size and derives cell dimensions from the image size.
     */
    private void applyGridCount(int rows, int cols) {
        // Same truncation the other way: 100 pixels over 3 columns gives 33-pixel cells. Zero rows
        // or cols throws ArithmeticException.
        int cellWidth = image.getWidth() / cols;
        int cellHeight = image.getHeight() / rows;
        setGridDimensions(rows, cols);
        setCellSize(cellWidth, cellHeight);
    }

    // ------------------------------------------------------------------
    // Image operations
    // ------------------------------------------------------------------
    /**
     * Draws the tile at the given index using the supplied transform and
     * anchor. The index is converted to a region and individual fields
     * are passed to {@link Draw#drawImagePart}.
     */
    public void drawCell(Graphics g, int index, int dir, int x, int y, int anchor) {
        Rect r = regionOf(index);
        Draw.drawImagePart(g, image, r.left, r.top, r.width, r.height, dir, x, y, anchor);
    }

    /**
     * Draws a sequence of tiles given their indexes, placed side by side
     * with optional horizontal spacing. The last index is drawn leftmost.
     */
    public void drawCellRow(Graphics g, int indexes[], int x, int y, int gap, int anchor) {
        int len = indexes.length;
        int w = cellWidth;
        int h = cellHeight;

        // Gaps sit only between cells: 3 cells of 16 pixels with gap 2 span 52 pixels.
        int width = w * len + gap * (len - 1);
        int height = h;

        // LEFT wins over HCENTER and RIGHT, and HCENTER over RIGHT. The shift turns the anchor
        // into the top-left corner because every cell is drawn TOP|LEFT.
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
        }

        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
        }

        // Walking backwards puts indexes[len-1] at the start x and indexes[0] rightmost.
        for (int i = len - 1; i >= 0; --i) {
            // Cells in a row are always drawn with transform 0.
            drawCell(g, indexes[i], 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
            x += w + gap;
        }
    }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------
    /**
     * Assigns the grid dimensions and allocates the position cache.
     */
    private void setGridDimensions(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // Callers follow this with setCellSize, which marks the freshly allocated all-zero cache
        // dirty so it is filled before the first lookup.
        cellPositions = new int[rows * cols][2];
    }

    /**
     * Sets the logical dimensions of a single tile in pixels and marks the
     * cache as dirty.
     */
    public void setCellSize(int w, int h) {
        this.cellWidth = w;
        this.cellHeight = h;
        dirty = true;
    }

    /**
     * Recomputes the cached top-left corners of all cells, including
     * spacing values.
     */
    private void computeCellPositions() {
        // Only setCellSize raises the dirty flag, so gap and offset values are read here at
        // recompute time, not when they are assigned. With cellWidth 16 and gapX 2, column 3
        // starts at 54 plus offsetX.
        int stepX = cellWidth + gapX;
        int stepY = cellHeight + gapY;
        int i = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                cellPositions[i][0] = stepX * c + offsetX;
                cellPositions[i][1] = stepY * r + offsetY;
                i++;
            }
        }
    }

    /**
     * Retrieves the cached position for a given cell. If the cache is dirty
     * it is refreshed first.
     */
    public int[] getCellPosition(int row, int col) {
        // Lazy initialization: positions are computed only when needed
        // and only if the size changed.
        if (dirty) {
            computeCellPositions();
            dirty = false;
        }
        // No range check: a column at or beyond cols spills into the next row, and an index past
        // rows*cols throws ArrayIndexOutOfBoundsException.
        int index = indexOf(row, col);
        // The cached array itself is returned, so writing into it changes the position seen by
        // every later lookup until the next recompute.
        return cellPositions[index];
    }

    /**
     * Returns a rectangle for the cell at the given position.
     */
    public Rect getCellRegion(int row, int col) {
        int[] p = getCellPosition(row, col);
        return new Rect(p[0], p[1], cellWidth, cellHeight);
    }

    /**
     * Returns a rectangle for the given linear index.
     */
    public Rect regionOf(int index) {
        int r = rowOf(index);
        int c = colOf(index);
        return getCellRegion(r, c);
    }

    /**
     * Computes the row for a linear index.
     */
    public int rowOf(int index) {
        // Row-major order, matching indexOf and the cache layout: with 6 columns, index 14 is row
        // 2, column 2. Zero cols throws ArithmeticException.
        return index / cols;
    }

    /**
     * Computes the column for a linear index.
     */
    public int colOf(int index) {
        return index % cols;
    }

    /**
     * Returns the linear index for a row and column.
     */
    public int indexOf(int row, int col) {
        return row * cols + col;
    }
}
