package net.talsano.core.model;

public final class R {
  private R() {}
}
