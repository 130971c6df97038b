package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class WarpTest {

  static final int N = 250;
  final int[] picture = new int[N * N];
  ParamDialog dialog;

  @Test
  public void eachWarpMovesPixelsWithinItsRadiusAroundTheCentre() throws Exception {
    // Red is x and green is y: each pixel tells where the warp sampled it.
    ImageCanvas c = Phone.blank(N, N);
    for (int i = 0; i < N * N; i++) {
      picture[i] = c.pixels[i] = 0xFF000000 | i % N << 16 | i / N << 8;
    }
    c.rebuild();
    ImageEditor.showOtherMenu();
    Phone.choose(4);
    // Water, bulge, sphere, marble, pinch: the offset k from the centre and the range of its
    // source's distance from the centre.
    int[] k = { 5, 20, 20, 0, 20 }, lo = { 6, 5, 5, 0, 21 }, hi = { 20, 19, 19, 0, 60 };
    for (int w = 0; w < 5; w++) {
      if (w > 0) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.SOFT_LEFT);
      dialog = (ParamDialog) Phone.current();
      assertEquals(N, PixelBuffer.width);
      assertEquals(N, PixelBuffer.height);
      if (w == 3) {
        // Marble has no radius: most pixels move.
        assertTrue(check(N * 2) > N * N / 2);
      } else {
        int runs = w == 1 ? 4 : 1;
        for (int q = 0; q < runs; q++) {
          if (runs > 1) {
            // Bulge at each quality, its centre moved by 6 and 2.
            Phone.press(q == 0 ? new int[] { 54, 50, Phone.DOWN, Phone.LEFT, Phone.FIRE } : new int[] { Phone.RIGHT, Phone.FIRE });
            assertEquals(q, dialog.valueAt(1));
          }
          int r = dialog.valueAt(0);
          assertTrue(check(r) > r * r / 2);
          int[] a = source(k[w]), b = source(-k[w]);
          assertEquals(a[0], -b[0], 1.5);
          assertEquals(a[1], -b[1], 1.5);
          assertEquals(w == 4, a[1] > 0);
          int d = (int) Math.sqrt(a[0] * a[0] + a[1] * a[1]);
          assertTrue(w + ": " + d, d >= lo[w] && d <= hi[w]);
        }
      }
      Phone.press(Phone.SOFT_RIGHT);
    }
  }

  @Test
  public void rotateTurnsTheImageAndKeepsItsCutSetting() throws Exception {
    ImageCanvas c = Phone.blank(20, 20);
    for (int i = 0; i < 400; i++) {
      picture[i] = c.pixels[i] = 0xFF000000 | i % 20 << 16 | i / 20 << 8;
    }
    c.rebuild();
    ImageEditor.showOtherMenu();
    Phone.choose(5);
    for (int i = 0; i < 90; i++) {
      Phone.press(Phone.RIGHT);
    }
    // Cut 0: where nothing turns in, the image stays.
    Phone.press(Phone.DOWN, Phone.LEFT, Phone.SOFT_LEFT);
    assertSame(c, Phone.current());
    // Clockwise about the centre (9, 9), as the corners turn: (x, y) comes from (y, 18 - x), row 0
    // and column 0 of the source included.
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 20; x++) {
        int from = x < 19 ? y + (18 - x) * 20 : x + y * 20;
        assertEquals(x + "," + y, picture[from], c.pixels[x + y * 20]);
      }
    }
    ImageEditor.showOtherMenu();
    Phone.choose(5);
    assertEquals(0, ((ParamDialog) Phone.current()).valueAt(1));
    Phone.press(Phone.SOFT_RIGHT);
  }

  /** Fails on a changed pixel at r or more from the centre; returns the changed ones within r / 2. */
  int check(int r) {
    int cx = dialog.centerX(), cy = dialog.centerY(), near = 0;
    for (int i = 0; i < N * N; i++) {
      int dx = i % N - cx, dy = i / N - cy, d = dx * dx + dy * dy;
      boolean changed = PixelBuffer.pixels[i] != picture[i];
      assertFalse(changed && d >= r * r);
      near += changed && 4 * d < r * r ? 1 : 0;
    }
    return near;
  }

  /** The source of the pixel dx right of the centre, from the centre. */
  int[] source(int dx) {
    int p = PixelBuffer.pixels[dialog.centerX() + dx + dialog.centerY() * N];
    return new int[] { (p >> 16 & 255) - dialog.centerX(), (p >> 8 & 255) - dialog.centerY() };
  }
}
