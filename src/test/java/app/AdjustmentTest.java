/*
 * Drives the adjustment dialogs with simulated key presses and checks the canvas pixel by pixel
 * against a model of each adjustment. image makes a blank canvas of alternating A and B columns,
 * with a selection rectangle for odd indices. open walks from the canvas through the menus to the
 * dialog, and expect computes what each adjustment should produce.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MenuList;

/** Runs in name order: the slider test leaves brightness at 12. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdjustmentTest {

  /**
   * W is even, so i % 2 over the pixel array equals x % 2 and the stripes run as columns.
   */
  static final int A = 0xFF204060, B = 0xFFC0A080, W = 12, H = 10;

  /** Stripes of A and B; odd menu indices work on a selection. */
  static ImageCanvas image(boolean selection) throws Exception {
    ImageCanvas c = blank(W, H);
    for (int i = 0; i < W * H; i++) {
      c.pixels[i] = i % 2 == 0 ? A : B;
    }
    c.rebuild();
    if (selection) {
      c.selection.left = 3;
      c.selection.top = 2;
      c.selection.right = 8;
      c.selection.bottom = 6;
    }
    return c;
  }

  /** Opens adjustment i from the other menu and returns the dialog. */
  static ParamDialog open(int i) throws Exception {
    press(SOFT_RIGHT);
    choose(3);
    choose(i);
    return (ParamDialog) current();
  }

  static int ch(int c, int s) {
    return c >> s & 255;
  }

  static int map(int c, int[] f) {
    return 0xFF000000 | f[ch(c, 16)] << 16 | f[ch(c, 8)] << 8 | f[ch(c, 0)];
  }

  /** What adjustment i does to colour v with the other stripe colour w, after its keys. */
  static int expect(int i, int v, int w) {
    int[] f = new int[256];
    for (int x = 0; x < 256; x++) {
      // Per-channel tables: 1 inverts, 2 stretches by 1.5 about 128, 3 adds 10, 5 rounds down to
      // multiples of 25. For example, 1.5 * 32 - 64 = -16, which clamps to 0.
      f[x] = i == 1 ? 255 - x : i == 2 ? (int) (x * 1.5f - 64) : i == 3 ? x + 10 : i == 5 ? x - x % 25 : x;
      f[x] = Math.max(0, Math.min(255, f[x]));
    }
    if (i == 4) {
      // Adjustment 4 maps the grey mean g to (g + 80 capped, g + 40, g). For A, g = (32 + 64 + 96)
      // / 3 = 64, giving 0xFF906840.
      int g = (ch(v, 16) + ch(v, 8) + ch(v, 0)) / 3;
      return 0xFF000000 | Math.min(255, g + 80) << 16 | (g + 40) << 8 | g;
    }
    if (i == 7) {
      for (int s = 0; s < 24; s += 8) {
        // Adjustment 7 moves each channel away from the other stripe's value by 0.75 of the
        // difference, rounded and clamped.
        int x = (int) (1.75f * ch(v, s) - 0.75f * ch(w, s) + 0.5f);
        v = v & ~(255 << s) | Math.max(0, Math.min(255, x)) << s;
      }
      return v;
    }
    // 6 adds 3 to red and 8 takes 3 from alpha, matching the three RIGHT or LEFT presses made for
    // them.
    return i == 6 ? v + (3 << 16) : i == 8 ? v - (3 << 24) : map(v, f);
  }

  @Test
  public void eachAdjustmentPreviewsAndOkWritesIt() throws Exception {
    // 0, the quantizer, is EffectsTest's.
    for (int i = 1; i < 9; i++) {
      ImageCanvas c = image(i % 2 == 1);
      Selection s = c.selection;
      open(i);
      if (i == 6 || i == 8) {
        press(i == 6 ? RIGHT : LEFT, i == 6 ? RIGHT : LEFT, i == 6 ? RIGHT : LEFT);
      }
      press(SOFT_LEFT);
      assertSame(c, current());
      for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
          int v = x % 2 == 0 ? A : B;
          // For 7, whose model uses the other stripe as the neighbour colour, the selection's left
          // and right columns are not checked.
          boolean in = s.contains(x, y), edge = i == 7 && (x == s.left || x == s.right);
          if (!edge) {
            assertEquals("adjustment " + i + " at " + x + "," + y,
                Integer.toHexString(in ? expect(i, v, A ^ B ^ v) : v), Integer.toHexString(c.pixels[x + y * W]));
          }
        }
      }
    }
  }

  @Test
  public void sliderRerunsAndBackLeavesTheImage() throws Exception {
    ImageCanvas c = image(false);
    open(3);
    // Opening the dialog previews at once into PixelBuffer.pixels: A plus 10 in each colour
    // channel.
    assertEquals(expect(3, A, B), PixelBuffer.pixels[0]);
    press(RIGHT, RIGHT);
    // Two RIGHT presses raise the amount from 10 to 12, which is 0x0C per channel.
    assertEquals(A + 0x0C0C0C, PixelBuffer.pixels[0]);
    press(SOFT_RIGHT);
    assertTrue(current() instanceof MenuList);
    // Back drops the preview buffer and leaves the canvas pixels unchanged.
    assertNull(PixelBuffer.pixels);
    assertEquals(A, c.pixels[0]);
    assertEquals(B, c.pixels[1]);
  }
}
