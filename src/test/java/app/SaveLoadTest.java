/*
 * Saves a fixed 201x100 picture of 16 colours through ImageSaver onto the emulated memory card,
 * reads the file back both with ImageIO and with the program's ImageLoader, and compares channel
 * by channel within a tolerance. Format 0 is BMP, 1 PNG, 2 GIF and 3 JPEG, with
 * ImageSaver.colorType and quality as static settings. Hand-built 5x3 BMPs check ImageDecoder at
 * every bit depth and row order, broken input must make loadImage answer false, and one test opens
 * a saved file through the file browser menus.
 */
package app;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.ImageDecoder;
import unnamed.MenuList;

public class SaveLoadTest {

  /**
   * An odd width: a 24-bit BMP row of 603 bytes is padded to 604, which the length check in
   * bmpOverwritesALongerFile uses.
   */
  private static final int W = 201, H = 100, N = W * H;

  /** MicroEmulator can wait for ever on a broken PNG (all CRCs wrong). */
  @Rule
  public Timeout timeout = Timeout.seconds(20);

  /** 201x100 pixels of 16 colours at random. */
  private static int[] picture() {
    // A fixed seed, so every call returns the same pixels and picture() can serve as the expected
    // result after a save.
    Random r = new Random(1);
    int[] p = new int[N];
    for (int i = 0; i < N; i++) {
      p[i] = 0xFF000000 | r.nextInt(16) * 0x1F3D5B;
    }
    return p;
  }

  private static File save(String name, int format) throws Exception {
    ImageCanvas c = Phone.blank(W, H);
    c.pixels = picture();
    c.rebuild();
    // The path e:/other/ is the folder other under Phone.CARD, where the returned File points.
    ImageSaver.save("e:/other/" + name, format);
    return new File(Phone.CARD, "other/" + name);
  }

  /** Saves, reads with ImageIO (grey raw), opens in the program: as want, within tol. */
  private static void roundTrip(String name, int format, int[] want, int tol) throws Exception {
    File f = save(name, format);
    BufferedImage b = ImageIO.read(f);
    assertEquals(W + "x" + H, b.getWidth() + "x" + b.getHeight());
    int[] got = b.getRGB(0, 0, W, H, null, 0, W);
    // For a grey PNG the raw sample is copied into all three channels instead of the value from
    // getRGB.
    for (int i = 0; b.getType() == BufferedImage.TYPE_BYTE_GRAY && i < N; i++) {
      got[i] = 0xFF000000 | 0x10101 * b.getRaster().getSample(i % W, i / W, 0);
    }
    assertClose(name, want, got, tol);
    ImageCanvas c = Phone.blank(3, 3);
    // The second argument is 0 for BMP and -1 for the other formats.
    assertTrue(ImageLoader.loadImage(new FileInputStream(f), format == 0 ? 0 : -1));
    assertEquals(W + "x" + H, c.width + "x" + c.height);
    assertClose(name, want, c.pixels, tol);
  }

  private static void assertClose(String what, int[] want, int[] got, int tol) {
    for (int i = 0; i < want.length; i++) {
      for (int s = 0; s < 32; s += 8) {
        assertTrue(what + " pixel " + i, Math.abs((want[i] >> s & 255) - (got[i] >> s & 255)) <= tol);
      }
    }
  }

  @Test
  public void bmpOverwritesALongerFile() throws Exception {
    File f = new File(Phone.CARD, "other/t.bmp");
    f.getParentFile().mkdirs();
    new FileOutputStream(f).write(new byte[99999]);
    roundTrip("t.bmp", 0, picture(), 0);
    // 54 header bytes plus 100 rows of 604 bytes, 60454 in all, so the 99999 bytes written before
    // were cut off.
    assertEquals(54 + 604 * H, f.length());
  }

