package game;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a FloatingNumber until its timer runs out. Whenever the timer reaches 0, the target is
 * dropped.
 */
public class TimedEffect {
  public FloatingNumber target;
  private int timer;
  public int drawX;
  public int drawY;

  public TimedEffect() {
    this.target = null;
    this.timer = 0;
  }

  public void setTarget(FloatingNumber target) {
    this.target = target;
  }

  public int getTargetId() {
    if (this.target == null)
      return -1;
    else
      return this.target.typeIndex;
  }

  public void setTimer(int timer) {
    this.timer = timer;
    if (this.timer == 0) {
      this.target = null;
    }
  }

  // a timer of -1 never runs out
  public void tickTimer(int amount) {
    if (this.timer == -1)
      return;
    this.timer -= amount;
    // The timer is clamped to 0 so isFinished sees exactly 0.
    if (this.timer <= 0) {
      this.timer = 0;
      this.target = null;
    }
  }

  public int getTimer() {
    return this.timer;
  }

  public void draw(Graphics g) {
    if (this.target == null)
      return;
    this.target.view.drawIfVisible(g, this.drawX, this.drawY + 2);
  }

  /**
   * A -1 timer never counts as finished.
   */
  public boolean isFinished() {
    return this.timer == 0;
  }
}
