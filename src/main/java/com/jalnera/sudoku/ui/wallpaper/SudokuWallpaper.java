/*
 * Runs a live wallpaper that shows a Sudoku grid filling itself in with falling digits. Each
 * engine loads and solves a puzzle, lays out a square 9x9 grid centred on the surface, and builds
 * one moving letter per cell. Frames are posted on a shared Handler: the locked cells' digits drop
 * in first at about one frame per 15 ms, then cells from the solved list are picked at random and
 * dropped one by one, the first at once and each later one after a 10 second wait. When the list
 * runs out, the finished grid stays for 30 seconds before a new puzzle starts. Drawing is
 * rescheduled only while the wallpaper is visible, and pending callbacks are removed when it is
 * hidden, its surface goes away or the engine is destroyed.
 */
package com.jalnera.sudoku.ui.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextPaint;
import android.view.SurfaceHolder;

import com.valterix.trace.ExceptionHandler;
import com.valterix.trace.IUnhandledExceptionCallback;
import com.jalnera.sudoku.Cell;
import com.jalnera.sudoku.SudokuPuzzle;
import com.jalnera.sudoku.ui.MobileSudoku;
import com.jalnera.sudoku.ui.R;
import com.jalnera.sudoku.model.CellList;
import com.jalnera.sudoku.util.moving.letters.Frame;
import com.jalnera.sudoku.util.moving.letters.MoveLetter;

import java.util.Random;
import java.util.Vector;

/**
 * Live wallpaper that animates the digits of a Sudoku puzzle dropping into the grid
 * and then fills in the solved cells one at a time.
 */
public class SudokuWallpaper extends WallpaperService implements IUnhandledExceptionCallback {
	/**
	 * Number of engines between their onCreate and onDestroy; each engine adds one and removes
	 * one, and getRetainCount reports the total.
	 */
	private static int retainCount = 0;

	/**
	 * Every engine posts its drawing callbacks on this one Handler, created with the service; each
	 * engine removes only its own Runnables.
	 */
	private final Handler mHandler = new Handler();
	
	public static int getRetainCount() {
		return retainCount;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registers this service with ExceptionHandler as both the context and the
		// IUnhandledExceptionCallback.
		ExceptionHandler.register(this, this);
	}

	public void aboutToCallUnhandledException() {

	}

    @Override
    public Engine onCreateEngine() {
        return(new SudokuWallpaperEngine());
    }

    /**
     * Holder that initPuzzle hands to MobileSudoku.getPuzzleForWallpaper; puzzle must be set on
     * return, because it is solved straight after, and solvedCells then holds the cells still to
     * be dropped in.
     */
    public class ObjectTransfer {
		public CellList solvedCells;
		public SudokuPuzzle puzzle;
		public int last=-1;
    }

    /**
     * One engine per wallpaper instance; it owns the layout, the 81 letters and the two timers
     * that pace the digit-by-digit reveal and the switch to a new puzzle.
     */
    class SudokuWallpaperEngine extends Engine {

        /**
         * Each engine keeps its own puzzle and solved-cell list, so engines alive at once never
         * swap them under one another.
         */
        private ObjectTransfer puzzleState = new ObjectTransfer();
        private final Rect rct = new Rect();
		private final TextPaint regularTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		private final Paint grayPaint = new Paint();

		/**
		 * Surface size, cell side d and the margins that centre the grid; onSurfaceChanged sets w
		 * and h, and setup derives the rest.
		 */
		private int w, h;
		private float d, paddingV, paddingH;


		/**
		 * One letter per cell at index row*9+col, rebuilt by setup from each cell's solved value.
		 */
		private MoveLetter[] letters = new MoveLetter[81];
		private Bitmap backgroundB;
		private Drawable backgroundD;
		public final int SPEED = 6;
		public final int ACCEL = 1;
		public final double BOUND = -0.65;
		public final Random RND = new Random(System.currentTimeMillis());

		private long count;
		public int jumps;
		/**
		 * Solved cell currently being dropped in, or null between digits; while it is set,
		 * drawFrame keeps the 15 ms frame rate.
		 */
		public Cell theOne;
		/**
		 * True while any locked cell's letter is still movable.
		 */
		public boolean doingPartOfPuzzle;
		/**
		 * Set once no solved cell is left to pick or a grid cell is null; drawFrame then stops
		 * animating and waits for a new puzzle.
		 */
		boolean stopAnimation = false;

		/**
		 * Timer states: -10 means no digit wait has happened yet for this puzzle, -1 means no
		 * deadline is armed, and any other value is an elapsedRealtime deadline in milliseconds.
		 */
		private long timeToDoNextDigit = -10;
		private long timeToDoNextPuzzle = -10;

