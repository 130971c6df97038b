package app;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class DScratchTest {
  static int W = 120, H = 100;
  @Test
  public void dump() throws Exception {
    ImageCanvas c = Phone.blank(W, H);
    new EffectOps();
    String[] names = {"oil","edge","emboss","frost","relief","gauss","cryst1","cryst2","cryst3","cryst4","cryst4f","smear0","smear1","smear2","smear3","median","chrome","threshold","solarize","dither","ditherg","fs","zoom","diffusion","diffg","contour","redeye","minimum","quant0","quant1","quant2"};
    for (int k = 0; k < names.length; k++) {
      for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
          int r = x * 255 / W, g = y * 255 / H, b = 128;
          int dx = x - 60, dy = y - 50;
          if (dx * dx + dy * dy < 900) { r = 220; g = 40; b = 40; }
          if (x > 10 && x < 30 && y > 60 && y < 90) { r = g = b = 240; }
          if ((x * 7 + y * 13) % 37 == 0) { r = g = b = 0; }
          c.pixels[x + y * W] = 0xFF000000 | r << 16 | g << 8 | b;
        }
      c.rebuild();
      c.selection.left = 5; c.selection.top = 5; c.selection.right = W - 6; c.selection.bottom = H - 6;
      PixelBuffer.snapshot(5, 5, W - 10, H - 10);
      long t0 = System.nanoTime();
      switch (k) {
        case 0: EffectOps.oilPaint(3, 4); break;
        case 1: EffectOps.edgeDetect(); break;
        case 2: EffectOps.emboss(60); break;
        case 3: EffectOps.frostedGlass(3); break;
        case 4: EffectOps.relief(60); break;
        case 5: EffectOps.gaussianBlur(3); break;
        case 6: EffectOps.crystallize(1, 10, false, 0); break;
        case 7: EffectOps.crystallize(2, 10, true, 5); break;
        case 8: EffectOps.crystallize(3, 10, true, 0); break;
        case 9: EffectOps.crystallize(4, 12, false, 0); break;
        case 10: EffectOps.crystallize(4, 12, true, 0); break;
        case 11: EffectOps.smear(0, 5, 30); break;
        case 12: EffectOps.smear(1, 8, 30); break;
        case 13: EffectOps.smear(2, 4, 30); break;
        case 14: EffectOps.smear(3, 4, 30); break;
        case 15: EffectOps.median(); break;
        case 16: EffectOps.chrome(); break;
        case 17: EffectOps.threshold(60, 160); break;
        case 18: EffectOps.solarize(); break;
        case 19: EffectOps.dither(true, 3); break;
        case 20: EffectOps.dither(false, 2); break;
        case 21: EffectOps.applyPalette(new int[] {0xFF000000, 0xFFFFFFFF}); break;
        case 22: EffectOps.zoomBlur(50); break;
        case 23: EffectOps.diffusion(true, 2); break;
        case 24: EffectOps.diffusion(false, 3); break;
        case 25: EffectOps.contour(8, 6); break;
        case 26: EffectOps.colorReplace(70, 30); break;
        case 27: EffectOps.minimum(); break;
        default:
          unnamed.ColorQuantizer q = new unnamed.ColorQuantizer(PixelBuffer.pixels, PixelBuffer.width, PixelBuffer.height, 8, k == 29, true);
          int[] pal = q.palette();
          if (k == 30) EffectOps.applyPalette(pal);
          else for (int i = 0; i < PixelBuffer.pixels.length; i++) PixelBuffer.pixels[i] = pal[q.nearestIndex(PixelBuffer.pixels[i])];
          long err = 0;
          for (int i = 0; i < PixelBuffer.pixels.length; i++) { int a = c.pixels[PixelBuffer.indexAt(i % PixelBuffer.width, i / PixelBuffer.width)], p = PixelBuffer.pixels[i];
            for (int s = 0; s < 24; s += 8) { int d = (a >> s & 255) - (p >> s & 255); err += d * d; } }
          System.out.println(names[k] + " palette " + pal.length + " err " + err);
      }
      System.out.println(names[k] + " " + (System.nanoTime() - t0) / 1000000 + "ms");
      BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, W, H, c.pixels, 0, W);
      img.setRGB(5, 5, W - 10, H - 10, PixelBuffer.pixels, 0, W - 10);
      BufferedImage big = new BufferedImage(W * 3, H * 3, BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g = big.createGraphics(); g.drawImage(img, 0, 0, W * 3, H * 3, null); g.dispose();
      ImageIO.write(big, "png", new File("/tmp/d-out/" + names[k] + ".png"));
    }
  }
}
