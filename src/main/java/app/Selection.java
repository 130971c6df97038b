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

  public Selection(ImageCanvas canvas) {
    this.canvas = canvas;
  }

  /** Selects the whole image. */
  public void selectAll() {
    shape = RECTANGLE;
    left = top = 0;
    right = canvas.width - 1;
    bottom = canvas.height - 1;
  }

  public boolean contains(int x, int y) {
    if (x < left || x > right || y < top || y > bottom) {
      return false;
    }
    return true;
  }

  public boolean containsIndex(int index) {
    return contains(index % canvas.width, index / canvas.width);
  }
}
