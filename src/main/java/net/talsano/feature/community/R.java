package net.talsano.feature.community;

public final class R {
  private R() {}
}
