package app;

/**
 * Keeps a reference to the shared canvas, fetched once at construction.
 */
public final class CanvasHolder {
  
  public ImageCanvas canvas;
  
  public CanvasHolder() {
    canvas = ImageCanvas.getInstance();
  }
  
  public void water(int cx, int cy, int radius, float amplitude, int wavelength, int method) {
    warp(0, cx, cy, radius, amplitude, wavelength, method);
  }

  public void bulge(int cx, int cy, float radius, int method) {
    warp(1, cx, cy, radius, 0, 0, method);
  }

  public void sphere(int cx, int cy, float refraction, int sphereRadius, int refractionRadius, int method) {
    warp(2, cx, cy, sphereRadius, refraction, refractionRadius, method);
  }

  public void turbulence(float power, int method) {
    warp(4, 0, 0, 0, power, 0, method);
  }

  public void pinch(int cx, int cy, int angle, int radius, float amount, int method) {
    warp(3, cx, cy, radius, angle, amount, method);
  }

  /**
   * Snapshots the selection and fills each selected pixel with the colour at its source point:
   * (cx, cy) plus its offset times f, within radius r (warps 0..3); marble (4) has no radius.
   */
  private void warp(int kind, int cx, int cy, float r, float p, float q, int method) {
    Selection s = canvas.selection;
    int w = s.right - s.left + 1;
    PixelBuffer.snapshot(s.left, s.top, w, s.bottom - s.top + 1);
    for (int y = s.top; y <= s.bottom; y++) {
      for (int x = s.left; x <= s.right; x++) {
        double dx = x - cx, dy = y - cy, d = Math.sqrt(dx * dx + dy * dy), t = d / r, f = 1;
        if (!s.contains(x, y) || kind < 4 && (d == 0 || t >= 1)) {
          continue;
        }
        switch (kind) {
          case 0:
            // Ripples: moved along the radius by up to amplitude * wavelength, fading to r.
            f += p * Math.sin(d / q * 2 * Math.PI) * (1 - t) * q / d;
            break;
          case 1:
            // Twice the size at the centre, back to 1 at r.
            f -= (1 - t) * (1 - t) / 2;
            break;
          case 2: {
            // A vertical ray meets the ball (height q) at z, bends by Snell's law and reaches the
            // picture plane at the source point.
            double z = q * Math.sqrt(1 - t * t), l = Math.sqrt(d * d * q * q * q * q + z * z * r * r * r * r);
            double nz = z * r * r / l, e = 1 / p, k = e * nz - Math.sqrt(1 - e * e * (1 - nz * nz));
            f -= z / (k * nz - e) * k * q * q / l;
            break;
          }
          case 3: {
            // Pinched by sin^-amount, then twisted by angle fading to 0 at r.
            f = ImageTools.power(Math.sin(Math.PI / 2 * t), -q);
            double a = Math.toRadians(p) * (1 - t) * (1 - t), c = Math.cos(a), n = Math.sin(a), ox = dx;
            dx = c * dx - n * dy;
            dy = n * ox + c * dy;
            break;
          }
          default: {
            // Marble: moved p pixels in the direction the noise gives.
            double a = NoiseUtil.noise(x / p, y / p) * Math.PI;
            dx += p * Math.sin(a);
            dy += p * Math.cos(a);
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
