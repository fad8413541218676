package com.zalrilin.raldator;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
