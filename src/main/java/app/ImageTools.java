/*
 * Provides two canvas painting tools, a tolerance-based flood fill and a two-point linear
 * gradient, plus numeric helpers built from short series and rational approximations. The flood
 * fill builds a mask over the selection's bounding box, paints masked pixels with the current
 * palette colour and applies only the masked extent. The gradient sets pixels one by one across
 * the whole canvas and applies all of it, with canvas.painting raised meanwhile. Both tools call
 * ImageCanvas.setClip on their region before writing.
 */
package app;

public class ImageTools {

  public ImageCanvas canvas; // Canvas the tools read from and draw on
  public unnamed.FillHelper fillHelper;

  public ImageTools(ImageCanvas canvas) {
    this.canvas = canvas;
    fillHelper = new unnamed.FillHelper(canvas);
  }


  /**
   * Grows a 4-connected region from the start point; a neighbour joins when colorDistance to the
   * start pixel's colour, not to the neighbour that reached it, is within tolerance, so tolerance
   * 0 takes only exact matches.
   */
  public final void floodFill(int xStart, int yStart, int tolerance) {
    if(!canvas.inBounds(xStart, yStart)) {
      return;
    }
        
    // The mask spans the selection's bounding rectangle, so the fill never spreads past it; a mask
    // index is (x − left) + (y − top) · width.
    int width = canvas.selection.right - canvas.selection.left + 1;
    int height = canvas.selection.bottom - canvas.selection.top + 1;
    int offsetX = canvas.selection.left;
    int offsetY = canvas.selection.top;
    int [] px = canvas.pixels;
    boolean[] isCandidate = new boolean[width*height];
    isCandidate[(xStart-offsetX) + (yStart-offsetY)*width] = true;
        
    int startCol = canvas.pixelAt(xStart, yStart);
    // index is the position of (xCoord, yCoord); on reverse passes it is range - count: with width
    // 3 and height 2, range is 5 and count 0 maps to (2,1), index 5.
    int range = width*height-1;
    int changes;
    boolean forward = false;
    // Sweeps alternate direction, starting in reverse, until one marks nothing: a cell marked
    // ahead of the sweep is visited in the same pass, so growth runs far along the sweep and the
    // next pass carries it back.
    do {
      changes = 0;
      int count = 0;
      for (int y=0; y<height; y++) {
        for (int x=0; x<width; x++) {
          int index;
          int xCoord;
          int yCoord;
          if(forward) {
            index = count;
            xCoord = x;
            yCoord = y;
          }else {
            index = range-count;
            xCoord = width-x-1;
            yCoord = height-y-1;
          }
          if(isCandidate[xCoord+yCoord*width]) {
            // Each test checks the box edge before using the index, so index ± 1 and index ± width
            // stay inside the mask.
            if(xCoord > 0 && !isCandidate[index-1] &&
              colorDistance(canvas.pixelAt(offsetX+xCoord-1, offsetY+yCoord), startCol) <= tolerance ) {
              isCandidate[index-1] = true;
              changes++;
            }
            if(xCoord+1 < width && !isCandidate[index+1] &&
              colorDistance(canvas.pixelAt(offsetX+xCoord+1, offsetY+yCoord), startCol) <= tolerance ) {
              isCandidate[index+1] = true;
              changes++;
            }
            if(yCoord > 0 && !isCandidate[index-width] &&
              colorDistance(canvas.pixelAt(offsetX+xCoord, offsetY+yCoord-1), startCol) <= tolerance ) {
              isCandidate[index-width] = true;
              changes++;
            }
            if(yCoord+1 < height && !isCandidate[index+width] &&
              colorDistance(canvas.pixelAt(offsetX+xCoord, offsetY+yCoord+1), startCol) <= tolerance ) {
              isCandidate[index+width] = true;
              changes++;
            }
          }
          count++;
        }
      }
      forward = !forward;
    } while(changes != 0);
        
        
        
    int minx, miny, maxx, maxy;
    // Bounds start inverted; the seed is always marked, so at least one cell tightens them.
    minx = width-1;
    miny = height-1;
    maxx = 0;
    maxy = 0;
    for(int y=0; y<height; y++) {
      for(int x=0; x<width; x++) {
        if(isCandidate[x+y*width]) {
          if(minx > x) minx = x;
          if(maxx < x) maxx = x;
          if(miny > y) miny = y;
          if(maxy < y) maxy = y;
        }
      }
    }
        
    int startX = minx+offsetX;
    int startY = miny+offsetY;
    int endX = maxx+offsetX;
    int endY = maxy+offsetY;
    // Clip and applyRegion cover only the marked extent in canvas coordinates, e.g. box offset
    // (10, 20) with a mask spanning x 2..5, y 0..3 refreshes (12, 20) to (15, 23).
    ImageCanvas.setClip(startX, startY, endX, endY);
    int fillCol = canvas.palette[canvas.paletteIndex];
    int pos;
    for (int y=0; y<height; y++) {
      pos = y*width;
      for (int x=0; x<width; x++) {
        if( canvas.inBounds(offsetX+x, offsetY+y) ) {
          if(isCandidate[x+pos]) {
            px[ canvas.indexAt(offsetX+x, offsetY+y)] = fillCol;
          }
        }
      }
    }
    canvas.applyRegion(startX, startY, endX, endY);
  }


