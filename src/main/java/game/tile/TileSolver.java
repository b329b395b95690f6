/*
 * Finds how far a rectangular body may move along one axis before it meets a tile cell whose
 * cellMask result is nonzero, or another solver's rect. Each solver keeps a local area, an
 * orientation and an offset, and getResult rebuilds the world rect from them only after a setter
 * has marked it dirty. sweepX and sweepY take that rect, reduce it to its leading edge, stretch it
 * by the delta, walk the covered cells nearest first and, on the first hit, measure the gap to the
 * tile's facing edge. All instances share static scratch rects, so each sweep or probe overwrites
 * the previous one's temporaries.
 */
package game.tile;

/**
 * Tile collision for a rectangular area that moves along one axis at a time.
 *
 * <p>The area is transformed by an orientation and shifted by an offset; the
 * resulting rect is cached until one of them changes.  Static scratch Rects are
 * shared by all instances.</p>
 */
public final class TileSolver {

    /**
     * Local rect before orientation and offset; result holds the world rect built from it.
     */
    private Rect area = new Rect();
    private Rect result = new Rect();
    private boolean dirty;

    private int offsetX;
    private int offsetY;
    private int orientation;

    /**
     * Marks dirty only when the value changes, so setting the same offset again keeps the cached
     * result.
     */
    public void setOffsetX(int offsetX) {
        if (this.offsetX != offsetX) {
            this.offsetX = offsetX;
            markDirty();
        }
    }

    public void setOffsetY(int offsetY) {
        if (this.offsetY != offsetY) {
            this.offsetY = offsetY;
            markDirty();
        }
    }

    public void setOffset(int x, int y) {
        setOffsetX(x);
        setOffsetY(y);
    }

    /**
     * Unlike the offset setters, this marks dirty even when the orientation is unchanged.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        markDirty();
    }

    public void setAreaBounds(int left, int top, int width, int height) {
        area.set(left, top, width, height);
        markDirty();
    }

    public void setArea(Rect area) {
        setAreaBounds(area.left, area.top, area.width, area.height);
    }

    private void markDirty() {
        this.dirty = true;
    }

    /**
     * Transform runs before translate, so the orientation acts about the area's own origin and the
     * offset then places it: area left 2 width 4 with orientation 2 becomes left -6, and offset
     * 100 moves it to 94.
     */
    private void rebuild() {
        result.copyFrom(area);
        result.transform(orientation);
        result.translate(offsetX, offsetY);
    }

    /**
     * Returns the cached rect itself, so a caller that mutates it changes the cache until a setter
     * forces a rebuild. Before any setter, area and result are both zero, which matches what
     * rebuild would produce.
     */
    public Rect getResult() {
        if (dirty) {
            rebuild();
            dirty = false;
        }
        return result;
    }

    /**
     * The byte casts select the first-axis sweepAxis overload: 3 sweeps the right edge against
     * tile left edges, 2 the left edge against tile right edges; a zero dx returns 0 without
     * scanning.
     */
    public int sweepX(TileLayer layer, int mask, int dx) {
        Rect r = getResult();
        if (dx > 0) {
            return sweepAxis(r, layer, mask, dx, (byte) 3);
        }
        if (dx < 0) {
            return sweepAxis(r, layer, mask, dx, (byte) 2);
        }
        return dx;
    }

    /**
     * Int literals select the second-axis overload: 7 sweeps the bottom edge against tile top
     * edges, 6 the top edge against tile bottom edges.
     */
    public int sweepY(TileLayer layer, int mask, int dy) {
        Rect r = getResult();
        if (dy > 0) {
            return sweepAxis(r, layer, mask, dy, 7);
        }
        if (dy < 0) {
            return sweepAxis(r, layer, mask, dy, 6);
        }
        return dy;
    }

    public int scanHit(TileLayer layer, int mask) {
        return scanRegion(getResult(), layer, mask);
    }

    public int scanBelow(TileLayer layer, int mask) {
        return scanBelow(getResult(), layer, mask);
    }

    /**
     * Compares whole rects rather than edges: moving top 0 height 10, stable top 14 and dy 8 sweep
     * down to 18, overlap at 14 and return 14 - 10 - 1 = 3.
     */
    public int sweepAgainst(TileSolver stable, int dy) {
        Rect movingR = getResult();
        Rect stableR = stable.getResult();

        return clearanceY(movingR, stableR, dy);
    }

    /**
     * True only when the other top edge sits exactly one unit below this bottom and the spans
     * overlap horizontally: a bottom at 19 probes y 20, so a top at 20 counts but 21 does not.
     */
    public boolean standsOn(TileSolver other) {
        getResult().belowBottom(scratch);
        other.getResult().topEdge(probe);

        return scratch.intersects(probe);
    }

    // ---- Static sweeps and scans ----------------------------------------

