package app;

/**
 * Colour channel helpers and the smooth noise of the marble warp.
 */
public final class NoiseUtil {

  public static int alpha(int argb) {
    return argb >>> 24;
  }

  public static int red(int argb) {
    return (argb >> 16) & 0xFF;
  }

  public static int green(int argb) {
    return (argb >> 8) & 0xFF;
  }

  public static int blue(int argb) {
    return argb & 0xFF;
  }

  public static int argb(int a, int r, int g, int b) {
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /** Clamps a channel value to 0..255. */
  public static int clampChannel(int value) {
    if (value < 0) {
      return 0;
    }
    if (value > 255) {
      return 255;
    }
    return value;
  }

  public static float clamp(float min, float max, float value) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  /** 3t^2 - 2t^3 on 0..1, 0 below and 1 above. */
  public static float smoothstep(float t) {
    if (t <= 0f) {
      return 0f;
    }
    if (t >= 1f) {
      return 1f;
    }
    return t * t * (3f - 2f * t);
  }

  /** Each channel, alpha included, moved from c1 toward c2 by t (0..1). */
  public static int lerpColor(float t, int c1, int c2) {
    int a = alpha(c1) + (int) (t * (alpha(c2) - alpha(c1)));
    int r = red(c1) + (int) (t * (red(c2) - red(c1)));
    int g = green(c1) + (int) (t * (green(c2) - green(c1)));
    int b = blue(c1) + (int) (t * (blue(c2) - blue(c1)));
    return argb(a, r, g, b);
  }

  /** over laid on under by over's alpha. */
  public static int blend(int under, int over) {
    int a = alpha(over);
    if (a == 255) {
      return over;
    }
    if (a == 0) {
      return under;
    }
    int ua = alpha(under) * (255 - a) / 255;
    int outA = a + ua;
    int r = (red(over) * a + red(under) * ua) / outA;
    int g = (green(over) * a + green(under) * ua) / outA;
    int b = (blue(over) * a + blue(under) * ua) / outA;
    return argb(outA, r, g, b);
  }

  /** Smooth value noise in -1..1: random values at whole x, y, blended by smoothstep between. */
  public static float noise(float x, float y) {
    int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
    float sx = smoothstep(x - ix), sy = smoothstep(y - iy);
    float top = lattice(ix, iy) + sx * (lattice(ix + 1, iy) - lattice(ix, iy));
    float bottom = lattice(ix, iy + 1) + sx * (lattice(ix + 1, iy + 1) - lattice(ix, iy + 1));
    return top + sy * (bottom - top);
  }

  /** A fixed random value in -1..1 for a lattice point. */
  private static float lattice(int x, int y) {
    int h = x * 73856093 ^ y * 19349663;
    h = (h ^ (h >>> 13)) * 1274126177;
    return ((h ^ (h >>> 16)) & 0xFFFF) / 32767.5f - 1f;
  }
}
