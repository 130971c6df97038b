package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList extends Screen {
  public MenuList(String title) { super(title); }
  public void append(String label, Image icon) { }
  public void insert(String label, Image icon, int index) { }
  public void clear() { }
  public void refresh() { }
  public int selectedIndex() { return 0; }
  public String labelAt(int i) { return null; }
  public void setCommandVisible(boolean visible, int index) { }
  public void mapIcon(String suffix, Image image) { }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
