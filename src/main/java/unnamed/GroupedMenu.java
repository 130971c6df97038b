package unnamed;

import javax.microedition.lcdui.Graphics;

public class GroupedMenu extends Screen {
  public GroupedMenu(String title) { super(title); }
  public void setGroups(String[][] groups) { }
  public int selectedGroup() { return 0; }
  public int selectedItem() { return 0; }
  protected void paintBody(Graphics g, int top, int height) { }
  protected void keyAction(int keyCode, int action) { }
}
