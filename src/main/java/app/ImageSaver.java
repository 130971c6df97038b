/*
 * Encodes the canvas pixels into one of four image formats and writes them to a file connection.
 * save() copies the canvas's pixel array and size into static fields, opens or truncates the file
 * and hands off to one encoder. Every encoder sends its bytes through put(), which fills a
 * 4096-byte buffer, flushes it when full and keeps a running CRC for the PNG chunks. The GIF and
 * JPEG encoders share the bits and nbits accumulators: GIF packs codes lowest bit first through
 * code(), and JPEG packs them highest bit first through emit(). All state is static, so one save
 * must end before the next begins.
 */
package app;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.ColorQuantizer;

/**
 * Writes the canvas image to a file as BMP (24 bits), PNG (greyscale, truecolour or indexed, in
 * stored deflate blocks), GIF (LZW) or baseline JPEG (4:4:4, standard Huffman tables).
 */
public final class ImageSaver {
  /** The PNG colour type: 0 greyscale, 2 truecolour, 3 indexed. */
  public static int colorType = 2;
  /** The JPEG quality, 0..10. */
  public static int quality = 8;

  /**
   * JPEG: the luminance and chrominance quantization tables (natural order), the JFIF header, the
   * frame's components, the Huffman tables (DC and AC luminance, DC and AC chrominance) as a DHT
   * segment, and the scan header.
   */
  private static final String TABLES =
      "100b0a101828333d0c0c0e131a3a3c370e0d1018283945380e11161d3357503e"
      + "12162538446d674d182337405168715c31404e5767797865485c5f6270646763"
      + "1112182f6363636312151a4263636363181a3863636363632f42636363636363"
      + "6363636363636363636363636363636363636363636363636363636363636363"
      + "ffd8ffe000104a46494600010100000100010000" + "03011100021101031101" + "ffc401a2"
      + "0000010501010101010100000000000000000102030405060708090a0b"
      + "100002010303020403050504040000017d01020300041105122131410613516107"
      + "227114328191a1082342b1c11552d1f02433627282090a161718191a25262728"
      + "292a3435363738393a434445464748494a535455565758595a636465666768"
      + "696a737475767778797a838485868788898a92939495969798999aa2a3a4a5a6a7"
      + "a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2"
      + "e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa"
      + "0100030101010101010101010000000000000102030405060708090a0b"
      + "1100020102040403040705040400010277000102031104052131061241510761"
      + "711322328108144291a1b1c109233352f0156272d10a162434e125f11718191a"
      + "262728292a35363738393a434445464748494a535455565758595a6364656667"
      + "68696a737475767778797a82838485868788898a92939495969798999aa2a3a4"
      + "a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9"
      + "dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa" + "ffda000c03010002110311003f00";

  /**
   * Byte table for the CRC-32 that ends each PNG chunk; chunk() seeds crc with -1 and each put()
   * folds one byte in.
   */
  private static final int[] CRC = new int[256];
  private static OutputStream out;
  /**
   * buf collects output until it holds 4096 bytes; block holds one GIF data sub-block, with its
   * length byte at index 0 and up to 255 data bytes after it.
   */
  private static byte[] buf, block;
  /**
   * bits and nbits are the pending bits and their count for code() and emit(); save() resets them,
   * so the two opposite bit orders never mix.
   */
  private static int len, crc, bits, nbits, blockLen, width, height;
  private static int[] pixels;

