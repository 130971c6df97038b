/*
 * Applies per-pixel colour adjustments and a 3×3 sharpen to the current selection, reading source
 * pixels from the canvas and writing results into PixelBuffer's array. Every method walks
 * PixelBuffer's width × height grid and maps each cell to a canvas index with PixelBuffer.indexAt.
 * It writes a cell only when that canvas index is selected, so unselected buffer entries keep
 * whatever they held. Reads always come from canvas.pixels and writes go to the buffer, so no
 * filter sees its own output. The methods are static but share the canvas field that the
 * constructor assigns, so an instance must be created before any of them is called.
 */
package app;

public final class ImageFilters {
  
  /**
   * Shared by every static filter; it stays null until the constructor has run once.
   */
  private static ImageCanvas canvas;
  
  public ImageFilters() {
    canvas = ImageCanvas.getInstance();
  }
  
  /**
   * Inverts the color values of the canvas (e.g. 0 becomes 255, 255 becomes 0)
   * for each channel (R,G,B) according to supplied boolean parameters
   *
   **/
  public static void invertChannels(boolean R, boolean G, boolean B) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int red, green, blue, alpha;
    int inverted = 255;
    
    for(int y =0; y < height; y++) {
      for(int x=0; x < width; x++) {
        if(canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          alpha = NoiseUtil.alpha(pixel);
          red = NoiseUtil.red(pixel);
          green = NoiseUtil.green(pixel);
          blue = NoiseUtil.blue(pixel);
          // Each enabled channel becomes 255 minus itself, e.g. red 30 becomes 225; alpha and
          // disabled channels pass through unchanged.
          if(R)
            red = inverted - red;
          if(G)
            green = inverted - green;
          if(B)
            blue = inverted - blue;
          
          buf[x + y * width] = NoiseUtil.argb(alpha, red, green, blue);
        }
      }
    }
  }// End invert
  
  
  /** 
   * Sets each selected pixel to a tinted gray
   **/
  public static void sepia() {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int red, green, blue, alpha;
    
    for(int y =0; y < height; y++) {
      for(int x=0; x < width; x++) {
        if(canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          alpha = NoiseUtil.alpha(pixel);
          red = NoiseUtil.red(pixel);
          green = NoiseUtil.green(pixel);
          blue = NoiseUtil.blue(pixel);
          // Integer average of the three channels, truncated; red and green are then lifted by 80
          // and 40 and clamped, so (100, 150, 200) gives c = 150 and the colour (230, 190, 150).
          int c = (red + green + blue) / 3;
          red = NoiseUtil.clampChannel(c + 80);
          green = NoiseUtil.clampChannel(c + 40);
          blue = c;
          
          buf[x + y * width] = NoiseUtil.argb(alpha, red, green, blue);
        }
      }
    }
  } // end sepia
  
  /**
   * Modifies the pixels so that the contrast is either decreased or increased
   * depending on the amount.
   * 
   * @param amount Contrast factor; 1 leaves the image unchanged
   */
  public static void adjustContrast(float amount) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int red, green, blue, alpha;
    double offset;
    // Chosen so mid-grey 128 maps to itself for any amount: with amount 2 the offset is -128, so
    // 200 becomes 272 and clamps to 255 while 64 becomes 0; with 0.5 the offset is 64, pulling 200
    // to 164.
    offset = 128.0f - 128.0f * amount;
    
    for(int y =0; y < height; y++) {
      for(int x=0; x < width; x++) {
        if(canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          alpha = NoiseUtil.alpha(pixel);
          red = NoiseUtil.red(pixel);
          green = NoiseUtil.green(pixel);
          blue = NoiseUtil.blue(pixel);
          // The cast truncates toward zero before clamping, so fractional results lose up to one
          // level.
          red = (int)(red * amount + offset);
          green = (int)(green * amount + offset);
          blue = (int)(blue * amount + offset);
          red = NoiseUtil.clampChannel(red);
          green = NoiseUtil.clampChannel(green);
          blue = NoiseUtil.clampChannel(blue);
          
          buf[x + y * width] = NoiseUtil.argb(alpha, red, green, blue);
        }
      }
    }
    
  } // End Contrast
  
  /**
   * Adjust the brightness by either adding to or subtracting from
   * the rgb values
   **/
  public static void brighten(int amount) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int red, green, blue, alpha;
    
    for(int y=0; y < height; y++) {
      for(int x=0; x < width; x++) {
        if(canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          alpha = NoiseUtil.alpha(pixel);
          red = NoiseUtil.red(pixel);
          green = NoiseUtil.green(pixel);
          blue = NoiseUtil.blue(pixel);
          // The same amount goes to every channel and each is clamped to 0..255; negative amounts
          // darken, and alpha is untouched.
          red = NoiseUtil.clampChannel(red + amount);
          green = NoiseUtil.clampChannel(green + amount);
          blue = NoiseUtil.clampChannel(blue + amount);
          
          buf[x + y * width] = NoiseUtil.argb(alpha, red, green, blue);
        }
      }
    }
  } // End Brighten
  
  /**
   * Adjust each channel of the image
   * 
   * @param redDiff Amount added to the red channel
   * @param greenDiff Amount added to the green channel
   * @param blueDiff Amount added to the blue channel
   */
  public static void shiftChannels(int redDiff, int greenDiff, int blueDiff) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int red, green, blue, alpha;
    
    
    for(int y=0; y < height; y++) {
      for(int x=0; x < width; x++) {
        if(canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          alpha = NoiseUtil.alpha(pixel);
          red = NoiseUtil.red(pixel);
          green = NoiseUtil.green(pixel);
          blue = NoiseUtil.blue(pixel);
          // Each channel gets its own offset and is clamped independently, so shiftChannels(a, a,
          // a) matches brighten(a).
          red = NoiseUtil.clampChannel(red + redDiff);
          green = NoiseUtil.clampChannel(green + greenDiff);
          blue = NoiseUtil.clampChannel(blue + blueDiff);
          buf[x + y * width] = NoiseUtil.argb(alpha, red, green, blue);
        }// End selected check
      }
    }
  }// End shiftChannels
  
  /**
   * Adjust the alpha of the image by adding or subtracting the amount
   * 
   * @param amount Amount added to the alpha channel
   */
  public static void adjustAlpha(int amount) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int alpha;
    for (int y=0; y < height; y++) {
        for (int x=0; x < width; x++) {
            if (canvas.isSelected(PixelBuffer.indexAt(x, y))) {
              pixel = raw[PixelBuffer.indexAt(x, y)];
              // Alpha comes from the canvas pixel plus amount, clamped, but the colour bits are
              // kept from the entry already in the buffer, not from the canvas.
              alpha = NoiseUtil.alpha(pixel);
              alpha = NoiseUtil.clampChannel(alpha + amount);
              buf[x + y * width] = (buf[x + y * width] & 0x00FFFFFF) | (alpha << 24);
            }
        }
    }
  }// End adjustAlpha
  
  /*
   * Applies a Sharpen effect
   */
  public static void sharpen(float amount) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    
    int pixel;
    float a, r, g, b;
    int newA, newR, newG, newB;
    
    int offsetIndex = 0;
    float[] mdata = new float[9];
    // The eight neighbours weigh -amount/8 and the centre amount + 1, so the weights sum to 1 and
    // flat areas keep their value: with amount 1 a uniform 100 gives 2·100 − 8·12.5 = 100.
    mdata[0] = mdata[1] = mdata[2] = mdata[3] = mdata[5] = mdata[6] = mdata[7] = mdata[8] = -amount / 8.0f;
    mdata[4] = amount + 1f;
    
    for(int y=0; y<height; y++) {
      for(int x=0; x<width; x++) {
        a = 0f;
        r = g = b = 0f;
        for(int dy = -1; dy <= 1; dy++) {
          int my = y + dy;
          // An out-of-range row falls back to (y + height) % height, which is y itself, so edge
          // pixels reuse their own row in place of the missing neighbour; columns below work the
          // same way.
          if (my < 0 || my >= height) {
            my = (y + height) % height;
          }
          int moffset = 3 * (dy + 1);
          for(int dx = -1; dx <= 1; dx++) {
            float mat = mdata[moffset+dx+1];
            // Zero weights are skipped; with amount 0 the neighbour weights are -0.0f, which
            // compares equal to 0f, so only the centre pixel is read.
            if (mat != 0f) {
              int mx = x + dx;
              if (mx < 0 || mx >= width) {
                mx = (x + width) % width;
              }
              pixel = raw[PixelBuffer.indexAt(mx, my)];
              a += mat * NoiseUtil.alpha(pixel);
              r += mat * NoiseUtil.red(pixel);
              g += mat * NoiseUtil.green(pixel);
              b += mat * NoiseUtil.blue(pixel);
            }
          }
        }
        // Adding 0.5 before the cast rounds non-negative sums to the nearest level, and negative
        // sums end at 0 after clamping; alpha is sharpened like the colours.
        newA = NoiseUtil.clampChannel((int)(a + 0.5));
        newR = NoiseUtil.clampChannel((int)(r + 0.5));
        newG = NoiseUtil.clampChannel((int)(g + 0.5));
        newB = NoiseUtil.clampChannel((int)(b + 0.5));
        
        // The convolution runs for every cell but only selected cells are written; offsetIndex
        // still advances each time and so always equals x + y * width.
        if(canvas.isSelected(PixelBuffer.indexAt(x, y)))
          buf[offsetIndex] = NoiseUtil.argb(newA, newR, newG, newB);
        offsetIndex++;
      }
    }
  }
  
  // Posterize effect
  public static void posterize(int amount) {
    int width = PixelBuffer.width, height = PixelBuffer.height;
    int[] raw = canvas.pixels;
    int[] buf = PixelBuffer.pixels;
    int pixel;
    int r, g, b, a;
    
    for (int y=0; y < height; y++) {
      for (int x=0; x < width; x++) {
        if (canvas.isSelected(PixelBuffer.indexAt(x, y))) {
          pixel = raw[PixelBuffer.indexAt(x, y)];
          a = NoiseUtil.alpha(pixel);
          r = NoiseUtil.red(pixel);
          g = NoiseUtil.green(pixel);
          b = NoiseUtil.blue(pixel);
          // Rounds each channel down to a multiple of amount, e.g. amount 64 maps 200 to 192 and
          // 63 to 0; amount 1 changes nothing, amount 0 throws ArithmeticException from the
          // remainder, and alpha is kept.
          r = r - (r % amount);
          g = g - (g % amount);
          b = b - (b % amount);
          buf[x + y * width] = NoiseUtil.argb(a, r, g, b);
        }
      }
    }
  }// End posterize
  
}
