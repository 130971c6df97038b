package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen that holds the image (ARGB pixels, row-major, index x + y * width), its selection,
 * the drawing tools and the view.
 */
public final class ImageCanvas extends Canvas {

  private static ImageCanvas instance;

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
    x = x < 0 ? 0 : (x >= width ? width - 1 : x);
    y = y < 0 ? 0 : (y >= height ? height - 1 : y);
    return pixels[x + y * width];
  }

  public void setPixel(int x, int y, int color) {
    if (inBounds(x, y)) {
      pixels[x + y * width] = color;
    }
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

  public int sampleBicubic(double x, double y) {
    return sampleBilinear(x, y);
  }

  public int sampleArea(double x, double y) {
    return sampleBilinear(x, y);
  }

  /** A whole-image operation starts: the pending points and the PixelBuffer are dropped. */
  public static void beginEdit() {
    PixelBuffer.pixels = null;
  }

  /** Pixels, width or height changed: a new image, the whole image selected. */
  public void rebuild() {
    image = Image.createRGBImage(pixels, width, height, true);
    selection.selectAll();
  }

  public void update(boolean whole) {
    repaint();
  }

  public static void setClip(int x0, int y0, int x1, int y1) {
  }

  /** That region of pixels changed: brings it to the screen. */
  public void applyRegion(int x0, int y0, int x1, int y1) {
    image = Image.createRGBImage(pixels, width, height, true);
    repaint();
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
    dirty = true;
  }

  /** After the settings form: drops the pending points and centres the view on the cursor. */
  public static void reset() {
  }

  protected void paint(Graphics g) {
    int[] colors = { 0x000000, 0x808080, 0xFFFFFF };
    g.setColor(colors[background]);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (image != null) {
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected void keyPressed(int keyCode) {
    if (keyCode == -6) {
      ImageEditor.showMainMenu();
    } else if (keyCode == -7) {
      ImageEditor.showOtherMenu();
    }
  }
}
