package club.cydefen.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f010000;

    private color() {}
  }

  public static final class drawable {
    public static int cydefen_logo = 0x7f020000;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f040000;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f050000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f060000;
    public static int network_security_config = 0x7f060001;

    private xml() {}
  }
}
