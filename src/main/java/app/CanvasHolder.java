package app;

/**
 * Keeps a reference to the shared canvas, fetched once at construction.
 */
public final class CanvasHolder {
  
  public ImageCanvas canvas;
  
  public CanvasHolder() {
    canvas = ImageCanvas.getInstance();
  }
  
  // Each warp's own values, all float: 1 / refraction and x / power divide in float.
  /** Water: the ripple height, times wavelength, and the ripple length in pixels. */
  private float amplitude, wavelength;
  /** Sphere: the ball's refractive index and its height (the ray's z scale) in pixels. */
  private float refraction, refractionRadius;
  /** Pinch: the twist at the centre in degrees and the pinch exponent. */
  private float angle, amount;
  /** Marble: how far, in pixels, each pixel moves, also the noise's scale. */
  private float power;

  public void water(int cx, int cy, int radius, float amplitude, int wavelength, int method) {
    this.amplitude = amplitude;
    this.wavelength = wavelength;
    warp(0, cx, cy, radius, method);
  }

  public void bulge(int cx, int cy, float radius, int method) {
    warp(1, cx, cy, radius, method);
  }

  public void sphere(int cx, int cy, float refraction, int sphereRadius, int refractionRadius, int method) {
    this.refraction = refraction;
    this.refractionRadius = refractionRadius;
    warp(2, cx, cy, sphereRadius, method);
  }

  public void turbulence(float power, int method) {
    this.power = power;
    warp(4, 0, 0, 0, method);
  }

  public void pinch(int cx, int cy, int angle, int radius, float amount, int method) {
    this.angle = angle;
    this.amount = amount;
    warp(3, cx, cy, radius, method);
  }

  /**
   * Snapshots the selection and fills each selected pixel with the colour at its source point:
   * (cx, cy) plus its offset times f, within radius (warps 0..3); marble (4) has no radius. Each
   * warp reads its own fields, set by its public method.
   */
  private void warp(int kind, int cx, int cy, float radius, int method) {
    Selection s = canvas.selection;
    int w = s.right - s.left + 1;
    PixelBuffer.snapshot(s.left, s.top, w, s.bottom - s.top + 1);
    for (int y = s.top; y <= s.bottom; y++) {
      for (int x = s.left; x <= s.right; x++) {
        double dx = x - cx, dy = y - cy, d = Math.sqrt(dx * dx + dy * dy), t = d / radius, f = 1;
        if (!s.contains(x, y) || kind < 4 && (d == 0 || t >= 1)) {
          continue;
        }
        switch (kind) {
          case 0:
            // Ripples: moved along the radius by up to amplitude * wavelength, fading to radius.
            f += amplitude * Math.sin(d / wavelength * 2 * Math.PI) * (1 - t) * wavelength / d;
            break;
          case 1:
            // Twice the size at the centre, back to 1 at radius.
            f -= (1 - t) * (1 - t) / 2;
            break;
          case 2: {
            // A vertical ray meets the ball (height refractionRadius) at z, bends by Snell's law
            // and reaches the picture plane at the source point.
            double z = refractionRadius * Math.sqrt(1 - t * t);
            double l = Math.sqrt(d * d * refractionRadius * refractionRadius * refractionRadius
                * refractionRadius + z * z * radius * radius * radius * radius);
            double nz = z * radius * radius / l, e = 1 / refraction;
            double k = e * nz - Math.sqrt(1 - e * e * (1 - nz * nz));
            f -= z / (k * nz - e) * k * refractionRadius * refractionRadius / l;
            break;
          }
          case 3: {
            // Pinched by sin^-amount, then twisted by angle fading to 0 at radius.
            f = ImageTools.power(Math.sin(Math.PI / 2 * t), -amount);
            double a = Math.toRadians(angle) * (1 - t) * (1 - t), c = Math.cos(a), n = Math.sin(a);
            double ox = dx;
            dx = c * dx - n * dy;
            dy = n * ox + c * dy;
            break;
          }
          default: {
            // Marble: moved power pixels in the direction the noise gives.
            double a = NoiseUtil.noise(x / power, y / power) * Math.PI;
            dx += power * Math.sin(a);
            dy += power * Math.cos(a);
          }
        }
        double sx = cx + f * dx, sy = cy + f * dy;
        int i = x - s.left + (y - s.top) * w;
        switch (method) {
          case 0:
            PixelBuffer.pixels[i] = canvas.pixelAt((int) sx, (int) sy);
            break;
          case 1:
            PixelBuffer.pixels[i] = canvas.sampleBilinear(sx, sy);
            break;
          case 2:
            PixelBuffer.pixels[i] = canvas.sampleBicubic(sx, sy);
            break;
          case 3:
            PixelBuffer.pixels[i] = canvas.sampleArea(sx, sy);
            break;
        }
      }
    }
  }
}