    /**
     * Sweeps the chosen edge of {@code r} along the first axis by {@code delta}
     * and returns how far it may move before touching a solid tile.
     */
    private static int sweepAxis(Rect r, TileLayer layer, int mask, int delta, byte dir) {
        // Reduces r to a zero-width edge in scratch; all later distances are measured from that
        // edge.
        applyDirection(r, dir, scratch);
        if (delta > 0) {
            // Cell ranges are inclusive at both ends, so the cell holding the far coordinate of
            // the span is tested too.
            sweepRect.set(scratch.left, scratch.top, scratch.width + delta, scratch.height);
            int col0 = layer.toCellX(sweepRect.left);
            int row0 = layer.toCellY(sweepRect.top);
            int col1 = layer.toCellX(sweepRect.left + sweepRect.width);
            int row1 = layer.toCellY(sweepRect.top + sweepRect.height);
            // Columns ascend for rightward motion, so the first masked cell found is the nearest
            // one.
            for (int col = col0; col <= col1; col++) {
                for (int row = row0; row <= row1; row++) {
                    if (layer.cellMask(col, row, mask) != 0) {
                        // clearanceX reuses sweepRect, which is harmless here because the cell
                        // bounds were already read from it.
                        layer.fillCellRect(col, row, tileRect);
                        facingEdge(tileRect, dir, stepRect);
                        return clearanceX(scratch, stepRect, delta);
                    }
                }
            }
        } else if (delta < 0) {
            sweepRect.set(scratch.left + delta, scratch.top, scratch.width - delta, scratch.height);
            int col0 = layer.toCellX(sweepRect.left);
            int row0 = layer.toCellY(sweepRect.top);
            int col1 = layer.toCellX(sweepRect.left + sweepRect.width);
            int row1 = layer.toCellY(sweepRect.top + sweepRect.height);
            // Leftward motion walks columns from col1 down so the nearest cell is hit first.
            for (int col = col1; col >= col0; col--) {
                for (int row = row0; row <= row1; row++) {
                    if (layer.cellMask(col, row, mask) != 0) {
                        layer.fillCellRect(col, row, tileRect);
                        facingEdge(tileRect, dir, stepRect);
                        return clearanceX(scratch, stepRect, delta);
                    }
                }
            }
        }
        // No masked cell lies in the span, so the whole delta is allowed.
        return delta;
    }

    /**
     * Sweeps the chosen edge of {@code r} along the second axis by {@code delta}
     * and returns how far it may move before touching a solid tile.
     */
    private static int sweepAxis(Rect r, TileLayer layer, int mask, int delta, int dir) {
        // Same scheme with axes swapped: rows form the outer loop, ascending for a downward delta.
        applyVerticalDirection(r, dir, scratch);
        if (delta > 0) {
            sweepRect.set(scratch.left, scratch.top, scratch.width, scratch.height + delta);
            int col0 = layer.toCellX(sweepRect.left);
            int row0 = layer.toCellY(sweepRect.top);
            int col1 = layer.toCellX(sweepRect.left + sweepRect.width);
            int row1 = layer.toCellY(sweepRect.top + sweepRect.height);
            for (int row = row0; row <= row1; row++) {
                for (int col = col0; col <= col1; col++) {
                    if (layer.cellMask(col, row, mask) != 0) {
                        layer.fillCellRect(col, row, tileRect);
                        facingEdge(tileRect, dir, stepRect);
                        return clearanceY(scratch, stepRect, delta);
                    }
                }
            }
        } else if (delta < 0) {
            sweepRect.set(scratch.left, scratch.top + delta, scratch.width, scratch.height - delta);
            int col0 = layer.toCellX(sweepRect.left);
            int row0 = layer.toCellY(sweepRect.top);
            int col1 = layer.toCellX(sweepRect.left + sweepRect.width);
            // Upward motion walks rows from the span's bottom upward so the nearest row is hit
            // first.
            for (int row = layer.toCellY(sweepRect.top + sweepRect.height); row >= row0; row--) {
                for (int col = col0; col <= col1; col++) {
                    if (layer.cellMask(col, row, mask) != 0) {
                        layer.fillCellRect(col, row, tileRect);
                        facingEdge(tileRect, dir, stepRect);
                        return clearanceY(scratch, stepRect, delta);
                    }
                }
            }
        }
        return delta;
    }

    /**
     * Tests column by column and returns the first nonzero cellMask result unchanged, so with
     * several hits the leftmost column, then topmost row, wins; no hit yields 0.
     */
    public static int scanRegion(Rect r, TileLayer layer, int mask) {
        int col0 = layer.toCellX(r.left);
        int row0 = layer.toCellY(r.top);
        int col1 = layer.toCellX(r.left + r.width);
        int row1 = layer.toCellY(r.top + r.height);
        for (int col = col0; col <= col1; col++) {
            for (int row = row0; row <= row1; row++) {
                int flags = layer.cellMask(col, row, mask);
                if (flags != 0) {
                    return flags;
                }
            }
        }
        return 0;
    }

