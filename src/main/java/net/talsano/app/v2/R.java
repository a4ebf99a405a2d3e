package net.talsano.app.v2;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131427329;

    private string() {}
  }

  public static final class style {
    public static int Theme_TalsaNoV2 = 2131492874;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131623936;

    private xml() {}
  }
}
