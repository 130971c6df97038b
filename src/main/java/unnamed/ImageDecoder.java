/*
 * Reads and checks the 54-byte file and info header, reads the palette for depths up to 8 bits,
 * skips to the pixel offset and unpacks each padded row into ARGB. The size of the last image read
 * is kept in static fields that getWidth and getHeight return, so they must be read after decode
 * and are shared by every caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an uncompressed BMP of 1, 4, 8, 24 or 32 bits, bottom-up or top-down, into ARGB pixels
 * (opaque: the fourth byte of 32 bits is unused) and closes the stream. Anything else throws.
 */
public class ImageDecoder {
  private static int width, height;

  public static int[] decode(InputStream in) throws IOException {
    byte[] b = new byte[54];
    read(in, b, 54);
    int offset = u32(b, 10), header = u32(b, 14), h = u32(b, 22), pos = 54;
    int bits = u32(b, 28) & 0xFFFF;
    width = u32(b, 18);
    height = Math.abs(h);
    // Offset 30 is the BMP compression field, and only 0 (uncompressed) is accepted.
    if (b[0] != 'B' || b[1] != 'M' || header < 40 || u32(b, 30) != 0 || width <= 0 || h == 0
        || (bits != 1 && bits != 4 && bits != 8 && bits != 24 && bits != 32)) {
      throw new IOException("not a BMP");
    }
    int[] palette = new int[256];
    if (bits <= 8) {
      int n = u32(b, 46);
      // A colour count of 0, or one above 2 to the power bits, falls back to 2 to the power bits.
      if (n <= 0 || n > 1 << bits) {
        n = 1 << bits;
      }
      // The palette follows the info header, whose size is header. pos counts the bytes consumed
      // so that the later skip lands on the pixel offset.
      skip(in, 14 + header - pos);
      byte[] p = new byte[n * 4];
      read(in, p, p.length);
      pos = 14 + header + p.length;
      for (int i = 0; i < n; i++) {
        palette[i] = 0xFF000000 | u32(p, i * 4);
      }
    }
    skip(in, offset - pos);
    // Rows are padded to four bytes: 5 pixels of 24 bits give (120 + 31) / 32 * 4 = 16 bytes.
    int stride = (width * bits + 31) / 32 * 4, mask = (1 << bits) - 1;
    // The spare byte lets u32 read four bytes at the last 24-bit pixel without leaving the array.
    byte[] row = new byte[stride + 1];
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      read(in, row, stride);
      // A negative height means top-down rows. Otherwise the first row read is the bottom one.
      int o = (h < 0 ? y : height - 1 - y) * width;
      for (int x = 0; x < width; x++) {
        // Below 8 bits the leftmost pixel is in the high bits. With 4 bits, x = 1 gives bit 4 in
        // byte 0 and a shift of 8 - 4 - 4 = 0.
        int bit = x * bits;
        // OR-ing in 0xFF000000 hides the fourth byte u32 reads, which for 24 bits belongs to the
        // next pixel.
        pixels[o + x] = bits <= 8 ? palette[(row[bit >> 3] >> (8 - bits - (bit & 7))) & mask]
            : 0xFF000000 | u32(row, bit >> 3);
      }
    }
    in.close();
    return pixels;
  }

  public static int getWidth() {
    return width;
  }

  public static int getHeight() {
    return height;
  }

  private static int u32(byte[] b, int i) {
    return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | b[i + 3] << 24;
  }

  private static void read(InputStream in, byte[] b, int n) throws IOException {
    for (int i = 0; i < n;) {
      int r = in.read(b, i, n - i);
      if (r < 0) {
        throw new IOException("end of file");
      }
      i += r;
    }
  }

  private static void skip(InputStream in, int n) throws IOException {
    if (n < 0) {
      throw new IOException("bad offset");
    }
    while (n > 0) {
      // skip may move fewer bytes or none. On none, a one-byte read tells end of file apart from a
      // stalled skip.
      long s = in.skip(n);
      if (s <= 0) {
        if (in.read() < 0) {
          throw new IOException("end of file");
        }
        s = 1;
      }
      n -= s;
    }
  }
}