  @Test
  public void pngInEachColourType() throws Exception {
    int[] grey = picture();
    for (int i = 0; i < N; i++) {
      // The expected grey uses weights 0.299, 0.587 and 0.114, rounded, which is why colour type 0
      // allows a difference of 1.
      int p = grey[i], v = (int) Math.round(0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255));
      grey[i] = 0xFF000000 | v * 0x10101;
    }
    for (int type : new int[] { 0, 2, 3 }) {
      ImageSaver.colorType = type;
      roundTrip("t" + type + ".png", 1, type == 0 ? grey : picture(), type == 0 ? 1 : 0);
    }
  }

  @Test
  public void gif() throws Exception {
    roundTrip("t.gif", 2, picture(), 0);
  }

  @Test
  public void jpegIsCloseAndQualitySetsTheSize() throws Exception {
    ImageSaver.quality = 10;
    roundTrip("t.jpg", 3, picture(), 8);
    ImageSaver.quality = 0;
    // Quality 0 must give a smaller file than quality 10 for the same picture.
    assertTrue(save("low.jpg", 3).length() < new File(Phone.CARD, "other/t.jpg").length());
  }

  /** A 5x3 BMP (V4 header) of want's colours; up to 8 bits pixel i has the palette index i % colours. */
  private static byte[] bmp(int bits, boolean down, int[] want) {
    // off is 14 file header bytes plus the 108-byte V4 header, 122, plus the palette; each row is
    // padded to 4 bytes: 5 pixels of 4 bits need 20 bits and get 4 bytes, of 24 bits 120 bits and
    // 16 bytes.
    int colors = bits > 8 ? 0 : 1 << bits, off = 122 + 4 * colors, stride = (5 * bits + 31) / 32 * 4;
    ByteBuffer b = ByteBuffer.allocate(off + stride * 3).order(ByteOrder.LITTLE_ENDIAN);
    // A negative height marks the rows as stored top-down.
    b.put("BM".getBytes()).putInt(b.capacity()).putInt(0).putInt(off).putInt(108).putInt(5).putInt(down ? -3 : 3);
    b.putShort((short) 1).putShort((short) bits).putInt(0).putInt(0).putLong(0).putInt(colors).putInt(0);
    for (b.position(122); b.position() < off;) {
      // Palette entry j has colour j * 0x1F3D5B, the same step picture() uses.
      b.putInt((b.position() - 122) / 4 * 0x1F3D5B & 0xFFFFFF);
    }
    for (int i = 0; i < 15; i++) {
      int v = colors > 0 ? i % colors : i * 0x0A3C77 & 0xFFFFFF;
      want[i] = 0xFF000000 | (colors > 0 ? v * 0x1F3D5B : v);
      // Bottom-up files store the picture's last row first, hence row 2 - i / 5.
      int at = off + stride * (down ? i / 5 : 2 - i / 5) + i % 5 * bits / 8;
      if (colors > 0) {
        // Packs indices from the high bits: with 1 bit, pixel 2 of a row shifts by 8 - 1 - 2 = 5.
        b.put(at, (byte) (b.get(at) | v << 8 - bits - i % 5 * bits % 8));
      } else {
        // Above 8 bits the colour goes in blue, green, red order; for 32 bits the fourth byte
        // stays 0.
        b.put(at, (byte) v).put(at + 1, (byte) (v >> 8)).put(at + 2, (byte) (v >> 16));
      }
    }
    return b.array();
  }

  @Test
  public void decoderReadsEachDepthBottomUpAndTopDown() throws Exception {
    for (int bits : new int[] { 1, 4, 8, 24, 32 }) {
      for (boolean down : new boolean[] { false, true }) {
        int[] want = new int[15];
        int[] got = ImageDecoder.decode(new ByteArrayInputStream(bmp(bits, down, want)));
        assertArrayEquals(bits + " bits, top-down " + down, want, got);
        assertEquals("5x3", ImageDecoder.getWidth() + "x" + ImageDecoder.getHeight());
      }
    }
  }

  @Test
  public void brokenFileAnswersFalse() throws Exception {
    Phone.blank(4, 4);
    byte[] b = bmp(24, false, new int[15]);
    // 140 bytes hold the headers and only part of the pixels; then a wrong first magic byte; then
    // text that is no image at all.
    assertFalse(ImageLoader.loadImage(new ByteArrayInputStream(b, 0, 140), 0));
    b[0] = 'b';
    assertFalse(ImageLoader.loadImage(new ByteArrayInputStream(b), 0));
    assertFalse(ImageLoader.loadImage(new ByteArrayInputStream("not an image".getBytes()), -1));
  }

  @Test
  public void savedFileOpensThroughTheFileBrowser() throws Exception {
    File dir = new File(Phone.CARD, "other/browse");
    dir.mkdirs();
    ImageSaver.colorType = 2;
    save("browse/pic.png", 1);
    // A name without the dot before its extension is not listed; a broken picture is.
    new FileOutputStream(new File(dir, "xpng")).close();
    new FileOutputStream(new File(dir, "notpic.bmp")).write("not a picture".getBytes());
    ImageCanvas c = Phone.blank(3, 3);
    Settings.currentPath = "e:/other/browse/";
    ImageEditor.showMainMenu();
    MenuList menu = (MenuList) Phone.current();
    Phone.press(Phone.DOWN, Phone.FIRE);
    MenuList browser = (MenuList) Phone.current();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals("\"..\", pic.png and notpic.bmp", 2, browser.selectedIndex());
    // The two entries may be listed in either order, so the position of pic.png is read from its
    // label.
    int at = browser.labelAt(1).equals("pic.png") ? 1 : 2;
    Phone.press(at == 1 ? Phone.UP : Phone.DOWN, Phone.FIRE);
    assertSame(c, Phone.current());
    assertArrayEquals(picture(), c.pixels);

    // A failed open leaves no picture open: the main menu has neither Save nor Back.
    Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
    // Moves from ".." at 0 to notpic.bmp, which sits at 3 - at.
    for (int i = 0; i < 3 - at; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.FIRE);
    assertSame(browser, Phone.current());
    Phone.press(Phone.SOFT_RIGHT, Phone.DOWN);
    assertSame(menu, Phone.current());
    // With no picture open, Save is hidden, so the single DOWN lands on index 3, and the menu has
    // no back label.
    assertEquals("save is skipped", 3, menu.selectedIndex());
    assertNull(menu.backLabel);
  }
}
