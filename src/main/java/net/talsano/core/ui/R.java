package net.talsano.core.ui;

public final class R {
  private R() {}
}
