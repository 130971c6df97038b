/*
 * Previews a pending edit and lets the keys tune its parameters before it is committed. The caller
 * resets the dialog with clear(), adds sliders and may place a centre marker with setCenter().
 * Changing a slider or the centre runs the ImageEditor apply method chosen by kind: at once when
 * liveUpdate is on, otherwise on fire or OK. paintBody() scales the canvas into the space above
 * the slider rows, showing PixelBuffer's pixels wherever its rectangle lies. OK copies the part of
 * the buffer inside the canvas into the canvas pixels; back sets PixelBuffer.pixels to null.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dialog of the effects (kind 1), warps (2), adjustments (3) and rotate (4): the image with
 * the PixelBuffer over it, fitted to the screen, and the sliders; OK writes the buffer into the
 * image, back drops it.
 */
public final class ParamDialog extends unnamed.Screen {
  public boolean liveUpdate = true;
  private final byte kind;
  private final String[] labels = new String[6];
  /**
   * One slot per slider, so more than six sliders between clear() calls run past these arrays.
   */
  private final int[] min = new int[6], max = new int[6], val = new int[6], step = new int[6];
  private final boolean[] bars = new boolean[6];
  private int count, sel, cx, cy, radius;
  private byte mode;
  /**
   * changed marks values altered since the last run(), so that OK without live update applies them
   * first.
   */
  private boolean center, changed;
  private int[] view;

  public ParamDialog(byte kind) {
    super(null);
    this.kind = kind;
    setSelectCommand(Localizer.get("ok"));
    addCommand(Localizer.get("back"));
  }

  public void clear() {
    count = sel = radius = 0;
    center = changed = false;
  }

  public void addSlider(String label, int min, int max, int value, int step, boolean bar) {
    labels[count] = label;
    this.min[count] = min;
    this.max[count] = max;
    val[count] = value;
    this.step[count] = step;
    bars[count++] = bar;
  }

  public int valueAt(int i) {
    return val[i];
  }

  /** The centre at that fraction of the selection. */
  public void setCenter(float fx, float fy, byte mode) {
    Selection s = ImageCanvas.getInstance().selection;
    // fx 0.5 over a selection from left 10 to right 30 puts cx at 20.
    cx = s.left + (int) (fx * (s.right - s.left));
    cy = s.top + (int) (fy * (s.bottom - s.top));
    this.mode = mode;
    center = true;
  }

  public void setPreviewRadius(int r) {
    radius = r;
  }

  public int centerX() {
    return cx;
  }

  public int centerY() {
    return cy;
  }

  private void run() {
    switch (kind) {
      case 1:
        ImageEditor.applyFilter();
        break;
      case 2:
        ImageEditor.applyWarp();
        break;
      case 3:
        ImageEditor.applyAdjustment();
        break;
      // Kind 4 and any other value run the rotate.
      default:
        ImageEditor.applyRotate();
    }
    changed = false;
  }

  private void change() {
    changed = true;
    if (liveUpdate) {
      run();
    }
    repaint();
  }

