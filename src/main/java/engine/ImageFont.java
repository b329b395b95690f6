package engine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.tile.Rect;

/**
 * Text laid out with a system font, in four roles.
 * 
 * <p>A palette (createPalette) maps colour codes to colours. In a text a code
 * is a backslash followed by the code, as in "\y1"; it sets the colour of
 * everything after it, across line breaks, until the next code.
 * 
 * <p>A factory (create) wraps a string to a width and splits a wrapped text
 * into pages of a height. Both return texts: lines with their widths, a size
 * and a count of visible characters.
 * 
 * <p>A renderer (createRenderer) paints a text in its colours, revealing it a
 * few characters per paint like a typewriter until finished.
 * 
 * <p>A scroller (createScroller) moves a text up and down inside a viewport,
 * within the range that keeps the text in view.
 */
public class ImageFont {

	/**
	 * Style: a shadow one pixel to the lower right.
	 */
	public static final int STYLE_SHADOW = 0;

	/**
	 * Characters a renderer reveals per paint.
	 */
	public static final int REVEAL_STEP = 2;

	/**
	 * The character that starts a colour code.
	 */
	private static final char CODE_MARK = '\\';

	// Palette

	/**
	 * The colour codes, without the backslash.
	 */
	private String[] codes;

	/**
	 * The colour of each code.
	 */
	private int[] colors;

	// Factory and text

	/**
	 * The font text is measured and drawn with.
	 */
	private Font font;

	/**
	 * Pixels between two lines.
	 */
	private int lineGap;

	/**
	 * The palette the codes of a text are looked up in.
	 */
	private ImageFont palette;

	/**
	 * The lines of a text, colour codes kept; each line starts with the code in
	 * force at its start.
	 */
	private String[] lines;

	/**
	 * The width of each line in pixels.
	 */
	private int[] lineWidths;

	/**
	 * The number of visible characters of a text.
	 */
	private int charCount;

	// Renderer

	/**
	 * The text a renderer paints.
	 */
	private ImageFont text;

	/**
	 * The colour of text before any code.
	 */
	private int color = 0xFFFFFF;

	/**
	 * The colour of the shadow; negative for none.
	 */
	private int shadowColor = -1;

	/**
	 * The number of characters revealed so far.
	 */
	private int shown;

	// Scroller

	/**
	 * The text a scroller moves.
	 */
	private ImageFont content;

	/**
	 * The area the text is shown in.
	 */
	private Rect viewport = new Rect();

	/**
	 * The text's top, relative to the viewport's top.
	 */
	private int offset;

	private ImageFont() {
	}

	/**
	 * Creates a palette.
	 * 
	 * @param codes are the colour codes, without the backslash.
	 * @param colors is the colour of each code.
	 * @param styles is the style of each code: STYLE_SHADOW for all, as for
	 *            text before any code.
	 * @return the palette.
	 */
	public static ImageFont createPalette(String[] codes, int[] colors, byte[] styles) {
		ImageFont palette = new ImageFont();
		palette.codes = codes;
		palette.colors = colors;
		return palette;
	}

	/**
	 * Creates a text factory.
	 * 
	 * @param font is the font to measure and draw with.
	 * @param charGap is the number of pixels between two characters: 0, the
	 *            font's own spacing.
	 * @param lineGap is the number of pixels between two lines.
	 * @return the factory.
	 */
	public static ImageFont create(Font font, int charGap, int lineGap) {
		ImageFont factory = new ImageFont();
		factory.font = font;
		factory.lineGap = lineGap;
		return factory;
	}

	/**
	 * @return a renderer with white text and no shadow, showing nothing.
	 */
	public static ImageFont createRenderer() {
		return new ImageFont();
	}

	/**
	 * @return a scroller with no text and an empty viewport.
	 */
	public static ImageFont createScroller() {
		return new ImageFont();
	}

	/**
	 * Sets the palette the codes of the texts of this factory are looked up in.
	 * 
	 * @param palette is a palette from createPalette.
	 */
	public void setPalette(ImageFont palette) {
		this.palette = palette;
	}

	/**
	 * Finds the code of this palette that the string holds at a position.
	 * 
	 * @param s is the string.
	 * @param start is the position just after the backslash.
	 * @return the index of the longest code found there, or -1.
	 */
	private int codeAt(String s, int start) {
		int found = -1;
		int foundLength = 0;
		for (int i = 0; i < codes.length; i++) {
			int length = codes[i].length();
			if (length > foundLength && s.startsWith(codes[i], start)) {
				found = i;
				foundLength = length;
			}
		}
		return found;
	}

