package unnamed;

import javax.microedition.lcdui.Graphics;

public class Form extends Screen {
  public Form(String title) { super(title); }
  public void append(Item item) { }
  public void delete(int index) { }
  public int size() { return 0; }
  public int focusedIndex() { return 0; }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
