/*
 * A form item holding the index of one entry, drawn centred between arrows. change moves the index
 * by the form's step and refuses FIRE (step 0) and any step past either end, so the index never
 * wraps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry chosen of several, shown as "< entry >"; left and right step through them.
 */
public class ChoiceGroup extends Item {

  /**
   * Starts at 0, so an empty entries array would fail in paintRow.
   */
  public int selectedIndex;
  private final String[] entries;

  public ChoiceGroup(String label, String[] entries) {
    super(label);
    this.entries = entries;
  }

  void paintRow(Graphics g, int r, int x, int y, int w, int h) {
    g.setColor(0);
    g.drawString("<", x, y + 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(entries[selectedIndex], x + w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
    g.drawString(">", x + w, y + 1, Graphics.TOP | Graphics.RIGHT);
  }

  boolean change(int step, int r) {
    int i = selectedIndex + step;
    if (step == 0 || i < 0 || i >= entries.length) {
      return false;
    }
    selectedIndex = i;
    return true;
  }
}
