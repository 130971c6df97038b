/*
 * Drives the app through the simulated phone: it starts the MIDlet, checks the main menu, enters
 * Settings to store a step and a heap limit, then changes the step and exits. Static state in
 * Settings and Main.midlet carries across steps, so the order of presses matters.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Form;
import unnamed.MenuList;

public class StartTest {

  private static boolean cleanerRuns() throws InterruptedException {
    // Waits so a starting or stopping thread has settled before scanning every live thread by
    // name.
    Thread.sleep(700);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("heap cleaner") && t.isAlive()) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void startSettingsAndExit() throws Exception {
    Phone.start();
    MenuList menu = (MenuList) Phone.current();
    String[] items = { "New", "Open", "Save", "Settings", "About", "Exit" };
    for (int i = 0; i < items.length; i++) {
      assertEquals(items[i], menu.labelAt(i));
    }
    assertNull("no back command without an image", menu.backLabel);
    assertFalse(cleanerRuns());

    // Settings is the third item shown, Save being hidden.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    assertTrue(Phone.current() instanceof Form);
    Phone.press(Phone.FIRE);
    // An empty entry is expected to leave bStep at 0.
    Phone.type("");
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.type("64");
    Phone.press(Phone.SOFT_LEFT);
    assertSame(menu, Phone.current());
    assertEquals(0, Settings.bStep);
    assertEquals(64, Settings.heapLimit);
    assertTrue(cleanerRuns());

    // The menu keeps its selection on Settings.
    Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
    Phone.type("3");
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(3, Settings.bStep);
    assertEquals(64, Settings.heapLimit);

    // From Settings, two DOWNs pass About and land on Exit.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(Main.midlet));
    assertFalse(cleanerRuns());
  }
}
