package app;

import javax.microedition.lcdui.Graphics;

public final class ToolPanel extends unnamed.Screen {
  public ToolPanel() { super(null); }
  public void setSelected(int tool) { }
  public int getSelected() { return 0; }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