  /**
   * Euclidean distance over the four ARGB channels, 0 for identical colours and at most 510;
   * opaque black against opaque white gives sqrt(3 · 255²) ≈ 441.7.
   */
  private static final double colorDistance(int c0, int c1) {
    if (c0 == c1) {
      return 0.0;
    }
    int da = Math.abs(NoiseUtil.alpha(c0)-NoiseUtil.alpha(c1));
    int dr = Math.abs(NoiseUtil.red(c0)-NoiseUtil.red(c1));
    int dg = Math.abs(NoiseUtil.green(c0)-NoiseUtil.green(c1));
    int db = Math.abs(NoiseUtil.blue(c0)-NoiseUtil.blue(c1));
    return Math.sqrt(da*da + dr*dr + dg*dg + db*db);
  }


  /**
   * Projects each pixel onto the line between the two points: t <= 0 gets c1, 0 < t < 1 a blend, t
   * >= 1 c2. Only selected pixels change.
   */
  public final void fillLinearGradient(int c1, int c2, int x0, int y0, int x1, int y1, int type) {
    canvas.painting = true;
    ImageCanvas.setClip(0, 0, canvas.width-1, canvas.height-1);
    float dx, dy, den, linearT, smoothT;
        
    int width = canvas.width;
    int height = canvas.height;
    float lx0 = x0;
    float lx1 = x1;
    float ly0;
    float ly1;
    // Ordering the endpoints by x keeps dx >= 0, so t never falls along a row, which the three row
    // phases rely on; the colours are swapped with them, so c1 stays at the first point.
    if (lx0 > lx1) {
      float temp = lx0;
      lx0 = lx1;
      lx1 = temp;
      int tempColor = c1;
      c1 = c2;
      c2 = tempColor;
      ly0 = y1;
      ly1 = y0;
    } else {
      ly0 = y0;
      ly1 = y1;
    }

    dx = lx1 - lx0;
    dy = ly1 - ly0;
    den = dx*dx + dy*dy;

    // Dividing by the squared length makes t run from 0 at the first point to 1 at the second: for
    // (0, 0) and (10, 0), dx becomes 0.1 and x = 5 gives t = 0.5. Coinciding points leave dx and
    // dy at 0, so t is 0 everywhere and every selected pixel gets c1.
    if (den >= Float.MIN_VALUE) {
      dx = dx / den;
      dy = dy / den;
    }
        
    int columnsLeft, x, y;
        
    for (y=0; y<height; y++) {
      x=0;
      float t;
      // t is computed once per row at x = 0 and then advanced by dx per column.
      t = (x - lx0) * dx + (y - ly0) * dy;
      columnsLeft = width;
            
      if (t <= 0) {
                
        do {
          if (canvas.isSelected(x+y*width)) {
            canvas.setPixel(x, y, c1);
          }
          x++;
          t += dx;
        } while (--columnsLeft > 0 && t <= 0);
      }
            
      // t is tested before columnsLeft is decremented, so a column is consumed only when drawn; if
      // the row runs out here columnsLeft ends at -1 and the c2 phase is skipped.
      while (t < 1.0 && --columnsLeft >= 0) {
        if (canvas.isSelected(x+y*width)) {
          // Type 0 blends linearly and type 1 through smoothstep; other types leave pixels
          // unchanged except in the first phase, which writes c1 for any type.
          switch (type) {
            case 0: {
              linearT = NoiseUtil.clamp(0.0f, 1.0f, t);
              canvas.setPixel(x, y, NoiseUtil.lerpColor(linearT, c1, c2));
              break;
            }case 1: {
              smoothT = NoiseUtil.clamp(0.0f, 1.0f, NoiseUtil.smoothstep(t));
              canvas.setPixel(x, y, NoiseUtil.lerpColor(smoothT, c1, c2));
              break;
            }default: {
              break;
            }
          }
        }
        x++;
        t += dx;
      }
            
      if (columnsLeft > 0) {
        do {
          if (canvas.isSelected(x+y*width)) {
            switch (type) {
              case 0: {
                canvas.setPixel(x, y, c2);
                break;
              }case 1: {
                canvas.setPixel(x, y, c2);
                break;
              }default: {
                break;
              }
            }
          }
          x++;

        } while (--columnsLeft > 0);
      }
    }
        
    canvas.applyRegion(0, 0, canvas.width -1 , canvas.height -1);
    canvas.painting = false;
  }


