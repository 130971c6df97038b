package unnamed;

import app.ImageCanvas;

public class FillHelper {
  public FillHelper(ImageCanvas canvas) { }
}
