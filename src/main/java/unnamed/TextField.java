package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text, edited by the form in a TextBox: numeric when type is 1, at most maxSize long.
 */
public class TextField extends Item {

  private String text;
  final int maxSize;
  final byte type;

  public TextField(String label, String text, int maxSize, byte type) {
    super(label);
    this.text = text;
    this.maxSize = maxSize;
    this.type = type;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  void paintRow(Graphics g, int r, int x, int y, int w, int h) {
    g.setColor(0x808080);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0);
    g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
  }

  boolean change(int step, int r) {
    return false;
  }
}
