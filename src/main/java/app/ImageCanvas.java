package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Screen;

/**
 * The screen that holds the image (ARGB pixels, row-major, index x + y * width), its selection,
 * the drawing tools and the view.
 */
public final class ImageCanvas extends Canvas {

  private static ImageCanvas instance;
  /** Screen colours of the backgrounds black, gray and white. */
  static final int[] BACK = { 0x000000, 0x808080, 0xFFFFFF };
  /** The changed region not yet brought to the screen, in image pixels; empty when rx0 > rx1. */
  private static int rx0 = Integer.MAX_VALUE, ry0 = Integer.MAX_VALUE, rx1 = -1, ry1 = -1;

  public int[] pixels;
  public int width, height;
  /** Made from the pixels by rebuild(); null before the first image. */
  public Image image;
  public final Selection selection = new Selection(this);

  public int[] palette = { 0xFF000000, 0xFFFFFFFF };
  public int paletteIndex;
  public int toleranceValue = 32;
  public int diameter = 1;
  public boolean antialias, fill;
  /** Two slots of tools; the tool in use is toolSlots[activeSlot]. */
  public int[] toolSlots = { 0, 5 };
  public int activeSlot;
  public int gradientType;
  public int newWidth, newHeight;
  /** 0 black, 1 gray, 2 white: drawn behind transparent pixels and around the image. */
  public static int background = 1;
  /** 0 repaints the whole screen after a change, 1 only the changed region. */
  public byte paintMode;
  public boolean painting, dirty;
  private int scale = 1;

  private final ImageTools tools = new ImageTools(this);
  /** The cursor, and the first image pixel of the view when the image is larger than it. */
  int cursorX, cursorY, viewX, viewY;
  /** Screen position of image pixel (0, 0). */
  private int ox, oy;
  /** Pending points of the tool pointTool; the pen draws while on. */
  private int[] xs = new int[8], ys = new int[8];
  private int count, pointTool;
  private boolean pen;
  /** Coverage 0..255 of the shape being drawn, over the image rectangle mx, my, mw, mh. */
  private byte[] mask;
  private int mx, my, mw, mh;

  public ImageCanvas() {
    instance = this;
    setFullScreenMode(true);
    newWidth = getWidth();
    newHeight = getHeight();
  }

  public static ImageCanvas getInstance() {
    return instance;
  }

  public int indexAt(int x, int y) {
    return x + y * width;
  }

  public boolean inBounds(int x, int y) {
    return x >= 0 && y >= 0 && x < width && y < height;
  }

  /** The pixel at (x, y), the position clamped to the image. */
  public int pixelAt(int x, int y) {
    x = Math.max(0, Math.min(width - 1, x));
    y = Math.max(0, Math.min(height - 1, y));
    return pixels[x + y * width];
  }

  public void setPixel(int x, int y, int color) {
    pixels[x + y * width] = color;
  }

  public boolean isSelected(int index) {
    return selection.containsIndex(index);
  }

  /** The colour at a fractional position, from the four pixels around it. */
  public int sampleBilinear(double x, double y) {
    int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
    float fx = (float) (x - x0), fy = (float) (y - y0);
    int top = NoiseUtil.lerpColor(fx, pixelAt(x0, y0), pixelAt(x0 + 1, y0));
    int bottom = NoiseUtil.lerpColor(fx, pixelAt(x0, y0 + 1), pixelAt(x0 + 1, y0 + 1));
    return NoiseUtil.lerpColor(fy, top, bottom);
  }

