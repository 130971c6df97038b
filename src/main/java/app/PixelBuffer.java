package app;

/**
 * The working copy of a rectangle of the canvas that filters, effects, warps and rotate write
 * into; the parameter dialog writes it back into the image at its origin when confirmed.
 */
public final class PixelBuffer {

  public static int[] pixels;
  public static int width, height;
  /** Canvas position of the buffer's top-left pixel. */
  public static int originX, originY;

  /** The canvas index of buffer position (x, y). */
  public static int indexAt(int x, int y) {
    return originX + x + (originY + y) * ImageCanvas.getInstance().width;
  }

  /** Copies that canvas rectangle into the buffer. */
  public static void snapshot(int x, int y, int w, int h) {
    ImageCanvas canvas = ImageCanvas.getInstance();
    pixels = null;
    originX = x;
    originY = y;
    width = w;
    height = h;
    pixels = new int[w * h];
    for (int row = 0; row < h; row++) {
      System.arraycopy(canvas.pixels, x + (y + row) * canvas.width, pixels, row * w, w);
    }
  }
}
