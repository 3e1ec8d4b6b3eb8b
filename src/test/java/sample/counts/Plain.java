package sample.counts;

import java.util.List;

/** Fixture: a class with methods and static fields of every access. */
public class Plain {
  public static int pub;
  private static String priv;
  protected static long prot;
  static List<String> names;
  public static final int FIXED = 1;

  public void a() {
    b();
  }

  private void b() {
    priv = "b";
  }

  protected void c() {
  }

  void d() {
  }

  /** Fixture: a nested class. */
  public static class Inner {
  }
}
