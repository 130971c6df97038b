package unnamed;

public class Gauge extends Item {
  public int value;
  public Gauge(String label, int value, int max) { super(label); }
}
