package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the editor, which creates the canvas, runs the heap cleaner and shows the
 * main menu.
 */
public final class Main extends MIDlet implements Runnable {

  public static Display display;
  public static Main midlet;

  /** The running heap cleaner; a thread that finds itself no longer here stops. */
  private Thread cleaner;

  protected void startApp() {
    if (midlet != null) {
      return;
    }
    midlet = this;
    display = Display.getDisplay(this);
    new ImageEditor();
    startHC();
    ImageEditor.showMainMenu();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    cleaner = null;
    notifyDestroyed();
  }

  /**
   * Starts or restarts the heap cleaner: it calls System.gc() whenever free memory falls below
   * Settings.heapLimit kilobytes. A limit of 0 runs none.
   */
  public void startHC() {
    cleaner = null;
    if (Settings.heapLimit > 0) {
      cleaner = new Thread(this, "heap cleaner");
      cleaner.start();
    }
  }

  public void run() {
    Thread self = Thread.currentThread();
    while (cleaner == self) {
      if (Runtime.getRuntime().freeMemory() < Settings.heapLimit * 1024) {
        System.gc();
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
