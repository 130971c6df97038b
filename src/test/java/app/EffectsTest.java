/*
 * Runs each of 19 effects on an elliptical selection of a test picture, accepting each ParamDialog
 * with its default values, and checks every pixel: outside the selection nothing may change,
 * inside a rule for that effect index must hold. The helpers compute the expected values from the
 * untouched copy of the picture that picture returns. A second test lowers the quantizer's colour
 * count, runs three quality settings on a rectangle selection and compares their squared error.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The effects menu and the quantizer adjustment, run by keys on a selection of a test picture. */
public class EffectsTest {

  /**
   * SPECK is (6, 11) and FLATPT (5, 3), both in the flat left half, as row-major indices.
   */
  static final int W = 24, H = 18, FLAT = 0xFF6080A0, RED = 0xFFC83232, SPECK = 6 + 11 * W, FLATPT = 5 + 3 * W;
  static ImageCanvas c;

  /** Left flat with a red speck, right a gradient; that selection; returns the pixels. */
  static int[] picture(byte shape) throws Exception {
    c = blank(W, H);
    for (int i = 0; i < W * H; i++) {
      // Left of column 12 the colour is FLAT; to the right red grows by 20 per column and green by
      // 15 per row, so (23, 17) gets red 220 and green 255.
      c.pixels[i] = i % W < 12 ? FLAT : 0xFF000000 | (i % W - 12) * 20 << 16 | i / W * 15 << 8;
    }
    c.pixels[SPECK] = RED;
    c.rebuild();
    // Insets the selection by one pixel on each side.
    c.selection.set(shape, 1, 1, W - 2, H - 2);
    return c.pixels.clone();
  }

  static int px(int[] s, int x, int y) {
    // Clamps x and y to the picture, so neighbourhoods at the border repeat the edge pixels.
    return s[Math.max(0, Math.min(W - 1, x)) + Math.max(0, Math.min(H - 1, y)) * W];
  }

  /** Per channel the k-th smallest of the 3x3 neighbourhood. */
  static int rank(int[] s, int x, int y, int k) {
    int out = 0;
    // Includes the alpha byte at shift 24, which is 255 throughout the picture.
    for (int sh = 0; sh < 32; sh += 8) {
      int[] v = new int[9];
      for (int i = 0; i < 9; i++) {
        v[i] = px(s, x + i % 3 - 1, y + i / 3 - 1) >>> sh & 255;
      }
      Arrays.sort(v);
      out |= v[k] << sh;
    }
    return out;
  }

  static boolean near(int[] s, int x, int y, int v) {
    for (int i = 0; i < 25; i++) {
      if (px(s, x + i % 5 - 2, y + i / 5 - 2) == v) {
        return true;
      }
    }
    return false;
  }

  static boolean grey(int v) {
    return (v >> 16 & 255) == (v & 255) && (v >> 8 & 255) == (v & 255);
  }

  static int solar(int v) {
    for (int s = 0; s < 24; s += 8) {
      // Inverts each colour channel above 127 by XOR with 255 and leaves alpha as it is.
      v ^= (v >> s & 255) > 127 ? 255 << s : 0;
    }
    return v;
  }

