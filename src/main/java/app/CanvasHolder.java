package app;

/**
 * Keeps a reference to the shared canvas, fetched once at construction.
 */
public final class CanvasHolder {
  
  public ImageCanvas canvas;
  
  public CanvasHolder() {
    canvas = ImageCanvas.getInstance();
  }
  public void water(int cx, int cy, int radius, float amplitude, int wavelength, int method) { }
  public void bulge(int cx, int cy, float radius, int method) { }
  public void sphere(int cx, int cy, float refraction, int sphereRadius, int refractionRadius, int method) { }
  public void turbulence(float power, int method) { }
  public void pinch(int cx, int cy, int angle, int radius, float amount, int method) { }
}
