package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import app.Localizer;
import app.Main;

/**
 * Items one under another, each under its label. Up and down move the focus through the rows,
 * left, right and FIRE change the focused value, and FIRE edits a text field in a TextBox. Every
 * change is told to the listener while focusedIndex() names the changed item.
 */
public class Form extends Screen implements CommandListener {

  private final Vector items = new Vector();
  /** The focused item, its focused row and the scrolled distance in pixels. */
  private int focus, row, scroll;

  public Form(String title) {
    super(title);
  }

  public void append(Item item) {
    items.addElement(item);
    repaint();
  }

  public void delete(int index) {
    items.removeElementAt(index);
    if (focus >= items.size()) {
      focus = Math.max(0, items.size() - 1);
      row = 0;
    }
    repaint();
  }

  public int size() {
    return items.size();
  }

  public int focusedIndex() {
    return focus;
  }

  private Item item(int i) {
    return (Item) items.elementAt(i);
  }

  protected void paintBody(Graphics g, int top, int height) {
    int w = getWidth(), lh = font.getHeight() + 2, y = 0, labelY = 0, rowY = 0;
    for (int i = 0; i < items.size(); i++) {
      if (i == focus) {
        labelY = y;
        rowY = y + (row + 1) * lh;
      }
      y += (item(i).rows() + 1) * lh;
    }
    scroll = Math.max(scroll, rowY + lh - height);
    scroll = Math.min(scroll, row == 0 ? labelY : rowY);
    g.setClip(0, top, w, height);
    y = top - scroll;
    for (int i = 0; i < items.size(); i++) {
      Item it = item(i);
      g.setColor(0x204070);
      g.drawString(it.label, 2, y + 1, Graphics.TOP | Graphics.LEFT);
      y += lh;
      for (int r = 0; r < it.rows(); r++) {
        if (i == focus && r == row) {
          g.setColor(0xB0C8F0);
          g.fillRect(0, y, w, lh);
        }
        it.paintRow(g, r, 6, y, w - 12, lh);
        y += lh;
      }
    }
  }

  protected void keyAction(int keyCode, int action) {
    Item it = item(focus);
    int step = 0;
    if (action == LEFT) {
      step = -1;
    } else if (action == RIGHT) {
      step = 1;
    }
    if (action == UP) {
      if (row > 0) {
        row--;
      } else if (focus > 0) {
        focus--;
        row = item(focus).rows() - 1;
      }
    } else if (action == DOWN) {
      if (row + 1 < it.rows()) {
        row++;
      } else if (focus + 1 < items.size()) {
        focus++;
        row = 0;
      }
    } else if (action == FIRE && it instanceof TextField) {
      TextField field = (TextField) it;
      int constraints = javax.microedition.lcdui.TextField.ANY;
      if (field.type == 1) {
        constraints = javax.microedition.lcdui.TextField.NUMERIC;
      }
      TextBox box = new TextBox(field.label, field.getText(), field.maxSize, constraints);
      box.addCommand(new Command(Localizer.get("ok"), Command.OK, 1));
      box.addCommand(new Command(Localizer.get("cancel"), Command.BACK, 1));
      box.setCommandListener(this);
      Main.display.setCurrent(box);
    } else if ((step != 0 || action == FIRE) && it.change(step, row)) {
      changed();
    }
    repaint();
  }

  /** OK of the TextBox writes its text to the focused field; both commands return to the form. */
  public void commandAction(Command c, Displayable d) {
    Main.display.setCurrent(this);
    if (c.getCommandType() == Command.OK) {
      ((TextField) item(focus)).setText(((TextBox) d).getString());
      changed();
    }
  }

  private void changed() {
    repaint();
    listener.onValueChanged(this);
  }
}
