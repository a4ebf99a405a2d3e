package net.talsano.feature.news;

public final class R {
  private R() {}
}