	/**
	 * @return the height of one line and the gap below it.
	 */
	private int lineStep() {
		return font.getHeight() + lineGap;
	}

	/**
	 * Wraps a string to a width. A newline breaks the line; a line that would
	 * grow past the width breaks before the character that does not fit. A
	 * final newline adds no empty line.
	 * 
	 * @param s is the string, with colour codes.
	 * @param width is the width in pixels.
	 * @return the wrapped text.
	 */
	public ImageFont wrap(String s, int width) {
		Vector lineList = new Vector();
		Vector widthList = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int lineChars = 0;
		int total = 0;
		// The code in force, carried to the start of each new line.
		String active = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				lineList.addElement(line.toString());
				widthList.addElement(new Integer(lineWidth));
				line = new StringBuffer();
				if (active != null) {
					line.append(CODE_MARK).append(active);
				}
				lineWidth = 0;
				lineChars = 0;
				continue;
			}
			if (c == CODE_MARK) {
				int code = palette.codeAt(s, i + 1);
				if (code >= 0) {
					active = palette.codes[code];
					line.append(CODE_MARK).append(active);
					i += active.length();
					continue;
				}
			}
			int w = font.charWidth(c);
			int grown = lineChars == 0 ? w : lineWidth + w;
			if (lineChars > 0 && grown > width) {
				lineList.addElement(line.toString());
				widthList.addElement(new Integer(lineWidth));
				line = new StringBuffer();
				if (active != null) {
					line.append(CODE_MARK).append(active);
				}
				lineChars = 0;
				// A space that falls on a break is dropped.
				if (c == ' ') {
					lineWidth = 0;
					continue;
				}
				grown = w;
			}
			line.append(c);
			lineWidth = grown;
			lineChars++;
			total++;
		}
		if (lineChars > 0) {
			lineList.addElement(line.toString());
			widthList.addElement(new Integer(lineWidth));
		}

		ImageFont result = copyLayout();
		result.lines = new String[lineList.size()];
		result.lineWidths = new int[lineList.size()];
		for (int i = 0; i < result.lines.length; i++) {
			result.lines[i] = (String) lineList.elementAt(i);
			result.lineWidths[i] = ((Integer) widthList.elementAt(i)).intValue();
		}
		result.charCount = total;
		return result;
	}

	/**
	 * Splits a wrapped text into pages of a height.
	 * 
	 * @param wrapped is a text from wrap.
	 * @param height is the height of a page in pixels.
	 * @return the pages, in order.
	 */
	public ImageFont[] split(ImageFont wrapped, int height) {
		int perPage = (height + wrapped.lineGap) / wrapped.lineStep();
		int lineCount = wrapped.lines.length;
		int pageCount = (lineCount + perPage - 1) / perPage;
		ImageFont[] pages = new ImageFont[pageCount];
		for (int p = 0; p < pageCount; p++) {
			int first = p * perPage;
			int count = Math.min(perPage, lineCount - first);
			ImageFont page = wrapped.copyLayout();
			page.lines = new String[count];
			page.lineWidths = new int[count];
			System.arraycopy(wrapped.lines, first, page.lines, 0, count);
			System.arraycopy(wrapped.lineWidths, first, page.lineWidths, 0, count);
			for (int i = 0; i < count; i++) {
				page.charCount += page.visibleLength(page.lines[i]);
			}
			pages[p] = page;
		}
		return pages;
	}

	/**
	 * @return a new text with this one's font, gaps and palette.
	 */
	private ImageFont copyLayout() {
		ImageFont copy = new ImageFont();
		copy.font = font;
		copy.lineGap = lineGap;
		copy.palette = palette;
		return copy;
	}

	/**
	 * @return the number of characters of a line that are not colour codes.
	 */
	private int visibleLength(String line) {
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == CODE_MARK) {
				int code = palette.codeAt(line, i + 1);
				if (code >= 0) {
					i += palette.codes[code].length();
					continue;
				}
			}
			count++;
		}
		return count;
	}

	/**
	 * @return the size of a text in pixels: at 1 the height of all lines (at 0
	 *         the width, which no caller reads, is left 0).
	 */
	public int[] getSize() {
		return new int[] { 0, lines.length * lineStep() - lineGap };
	}

	/**
	 * Sets the colour of text before any code.
	 * 
	 * @param color is the colour, 0xRRGGBB.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Sets the colour of the shadow.
	 * 
	 * @param color is the colour, 0xRRGGBB; negative for none.
	 */
	public void setShadowColor(int color) {
		this.shadowColor = color;
	}

	/**
	 * Sets how text is drawn.
	 * 
	 * @param style is STYLE_SHADOW, the one style.
	 */
	public void setStyle(int style) {
	}

	/**
	 * Sets the text to paint and starts revealing it from its first character.
	 * 
	 * @param text is a text from wrap or split.
	 */
	public void setText(ImageFont text) {
		this.text = text;
		this.shown = 0;
	}

	/**
	 * Reveals the whole text at once.
	 */
	public void finish() {
		shown = text.charCount;
	}

	/**
	 * @return true once the whole text is revealed.
	 */
	public boolean isFinished() {
		return shown >= text.charCount;
	}

	/**
	 * Reveals REVEAL_STEP more characters, up to the whole text.
	 */
	public void reveal() {
		shown += REVEAL_STEP;
		if (shown > text.charCount) {
			shown = text.charCount;
		}
	}

	/**
	 * Paints the revealed part of the text, then reveals more for the next
	 * paint. Each line is placed on its own by the horizontal anchor; the
	 * block's top is at y.
	 * 
	 * @param g is the graphics to draw on.
	 * @param x is the x of the anchor.
	 * @param y is the top of the text.
	 * @param anchor is a Graphics anchor: LEFT or HCENTER, with TOP.
	 */
	public void paint(Graphics g, int x, int y, int anchor) {
		g.setFont(text.font);
		int budget = shown;
		for (int i = 0; i < text.lines.length && budget > 0; i++) {
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				left -= text.lineWidths[i] / 2;
			}
			budget = paintLine(g, text.lines[i], left, y + i * text.lineStep(), budget);
		}
		reveal();
	}

	/**
	 * Paints one line, colour codes switching the colour, up to a number of
	 * characters.
	 * 
	 * @return the number of characters still to paint after this line.
	 */
	private int paintLine(Graphics g, String line, int left, int top, int budget) {
		int lineColor = color;
		StringBuffer run = new StringBuffer();
		int cx = left;
		for (int i = 0; i < line.length() && budget > 0; i++) {
			char c = line.charAt(i);
			if (c == CODE_MARK) {
				ImageFont p = text.palette;
				int code = p.codeAt(line, i + 1);
				if (code >= 0) {
					cx = paintRun(g, run.toString(), cx, top, lineColor);
					run.setLength(0);
					lineColor = p.colors[code];
					i += p.codes[code].length();
					continue;
				}
			}
			run.append(c);
			budget--;
		}
		paintRun(g, run.toString(), cx, top, lineColor);
		return budget;
	}

	/**
	 * Paints a run of one colour over its shadow.
	 * 
	 * @return the x after the run.
	 */
	private int paintRun(Graphics g, String run, int left, int top, int runColor) {
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(run, left + 1, top + 1, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(runColor);
		g.drawString(run, left, top, Graphics.LEFT | Graphics.TOP);
		return left + text.font.stringWidth(run);
	}

	/**
	 * Sets the text to scroll.
	 * 
	 * @param text is a text from wrap or split.
	 */
	public void setContent(ImageFont text) {
		this.content = text;
	}

	/**
	 * Sets the area the text is shown in.
	 */
	public void setViewport(int x, int y, int width, int height) {
		viewport.set(x, y, width, height);
	}

	/**
	 * @return the area the text is shown in.
	 */
	public Rect getViewport() {
		return viewport;
	}

	/**
	 * Puts the text's top at the viewport's top.
	 */
	public void reset() {
		offset = 0;
	}

	/**
	 * Moves the text; a negative delta moves it up.
	 * 
	 * @param delta is the number of pixels to move.
	 */
	public void scroll(int delta) {
		offset += delta;
	}

	/**
	 * @return the lowest offset: the one that puts the text's bottom at the
	 *         viewport's bottom, or 0 for a text that fits.
	 */
	private int minOffset() {
		int height = content.getSize()[1];
		return Math.min(0, viewport.height - height);
	}

	/**
	 * @return true when the text is scrolled past either end.
	 */
	public boolean isOutOfRange() {
		return offset > 0 || offset < minOffset();
	}

	/**
	 * Brings a scroll past either end back to that end.
	 */
	public void clampScroll() {
		if (offset > 0) {
			offset = 0;
		}
		int min = minOffset();
		if (offset < min) {
			offset = min;
		}
	}

	/**
	 * @return the y of the text's top.
	 */
	public int getTextY() {
		return viewport.top + offset;
	}
}
