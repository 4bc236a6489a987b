package com.jalnera.sudoku;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
