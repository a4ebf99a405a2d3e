package net.talsano.feature.profile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int talsano_net_logo = 2131099668;

    private drawable() {}
  }
}
