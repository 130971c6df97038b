package app;

import javax.microedition.lcdui.Graphics;

public final class ParamDialog extends unnamed.Screen {
  public boolean liveUpdate = true;
  public ParamDialog(byte kind) { super(null); }
  public void clear() { }
  public void addSlider(String label, int min, int max, int value, int step, boolean bar) { }
  public int valueAt(int i) { return 0; }
  public void setCenter(float fx, float fy, byte mode) { }
  public void setPreviewRadius(int r) { }
  public int centerX() { return 0; }
  public int centerY() { return 0; }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
