package unnamed;

public class TextField extends Item {
  public TextField(String label, String text, int maxSize, byte type) { super(label); }
  public String getText() { return null; }
  public void setText(String text) { }
}
