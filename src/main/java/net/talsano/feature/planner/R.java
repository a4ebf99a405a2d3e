package net.talsano.feature.planner;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_nav_audio_off = 2131099677;

    public static int ic_nav_audio_on = 2131099678;

    public static int ic_nav_repeat = 2131099679;

    public static int ic_nav_stop = 2131099680;

    private drawable() {}
  }
}
