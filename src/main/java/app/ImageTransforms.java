package app;

/**
 * Operations that replace the shared canvas image; each brackets its work with beginEdit and a
 * final rebuild and update. The static canvas is set only by the constructor.
 */
public final class ImageTransforms {
  
  private static ImageCanvas canvas;
  
  public ImageTransforms() {
    canvas = ImageCanvas.getInstance();
  }
  
  public static void createBlank(int width, int height) {
    ImageCanvas.beginEdit();
    canvas.pixels = null;
    System.gc();
    canvas.height = height;
    canvas.width = width;
    canvas.pixels = new int[width * height];
    for(int i=0; i< width * height; i++) {
      // Opaque white.
      canvas.pixels[i] = 0xFFFFFFFF;
    }
    canvas.rebuild();
    canvas.update(true);
  }
  
  /**
   * Crops the image according to the selection
   **/
  public static void crop() {
    ImageCanvas.beginEdit();
    // The new image is the selection's bounding box; pixels in the box but outside the selection
    // become fully transparent.
    int width = canvas.selection.right - canvas.selection.left + 1;
    int height = canvas.selection.bottom - canvas.selection.top + 1;
    int[] temp = new int[width * height];
    for(int y=0; y<height; y++) {
      for(int x=0; x<width; x++) {
        if(canvas.selection.contains(canvas.selection.left + x, canvas.selection.top + y)) {
          temp[y * width + x] = canvas.pixelAt(canvas.selection.left + x, canvas.selection.top + y);
        }else {
          temp[y * width + x] = 0x00;
        }
      }
    }
    // temp is filled from the old array first; that array is then released before the new one is
    // allocated.
    canvas.pixels = null;
    System.gc();
    
    canvas.pixels = new int[width * height];
    canvas.width = width;
    canvas.height = height;
    
    System.arraycopy(temp, 0, canvas.pixels, 0, temp.length);
    
    System.gc();
    
    canvas.rebuild();
    canvas.update(true);
  } // End crop()
  
  
  /**
   * Resizes the canvas to the specified dimensions
   * 
   * @param width New width of the image
   * @param height New height of the image
   **/
  public static void resizeCanvas(int width, int height) {
    ImageCanvas.beginEdit();
    int[] temp = new int[width * height];
    for (int y=0; y < height; y++) {
      for (int x=0; x < width; x++) {
        // Keeps the top-left corner; shrinking drops the right and bottom.
        if (x < canvas.width && y < canvas.height) {
          temp[x + y * width] = canvas.pixels[x + y * canvas.width];
        } else {
          // New area takes the palette entry other than the current one, so paletteIndex is
          // expected to be 0 or 1.
          temp[x + y * width] = canvas.palette[1 - canvas.paletteIndex];
        }
      }
    }
    canvas.pixels = null;
    System.gc();
    canvas.pixels = new int[width * height];
    canvas.width = width;
    canvas.height = height;
    System.arraycopy(temp, 0, canvas.pixels, 0, temp.length);
    System.gc();
    canvas.rebuild();
    canvas.update(true);
  } // End resizeCanvas()
  
