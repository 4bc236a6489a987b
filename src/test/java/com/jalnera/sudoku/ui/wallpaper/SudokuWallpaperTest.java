/*
 * Runs SudokuWallpaper's engine against a surface holder whose canvas draws into the test's
 * bitmap, then advances the main looper's clock so the engine animates. start creates the engine,
 * puts the holder into the framework's private mSurfaceHolder field, and calls onCreate,
 * onSurfaceChanged and onVisibilityChanged in that order. The engine's private puzzleState and
 * letters fields are read by reflection to check that solved digits are locked into the puzzle
 * over time and that a second engine leaves the first engine's letters matching its own puzzle.
 */
package com.jalnera.sudoku.ui.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;
import com.jalnera.sudoku.util.moving.letters.MoveLetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SudokuWallpaperTest {
	/**
	 * Draw target of the holder's canvas, the same 360x640 size as the surface reported in start.
	 */
	private final Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);

	@Test
	public void engineDropsSolvedDigitsIntoTheGrid() throws Exception {
		SudokuWallpaper service = Robolectric.setupService(SudokuWallpaper.class);
		WallpaperService.Engine engine = start(service);
		// Three seconds let the engine build its puzzle before anything is counted.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

		SudokuWallpaper.ObjectTransfer puzzleState = puzzleState(engine);
		// Solved cells still waiting to be placed, and cells already locked.
		int left = puzzleState.solvedCells.size(), placed = lockedCells(puzzleState);
		// Pixel copy taken before the wait, compared with the screen after it.
		Bitmap before = screen.copy(Bitmap.Config.ARGB_8888, false);
		// One solved digit starts about every 10 s; a given drawn from the list places nothing.
		for (int k = 0; k < 40 && lockedCells(puzzleState) == placed; k++)
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// The loop below waits up to 400 s in 10 s steps; afterwards at least one cell must have
		// left solvedCells, become locked and changed the screen.
		assertTrue(puzzleState.solvedCells.size() < left);
		assertTrue(lockedCells(puzzleState) > placed);
		assertFalse(screen.sameAs(before));
	}

	@Test
	public void aSecondEngineLeavesTheFirstItsOwnPuzzle() throws Exception {
		SudokuWallpaper service = Robolectric.setupService(SudokuWallpaper.class);
		WallpaperService.Engine first = start(service);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// A second engine from the same service, run for 30 s while the first still exists.
		service.onCreateEngine();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Field f = first.getClass().getDeclaredField("letters");
		f.setAccessible(true);
		MoveLetter[] letters = (MoveLetter[]) f.get(first);
		// All 81 letters, row i/9 and column i%9, must still show the solved values of the first
		// engine's own puzzle.
		for (int i = 0; i < 81; i++)
			assertEquals(String.valueOf(puzzleState(first).puzzle.getCell(i / 9, i % 9).getSolvedValue()), letters[i].getImgS());
	}

	/** An engine drawing on a visible surface of the host. */
	private WallpaperService.Engine start(SudokuWallpaper service) throws Exception {
		WallpaperService.Engine engine = service.onCreateEngine();
		// The host's surface: a holder whose canvas draws into a bitmap.
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			public void onUpdateSurface() {}
			public void onRelayoutContainer() {}
			public void setKeepScreenOn(boolean on) {}
			public boolean isCreating() { return false; }
			public boolean onAllowLockCanvas() { return true; }
			public Canvas lockCanvas() { return new Canvas(screen); }
			public void unlockCanvasAndPost(Canvas c) {}
		};
		// Set on the engine's private holder field before onCreate, so the engine's surface calls
		// reach this holder.
		Field f = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		f.setAccessible(true);
		f.set(engine, holder);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 360, 640);
		// Made visible last, after the surface size is known.
		engine.onVisibilityChanged(true);
		return engine;
	}

	private static SudokuWallpaper.ObjectTransfer puzzleState(WallpaperService.Engine engine) throws Exception {
		Field f = engine.getClass().getDeclaredField("puzzleState");
		f.setAccessible(true);
		return (SudokuWallpaper.ObjectTransfer) f.get(engine);
	}

	/**
	 * Counts locked cells over the 9x9 grid, row i/9 and column i%9.
	 */
	private static int lockedCells(SudokuWallpaper.ObjectTransfer puzzleState) {
		int n = 0;
		for (int i = 0; i < 81; i++)
			n += puzzleState.puzzle.getCell(i / 9, i % 9).isLocked() ? 1 : 0;
		return n;
	}
}