  static {
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
      }
      CRC[n] = c;
    }
  }

  /** Writes the canvas image to "file:///" + path as format 0 BMP, 1 PNG, 2 GIF or 3 JPEG. */
  public static void save(String path, int format) {
    ImageCanvas canvas = ImageCanvas.getInstance();
    pixels = canvas.pixels;
    width = canvas.width;
    height = canvas.height;
    try {
      FileConnection fc = (FileConnection) Connector.open("file:///" + path);
      try {
        if (fc.exists()) {
          fc.truncate(0);
        } else {
          fc.create();
        }
        out = fc.openOutputStream();
        try {
          buf = new byte[4096];
          len = bits = nbits = 0;
          // A format outside 0..3 matches no case and leaves an empty file.
          switch (format) {
            case 0:
              bmp();
              break;
            case 1:
              png();
              break;
            case 2:
              gif();
              break;
            case 3:
              jpeg();
              break;
          }
          // Writes what put() has buffered since the last full 4096 bytes; without it the file
          // would lose its tail.
          out.write(buf, 0, len);
        } finally {
          out.close();
        }
      } finally {
        fc.close();
      }
    } catch (IOException e) {
    }
    // Runs after success and after a caught IOException alike, dropping the large arrays; I/O
    // errors are not reported to the caller.
    out = null;
    buf = block = null;
    pixels = null;
  }

  private static void bmp() throws IOException {
    // Each row of 3-byte pixels is padded to a multiple of 4 bytes: width 5 gives 15 bytes,
    // rounded up to 16.
    int stride = (width * 3 + 3) & ~3;
    put("BM");
    // File size is the 14-byte file header plus the 40-byte info header, then the pixel rows.
    le(54 + stride * height, 4);
    le(0, 4);
    le(54, 4);
    le(40, 4);
    le(width, 4);
    le(height, 4);
    le(1, 2);
    le(24, 2);
    le(0, 4);
    le(stride * height, 4);
    le(2835, 4);
    le(2835, 4);
    // Eight zero bytes: the colours-used and important-colours fields.
    le(0, 8);
    // Rows go bottom-up because the height is stored as a positive number; le(pixel, 3) writes
    // blue, green, red, the order BMP expects.
    for (int y = height - 1; y >= 0; y--) {
      for (int x = 0; x < width; x++) {
        le(pixels[x + y * width], 3);
      }
      le(0, stride - width * 3);
    }
  }

  private static void png() throws IOException {
    // row is one scanline's byte count, including its leading filter byte: 1 + 3 per pixel for
    // truecolour, 1 + 1 per pixel for grey or index.
    int type = colorType, row = type == 2 ? 1 + width * 3 : 1 + width;
    ColorQuantizer q = null;
    put(137);
    put("PNG\r\n\032\n");
    chunk("IHDR", 13);
    be(width, 4);
    be(height, 4);
    // Bit depth 8, the colour type, then compression 0 and filter 0; the put(0) after it sets
    // interlace 0.
    be(8 << 24 | type << 16, 4);
    put(0);
    // ~crc is evaluated before be() writes it, so the CRC covers only the chunk type and data.
    be(~crc, 4);
    if (type == 3) {
      q = new ColorQuantizer(pixels, width, height, 256, false, true);
      int[] palette = q.palette();
      chunk("PLTE", palette.length * 3);
      for (int i = 0; i < palette.length; i++) {
        be(palette[i], 3);
      }
      be(~crc, 4);
    }
    // One stored deflate block a row, each starting with filter type 0.
    chunk("IDAT", 6 + height * (5 + row));
    // zlib header 0x78 0x01, whose 16-bit value is a multiple of 31, as zlib requires.
    put(0x78);
    put(1);
    int a = 1, b = 0;
    for (int y = 0; y < height; y++) {
      // Only the last row's block carries the final-block bit.
      put(y == height - 1 ? 1 : 0);
      le(row, 2);
      le(~row, 2);
      // The pass with x = -1 writes the filter byte 0, which is counted in the Adler-32 sums like
      // the pixel bytes.
      for (int x = -1; x < width; x++) {
        int p = 0, n = 1;
        if (x >= 0) {
          p = pixels[x + y * width];
          if (type == 0) {
            // The weights 77, 150 and 29 sum to 256, so white gives 255 * 256 >> 8 = 255.
            p = ((p >> 16 & 255) * 77 + (p >> 8 & 255) * 150 + (p & 255) * 29) >> 8;
          } else if (type == 3) {
            p = q.nearestIndex(p);
          } else {
            n = 3;
          }
        }
        // Writes the n low bytes of p, highest first: red, green, blue for truecolour, and a
        // single byte otherwise.
        while (n-- > 0) {
          int v = p >> 8 * n & 255;
          put(v);
          // a and b are the two Adler-32 sums modulo 65521, written big-endian as b << 16 | a
          // after the last row.
          a = (a + v) % 65521;
          b = (b + a) % 65521;
        }
      }
    }
    be(b << 16 | a, 4);
    be(~crc, 4);
    chunk("IEND", 0);
    be(~crc, 4);
  }

  /**
   * The caller writes the data and then ~crc after this.
   */
  private static void chunk(String type, int length) throws IOException {
    be(length, 4);
    crc = -1;
    put(type);
  }

  private static void gif() throws IOException {
    ColorQuantizer q = new ColorQuantizer(pixels, width, height, 256, false, true);
    int[] palette = q.palette();
    int depth = 1;
    // depth is the least bit count, at least 1, whose table holds the palette: 5 colours give
    // depth 3 and 8 entries, with the unused entries written black.
    while (1 << depth < palette.length) {
      depth++;
    }
    put("GIF87a");
    le(width, 2);
    le(height, 2);
    // Sets the global-table flag, all colour-resolution bits and a table size of 2^depth; the two
    // zero bytes after it are the background index and aspect ratio.
    put(0xF0 | depth - 1);
    le(0, 2);
    for (int i = 0; i < 1 << depth; i++) {
      be(i < palette.length ? palette[i] : 0, 3);
    }
    put(',');
    // Image descriptor at left 0, top 0, with no local table and no interlace.
    le(0, 4);
    le(width, 2);
    le(height, 2);
    put(0);
    // GIF needs a minimum code size of at least 2, and codes start one bit wider than it. clear +
    // 1 is the end code, and clear + 2 is the first free code. For example, depth 1 gives min 2,
    // clear 4, size 3 and next 6.
    int min = depth < 2 ? 2 : depth, clear = 1 << min, size = min + 1, next = clear + 2;
    put(min);
    block = new byte[256];
    blockLen = 0;
    // The string table: keys[h] is (prefix code << 8 | index) + 1, codes[h] its code.
    int[] keys = new int[8192], codes = new int[8192];
    code(clear, size);
    int prefix = q.nearestIndex(pixels[0]);
    for (int i = 1; i < width * height; i++) {
      // The key is offset by 1 so that 0 marks an empty slot. Collisions probe linearly over 8192
      // slots, more than the 4096 codes, so a free slot always remains.
      int k = q.nearestIndex(pixels[i]), key = (prefix << 8 | k) + 1, h = (k << 5 ^ prefix) & 8191;
      while (keys[h] != 0 && keys[h] != key) {
        h = (h + 1) & 8191;
      }
      // The string prefix + pixel is already known, so it is extended and the next pixel is read.
      if (keys[h] == key) {
        prefix = codes[h];
        continue;
      }
      code(prefix, size);
      // The code width grows once next passes 2^size: from 9 to 10 bits when next becomes 513.
      if (next < 4096) {
        keys[h] = key;
        codes[h] = next++;
        if (next > 1 << size) {
          size++;
        }
      } else {
        // The table is full, so a clear code resets the table, the width and the next code.
        code(clear, size);
        keys = new int[8192];
        next = clear + 2;
        size = min + 1;
      }
      prefix = k;
    }
    code(prefix, size);
    code(clear + 1, size);
    // Pads the last partial byte with zero bits.
    if (nbits > 0) {
      code(0, 8 - nbits);
    }
    if (blockLen > 0) {
      subBlock();
    }
    // A zero-length sub-block ends the image data, and ';' ends the file.
    put(0);
    put(';');
  }

  /** Adds a GIF code, least significant bit first, to the data sub-blocks. */
  private static void code(int c, int size) throws IOException {
    bits |= c << nbits;
    nbits += size;
    while (nbits >= 8) {
      // Data bytes start at index 1, because subBlock() stores the length at index 0.
      block[++blockLen] = (byte) bits;
      if (blockLen == 255) {
        subBlock();
      }
      bits >>>= 8;
      nbits -= 8;
    }
  }

  private static void subBlock() throws IOException {
    block[0] = (byte) blockLen;
    for (int i = 0; i <= blockLen; i++) {
      put(block[i]);
    }
    blockLen = 0;
  }

  private static void jpeg() throws IOException {
    // Hex pairs become bytes. The offsets used below are 0..127 for the quantization tables,
    // 128..147 for the header and 148..157 for the frame components. The DHT segment and scan
    // header run from 158 to the end.
    byte[] t = new byte[TABLES.length() / 2];
    for (int i = 0; i < t.length; i++) {
      t[i] = (byte) Integer.parseInt(TABLES.substring(2 * i, 2 * i + 2), 16);
    }
    int[] zz = new int[64], qt = new int[128], huff = new int[1024];
    // zz[k] is the natural index of the k-th coefficient in zigzag order, found by walking the
    // anti-diagonals; zz[0..3] are 0, 1, 8 and 16.
    for (int i = 0, x = 0, y = 0; i < 64; i++) {
      zz[i] = y * 8 + x;
      if ((x + y & 1) == 0) {
        if (x == 7) {
          y++;
        } else if (y == 0) {
          x++;
        } else {
          x++;
          y--;
        }
      } else {
        if (y == 7) {
          x++;
        } else if (x == 0) {
          y++;
        } else {
          x--;
          y++;
        }
      }
    }
    // Quality becomes a percentage s, scaled as 5000 / s below 50 and as 200 - 2s from 50 up.
    // Quality 8 gives s = 40, so a table entry of 16 becomes (16 * 40 + 50) / 100 = 6. Quality 10
    // gives 0, and every entry clamps to 1.
    int s = quality * 10;
    if (s < 1) {
      s = 5000;
    } else if (s < 50) {
      s = 5000 / s;
    } else {
      s = 200 - 2 * s;
    }
    for (int i = 0; i < 128; i++) {
      int v = ((t[i] & 255) * s + 50) / 100;
      if (v < 1) {
        v = 1;
      } else if (v > 255) {
        v = 255;
      }
      qt[i] = v;
    }
    // huff[table * 256 + symbol] is the code length << 16 | the code, from the DHT counts.
    for (int p = 162, n = 0; n < 4; n++) {
      int code = 0, v = p + 17;
      for (int l = 1; l <= 16; l++, code <<= 1) {
        for (int k = t[p + l]; k > 0; k--) {
          huff[n * 256 + (t[v++] & 255)] = l << 16 | code++;
        }
      }
      p = v;
    }
    // Header bytes from the table, then the DQT marker with length 132 = 2 + 2 * 65, for two 8-bit
    // tables.
    put(t, 128, 20);
    be(0xFFDB0084, 4);
    for (int n = 0; n < 2; n++) {
      put(n);
      for (int k = 0; k < 64; k++) {
        // DQT takes entries in zigzag order, while qt is in natural order.
        put(qt[n * 64 + zz[k]]);
      }
    }
    // SOF0 marker, length 17 and 8-bit samples; height comes before width.
    be(0xFFC00011, 4);
    put(8);
    be(height, 2);
    be(width, 2);
    put(t, 148, 10);
    put(t, 158, t.length - 158);

    float[] cos = new float[64], d = new float[192], tmp = new float[64];
    // cos[u * 8 + x] is the orthonormal DCT-II basis: cos((2x + 1)uπ/16), scaled by 1/(2√2) for u
    // = 0 and by 1/2 otherwise.
    for (int i = 0; i < 64; i++) {
      double a = (2 * (i & 7) + 1) * (i >> 3) * Math.PI / 16;
      cos[i] = (float) ((i < 8 ? 0.35355339 : 0.5) * Math.cos(a));
    }
    int[] dc = new int[3];
    for (int by = 0; by < height; by += 8) {
      for (int bx = 0; bx < width; bx += 8) {
        for (int i = 0; i < 64; i++) {
          // Blocks at the right and bottom edges repeat the last column or row when the size is
          // not a multiple of 8.
          int x = Math.min(bx + (i & 7), width - 1), y = Math.min(by + (i >> 3), height - 1);
          int p = pixels[x + y * width];
          int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
          // Y is level-shifted by 128. Cb and Cr stay centred on 0, which equals their usual +128
          // offset followed by the same shift.
          d[i] = 0.299f * r + 0.587f * g + 0.114f * b - 128;
          d[64 + i] = -0.16874f * r - 0.33126f * g + 0.5f * b;
          d[128 + i] = 0.5f * r - 0.41869f * g - 0.08131f * b;
        }
        for (int c = 0; c < 3; c++) {
          // Component 0 uses the luminance tables (n = 0), and both chroma components use n = 1;
          // Huffman table 2n is the DC table and 2n + 1 the AC table.
          int o = c * 64, n = c == 0 ? 0 : 1, run = 0;
          // Two passes of the 8-point DCT, each on the rows, writing them transposed.
          for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 64; i++) {
              float sum = 0;
              for (int x = 0; x < 8; x++) {
                sum += cos[(i & 7) * 8 + x] * d[o + (i & ~7) + x];
              }
              tmp[(i & 7) * 8 + (i >> 3)] = sum;
            }
            // After the second pass, d holds coefficient (u, v) at v * 8 + u, in natural order.
            System.arraycopy(tmp, 0, d, o, 64);
          }
          for (int k = 0; k < 64; k++) {
            // floor(x + 0.5) rounds halves upward.
            int z = zz[k], v = (int) Math.floor(d[o + z] / qt[n * 64 + z] + 0.5f);
            if (k == 0) {
              // DC is coded as the difference from this component's previous block, starting from
              // 0.
              coefficient(huff, 2 * n, 0, v - dc[c]);
              dc[c] = v;
            } else if (v == 0) {
              run++;
            } else {
              // Each 16 zeros before a nonzero value cost one (15, 0) code.
              for (; run > 15; run -= 16) {
                coefficient(huff, 2 * n + 1, 15, 0);
              }
              coefficient(huff, 2 * n + 1, run, v);
              run = 0;
            }
          }
          // Trailing zeros are replaced by the (0, 0) end-of-block code.
          if (run > 0) {
            coefficient(huff, 2 * n + 1, 0, 0);
          }
        }
      }
    }
    // Pads the last byte with 1 bits (five of them when 3 bits are pending), then writes the end
    // marker.
    emit(-1, -nbits & 7);
    be(0xFFD9, 2);
  }

  /** Writes the Huffman code of (run, size of v) from that table, then the bits of v. */
  private static void coefficient(int[] huff, int table, int run, int v) throws IOException {
    int size = 0;
    // size is the bit count of |v|: 5 gives 3, and 0 gives 0, so no value bits follow.
    for (int a = v < 0 ? -v : v; a != 0; a >>= 1) {
      size++;
    }
    int h = huff[table * 256 + (run << 4 | size)];
    emit(h & 0xFFFF, h >> 16);
    // A negative value is sent as the low size bits of v - 1, so -3 (size 2) is sent as 00.
    emit(v < 0 ? v - 1 : v, size);
  }

  /** Adds the low n bits of v to the JPEG scan, the highest first; a 0 byte follows each 0xFF. */
  private static void emit(int v, int n) throws IOException {
    // Older bits move up. At most 7 + 16 bits are pending, so an int holds them.
    bits = bits << n | v & (1 << n) - 1;
    nbits += n;
    while (nbits >= 8) {
      int b = bits >> (nbits -= 8) & 255;
      put(b);
      if (b == 255) {
        put(0);
      }
    }
  }

  private static void put(int b) throws IOException {
    // Every byte of every format updates the CRC, but only PNG writes it.
    crc = CRC[(crc ^ b) & 255] ^ crc >>> 8;
    buf[len++] = (byte) b;
    if (len == buf.length) {
      out.write(buf, 0, len);
      len = 0;
    }
  }

  private static void put(String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      // Each char goes out as its low 8 bits.
      put(s.charAt(i));
    }
  }

  private static void put(byte[] b, int off, int n) throws IOException {
    for (int i = off; i < off + n; i++) {
      put(b[i]);
    }
  }

  private static void le(int v, int n) throws IOException {
    for (int i = 0; i < n; i++) {
      // Low byte first; le(0, k) writes k zero bytes.
      put(v >> 8 * i);
    }
  }

  private static void be(int v, int n) throws IOException {
    while (n-- > 0) {
      // The highest of the n low bytes goes first.
      put(v >> 8 * n);
    }
  }
}