  /**
   * Resamples the canvas to the specified dimensions by a given sampling type
   * 
   * @param width New width of the image
   * @param height New height of the image
   * @param type The method by which the sample will be done
   **/
  public static void resample(int width, int height, int type) {
    ImageCanvas.beginEdit();
    int[] temp = new int[width * height];
    // Source step per output pixel: 100 wide to 50 gives 2, so output x 10 samples source x 20.
    // Nearest-neighbour truncates. Unknown types leave 0.
    float factorHor = (float) canvas.width / width;
    float factorVer = (float) canvas.height / height;
    
    for (int y=0; y < height; y++) {
      for (int x=0; x < width; x++) {
        switch (type) {
          default:
            break;
          case 0:
            temp[x + y * width] = canvas.pixelAt((int) (x * factorHor), (int) (y * factorVer));
            break;
          case 1:
            temp[x + y * width] = canvas.sampleBilinear(x * factorHor, y * factorVer);
            break;
          case 2:
            temp[x + y * width] = canvas.sampleBicubic(x * factorHor, y * factorVer);
            break;
          case 3:
            temp[x + y * width] = canvas.sampleArea(x * factorHor, y * factorVer);
            break;
        }
      }
    }
    canvas.pixels = null;
    System.gc();
    canvas.pixels = new int[width * height];
    canvas.width = width;
    canvas.height = height;
    System.arraycopy(temp, 0, canvas.pixels, 0, temp.length);
    System.gc();
    canvas.rebuild();
    canvas.update(true);
  }// End resample()
  
  
  /**
   * Rotate the selection on the canvas
   * 
   * @param degrees Specifies the arc of rotation
   * @param inset Not used
   * @param hollow If true then the selected area is not copied into the buffer before rotating
   **/
  public static void rotate(float degrees, double inset, boolean hollow) {
    double angle;
    int cx,cy;
    
    // Degrees to radians, turning about the selection centre.
    angle= degrees*2.0*Math.PI/360.0;
    cx=(int)((canvas.selection.right-canvas.selection.left)*0.5)+canvas.selection.left;
    cy=(int)((canvas.selection.bottom-canvas.selection.top)*0.5)+canvas.selection.top;
    
    double s = Math.sin(angle);
    double c = Math.cos(angle);
    
    // Rotated corners of the selection
    int ix1 = (int)(cx+((canvas.selection.left-cx)*c)-((canvas.selection.top-cy)*s));
    int ix2 = (int)(cx+((canvas.selection.right-cx)*c)-((canvas.selection.top-cy)*s));
    int ix3 = (int)(cx+((canvas.selection.left-cx)*c)-((canvas.selection.bottom-cy)*s));
    int ix4 = (int)(cx+((canvas.selection.right-cx)*c)-((canvas.selection.bottom-cy)*s));
    int iy1 = (int)(cy+((canvas.selection.left-cx)*s)+((canvas.selection.top-cy)*c));
    int iy2 = (int)(cy+((canvas.selection.right-cx)*s)+((canvas.selection.top-cy)*c));
    int iy3 = (int)(cy+((canvas.selection.left-cx)*s)+((canvas.selection.bottom-cy)*c));
    int iy4 = (int)(cy+((canvas.selection.right-cx)*s)+((canvas.selection.bottom-cy)*c));
    
    // The buffer covers the selection and its rotated corners, clamped to the canvas.
    int right = Math.min(Math.max(canvas.selection.right,
            Math.max(ix1,
            Math.max(ix2, Math.max(ix3,ix4)))), canvas.width -1);
    int left = Math.max(Math.min(canvas.selection.left,
            Math.min(ix1,
            Math.min(ix2, Math.min(ix3,ix4)))), 0) ;
    int bottom = Math.min(Math.max(canvas.selection.bottom,
            Math.max(iy1,
            Math.max(iy2, Math.max(iy3,iy4)))), canvas.height -1);
    int top = Math.max(Math.min(canvas.selection.top,
            Math.min(iy1,
            Math.min(iy2, Math.min(iy3,iy4)))), 0);
    
    PixelBuffer.pixels =null;
    System.gc();
    int bufHeight = bottom - top + 1;
    int bufWidth = right - left + 1;
    
    PixelBuffer.width = bufWidth;
    PixelBuffer.height = bufHeight;
    PixelBuffer.originX = left;
    PixelBuffer.originY = top;
    PixelBuffer.pixels = new int[bufWidth * bufHeight];
    
    for (int y = 0; y <bufHeight; y++) {
      for (int x= 0; x < bufWidth; x++) {
        // With hollow set, selected pixels stay 0 in the buffer.
        if(!hollow || !canvas.selection.containsIndex(PixelBuffer.indexAt(x, y)))
          PixelBuffer.pixels[x + y * bufWidth] = canvas.pixels[PixelBuffer.indexAt(x, y)];
      }
    }
    
    int x, y;
    
    double px, py;
    
    
    for (y = 0; y <bufHeight; y++) {
      for (x= 0; x < bufWidth; x++) {
        int bx = PixelBuffer.originX + x;
        int by = PixelBuffer.originY + y;
        double ox = bx - cx;
        double oy = by - cy;
        // Each buffer pixel is mapped back to its source point by the inverse turn, so the image
        // turns as the corners above; sources inside the canvas and selection are sampled
        // bilinearly and blended over the buffer value.
        px = cx + (c*ox) + (s*oy);
        py = cy + (c*oy) - (s*ox);
        
        if ((py>=0) && (py<    canvas.height) &&
                (px>= 0) && (px < canvas.width) &&
                canvas.selection.contains((int)px, (int)py)) {
          int rgba = canvas.sampleBilinear(px, py);
          PixelBuffer.pixels[x + y * bufWidth] = NoiseUtil.blend(PixelBuffer.pixels[x + y * bufWidth], rgba);
        }
      }
    }
  }
  
  
}
