package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The clipboard of the selection menu. Shown as the paste screen: the image with the clipboard
 * over it, moved by the arrows; OK lays it onto the image and sends id 1, back sends 0.
 */
public final class SelectionTool extends unnamed.Screen {

  private final ImageCanvas canvas = ImageCanvas.getInstance();
  private int[] clip;
  /** The clipboard's size and its place on the image. */
  private int clipW, clipH, x, y;

  public SelectionTool() {
    super(Localizer.get("paste"));
    selectLabel = Localizer.get("ok");
    backLabel = Localizer.get("back");
  }

  /** Copies the selected pixels of that rectangle, the others transparent. */
  public void copy(int x, int y, int w, int h) {
    clip = new int[w * h];
    clipW = w;
    clipH = h;
    this.x = x;
    this.y = y;
    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        if (canvas.selection.contains(x + i, y + j)) {
          clip[i + j * w] = canvas.pixels[canvas.indexAt(x + i, y + j)];
        }
      }
    }
  }

  public boolean hasClipboard() {
    return clip != null;
  }

  /** Fills the selected pixels of the image with the colour not in use. */
  public void erase() {
    Selection s = canvas.selection;
    for (int j = s.top; j <= s.bottom; j++) {
      for (int i = s.left; i <= s.right; i++) {
        if (s.contains(i, j)) {
          canvas.setPixel(i, j, canvas.palette[1 - canvas.paletteIndex]);
        }
      }
    }
    canvas.applyRegion(s.left, s.top, s.right, s.bottom);
  }

  public void clearClipboard() {
    clip = null;
  }

  protected void paintBody(Graphics g, int top, int height) {
    int w = getWidth(), vx = view(x, clipW, canvas.width, w);
    int vy = view(y, clipH, canvas.height, height) - top;
    g.setClip(0, top, w, height);
    g.setColor(ImageCanvas.BACK[ImageCanvas.background]);
    g.fillRect(0, top, w, height);
    g.drawImage(canvas.image, -vx, -vy, Graphics.TOP | Graphics.LEFT);
    // An image, as MicroEmulator's drawRGB neither clips nor blends by alpha.
    int sx = x - vx, sy = y - vy;
    g.drawImage(Image.createRGBImage(clip, clipW, clipH, true), sx, sy, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x00A0FF);
    g.drawRect(sx - 1, sy - 1, clipW + 1, clipH + 1);
  }

  /** The first image pixel shown so that the clipboard is in the middle where it can be. */
  private static int view(int p, int size, int total, int screen) {
    return Math.max(0, Math.min(p + size / 2 - screen / 2, total - screen));
  }

  protected void keyAction(int keyCode, int action) {
    if (action == LEFT) {
      x--;
    } else if (action == RIGHT) {
      x++;
    } else if (action == UP) {
      y--;
    } else if (action == DOWN) {
      y++;
    }
    repaint();
  }

  protected void command(int id) {
    if (id == 1) {
      for (int j = 0; j < clipH; j++) {
        for (int i = 0; i < clipW; i++) {
          if (canvas.inBounds(x + i, y + j)) {
            int k = canvas.indexAt(x + i, y + j);
            canvas.pixels[k] = NoiseUtil.blend(canvas.pixels[k], clip[i + j * clipW]);
          }
        }
      }
      canvas.applyRegion(x, y, x + clipW - 1, y + clipH - 1);
    }
    super.command(id);
  }
}
