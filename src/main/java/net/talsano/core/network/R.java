package net.talsano.core.network;

public final class R {
  private R() {}
}
