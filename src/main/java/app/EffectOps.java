package app;

public final class EffectOps {
  private static ImageCanvas canvas;
  public EffectOps() { canvas = ImageCanvas.getInstance(); }
  public static void oilPaint(int brush, int smoothness) { }
  public static void edgeDetect() { }
  public static void emboss(int angle) { }
  public static void frostedGlass(int radius) { }
  public static void relief(int angle) { }
  public static void gaussianBlur(int radius) { }
  public static void crystallize(int grid, int scale, boolean fadeEdges, int randomness) { }
  public static void smear(int shape, int distance, int angle) { }
  public static void median() { }
  public static void chrome() { }
  public static void threshold(int lower, int upper) { }
  public static void solarize() { }
  public static void dither(boolean color, int levels) { }
  public static void applyPalette(int[] palette) { }
  public static void zoomBlur(int radius) { }
  public static void diffusion(boolean color, int levels) { }
  public static void contour(int levels, int scale) { }
  public static void colorReplace(int tolerance, int saturation) { }
  public static void minimum() { }
}