    public static int scanBelow(Rect area, TileLayer layer, int mask) {
        // Probes the one-unit slice just below the area's bottom, written into the shared scratch
        // rect.
        area.belowBottom(scratch);
        return scanRegion(scratch, layer, mask);
    }

    /**
     * scratch holds the moving edge or probe slice, tileRect the hit cell, stepRect its facing
     * edge, sweepRect the swept span and hitRect the overlap in the clearance math.
     */
    private static Rect scratch;
    private static Rect probe;
    private static Rect sweepRect;
    private static Rect hitRect;
    private static Rect tileRect;
    private static Rect stepRect;

    public TileSolver() {
        // Only the first constructed instance allocates the shared rects; later instances reuse
        // them.
        if (scratch == null) {
            scratch = new Rect();
            probe = new Rect();
            sweepRect = new Rect();
            hitRect = new Rect();
            tileRect = new Rect();
            stepRect = new Rect();
        }
    }

    // ---- Edge selection and clearance helpers ---------------------------

    /** Picks the edge of a hit tile that faces a first-axis sweep. */
    private static void facingEdge(Rect w, byte dir, Rect dst) {
        // Rightward direction 3 faces the tile's left edge and leftward 2 its right edge; other
        // values fall back to the whole tile.
        switch (dir) {
            case 1:
            case 3:
                w.leftEdge(dst);
                break;
            case 2:
            case 4:
                w.rightEdge(dst);
                break;
            default:
                dst.copyFrom(w);
                break;
        }
    }

    /** Picks the edge of a hit tile that faces a second-axis sweep. */
    private static void facingEdge(Rect w, int dir, Rect dst) {
        switch (dir) {
            case 5:
            case 7:
                w.topEdge(dst);
                break;
            case 6:
            case 8:
                w.bottomEdge(dst);
                break;
            default:
                dst.copyFrom(w);
                break;
        }
    }

    /** Picks the leading edge of the moving rect for a first-axis sweep. */
    private static void applyDirection(Rect w, byte dir, Rect dst) {
        switch (dir) {
            case 1:
            case 2:
                w.leftEdge(dst);
                break;
            case 3:
            case 4:
                w.rightEdge(dst);
                break;
            default:
                dst.copyFrom(w);
                break;
        }
    }

    /** Picks the leading edge of the moving rect for a second-axis sweep. */
    private static void applyVerticalDirection(Rect w, int dir, Rect dst) {
        switch (dir) {
            case 5:
            case 6:
                w.topEdge(dst);
                break;
            case 7:
            case 8:
                w.bottomEdge(dst);
                break;
            default:
                dst.copyFrom(w);
                break;
        }
    }

    /**
     * Rightward example: edge at 16 width 0, tile left edge at 20, dist 8 sweeps 16 to 24,
     * overlaps at 20 and returns 20 - 16 - 1 = 3, stopping one unit before the tile; an empty
     * overlap returns dist unchanged.
     */
    private static int clearanceX(Rect entry, Rect collider, int dist) {
        if (dist > 0) {
            sweepRect.set(entry.left, entry.top, entry.width + dist, entry.height);
            collider.intersection(sweepRect, hitRect);
            if (!hitRect.hasNegativeSize()) {
                return hitRect.left - (entry.left + entry.width) - 1;
            }
        } else if (dist < 0) {
            // Leftward example: edge at 16, tile right edge at 12, dist -8 sweeps 8 to 16,
            // overlaps at 12 with width 0 and returns 12 + 0 - 16 + 1 = -3, ending at 13.
            sweepRect.set(entry.left + dist, entry.top, entry.width - dist, entry.height);
            collider.intersection(sweepRect, hitRect);
            if (!hitRect.hasNegativeSize()) {
                return hitRect.left + hitRect.width - entry.left + 1;
            }
        }
        return dist;
    }

    /**
     * Vertical twin of clearanceX: positive dist stops one unit above the collider's top, negative
     * one unit below its bottom.
     */
    private static int clearanceY(Rect entry, Rect collider, int dist) {
        if (dist > 0) {
            sweepRect.set(entry.left, entry.top, entry.width, entry.height + dist);
            collider.intersection(sweepRect, hitRect);
            if (!hitRect.hasNegativeSize()) {
                return hitRect.top - (entry.top + entry.height) - 1;
            }
        } else if (dist < 0) {
            sweepRect.set(entry.left, entry.top + dist, entry.width, entry.height - dist);
            collider.intersection(sweepRect, hitRect);
            if (!hitRect.hasNegativeSize()) {
                return hitRect.top + hitRect.height - entry.top + 1;
            }
        }
        return dist;
    }
}
