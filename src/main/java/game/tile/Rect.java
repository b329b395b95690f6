package game.tile;

/**
 * Mutable axis-aligned rectangle.
 *
 * <p>Fields are public and mutated in place; callers must treat any Rect
 * passed between methods as non-owning.  Copying is done via
 * {@link #copyFrom(Rect)}.</p>
 */
public class Rect {

    public int left;
    public int top;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int left, int top, int width, int height) {
        set(left, top, width, height);
    }

    /** Copy constructor. */
    public Rect(Rect other) {
        this(other.left, other.top, other.width, other.height);
    }

    public void set(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void copyFrom(Rect other) {
        set(other.left, other.top, other.width, other.height);
    }

    public void translate(int dx, int dy) {
        left += dx;
        top += dy;
    }

    /** True if the two rectangles share any area (touching edges count). */
    public boolean intersects(Rect other) {
        // Zero-size rects still intersect when they touch the other, which edge-slice probes rely
        // on.
        return other.top + other.height >= top
            && other.top <= top + height
            && other.left + other.width >= left
            && other.left <= left + width;
    }

    /**
     * Writes {@code this ∩ other} into {@code out}.  If the two rects do not
     * overlap, the result has a negative width or height.
     */
    public void intersection(Rect other, Rect out) {
        // All inputs are read before out is written, so out may be this or other. Example: left 0
        // width 10 against left 10 width 5 gives width 0, which hasNegativeSize treats as overlap.
        int newLeft = Math.max(left, other.left);
        int newTop = Math.max(top, other.top);
        int newRight = Math.min(left + width, other.left + other.width);
        int newBottom = Math.min(top + height, other.top + other.height);
        out.set(newLeft, newTop, newRight - newLeft, newBottom - newTop);
    }

    /**
     * Geometric transform by orientation: mirrors about the origin, with the
     * axes swapped for modes 4 to 7.
     */
    public void transform(int orientation) {
        // Mirroring maps the whole span, not just left: left 2, width 3 covers 2..5 and becomes
        // left -5, covering -5..-2. Width and height trade places in modes 4 to 7.
        int newLeft;
        int newTop;
        int newWidth;
        int newHeight;
        switch (orientation) {
            case 0: // unchanged
                newLeft = left;
                newTop = top;
                newWidth = width;
                newHeight = height;
                break;
            case 1: // mirror y
                newLeft = left;
                newTop = -(top + height);
                newWidth = width;
                newHeight = height;
                break;
            case 2: // mirror x
                newLeft = -(left + width);
                newTop = top;
                newWidth = width;
                newHeight = height;
                break;
            case 3: // mirror x and y
                newLeft = -(left + width);
                newTop = -(top + height);
                newWidth = width;
                newHeight = height;
                break;
            case 4: // swap axes
                newLeft = top;
                newTop = left;
                newWidth = height;
                newHeight = width;
                break;
            case 5: // swap axes, mirror x
                newLeft = -(top + height);
                newTop = left;
                newWidth = height;
                newHeight = width;
                break;
            case 6: // swap axes, mirror y
                newLeft = top;
                newTop = -(left + width);
                newWidth = height;
                newHeight = width;
                break;
            case 7: // swap axes, mirror x and y
                newLeft = -(top + height);
                newTop = -(left + width);
                newWidth = height;
                newHeight = width;
                break;
            default: // unknown mode: left unchanged
                return;
        }
        set(newLeft, newTop, newWidth, newHeight);
    }

    /**
     * Zero width or height is not negative, so touching edges count as overlap.
     */
    public boolean hasNegativeSize() {
        return width < 0 || height < 0;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Rect that = (Rect) o;
        return left == that.left && top == that.top
            && width == that.width && height == that.height;
    }

    public int centerX() {
        // The shift rounds toward negative infinity: width 5 adds 2, width -5 adds -3.
        return left + (width >> 1);
    }

    public int centerY() {
        return top + (height >> 1);
    }

    /** Writes a zero-height slice along this rect's top edge to {@code out}. */
    public void topEdge(Rect out) {
        out.set(left, top, width, 0);
    }

    /** Writes a zero-height slice along this rect's bottom edge to {@code out}. */
    public void bottomEdge(Rect out) {
        out.set(left, top + height, width, 0);
    }

    /** Writes a zero-width slice along this rect's left edge to {@code out}. */
    public void leftEdge(Rect out) {
        out.set(left, top, 0, height);
    }

    /** Writes a zero-width slice along this rect's right edge to {@code out}. */
    public void rightEdge(Rect out) {
        out.set(left + width, top, 0, height);
    }

    /** Writes a zero-height slice one unit below this rect's bottom edge to {@code out}. */
    public void belowBottom(Rect out) {
        // The one-unit gap keeps the strip outside the rect itself, so a probe sees only what lies
        // beyond the bottom.
        out.set(left, top + height + 1, width, 0);
    }
}
