package app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Starts the MIDlet once in MicroEmulator without a window and presses keys on the screen shown,
 * on the emulator's event thread, as a user would.
 */
public final class Phone {

  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  /** The memory card's root e:, with its folder other/. */
  public static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:");

  private static boolean started;

  public static synchronized void start() throws Exception {
    if (!started) {
      new File(CARD, "other").mkdirs();
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
          "--impl", "org.microemu.cldc.file.FileSystem", "app.Main" });
      started = true;
    }
    sync();
  }

  /** Waits until the events queued so far, screen changes included, have run. */
  public static void sync() throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    Main.display.callSerially(done::countDown);
    if (!done.await(60, TimeUnit.SECONDS)) {
      throw new AssertionError("the event thread does not answer");
    }
  }

  public static Displayable current() throws InterruptedException {
    sync();
    return Main.display.getCurrent();
  }

  /** Presses each key on the screen shown at that moment. */
  public static void press(int... keys) throws Exception {
    final Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
    keyPressed.setAccessible(true);
    for (final int key : keys) {
      final Throwable[] error = new Throwable[1];
      final CountDownLatch done = new CountDownLatch(1);
      Main.display.callSerially(() -> {
        try {
          keyPressed.invoke(Main.display.getCurrent(), key);
        } catch (InvocationTargetException e) {
          error[0] = e.getCause();
        } catch (Exception e) {
          error[0] = e;
        } finally {
          done.countDown();
        }
      });
      // Waits for this key alone: after Exit the event thread runs nothing more.
      if (!done.await(60, TimeUnit.SECONDS)) {
        throw new AssertionError("the event thread does not answer");
      }
      if (error[0] != null) {
        throw new AssertionError("key " + key, error[0]);
      }
    }
  }

  /** Moves the menu shown to item index and selects it with the left soft key. */
  public static void choose(int index) throws Exception {
    unnamed.MenuList m = (unnamed.MenuList) current();
    for (int n = 0; n < 20 && m.selectedIndex() != index; n++) {
      press(m.selectedIndex() < index ? DOWN : UP);
    }
    press(SOFT_LEFT);
  }

  /** Types the text into the TextBox shown and presses its OK command. */
  public static void type(final String text) throws Exception {
    final Method commands = Displayable.class.getDeclaredMethod("getCommands");
    final Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    final Throwable[] error = new Throwable[1];
    Main.display.callSerially(() -> {
      try {
        TextBox box = (TextBox) Main.display.getCurrent();
        box.setString(text);
        for (Object c : (Vector<?>) commands.invoke(box)) {
          if (((Command) c).getCommandType() == Command.OK) {
            ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
            return;
          }
        }
        throw new AssertionError("no OK command");
      } catch (Throwable t) {
        error[0] = t;
      }
    });
    sync();
    if (error[0] != null) {
      throw new AssertionError("typing " + text, error[0]);
    }
  }

  /** A new white image of that size, shown on the canvas, as the new-image form makes it. */
  public static ImageCanvas blank(int width, int height) throws Exception {
    start();
    ImageTransforms.createBlank(width, height);
    Main.display.setCurrent(ImageCanvas.getInstance());
    sync();
    return ImageCanvas.getInstance();
  }
}
