package app;

import javax.microedition.lcdui.Graphics;

/**
 * The ten tools by name in a grid of two columns; OK (or FIRE) sends id 1, back 0.
 */
public final class ToolPanel extends unnamed.Screen {

  private static final String[] NAMES = { "pen", "line", "ellipse", "curve", "rect", "rectangular",
      "elliptical", "free", "fillflood", "gradient" };
  private int selected;

  public ToolPanel() {
    super(Localizer.get("instruments"));
    selectLabel = Localizer.get("ok");
    backLabel = Localizer.get("back");
  }

  public void setSelected(int tool) {
    selected = tool;
    repaint();
  }

  public int getSelected() {
    return selected;
  }

  protected void paintBody(Graphics g, int top, int height) {
    int w = getWidth() / 2, h = height / 5;
    for (int i = 0; i < NAMES.length; i++) {
      int x = i % 2 * w, y = top + i / 2 * h;
      g.setClip(x, y, w, h);
      g.setColor(i == selected ? 0x204070 : 0xFFFFFF);
      g.fillRect(x, y, w, h);
      g.setColor(i == selected ? 0xFFFFFF : 0);
      g.drawString(Localizer.get(NAMES[i]), x + 3, y + (h - font.getHeight()) / 2,
          Graphics.TOP | Graphics.LEFT);
      g.setColor(0x808080);
      g.drawRect(x, y, w - 1, h - 1);
    }
  }

  protected void keyAction(int keyCode, int action) {
    if (action == FIRE) {
      command(1);
      return;
    }
    // Left and right move by one cell, up and down by a row of two.
    int step = 0;
    if (action == LEFT) {
      step = -1;
    } else if (action == RIGHT) {
      step = 1;
    } else if (action == UP) {
      step = -2;
    } else if (action == DOWN) {
      step = 2;
    }
    selected = (selected + step + NAMES.length) % NAMES.length;
    repaint();
  }
}
