/*
 * Draws one item sprite at a world position that is converted to screen coordinates through
 * Actor.map's target. Offset mode 3 shifts it 25 pixels left and mode 4 25 pixels right before the
 * conversion. createView must run before setFrame. paint draws nothing while the visible byte is
 * 0, which is its initial value, or while no view exists.
 */
package game;

import javax.microedition.lcdui.Graphics;

import game.tile.SpriteAnimator;

public class Indicator {
    private byte visible;
    private byte offsetMode;
    private SpriteAnimator view;
    private short posX;
    private short posY;

    public Indicator() {
    }

    public void createView() {
        this.view = new SpriteAnimator(GameController.itemImages[0], GameController.itemSheets[0]);
    }

    public void setFrame(int frame) {
        this.view.setFrame(frame);
    }

    public void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public void hide() {
    }

    public void paint(Graphics graphics) {
        if (this.visible == 0) {
            return;
        }
        if (this.view != null) {
            int screenX = this.posX;
            if (this.offsetMode == 3) {
                screenX = this.posX - 25;
            } else if (this.offsetMode == 4) {
                screenX = this.posX + 25;
            }

            screenX = Actor.map.target.toScreenX(screenX);
            int screenY = Actor.map.target.toScreenY(this.posY);
            this.view.drawIfVisible(graphics, screenX, screenY);
        }

    }

    /**
     * Any nonzero visible byte enables painting; offset modes other than 3 and 4 draw at the
     * stored x.
     */
    public void setStyle(byte visible, byte offsetMode) {
        this.visible = visible;
        this.offsetMode = offsetMode;
    }
}
