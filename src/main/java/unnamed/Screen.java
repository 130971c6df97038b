package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the full-screen screens: the title at the top, the two soft-key labels at the bottom.
 * The left soft key sends id 1 and the right one id 0 to the listener; with backLabel null there
 * is no back command.
 */
public abstract class Screen extends Canvas {

  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;

  public String selectLabel;
  public String backLabel;
  protected EventHandler listener;
  protected final Font font = Font.getDefaultFont();

  protected Screen(String title) {
    setFullScreenMode(true);
    setTitle(title);
  }

  public void setSelectCommand(String label) {
    selectLabel = label;
  }

  public void addCommand(String label) {
    backLabel = label;
  }

  public void setListener(EventHandler listener) {
    this.listener = listener;
  }

  /** Height of the title bar and of the soft-key bar. */
  protected int barHeight() {
    return font.getHeight() + 2;
  }

  protected void paint(Graphics g) {
    int w = getWidth(), h = getHeight(), bar = barHeight();
    g.setFont(font);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    paintBody(g, bar, h - 2 * bar);
    g.setClip(0, 0, w, h);
    g.setColor(0x204070);
    g.fillRect(0, 0, w, bar);
    g.fillRect(0, h - bar, w, bar);
    g.setColor(0xFFFFFF);
    if (getTitle() != null) {
      g.drawString(getTitle(), 2, 1, Graphics.TOP | Graphics.LEFT);
    }
    if (selectLabel != null) {
      g.drawString(selectLabel, 2, h - bar + 1, Graphics.TOP | Graphics.LEFT);
    }
    if (backLabel != null) {
      g.drawString(backLabel, w - 2, h - bar + 1, Graphics.TOP | Graphics.RIGHT);
    }
  }

  /** Draws what lies between the title bar and the soft-key bar. */
  protected abstract void paintBody(Graphics g, int top, int height);

  protected void keyPressed(int keyCode) {
    if (keyCode == SOFT_LEFT) {
      if (selectLabel != null) {
        command(1);
      }
    } else if (keyCode == SOFT_RIGHT) {
      if (backLabel != null) {
        command(0);
      }
    } else {
      keyAction(keyCode, getGameAction(keyCode));
    }
  }

  /** Any key but the soft keys; action is the game action of the key, 0 for none. */
  protected abstract void keyAction(int keyCode, int action);

  /** The first row to show so that row pos is among the rows rows shown from first. */
  static int scroll(int first, int pos, int rows) {
    if (pos < first) {
      return pos;
    }
    if (pos >= first + rows) {
      return pos - rows + 1;
    }
    return first;
  }

  /** Sends the command to the listener. */
  protected void command(int id) {
    listener.onCommand(this, id);
  }
}
