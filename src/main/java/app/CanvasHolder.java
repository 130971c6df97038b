package app;

/**
 * Keeps a reference to the shared canvas, fetched once at construction.
 */
public final class CanvasHolder {
  
  public ImageCanvas canvas;
  
  public CanvasHolder() {
    canvas = ImageCanvas.getInstance();
  }
  
}
