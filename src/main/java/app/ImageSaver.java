package app;

public final class ImageSaver {
  public static int colorType = 2;
  public static int quality = 8;
  public static void save(String path, int format) { }
}
