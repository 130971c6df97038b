package unnamed;

public class ChoiceGroup extends Item {
  public int selectedIndex;
  public ChoiceGroup(String label, String[] entries) { super(label); }
}
