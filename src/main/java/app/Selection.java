package app;

/**
 * The selected part of the canvas image: a rectangle, an ellipse or a free polygon, within the
 * inclusive bounds left, top, right and bottom.
 */
public final class Selection {

  public static final byte RECTANGLE = 0, ELLIPSE = 1, FREE = 2;

  public int left, top, right, bottom;
  public byte shape;
  private final ImageCanvas canvas;
  /** The polygon's corners, for FREE. */
  int[] xs, ys;
  int count;

  public Selection(ImageCanvas canvas) {
    this.canvas = canvas;
  }

  /** Selects the whole image. */
  public void selectAll() {
    set(RECTANGLE, 0, 0, canvas.width - 1, canvas.height - 1);
  }

  /** A rectangle or the ellipse inside it, with corners (x0, y0) and (x1, y1) in any order. */
  public void set(byte shape, int x0, int y0, int x1, int y1) {
    this.shape = shape;
    left = Math.min(x0, x1);
    right = Math.max(x0, x1);
    top = Math.min(y0, y1);
    bottom = Math.max(y0, y1);
  }

  /** The polygon through the first n points, its edges included. */
  public void setPolygon(int[] x, int[] y, int n) {
    xs = new int[n];
    ys = new int[n];
    System.arraycopy(x, 0, xs, 0, n);
    System.arraycopy(y, 0, ys, 0, n);
    count = n;
    set(FREE, x[0], y[0], x[0], y[0]);
    for (int i = 1; i < n; i++) {
      left = Math.min(left, x[i]);
      right = Math.max(right, x[i]);
      top = Math.min(top, y[i]);
      bottom = Math.max(bottom, y[i]);
    }
  }

  public boolean contains(int x, int y) {
    if (x < left || x > right || y < top || y > bottom) {
      return false;
    }
    if (shape == ELLIPSE) {
      long w = right - left + 1, h = bottom - top + 1, dx = 2 * x - left - right, dy = 2 * y - top - bottom;
      return dx * dx * h * h + dy * dy * w * w <= w * w * h * h;
    }
    if (shape == FREE) {
      // Even-odd rule on a ray toward +x; points on an edge count as inside.
      boolean in = false;
      for (int i = 0, j = count - 1; i < count; j = i++) {
        int xi = xs[i], yi = ys[i], xj = xs[j], yj = ys[j];
        long cross = (long) (xj - xi) * (y - yi) - (long) (yj - yi) * (x - xi);
        if (cross == 0 && (x - xi) * (x - xj) <= 0 && (y - yi) * (y - yj) <= 0) {
          return true;
        }
        if ((yi > y) != (yj > y) && (cross > 0) == (yj > yi)) {
          in = !in;
        }
      }
      return in;
    }
    return true;
  }

  public boolean containsIndex(int index) {
    return contains(index % canvas.width, index / canvas.width);
  }
}
