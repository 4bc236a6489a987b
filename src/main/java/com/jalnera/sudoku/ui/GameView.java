/*
 * Draws a 9×9 Sudoku board on an Android view, along with an optional twelve-button digit pad, a
 * digit pop-up over the board, pencil marks, an animated hint sequence and red error boxes, and
 * turns touch, trackball and key input into cell selection and digit entry. Each input handler
 * changes selection or pop-up state and then calls refresh, which posts a message to
 * RedrawHandler; that handler invalidates the view, and onDraw recomputes the whole layout from
 * the view size and redraws from the puzzle held by the game object. Moves go through enterDigit,
 * setCellDigit and recordMove, which change the puzzle and append fixed 11-character entries to
 * the game's history text; undo and redo parse those entries back. The game field must be set
 * before the view draws or receives input, since onDraw and the handlers read it on every call.
 */
package com.jalnera.sudoku.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.Cell;
import com.jalnera.sudoku.SudokuPuzzle;
import com.jalnera.sudoku.model.BoardOption;
import com.jalnera.sudoku.model.CellList;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class GameView extends View {

  /**
   * Shared colours by role: index 0 for lines and text, 1 for board and button fill, 2 for grey
   * boxes and exhausted buttons, 3 for hints, 5 and 6 for highlighted values and highlighted
   * marks, 7 and 8 for crosshair and pop-up cell fills. The array is static and invertPalette
   * rewrites it in place, so every GameView sees the change.
   */
  private static final int[] palette = {
    Color.BLACK, Color.WHITE, Color.LTGRAY, Color.BLUE, Color.GREEN, Color.rgb(0xB0, 0xE2, 0xFF),
    Color.rgb(0xBF, 0xEF, 0xFF), 0xFFCCCBA0, 0xFFFFFF9C
  };

  /**
   * One bit per digit, digit d at index d - 1, so digit 5 maps to 16. The pencil marks of a cell
   * combine into one mask of at most 511, which fits the three-digit mask field of a history
   * entry.
   */
  private static final int[] digitBits = { 1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8 };

  /**
   * Set by every onDraw from isPortraitLayout and read by drawPreview and layoutBoard; being
   * static, it is shared by all instances.
   */
  public static boolean portrait = false;
  /**
   * Cached display density; stays -1 until getDensity fills it during the first draw.
   */
  private static float density = -1;
  /**
   * Icon bitmaps keyed by cache name, with bitmapKeys holding the "WxH" size each one was built
   * for. loadIcon reuses an entry only when the requested size matches, and clearCaches empties
   * both maps.
   */
  private static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>( 5 );
  private static final HashMap<String, String> bitmapKeys = new HashMap<String, String>( 5 );
  /**
   * Passed to KeyEvent.getMatch so that onKeyDown accepts any key that can produce a digit,
   * whatever the keyboard layout.
   */
  private static final char[] digitChars = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
  };
  /**
   * Reference to the MobileSudoku game class.
   */
  MobileSudoku game;
  /**
   * Set once the active board option has been triggered.
   */
  private boolean optionApplied = false;
  /**
   * Board option chosen by resetSelection; onDraw keeps calling its show method until one call
   * reports that it was applied.
   */
  private BoardOption activeOption = null;
  /**
   * Scratch rectangles for measuring the digit "4", whose bounds centre digits in board cells,
   * pop-up buttons and candidate positions.
   */
  private Rect textBounds = new Rect();
  private Rect popupTextBounds = new Rect();
  private Rect smallTextBounds = new Rect();
  /**
   * False after refresh(true), which makes RedrawHandler repaint the board; true after
   * refresh(false), which only updates the title time.
   */
  boolean onlyTime = false;
  /**
   * Set after a full redraw, so that the next time-only update
   * redraws the board once more.
   */
  boolean redrawPending = false;
  /**
   * Selected board cell, 0 to 8 on each axis. lastRow and lastCol hold the cell of the previous
   * tap, which the tap-twice rule in onTouchEvent compares against.
   */
  private int selRow = 0;
  private int selCol = 0;
  private int lastRow = 0;
  private int lastCol = 0;
  /**
   * Cell outlined in red after a value was refused, parsed from the IllegalArgumentException
   * message. -1 means none, and most input resets it to -1.
   */
  private int markedRow = -1;
  private int markedCol = -1;
  /**
   * True while the timer from startHints steps hintIndex through hintCells and hintValues. Both
   * lists must have the same length, because onDraw reads them with the same index.
   */
  private boolean hintsActive = false;
  Vector hintCells;
  Vector hintValues;
  /**
   * Cells whose entry differs from the solution, boxed in red while hasDiffs is true. An entry is
   * removed when the user enters a value into that cell again.
   */
  Vector diffCells;
  private boolean hasDiffs = false;
  private boolean done = false;
  private int inputMode = 2;        /* 1=number first,  2=cell first */
  private int pendingDigit = -1;    /* used in number-first mode     */
  /**
   * Pad button under the finger, set on press or move outside the board. While it is set, onDraw
   * draws an enlarged preview of it; release clears it.
   */
  private MyRectF pressedCell;
  /**
   * True from a board press until release. onDraw then resets highlightDigit to 0, so no digit
   * highlight shows while the finger is down.
   */
  private boolean touching = false;
  int hintIndex;
  /**
   * Digit whose cells and pencil marks are highlighted, 0 for none. When it is 0, onDraw derives
   * it again from the selected cell.
   */
  private int highlightDigit;
  /**
   * Board origin and cell size, and pop-up origin and button size, as stored by the last onDraw.
   * onTouchEvent divides touch coordinates by these, so touches are mapped against the geometry of
   * the frame last drawn.
   */
  private float gridOffsetX;
  private float popupX;
  private float gridOffsetY;
  private float popupY;
  private float cellSize;
  private float popupCellSize;
  private final Paint linePaint = new Paint();
  private final Paint greyPaint = new Paint();
  private final Paint whitePaint = new Paint();
  private final Paint outlinePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint prefilledTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG );
  private final TextPaint userTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint hintTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint highlightPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint numberTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG );
  private final TextPaint popupTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint candidateTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  private final TextPaint popupSubTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
  /**
   * Pad buttons from the last draw. They are keyed by index 1 to 12 through MyRectF.equals and
   * hashCode, so findPadRect can move an element's bounds in place without corrupting the set: its
   * hash depends only on the index.
   */
  private Set<MyRectF> padRects = new HashSet<MyRectF>();
  /**
   * Trackball motion summed since the last move; a step is taken once either sum passes 0.2, and
   * then both are reset.
   */
  private float trackDx = 0f;
  private float trackDy = 0f;
  /**
   * Pop-up state: popupRow 0 to 2 with popupCol 0 to 2 selects a digit button, popupRow 3 selects
   * the pencil, erase and close row, and -1 in both means the pop-up is closed.
   */
  private boolean popupVisible = false;
  private int popupRow = -1;
  private int popupCol = -1;
  /**
   * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
   * creates the view. refresh calls from the hint Timer thread are therefore handled on that
   * thread.
   */
  private RedrawHandler redrawHandler = new RedrawHandler();

  public GameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public GameView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints();
  }

  /**
   * Marks the game done and stops the game timer at once. The remaining UI work runs from a
   * short-lived thread that sleeps 10 ms and posts it back with runOnUiThread, so it runs only
   * after the current draw or input callback has returned.
   */
  private void finishGame() {
    done = true;
    game.cancelTimer();

    new Thread() {
      @Override
      public void run() {
        SystemClock.sleep( 10L );
        game.runOnUiThread(new Runnable() {
          public void run() {
            game.disableMoveButtons();
            game.hideKeepScreenOn();
            game.recordScore();

            // In a competition game the finished result is also flagged as pending.
            if (game.competitionId > 0) {
              game.competitionPending = true;
            }
          }
        });
      }
    }.start();
  }

  void stopHints() {
    hintsActive = false;
  }

  /**
   * Returns the view to a fresh-game state: hints stopped, hint and diff lists emptied, no pressed
   * or pending pad button, no highlight, and the input mode reread from the game's stored setting.
   * The selection is left as it is.
   */
  public void reset() {
    stopHints();
    clearDiffFlag();
    if (hintCells != null) hintCells.clear();
    if (hintValues != null) hintValues.clear();
    if (diffCells != null) diffCells.clear();
    inputMode = game.getDigitEntryMode();
    pressedCell = null;
    pendingDigit = -1;
    highlightDigit = 0;
  }

  void clearDiffFlag() {
    hasDiffs = false;
  }

  /**
   * Determines which game option to apply (highlight, hint, etc)
   */
  void resetSelection() {
    selRow = 0;
    selCol = 0;
    // The first enabled option in this order wins, and only while none has been applied yet. Any
    // exception from the option checks is swallowed, so the selection reset still completes.
    try {
      if (!optionApplied) {
        if (BoardOption.GAME_BOARD_CELL_HIGHLIGHT.isEnabled()) {
          activeOption = BoardOption.GAME_BOARD_CELL_HIGHLIGHT;
        }
        else if (BoardOption.GAME_BOARD_SHOW_DIGITS.isEnabled()) { 
          activeOption = BoardOption.GAME_BOARD_SHOW_DIGITS;
        }
        else if (BoardOption.GAME_BOARD_PATTERN.isEnabled()) {
          activeOption = BoardOption.GAME_BOARD_PATTERN;
        }
        else if (BoardOption.AD_CHOICE.isEnabled()) {
          activeOption = BoardOption.AD_CHOICE;
        }
      }
    }
    catch (Throwable t) { }
  }

  void setOnlyTime(boolean v) {
    onlyTime = v;
  }

  /**
   * Reads the display density once and keeps it in the static field; later calls return the stored
   * value. A failure to reach the window manager is reported to CrashReporter.
   */
  private float getDensity() {
    if (density < 0) {
      try {
        DisplayMetrics m = new DisplayMetrics();
        ((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getMetrics( m );
        density = m.density;
      }
      catch (Throwable t) {
        density = this.getContext().getResources().getDisplayMetrics().density;
        CrashReporter.logException( t );
      }

      density = this.getContext().getResources().getDisplayMetrics().density;
    }

    return density;
  }

  /**
   * Sets the stroke and fill styles and the starting colours, none of which depend on the view
   * size; text sizes are set on every draw instead. Making the view focusable lets it receive the
   * key events that onKeyDown handles.
   */
  private void initPaints() {
    outlinePaint.setStrokeWidth( 3f );
    outlinePaint.setStyle( Paint.Style.STROKE );

    whitePaint.setColor( palette[ 1 ] );
    whitePaint.setStyle( Paint.Style.FILL );

    greyPaint.setColor( palette[ 2 ] );
    greyPaint.setAlpha( 175 );
    greyPaint.setStyle( Paint.Style.FILL );

    hintTextPaint.setColor( palette[ 3 ] );

    setFocusable( true );
  }

  /**
   * Returns a bitmap of the given size for a drawable, cached under name. A cache hit needs both
   * the same name and the same size text, so after a layout change, for example "e_p" asked for at
   * 60x60 after 50x50, the icon is rebuilt. The undo drawable is painted onto a 48x48 ARGB canvas
   * at alpha 175 and then scaled; other drawables go through decodeScaledBitmap.
   */
  private Bitmap loadIcon( String name, int resourceId, int width, int height ) {
    // Non-positive sizes fall back to 13 wide and 4 high, so the bitmap calls below always get
    // positive dimensions.
    if (width <= 0) width = 13;
    if (height <= 0) height = 4;

    String size = new StringBuilder( 12 ).append( width ).append( 'x' ).append( height ).toString();

    Bitmap b;
    String bitmapSize = bitmapKeys.get( name );
    if (bitmapSize != null && bitmapSize.equals( size )) {
      b = bitmapCache.get( name );
      if (b != null) {
        return b;
      }
    }

    Resources r = getContext().getResources();
    if (resourceId == R.drawable.undo) {
      Drawable icon = r.getDrawable( R.drawable.undo );
      Bitmap undoBitmap = Bitmap.createBitmap( 48, 48, Bitmap.Config.ARGB_8888 );
      Canvas tempCanvas = new Canvas( undoBitmap );
      icon.setBounds( 0, 0, 48, 48 );
      icon.setAlpha( 175 );
      icon.draw( tempCanvas );
      b = Bitmap.createScaledBitmap( undoBitmap, width, height, true );
    }
    else {
      b = decodeScaledBitmap( r, resourceId, width, height );
    }

    bitmapCache.put( name, b );
    bitmapKeys.put( name, size );

    return b;
  }

  /**
   * Draws an enlarged bubble for the pressed pad button: to its left in landscape when the pad is
   * shown, otherwise above it. gap is a quarter of the button height, so a 40x40 button in
   * portrait gets a 60x60 bubble spanning from 70 to 10 pixels above the button's top; in
   * landscape it gets a 60x60 bubble ending 10 pixels left of the button.
   */
  private void drawPreview( Canvas canvas ) {
    int index = pressedCell.index;

    float w = pressedCell.right - pressedCell.left;
    float h = pressedCell.bottom - pressedCell.top;
    float gap = h / 4f;

    RectF rf;
    if (!portrait && game.isDigitEntryEnabled()) {
      rf = new RectF(
        pressedCell.left - 7 * gap,
        pressedCell.top - gap,
        pressedCell.right - 5 * gap,
        pressedCell.bottom + gap
      );
    }
    else {
      rf = new RectF(
        pressedCell.left - gap,
        (w > h ? pressedCell.bottom - w : pressedCell.top) - 7 * gap,
        pressedCell.right + gap,
        pressedCell.bottom -  5 * gap
      );
    }

    // Half the bubble width; the label or icon is centred at n from the bubble's left and from its
    // top.
    float n = rf.width() / 2;

    int digitCount = -1;
    if (index < 10) {
      digitCount = game.getPuzzle().getDigitCount( index );
    }

    // A digit already placed nine times gets a grey bubble, while other digits and the icon
    // buttons, whose count stays -1, get a white one; both fills are drawn at alpha 195.
    if (digitCount < 9) {
      whitePaint.setAlpha( 195 );
      canvas.drawRoundRect( rf, gap, gap, whitePaint );
      whitePaint.setAlpha( 255 );
    }
    else {
      greyPaint.setAlpha( 195 );
      canvas.drawRoundRect( rf, gap, gap, greyPaint );
      greyPaint.setAlpha( 175 );
    }

    canvas.drawRoundRect( rf, gap, gap, outlinePaint );

    if (index < 10) {
      Rect r = new Rect();
      numberTextPaint.getTextBounds( "4", 0, 1, r );
      canvas.drawText( Integer.toString( index ), rf.left + n - r.exactCenterX(), rf.top + n - r.exactCenterY(), numberTextPaint );

      if (game.isShowDigitCount()) {
        // This enlarges the count text by half on a shared paint. onDraw sets that paint's size
        // again on every frame before drawPreview runs, so the enlargement does not build up
        // across frames.
        popupSubTextPaint.setTextSize( popupSubTextPaint.getTextSize() * 1.5f );
        popupSubTextPaint.getTextBounds( "4", 0, 1, r );
        canvas.drawText( String.valueOf( digitCount ), rf.left + 1.5f * n, rf.top + n + r.exactCenterY(), popupSubTextPaint );
      }
    }
    else {
      // Icons are sized from twice the button's width and height; a 40x40 button therefore gets an
      // eraser of (int)(80 * 0.52) = 41 pixels square.
      float w2 = 2 * w;
      float h2 = 2 * h;
      switch (index) {
        case 10:
          Bitmap eraser = loadIcon( "e_bi", R.drawable.eraser, (int)(w2 * 0.52), (int)(h2 * 0.52) );

          canvas.drawBitmap(
            eraser,
            rf.left + n - eraser.getWidth() / 2,
            rf.top + n - eraser.getHeight() / 2,
            linePaint
          );
          break;
        case 11:
          Bitmap pencil;
          if (game.isPencilMode()) {
            pencil = loadIcon( "py_bi", R.drawable.pencil_on, (int)(w2 * 0.625), (int)(h2 * 0.625) );
          }
          else {
            pencil = loadIcon( "pn_bi", R.drawable.pencil_off, (int)(w2 * 0.55), (int)(h2 * 0.55) );
          }
          
          canvas.drawBitmap(
            pencil,
            rf.left + n - pencil.getWidth() / 2,
            rf.top + n - pencil.getHeight() / 2,
            linePaint
          );
          break;
        case 12:
          Bitmap dm;
          if (inputMode == 2) {
            dm = loadIcon( "mc_bi", R.drawable.mode_cell_first, (int)(w2 * 0.525), (int)(h2 * 0.525) );
          }
          else {
            dm = loadIcon( "mn_bi", R.drawable.mode_number_first, (int)(w2 * 0.525), (int)(h2 * 0.525) );
          }

          canvas.drawBitmap(
            dm,
            rf.left + n - dm.getWidth() / 2,
            rf.top + n - dm.getHeight() / 2,
            linePaint
          );
          break;
      }
    }
  }

  /**
   * Draws one pad button into r and records r in padRects so that touch handling can find it.
   * isSquare selects an oval; otherwise a rounded rectangle with corner radius gap is drawn. xpos1
   * and ypos1 are the button centre, and xpos2 and ypos2 the text centring offsets from onDraw. A
   * digit equal to pendingDigit is drawn in the larger bold number paint, centred on its own
   * bounds; the others use the prefilled paint.
   */
  private void drawPadButton(Canvas canvas, MyRectF r, boolean cached, float gap,
                             float xpos1, float xpos2, float ypos1, float ypos2,
                             boolean isSquare) {
    int index = r.index;

    int digitCount = -1;
    if (index < 10) {
      digitCount = game.getPuzzle().getDigitCount( index );
    }

    if (!cached) {
      // add rect to our cached set
      if (!padRects.add( r )) {
        padRects.remove( r );
        padRects.add( r );
      }
    }

    if (isSquare) {
      if (digitCount < 9) {
        canvas.drawOval( r, whitePaint );
      }
      else {
        canvas.drawOval( r, greyPaint );
      }

      canvas.drawOval( r, outlinePaint );
    }
    else {
      if (digitCount < 9) {
        canvas.drawRoundRect( r, gap, gap, whitePaint );
      }
      else {
        canvas.drawRoundRect( r, gap, gap, greyPaint );
      }

      canvas.drawRoundRect( r, gap, gap, outlinePaint );
    }

    if (index < 10) {
      Rect rect = new Rect();
      if (index == pendingDigit) {
        numberTextPaint.getTextBounds( "4", 0, 1, rect );
        canvas.drawText( Integer.toString( index ), xpos1 - rect.exactCenterX(), ypos1 - rect.exactCenterY(), numberTextPaint );
      }
      else {
        canvas.drawText( Integer.toString( index ), xpos1 - xpos2, ypos1 + ypos2, prefilledTextPaint );
      }

      if (game.isShowDigitCount()) {
        popupSubTextPaint.getTextBounds( "4", 0, 1, rect );
        canvas.drawText( String.valueOf( digitCount ), xpos1 + xpos2 * 1.5f, ypos1 + rect.exactCenterY(), popupSubTextPaint );
      }
    }
    else {
      float w2 = r.width();
      float h2 = r.height();
      switch (index) {
        case 10:
          Bitmap eraser;
          // pendingDigit 0 means the eraser is armed in number-first mode, so its icon is drawn at
          // 0.8125 of the button instead of 0.625, under its own cache name.
          if (pendingDigit == 0) {
            eraser = loadIcon( "es_b", R.drawable.eraser, (int)(w2 * 0.8125), (int)(h2 * 0.8125) );
          }
          else {
            eraser = loadIcon( "e_b", R.drawable.eraser, (int)(w2 * 0.625), (int)(h2 * 0.625) );
          }

          canvas.drawBitmap(
            eraser,
            xpos1 - eraser.getWidth() / 2,
            ypos1 - eraser.getHeight() / 2,
            linePaint
          );
          break;
        case 11:
          Bitmap pencil;
          if (game.isPencilMode()) {
            pencil = loadIcon( "py_b", R.drawable.pencil_on, (int)(w2 * 0.78125), (int)(h2 * 0.78125) );
          }
          else {
            pencil = loadIcon( "pn_b", R.drawable.pencil_off, (int)(w2 * 0.78125), (int)(h2 * 0.78125) );
          }

          canvas.drawBitmap(
            pencil,
            xpos1 - pencil.getWidth() / 2,
            ypos1 - pencil.getHeight() / 2,
            linePaint
          );
          break;
        case 12:
          Bitmap dm;
          if (inputMode == 2) {
            dm = loadIcon( "mc_b", R.drawable.mode_cell_first, (int)(w2 * 0.6875), (int)(h2 * 0.6875) );
          }
          else {
            dm = loadIcon( "mn_b", R.drawable.mode_number_first, (int)(w2 * 0.6875), (int)(h2 * 0.6875) );
          }

          canvas.drawBitmap(
            dm,
            xpos1 - dm.getWidth() / 2,
            ypos1 - dm.getHeight() / 2,
            linePaint
          );
          break;
      }
    }
  }

  /**
   * Calculates where the ad banner is placed next to the game board.
   *
   * @param w                  the space available for the ad's width
   * @param h                  the space left beside the board for the ad's height
   * @param fullH              the height of the view
   * @param fullW              the width of the view
   * @param boardEndPortrait   the lowest ad position in portrait
   * @param boardEndLandscape  the lowest ad position in landscape
   */
  private void layoutBoard(int w, int h, int fullH, int fullW, float boardEndPortrait, float boardEndLandscape) {
    // Caps the ad slot at 320 by 50 density-independent pixels. At density 2, a span of 600 is
    // below the 640 cap and stays 600, while a height of 200 is cut to 100.
    int adWidth = w < density * 320f ? w : (int)(density * 320f);
    int adHeight = h < density * 50f ? h : (int)(density * 50f);

    if (!game.adBanner.isHidden()) {
      game.adBanner.setAvailableSize( w, h );

      // In portrait with the pad shown, only the available size is passed to the banner and no
      // position is set here.
      if (portrait && game.isDigitEntryEnabled()) return;

      adWidth = game.adBanner.getAdWidth();
      adHeight = game.adBanner.getAdHeight();
      // A width or height of -1 from the banner makes the game reset its ad layout.
      if (adWidth == -1 || adHeight == -1) {
        game.resetAdLayout();
      }
    }
    else {
      game.resetAdLayout();
    }

    // The ad is centred across the available span, clamped at 0 when it is wider than the span,
    // and placed against the far end of the view along the axis the ad uses. When that position
    // would fall before the board end, top is moved to the midpoint given by the formula below.
    int left = (w - adWidth) / 2;
    int top = (portrait ? fullH : fullW) - adHeight;
    if (left < 0) {
      left = 0;
    }

    if (top < (portrait ? boardEndPortrait : boardEndLandscape)) {
      top = (int)(portrait ? (fullW + boardEndPortrait) / 2f : (fullH + boardEndLandscape) / 2f);
    }

    if (portrait) {
      game.layoutAds( left, top, fullW - left, fullH );
    }
    else {
      game.layoutAds( top, left, fullW, fullH - left );
    }
  }

  /**
   * Portrait means strictly taller than wide. The display size is used when the game activity is
   * known, otherwise the view's own size; a square screen counts as landscape.
   */
  private boolean isPortraitLayout() {
    boolean portrait = true;
    if (game != null) {
      Display display = game.getWindowManager().getDefaultDisplay();
      if (display.getHeight() <= display.getWidth()) portrait = false;
    }
    else {
      if (this.getHeight() <= this.getWidth()) portrait = false;
    }

    return portrait;
  }

  /**
   * Swaps every palette colour with its RGB complement, applies the new colours to all paints and
   * redraws; a second call restores the palette. Returns true when the fill colour is opaque white
   * again, which, starting from the default palette, happens after an even number of calls.
   */
  public boolean invertPalette() {
    boolean invert = true;

    // Invert the RGB part of each color
    for ( int i = 0, n = palette.length; i < n; ++i) {
      int c = palette[i];
      // Example: white 0xFFFFFFFF gives 0x00FFFFFF - 0xFFFFFFFF = 0x01000000 in int arithmetic,
      // and OR-ing the alpha back yields opaque black 0xFF000000. Black gives 0x01FFFFFF and then
      // 0xFFFFFFFF. The carry into bit 24 lands in the alpha byte, which stays 0xFF because every
      // palette colour is opaque.
      palette[i] = (c & 0xFF000000) | (0x00FFFFFF - (c | 0xFF000000));
    }

    // Apply the colors to the paint objects
    whitePaint.setColor( palette[1] );
    greyPaint.setColor( palette[2] );
    hintTextPaint.setColor( palette[3] );
    outlinePaint.setColor( palette[0] );
    prefilledTextPaint.setColor( palette[0] );
    userTextPaint.setColor( palette[0] );
    numberTextPaint.setColor( palette[0] );
    popupTextPaint.setColor( palette[0] );
    popupSubTextPaint.setColor( palette[0] );
    candidateTextPaint.setColor( palette[0] );

    // Redraw in the new colors
    invalidate();

    // Return TRUE if the background is white again
    if (palette[1] != 0xFFFFFFFF)
      invert = false;

    return invert;
  }

  /**
   * Rebuilds the whole frame on every call. It computes the cell size from the view size, lays out
   * and draws the pad and positions the ad, then paints the board fill, box pattern, cell fills
   * and highlights, values and marks, selection, hints, box lines, error boxes, the pop-up and the
   * pad preview, in that order, so each later layer covers the earlier ones. It also stores the
   * geometry that touch handling uses, updates the help menu items and, on the last hint step,
   * assigns the hinted value.
   */
  @Override
  public void onDraw( Canvas canvas ) {
    super.onDraw( canvas );

    // The local density hides the static field. Densities of 1.1 and above are scaled by 1.25 for
    // the outline widths in this method, while the static value stays unscaled for the ad layout.
    float density = GameView.density;
    if (GameView.density < 0) {
      density = getDensity();
    }

    if (density >= 1.1) {
      density *= 1.25;
    }

    // Fill opacity follows the input transparency setting: 0 keeps alpha 255, and 50 gives 255 -
    // 127 = 128.
    whitePaint.setAlpha( 255 - (int)(2.55f * this.game.getInputTransparency()) );

    // Determine orientation and adjust cell size
    int height = getHeight();
    int width = getWidth();

    float longSide;
    float boardSize;
    // The board is a square sized by the short side; the long side leaves room for the pad and the
    // ad.
    if (height > width) {
      boardSize = width;
      longSide = height;
    }
    else {
      boardSize = height;
      longSide = width;
    }

    portrait = isPortraitLayout();
    boolean isDigitEntry = false;
    if (this.game != null) {
      isDigitEntry = this.game.isDigitEntryEnabled();
    }

    float cellSize;
    // With the pad shown, a cell is capped at three quarters of the long side divided by 9, which
    // leaves at least a quarter of the long side for the pad. On a 480x600 view, 480 / 9 = 53.3 is
    // not below the cap of 50, so the board becomes 450 with 50-pixel cells.
    if (isDigitEntry) {
      float maxSize = 0.75f * longSide / 9f;
      cellSize = boardSize / 9f;

      if (!(cellSize < maxSize)) {
        boardSize = 9 * maxSize;
        cellSize = maxSize;
      }
    }
    else {
      cellSize = boardSize / 9f;
    }

    // The board then shrinks by one cell at a time until 11.5 cells fit along the long side; with
    // 50-pixel cells, 575 already fits in 600, so the loop does not run.
    while (isDigitEntry && cellSize * 11.5 > longSide) {
      boardSize -= cellSize;
      cellSize = boardSize / 9f;
    }

    final float halfCellSize = cellSize / 2f;

    Bitmap undo, pencilOn = null, pencilOff = null, eraser;
    if (popupVisible) {
      // Pop-up icons are sized from one pop-up button, two cells wide. Only the pencil icon that
      // matches the current mode is loaded; a null icon is skipped when drawing.
      double size = 2.0 * cellSize;

      if (this.game.isPencilMode()) {
        pencilOn = loadIcon( "py_p", R.drawable.pencil_on, (int)(0.7725 * size), (int)(0.7725 * size) );
      }
      else {
        pencilOff = loadIcon( "pn_p", R.drawable.pencil_off, (int)(0.68 * size), (int)(0.68 * size) );
      }

      undo = loadIcon( "u_p", R.drawable.undo, (int)(0.46 * size), (int)(0.46 * size) );
      eraser = loadIcon( "e_p", R.drawable.eraser, (int)(0.507 * size), (int)(size * 0.507) );
    }
    else {
      eraser = null;
      undo = null;
    }

    final int pattern = this.game.getBoardPattern();
    // Digits are sized at 70% of the cell on views at least 320 pixels wide and at 75% on narrower
    // ones.
    final float tsScaleAdjust = width >= 320 ? 0.7f : 0.75f;
    // A selected cell that already holds a user value gets its pop-up digits at 90% size.
    final boolean selFilled = this.game.getPuzzle().getCell( selRow, selCol ).getUserValue() != 0;
    // Locked digits use the bold prefilled paint unless pattern 2 is used without bold.
    // colouredCells shades locked cells only with pattern 2 and highlighting on.
    final boolean inputRegion = this.game.isBoldEnabled() || pattern != 2;
    final boolean colouredCells = pattern == 2 && this.game.isHighlightEnabled();

    prefilledTextPaint.setTextSize( cellSize * tsScaleAdjust );
    userTextPaint.setTextSize( cellSize * tsScaleAdjust );
    candidateTextPaint.setTextSize( cellSize * 0.3f );
    popupSubTextPaint.setTextSize( candidateTextPaint.getTextSize() );

    TextPaint tp = inputRegion ? prefilledTextPaint : userTextPaint;
    // Centring offsets: subtracting half the width of "4" and adding half its height to the cell
    // centre puts a digit in the middle of a cell. currentX and currentY always come from the bold
    // paint and centre the pad labels.
    tp.getTextBounds( "4", 0, 1, textBounds );
    candidateTextPaint.getTextBounds( "4", 0, 1, smallTextBounds );

    final float origTextXOffset = textBounds.exactCenterX();
    final float origTextYOffset = -textBounds.exactCenterY();
    final float currentX;
    final float currentY;
    if (inputRegion) {
      currentY = origTextYOffset;
      currentX = origTextXOffset;
    }
    else {
      prefilledTextPaint.getTextBounds( "4", 0, 1, textBounds );
      currentX = textBounds.exactCenterX();
      currentY = -textBounds.exactCenterY();
    }

    // Calculate ad and digit entry placement
    if (this.game != null) {
      final boolean showAds = this.game.shouldShowAds();
      float margin;
      // Banner ads or the pad use a quarter-cell margin; otherwise the margin is 1/144 of the
      // board, with a floor of 2 in portrait or 1 in landscape if it comes out as zero.
      if ((showAds && this.game.isBannerAdStyle()) || isDigitEntry) {
        margin = cellSize / 4f;
      }
      else {
        margin = boardSize / 144f;
      }

      float boardEnd;
      // boardEnd is where free space begins along the axis the ad uses: at the margin in portrait,
      // and at the board's right edge plus margin in landscape.
      if (portrait) {
        if (margin == 0) {
          margin = 2f;
        }
        boardEnd = margin;
      }
      else {
        if (margin == 0) {
          margin = 1f;
        }
        boardEnd = boardSize + margin;
      }

      if (this.game != null) {
        // Undo and redo availability is refreshed on every draw and is off once the game is done
        // or solved.
        this.game.updateUndoRedo( this.isInputEnabled() );
      }

      if (showAds || isDigitEntry) {
        if (isDigitEntry) {
          int index = 0;
          outlinePaint.setStrokeWidth( 1f );

          if (portrait) {
            // Two rows of six pad buttons below the board
            float boxHeight = (height * 0.25f - 3 * margin) / 2f;
            // Row height is the smaller of half the bottom quarter of the view and half the space
            // actually left below the board, each after subtracting three margins.
            float boxHeightDiff = (height - 9 * cellSize - 3 * margin) / 2f;
            if (!(boxHeightDiff > boxHeight)) {
              boxHeight = boxHeightDiff;
            }

            float boxWidth = (width - 7 * margin) / 6f;
            float vgap;
            float hgap;
            float buttonWidth;

            // When rows are lower than the column width allows, buttons become squares of the row
            // height and the spare width goes into the gaps: six buttons plus seven gaps of margin
            // + (boxWidth - boxHeight) * 6 / 7 add up to 6 * boxWidth + 7 * margin, the full
            // width.
            if (!(boxHeight > boxWidth) && !MobileSudoku.fullScreenInLandscape) {
              hgap = margin + (boxWidth - boxHeight) * 6 / 7;
              vgap = (height - 9 * cellSize - 2 * boxHeight) / 3;
              buttonWidth = boxHeight;
            }
            else {
              vgap = (height * 0.25f - 2 * boxHeight) / 3;
              hgap = margin;
              buttonWidth = boxWidth;
            }

            float halfButton = buttonWidth / 2;
            float corner = buttonWidth / 4;
            float rowGap = hgap > vgap ? vgap : hgap;

            // Both rows sit at the bottom of the view, each followed by rowGap, the smaller of the
            // two gaps.
            float top = height - 2 * (rowGap + boxHeight);
            float bottom = top + boxHeight;

            for ( int row = 0; row < 2; row++ ) {
              for ( int col = 0; col < 6; col++ ) {
                // Indexes run from 1 to 12, left to right, top row first: 1 to 9 are digits, 10
                // the eraser, 11 the pencil and 12 the input mode.
                index++;
                float left = hgap + (hgap + buttonWidth) * col;
                // When the vertical gap is less than half the horizontal one, buttons are ovals
                // widened on each side by half the difference between the gaps, and the widened
                // rect is also the touch area. Otherwise they are rounded rectangles with a corner
                // radius of a quarter of the button width.
                if (2 * vgap < hgap) {
                  float inset = (hgap - rowGap) / 2f;
                  MyRectF r = findPadRect( index, left - inset, top, inset + (left + buttonWidth), bottom );
                  boolean cached = r != null;

                  if (!cached) {
                    r = new MyRectF( left - inset, top, left + buttonWidth + inset, bottom, index );
                  }

                  if (buttonWidth == boxHeight) {
                    drawPadButton( canvas, r, cached, -1, left + halfButton, currentX, top + halfButton, currentY, true );
                  }
                  else {
                    drawPadButton( canvas, r, cached, -1, left + boxWidth / 2f, currentX, top + boxHeight / 2f, currentY, true );
                  }
                }
                else {
                  MyRectF r = findPadRect( index, left, top, left + buttonWidth, bottom );
                  boolean cached = r != null;

                  if (!cached) {
                    r = new MyRectF( left, top, left + buttonWidth, bottom, index );
                  }

                  if (buttonWidth == boxHeight) {
                    drawPadButton( canvas, r, cached, corner, left + halfButton, currentX, top + halfButton, currentY, false );
                  }
                  else {
                    drawPadButton( canvas, r, cached, corner, left + boxWidth / 2f, currentX, top + boxHeight / 2f, currentY, false );
                  }
                }
              }

              top = bottom + rowGap;
              bottom = top + boxHeight;
            }
          }
          else {
            // Two columns of six pad buttons beside the board
            int adWidth = this.game.adBanner.getAdHeight();
            // In landscape the pad is two columns of six at the right edge. Room is left for a
            // banner strip whose reported height is reserved as horizontal space, with 50 density
            // pixels assumed until the banner reports a size.
            if (showAds && this.game.isBannerAdStyle()) {
              if (adWidth == -1) adWidth = (int)(50f * GameView.density);
            }
            else {
              adWidth = 0;
            }

            float boxWidth = (width - 9 * cellSize - 3 * margin - adWidth) / 2f;
            float boxHeight = (height - 7 * margin) / 6f;
            // Buttons are squares of the smaller box side, and the spare length goes into the gaps
            // on that axis. hgap is then capped at vgap, so the two columns are never farther
            // apart than the rows.
            float buttonSize = boxHeight > boxWidth ? boxWidth : boxHeight;
            float vgap;
            float hgap;

            if (buttonSize == boxHeight) {
              hgap = (boxWidth - boxHeight) * 6 / 7 + margin;
              vgap = margin;
            }
            else {
              vgap = margin + (boxHeight - boxWidth);
              hgap = margin;
            }

            float halfButton = buttonSize / 2f;
            float corner = buttonSize / 4f;
            if (hgap > vgap) {
              hgap = vgap;
            }

            float left = width - 2 * (hgap + buttonSize) - adWidth;
            float right = left + buttonSize;

            for ( int row = 0; row < 2; row++ ) {
              for ( int col = 0; col < 6; col++ ) {
                // Here indexes run top to bottom, left column first, so 1 to 6 fill the left
                // column.
                index++;
                float top = vgap + (vgap + buttonSize) * col;
                MyRectF r = findPadRect( index, left, top, right, top + buttonSize );
                boolean cached = r != null;

                if (!cached) {
                  r = new MyRectF( left, top, right, top + buttonSize, index );
                }

                drawPadButton( canvas, r, cached, corner, left + halfButton, currentX, top + halfButton, currentY, false );
              }

              left = right + hgap;
              right = left + buttonSize;
            }
          }

          outlinePaint.setStrokeWidth( 3f );
        }

        int adSpan = portrait ? width : height;
        // Space left for the ad beyond the board: below it in portrait, to its right in landscape,
        // plus half a margin.
        int adSpace = (int)((portrait ? height - (boardSize + margin) : width - boardEnd) + margin / 2f);

        if (showAds && this.game.isBannerAdStyle()) {
          layoutBoard( adSpan, adSpace, height, width, boardSize + margin, boardEnd );
        }

        // Help menu items follow the game state. Once the solution has been shown they are not
        // touched. Otherwise each is enabled only while help is allowed, the game is not a
        // competition and it is not done, and an item already disabled after the game is done is
        // left alone.
        if (this.game.highlightItem != null && (!done || this.game.highlightItem.isEnabled()) && !this.game.solveUsed) {
          this.game.highlightItem.setEnabled( !this.game.disableHelp && !this.game.isCompetition && !done );
        }

        if (this.game.validateItem != null && (!done || this.game.validateItem.isEnabled()) && !this.game.solveUsed) {
          this.game.validateItem.setEnabled( !this.game.disableHelp && !this.game.isCompetition && !done );
        }

        if (this.game.autoFillItem != null && (!done || this.game.autoFillItem.isEnabled()) && !this.game.solveUsed) {
          this.game.autoFillItem.setEnabled( !this.game.disableHelp && !this.game.isCompetition && !done );
        }

        if (this.game.solveItem != null && (!done || this.game.solveItem.isEnabled()) && !this.game.solveUsed) {
          this.game.solveItem.setEnabled( !this.game.disableHelp && !this.game.isCompetition && !done );
        }
      }
    }

    // The text sizes for pop-up, pad, hint and marks are reset here on every frame, so a size
    // changed for one drawing step does not carry over.
    popupTextPaint.setTextSize( (selFilled ? 0.9f : 1f) * cellSize );
    numberTextPaint.setTextSize( cellSize );
    hintTextPaint.setTextSize( userTextPaint.getTextSize() );
    candidateTextPaint.setTextSize( cellSize * 0.3f );
    linePaint.setTextSize( cellSize * tsScaleAdjust );

    // Center the board horizontally in portrait
    final float startX = portrait && boardSize < width ? (width - boardSize) / 2f : 0f;
    final float startY = 0f;

    // Draw the white background
    canvas.drawRect( startX, startY, startX + boardSize, startY + boardSize, whitePaint );

    // Draw the pattern
    if (pattern == 0) {
      // Pattern 0 shades the four corner boxes and the centre box, pattern 1 the four edge-middle
      // boxes; any other pattern leaves the background plain.
      canvas.drawRect( startX + 0 * cellSize, startY + 0 * cellSize, startX + 3 * cellSize, startY + 3 * cellSize, greyPaint );
      canvas.drawRect( startX + 6 * cellSize, startY + 0 * cellSize, startX + 9 * cellSize, startY + 3 * cellSize, greyPaint );
      canvas.drawRect( startX + 3 * cellSize, startY + 3 * cellSize, startX + 6 * cellSize, startY + 6 * cellSize, greyPaint );
      canvas.drawRect( startX + 0 * cellSize, startY + 6 * cellSize, startX + 3 * cellSize, startY + 9 * cellSize, greyPaint );
      canvas.drawRect( startX + 6 * cellSize, startY + 6 * cellSize, startX + 9 * cellSize, startY + 9 * cellSize, greyPaint );
    }
    else if (pattern == 1) {
      canvas.drawRect( startX + 3 * cellSize, startY + 0 * cellSize, startX + 6 * cellSize, startY + 3 * cellSize, greyPaint );
      canvas.drawRect( startX + 0 * cellSize, startY + 3 * cellSize, startX + 3 * cellSize, startY + 6 * cellSize, greyPaint );
      canvas.drawRect( startX + 6 * cellSize, startY + 3 * cellSize, startX + 9 * cellSize, startY + 6 * cellSize, greyPaint );
      canvas.drawRect( startX + 3 * cellSize, startY + 6 * cellSize, startX + 6 * cellSize, startY + 9 * cellSize, greyPaint );
    }

    // Saved for onTouchEvent, which maps touch points to cells with these values.
    gridOffsetX = startX;
    gridOffsetY = startY;
    this.cellSize = cellSize;

    final float candidateW = smallTextBounds.width();
    final float candidateH = smallTextBounds.height();
    // Spacing for the left and right candidate columns: with a 48-pixel cell and 8-pixel-wide
    // digits, (48 - 24) / 8 = 3 pixels.
    final float candidateGap = (cellSize - 3 * candidateW) / 8f;

    float x1 = 0f, x2 = 0f, y1 = 0f, y2 = 0f;

    // During a press no digit is highlighted; otherwise a missing highlight is taken from the
    // selected cell, using the solved value for locked or flagged cells and the user value for the
    // others.
    if (touching) {
      highlightDigit = 0;
    }
    else {
      if (highlightDigit == 0) {
        Cell tempcell = this.game.getPuzzle().getCell( selRow, selCol );

        if (tempcell.isFlagged() || tempcell.isLocked()) {
          highlightDigit = tempcell.getSolvedValue();
        }
        else {
          highlightDigit = tempcell.getUserValue();
        }
      }
    }

    // Mode 1 highlights placed digits, 2 pencil marks and 3 both; any other mode shows no
    // highlight.
    int mode = this.game.getHighlightMode();
    boolean highlightDigits = highlightDigit > 0 && (mode == 3 || mode == 1);
    boolean highlightMarks = highlightDigit > 0 && (mode == 3 || mode == 2);
    boolean highlighted;

    // The cell-highlight option is shown only once a digit is actually highlighted. The other
    // options are shown on any frame, except the pop-up transparency option, which waits for the
    // pop-up, and the show-digits option, which needs the pad.
    if (highlightDigit > 0 && this.activeOption != null && !this.optionApplied) {
      if (this.activeOption == BoardOption.GAME_BOARD_CELL_HIGHLIGHT) {
        this.optionApplied = this.activeOption.show( this.game );
      }
    }

    if (
      this.activeOption != null && !this.optionApplied
      && this.activeOption != BoardOption.GAME_BOARD_CELL_HIGHLIGHT
      && this.activeOption != BoardOption.GAME_BOARD_POP_UP_TRANSPARENCY
      && (this.activeOption != BoardOption.GAME_BOARD_SHOW_DIGITS || this.game.isDigitEntryEnabled())
    ) {
      this.optionApplied = this.activeOption.show( this.game );
    }

    float selX = 0f, selY = 0f;
    float tempY = startY;
    float tempX = startX;

    for ( int row = 0; row < 9; row++ ) {
      for ( int col = 0; col < 9; col++ ) {
        // i counts cells 1 to 81 in reading order and moves the pen: after every ninth cell x
        // returns to startX and y moves down one row, except after the last cell.
        int i = (row * 9) + col + 1;
        Cell tempcell = this.game.getPuzzle().getCell( row, col );
        int userValue = tempcell.getUserValue();

        // Locked and flagged cells compare their solved value, user entries their own value, and
        // empty cells their pencil marks; marks get a separate highlight colour.
        if (tempcell.isFlagged() || tempcell.isLocked()) {
          highlighted = highlightDigits && (highlightDigit == tempcell.getSolvedValue());
          highlightPaint.setColor( palette[5] );
        }
        else if (userValue > 0) {
          highlighted = highlightDigits && (highlightDigit == userValue);
          highlightPaint.setColor( palette[5] );
        }
        else {
          highlighted = highlightMarks && tempcell.hasMark( highlightDigit );
          highlightPaint.setColor( palette[6] );
        }

        // With pattern 2 and crosshairs on, every cell in a region of the selected cell gets a
        // fill: locked cells a full-cell fill when colouredCells is set, otherwise an inset of 3
        // pixels.
        if (pattern == 2 && this.game.crosshairs && tempcell.isInRegion( this.selRow, this.selCol )) {
          linePaint.setStyle( Paint.Style.FILL );

          if (tempcell.isLocked()) {
            if (colouredCells) {
              linePaint.setColor( palette[7] );
              canvas.drawRect( tempX, tempY, tempX + cellSize, tempY + cellSize, highlighted ? highlightPaint : linePaint );
            }
            else {
              linePaint.setColor( palette[8] );
              canvas.drawRect( tempX + 3, tempY + 3, tempX + cellSize - 3, tempY + cellSize - 3, highlighted ? highlightPaint : linePaint );
            }
          }
          else {
            // x1..y2 hold the selected cell inset by 3 pixels, recorded only for a selected cell
            // that is not locked. The pop-up masking below leaves exactly this rectangle
            // uncovered.
            if (row == this.selRow && col == this.selCol) {
              y1 = tempY + 3;
              y2 = tempY + cellSize - 3;
              x2 = tempX + cellSize - 3;
              x1 = tempX + 3;
            }

            linePaint.setColor( palette[8] );
            canvas.drawRect( tempX + 3, tempY + 3, tempX + cellSize - 3, tempY + cellSize - 3, highlighted ? highlightPaint : linePaint );
          }
        }
        else if (tempcell.isLocked()) {
          if (colouredCells) {
            linePaint.setStyle( Paint.Style.FILL );
            linePaint.setColor( palette[2] );
            canvas.drawRect( tempX, tempY, tempX + cellSize, tempY + cellSize, highlighted ? highlightPaint : linePaint );
          }
        }
        else if (row == this.selRow && col == this.selCol) {
          x1 = tempX + 3;
          x2 = tempX + cellSize - 3;
          y1 = tempY + 3;
          y2 = tempY + cellSize - 3;
          if (popupVisible) {
            linePaint.setStyle( Paint.Style.FILL );
            linePaint.setColor( palette[8] );
            canvas.drawRect( tempX + 3, tempY + 3, tempX + cellSize - 3, tempY + cellSize - 3, highlighted ? highlightPaint : linePaint );
          }
        }

        linePaint.setColor( palette[0] );
        linePaint.setStyle( Paint.Style.STROKE );
        // While the pop-up is open, the selected cell's highlight and grid stroke are skipped,
        // leaving only its inset fill.
        if (!popupVisible || row != this.selRow || col != this.selCol) {
          if (highlighted) {
            canvas.drawRect( tempX, tempY, tempX + cellSize, tempY + cellSize, highlightPaint );
          }

          canvas.drawRect( tempX, tempY, tempX + cellSize, tempY + cellSize, linePaint );
        }

        if (row == this.selRow && col == this.selCol) {
          selY = tempY;
          selX = tempX;
        }

        if (userValue == 0 && !this.game.solveUsed) {
          if (tempcell.hasMarks()) {
            Enumeration<Integer> et = tempcell.getMarks().elements();
            while (et.hasMoreElements()) {
              int candidate = et.nextElement().intValue();
              // Candidates sit in a 3x3 layout by digit: 1 to 3 in the top band, 4 to 6 centred
              // vertically, 7 to 9 at the bottom; multiples of 3 on the right, 2, 5 and 8 centred,
              // the rest on the left. Digit 5 lands at ((cellSize - candidateW) / 2, (cellSize +
              // candidateH) / 2), the middle of the cell.
              double y = candidate < 4 ? cellSize / 12f + candidateH
                : candidate < 7 ? (cellSize + candidateH) / 2f : cellSize - cellSize / 12f;
              double x = candidate % 3 == 0 ? cellSize - candidateGap - candidateW
                : candidate != 2 && candidate != 5 && candidate != 8 ? candidateGap : (cellSize - candidateW) / 2f;
              canvas.drawText( String.valueOf( candidate ), (float)x + tempX, (float)y + tempY, candidateTextPaint );
            }
          }
        }
        else {
          String s;
          // While the solution is shown, every cell displays its solved value, and cells whose
          // user entry differs are collected into diffCells for red boxes.
          if (this.game.solveUsed) {
            markedCol = -1;
            markedRow = -1;
            int solvedVal = tempcell.getSolvedValue();

            // Remember cells whose entry differs from the solution
            if (userValue != 0 && userValue != solvedVal) {
              hasDiffs = true;
              if (diffCells == null) {
                diffCells = new Vector();
              }

              diffCells.add( tempcell );
            }

            s = String.valueOf( solvedVal );
          }
          else {
            s = String.valueOf( userValue );
          }

          if (tempcell.isLocked()) {
            canvas.drawText( s, tempX + halfCellSize - origTextXOffset, tempY + halfCellSize + origTextYOffset, tp );
          }
          else if (tempcell.isFlagged()) {
            canvas.drawText( s, tempX + halfCellSize - origTextXOffset, tempY + halfCellSize + origTextYOffset, hintTextPaint );
          }
          else {
            canvas.drawText( s, tempX + halfCellSize - origTextXOffset, tempY + halfCellSize + origTextYOffset, userTextPaint );
          }
        }

        if (i != 81 && i % 9 == 0) {
          tempY += cellSize;
          tempX = startX;
        }
        else {
          tempX += cellSize;
        }
      }
    }

    // The selection outline is two nested rectangles on cells larger than 20 pixels and one on
    // smaller cells.
    if (cellSize > 20) {
      linePaint.setStrokeWidth( 2 * density );
    }
    else {
      linePaint.setStrokeWidth( density );
    }

    canvas.drawRect( selX + 1, selY + 1, selX + cellSize - 1, selY + cellSize - 1, linePaint );
    if (cellSize > 20) {
      canvas.drawRect( selX + 2, selY + 2, selX + cellSize - 2, selY + cellSize - 2, linePaint );
    }
    linePaint.setStrokeWidth( 0f );

    // Only the first hintIndex hints are drawn, so each timer tick from startHints reveals one
    // more. Their candidates use the hint colour, and the colour is set back afterwards.
    if (hintsActive) {
      candidateTextPaint.setColor( palette[3] );

      // animate through hints list
      for ( int i = 0; i < hintIndex && i < hintCells.size(); i++ ) {
        Cell hint = (Cell)hintCells.elementAt( i );

        // Hints for cells that already hold a user value or are flagged are not drawn.
        if (this.game.currentPuzzle.getCell( hint.getRow(), hint.getCol() ).getUserValue() == 0
            && !this.game.currentPuzzle.getCell( hint.getRow(), hint.getCol() ).isFlagged()) {
          float hintX = startX + hint.getCol() * cellSize;
          float hintY = startY + hint.getRow() * cellSize;

          linePaint.setColor( palette[1] );
          linePaint.setStyle( Paint.Style.FILL );
          canvas.drawRect( hintX + 2, hintY + 2, hintX + cellSize - 2, hintY + cellSize - 2, linePaint );

          linePaint.setStyle( Paint.Style.STROKE );
          linePaint.setColor( palette[3] );
          canvas.drawRect( hintX, hintY, hintX + cellSize, hintY + cellSize, linePaint );

          String value = (String)this.hintValues.elementAt( i );

          // Skip this entry if the next hint is the same one for the same cell
          if (i < hintCells.size() - 1) {
            Cell nextHint = (Cell)hintCells.elementAt( i + 1 );
            String nextValue = (String)this.hintValues.elementAt( i + 1 );

            // A repeated hint raises hintIndex straight away under the same lock the timer uses,
            // so the duplicate does not take an extra timer step.
            if (nextHint.getRow() == hint.getRow() && nextHint.getCol() == hint.getCol() && value != null && nextValue != null && value.equals( nextValue )) {
              synchronized (this) { hintIndex++; }
              continue;
            }
          }

          // A hint value may list several digits. On the last hint each one is assigned to the
          // cell in turn; on earlier hints each is drawn as a candidate at its pencil position.
          for ( int j = 0; j < value.length(); j++ ) {
            int hintValue = Character.digit( value.charAt( j ), 10 );

            // The last hint places the final value
            if (i == hintCells.size() - 1) {
              canvas.drawText( String.valueOf( hintValue ), hintX + halfCellSize - origTextXOffset, hintY + halfCellSize + origTextYOffset, hintTextPaint );
              if (this.selRow != hint.getRow() || this.selCol != hint.getCol()) {
                markedCol = -1;
                markedRow = -1;
              }

              this.selRow = hint.getRow();
              this.selCol = hint.getCol();

              // Assigning the last hint moves the selection to it, clears that digit from the
              // peers' marks in auto-pencil modes 1 and 3, and requests another full redraw. None
              // of these changes is written to the move history here.
              this.game.currentPuzzle.assignCell(
                this.game.currentPuzzle.getCell( selRow, selCol ), hintValue
              );
              if ((this.game.getAutoPencilMode() == 1 || this.game.getAutoPencilMode() == 3) && hintValue != 0) {
                for ( Cell peer : this.game.currentPuzzle.getCell( selRow, selCol ).getPeers() ) {
                  peer.removeMark( hintValue );
                }
              }

              highlightDigit = hintValue;

              // Redraw the board to show digit instead of hints
              this.refresh( true );

              // If we are done, then do some cleanup!
              if (this.game.getPuzzle().isSolvedCorrectly()) {
                finishGame();
              }
            }
            else {
              // Same candidate layout as pencil marks, except that the top and bottom bands are
              // placed an eighth and a seventh of the cell in from the edges.
              double y = hintValue < 4 ? cellSize / 8f + candidateH
                : hintValue < 7 ? (cellSize + candidateH) / 2f : cellSize - cellSize / 7f;
              double x = hintValue % 3 == 0 ? cellSize - candidateGap - candidateW
                : hintValue != 2 && hintValue != 5 && hintValue != 8 ? candidateGap : (cellSize - candidateW) / 2f;
              canvas.drawText( String.valueOf( hintValue ), (float)x + hintX, (float)y + hintY, candidateTextPaint );
            }
          }
        }
      }

      candidateTextPaint.setColor( palette[0] );
    }

    linePaint.setColor( palette[0] );

    if (cellSize > 24f) {
      linePaint.setStrokeWidth( 4f );
    }
    else {
      linePaint.setStrokeWidth( 3f );
    }

    // Box dividers are thin rectangles at 3 and 6 cells, thickened by the 3- or 4-pixel stroke and
    // stopping 2 pixels short of the board edge.
    canvas.drawRect( startX + 3 * cellSize - 0.5f, startY + 2, startX + 3 * cellSize + 0.5f, startY + 9 * cellSize - 2, linePaint );
    canvas.drawRect( startX + 6 * cellSize - 0.5f, startY + 2, startX + 6 * cellSize + 0.5f, startY + 9 * cellSize - 2, linePaint );
    canvas.drawRect( startX + 2, startY + 3 * cellSize - 0.5f, startX + 9 * cellSize - 2, startY + 3 * cellSize + 0.5f, linePaint );
    canvas.drawRect( startX + 2, startY + 6 * cellSize - 0.5f, startX + 9 * cellSize - 2, startY + 6 * cellSize + 0.5f, linePaint );

    // The refused cell gets three nested red rectangles, or two when cells are 20 pixels or
    // smaller.
    if (markedRow >= 0 && markedCol >= 0) {
      linePaint.setColor( Color.RED );
      if (cellSize > 20) {
        linePaint.setStrokeWidth( 2f * density );
      }
      else {
        linePaint.setStrokeWidth( density );
      }

      for ( int j = 0; j < 3; j++ ) {
        canvas.drawRect(
          markedCol * cellSize + (j + startX), markedRow * cellSize + (j + startY),
          markedCol * cellSize + startX + cellSize - j, markedRow * cellSize + startY + cellSize - j,
          linePaint
        );

        // Draw only two lines when the cells are small
        if (cellSize <= 20 && j == 1) break;
      }
    }

    // Diff boxes are hidden while the pop-up is open, so they do not draw over it.
    if (!popupVisible && hasDiffs && diffCells.size() > 0) {
      linePaint.setColor( Color.RED );
      linePaint.setStrokeWidth( 2f * density );

      for ( int i = 0; i < diffCells.size(); i++ ) {
        Cell tempcell = (Cell)diffCells.elementAt( i );
        float x3 = startX + (tempcell.getCol() * cellSize);
        float y3 = startY + (tempcell.getRow() * cellSize);

        for ( int j = 0; j < 3; j++ ) {
          canvas.drawRect( x3 + j, y3 + j, x3 + cellSize - j, y3 + cellSize - j, linePaint );
        }
      }
    }

    // Draw the digit pop-up if it is open and the selected square is editable
    if (popupVisible) {
      linePaint.setStrokeWidth( 2.5f );
      Cell selectedCell = this.game.getPuzzle().getCell( this.selRow, this.selCol );

      // The pop-up is drawn only over an editable cell; if the selection is locked or flagged, the
      // pop-up is closed instead.
      if (!selectedCell.isLocked() && !selectedCell.isFlagged()) {
        if (!this.optionApplied) {
          if (!BoardOption.GAME_BOARD_POP_UP_TRANSPARENCY.show( this.game )) {
            this.optionApplied = BoardOption.GAME_BOARD_SHOW_DIGITS.show( this.game );
          }
          else {
            this.optionApplied = true;
          }
        }

        // The pop-up is 6 cells wide and 8 high and always contains the selected cell. It starts
        // at the selected row for rows 0 and 1, otherwise at row 1; it starts at the selected
        // column for columns 0 to 3, at column 3 for column 4, and five columns to the left beyond
        // that, so column 7 gives columns 2 to 7.
        final int popupTop = this.selRow < 2 ? this.selRow : 1;
        final int popupLeft = this.selCol < 4 ? this.selCol : (this.selCol >= 5 ? this.selCol - 5 : 3);

        popupTextPaint.getTextBounds( "4", 0, 1, popupTextBounds );
        final float tx = popupTextBounds.exactCenterX();
        final float ty = -popupTextBounds.exactCenterY();

        // popupX, popupY and popupCellSize are what onTouchEvent uses to map touches to pop-up
        // buttons. The four white rectangles below cover the pop-up area around the selected
        // cell's inset rectangle x1..y2.
        popupX = popupLeft * cellSize + startX;
        popupY = startY + popupTop * cellSize;
        popupCellSize = 2 * cellSize;

        // Draw white space around the pop up box so that background
        // pencil markings don't appear.
        canvas.drawRect( startX + popupLeft * cellSize, popupTop * cellSize, startX + (popupLeft + 6) * cellSize, y1, whitePaint );
        canvas.drawRect( startX + popupLeft * cellSize, y1, x1, (popupTop + 8) * cellSize, whitePaint );
        canvas.drawRect( x2, y1, startX + (popupLeft + 6) * cellSize, (popupTop + 8) * cellSize, whitePaint );
        canvas.drawRect( x1, y2, x2, (popupTop + 8) * cellSize, whitePaint );

        final SudokuPuzzle puzzle = this.game.getPuzzle();
        int digit = 1;

        // Draw the digits
        for ( int row = 0; row < 6; row += 2 ) {
          // Digits 1 to 9 fill the top three rows of 2x2-cell buttons in reading order.
          for ( int col = 0; col < 6; col += 2 ) {
            canvas.drawRect( popupX + col * cellSize, popupY + row * cellSize, popupX + (col + 2) * cellSize, popupY + (row + 2) * cellSize, linePaint );
            canvas.drawText( String.valueOf( digit ), col * cellSize + popupX + cellSize - tx, row * cellSize + popupY + cellSize + ty, popupTextPaint );
            if (this.game.isShowDigitCount()) {
              // In each listed case the selected cell, which the white masking leaves uncovered,
              // is the upper-right quarter of that digit's button, so the count is drawn left of
              // the digit instead of right. For example, selection (3, 4) gives popupLeft 3 and
              // popupTop 1, and digit 4's button covers columns 3 and 4, rows 3 and 4.
              if ((row == 0 && col == 0 && this.selCol == 4 && (this.selRow == 0 || this.selRow == 1))
                  || (col == 0 && row == 2 && this.selCol == 4 && this.selRow == 3)
                  || (col == 0 && row == 4 && this.selCol == 4 && this.selRow == 5)
                  || (col == 4 && row == 0 && this.selCol > 4 && (this.selRow == 0 || this.selRow == 1))
                  || (col == 4 && row == 2 && this.selCol > 4 && this.selRow == 3)
                  || (col == 4 && row == 4 && this.selCol > 4 && this.selRow == 5)) {
                canvas.drawText(
                  String.valueOf( puzzle.getDigitCount( digit ) ),
                  col * cellSize + popupX + cellSize - tx - 1.5f * candidateW,
                  row * cellSize + popupY + cellSize - ty,
                  candidateTextPaint
                );
              }
              else {
                canvas.drawText(
                  String.valueOf( puzzle.getDigitCount( digit ) ),
                  col * cellSize + popupX + cellSize + tx + candidateW,
                  row * cellSize + popupY + cellSize - ty,
                  candidateTextPaint
                );
              }
            }

            // The button that the trackball, keys or a press selected gets a thicker outline,
            // doubled on cells larger than 20 pixels.
            if (row == popupRow * 2 && col == popupCol * 2) {
              if (cellSize > 20) {
                linePaint.setStrokeWidth( 2.5f * density );
              }
              else {
                linePaint.setStrokeWidth( 1.5f * density );
              }

              canvas.drawRect( 1 + (col * cellSize + popupX), 1 + (row * cellSize + popupY), (col + 2) * cellSize + popupX - 1, (row + 2) * cellSize + popupY - 1, linePaint );
              if (cellSize > 20) {
                canvas.drawRect( 2 + (col * cellSize + popupX), 2 + (row * cellSize + popupY), (col + 2) * cellSize + popupX - 2, (row + 2) * cellSize + popupY - 2, linePaint );
              }

              linePaint.setStrokeWidth( 2.5f );
            }

            digit++;
          }
        }

        // Draw borders
        canvas.drawRect( popupX + 0 * cellSize, popupY + 6 * cellSize, popupX + 2 * cellSize, popupY + 8 * cellSize, linePaint );
        canvas.drawRect( popupX + 2 * cellSize, popupY + 6 * cellSize, popupX + 4 * cellSize, popupY + 8 * cellSize, linePaint );
        canvas.drawRect( popupX + 4 * cellSize, popupY + 6 * cellSize, popupX + 6 * cellSize, popupY + 8 * cellSize, linePaint );
 
        // Draw pencil icon
        if (this.game.isPencilMode()) {
          if (pencilOn != null) {
            canvas.drawBitmap(
              pencilOn,
              popupX + cellSize - pencilOn.getWidth() / 2,
              popupY + 7 * cellSize - pencilOn.getHeight() / 2,
              linePaint
            );
          }
        }
        else {
          if (pencilOff != null) {
            canvas.drawBitmap(
              pencilOff,
              popupX + cellSize - pencilOff.getWidth() / 2,
              popupY + 7 * cellSize - pencilOff.getHeight() / 2,
              linePaint
            );
          }
        }

        if (eraser != null) {
          canvas.drawBitmap(
            eraser,
            popupX + 3 * cellSize - eraser.getWidth() / 2,
            popupY + 7 * cellSize - eraser.getHeight() / 2,
            linePaint
          );
        }

        popupTextPaint.setTextSize( cellSize * 0.75f );

        // Draw undo arrow
        if (undo != null) {
          canvas.drawBitmap(
            undo,
            popupX + 5 * cellSize - undo.getWidth() / 2,
            popupY + 7 * cellSize - undo.getHeight() / 2,
            linePaint
          );
        }

        // popupRow 3 is the bottom row: column 0 holds the pencil, 1 the eraser and 2 the button
        // with the undo icon.
        if (popupRow == 3) {
          if (cellSize > 20) {
            linePaint.setStrokeWidth( 2.5f * density );
          }
          else {
            linePaint.setStrokeWidth( 1.5f * density );
          }

          canvas.drawRect( 1 + (popupX + 2 * cellSize * popupCol), 1 + (popupY + 6 * cellSize), popupX + (popupCol * 2 + 2) * cellSize - 1, popupY + 8 * cellSize - 1, linePaint );
          if (cellSize > 20) {
            canvas.drawRect( 2 + (popupX + 2 * cellSize * popupCol), 2 + (popupY + 6 * cellSize), popupX + (popupCol * 2 + 2) * cellSize - 2, popupY + 8 * cellSize - 2, linePaint );
          }
        }
      }
      else {
        closePopup();
      }
    }

    // Show an enlarged preview of the pressed pad button
    if (pressedCell != null && isInputEnabled()) {
      // The preview is drawn last so it appears over the board and pad.
      drawPreview( canvas );
    }

    linePaint.setStrokeWidth( 0f );

    // Once the game is done, the keep-screen-on flag is cleared on every frame.
    if (done) {
      this.game.hideKeepScreenOn();
    }
  }

  /**
   * Trackball motion moves the selection or pop-up choice by one step. A press acts like the
   * centre key: with the pad it places the pending digit in number-first mode; without the pad it
   * opens the pop-up or triggers the selected button, where digit buttons are numbered row * 3 +
   * col + 1.
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    boolean handled = false;
    markedCol = -1;        // Don't highlight space in error with red box
    markedRow = -1;

    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      trackDx += event.getX();
      trackDy += event.getY();

      // Horizontal motion is checked first, so a diagonal roll moves one column before it moves a
      // row.
      if (Math.abs( trackDx ) > 0.2f) {
        if (trackDx > 0) {
          moveRight( 1 );
        }
        else {
          moveLeft( 1 );
        }

        trackDy = 0;
        trackDx = 0;
        handled = true;
      }
      else if (Math.abs( trackDy ) > 0.2f) {
        if (trackDy > 0) {
          moveDown( 1 );
        }
        else {
          moveUp( 1 );
        }

        trackDy = 0;
        trackDx = 0;
        handled = true;
      }
    }
    else if (isInputEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
      // if digit entry is enabled, put digit in the cell
      if (game.isDigitEntryEnabled()) {
        if (inputMode == 1 && pendingDigit != -1) {
          enterDigit( selRow, selCol, pendingDigit, false );
          handled = true;
        }
      }
      else {
        // Handle pop-up cell to show digit entry box
        if (!popupVisible) {
          openPopup();
        }
        else {
          if (popupRow == 3) {
            if (popupCol == 0) {
              game.togglePencilMode();
            }
            else if (popupCol == 1) {
              enterDigit( selRow, selCol, 0, false );
            }
            else {
              closePopup();
            }
          }
          else {
            // Row 2, column 1 of the pop-up enters 2 * 3 + 1 + 1 = 8.
            enterDigit( selRow, selCol, ((popupRow * 3) + popupCol + 1), false );
          }
        }

        handled = true;
      }
    }

    if (handled) {
      refresh( true );
    }

    // The event is reported as consumed even when nothing changed.
    return true;
  }

  /**
   * Input that changes the board is refused once the puzzle is solved or its solution has been
   * shown.
   */
  private boolean isInputEnabled() {
    return !done && !game.solveUsed;
  }

  /**
   * Press and move events update what is under the finger; release acts on it. Coordinates are
   * divided by the last frame's cell size, or by the two-cell button size while the pop-up is
   * open: a point 100 pixels right of the board edge with 40-pixel cells gives col 2.5, which is
   * column 2.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean padTapped = false;
    boolean handled = true;
    int action = event.getAction();
    float px = event.getX();
    float py = event.getY();
    float col;
    float row;
    boolean doRedraw;

    if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN) {
      col = 0f;
      row = 0f;
      doRedraw = false;
    }
    else {
      if (popupVisible) {
        col = (px - popupX) / popupCellSize;
        row = (py - popupY) / popupCellSize;
      }
      else {
        col = (px - gridOffsetX) / cellSize;
        row = (py - gridOffsetY) / cellSize;
      }

      // Inside the pop-up, rows 3 to 4 form the bottom button row, split at col 1 and col 2; any
      // other point selects the digit button under the finger.
      if (isInputEnabled() && popupVisible && col > 0 && col < 3 && row > 0 && row < 4) {
        if (row >= 3) {
          // Bottom row of buttons
          popupRow = 3;
          if (col <= 1) {
            popupCol = 0;
          }
          else if (col <= 2) {
            popupCol = 1;
          }
          else {
            popupCol = 2;
          }
        }
        else {
          if ((int)row * 3 + (int)col + 1 > 9) {
            row -= 1;
          }

          popupRow = (int)row;
          popupCol = (int)col;
        }
      }
      else if (!popupVisible && col > 0 && col < 9 && row > 0 && row < 9) {
        // A press on the board cancels any pad press, suppresses the highlight until release and
        // moves the selection; moving to a new cell drops the red error box.
        if (pressedCell != null) {
          pressedCell = null;
        }

        touching = true;
        highlightDigit = 0;

        // Unhighlight misplaced square if new square is selected
        if (selRow != (int)row || selCol != (int)col) {
          markedCol = -1;
          markedRow = -1;
        }

        selRow = (int)row;
        selCol = (int)col;
      }
      else if (isInputEnabled()) {
        // Outside the board and pop-up, a press on a pad button only marks it pressed so its
        // preview is shown; its action happens on release.
        for ( MyRectF r : padRects ) {
          if (r.contains( px, py )) {
            pressedCell = r;
            break;
          }
        }
      }

      doRedraw = true;
    }

    if (event.getAction() == MotionEvent.ACTION_UP) {
      touching = false;
      boolean popupClosed = false;

      if (popupVisible) {
        col = (px - popupX) / popupCellSize;
        row = (py - popupY) / popupCellSize;

        // Releasing outside the pop-up closes it. popupClosed then stops the same tap from
        // reopening the pop-up on the board in single-tap mode.
        if (col <= 0 || col >= 3 || row <= 0 || row >= 4) {
          closePopup();
          markedCol = -1;
          markedRow = -1;
          popupClosed = true;
          doRedraw = true;
        }
      }

      // Board coordinates are recomputed only if the pop-up is closed by now; while it stays open,
      // col and row still refer to pop-up buttons.
      if (!popupVisible) {
        col = (px - gridOffsetX) / cellSize;
        row = (py - gridOffsetY) / cellSize;
      }

      if (isInputEnabled() && popupVisible && col > 0 && col < 3 && row > 0 && row < 4) {
        if (row >= 3) {
          // Bottom row of buttons
          if (col <= 1) {
            game.togglePencilMode();
          }
          else if (col <= 2) {
            enterDigit( selRow, selCol, 0, false );
          }
          else {
            closePopup();
          }
        }
        else {
          // Pop-up digit buttons map as row * 3 + col + 1, so row 1, column 2 enters 6.
          int digit = (int)row * 3 + (int)col + 1;
          if (digit > 9) {
            digit = digit - 3;
          }

          enterDigit( selRow, selCol, digit, false );
        }

        doRedraw = true;
      }
      else if (isInputEnabled() && col > 0 && col < 9 && row > 0 && row < 9) {
        // Unhighlight misplaced square if new square is selected
        if (selRow != (int)row || selCol != (int)col) {
          markedCol = -1;
          markedRow = -1;
        }

        selRow = (int)row;
        selCol = (int)col;

        // Set highlight digit
        Cell tempcell = game.getPuzzle().getCell( selRow, selCol );
        if (tempcell.isFlagged() || tempcell.isLocked()) {
          highlightDigit = tempcell.getSolvedValue();
        }
        else {
          highlightDigit = tempcell.getUserValue();
        }

        // Fall back to the pending digit of number-first mode
        if (highlightDigit <= 0) {
          if (pendingDigit > 0) {
            highlightDigit = pendingDigit;
          }
          else if (pendingDigit == 0) {
            highlightDigit = 0;
          }
        }

        // Without the pad, the pop-up opens in single-tap mode on any tap that did not just close
        // it, and in tap-twice mode only on a second tap of the same cell. With the pad in
        // number-first mode, tapping a cell places the pending digit there.
        if (!game.isDigitEntryEnabled() && (!popupClosed && !game.tapTwiceToOpen || (game.tapTwiceToOpen && lastRow == selRow && lastCol == selCol))) {
          if (isInputEnabled()) {
            openPopup();
          }
        }
        else if (inputMode == 1 && pendingDigit != -1) {
          markedCol = -1;
          markedRow = -1;
          enterDigit( selRow, selCol, pendingDigit, false );
        }

        // Remembered for the tap-twice comparison on the next release.
        lastRow = selRow;
        lastCol = selCol;
        doRedraw = true;
      }
      else if (isInputEnabled() && game.isDigitEntryEnabled()) {
        // A release over a pad button acts on that button; a release elsewhere still acts on the
        // button that was pressed.
        for ( MyRectF r : padRects ) {
          if (r.contains( px, py )) {
            handlePadTap( r );
            padTapped = true;
            doRedraw = true;
            break;
          }
        }

        // Released outside the pad: still handle the pressed button
        if (!padTapped && pressedCell != null) {
          handlePadTap( pressedCell );
        }
      }

      if (pressedCell != null) {
        pressedCell = null;
        doRedraw = true;
      }
    }

    // Events that changed nothing, such as a cancel, fall back to the default View handling.
    if (doRedraw) {
      refresh( true );
    }
    else handled = super.onTouchEvent( event );

    return handled;
  }

  /**
   * Acts on a released pad button by its index. In cell-first mode (2), digits and the eraser
   * apply to the selected cell at once; in number-first mode (1) they become the pending digit, 0
   * for the eraser, which is placed when a cell is tapped. Button 12 switches the mode, stores it
   * with the game and drops any pending digit.
   */
  private void handlePadTap(MyRectF r) {
    markedCol = -1;
    markedRow = -1;
    stopHints();

    switch (r.index) {
      case 10:
        if (inputMode == 2) {
          enterDigit( selRow, selCol, 0, false );
        }
        else {
          pendingDigit = 0;
        }

        break;
      case 11:
        game.togglePencilMode();
        break;
      case 12:
        if (inputMode == 2) {
          inputMode = 1;
          game.setDigitEntryMode( inputMode );
        }
        else {
          inputMode = 2;
          game.setDigitEntryMode( inputMode );
        }

        pendingDigit = -1;
        break;
      default:
        if (inputMode == 2) {
          enterDigit( selRow, selCol, r.index, false );
        }
        else {
          pendingDigit = r.index;
          highlightDigit = pendingDigit;
        }
    }
  }

  /**
   * Drops the pad rects and the icon caches, which the next draw rebuilds; the icon caches are
   * static, so this affects every GameView.
   */
  private void clearCaches() {
    padRects.clear();
    bitmapCache.clear();
    bitmapKeys.clear();
  }

  public void release() {
    clearCaches();
  }

  /**
   * Sizes change with the configuration, so cached pad rects and icons are dropped and rebuilt at
   * the new size on the next draw.
   */
  public void onConfigChanged(Configuration newConfig) {
    clearCaches();
  }

  public void closePopup() {
    popupVisible = false;
    popupCol = -1;
    popupRow = -1;
  }

  /**
   * Opens with digit 1 selected, removes the red error box and stops any hint animation.
   */
  private void openPopup() {
    popupVisible = true;
    popupCol = 0;
    popupRow = 0;
    markedCol = -1;
    markedRow = -1;
    stopHints();
  }

  public boolean isPopupOpen() {
    return popupVisible;
  }

  /**
   * Digit keys enter into the selected cell; with Shift or Alt they toggle a pencil mark directly,
   * whatever the pencil mode, and save. The centre key works like a trackball press. Letter keys
   * move the selection: Q, W, E, I, O and P up; Z, X, M, N, comma and period down; A and S left; K
   * and L right. Unhandled keys go to the default View handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    markedCol = -1;        // Don't highlight space in error with red box
    markedRow = -1;

    game.keyHandled = true;

    // for numbers
    char c = event.getMatch( digitChars );
    // getMatch returns the digit character this key produces with its meta state, or 0 when there
    // is none, which fails the range check.
    if (isInputEnabled() && c >= '0' && c <= '9') {
      if (event.isShiftPressed() || event.isAltPressed()) {
        setCellDigit( selRow, selCol, Character.digit( c, 10 ), false );
        game.saveCurrentGame();
      }
      else {
        enterDigit( selRow, selCol, Character.digit( c, 10 ), false );
      }

      handled = true;
      stopHints();
    }
    else if (isInputEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      // if digit entry is enabled, put digit in the cell
      if (game.isDigitEntryEnabled()) {
        if (inputMode == 1 && pendingDigit != -1) {
          enterDigit( selRow, selCol, pendingDigit, false );
          handled = true;
        }
      }
      else {
        // Handle pop-up cell to show digit entry box
        if (!popupVisible) {
          openPopup();
        }
        else {
          // The bottom pop-up row maps to 10, 11 and 12: togglePencilMode, erase, and close.
          switch (popupRow * 3 + popupCol + 1) {
            case 10:
              game.togglePencilMode();
              break;
            case 11:
              enterDigit( selRow, selCol, 0, false );
              break;
            case 12:
              closePopup();
              break;
            default:
              enterDigit( selRow, selCol, ((popupRow * 3) + popupCol + 1), false );
          }
        }

        handled = true;
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
             keyCode == KeyEvent.KEYCODE_Z ||
             keyCode == KeyEvent.KEYCODE_X ||
             keyCode == KeyEvent.KEYCODE_M ||
             keyCode == KeyEvent.KEYCODE_N ||
             keyCode == KeyEvent.KEYCODE_PERIOD ||
             keyCode == KeyEvent.KEYCODE_COMMA) {
      moveDown( 1 );
      handled = true;
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_K || keyCode == KeyEvent.KEYCODE_L) {
      moveRight( 1 );
      handled = true;
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A || keyCode == KeyEvent.KEYCODE_S) {
      moveLeft( 1 );
      handled = true;
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
             keyCode == KeyEvent.KEYCODE_Q ||
             keyCode == KeyEvent.KEYCODE_W ||
             keyCode == KeyEvent.KEYCODE_E ||
             keyCode == KeyEvent.KEYCODE_I ||
             keyCode == KeyEvent.KEYCODE_O ||
             keyCode == KeyEvent.KEYCODE_P) {
      moveUp( 1 );
      handled = true;
    }

    if (handled) {
      refresh( true );
    }
    else {
      handled = super.onKeyDown( keyCode, event );
    }

    return handled;
  }

  /**
   * Undoes the last recorded move.
   */
  void undo() {
    // History is a string of 11-character entries, and historyIndex counts the entries before the
    // current point. Entry k, counted from 1, spans (k - 1) * 11 to k * 11 - 1, which drops its
    // trailing '^'. A pencil entry "r c mmm nn" splits into four fields, a move "r c old new nn"
    // into five, where nn is the number of pencil entries that belong to the move.
    if (this.game.historyIndex > 0 && (this.game.historyIndex * 11) - 1 <= this.game.history.length()) {
      String sub = this.game.history.substring( (this.game.historyIndex - 1) * 11, this.game.historyIndex * 11 - 1 );
      String[] values = sub.split( " " );

      // A pencil entry is undone by toggling the same mask bits again.
      if (values.length == 4) {
        // place pencil
        applyNoteMask(
          Integer.parseInt( values[0] ),
          Integer.parseInt( values[1] ),
          Integer.parseInt( values[2] )
        );
        this.game.historyIndex--;
      }
      else {
        // A move restores its old value and then undoes its nn pencil entries one at a time; they
        // lie directly before the move, because recordMove appends them first.
        placeNumber( Integer.parseInt( values[0] ), Integer.parseInt( values[1] ), Integer.parseInt( values[2] ) );
        this.game.historyIndex--;

        // undo pencils also
        int numValues = Integer.parseInt( values[4] );
        for ( int i = 0; i < numValues; ++i ) {
          undo();
        }
      }

      // Redraw the board with the new (and correct) values
      this.refresh( true );
    }
    else {
      CrashReporter.logException( new RuntimeException( "UNDO: " + this.game.history + ": " + this.game.historyIndex ) );
    }

    if (this.game != null) {
      this.game.updateUndoRedo( this.isInputEnabled() );
    }
  }

  /**
   * Replays the entry at historyIndex. A move's pencil entries come before it and the first of
   * them carries the count nn, so redo applies that entry and recurses nn more times, replaying
   * the remaining pencil entries and the move itself. For pencil, pencil, move with nn = 2,
   * redoing the first entry replays all three.
   */
  void redo() {
    if (this.game.historyIndex >= 0 && (this.game.historyIndex + 1) * 11 - 1 <= this.game.history.length()) {
      String sub = this.game.history.substring( this.game.historyIndex * 11, (this.game.historyIndex + 1) * 11 - 1 );
      String[] values = sub.split( " " );

      if (values.length == 4) {
        // place pencil
        applyNoteMask(
          Integer.parseInt( values[0] ),
          Integer.parseInt( values[1] ),
          Integer.parseInt( values[2] )
        );
        this.game.historyIndex++;

        // redo pencils also
        int numRedo = Integer.parseInt( values[3] );
        for ( int i = 0; i < numRedo; ++i ) {
          redo();
        }
      }
      else {
        // values[3] is the new value of the move.
        placeNumber( Integer.parseInt( values[0] ), Integer.parseInt( values[1] ), Integer.parseInt( values[3] ) );
        this.game.historyIndex++;
      }

      // Redraw the board with the new (and correct) values
      this.refresh( true );
    }
    else {
      CrashReporter.logException( new RuntimeException( "REDO: " + this.game.history + ": " + this.game.historyIndex ) );
    }

    if (this.game != null) {
      this.game.updateUndoRedo( this.isInputEnabled() );
    }
  }

  /**
   * Sets the cell value and adjusts the peers' pencil marks by auto-pencil mode: mode 1 removes
   * the new digit from peers, mode 2 gives the replaced digit back to them, mode 3 does both and
   * can log two entries per peer. Unless ignoreHistory is set, it appends one pencil entry per
   * changed peer mark, then the move entry.
   */
  private void recordMove(int row, int col, int newValue, int oldValue, boolean ignoreHistory) {
    int pencilChanges = 0;

    this.game.getPuzzle().setValue( row, col, newValue, this.game.isFlagIllegal(), this.game.isFlagInvalid() );

    if (!ignoreHistory) {
      StringBuilder sb = new StringBuilder();

      // Remove the new value from the pencil marks of the cell's peers
      if (this.game.getAutoPencilMode() == 1 && newValue != 0) {
        for ( Cell peer : this.game.getPuzzle().getCell( row, col ).getPeers() ) {
          if (peer.removeMark( newValue )) {
            int b = digitBits[newValue - 1];
            // A peer entry reads "2 5 008 00^" for a peer at row 2, column 5 losing digit 4, whose
            // bit is 8; the 00 field is filled in below.
            sb.append( String.format( "%d %d %03d 00^", peer.getRow(), peer.getCol(), b ) );
            pencilChanges++;
          }
        }

        // Characters 8 and 9 of sb are the count field of its first pencil entry, so that entry
        // records how many pencil entries the move owns; redo reads the count there.
        if (pencilChanges > 0) {

          // correct redo counter
          sb.replace( 8, 10, String.format( "%02d", pencilChanges ) );

          if (BoardOption.GAME_BOARD_PENCIL_AUTO_FILL.show( game )) {
            optionApplied = true;
          }
        }
      }
      else if (this.game.getAutoPencilMode() == 2 && oldValue != 0 && oldValue != newValue) {
        for ( Cell peer : this.game.getPuzzle().getCell( row, col ).getPeers() ) {
          // Give the old value back to the peer's pencil marks
          if (peer.addMark( oldValue )) {
            int b = digitBits[oldValue - 1];
            sb.append( String.format( "%d %d %03d 00^", peer.getRow(), peer.getCol(), b ) );
            pencilChanges++;
          }
        }

        if (pencilChanges > 0) {
          sb.replace( 8, 10, String.format( "%02d", pencilChanges ) );
        }
      }
      else if (this.game.getAutoPencilMode() == 3) {
        for ( Cell peer : this.game.getPuzzle().getCell( row, col ).getPeers() ) {
          // Give the old value back to the peer's pencil marks
          if (oldValue != 0 && oldValue != newValue && peer.addMark( oldValue )) {
            int b = digitBits[oldValue - 1];
            sb.append( String.format( "%d %d %03d 00^", peer.getRow(), peer.getCol(), b ) );
            pencilChanges++;
          }

          // Remove the new value from the peer's pencil marks
          if (newValue != 0 && peer.removeMark( newValue )) {
            int b = digitBits[newValue - 1];
            sb.append( String.format( "%d %d %03d 00^", peer.getRow(), peer.getCol(), b ) );
            pencilChanges++;
          }
        }

        if (pencilChanges > 0) {
          sb.replace( 8, 10, String.format( "%02d", pencilChanges ) );
        }
      }

      // The move entry, such as "0 3 0 7 02^" for placing 7 into an empty cell at row 0, column 3
      // with two peer changes, follows its pencil entries, and historyIndex advances past all of
      // them. Each field keeps its width only for single-digit rows, columns and values.
      if (oldValue != newValue) {
        truncateHistory();

        this.game.history.append(
          String.format( "%s%d %d %d %d %02d^", sb, selRow, selCol, oldValue, newValue, pencilChanges )
        );
        this.game.historyIndex += 1 + pencilChanges;
      }
    }
  }

  /**
   * Applies a value from undo or redo. No history is written and no auto-pencil change is made,
   * because ignoreHistory is true, but the selection, highlight, diff list and solved check are
   * updated as for a normal entry.
   */
  private void placeNumber(int row, int col, int newValue) {
    try {
      closePopup();
      recordMove( row, col, newValue, newValue, true );

      // Unhighlight misplaced square if new square is selected
      if (this.selRow != row || this.selCol != col) {
        markedCol = -1;
        markedRow = -1;
      }

      this.selRow = row;
      this.selCol = col;
      highlightDigit = newValue;
      // Clearing a cell in number-first mode keeps the pending digit highlighted.
      if (highlightDigit == 0 && inputMode == 1) {
        highlightDigit = pendingDigit;
      }

      // User is no longer required to add the digit
      for ( int j = 0; hasDiffs && j < diffCells.size(); j++ ) {
        Cell tempcell = (Cell)diffCells.get( j );

        if (tempcell.getCol() == col && tempcell.getRow() == row) {
          diffCells.remove( j );
          hasDiffs = diffCells.size() != 0;
          break;
        }
      }

      // If we are done, then do some cleanup!
      if (game.getPuzzle().isSolvedCorrectly()) {
        finishGame();
      }
    }
    catch (IllegalArgumentException e) {
      // A refused value reports "row,col" or "row,col,x" in the exception message; that cell gets
      // the red box, and a third token marks the game as having used help.
      String msg = e.getMessage();
      String[] tokens = msg.split( "," );
      markedRow = Integer.parseInt( tokens[0] );
      markedCol = Integer.parseInt( tokens[1] );
      if (tokens.length == 3) {
        game.usedHelp = true;
      }
    }
  }

  /**
   * Toggles each mark whose bit is set, so applying the same mask twice restores the marks; mask
   * 20 toggles digits 3 and 5.
   */
  private void applyNoteMask(int row, int col, int noteMask) {
    closePopup();

    Cell cell = game.getPuzzle().getCell( row, col );
    for ( int n = 0; n < 9; n++ )
      if ((digitBits[n] & noteMask) != 0)
        cell.toggleMark( n + 1 );
  }

  /**
   * Cuts the history at the current point before a new entry is appended, so any redo entries
   * beyond it are discarded.
   */
  private void truncateHistory() {
    // Remove any old redo moves if we are
    // doing a new move while redo moves exist
    if (this.game.historyIndex >= 0 && (this.game.historyIndex * 11) <= this.game.history.length()) {
      this.game.history.delete( (this.game.historyIndex * 11), this.game.history.length() );
    }
    else {
      // An index past the end of the text is logged and reset to the number of whole entries, for
      // example 4 for 47 characters.
      CrashReporter.logException( new RuntimeException( this.game.history + ": " + this.game.historyIndex ) );

      // Do not allow game exception but attempt to correct history index
      this.game.historyIndex = this.game.history.length() / 11;
    }
  }

  /**
   * Toggles a pencil mark in the given cell and records it in the history.
   * A digit of 0 clears all pencil marks of the cell.
   */
  private void setCellDigit(int row, int col, int digit, boolean proxyDown) {
    // A nonzero digit records the mask of that one digit. For 0, the mask holds every current
    // mark, so undoing the clear toggles them all back; a cell with no marks records nothing.
    int noteMask = 0;

    if (digit != 0) {
      noteMask = digitBits[digit - 1];
    }
    else {
      Cell tempcell = this.game.getPuzzle().getCell( row, col );

      // Clear the entered digit before the pencil marks
      if (!proxyDown && !tempcell.isLocked() && !tempcell.isFlagged() && tempcell.getUserValue() != 0) {
        // proxyDown is true when enterDigit itself calls here, which skips this nested call. With
        // ignoreHistory true, enterDigit bypasses pencil mode and its own candidate clearing, and
        // enters 0 as a real move.
        enterDigit( row, col, digit, true );
      }

      CellList<Integer> bits = tempcell.getMarks();

      if (bits != null && !bits.isEmpty()) {
        for ( int v : bits ) {
          noteMask |= digitBits[v - 1];
        }
      }
      else
        return;
    }

    this.game.getPuzzle().getCell( row, col ).toggleMark( digit );

    // Remove any old redo moves if we are
    // doing a new move while redo moves exist
    truncateHistory();

    // Pencil entry format "r c mmm 00^": "4 6 016 00^" toggles digit 5 at row 4, column 6.
    this.game.history
      .append( row ).append( ' ' ).append( col ).append( ' ' )
      .append( String.format( "%03d", noteMask ) ).append( " 00^" );
    this.game.historyIndex++;
  }

  /**
   * Enters a digit into the selected cell, or toggles a pencil mark
   * there when pencil mode is on.
   */
  private void enterDigit(int row, int col, int digit, boolean ignoreHistory) {
    try {
      // ignoreHistory true forces a real entry even in pencil mode, as when setCellDigit clears a
      // cell's digit before clearing its marks.
      if (game.isPencilMode() && !ignoreHistory) {
        setCellDigit( selRow, selCol, digit, false );
        game.saveCurrentGame();

        if (digit == 0) {
          closePopup();
        }
      }
      else {
        // Do nothing if cell is 'Locked' or user has marked cell as 'Check'
        if (game.getPuzzle().getCell( selRow, selCol ).isLocked() ||
            game.getPuzzle().getCell( selRow, selCol ).isFlagged()) {
          return;
        }

        closePopup();
        // The previous value goes into the move entry so that undo can restore it.
        int origDigit = game.getPuzzle().getCell( selRow, selCol ).getUserValue();

        // Clear candidates of affected cell using setCellDigit().
        if (digit == 0 && !ignoreHistory) {
          setCellDigit( selRow, selCol, 0, true );
        }

        recordMove( selRow, selCol, digit, origDigit, false );
        game.saveCurrentGame();

        highlightDigit = digit;

        // User is no longer required to add the digit
        for ( int j = 0; hasDiffs && j < diffCells.size(); j++ ) {
          Cell tempcell = (Cell)diffCells.get( j );

          if (tempcell.getCol() == col && tempcell.getRow() == row) {
            diffCells.remove( j );
            hasDiffs = diffCells.size() != 0;
            break;
          }
        }

        // If we are done, then do some cleanup!
        if (game.getPuzzle().isSolvedCorrectly()) {
          finishGame();
        }
      }
    }
    catch (IllegalArgumentException e) {
      String msg = e.getMessage();
      String[] tokens = msg.split( "," );
      markedRow = Integer.parseInt( tokens[0] );
      markedCol = Integer.parseInt( tokens[1] );

      if (tokens.length == 3) {
        game.usedHelp = true;
      }
    }
  }

  /**
   * Steps left num times, wrapping to the end of the previous row and stopping at the first cell;
   * with the pop-up open it walks the 3x4 buttons the same way. moveRight mirrors this toward the
   * last cell.
   */
  private void moveLeft(int num) {
    for ( int j = 0; j < num; j++ ) {
      if (popupVisible) {
        if (popupCol > 0) {
          popupCol--;
        }
        else if (popupRow > 0) {
          popupCol = 2;
          popupRow--;
        }
      }
      else if (selCol > 0) {
        selCol--;
      }
      else if (selRow > 0) {
        selCol = 8;
        selRow--;
      }
    }
  }

  private void moveRight(int num) {
    for ( int j = 0; j < num; j++ ) {
      if (popupVisible) {
        if (popupCol < 2) {
          popupCol++;
        }
        else if (popupRow < 3) {
          popupCol = 0;
          popupRow++;
        }
      }
      else if (selCol < 8) {
        selCol++;
      }
      else if (selRow < 8) {
        selCol = 0;
        selRow++;
      }
    }
  }

  /**
   * Steps up num times, wrapping from the top of a column to the bottom of the previous column and
   * stopping at row 0, column 0; moveDown mirrors this column by column toward the last cell, and
   * the pop-up buttons are walked the same way.
   */
  private void moveUp(int num) {
    for ( int j = 0; j < num; j++ ) {
      if (popupVisible) {
        if (popupRow > 0) {
          popupRow--;
        }
        else if (popupCol > 0) {
          popupRow = 3;
          popupCol--;
        }
      }
      else if (selRow > 0) {
        selRow--;
      }
      else if (selCol > 0) {
        selRow = 8;
        selCol--;
      }
    }
  }

  private void moveDown(int num) {
    for ( int j = 0; j < num; j++ ) {
      if (popupVisible) {
        if (popupRow < 3) {
          popupRow++;
        }
        else if (popupCol < 2) {
          popupRow = 0;
          popupCol++;
        }
      }
      else if (selRow < 8) {
        selRow++;
      }
      else if (selCol < 8) {
        selRow = 0;
        selCol++;
      }
    }
  }

  void setDone(boolean b) {
    done = b;
  }

  /**
   * Takes the list of differing cells, which must not be null because its size is read. When the
   * list is not empty, the red error box is dropped and a full redraw shows the diff boxes.
   */
  void setDiff(Vector v) {
    diffCells = v;
    hasDiffs = diffCells.size() > 0;
    if (hasDiffs) {
      markedCol = -1;
      markedRow = -1;
      this.refresh( true );
    }
  }

  /**
   * Runs the hint animation on a new Timer thread. The first tick runs at once and then one
   * follows every 2000 ms, each raising hintIndex by one and requesting a full redraw, until
   * hintIndex reaches the hint count and the timer cancels itself. Four hints are therefore all
   * shown after about six seconds.
   */
  void startHints(Vector c, Vector v) {
    hintCells = c;
    hintValues = v;
    hintsActive = true;
    hintIndex = 0;

    Timer timer = new Timer();
    timer.scheduleAtFixedRate(
      new TimerTask() {
        @Override
        public void run() {
          if (hintIndex < hintCells.size()) {
            synchronized (GameView.this) { hintIndex++; }
            GameView.this.refresh( true );

            if (hintIndex >= hintCells.size()) {
              timer.cancel();
            }
          }
          else {
            timer.cancel();
          }
        }
      },
      0,
      2000
    );
  }

  /**
   * Requests a redraw: true asks for a full board repaint, false only for a title and time update.
   * The work is posted to redrawHandler, so it runs on that handler's thread.
   */
  public void refresh(boolean setTime) {
    this.setOnlyTime( !setTime );
    this.redrawHandler.scheduleRedraw();
  }

  /**
   * Finds the cached rect for a pad index and moves it to the given bounds, or returns null when
   * the index is not cached yet so the caller creates one. Any exception during the search is
   * swallowed and treated as not found.
   */
  private MyRectF findPadRect(int index, float left, float top, float right, float bottom) {
    try {
      for ( MyRectF rect : padRects ) {
        if (rect.index == index) {
          rect.left = left;
          rect.top = top;
          rect.right = right;
          rect.bottom = bottom;
          return rect;
        }
      }
    }
    catch (Throwable t) { }

    return null;
  }

  /**
   * Reads only the image size first (inJustDecodeBounds), then decodes a subsampled copy and
   * scales it to the exact target size.
   */
  static Bitmap decodeScaledBitmap(Resources r, int drawableId, int targetWidth, int targetHeight) {
    BitmapFactory.Options options;

    // Get the dimensions of the bitmap
    options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource( r, drawableId, options );

    return decodeIntoSize( r, drawableId, targetWidth, targetHeight, options );
  }

  static Bitmap decodeIntoSize(Resources r, int drawableId, int targetWidth, int targetHeight, BitmapFactory.Options options) {
    options.inSampleSize = calculateSampleSize( options, targetWidth, targetHeight );

    options.inJustDecodeBounds = false;
    Bitmap b = BitmapFactory.decodeResource( r, drawableId, options );

    return Bitmap.createScaledBitmap( b, targetWidth, targetHeight, false );
  }

  /**
   * Picks a power-free subsampling factor from the ratio of raw to requested size; an image no
   * larger than the target on both axes keeps 1. A 256x256 image for a 64x64 target gets round(256
   * / 64) = 4.
   */
  static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int sampleSize = 1;

    final int rawHeight = options.outHeight;
    final int rawWidth = options.outWidth;

    if (rawHeight > reqHeight || rawWidth > reqWidth) {
      // The ratio is taken on the image's shorter side, so a 512x256 image for a 64x64 target also
      // gets round(256 / 64) = 4.
      if (rawWidth > rawHeight) {
        sampleSize = Math.round( (float)rawHeight / (float)reqHeight );
      }
      else {
        sampleSize = Math.round( (float)rawWidth / (float)reqWidth );
      }
    }

    return sampleSize;
  }

  /**
   * A pad button rect tagged with its index 1 to 12. Equality and hash use only the index, so
   * padRects keeps one rect per button however its bounds move.
   */
  private final class MyRectF extends RectF {

    int index;

    public MyRectF(float left, float top, float right, float bottom, int index) {
      super( left, top, right, bottom );
      this.index = index;
    }

    @Override
    public boolean equals(Object o) {
      return ((MyRectF)o).index == index;
    }

    @Override
    public int hashCode() {
      return this.index;
    }

    /**
     * Unlike RectF.contains, the right and bottom edges count as inside, and an empty rect is not
     * rejected first.
     */
    @Override
    public boolean contains(float x, float y) {
      return left <= x && right >= x
             && top <= y && bottom >= y;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder( super.toString() );
      sb.append( ", index - " ).append( index );

      return sb.toString();
    }
  }

  /**
   * Handles redraw requests on its Looper's thread and refreshes the title after each one.
   */
  class RedrawHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      // A full request repaints and sets redrawPending, so the next time-only request repaints
      // once more; time-only requests after that just update the title.
      if (!onlyTime) {
        invalidate();
        redrawPending = true;
      }
      else if (redrawPending) {
        invalidate();
        redrawPending = false;
      }

      // The title is the game's title, followed by the elapsed time when the timer setting is on.
      StringBuilder sb = new StringBuilder( game.getDisplayTitle() );

      if (game.isTimerEnabled()) {
        sb.append( MobileSudoku.getElapsedText() );
      }

      game.setTitle( sb );
    }

    /**
     * Dropping queued messages first merges a burst of refresh calls into one pending message,
     * which is handled as soon as the queue reaches it.
     */
    public void scheduleRedraw() {
      removeMessages( 0 );
      sendMessageDelayed( obtainMessage( 0 ), 0 );
    }
  }
}
