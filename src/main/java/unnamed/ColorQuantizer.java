package unnamed;

public class ColorQuantizer {
  public ColorQuantizer(int[] pixels, int width, int height, int maxColors, boolean fine, boolean other) { }
  public int[] palette() { return new int[] { 0 }; }
  public int nearestIndex(int argb) { return 0; }
}
