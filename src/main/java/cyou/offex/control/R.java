package cyou.offex.control;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 0x7f05001e;
    private drawable() {}
  }
}
