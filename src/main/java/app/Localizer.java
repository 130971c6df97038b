package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The interface texts, read once from the UTF-8 resource /res/en.txt of key=value lines.
 */
public final class Localizer {

  private static Hashtable texts;

  /** The text of the key, or the key itself when the resource has none. */
  public static String get(String key) {
    if (texts == null) {
      texts = new Hashtable();
      try {
        load();
      } catch (IOException e) {
      }
    }
    String text = (String) texts.get(key);
    return text == null ? key : text;
  }

  private static void load() throws IOException {
    InputStream in = Localizer.class.getResourceAsStream("/res/en.txt");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[512];
    for (int n; (n = in.read(chunk)) > 0; ) {
      bytes.write(chunk, 0, n);
    }
    in.close();
    String data = new String(bytes.toByteArray(), "UTF-8");
    for (int start = 0, end; start < data.length(); start = end + 1) {
      end = data.indexOf('\n', start);
      if (end < 0) {
        end = data.length();
      }
      String line = data.substring(start, end);
      if (line.endsWith("\r")) {
        line = line.substring(0, line.length() - 1);
      }
      int eq = line.indexOf('=');
      if (eq > 0) {
        // The value is kept as written, trailing spaces included.
        texts.put(line.substring(0, eq), line.substring(eq + 1));
      }
    }
  }
}
