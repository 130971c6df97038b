package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of a Form, drawn under its label.
 */
public abstract class Item {

  public String label;

  protected Item(String label) {
    this.label = label;
  }

  /** Rows of the value under the label. */
  int rows() {
    return 1;
  }

  /** Draws row r of the value in the box x, y, w, h. */
  abstract void paintRow(Graphics g, int r, int x, int y, int w, int h);

  /** Left (step -1), right (1) or FIRE (0) on row r; true when the value changed. */
  abstract boolean change(int step, int r);
}