  // Dummy Constructor
  public ImageTools() {
  }

  // Rounds half up to the nearest integer
  public static int round(double value) {
    // Half-way values go up: 2.5 gives 3 and -2.5 gives -2.
    return (int)(Math.floor(value + 0.5));
  }

  // Simple exponent method x^y
  public static double power(double x, double y) {
    double logX = 0;

    // ln x comes from 2(d + d³/3 + d⁵/5) with d = (x − 1)/(x + 1); for x ≤ 0 the log stays 0 and
    // the result is 1, and x = 1 gives 1 for any y.
    if (x > 0.0) {
      double n = 1;
      double g = 0;
      double d = (x-1.0)/(x+1.0);
      while (n<7.0) {
        g = g+d/n;
        d = d*((x-1.0)/(x+1.0))*((x-1.0)/(x+1.0));
        n = n+2;
      }
      logX = 2*g;
    }
    return exp(y*logX);
  }

  // Simple exp method e^x
  public static double exp(double x) {
    // Taylor series up to the x⁶/6! term, summed on |x| so every term is positive, then inverted
    // for negative x: exp(1) ≈ 2.7181 and exp(-1) ≈ 1/2.7181.
    double sum = 1;
    double xx = Math.abs(x);
    double t = xx;
    double fact = 1;
    double n = 1;
    while (n<7.0) {
      fact = fact*n;
      sum = sum+t/fact;
      t = t*xx;
      n = n+1;
    }
    if(x < 0) {
      sum = 1/sum;
    }
    return sum;
  }

  // Simple arcsin method sin^-1(x)
  public static double arcsin(double x) {
    if ((x < -1.0)||(x > 1.0)) {
      return Double.NaN;
    }else if (x == -1.0) {
      return (-Math.PI/2.0);
    }else if (x == 1.0) {
      return (Math.PI/2.0);
    }else {
      // Uses asin x = atan(x / sqrt(1 − x²)) and approximates atan(z) by z / (1 + 0.28z²) when |z|
      // < 1, else by π/2 − z / (z² + 0.28), less π for negative z; x = 0.5 gives z ≈ 0.577 and
      // about 0.528.
      double x1 = x/(Math.sqrt(1.0-x*x));
      double y1 = x1;
      if (Math.abs(x1) < 1) {
        y1 = y1/(1.0+0.28f*y1*y1);
      }else {
        y1 = (float)Math.PI/2-y1/(y1*y1+0.28f);
        if (x1 < 0) {
          y1 = y1-Math.PI;
        }
      }
      return y1;
    }
  }
    
  // Simple arccos method cos^-1(x)
  public static double arccos(double x) {
    double a = arcsin(x);
    if (a==Double.NaN) {
      return a;
    }else {
      // π/2, with π rounded to float, less the arcsin; x = 0.5 gives about 1.043.
      return ((float)Math.PI/2)-a;
    }
  }
}
