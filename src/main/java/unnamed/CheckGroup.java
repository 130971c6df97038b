/*
 * A form item with a check state per entry, held in the public checked array parallel to entries.
 * paintRow draws a box per row, and change flips a row only on FIRE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Entries that are each checked or not, one row each; FIRE toggles the focused one.
 */
public class CheckGroup extends Item {

  public boolean[] checked;
  private final String[] entries;

  public CheckGroup(String label, String[] entries) {
    super(label);
    this.entries = entries;
    checked = new boolean[entries.length];
  }

  int rows() {
    return entries.length;
  }

  void paintRow(Graphics g, int r, int x, int y, int w, int h) {
    // The box side is the row height less six, which leaves three pixels above and below it.
    int s = h - 6;
    g.setColor(0);
    g.drawRect(x, y + 3, s, s);
    // A checked row gets a filled square inset two pixels inside the outline.
    if (checked[r]) {
      g.fillRect(x + 2, y + 5, s - 3, s - 3);
    }
    g.drawString(entries[r], x + s + 4, y + 1, Graphics.TOP | Graphics.LEFT);
  }

  boolean change(int step, int r) {
    if (step != 0) {
      return false;
    }
    checked[r] = !checked[r];
    return true;
  }
}