        SudokuWallpaperEngine() {
            super();

            // The puzzle must be solved here, before setup reads each cell's solved value for the
            // letters.
            initPuzzle();

    		backgroundD = getResources().getDrawable(R.drawable.splash_background);
    		grayPaint.setColor(Color.GRAY);
    		grayPaint.setAlpha(200);
    		grayPaint.setStyle(Paint.Style.FILL);
        }

        private void initPuzzle() {
    		MobileSudoku.getPuzzleForWallpaper(SudokuWallpaper.this, puzzleState);
        	puzzleState.puzzle.solve();
        	puzzleState.solvedCells = puzzleState.puzzle.getSolvedCells();
            stopAnimation = false;
    		theOne = null;

    		// -10 lets the first revealed digit start with no wait; -1 leaves the 30 second timer
    		// unarmed until the grid is finished.
    		timeToDoNextDigit = -10;
    		timeToDoNextPuzzle = -1;
        }

        private final Runnable mDrawDigits = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        private final Runnable mDrawDigitsDelayed = new Runnable() {
            public void run() {
            	// Clears the deadline that has just passed so the next finished digit arms a fresh
            	// 10 second wait.
            	timeToDoNextDigit = -1;
                drawFrame();
            }
        };

        private final Runnable doNewPuzzle = new Runnable() {
            public void run() {
            	// Loads and solves a fresh puzzle, then passes true so every letter restarts from
            	// above the screen instead of keeping its old position.
            	initPuzzle();
            	setup(true);
                drawFrame();
            }
        };

