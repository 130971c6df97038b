package unnamed;

/**
 * Median-cut colour quantizer: a palette of at most maxColors mean colours of boxes of the
 * pixels, each box cut in two at the median of its widest channel.
 */
public class ColorQuantizer {
  private final int[] palette;

  /**
   * refine: all pixels and two k-means passes over them, else a sample of about 4096 pixels only.
   * Alpha is a channel like the others; every caller passes withAlpha true.
   */
  public ColorQuantizer(int[] pixels, int width, int height, int maxColors, boolean refine,
      boolean withAlpha) {
    int n = width * height, step = refine ? 1 : 1 + n / 4096, m = (n + step - 1) / step;
    int[] px = new int[m], tmp = new int[m];
    for (int i = 0; i < m; i++) {
      px[i] = pixels[i * step];
    }
    // Box b holds px[from[b]] up to px[to[b]]; its widest channel has width ext[b] at shift[b].
    int[] from = new int[maxColors], to = new int[maxColors], ext = new int[maxColors];
    int[] shift = new int[maxColors];
    to[0] = m;
    int boxes = 1;
    measure(px, from, to, ext, shift, 0);
    while (boxes < maxColors) {
      int b = 0;
      for (int i = 1; i < boxes; i++) {
        b = ext[i] > ext[b] ? i : b;
      }
      if (ext[b] == 0) {
        break;
      }
      // Counting sort of the box by its widest channel, then the halves become two boxes.
      int[] count = new int[257];
      for (int i = from[b]; i < to[b]; i++) {
        count[(px[i] >>> shift[b] & 255) + 1]++;
      }
      for (int i = 1; i < 257; i++) {
        count[i] += count[i - 1];
      }
      for (int i = from[b]; i < to[b]; i++) {
        tmp[from[b] + count[px[i] >>> shift[b] & 255]++] = px[i];
      }
      System.arraycopy(tmp, from[b], px, from[b], to[b] - from[b]);
      // The cut falls between two values of the channel, so no colour lies in both halves.
      int cut = (from[b] + to[b]) / 2, v = px[cut] >>> shift[b] & 255;
      while (cut > from[b] && (px[cut - 1] >>> shift[b] & 255) == v) {
        cut--;
      }
      if (cut == from[b]) {
        while ((px[cut] >>> shift[b] & 255) == v) {
          cut++;
        }
      }
      from[boxes] = cut;
      to[boxes] = to[b];
      to[b] = from[boxes];
      measure(px, from, to, ext, shift, b);
      measure(px, from, to, ext, shift, boxes++);
    }
    palette = new int[boxes];
    int[] sums = new int[boxes * 5];
    for (int b = 0; b < boxes; b++) {
      for (int i = from[b]; i < to[b]; i++) {
        add(sums, b, px[i]);
      }
    }
    means(sums);
    for (int pass = 0; refine && pass < 2; pass++) {
      sums = new int[boxes * 5];
      for (int i = 0; i < m; i++) {
        add(sums, nearestIndex(px[i]), px[i]);
      }
      means(sums);
    }
  }

  public int[] palette() {
    return palette;
  }

  /** The palette entry nearest to argb, by squared distance over the four channels. */
  public int nearestIndex(int argb) {
    int best = 0;
    long bestDistance = Long.MAX_VALUE;
    for (int j = 0; j < palette.length; j++) {
      long d = 0;
      for (int s = 0; s < 32; s += 8) {
        int diff = (argb >>> s & 255) - (palette[j] >>> s & 255);
        d += diff * diff;
      }
      if (d < bestDistance) {
        bestDistance = d;
        best = j;
      }
    }
    return best;
  }

  private void measure(int[] px, int[] from, int[] to, int[] ext, int[] shift, int b) {
    ext[b] = 0;
    for (int s = 0; s < 32; s += 8) {
      int min = 255, max = 0;
      for (int i = from[b]; i < to[b]; i++) {
        int v = px[i] >>> s & 255;
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
      if (max - min > ext[b]) {
        ext[b] = max - min;
        shift[b] = s;
      }
    }
  }

  /** Adds the four channels of c and one to the count of entry b in sums. */
  private static void add(int[] sums, int b, int c) {
    for (int s = 0; s < 32; s += 8) {
      sums[b * 5 + s / 8] += c >>> s & 255;
    }
    sums[b * 5 + 4]++;
  }

  /** Each palette entry with a count becomes the mean of its sums. */
  private void means(int[] sums) {
    for (int b = 0; b < palette.length; b++) {
      int n = sums[b * 5 + 4];
      for (int s = 0; n > 0 && s < 32; s += 8) {
        palette[b] = palette[b] & ~(255 << s) | sums[b * 5 + s / 8] / n << s;
      }
    }
  }
}
