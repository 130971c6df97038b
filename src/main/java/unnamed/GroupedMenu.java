package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list in groups: the first string of each group is its heading, drawn but not selectable.
 */
public class GroupedMenu extends Screen {

  private String[][] groups = new String[0][];
  private int group, item, first;

  public GroupedMenu(String title) {
    super(title);
  }

  public void setGroups(String[][] groups) {
    this.groups = groups;
    group = item = first = 0;
  }

  public int selectedGroup() {
    return group;
  }

  public int selectedItem() {
    return item;
  }

  protected void paintBody(Graphics g, int top, int height) {
    int w = getWidth(), rowHeight = font.getHeight() + 2, pos = item;
    for (int i = 0; i < group; i++) {
      pos += groups[i].length;
    }
    // The first item of a group brings its heading into view too.
    first = scroll(first, pos + 1, Math.max(1, height / rowHeight));
    if (item == 0) {
      first = Math.min(first, pos);
    }
    g.setClip(0, top, w, height);
    int y = top - first * rowHeight;
    for (int i = 0; i < groups.length; i++) {
      for (int j = 0; j < groups[i].length; j++) {
        // Headings are grey, the selected item blue, other items not filled.
        int color = -1;
        if (j == 0) {
          color = 0xD0D0D0;
        } else if (i == group && j == item + 1) {
          color = 0xB0C8F0;
        }
        if (color >= 0) {
          g.setColor(color);
          g.fillRect(0, y, w, rowHeight);
        }
        g.setColor(j == 0 ? 0x204070 : 0);
        g.drawString(groups[i][j], j == 0 ? 2 : 10, y + 1, Graphics.TOP | Graphics.LEFT);
        y += rowHeight;
      }
    }
  }

  protected void keyAction(int keyCode, int action) {
    if (action == DOWN) {
      if (item + 2 < groups[group].length) {
        item++;
      } else if (group + 1 < groups.length) {
        group++;
        item = 0;
      }
    } else if (action == UP) {
      if (item > 0) {
        item--;
      } else if (group > 0) {
        group--;
        item = groups[group].length - 2;
      }
    } else if (action == FIRE && selectLabel != null) {
      command(1);
    }
    repaint();
  }
}