  protected void paintBody(Graphics g, int top, int height) {
    ImageCanvas c = ImageCanvas.getInstance();
    int w = getWidth(), rh = font.getHeight(), ah = height - count * rh;
    // Fits the image to the width, then to the height left above the sliders: a 200 x 100 image on
    // a 176-wide screen with 150 free gives 176 x 88.
    int iw = c.width, ih = c.height, dw = w, dh = ih * w / iw;
    if (dh > ah) {
      dh = ah;
      dw = iw * ah / ih;
    }
    if (dw > 0 && dh > 0) {
      // view grows only when a larger preview is needed and is reused otherwise.
      if (view == null || view.length < dw * dh) {
        view = new int[dw * dh];
      }
      int[] buf = PixelBuffer.pixels;
      int bw = PixelBuffer.width, bh = PixelBuffer.height;
      for (int y = 0; y < dh; y++) {
        // Samples the nearest pixel; p and q are its position inside the buffer, used when it
        // falls within it.
        int sy = y * ih / dh, q = sy - PixelBuffer.originY;
        for (int x = 0; x < dw; x++) {
          int sx = x * iw / dw, p = sx - PixelBuffer.originX;
          view[x + y * dw] = buf != null && p >= 0 && q >= 0 && p < bw && q < bh
              ? buf[p + q * bw] : c.pixels[sx + sy * iw];
        }
      }
      int x0 = (w - dw) / 2, y0 = top + (ah - dh) / 2;
      // An image, as MicroEmulator's drawRGB does not blend by alpha.
      g.drawImage(Image.createRGBImage(view, dw, dh, true), x0, y0, Graphics.TOP | Graphics.LEFT);
      if (center) {
        // Canvas coordinates scale to the preview; mode 0 draws a cross, and any other mode a
        // small square.
        int sx = x0 + cx * dw / iw, sy = y0 + cy * dh / ih, r = radius * dw / iw;
        g.setColor(0xFF0000);
        if (mode == 0) {
          g.drawLine(sx - 4, sy, sx + 4, sy);
          g.drawLine(sx, sy - 4, sx, sy + 4);
        } else {
          g.drawRect(sx - 2, sy - 2, 4, 4);
        }
        if (r > 0) {
          g.drawArc(sx - r, sy - r, 2 * r, 2 * r, 0, 360);
        }
      }
    }
    for (int i = 0; i < count; i++) {
      int y = top + ah + i * rh, bx = w / 2, bw = bx - 4;
      g.setColor(i == sel ? 0x204070 : 0xFFFFFF);
      g.fillRect(0, y, w, rh);
      g.setColor(i == sel ? 0xFFFFFF : 0);
      g.drawString(labels[i] + " " + val[i], 2, y, Graphics.TOP | Graphics.LEFT);
      if (bars[i]) {
        g.drawRect(bx, y + 2, bw, rh - 5);
        // The fill is proportional: with min 0, max 100 and value 25, a bar 84 wide fills 21.
        g.fillRect(bx, y + 2, bw * (val[i] - min[i]) / (max[i] - min[i]), rh - 5);
      }
    }
  }

  protected void keyAction(int keyCode, int action) {
    // The keys 4 and 6 move the centre left and right, 2 and 8 up and down.
    int dx = 0, dy = 0;
    if (keyCode == KEY_NUM4) {
      dx = -1;
    } else if (keyCode == KEY_NUM6) {
      dx = 1;
    } else if (keyCode == KEY_NUM2) {
      dy = -1;
    } else if (keyCode == KEY_NUM8) {
      dy = 1;
    }
    // Without a centre, the number keys fall through to their game actions and may move the
    // selection or change a value.
    if (center && dx + dy != 0) {
      ImageCanvas c = ImageCanvas.getInstance();
      cx = Math.max(0, Math.min(c.width - 1, cx + dx * Settings.bStep));
      cy = Math.max(0, Math.min(c.height - 1, cy + dy * Settings.bStep));
      change();
    } else if (count > 0 && (action == UP || action == DOWN)) {
      sel = Math.max(0, Math.min(count - 1, sel + (action == UP ? -1 : 1)));
      repaint();
    } else if (count > 0 && (action == LEFT || action == RIGHT)) {
      // Clamped to min..max; at a limit the value stays the same, so nothing reruns or repaints.
      int v = val[sel] + (action == LEFT ? -step[sel] : step[sel]);
      v = Math.max(min[sel], Math.min(max[sel], v));
      if (v != val[sel]) {
        val[sel] = v;
        change();
      }
    } else if (action == FIRE && !liveUpdate) {
      run();
      repaint();
    }
  }

  /** OK writes the buffer into the image and shows the canvas; back drops the buffer. */
  protected void command(int id) {
    if (id > 0) {
      if (!liveUpdate && changed) {
        run();
      }
      ImageCanvas c = ImageCanvas.getInstance();
      int ox = PixelBuffer.originX, oy = PixelBuffer.originY, bw = PixelBuffer.width;
      // Clips the buffer's rectangle to the canvas: origin x -3 with width 10 copies buffer
      // columns 3..9 into canvas columns 0..6.
      int x0 = Math.max(ox, 0), y0 = Math.max(oy, 0);
      int x1 = Math.min(ox + bw, c.width) - 1, y1 = Math.min(oy + PixelBuffer.height, c.height) - 1;
      for (int y = y0; y <= y1; y++) {
        System.arraycopy(PixelBuffer.pixels, x0 - ox + (y - oy) * bw, c.pixels, x0 + y * c.width,
            x1 - x0 + 1);
      }
      c.applyRegion(x0, y0, x1, y1);
      Main.display.setCurrent(c);
    } else {
      PixelBuffer.pixels = null;
    }
    super.command(id);
  }
}
