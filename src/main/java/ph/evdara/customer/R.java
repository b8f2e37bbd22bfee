package ph.evdara.customer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f04000f;

    public static int ic_launcher_icon_background = 0x7f040010;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f06001c;

    public static int ic_notification = 0x7f06001d;

    public static int queens_cup_launcher = 0x7f06002b;

    public static int queens_cup_splash = 0x7f06002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_EvdaRa = 0x7f0d0008;

    public static int Theme_EvdaRa_Splash = 0x7f0d0009;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0f0000;
  }
}
