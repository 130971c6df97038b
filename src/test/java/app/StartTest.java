package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.MenuList;

public class StartTest {

  @Test
  public void startShowsTheMainMenu() throws Exception {
    Phone.start();
    assertNotNull(Main.midlet);
    assertTrue(Phone.current() instanceof MenuList);
  }
}
