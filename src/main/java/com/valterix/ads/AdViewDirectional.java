/*
 * Extends AdView so that, whenever the display is wider than tall or square, its content is drawn
 * rotated a quarter turn and touches are mapped back into the child's frame. dispatchDraw and
 * dispatchTouchEvent each call isPortrait on every call, then either defer fully to AdView or
 * apply the matrix or its inverse. The two mappings must stay in step, or taps land away from what
 * is drawn. In the rotated case only the child indexed by nowShowing is painted, through an
 * offscreen bitmap reused across frames. Exceptions in either path go to CrashReporter instead of
 * leaving the view.
 */
package com.valterix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valterix.crash.CrashReporter;

public class AdViewDirectional extends AdView {
	/**
	 * Set by an accepted down event and cleared by the next up; while it is set, further down
	 * events are dropped.
	 */
	private boolean touchDownPending = false;
	/**
	 * Raw screen coordinates of that down event, used for the 15-pixel tap test so the rotation
	 * has no effect on it.
	 */
	private float downX, downY;
	/**
	 * Offscreen surface the selected child is drawn into in landscape, kept between frames
	 * together with childCanvas.
	 */
	private Bitmap childBitmap;
	private Canvas childCanvas;
	private Context context;
	private View childView;

	public AdViewDirectional(Context context) {
		super(context);
		this.context = context;
	}

	public AdViewDirectional(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Reads the default display size on every call; a square display counts as landscape because
	 * height must be strictly greater.
	 */
	private boolean isPortrait() {
		boolean isPortrait = false;
		
		WindowManager windowMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMan.getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		if(height > width) {
			isPortrait = true;
		}
		
		return isPortrait;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int saveCount = canvas.getSaveCount();
		try{
		if(isPortrait()) {
			super.dispatchDraw(canvas);

			goingToPortrait();
			return;
		}
		else {
			int height = getHeight();

			canvas.save();

			// The point pairs (0,0)->(0,h) and (0,h)->(h,h) fix a quarter-turn rotation plus a
			// shift down by h, with no scaling, so a child point (x,y) lands at (y, h-x). With
			// h=50, child point (40,30) is drawn at (30,10).
			Matrix m = new Matrix();
			float[] src = new float[4];
			src[0] = 0;
			src[1] = 0;
			src[2] = 0;
			src[3] = height;

			float[] dst = new float[4];
			dst[0] = 0;
			dst[1] = height;
			dst[2] = height;
			dst[3] = height;

			m.setPolyToPoly(src, 0, dst, 0, src.length>>1);
			canvas.concat(m);

			// With a child selected, the canvas is cleared first and only that child is drawn;
			// otherwise AdView's own drawing runs under the same rotation.
			if (nowShowing != -1) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				childView = getChildAt(nowShowing);
				if (childView != null) {
					// A child that has not been measured yet is measured without constraints so
					// the bitmap gets a size.
					if (childView.getMeasuredHeight() <= 0) {
						childView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					}

					int childW = childView.getMeasuredWidth();
					int childH = childView.getMeasuredHeight();

					// The bitmap is sized to the child and made again when the child's size changes. A
					// zero measured size makes createBitmap throw, and the catch below reports it.
					if(childCanvas == null || childBitmap == null || childBitmap.getWidth() != childW || childBitmap.getHeight() != childH) {
						childBitmap = Bitmap.createBitmap(childW, childH, Bitmap.Config.ARGB_8888);
						childCanvas = new Canvas(childBitmap);
					}

					// Laying the child out at the origin matches the bitmap's frame, so the blit
					// at (0,0) lines up with the rotation.
					childView.layout(0, 0, childW, childH);
					childView.draw(childCanvas);
					canvas.drawBitmap(childBitmap, 0, 0, null);
				} else {
					super.dispatchDraw(canvas);
				}
			} else {
				super.dispatchDraw(canvas);
			}

			canvas.restore();
			
			goingToLandscape();
		}
		}
		catch(Throwable t)
		{
			// Unwinds any save left open by the throw so the caller's canvas is balanced again.
			canvas.restoreToCount(saveCount);
			CrashReporter.logException(t);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Stays true when the event is dropped or an exception is caught, so such events are
		// reported as consumed.
		boolean returnBool = true;
		
		try
		{
			if(isPortrait())
			{
				try
				{
					return super.dispatchTouchEvent(me);
				}
				catch(Throwable t)
				{
					CrashReporter.logException(t);
					return returnBool;
				}
			}

			// The up event only counts as a tap if it stays close to where the touch went down
			if(touchDownPending && me.getAction() == MotionEvent.ACTION_UP) {
				float rawX = me.getRawX();
				float rawY = me.getRawY();

				// Down at raw (100,200) and up at (110,220) gives diffY 20, so this tap is
				// cancelled.
				float diffX = rawX-downX;
				float diffY = rawY-downY;
				// Movement over 15 raw pixels on either axis cancels the tap, and the up event
				// reaches the child as a cancel.
				if(Math.abs(diffX) > 15 || Math.abs(diffY) > 15) {
					touchDownPending = false;
					me.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(me);
					return returnBool;
				}

				float originalX = me.getX();
				float originalY = me.getY();

				int height = getHeight();

				// Inverse of the draw matrix: screen (X,Y) becomes child (h-Y, X). With h=50, a
				// touch at (30,10) becomes (40,30), the child point drawn there.
				me.setLocation(height-originalY, originalX);

				touchDownPending = false;
				returnBool = super.dispatchTouchEvent(me);
			} else if(!touchDownPending && me.getAction() == MotionEvent.ACTION_DOWN) {
				// A down is accepted only when no tap is pending; move events and repeated downs
				// match neither branch and are swallowed.
				touchDownPending = true;

				downX = me.getRawX();
				downY = me.getRawY();

				float originalX = me.getX();
				float originalY = me.getY();

				int height = getHeight();

				me.setLocation(height-originalY, originalX);

				returnBool = super.dispatchTouchEvent(me);
			}
		}
		catch(Throwable t)
		{
			CrashReporter.logException(t);
		}
		
		return returnBool;
	}
	
}
