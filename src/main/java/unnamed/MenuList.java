/*
 * Keeps three parallel vectors of labels, own icons and hidden flags, plus a suffix-to-image table
 * used when an item has no icon. selected indexes the full list, and paintBody counts only the
 * visible items before it to find its row for scrolling. Rows are as tall as the font or the
 * tallest icon added, and every label starts after room for that height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of labels with icons; an item without an icon takes the image mapped to the end of its
 * label. Hidden items are neither drawn nor selectable.
 */
public class MenuList extends Screen {

  /**
   * labels, icons and hidden share indices. insert, clear and the constructor keep the three the
   * same length.
   */
  private final Vector labels = new Vector(), icons = new Vector(), hidden = new Vector();
  private final Vector suffixes = new Vector(), images = new Vector();
  /**
   * iconHeight only grows. insert and mapIcon raise it, and clear leaves it.
   */
  private int selected, first, iconHeight;

  public MenuList(String title) {
    super(title);
  }

  public void append(String label, Image icon) {
    insert(label, icon, labels.size());
  }

  public void insert(String label, Image icon, int index) {
    labels.insertElementAt(label, index);
    icons.insertElementAt(icon, index);
    // New items start visible.
    hidden.insertElementAt(Boolean.FALSE, index);
    if (icon != null) {
      iconHeight = Math.max(iconHeight, icon.getHeight());
    }
  }

  public void clear() {
    labels.removeAllElements();
    icons.removeAllElements();
    hidden.removeAllElements();
    // first counts visible rows, so it resets along with selected.
    selected = first = 0;
  }

  public void refresh() {
    repaint();
  }

  public int selectedIndex() {
    return selected;
  }

  public String labelAt(int i) {
    return (String) labels.elementAt(i);
  }

  public void setItemVisible(boolean visible, int index) {
    hidden.setElementAt(visible ? Boolean.FALSE : Boolean.TRUE, index);
    // When the selected item has just been hidden, the selection moves to the next visible item
    // below, or else above. If every item is hidden it stays where it was.
    if (isHidden(selected) && !move(1)) {
      move(-1);
    }
    repaint();
  }

  public void mapIcon(String suffix, Image image) {
    // Suffixes are lower-cased here and labels in iconAt, so matching ignores case.
    suffixes.addElement(suffix.toLowerCase());
    images.addElement(image);
    iconHeight = Math.max(iconHeight, image.getHeight());
  }

  /** The icon drawn for item index: its own, or the image of the first suffix its label ends with. */
  public Image iconAt(int index) {
    Image icon = (Image) icons.elementAt(index);
    String label = labelAt(index).toLowerCase();
    // The loop ends at the first matching suffix, because icon is then no longer null.
    for (int i = 0; icon == null && i < suffixes.size(); i++) {
      if (label.endsWith((String) suffixes.elementAt(i))) {
        icon = (Image) images.elementAt(i);
      }
    }
    return icon;
  }

  private boolean isHidden(int i) {
    // setItemVisible stores only the shared Boolean constants, so comparing with Boolean.TRUE by
    // identity is enough.
    return hidden.elementAt(i) == Boolean.TRUE;
  }

  /** Moves the selection to the next visible item in direction step; false when there is none. */
  private boolean move(int step) {
    // Stops at either end without wrapping, passing over hidden items.
    for (int i = selected + step; i >= 0 && i < labels.size(); i += step) {
      if (!isHidden(i)) {
        selected = i;
        return true;
      }
    }
    return false;
  }

  protected void paintBody(Graphics g, int top, int height) {
    int w = getWidth(), rowHeight = Math.max(font.getHeight(), iconHeight) + 2, pos = 0;
    // pos is the selected item's place among visible rows: items 0 to 3 with item 1 hidden and
    // selected 3 give pos 2.
    for (int i = 0; i < selected; i++) {
      pos += isHidden(i) ? 0 : 1;
    }
    first = scroll(first, pos, Math.max(1, height / rowHeight));
    g.setClip(0, top, w, height);
    int y = top - first * rowHeight;
    for (int i = 0; i < labels.size(); i++) {
      if (isHidden(i)) {
        continue;
      }
      if (i == selected) {
        g.setColor(0xB0C8F0);
        g.fillRect(0, y, w, rowHeight);
      }
      Image icon = iconAt(i);
      if (icon != null) {
        g.drawImage(icon, 2, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
      }
      g.setColor(0);
      // Text starts at 4 + iconHeight whether or not this row has an icon, so all labels line up.
      g.drawString(labelAt(i), 4 + iconHeight, y + (rowHeight - font.getHeight()) / 2,
          Graphics.TOP | Graphics.LEFT);
      y += rowHeight;
    }
  }

  protected void keyAction(int keyCode, int action) {
    if (action == UP || action == DOWN) {
      move(action == UP ? -1 : 1);
      repaint();
    } else if (action == FIRE && selectLabel != null) {
      command(1);
    }
  }
}
