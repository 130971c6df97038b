package app;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
  private static ImageCanvas canvas;
  
  /**
   * Replaces the shared canvas image; type 0 uses unnamed.ImageDecoder, any other type the
   * platform decoder. Returns false on any exception or out-of-memory error.
   */
  public static final boolean loadImage(InputStream in, int type) {
    ImageCanvas.beginEdit();
    // Get an instance
    if(canvas == null)
      canvas = ImageCanvas.getInstance();
    
    // The old array is released before decoding so both images need not fit in memory together;
    // the image goes with it, so after a failure no picture is open.
    if(canvas.pixels != null) {
      canvas.pixels = null;
      canvas.image = null;
      System.gc();
    }
    try {
      switch(type) {
        default: {
          Image image = Image.createImage(in);
          in.close();
          canvas.width = image.getWidth();
          canvas.height = image.getHeight();
          
          canvas.pixels = new int[canvas.width * canvas.height];
          image.getRGB(canvas.pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height);
          break;
        }//end default case
        case 0: {
          canvas.pixels = unnamed.ImageDecoder.decode(in);
          
          canvas.width = unnamed.ImageDecoder.getWidth();
          canvas.height = unnamed.ImageDecoder.getHeight();
          break;
        }
      }// End switch
      
      System.gc();
      canvas.rebuild();
      canvas.update(true);
      
    } catch(Exception e) {
      return false;
    } catch(OutOfMemoryError ome) {
      return false;
    }
    
    return true;
  }//End loadImage(InputStream)
  
}
