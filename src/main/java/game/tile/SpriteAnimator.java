package game.tile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

	/**
	 * 8x8 symmetry table indicating the transformation required to achieve a
	 * specific combination of mirrors.
	 */
	private static final int[][] symmetryTable = {
			{0, 1, 2, 3, 4, 5, 6, 7},
			{1, 0, 3, 2, 5, 4, 7, 6},
			{2, 3, 0, 1, 6, 7, 4, 5},
			{3, 2, 1, 0, 7, 6, 5, 4},
			{4, 6, 5, 7, 0, 2, 1, 3},
			{5, 7, 4, 6, 1, 3, 0, 2},
			{6, 4, 7, 5, 2, 0, 3, 1},
			{7, 5, 6, 4, 3, 1, 2, 0}
	};
	
	/**
	 * Per-transform corner lookup table.
	 */
	private static final int[][] cornerTable = {
			{6, 5, 2, 1},
			{7, 4, 3, 0},
			{4, 7, 0, 3},
			{5, 6, 1, 2},
			{1, 2, 5, 6},
			{0, 3, 4, 7},
			{3, 0, 7, 4},
			{2, 1, 6, 5}
	};
	
	/**
	 * Image used to draw frames.
	 */
	public Image image;
	
	/**
	 * Animation sheet.
	 */
	public AnimationData sheet;
	
	/**
	 * A value for each sequence.
	 */
	private int orientations[];
	
	/**
	 * Basic delta to apply to X coord in drawing a frame
	 */

	public int offsetX;
	
	/**
	 * Basic delta to apply to Y coord in drawing a frame
	 */
	public int offsetY;
	
	public boolean visible = true;
	
	/**
	 * The current sequence of animation.
	 */
	private int sequence;
	
	/**
	 * The current frame of animation.
	 */
	private int frame;
	
	public SpriteAnimator(Image image, AnimationData sheet) {
		this.image = image;
		this.sheet = sheet;
		// orientations has one slot per sequence; setOrientation and getOrientation index it with
		// the current sequence.
		orientations = sheet.createOrientations();
	}

	/**
	 * Set the current sequence.
	 * 
	 * @param sequence is the id sequence from the animation.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
		// The frame resets even when the same sequence is set again.
		this.frame = 0;
	}
	
	/**
	 * Set the current frame of the sequence.
	 * 
	 * @param frame is the frame from the current sequence to set.
	 */
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	/**
	 * @return the current frame index.
	 */
	public int getFrameIndex() {
		return frame;
	}
	
	/**
	 * Sets the orientation for the current sequence.
	 * 
	 * @param orientation is the integer representation to set.
	 */
	public void setOrientation(int orientation) {
		orientations[sequence] = orientation;
	}
	
	/**
	 * Returns the integer representation for the current
	 * sequence.
	 * @return the orientation for the current sequence.
	 * @see #setOrientation(int)
	 */
	public int getOrientation() {
		return orientations[sequence];
	}
	
	/**
	 * Advances to the next frame, wrapping around at the end of the sequence.
	 */
	public void nextFrame() {
		// With four frames this wraps 3 to 0. A sequence with zero frames throws
		// ArithmeticException.
		frame = (frame + 1) % frameCount();
	}
	
	public boolean isLastFrame() {
		if (getFrameIndex() == frameCount() - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Jumps to the second-to-last frame when the sequence has more than one frame.
	 */
	public void prevFrame() {
		int fc = frameCount();
		if (fc > 1) {
			// This goes to fc-2 whatever the current frame is: four frames give frame 2.
			setFrame(fc - 2);
		}
	}

	
	/**
	 * @return the cell id of the current frame in the current sequence.
	 */
	public int currentCell() {
		return sheet.getCell(sequence, frame);
	}
	
	/**
	 * @return the number of frames in the current sequence.
	 */
	public int frameCount() {
		return sheet.getFrameCount(sequence);
	}
	
	public int[] getFramePoint(int point) {
		int cell = currentCell();
		int [] coords = sheet.getPoint(cell, point);
		Draw.applyOrientation(coords, getOrientation());
		// The offset is added after the orientation, so it is never mirrored.
		coords[0] += offsetX;
		coords[1] += offsetY;
		return coords;
	}
	
	public Rect getFrameRect(int cell, int part) {
		Rect rect = sheet.getRect(cell, part);
		rect.transform(getOrientation());
		// As with the coordinates, translation follows the transform, so the offset is not
		// mirrored.
		rect.translate(offsetX, offsetY);
		return rect;
	}
	
	public void drawIfVisible(Graphics g, int x, int y) {
		if(visible) drawCell(g, currentCell(), getOrientation(), x, y);
	}
	
	/**
	 * Draw a frame with the object position.
	 * 
	 * @param g is the graphics object.
	 * @param cell is the frame to draw.
	 * @param orientation indicates the orientation that should be
	 * applied to the drawing.
	 * @param objX is the object X position on the scene.
	 * @param objY is the object Y position on the scene.
	 */
	public void drawCell(Graphics g, int cell, int orientation, int objX, int objY) {
		int x, y;
		
		int parts = sheet.getPartCount(cell);
		int anchor = Graphics.TOP | Graphics.LEFT;
		// One Rect is reused for every part.
		Rect rect = new Rect();
		
		for(int p = 0; p < parts; p++) {
			int idPart = sheet.getPartModule(cell, p); // indicates which part of the image
			x = sheet.getPartX(cell, p);
			y = sheet.getPartY(cell, p);
			int trans = sheet.getPartFlip(cell, p);
			
			// set basic source coords from tiles
			int sx = sheet.getSourceX(idPart);
			int sy = sheet.getSourceY(idPart);
			int w = sheet.getModuleWidth(idPart);
			int h = sheet.getModuleHeight(idPart);
			
			rect.set(0, 0, w, h);
			
			// maps the defined mirror to specific tile coordinates to achieve a
			// correct orientation
			rect.transform(trans);
			// Only the width and height produced by the part flip are kept. Left and top are
			// replaced with the part offset, so the sprite orientation below moves the already
			// positioned part.
			rect.left = x;
			rect.top = y;
			rect.transform(orientation);
			rect.translate(objX, objY);
			x = rect.left;
			y = rect.top;
			
			// final transform to apply
			trans = symmetryTable[trans][orientation];
			
			Draw.drawImagePart(
					g, image, 
					sx, sy, w, h, 
					trans, 
					x, y, 
					anchor
			);
		}
	}

}
