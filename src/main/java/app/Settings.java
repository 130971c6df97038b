package app;

/**
 * Values the settings form edits, and the folder the file browser shows.
 */
public final class Settings {

  /** "/" is the root list of the file browser; otherwise a folder such as "e:/other/". */
  public static String currentPath = "/";

  /** Cursor step on the canvas for the keys 2, 4, 6 and 8, in image pixels. */
  public static int bStep = 10;

  /** The heap cleaner collects garbage when free memory falls below this many kilobytes. */
  public static long heapLimit = 0;
}
