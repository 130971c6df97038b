package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A value from 0 to max, drawn as a bar; left and right change it by one.
 */
public class Gauge extends Item {

  public int value;
  private final int max;

  public Gauge(String label, int value, int max) {
    super(label);
    this.value = value;
    this.max = max;
  }

  void paintRow(Graphics g, int r, int x, int y, int w, int h) {
    g.setColor(0x4070C0);
    g.fillRect(x, y + 2, w * value / max, h - 4);
    g.setColor(0x808080);
    g.drawRect(x, y + 2, w - 1, h - 5);
    g.setColor(0);
    g.drawString(Integer.toString(value), x + w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
  }

  boolean change(int step, int r) {
    if (step == 0 || value + step < 0 || value + step > max) {
      return false;
    }
    value += step;
    return true;
  }
}
