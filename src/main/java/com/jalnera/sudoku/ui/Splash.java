/*
 * Declares an Activity subclass that adds no behaviour of its own.
 */
package com.jalnera.sudoku.ui;

import android.app.Activity;

public final class Splash extends Activity {
}
