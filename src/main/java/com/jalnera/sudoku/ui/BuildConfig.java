package com.jalnera.sudoku.ui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