  @Test
  public void eachEffectDoesWhatItsNameSaysInsideTheSelection() throws Exception {
    for (int k = 0; k < 19; k++) {
      int[] s = picture(Selection.ELLIPSE);
      press(55);
      choose(k);
      assertTrue(current() instanceof ParamDialog);
      press(SOFT_LEFT);
      assertSame(c, current());
      int[] o = c.pixels;
      Set<Integer> src = new HashSet<Integer>(), out = new HashSet<Integer>();
      for (int v : s) {
        src.add(v);
      }
      boolean changed = false;
      for (int i = 0; i < W * H; i++) {
        int x = i % W, y = i / W, v = o[i], r = v >> 16 & 255, sr = s[i] >> 16 & 255;
        // Luminance with weights 77, 150 and 29 that sum to 256: FLAT (96, 128, 160) gives 31232
        // >> 8 = 122.
        int l = (77 * sr + 150 * (s[i] >> 8 & 255) + 29 * (s[i] & 255)) >> 8;
        String at = "effect " + k + " at " + x + "," + y + ": " + Integer.toHexString(v);
        if (!c.selection.contains(x, y)) {
          assertEquals(at, s[i], v);
          continue;
        }
        changed |= v != s[i];
        out.add(v);
        // Index 2 and 9 must be grey; 3 must be some source pixel within two steps; 6 and 7 source
        // colours only; 8 the per-channel median and 18 the minimum; 10 luminance stretched from
        // 10..140 to 0..255; 11 the inversion above; 12 and 15 grey on seven levels; 13 black or
        // white; 16 unchanged or black; 17 red cut to nine tenths where it exceeds 1.7 times green
        // and blue. Any other index passes.
        boolean ok = k == 2 || k == 9 ? grey(v)
            : k == 3 ? near(s, x, y, v)
            : k == 6 || k == 7 ? src.contains(v)
            : k == 8 || k == 18 ? v == rank(s, x, y, k == 8 ? 4 : 0)
            : k == 10 ? v == (0xFF000000 | 0x10101 * (l < 10 ? 0 : l >= 140 ? 255 : (l - 10) * 255 / 130))
            : k == 11 ? v == solar(s[i])
            : k == 12 || k == 15 ? grey(v) && (r * 6 + 127) / 255 * 255 / 6 == r
            : k == 13 ? v == 0xFF000000 || v == -1
            : k == 16 ? v == s[i] || v == 0xFF000000
            : k != 17 || v == (sr * 100 > 170 * Math.max(s[i] >> 8 & 255, s[i] & 255)
                ? s[i] & 0xFF00FFFF | sr * 9 / 10 << 16 : s[i]);
        assertTrue(at, ok);
      }
      assertTrue("effect " + k + " changes the picture", changed);
      if (k == 1 || k == 2 || k == 4 || k == 5 || k == 14) {
        assertEquals("flat under " + k, k == 1 ? 0xFF000000 : k == 2 ? 0xFF808080 : FLAT, o[FLATPT]);
      }
      if (k == 0 || k == 8) {
        assertEquals("speck under " + k, FLAT, o[SPECK]);
      }
      // (11, 8) borders the gradient, so effect 1, which turns the flat area black, must leave it
      // another colour.
      assertTrue(k != 1 || o[11 + 8 * W] != 0xFF000000);
      assertTrue(k != 5 || o[SPECK] != FLAT && o[SPECK] != RED);
      assertTrue(k != 6 || out.size() < 40);
    }
  }

  @Test
  public void quantizerQualitiesUseFourColoursAndTheFinerPassFitsBetter() throws Exception {
    long[] err = new long[3];
    for (int q = 0; q < 3; q++) {
      int[] s = picture(Selection.RECTANGLE);
      press(SOFT_RIGHT);
      choose(3);
      choose(0);
      // Only the first run presses LEFT 252 times; the later runs keep that lowered count and must
      // still give at most 4 colours.
      for (int n = q == 0 ? 252 : 0; n > 0; n--) {
        press(LEFT);
      }
      press(DOWN);
      for (int n = 0; n < q; n++) {
        press(RIGHT);
      }
      press(SOFT_LEFT);
      Set<Integer> out = new HashSet<Integer>();
      for (int i = 0; i < W * H; i++) {
        int v = c.pixels[i];
        if (!c.selection.contains(i % W, i / W)) {
          assertEquals(s[i], v);
          continue;
        }
        out.add(v);
        for (int sh = 0; sh < 24; sh += 8) {
          int d = (v >> sh & 255) - (s[i] >> sh & 255);
          // Sums the squared difference of the three colour channels over the selection, one total
          // per quality.
          err[q] += d * d;
        }
      }
      assertTrue("quality " + q + ": " + out.size(), out.size() <= 4 && out.size() > 1);
    }
    assertTrue(Arrays.toString(err), err[1] < err[0]);
  }
}
