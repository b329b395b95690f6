package game;

import javax.microedition.lcdui.Graphics;

/**
 * One bag slot: an item and how many of it the slot holds. Whenever the count reaches 0, the
 * item is dropped.
 */
public class TimedEffect {
  public FloatingNumber item;
  private int count;
  public int drawX;
  public int drawY;

  public TimedEffect() {
    this.item = null;
    this.count = 0;
  }

  public void setItem(FloatingNumber item) {
    this.item = item;
  }

  public int getItemIndex() {
    if (this.item == null)
      return -1;
    else
      return this.item.typeIndex;
  }

  public void setCount(int count) {
    this.count = count;
    if (this.count == 0) {
      this.item = null;
    }
  }

  // a count of -1 never runs out
  public void removeCount(int amount) {
    if (this.count == -1)
      return;
    this.count -= amount;
    // The count is clamped to 0 so isEmpty sees exactly 0.
    if (this.count <= 0) {
      this.count = 0;
      this.item = null;
    }
  }

  public int getCount() {
    return this.count;
  }

  public void draw(Graphics g) {
    if (this.item == null)
      return;
    this.item.view.drawIfVisible(g, this.drawX, this.drawY + 2);
  }

  /**
   * A -1 count never counts as empty.
   */
  public boolean isEmpty() {
    return this.count == 0;
  }
}