  /** The colour at a fractional position, Catmull-Rom cubic over the 4x4 pixels around it. */
  public int sampleBicubic(double x, double y) {
    int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), argb = 0;
    float[] wx = cubic((float) (x - x0)), wy = cubic((float) (y - y0));
    for (int shift = 0; shift < 32; shift += 8) {
      float sum = 0;
      for (int j = 0; j < 4; j++) {
        for (int i = 0; i < 4; i++) {
          sum += wx[i] * wy[j] * ((pixelAt(x0 - 1 + i, y0 - 1 + j) >> shift) & 0xFF);
        }
      }
      argb |= NoiseUtil.clampChannel((int) (sum + 0.5f)) << shift;
    }
    return argb;
  }

  /** Weights of the samples at -1, 0, 1 and 2 for a position t (0..1) past sample 0. */
  private static float[] cubic(float t) {
    float t2 = t * t, t3 = t2 * t;
    return new float[] { (2 * t2 - t3 - t) / 2, (3 * t3 - 5 * t2 + 2) / 2, (4 * t2 - 3 * t3 + t) / 2,
        (t3 - t2) / 2 };
  }

  /** The average of the 3x3 pixels around the position. */
  public int sampleArea(double x, double y) {
    int cx = (int) Math.floor(x + 0.5), cy = (int) Math.floor(y + 0.5), a = 0, r = 0, g = 0, b = 0;
    for (int j = -1; j <= 1; j++) {
      for (int i = -1; i <= 1; i++) {
        int p = pixelAt(cx + i, cy + j);
        a += p >>> 24;
        r += (p >> 16) & 0xFF;
        g += (p >> 8) & 0xFF;
        b += p & 0xFF;
      }
    }
    return NoiseUtil.argb(a / 9, r / 9, g / 9, b / 9);
  }

  /** A whole-image operation starts: the pending points, the pen and the PixelBuffer are dropped. */
  public static void beginEdit() {
    instance.count = 0;
    instance.pen = false;
    PixelBuffer.pixels = null;
  }

  /** Pixels, width or height changed: a new image, the whole image selected, the cursor inside. */
  public void rebuild() {
    image = Image.createRGBImage(pixels, width, height, true);
    selection.selectAll();
    cursorX = Math.min(cursorX, width - 1);
    cursorY = Math.min(cursorY, height - 1);
    place();
  }

  /** Repaints the whole screen, or with paint mode 1 only the changed region unless whole. */
  public void update(boolean whole) {
    ox = origin(viewX, width, getWidth());
    oy = origin(viewY, height, getHeight());
    if (whole || dirty || paintMode == 0) {
      repaint();
    } else if (rx0 <= rx1) {
      // Padded for the crosshair and the marks drawn around a pixel.
      int pad = scale + 6;
      repaint(ox + rx0 * scale - pad, oy + ry0 * scale - pad, (rx1 - rx0 + 1) * scale + 2 * pad,
          (ry1 - ry0 + 1) * scale + 2 * pad);
    }
    rx0 = ry0 = Integer.MAX_VALUE;
    rx1 = ry1 = -1;
  }

  /** Adds that region of image pixels to the one the next update brings to the screen. */
  public static void setClip(int x0, int y0, int x1, int y1) {
    rx0 = Math.min(rx0, x0);
    ry0 = Math.min(ry0, y0);
    rx1 = Math.max(rx1, x1);
    ry1 = Math.max(ry1, y1);
  }

  /** That region of pixels changed: a new image, brought to the screen unless a tool is painting. */
  public void applyRegion(int x0, int y0, int x1, int y1) {
    setClip(x0, y0, x1, y1);
    image = Image.createRGBImage(pixels, width, height, true);
    if (!painting) {
      update(false);
    }
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
    place();
    dirty = true;
  }

  /** After the settings form: drops the pending points and centres the view on the cursor. */
  public static void reset() {
    ImageCanvas c = instance;
    c.count = 0;
    c.viewX = c.cursorX - c.getWidth() / c.scale / 2;
    c.viewY = c.cursorY - c.getHeight() / c.scale / 2;
    c.place();
    c.dirty = true;
  }

  /** Moves the view so that the cursor is in it; true when it moved. */
  private boolean place() {
    int x = viewX, y = viewY;
    viewX = view(cursorX, viewX, width, getWidth() / scale);
    viewY = view(cursorY, viewY, height, getHeight() / scale);
    return x != viewX || y != viewY;
  }

  private static int view(int c, int v, int size, int visible) {
    if (c < v) {
      v = c;
    } else if (c >= v + visible) {
      v = c - visible + 1;
    }
    return Math.max(0, Math.min(v, size - visible));
  }

  /** Screen position of the image's first pixel: centred when the image fits the screen. */
  private int origin(int v, int size, int screen) {
    return size * scale <= screen ? (screen - size * scale) / 2 : -v * scale;
  }

  /** The tool in use; changing it drops the pending points and the pen. */
  private int tool() {
    int t = toolSlots[activeSlot];
    if (t != pointTool) {
      pointTool = t;
      count = 0;
      pen = false;
    }
    return t;
  }

  protected void keyPressed(int keyCode) {
    int t = tool(), step = Settings.bStep;
    switch (keyCode) {
      case Screen.SOFT_LEFT:
        ImageEditor.showMainMenu();
        break;
      case Screen.SOFT_RIGHT:
        ImageEditor.showOtherMenu();
        break;
      case KEY_NUM1:
        ImageEditor.showInstrumentList();
        break;
      case KEY_NUM3:
        if (t < 5) {
          ImageEditor.showPrimitiveForm();
        } else if (t < 8) {
          ImageEditor.showSelectionMenu();
        } else if (t == 8) {
          ImageEditor.showFloodFillForm();
        } else {
          ImageEditor.showGradientMenu();
        }
        break;
      case KEY_NUM7:
        ImageEditor.showEffectMenu();
        break;
      case KEY_NUM9:
        ImageEditor.showToolPanel();
        break;
      case KEY_STAR:
        activeSlot = 1 - activeSlot;
        tool();
        update(true);
        break;
      case KEY_POUND:
        paletteIndex = 1 - paletteIndex;
        break;
      case KEY_NUM2:
        move(0, -step);
        break;
      case KEY_NUM4:
        move(-step, 0);
        break;
      case KEY_NUM6:
        move(step, 0);
        break;
      case KEY_NUM8:
        move(0, step);
        break;
      default:
        int action = getGameAction(keyCode);
        if (action == FIRE) {
          fire(t);
        } else if (action == UP) {
          move(0, -1);
        } else if (action == DOWN) {
          move(0, 1);
        } else if (action == LEFT) {
          move(-1, 0);
        } else if (action == RIGHT) {
          move(1, 0);
        }
    }
  }

  private void move(int dx, int dy) {
    int x = cursorX, y = cursorY;
    setClip(x, y, x, y);
    cursorX = Math.max(0, Math.min(width - 1, x + dx));
    cursorY = Math.max(0, Math.min(height - 1, y + dy));
    setClip(cursorX, cursorY, cursorX, cursorY);
    if (pen) {
      painting = true;
      stroke(x, y);
      painting = false;
    }
    update(place() || count > 0);
  }

  /** The pen's line from (x, y) to the cursor. */
  private void stroke(int x, int y) {
    xs[0] = x;
    ys[0] = y;
    xs[1] = cursorX;
    ys[1] = cursorY;
    begin(2);
    line(null, x, y, cursorX, cursorY);
    end();
  }

  private void fire(int t) {
    int x = cursorX, y = cursorY;
    setClip(x, y, x, y);
    painting = true;
    if (t == 0) {
      pen = !pen;
      if (pen) {
        stroke(x, y);
      }
    } else if (t == 8) {
      if (selection.contains(x, y)) {
        flood(x, y);
      }
    } else if (t == 7 && count > 0 && xs[count - 1] == x && ys[count - 1] == y) {
      selection.setPolygon(xs, ys, count);
      count = 0;
      dirty = true;
    } else {
      if (count == xs.length) {
        int[] a = new int[count * 2], b = new int[count * 2];
        System.arraycopy(xs, 0, a, 0, count);
        System.arraycopy(ys, 0, b, 0, count);
        xs = a;
        ys = b;
      }
      xs[count] = x;
      ys[count++] = y;
      if (t != 7 && count == (t == 3 ? 3 : 2)) {
        shape(t);
        count = 0;
      }
    }
    painting = false;
    update(false);
  }

  /** Acts on the pending points of tool t: a shape, a selection or the gradient. */
  private void shape(int t) {
    int x0 = xs[0], y0 = ys[0], x1 = xs[1], y1 = ys[1];
    if (t == 5 || t == 6) {
      selection.set(t == 5 ? Selection.RECTANGLE : Selection.ELLIPSE, x0, y0, x1, y1);
      dirty = true;
    } else if (t == 9) {
      tools.fillLinearGradient(palette[paletteIndex], palette[1 - paletteIndex], x0, y0, x1, y1,
          gradientType);
    } else {
      begin(count);
      if (fill && t == 2) {
        tools.fillHelper.fillEllipse(x0, y0, x1, y1, palette[paletteIndex]);
      } else if (fill && t == 4) {
        tools.fillHelper.fillRect(x0, y0, x1, y1, palette[paletteIndex]);
      }
      figure(null, t, x0, y0, x1, y1, xs[2], ys[2]);
      end();
    }
  }

  /** Flood fill at (x, y), pixels outside a non-rectangular selection restored afterwards. */
  private void flood(int x, int y) {
    int[] old = null;
    if (selection.shape != Selection.RECTANGLE) {
      old = new int[pixels.length];
      System.arraycopy(pixels, 0, old, 0, old.length);
    }
    tools.floodFill(x, y, toleranceValue);
    Selection s = selection;
    // The fill stays inside the selection's bounds, so only they are looked at.
    for (int j = s.top; old != null && j <= s.bottom; j++) {
      for (int i = s.left; i <= s.right; i++) {
        if (!s.contains(i, j)) {
          pixels[i + j * width] = old[i + j * width];
        }
      }
    }
    applyRegion(s.left, s.top, s.right, s.bottom);
  }

  /** A new mask over the first n pending points, widened by the diameter. */
  private void begin(int n) {
    int x0 = xs[0], y0 = ys[0], x1 = x0, y1 = y0, r = diameter / 2 + 2;
    for (int i = 1; i < n; i++) {
      x0 = Math.min(x0, xs[i]);
      y0 = Math.min(y0, ys[i]);
      x1 = Math.max(x1, xs[i]);
      y1 = Math.max(y1, ys[i]);
    }
    mx = Math.max(0, x0 - r);
    my = Math.max(0, y0 - r);
    mw = Math.min(width - 1, x1 + r) - mx + 1;
    mh = Math.min(height - 1, y1 + r) - my + 1;
    mask = new byte[mw * mh];
  }

  /** Lays the palette colour on the image by the mask's coverage. */
  private void end() {
    int c = palette[paletteIndex];
    for (int j = 0; j < mh; j++) {
      for (int i = 0; i < mw; i++) {
        int m = mask[i + j * mw] & 0xFF, k = mx + i + (my + j) * width;
        if (m > 0) {
          pixels[k] = NoiseUtil.blend(pixels[k], (((c >>> 24) * m / 255) << 24) | (c & 0xFFFFFF));
        }
      }
    }
    mask = null;
    applyRegion(mx, my, mx + mw - 1, my + mh - 1);
  }

  /** A disc of the diameter at (x, y) into the mask, with a soft edge when antialiased. */
  private void stamp(float x, float y) {
    float r = diameter / 2f;
    if (!antialias) {
      // Rounded to a pixel; even diameters centred between pixels.
      float half = (diameter + 1) % 2 / 2f;
      x = (float) Math.floor(x + 0.5f) + half;
      y = (float) Math.floor(y + 0.5f) + half;
    }
    for (int j = (int) (y - r - 1); j <= y + r + 1; j++) {
      for (int i = (int) (x - r - 1); i <= x + r + 1; i++) {
        int k = i - mx, l = j - my;
        if (k >= 0 && l >= 0 && k < mw && l < mh) {
          float d = (float) Math.sqrt((i - x) * (i - x) + (j - y) * (j - y));
          int m = 0;
          if (antialias) {
            m = (int) (255 * NoiseUtil.clamp(0f, 1f, r + 0.5f - d));
          } else if (d <= r) {
            m = 255;
          }
          if (m > (mask[k + l * mw] & 0xFF)) {
            mask[k + l * mw] = (byte) m;
          }
        }
      }
    }
  }

  /** A line between pixel centres: onto the screen when g is given, else into the mask. */
  private void line(Graphics g, float ax, float ay, float bx, float by) {
    if (g != null) {
      g.drawLine(sx(ax), sy(ay), sx(bx), sy(by));
      return;
    }
    int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
    for (int i = 0; i <= n; i++) {
      stamp(ax + (bx - ax) * i / n, ay + (by - ay) * i / n);
    }
  }

  /**
   * The outline of tool t's shape: ellipse (2, 6) or rectangle (4, 5) with corners (x0, y0) and
   * (x1, y1), curve (3) from (x0, y0) to (x1, y1) bent toward (x2, y2), else a line.
   */
  private void figure(Graphics g, int t, int x0, int y0, int x1, int y1, int x2, int y2) {
    if (t == 2 || t == 6) {
      float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f, a = Math.abs(x1 - x0) / 2f, b = Math.abs(y1 - y0) / 2f;
      int n = (int) (2 * (a + b)) + 8;
      for (int i = 0; i < n; i++) {
        double p = 2 * Math.PI * i / n, q = 2 * Math.PI * (i + 1) / n;
        line(g, cx + a * (float) Math.cos(p), cy + b * (float) Math.sin(p), cx + a * (float) Math.cos(q),
            cy + b * (float) Math.sin(q));
      }
    } else if (t == 4 || t == 5) {
      line(g, x0, y0, x1, y0);
      line(g, x1, y0, x1, y1);
      line(g, x1, y1, x0, y1);
      line(g, x0, y1, x0, y0);
    } else if (t == 3) {
      int n = Math.abs(x0 - x2) + Math.abs(y0 - y2) + Math.abs(x2 - x1) + Math.abs(y2 - y1) + 4;
      float px = x0, py = y0;
      for (int i = 1; i <= n; i++) {
        float u = (float) i / n, v = 1 - u;
        float qx = v * v * x0 + 2 * v * u * x2 + u * u * x1, qy = v * v * y0 + 2 * v * u * y2 + u * u * y1;
        line(g, px, py, qx, qy);
        px = qx;
        py = qy;
      }
    } else {
      line(g, x0, y0, x1, y1);
    }
  }

  private int sx(float x) {
    return ox + (int) (x * scale) + scale / 2;
  }

  private int sy(float y) {
    return oy + (int) (y * scale) + scale / 2;
  }

  protected void paint(Graphics g) {
    int w = getWidth(), h = getHeight(), s = scale;
    if (dirty) {
      dirty = false;
      g.setClip(0, 0, w, h);
    }
    g.setColor(BACK[background]);
    g.fillRect(0, 0, w, h);
    if (image == null) {
      return;
    }
    ox = origin(viewX, width, w);
    oy = origin(viewY, height, h);
    if (s == 1) {
      g.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
    } else {
      // The part of the image inside the clip, each pixel widened s times, drawn as an image:
      // MicroEmulator's drawRGB neither clips nor blends by alpha.
      int cx = g.getClipX(), cy = g.getClipY();
      int a = Math.max(Math.max(cx, 0), ox), b = Math.min(Math.min(cx + g.getClipWidth(), w), ox + width * s);
      int y0 = Math.max(Math.max(cy, 0), oy);
      int y1 = Math.min(Math.min(cy + g.getClipHeight(), h), oy + height * s);
      if (a < b && y0 < y1) {
        int[] block = new int[(b - a) * (y1 - y0)];
        for (int y = y0, i = 0; y < y1; y++) {
          for (int x = a; x < b; x++) {
            block[i++] = pixels[(x - ox) / s + (y - oy) / s * width];
          }
        }
        g.drawImage(Image.createRGBImage(block, b - a, y1 - y0, true), a, y0, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setColor(0x00A0FF);
    Selection q = selection;
    if (q.shape == Selection.FREE) {
      for (int i = 0; i < q.count; i++) {
        line(g, q.xs[i], q.ys[i], q.xs[(i + 1) % q.count], q.ys[(i + 1) % q.count]);
      }
    } else if (q.shape == Selection.ELLIPSE || q.left > 0 || q.top > 0 || q.right < width - 1
        || q.bottom < height - 1) {
      figure(g, q.shape == Selection.ELLIPSE ? 6 : 5, q.left, q.top, q.right, q.bottom, 0, 0);
    }
    int t = tool(), cx = cursorX, cy = cursorY;
    for (int i = 0; i < count; i++) {
      g.drawRect(sx(xs[i]) - 2, sy(ys[i]) - 2, 4, 4);
      if (t == 7) {
        line(g, xs[i], ys[i], i + 1 < count ? xs[i + 1] : cx, i + 1 < count ? ys[i + 1] : cy);
      }
    }
    if (count > 0 && t != 7) {
      if (t == 3 && count == 2) {
        figure(g, 3, xs[0], ys[0], xs[1], ys[1], cx, cy);
      } else {
        figure(g, t == 3 ? 1 : t, xs[0], ys[0], cx, cy, 0, 0);
      }
    }
    // The crosshair, light on dark pixels and dark on light ones, leaves the pixel visible.
    int c = pixels[indexAt(cx, cy)], px = sx(cx), py = sy(cy), a = s / 2 + 1;
    g.setColor(((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) < 384 ? 0xFFFFFF : 0);
    g.drawLine(px - a - 3, py, px - a, py);
    g.drawLine(px + a, py, px + a + 3, py);
    g.drawLine(px, py - a - 3, px, py - a);
    g.drawLine(px, py + a, px, py + a + 3);
  }
}
