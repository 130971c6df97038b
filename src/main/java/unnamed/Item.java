package unnamed;

/**
 * An entry of a Form, drawn under its label.
 */
public abstract class Item {

  public String label;

  protected Item(String label) {
    this.label = label;
  }
}
