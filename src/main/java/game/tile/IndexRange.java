package game.tile;

/**
 * List selection model: a cursor over a number of entries and the window
 * of entries that are shown.
 * <p>
 * A plain range ({@link #create(int, int)}) holds the cursor and the
 * visible window {@link #start} to {@link #end} (both included). A list
 * panel ({@link #create(Rect, int, int, int)}) adds the layout of its rows
 * on screen and keeps its selection in {@link #scroller}.
 * <p>
 * Moving past either end wraps around to the other end; the window scrolls
 * just enough to keep the cursor in it.
 */
public class IndexRange {

	/** Index of the selected entry. */
	public int cursor;

	/** First entry of the visible window. */
	public int start;

	/** Last entry of the visible window (included). */
	public int end;

	/** Selection of a list panel; null for a plain range. */
	public IndexRange scroller;

	/** Horizontal centre of the panel's rows. */
	public int centerX;

	/** Y of the panel's first visible row. */
	public int top;

	/** Height of one row in pixels. */
	public int rowHeight;

	/** Pixels between two rows. */
	public int rowGap;

	private int count; // number of entries
	private int visible; // size of the window

	private IndexRange() {
	}

	/**
	 * Creates a range over a number of entries, showing a window of them.
	 *
	 * @param count   number of entries
	 * @param visible number of entries shown at once
	 * @return a range with the cursor on the first entry
	 */
	public static IndexRange create(int count, int visible) {
		IndexRange range = new IndexRange();
		range.count = count;
		range.visible = visible < count ? visible : count;
		range.reset();
		return range;
	}

	/**
	 * Creates a list panel laid out in a rectangle. Rows start at the top of
	 * the rectangle, centred on it; as many rows are shown as fit in its
	 * height (at least one).
	 *
	 * @param rect      area of the list
	 * @param count     number of entries
	 * @param rowHeight height of one row in pixels
	 * @param gap       pixels between two rows
	 * @return the panel; its selection is {@link #scroller}
	 */
	public static IndexRange create(Rect rect, int count, int rowHeight, int gap) {
		IndexRange panel = new IndexRange();
		panel.centerX = rect.centerX();
		panel.top = rect.top;
		panel.rowHeight = rowHeight;
		panel.rowGap = gap;
		// A 100 pixel rect with rows of 14 and gap 5 holds (100 + 5) / 19 = 5 rows.
		int rows = (rect.height + gap) / (rowHeight + gap);
		if (rows < 1) {
			rows = 1;
		}
		panel.scroller = create(count, rows);
		panel.count = count;
		panel.visible = panel.scroller.visible;
		panel.reset();
		return panel;
	}

	/**
	 * Puts the cursor on the first entry and the window at the top.
	 * A panel resets its scroller.
	 */
	public void reset() {
		if (scroller != null) {
			scroller.reset();
		}
		cursor = 0;
		start = 0;
		end = visible - 1;
	}

	/**
	 * Moves the cursor up by a number of entries. From the first entry it
	 * wraps to the last; a longer step stops at the first entry.
	 *
	 * @param step number of entries
	 */
	public void moveUp(int step) {
		if (count <= 0) {
			return;
		}
		if (cursor == 0) {
			cursor = count - 1;
		} else {
			cursor -= step;
			if (cursor < 0) {
				cursor = 0;
			}
		}
		scrollToCursor();
	}

	/**
	 * Moves the cursor down by a number of entries. From the last entry it
	 * wraps to the first; a longer step stops at the last entry.
	 *
	 * @param step number of entries
	 */
	public void moveDown(int step) {
		if (count <= 0) {
			return;
		}
		if (cursor == count - 1) {
			cursor = 0;
		} else {
			cursor += step;
			if (cursor > count - 1) {
				cursor = count - 1;
			}
		}
		scrollToCursor();
	}

	/**
	 * Shifts the window so that it holds the cursor.
	 */
	private void scrollToCursor() {
		// With 10 entries and 4 shown, a cursor moving down to 6 gives the window 3 to 6, and
		// wrapping back to 0 gives 0 to 3.
		if (cursor < start) {
			start = cursor;
		} else if (cursor > start + visible - 1) {
			start = cursor - visible + 1;
		}
		end = start + visible - 1;
	}

	/**
	 * Returns the y of the middle of the selected row of a panel, where the
	 * menu arrows are drawn.
	 *
	 * @return y of the selected row's centre line
	 */
	public int y() {
		IndexRange s = scroller != null ? scroller : this;
		return top + (s.cursor - s.start) * (rowHeight + rowGap) + rowHeight / 2;
	}
}
