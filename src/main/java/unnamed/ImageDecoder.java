package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {
  public static int[] decode(InputStream in) throws IOException { throw new IOException("todo"); }
  public static int getWidth() { return 0; }
  public static int getHeight() { return 0; }
}
