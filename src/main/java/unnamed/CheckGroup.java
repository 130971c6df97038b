package unnamed;

public class CheckGroup extends Item {
  public boolean[] checked;
  public CheckGroup(String label, String[] entries) { super(label); }
}
