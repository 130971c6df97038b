/*
 * Drives the screens of the unnamed package as ImageEditor builds them: the file browser MenuList,
 * the main and other menus, the grouped instrument menu and the Forms for new image, proportions
 * and saving. The tests run in name order, so fileBrowserIcons runs first, when the started
 * program has no image open yet; the later ones make one with blank. Text fields are filled
 * through Phone.type, which presses the OK command of the TextBox shown.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Form;
import unnamed.GroupedMenu;
import unnamed.MenuList;

/** The menus and forms of package unnamed as ImageEditor uses them; the first runs without an image. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

  @Test
  public void fileBrowserIcons() throws Exception {
    // A folder name unique to this run, so earlier runs leave no files in it.
    String name = "s" + System.currentTimeMillis() + "/";
    File dir = new File(CARD, name);
    new File(dir, "d1").mkdirs();
    new File(dir, "d2").mkdirs();
    new File(dir, "a.JPG").createNewFile();
    start();
    // DOWN then SOFT_LEFT on the start menu opens the file browser at the list of roots.
    press(DOWN, SOFT_LEFT);
    MenuList b = (MenuList) current();
    assertEquals("e:/", b.labelAt(0));
    Image disk = b.iconAt(0);
    press(FIRE);
    int i = 0;
    // Finds the folder by label; the loop does not end if it is missing.
    while (!b.labelAt(i).equals(name)) {
      i++;
    }
    for (int k = 0; k < i; k++) {
      press(DOWN);
    }
    press(FIRE);
    assertEquals("..", b.labelAt(0));
    assertTrue(b.labelAt(1).startsWith("d") && b.labelAt(2).startsWith("d"));
    assertEquals("a.JPG", b.labelAt(3));
    // The resource icons look alike, so the four mapped images are told apart by identity.
    assertSame("both folders", b.iconAt(1), b.iconAt(2));
    Image[] icons = { disk, b.iconAt(0), b.iconAt(1), b.iconAt(3) };
    for (i = 0; i < 4; i++) {
      assertNotNull(icons[i]);
      for (int j = 0; j < i; j++) {
        assertNotSame(icons[i], icons[j]);
      }
    }
    // Four DOWN presses from index 0 stop at index 3, the last item.
    press(DOWN, DOWN, DOWN, DOWN);
    assertEquals(3, b.selectedIndex());
    // Into a folder, then up through "..", twice, to the roots.
    press(UP, UP, FIRE);
    assertEquals("..", b.labelAt(0));
    press(FIRE);
    assertEquals("a.JPG", b.labelAt(3));
    press(FIRE, FIRE);
    assertEquals("e:/", b.labelAt(0));
    press(SOFT_RIGHT);
    assertNotSame(b, current());
  }

  /** Hidden without an image (StartTest), Save and Back come back with one. */
  @Test
  public void hiddenItems() throws Exception {
    ImageCanvas c = blank(8, 8);
    ImageEditor.showMainMenu();
    MenuList menu = (MenuList) current();
    // With an image open, Save and Back are shown, so this key sequence ends on item 2; SOFT_RIGHT
    // goes back to the canvas.
    press(UP, UP, DOWN, DOWN);
    assertEquals(2, menu.selectedIndex());
    press(SOFT_RIGHT);
    assertSame(c, current());
  }

  @Test
  public void instrumentHeadings() throws Exception {
    ImageCanvas c = blank(8, 8);
    ImageEditor.showInstrumentList();
    GroupedMenu m = (GroupedMenu) current();
    // Group 0 holds five items: the fifth DOWN lands on item 0 of group 1 and UP returns to item 4
    // of group 0.
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(1, m.selectedGroup());
    assertEquals(0, m.selectedItem());
    press(UP);
    assertEquals(0, m.selectedGroup());
    assertEquals(4, m.selectedItem());
    // Four DOWN presses from item 4 of group 0 and FIRE store tool 8 in the active slot and return
    // to the canvas.
    press(DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(8, c.toolSlots[c.activeSlot]);
    assertSame(c, current());
  }

  @Test
  public void newImageForm() throws Exception {
    start();
    ImageEditor.showMainMenu();
    press(UP, UP, UP, SOFT_LEFT, FIRE);
    // An emptied width field becomes 1, and height 7.
    type("");
    press(DOWN, FIRE);
    type("7");
    press(SOFT_LEFT);
    ImageCanvas c = (ImageCanvas) current();
    assertEquals("an emptied field gives 1", 1, c.width);
    assertEquals(7, c.height);
  }

  @Test
  public void proportions() throws Exception {
    ImageCanvas c = blank(40, 20);
    ImageEditor.showOtherMenu();
    press(DOWN, DOWN, FIRE);
    Form f = (Form) current();
    press(FIRE);
    // Width 10 on the 40x20 image sets the linked height to 5, shown in a numeric box of at most 4
    // characters.
    type("10");
    assertSame(f, current());
    press(DOWN, FIRE);
    TextBox box = (TextBox) current();
    assertEquals("5", box.getString());
    assertEquals(javax.microedition.lcdui.TextField.NUMERIC, box.getConstraints());
    assertEquals(4, box.getMaxSize());
    type("30");
    // Height 30 makes width 60; the FIRE on the third item unlinks the fields, so width 7 then
    // leaves height 30.
    press(DOWN, FIRE, UP, UP, FIRE);
    assertEquals("60", ((TextBox) current()).getString());
    type("7");
    press(SOFT_LEFT);
    assertEquals(7, c.width);
    assertEquals(30, c.height);
  }

  @Test
  public void saveFormOption() throws Exception {
    blank(8, 8);
    ImageEditor.showMainMenu();
    press(UP, UP, UP, DOWN, DOWN, SOFT_LEFT);
    Form f = (Form) current();
    press(DOWN, DOWN, LEFT);
    // The third row picks the format: png adds a colour type row, 4 in all, while the formats
    // either side have 3.
    assertEquals(3, f.size());
    press(RIGHT);
    assertEquals("png adds the colour type", 4, f.size());
    press(LEFT);
    assertEquals(3, f.size());
    press(RIGHT, RIGHT);
    assertEquals(3, f.size());
    // jpg's gauge moved, png again, its colour type from Truecolor to Indexed, saved.
    press(RIGHT, DOWN, LEFT, UP, LEFT, LEFT, DOWN, RIGHT, SOFT_LEFT);
    assertEquals("indexed", 3, ImageSaver.colorType);
    ImageEditor.showMainMenu();
    // A new form: jpg, quality 8 down to 7, saved.
    press(SOFT_LEFT, DOWN, DOWN, RIGHT, RIGHT, RIGHT, DOWN, LEFT, SOFT_LEFT);
    assertEquals(7, ImageSaver.quality);
  }
}
