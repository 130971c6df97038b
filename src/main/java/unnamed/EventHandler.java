package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Receives the commands and value changes of the screens.
 */
public interface EventHandler {

  /** id above 0 is select or OK, 0 or below back or cancel. */
  void onCommand(Displayable source, int id);

  /** A value of a form item changed; source is the form. */
  void onValueChanged(Object source);
}
