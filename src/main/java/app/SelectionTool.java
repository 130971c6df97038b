package app;

import javax.microedition.lcdui.Graphics;

public final class SelectionTool extends unnamed.Screen {
  public SelectionTool() { super(null); }
  public void select(int x, int y, int w, int h) { }
  public boolean hasSelection() { return false; }
  public void commit() { }
  public void clear() { }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
