/*
 * Runs the app from the splash screen into the game under Robolectric with native graphics, so
 * drawing produces real pixels. The first test starts LocalServer, then draws the splash view
 * frame by frame until the splash starts another activity, saving a snapshot at frame 80, and then
 * builds the game from that intent and saves a second snapshot. The second test checks that a
 * touch followed by one draw makes the splash hand off. snapshot lays a window out at a fixed
 * 480x800 and writes a PNG under target/screens.
 */
package com.jalnera.sudoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import stubs.server.LocalServer;

/**
 * The start command (README): starts the local server stand-in, runs the splash to its end, lets it hand off to
 * the game and writes target/screens/splash.png and board.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void splashRunsToItsEndAndStartsTheGameWithABoard() throws Exception {
		LocalServer.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View view = splash.findViewById(R.id.splashView);
		// One bitmap reused for every frame; only the draw calls matter, since each one gives the
		// splash a chance to advance and hand off.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Intent next = null;
		// At most 3000 draws; the loop stops at the first started activity, and the assertion
		// below fails if there is none.
		for (int i = 0; i < 3000 && next == null; i++) {
			if (i == 80) {
				snapshot(splash, "splash");
			}
			view.draw(new Canvas(frame));
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash hands off when its animation ends", next);
		assertEquals(MobileSudoku.class.getName(), next.getComponent().getClassName());
		// The splash must also finish itself after handing off.
		assertTrue(splash.isFinishing());

		// Built from the splash's own intent, so the game receives whatever extras the splash
		// added.
		MobileSudoku game = Robolectric.buildActivity(MobileSudoku.class, next).setup().get();
		assertNotNull(findGameView(game.getWindow().getDecorView()));
		snapshot(game, "board");
	}

	@Test
	public void touchingTheSplashSkipsIt() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View view = splash.findViewById(R.id.splashView);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A single draw after the touch must be enough for the hand-off.
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertNotNull(shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Depth-first search of the window's views for the first GameView, or null.
	 */
	private static GameView findGameView(View view) {
		if (view instanceof GameView) {
			return (GameView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				GameView found = findGameView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lays the activity's window out at 480x800 and writes it as target/screens/NAME.png. */
	static void snapshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the window to 480x800 whatever the configured screen, so the images
		// always have that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// Creates target/screens when it is missing; when it already exists the call simply
		// returns false.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect on the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