        private boolean mVisible;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            retainCount++;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawDigits);
            mHandler.removeCallbacks(mDrawDigitsDelayed);
            mHandler.removeCallbacks(doNewPuzzle);
            retainCount--;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                // A hidden wallpaper drops its pending frames; becoming visible again calls
                // drawFrame, which schedules them anew.
                mHandler.removeCallbacks(mDrawDigits);
	            mHandler.removeCallbacks(mDrawDigitsDelayed);
	            mHandler.removeCallbacks(doNewPuzzle);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.w = width;
            this.h = height;
            // A zero-size surface would make Bitmap.createBitmap in setup throw, so layout waits
            // for a real size.
            if((w == 0) || (h == 0))
            	return;
            // false keeps letters already on screen where they are, so a resize or rotation
            // continues the drop rather than restarting it.
            setup(false);
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawDigits);
            mHandler.removeCallbacks(mDrawDigitsDelayed);
            mHandler.removeCallbacks(doNewPuzzle);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
        	drawFrame();
        }

        private void setup(boolean isNewPuzzle) {
       		if((w == 0) || (h == 0))
    			return;
        	int divideWhat;

        	// The cell side comes from the shorter edge so the square grid fits; for 1080x1920, d
        	// = 120, paddingH = 0 and paddingV = (1920 - 1080) / 2 = 420.
        	if(h > w) {
        		divideWhat = w;
        	}
        	else {
        		divideWhat = h;
        	}
        	d = divideWhat / 9.0f;
        	paddingV = (h - (9f * d)) / 2f;
        	paddingH = (w - (9f * d)) / 2f;

    		getResources();
    		float regularFontSize = d * 0.75f;

    		regularTextPaint.setTextSize(regularFontSize);
    		// The bounds of the glyph "8" at this size are used to centre every digit in its cell.
    		regularTextPaint.getTextBounds("8", 0, 1, rct);
    		int rw = rct.width(), rh = rct.height();

        	float t, b, l, r;
        	String img;
        	for(int i=0;i<9;i++) {
            	for(int j=0;j<9;j++) {
            		img = Integer.toString(puzzleState.puzzle.getCell(i, j).getSolvedValue());
            		// Letters start 200 pixels above the top edge; b is the cell's vertical centre
            		// plus half the glyph height, and l centres the glyph width in the column.
            		t = -200;
            		b = paddingV + (i*d) + (d/2) + (rh/2);
            		l = paddingH + (j*d) + (d/2) - (rw/2);
            		r = l + d;
            		Frame f1 = new Frame(l, t, r, b);
            		int index = (i*9) + j;
            		boolean shouldBeMovable = true;
            		// On a resize the letter keeps its current x, y and movable flag, while f1 is
            		// always built from the new cell geometry.
            		if(! isNewPuzzle) {
	            		if(letters[index] != null) {
	            			shouldBeMovable = letters[index].isMovable();
	            			t = letters[index].getCoordY();
	            			l = letters[index].getCoordX();
	            		}
            		}
            		letters[index] = new MoveLetter(f1, img, l, t, SPEED, Math.PI*0.5, ACCEL, Math.PI*0.5);
            		letters[index].setMovable(shouldBeMovable);
            	}
        	}
        	// The background drawable is rendered once into a full-size bitmap so each frame only
        	// has to draw that bitmap.
        	Canvas c = new Canvas();
        	backgroundD.setBounds(0, 0, w, h);
        	backgroundB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        	c.setBitmap(backgroundB);
        	backgroundD.draw(c);

    		count = 0;
    		// Reset to true so drawFrame keeps the 15 ms rate until drawDigits finds whether the
    		// locked cells have landed.
    		doingPartOfPuzzle = true;
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawDigits(c);
                }
            } finally {
                if (c != null) {
                	try {
                		holder.unlockCanvasAndPost(c);
                	}
                	catch(Throwable t) {

                	}
                }
            }

            // Clears all three callbacks so at most one of them is pending after each call.
            mHandler.removeCallbacks(mDrawDigits);
            mHandler.removeCallbacks(mDrawDigitsDelayed);
            mHandler.removeCallbacks(doNewPuzzle);

            if (mVisible) {
            	if(! stopAnimation) {
            		// Locked cells still falling, or a revealed digit still in motion: the next
            		// frame comes in 15 ms.
            		if((doingPartOfPuzzle) || (theOne != null)) {
            			mHandler.postDelayed(mDrawDigits, 15);
            		}
            		else {
                		// Otherwise the previous digit has just landed, and the next one waits on
                		// the digit timer.
                		long v = getTimeToDoNextDigit();

                		if(v <= 0) {
                			mHandler.post(mDrawDigits);
                		}
                		else {
                			mHandler.postDelayed(mDrawDigitsDelayed, v);
                		}
            		}
            	}
            	else {
            		// Grid finished: the next puzzle waits on the 30 second timer.
            		long v = getTimeToDoNextPuzzle();

            		if(v <= 0) {
            			mHandler.post(doNewPuzzle);
            		}
            		else {
            			mHandler.postDelayed(doNewPuzzle, v);
            		}
            	}
            }
        }

        /**
         * Returns the wait before the next digit. From -10 it moves to -1 and returns 0; from -1
         * it arms now + 10000 and returns 10000; with a deadline it returns the time left, or
         * resets to -1 and returns 0 once that time has passed. For example, armed at
         * elapsedRealtime 50000, a redraw at 53000 returns 7000, so redraws and visibility changes
         * keep the original deadline.
         */
        private long getTimeToDoNextDigit() {
        	long now = SystemClock.elapsedRealtime();
        	long now2;
        	long result = 0;

        	if(timeToDoNextDigit == -10) {
        		timeToDoNextDigit = -1;
        		now2 = now;
        	}
        	else if(timeToDoNextDigit == -1) {
        		now2 = now + 10000;
        		timeToDoNextDigit = now2;
        		result = 10000;
        	}
        	else {
        		if(timeToDoNextDigit > now) {
        			now2 = timeToDoNextDigit;
        			result = (now2 - now);
        		}
        		else {
        			now2 = now;
        			timeToDoNextDigit = -1;
            		result = 0;
        		}
        	}

        	return(result);
        }

        /**
         * Same scheme as getTimeToDoNextDigit without the -10 state: -1 arms a 30000 ms deadline,
         * and a deadline that has passed returns 0 and resets to -1.
         */
        private long getTimeToDoNextPuzzle() {
        	long now = SystemClock.elapsedRealtime();
        	long now2;
        	long result = 0;

        	if(timeToDoNextPuzzle == -1) {
        		now2 = now + 30000;
        		timeToDoNextPuzzle = now2;
        		result = 30000;
        	}
        	else {
        		if(timeToDoNextPuzzle > now) {
        			now2 = timeToDoNextPuzzle;
        			result = (now2 - now);
        		}
        		else {
        			now2 = now;
        			timeToDoNextPuzzle = -1;
            		result = 0;
        		}
        	}

        	return(result);
        }

		private void drawDigits(Canvas canvas) {
            try {
            	// backgroundB is null if setup has not yet run at a real size; the catch then
            	// builds it here, or skips the frame if the size is still zero.
            	canvas.drawBitmap(backgroundB, 0, 0, null);
            } catch (NullPointerException e) {
                if(w > 0 && h > 0) {
	                backgroundD = getResources().getDrawable(R.drawable.splash_background);
	        		backgroundD.setBounds(0, 0, w, h);
	            	Canvas c = new Canvas();
	            	backgroundB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	            	c.setBitmap(backgroundB);
	            	backgroundD.draw(c);
	                canvas.drawBitmap(backgroundB, 0, 0, null);
                }
                else {
                	return;
                }
            }
            int len = letters.length;
        	// Shades the four corner boxes and the centre box, giving alternating 3x3 blocks.
        	canvas.drawRect(paddingH,
        			paddingV,
        			paddingH + 3*d,
        			paddingV + 3*d,
        			grayPaint);
        	canvas.drawRect(paddingH + 6*d,
        			paddingV,
        			paddingH + 9*d,
        			paddingV + 3*d,
        			grayPaint);
        	canvas.drawRect(paddingH + 3*d,
        			paddingV + 3*d,
        			paddingH + 6*d,
        			paddingV + 6*d,
        			grayPaint);
        	canvas.drawRect(paddingH,
        			paddingV + 6*d,
        			paddingH + 3*d,
        			paddingV + 9*d,
        			grayPaint);
        	canvas.drawRect(paddingH + 6*d,
        			paddingV + 6*d,
        			paddingH + 9*d,
        			paddingV + 9*d,
        			grayPaint);

            if(! stopAnimation) {
				// If the puzzle is missing, state is rebuilt here: the puzzle is reloaded and
				// every letter is laid out afresh.
				if (puzzleState == null) {
					puzzleState = new ObjectTransfer();
				}
				if (puzzleState.puzzle == null) {
					initPuzzle();
					backgroundD = getResources().getDrawable(R.drawable.splash_background);
					if (grayPaint != null) {
						grayPaint.setColor(Color.GRAY);
						grayPaint.setAlpha(200);
						grayPaint.setStyle(Paint.Style.FILL);
					}
					setup(true);
				}
				count++;

				boolean gotOne;
				// A locked cell's letter keeps moving while getJump() is at most 7, then freezes
				// where it is.
				jumps = 7;
				for (int i = 0; i < 9; i++) {
					for (int j = 0; j < 9; j++) {
						Cell cell = puzzleState.puzzle.getCell(i, j);

						if (cell == null) {
							stopAnimation = true;
							return;
						}
						// Only locked cells are drawn; cells still to be revealed stay blank until
						// they are picked below.
						if (! cell.isLocked())
							continue;

						int index = (i * 9) + j;

						if ((letters[index].getJump() <= jumps) && (letters[index].isMovable())) {
							letters[index].moveLetter();
						} else {
							letters[index].setMovable(false);
						}
						canvas.drawText(letters[index].getImgS(),
								   letters[index].getCoordX(),
								   letters[index].getCoordY(),
								   regularTextPaint);
					}
				}

				// Any locked letter that is still movable means the givens are still settling,
				// which blocks picking a new digit this frame.
				doingPartOfPuzzle = false;
				for (int i = 0; (!doingPartOfPuzzle) && (i < 9); i++) {
					for (int j = 0; j < 9; j++) {
						Cell cell = puzzleState.puzzle.getCell(i, j);
						int index = (i * 9) + j;

						if (cell.isLocked() && letters[index].isMovable()) {
							doingPartOfPuzzle = true;
							break;
						}
					}
				}

				gotOne = false;
				jumps = 10;
				for (int i = 0; (!gotOne) && (!doingPartOfPuzzle) && (i < 9); i++) {
					for (int j = 0; (!gotOne) && (j < 9); j++) {
						// Removes a random cell from the solved list and locks both it and the
						// grid's cell at its row and column, so the first loop also draws its
						// letter on later frames.
						if (theOne == null) {
							Vector steps = puzzleState.solvedCells;

							if (steps.size() > 0) {
								gotOne = true;
								theOne = (Cell) steps.remove(RND.nextInt(steps.size()));
								theOne.setLocked(true);
								puzzleState.puzzle.getCell(theOne.getRow(), theOne.getCol()).setLocked(true);
							}
						}

						// Nothing is left to reveal, so the grid is complete and drawFrame
						// switches to the next-puzzle timer.
						if (theOne == null) {
							stopAnimation = true;
							return;
						}

						int index = (theOne.getRow() * 9) + theOne.getCol();

						// Once getJump() passes 10 or the letter has stopped, the digit is frozen
						// and theOne is cleared, which makes drawFrame consult the digit timer.
						if ((letters[index].getJump() > jumps) || (! letters[index].isMovable())) {
							letters[index].setMovable(false);
							theOne = null;
							doingPartOfPuzzle = false;
							return;
						} else {
							letters[index].moveLetter();
							canvas.drawText(letters[index].getImgS(),
									letters[index].getCoordX(),
									letters[index].getCoordY(),
									regularTextPaint);
						}
					}
				}
           }
           else {
        	   // After the animation stops, each of the 81 letters is drawn at its last position.
        	   for(int i=0;i<len;i++) {
				   canvas.drawText(letters[i].getImgS(),
						   letters[i].getCoordX(),
						   letters[i].getCoordY(),
						   regularTextPaint);
        	   }
           }
		}
	}
}
