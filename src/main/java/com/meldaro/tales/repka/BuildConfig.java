package com.meldaro.tales.repka;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
