package net.talsano.feature.map;

public final class R {
  private R() {}
}
