package app;

import java.util.Random;

/**
 * The effects menu: each effect reads canvas.pixels (neighbours clamped to the image) and writes
 * PixelBuffer.pixels only at selected positions. Angles are in degrees, amounts in percent.
 */
public final class EffectOps {
  private static ImageCanvas canvas;
  private static final Random rnd = new Random();
  /** Effects of run; those up to RANK read the 3x3 neighbourhood. */
  private static final int EDGE = 0, EMBOSS = 1, RELIEF = 2, CHROME = 3, RANK = 4, FROST = 5,
      THRESHOLD = 6, SOLARIZE = 7, DITHER = 8, REDEYE = 9, OIL = 10, ZOOM = 11;
  private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };
  /** Buffer size, the 3x3 neighbourhood of the pixel in work (row by row) and one channel of it. */
  private static int w, h;
  private static final int[] nb = new int[9], vals = new int[9];
  /** Oil paint's count and colour sums of each level. */
  private static int[] hist;
  /** The two parameters of the effect in run; what each means depends on the effect. */
  private static int param1, param2;
  /** The light direction, the Sobel result. */
  private static int lightX, lightY, gradientX, gradientY;
  /** The channel sums of add. */
  private static int sumAlpha, sumRed, sumGreen, sumBlue, sumWeight;

  /** Each effect sets the canvas itself (begin). */
  public EffectOps() {
  }

  /** Mean colour of the most frequent of 64 / smoothness brightness levels within brush. */
  public static void oilPaint(int brush, int smoothness) {
    run(OIL, brush, 64 / smoothness);
  }

  public static void edgeDetect() {
    run(EDGE, 0, 0);
  }

  public static void emboss(int angle) {
    light(angle);
    run(EMBOSS, 0, 0);
  }

  public static void frostedGlass(int radius) {
    run(FROST, radius, 0);
  }

  public static void relief(int angle) {
    light(angle);
    run(RELIEF, 0, 0);
  }

  public static void median() {
    run(RANK, 4, 0);
  }

  public static void minimum() {
    run(RANK, 0, 0);
  }

  public static void chrome() {
    light(45);
    run(CHROME, 0, 0);
  }

  public static void threshold(int lower, int upper) {
    run(THRESHOLD, lower, upper);
  }

  public static void solarize() {
    run(SOLARIZE, 0, 0);
  }

  /** Ordered 4x4 Bayer dither to levels per channel, grey unless color. */
  public static void dither(boolean color, int levels) {
    run(DITHER, color ? 1 : 0, levels - 1);
  }

  /** Red eyes: red above green and blue by more than tolerance drops to saturation of itself. */
  public static void colorReplace(int tolerance, int saturation) {
    run(REDEYE, tolerance, saturation);
  }

  /** Mean of 16 samples on the way to the selection's centre, up to radius of the way. */
  public static void zoomBlur(int radius) {
    run(ZOOM, radius, 0);
  }

  public static void applyPalette(int[] palette) {
    diffuse(palette, true, 0);
  }

  public static void diffusion(boolean color, int levels) {
    diffuse(null, color, levels);
  }

  public static void gaussianBlur(int radius) {
    int[] out = blur(radius);
    for (int i = 0; i < out.length; i++) {
      put(i % w, i / w, out[i]);
    }
  }

  /** Lines where the smoothed brightness crosses one of levels steps, drawn black. */
  public static void contour(int levels, int scale) {
    int[] out = blur(scale / 3);
    for (int i = 0; i < out.length; i++) {
      out[i] = lum(out[i]) * levels >> 8;
    }
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int l = out[x + y * w];
        if (x + 1 < w && out[x + 1 + y * w] != l || y + 1 < h && out[x + (y + 1) * w] != l) {
          put(x, y, at(x, y) & 0xFF000000);
        }
      }
    }
  }

  /**
   * Voronoi cells about scale pixels wide around points on a random (1), square (2), hexagonal (3)
   * or octagonal (4) grid, each point moved up to randomness tenths of a cell.
   */
  public static void crystallize(int grid, int scale, boolean fadeEdges, int randomness) {
    begin();
    int s = scale, cols = w / s + 3, rows = h / s + 3, per = grid == 4 ? 2 : 1;
    // Three values a point: x, y and a weight added to its squared distance; cells count from -1.
    double[] pts = new double[cols * rows * per * 3];
    for (int k = 0; k < pts.length; k += 3) {
      int cell = k / 3 / per, i = cell % cols - 1, j = cell / cols - 1;
      double x = i + 0.5, y = j + 0.5;
      if (grid == 1) {
        x = i + rnd.nextDouble();
        y = j + rnd.nextDouble();
      } else if (grid == 3) {
        x += (j & 1) * 0.5;
      } else if (grid == 4 && k / 3 % 2 == 1) {
        // The corner points weigh more, so their cells shrink to squares between octagons.
        x = i;
        y = j;
        pts[k + 2] = 0.2 * s * s;
      }
      pts[k] = (x + (rnd.nextDouble() - 0.5) * randomness / 10) * s;
      pts[k + 1] = (y + (rnd.nextDouble() - 0.5) * randomness / 10) * s;
    }
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (!selected(x, y)) {
          continue;
        }
        double d1 = Double.MAX_VALUE, d2 = d1;
        int best = 0;
        for (int j = Math.max(0, y / s - 1); j < Math.min(rows, y / s + 4); j++) {
          for (int i = Math.max(0, x / s - 1); i < Math.min(cols, x / s + 4); i++) {
            for (int k = (j * cols + i) * per * 3, e = k + per * 3; k < e; k += 3) {
              double dx = pts[k] - x, dy = pts[k + 1] - y, d = dx * dx + dy * dy + pts[k + 2];
              if (d < d1) {
                d2 = d1;
                d1 = d;
                best = k;
              } else if (d < d2) {
                d2 = d;
              }
            }
          }
        }
        int c = at((int) pts[best], (int) pts[best + 1]);
        if (fadeEdges) {
          int f = (int) ((Math.sqrt(d2) - Math.sqrt(d1)) * 1024 / s);
          c = f < 256 ? darken(c, f) : c;
        }
        PixelBuffer.pixels[x + y * w] = c;
      }
    }
  }

  /**
   * Strokes in the colour of random source pixels: crosses (0), lines (1), circles (2) or squares
   * (3) reaching distance from their centre, turned by angle degrees.
   */
  public static void smear(int shape, int distance, int angle) {
    begin();
    int d = distance, e = shape == 3 ? d * 3 / 2 : d, lim = d << 8;
    int cos = (int) (Math.cos(Math.toRadians(angle)) * 256);
    int sin = (int) (Math.sin(Math.toRadians(angle)) * 256);
    for (int n = 2 * w * h / strokeArea(shape, d); n > 0; n--) {
      int x = rnd.nextInt(w), y = rnd.nextInt(h), c = at(x, y);
      for (int py = Math.max(0, y - e); py < Math.min(h, y + e + 1); py++) {
        for (int px = Math.max(0, x - e); px < Math.min(w, x + e + 1); px++) {
          // (u, v): the offset turned back by angle, times 256.
          int dx = px - x, dy = py - y;
          int u = Math.abs(dx * cos + dy * sin), v = Math.abs(dy * cos - dx * sin);
          if (u <= lim && v <= lim && onStroke(shape, d, dx, dy, u, v)) {
            put(px, py, c);
          }
        }
      }
    }
  }

  /** The pixel count of one smear stroke of shape reaching distance d from its centre. */
  private static int strokeArea(int shape, int d) {
    if (shape == 0) {
      return 4 * d + 1;
    }
    if (shape == 1) {
      return 2 * d + 1;
    }
    return (2 * d + 1) * (2 * d + 1);
  }

  /**
   * Whether offset (dx, dy) from a smear stroke's centre, already within d of it along both turned
   * axes, is on a stroke of shape; (u, v) is the offset turned back by the stroke's angle, times 256.
   */
  private static boolean onStroke(int shape, int d, int dx, int dy, int u, int v) {
    if (shape == 0) {
      return u < 128 || v < 128;
    }
    if (shape == 1) {
      return v < 128;
    }
    return shape == 3 || dx * dx + dy * dy <= d * d;
  }

  /** The quantizer's palette pass comes without an instance, so the canvas is set here too. */
  private static void begin() {
    canvas = ImageCanvas.getInstance();
    w = PixelBuffer.width;
    h = PixelBuffer.height;
  }

  private static boolean selected(int x, int y) {
    return canvas.isSelected(PixelBuffer.indexAt(x, y));
  }

  private static void put(int x, int y, int argb) {
    if (selected(x, y)) {
      PixelBuffer.pixels[x + y * w] = argb;
    }
  }

  /** The canvas pixel at buffer position (x, y), clamped to the image. */
  private static int at(int x, int y) {
    return canvas.pixelAt(PixelBuffer.originX + x, PixelBuffer.originY + y);
  }

  private static int lum(int c) {
    return (77 * NoiseUtil.red(c) + 150 * NoiseUtil.green(c) + 29 * NoiseUtil.blue(c)) >> 8;
  }

  /** c with its colour channels set, clamped; alpha kept. */
  private static int rgb(int c, int r, int g, int b) {
    return NoiseUtil.argb(NoiseUtil.alpha(c), NoiseUtil.clampChannel(r), NoiseUtil.clampChannel(g),
        NoiseUtil.clampChannel(b));
  }

  /** c with its colour channels times f/256. */
  private static int darken(int c, int f) {
    return rgb(c, NoiseUtil.red(c) * f >> 8, NoiseUtil.green(c) * f >> 8, NoiseUtil.blue(c) * f >> 8);
  }

  private static void add(int c, int weight) {
    sumAlpha += NoiseUtil.alpha(c) * weight;
    sumRed += NoiseUtil.red(c) * weight;
    sumGreen += NoiseUtil.green(c) * weight;
    sumBlue += NoiseUtil.blue(c) * weight;
    sumWeight += weight;
  }

  /** The mean colour of what add summed; the sums start again. */
  private static int mean() {
    int c = NoiseUtil.argb(sumAlpha / sumWeight, sumRed / sumWeight, sumGreen / sumWeight,
        sumBlue / sumWeight);
    sumAlpha = sumRed = sumGreen = sumBlue = sumWeight = 0;
    return c;
  }

  /** The light direction from angle degrees, times 256. */
  private static void light(int angle) {
    lightX = (int) (Math.cos(Math.toRadians(angle)) * 256);
    lightY = (int) (-Math.sin(Math.toRadians(angle)) * 256);
  }

  /** Sobel gradient of the channel at shift (-1: brightness) over nb into gradientX, gradientY. */
  private static void sobel(int shift) {
    for (int i = 0; i < 9; i++) {
      vals[i] = shift < 0 ? lum(nb[i]) : nb[i] >> shift & 255;
    }
    gradientX = vals[2] + 2 * vals[5] + vals[8] - vals[0] - 2 * vals[3] - vals[6];
    gradientY = vals[6] + 2 * vals[7] + vals[8] - vals[0] - 2 * vals[1] - vals[2];
  }

  private static void run(int op, int a, int b) {
    begin();
    param1 = a;
    param2 = b;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (selected(x, y)) {
          for (int i = 0; op <= RANK && i < 9; i++) {
            nb[i] = at(x + i % 3 - 1, y + i / 3 - 1);
          }
          PixelBuffer.pixels[x + y * w] = effect(op, x, y, at(x, y));
        }
      }
    }
  }

  /** The new colour of buffer position (x, y), whose source colour is c. */
  private static int effect(int op, int x, int y, int c) {
    int r = NoiseUtil.red(c), g = NoiseUtil.green(c), b = NoiseUtil.blue(c), out = 0;
    switch (op) {
      case EDGE:
        out = c & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
          sobel(shift);
          out |= Math.min(255, (int) Math.sqrt(gradientX * gradientX + gradientY * gradientY)) << shift;
        }
        return out;
      case EMBOSS:
      case RELIEF:
      case CHROME:
        sobel(-1);
        int s = 128 + (gradientX * lightX + gradientY * lightY) / 1024;
        if (op == RELIEF) {
          return rgb(c, r + s - 128, g + s - 128, b + s - 128);
        }
        if (op == CHROME) {
          s = (int) (128 + 127 * Math.sin((s + lum(c)) * Math.PI / 128));
        }
        return rgb(c, s, s, s);
      case FROST:
        return at(x + rnd.nextInt(2 * param1 + 1) - param1, y + rnd.nextInt(2 * param1 + 1) - param1);
      case RANK:
        for (int shift = 0; shift < 32; shift += 8) {
          for (int i = 0; i < 9; i++) {
            int e = nb[i] >>> shift & 255, k = i;
            for (; k > 0 && vals[k - 1] > e; k--) {
              vals[k] = vals[k - 1];
            }
            vals[k] = e;
          }
          out |= vals[param1] << shift;
        }
        return out;
      case THRESHOLD:
        int l = lum(c);
        if (l < param1) {
          return c & 0xFF000000;
        }
        if (l >= param2) {
          return c | 0xFFFFFF;
        }
        // Between the two, a grey from black at lower to white at upper.
        int grey = (l - param1) * 255 / (param2 - param1);
        return rgb(c, grey, grey, grey);
      case SOLARIZE:
        return rgb(c, r > 127 ? 255 - r : r, g > 127 ? 255 - g : g, b > 127 ? 255 - b : b);
      case DITHER:
        int t = BAYER[(x & 3) + (y & 3) * 4];
        if (param1 == 0) {
          r = g = b = lum(c);
        }
        return rgb(c, order(r, t), order(g, t), order(b, t));
      case REDEYE:
        if (r * 100 > g * (100 + param1) && r * 100 > b * (100 + param1)) {
          return rgb(c, r * param2 / 100, g, b);
        }
        return c;
      case OIL:
        if (hist == null || hist.length != param2 * 4) {
          hist = new int[param2 * 4];
        }
        for (int i = 0; i < hist.length; i++) {
          hist[i] = 0;
        }
        int most = 0;
        for (int dy = -param1; dy <= param1; dy++) {
          for (int dx = -param1; dx <= param1; dx++) {
            int p = at(x + dx, y + dy), lv = (lum(p) * param2 >> 8) * 4;
            hist[lv + 1] += NoiseUtil.red(p);
            hist[lv + 2] += NoiseUtil.green(p);
            hist[lv + 3] += NoiseUtil.blue(p);
            most = ++hist[lv] > hist[most] ? lv : most;
          }
        }
        int n = hist[most];
        return rgb(c, hist[most + 1] / n, hist[most + 2] / n, hist[most + 3] / n);
      default: // ZOOM: 16 samples on the way to the centre, up to param1 percent of it
        for (int k = 0; k < 16; k++) {
          add(at(x + (w / 2 - x) * k * param1 / 1600, y + (h / 2 - y) * k * param1 / 1600), 1);
        }
        return mean();
    }
  }

  /** Channel v ordered-dithered to param2 + 1 levels by Bayer threshold t. */
  private static int order(int v, int t) {
    int q = v * param2, base = q / 255;
    return (base + ((q % 255) * 32 > (2 * t + 1) * 255 ? 1 : 0)) * 255 / param2;
  }

  /** The selection's colours Gaussian-blurred with sigma radius, whole buffer. */
  private static int[] blur(int radius) {
    begin();
    int k = 2 * radius, n = 2 * k + 1;
    int[] kw = new int[n], t = new int[w * (h + 2 * k)], out = new int[w * h];
    for (int i = 0; i < n; i++) {
      kw[i] = (int) (1024 * ImageTools.exp(-(i - k) * (i - k) / (2.0 * radius * radius)));
    }
    for (int y = 0; y < h + 2 * k; y++) {
      for (int x = 0; x < w; x++) {
        for (int i = 0; i < n; i++) {
          add(at(x + i - k, y - k), kw[i]);
        }
        t[x + y * w] = mean();
      }
    }
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        for (int i = 0; i < n; i++) {
          add(t[x + (y + i) * w], kw[i]);
        }
        out[x + y * w] = mean();
      }
    }
    return out;
  }

  /**
   * Floyd-Steinberg error diffusion to the nearest palette colour, or without a palette to levels
   * per channel (grey when color is false); with a palette, levels is not used.
   */
  private static void diffuse(int[] palette, boolean color, int levels) {
    begin();
    int[] cur = new int[3 * (w + 2)], next = new int[cur.length], v = new int[3], q = new int[3];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (!selected(x, y)) {
          continue;
        }
        int c = at(x, y), e = 3 * (x + 1);
        for (int i = 0; i < 3; i++) {
          v[i] = (color ? c >> 16 - 8 * i & 255 : lum(c)) + cur[e + i] / 16;
        }
        int out = 0;
        if (palette != null) {
          long best = Long.MAX_VALUE;
          for (int j = 0; j < palette.length; j++) {
            long d = 0;
            for (int i = 0; i < 3; i++) {
              int diff = v[i] - (palette[j] >> 16 - 8 * i & 255);
              d += diff * diff;
            }
            if (d < best) {
              best = d;
              out = palette[j];
            }
          }
        } else {
          for (int i = 0; i < 3; i++) {
            int l = (NoiseUtil.clampChannel(v[i]) * (levels - 1) + 127) / 255 * 255 / (levels - 1);
            out |= l << 16 - 8 * i;
          }
          out |= c & 0xFF000000;
        }
        for (int i = 0; i < 3; i++) {
          int err = v[i] - (out >> 16 - 8 * i & 255);
          cur[e + 3 + i] += 7 * err;
          next[e - 3 + i] += 3 * err;
          next[e + i] += 5 * err;
          next[e + 3 + i] += err;
        }
        PixelBuffer.pixels[x + y * w] = out;
      }
      int[] swap = cur;
      cur = next;
      next = swap;
      for (int i = 0; i < next.length; i++) {
        next[i] = 0;
      }
    }
  }
}
