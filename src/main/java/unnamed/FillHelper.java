package unnamed;

import app.ImageCanvas;
import app.Selection;

/**
 * Fills rectangles and ellipses of the canvas image with one colour.
 */
public class FillHelper {

  private final ImageCanvas canvas;

  public FillHelper(ImageCanvas canvas) {
    this.canvas = canvas;
  }

  /** The rectangle with corners (x0, y0) and (x1, y1), inclusive. */
  public void fillRect(int x0, int y0, int x1, int y1, int color) {
    fill(Selection.RECTANGLE, x0, y0, x1, y1, color);
  }

  /** The ellipse inside that rectangle. */
  public void fillEllipse(int x0, int y0, int x1, int y1, int color) {
    fill(Selection.ELLIPSE, x0, y0, x1, y1, color);
  }

  private void fill(byte shape, int x0, int y0, int x1, int y1, int color) {
    Selection area = new Selection(canvas);
    area.set(shape, x0, y0, x1, y1);
    for (int y = area.top; y <= area.bottom; y++) {
      for (int x = area.left; x <= area.right; x++) {
        if (area.contains(x, y)) {
          canvas.setPixel(x, y, color);
        }
      }
    }
  }
}
