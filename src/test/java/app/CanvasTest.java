/*
 * Checks the drawing canvas end to end by pressing keys through Phone and reading the pixel array
 * back. Each test starts from a new white image made by blank, puts a tool number into slot 0 and
 * fires at cursor positions set directly, so the drawn result does not depend on cursor movement
 * keys. Options set in a tool's form, Settings.bStep, ImageCanvas.background and paintMode are
 * static and outlive blank, so a test that changes them either restores them or relies on later
 * tests resetting them.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest {

  /**
   * Opaque black and white as ARGB; with palette index 0 the pen and shapes come out as B on a W
   * image.
   */
  static final int B = 0xFF000000, W = 0xFFFFFFFF, FIRE = Phone.FIRE;
  /**
   * Shared by every helper and reassigned by each call to blank, so a test must call blank before
   * reading pixels or fields.
   */
  static ImageCanvas c;

  /**
   * Clears both the active slot and the palette index, so every test draws with slot 0 and the
   * same first colour unless it changes them itself.
   */
  static void blank(int w, int h, int tool) throws Exception {
    c = Phone.blank(w, h);
    c.activeSlot = c.paletteIndex = 0;
    c.toolSlots[0] = tool;
  }

  /** FIRE at each (x, y) pair. */
  static void fire(int... xy) throws Exception {
    // Reads the varargs two at a time as x then y, moving the cursor by assignment and then
    // pressing FIRE once per point.
    for (int i = 0; i < xy.length; i += 2) {
      c.cursorX = xy[i];
      c.cursorY = xy[i + 1];
      Phone.press(FIRE);
    }
  }

  /**
   * Row-major index: on a 30-wide image (3, 1) is pixels[33].
   */
  static int px(int x, int y) {
    return c.pixels[x + y * c.width];
  }

  @Test
  public void cursorKeysAndThePenToggle() throws Exception {
    // The first '6' moves the cursor right by bStep: x goes 0 to 10, DOWN makes y 1, FIRE lowers
    // the pen and two RIGHT presses paint x 10, 11 and 12 on row 1.
    blank(30, 30, 0);
    Settings.bStep = 10;
    c.cursorX = c.cursorY = 0;
    Phone.press('6', Phone.DOWN, FIRE, Phone.RIGHT, Phone.RIGHT);
    assertEquals(12, c.cursorX);
    for (int x = 10; x <= 12; x++) {
      assertEquals(B, px(x, 1));
    }
    // FIRE lifts the pen, so x 13 stays white. The three '8' presses leave y on the last row, 29,
    // and '4' takes x back by 10, from 13 to 3.
    Phone.press(FIRE, Phone.RIGHT, '8', '8', '8', '4');
    assertEquals(W, px(13, 1));
    assertEquals(3, c.cursorX);
    assertEquals(29, c.cursorY);
  }

  @Test
  public void shapesTakeThePrimitiveForm() throws Exception {
    blank(30, 20, 1);
    // A line of width 1 from (2, 2) to (12, 2): its middle (7, 2) is black and the row below is
    // untouched.
    fire(2, 2, 12, 2);
    assertEquals(B, px(7, 2));
    assertEquals(W, px(7, 3));
    // The primitive form: diameter 3.
    Phone.press('3', Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
    // With diameter 3 the line at y 10 also covers row 11 but not row 12.
    fire(2, 10, 12, 10);
    assertEquals(B, px(7, 11));
    assertEquals(W, px(7, 12));
    // Diameter 1, antialiasing on.
    Phone.press('3', Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
    // A sloped line from (0, 14) to (10, 19); only blended edge pixels have a blue value strictly
    // between 0 and 255, so finding one shows antialiasing took effect.
    fire(0, 14, 10, 19);
    boolean gray = false;
    for (int i = 0; i < c.pixels.length; i++) {
      gray |= (c.pixels[i] & 0xFF) > 0 && (c.pixels[i] & 0xFF) < 255;
    }
    assertTrue(gray);

    // Tool 4 dragged over (2, 2) to (10, 8): with the first form setting the left edge (2, 5) is
    // black and the middle (6, 5) white; with the next setting the middle (16, 5) of the second
    // shape is black.
    blank(30, 20, 4);
    Phone.press('3', Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
    fire(2, 2, 10, 8);
    assertEquals(B, px(2, 5));
    assertEquals(W, px(6, 5));
    Phone.press('3', Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
    fire(12, 2, 20, 8);
    assertEquals(B, px(16, 5));

    // Tool 2 over (0, 0) to (20, 10) marks its centre (10, 5) and the points (10, 10) and (20, 5)
    // while the corner (0, 0) stays white.
    blank(30, 20, 2);
    fire(0, 0, 20, 10);
    assertEquals(B, px(10, 10));
    assertEquals(B, px(20, 5));
    assertEquals(B, px(10, 5));
    assertEquals(W, px(0, 0));
    // The form is changed before blank, and the centre then stays white, so the tool's option
    // survives the new image.
    Phone.press('3', Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
    blank(30, 20, 2);
    fire(0, 0, 20, 10);
    assertEquals(W, px(10, 5));

    blank(30, 20, 3);
    // Tool 3 takes three points; the inner point (10, 5) is black while (10, 10) on the first
    // segment stays white.
    fire(0, 10, 20, 10, 10, 0);
    assertEquals(B, px(10, 5));
    assertEquals(W, px(10, 10));
  }

  @Test
  public void selectionShapes() throws Exception {
    blank(30, 30, 5);
    // The corners are given bottom-right first and come out ordered; contains includes the right
    // edge, so (2, 6) is in and (9, 6) out.
    fire(8, 6, 2, 2);
    // Fetched once: the later tools update this same Selection object, so s shows their shapes as
    // well.
    Selection s = c.selection;
    assertEquals(2, s.left);
    assertEquals(8, s.right);
    assertEquals(6, s.bottom);
    assertTrue(s.contains(2, 6) && !s.contains(9, 6));

    c.toolSlots[0] = 6;
    // The ellipse fitted to the box (0, 0) to (20, 10) has centre (10, 5) and touches (0, 5) and
    // (10, 0), while the box corners (0, 0) and (19, 1) fall outside.
    fire(0, 0, 20, 10);
    assertEquals(Selection.ELLIPSE, s.shape);
    assertTrue(s.contains(10, 5) && s.contains(0, 5) && s.contains(10, 0));
    assertFalse(s.contains(0, 0) || s.contains(19, 1));

    c.toolSlots[0] = 7;
    // The repeated point (0, 10) ends the free shape: a triangle (0, 0), (10, 0), (0, 10). (5, 5)
    // lies on x + y = 10 and counts as inside, while (6, 6) and (9, 9) lie beyond it.
    fire(0, 0, 10, 0, 0, 10, 0, 10);
    assertEquals(Selection.FREE, s.shape);
    assertEquals(10, s.right);
    assertTrue(s.contains(2, 2) && s.contains(5, 0) && s.contains(5, 5));
    assertFalse(s.contains(6, 6) || s.contains(9, 9));
    // (1, 8) has x + y = 9, inside the triangle, and isSelected agrees when given the array index.
    assertTrue(c.isSelected(c.indexAt(1, 8)));
  }

  @Test
  public void floodFillAndGradientsStayInTheSelection() throws Exception {
    blank(20, 20, 6);
    // An ellipse selection filling the image leaves the corners, such as (0, 0), outside it.
    fire(0, 0, 19, 19);
    c.toolSlots[0] = 8;
    // Tolerance 32 down to 22 in the flood fill form: a pixel 26 away from white is not filled.
    c.pixels[12 + 10 * 20] = 0xFFF0F0F0;
    Phone.press('3');
    for (int i = 0; i < 10; i++) {
      Phone.press(Phone.LEFT);
    }
    Phone.press(Phone.SOFT_LEFT);
    // Filling from the centre turns the selection black up to its edge at (10, 0) but not the
    // corner outside it, and the lowered tolerance stops at the off-white pixel (12, 10).
    fire(10, 10);
    assertEquals(B, px(10, 10));
    assertEquals(B, px(10, 0));
    assertEquals(W, px(0, 0));
    assertEquals(0xFFF0F0F0, px(12, 10));

    blank(20, 20, 5);
    // A rectangle selection over columns 0 to 9, so a fill clicked at (15, 15) outside it changes
    // nothing.
    fire(0, 0, 9, 19);
    c.toolSlots[0] = 8;
    fire(15, 15);
    assertEquals(W, px(15, 15));
    // Linear, drawn right to left: colour 1 at the first point.
    c.toolSlots[0] = 9;
    Phone.press('3', Phone.SOFT_LEFT);
    // The gradient runs from (9, 5) to (0, 5): black at the first point, white at the second, a
    // middle value near 128 at (4, 5), and column 15 outside the selection untouched.
    fire(9, 5, 0, 5);
    assertEquals(B, px(9, 5));
    assertEquals(W, px(0, 5));
    int mid = px(4, 5) & 0xFF;
    assertTrue(mid > 100 && mid < 155);
    assertEquals(W, px(15, 5));
    // Bilinear: colour 2 stays past the second point.
    Phone.press('3', Phone.DOWN, Phone.SOFT_LEFT);
    // From (2, 8) to (6, 8) the second colour, white, continues past the end point to (8, 8).
    fire(2, 8, 6, 8);
    assertEquals(B, px(2, 8));
    mid = px(4, 8) & 0xFF;
    assertTrue(mid > 0 && mid < 255);
    assertEquals(W, px(8, 8));
  }

  @Test
  public void cutCopyPasteClear() throws Exception {
    blank(20, 20, 5);
    c.pixels[3 + 3 * 20] = B;
    // A 4x4 rectangle selection from (2, 2) to (5, 5) holding one black pixel at (3, 3).
    fire(2, 2, 5, 5);
    Phone.press('3', Phone.DOWN, Phone.SOFT_LEFT);
    assertSame(c, Phone.current());
    // Item 2 of the selection menu opens a SelectionTool screen instead of going back to the
    // canvas.
    Phone.press('3', Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    SelectionTool paste = (SelectionTool) Phone.current();
    // Two RIGHT presses and one DOWN move the pasted block by (2, 1), so the black pixel from (3,
    // 3) lands on (5, 4); SOFT_LEFT places it and returns to the canvas.
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
    assertSame(c, Phone.current());
    assertEquals(B, px(5, 4));
    assertEquals(W, px(4, 4));
    // The menu kept after paste still has paste selected.
    Phone.press('3', Phone.UP, Phone.UP, Phone.SOFT_LEFT);
    assertEquals(W, px(3, 3));
    // After '#', item 3 leaves (2, 2) black inside the selection and (6, 6) outside it white, and
    // the clipboard is kept; item 4 then empties it.
    Phone.press('#', '3', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    assertEquals(B, px(2, 2));
    assertEquals(W, px(6, 6));
    assertTrue(paste.hasClipboard());
    Phone.press('3', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    assertFalse(paste.hasClipboard());
  }

  @Test
  public void zoomScrollsToTheCursor() throws Exception {
    blank(100, 100, 0);
    c.pixels[60 + 60 * 100] = B;
    // A transparent pixel shows the background.
    c.pixels[61 + 60 * 100] = 0;
    c.cursorX = c.cursorY = 99;
    Settings.bStep = 10;
    // Item 0 of the other menu opens the zoom form; two RIGHT presses set scale 3.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.choose(0);
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
    assertEquals(3, c.getScale());
    // Eight '2' presses move y up by bStep each, from 99 to 19, and the view scrolls so that viewY
    // is 19.
    Phone.press('2', '2', '2', '2', '2', '2', '2', '2');
    // The view follows the cursor up: pixel (60, 60) is the 3x3 block at 3 * (60 - view).
    assertEquals(19, c.viewY);
    Image screen = Image.createImage(c.getWidth(), c.getHeight());
    c.paint(screen.getGraphics());
    int[] rgb = new int[16];
    // Reads the 4x4 screen block at the top-left of pixel (60, 60): y is 3 * (60 - 19) = 123.
    screen.getRGB(rgb, 0, 4, 3 * (60 - c.viewX), 3 * 41, 4, 4);
    for (int i = 0; i < 16; i++) {
      // In the block, columns 0 to 2 of rows 0 to 2 are the black pixel scaled by 3, column 3 is
      // the transparent pixel drawn as gray 0x808080, and row 3 (entries 12 to 15) is the white
      // row below.
      assertEquals(i >= 12 ? 0xFFFFFF : i % 4 < 3 ? 0 : 0x808080, rgb[i] & 0xFFFFFF);
    }
  }

  @Test
  public void backgroundAndPaintModeFromTheOtherMenu() throws Exception {
    blank(4, 4, 0);
    Phone.press(Phone.SOFT_RIGHT);
    // Item 6 then 0 picks background 0, which paints black around the image, as the top-left
    // screen pixel shows.
    Phone.choose(6);
    Phone.choose(0);
    assertSame(c, Phone.current());
    assertEquals(0, ImageCanvas.background);
    // Around the image the screen shows the background.
    Image screen = Image.createImage(c.getWidth(), c.getHeight());
    c.paint(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    assertEquals(0, rgb[0] & 0xFFFFFF);
    // Paint mode "changing" repaints only the region the pen changed.
    Phone.press(Phone.SOFT_RIGHT);
    // Item 7 then 1 sets paint mode 1; the pen still draws, as FIRE, RIGHT, FIRE leaves (1, 0)
    // black.
    Phone.choose(7);
    Phone.choose(1);
    assertEquals(1, c.paintMode);
    c.cursorX = c.cursorY = 0;
    Phone.press(FIRE, Phone.RIGHT, FIRE);
    assertEquals(B, px(1, 0));
    // Back to gray and normal, which the other tests expect.
    Phone.press(Phone.SOFT_RIGHT);
    // Background 1 and paint mode 0 are the values the zoom test's gray check and the other tests
    // rely on; they are static and not reset by blank.
    Phone.choose(6);
    Phone.choose(1);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.choose(7);
    Phone.choose(0);
    assertEquals(1, ImageCanvas.background);
    assertEquals(0, c.paintMode);
  }

  @Test
  public void toolPanelAndSlots() throws Exception {
    blank(20, 20, 0);
    c.toolSlots[1] = 5;
    // '9' opens the tool panel; RIGHT then DOWN picks tool 3 and SOFT_LEFT stores it in the active
    // slot 0 and returns to the canvas.
    Phone.press('9', Phone.RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
    assertSame(c, Phone.current());
    assertEquals(3, c.toolSlots[0]);
    c.toolSlots[0] = 0;
    // A selection started in slot 1 is dropped when the tool changes.
    Phone.press('*');
    fire(1, 1);
    // Switching away and back drops the half-made selection, so fire(4, 4) starts a new one and
    // selection.left is still 0 until fire(6, 6) completes it as 4.
    Phone.press('*', '*');
    fire(4, 4);
    assertEquals(0, c.selection.left);
    fire(6, 6);
    assertEquals(4, c.selection.left);
    assertEquals(W, px(4, 4));
    // Back in slot 0 with the pen tool, FIRE paints the cursor's last position (6, 6).
    Phone.press('*', FIRE);
    assertEquals(B, px(6, 6));
  }

  @Test
  public void canvasSizeCropAndImageSize() throws Exception {
    blank(20, 20, 0);
    c.cursorY = 15;
    c.paletteIndex = 1;
    // The whole image selected: the canvas size form.
    Phone.press(Phone.SOFT_RIGHT);
    // Item 1 of the other menu with the whole image selected opens the canvas size form; the two
    // fields get 30 and 10.
    Phone.choose(1);
    Phone.press(FIRE);
    Phone.type("30");
    Phone.press(Phone.DOWN, FIRE);
    Phone.type("10");
    Phone.press(Phone.SOFT_LEFT);
    assertSame(c, Phone.current());
    assertEquals(30, c.width);
    // The added columns take palette colour 1, black, while the old area stays white; the
    // selection shrinks to the new last row 9 and the cursor is pulled from row 15 to 9.
    assertEquals(B, px(25, 5));
    assertEquals(W, px(5, 5));
    assertEquals(9, c.selection.bottom);
    assertEquals(9, c.cursorY);
    // A smaller selection: the image is cropped to it.
    c.toolSlots[0] = 5;
    // A selection from (15, 1) to (25, 7) is 11 by 7 with both edges included, and the same item
    // now crops to it: new (4, 0) is old (19, 1) and new (5, 6) is old (20, 7).
    fire(15, 1, 25, 7);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.choose(1);
    assertSame(c, Phone.current());
    assertEquals(11, c.width);
    assertEquals(7, c.height);
    assertEquals(W, px(4, 0));
    assertEquals(B, px(5, 6));
    for (int type = 0; type < 4; type++) {
      blank(40, 30, 0);
      // The first 600 entries are the top 15 rows of the 40-wide image, so after halving to 20x12
      // every resampling type keeps row 1 black and row 11 white.
      for (int i = 0; i < 600; i++) {
        c.pixels[i] = B;
      }
      ImageTransforms.resample(20, 12, type);
      assertEquals(20, c.width);
      assertEquals(12, c.height);
      assertEquals(B, px(10, 1));
      assertEquals(W, px(10, 11));
    }
  }
}
