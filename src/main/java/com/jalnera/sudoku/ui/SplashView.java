/*
 * Logo animation built from BouncingSprite objects. loadSprites lays out six letter sprites side
 * by side in one Arena and a seventh sprite in a second Arena. onDraw advances and paints them
 * once per frame and asks for the next frame with invalidate. A touch or the end of the animation
 * switches to skip mode, where sprites are snapped to their resting line and the owning
 * SplashActivity is asked to launch the next screen. recycleSprites frees the bitmaps and stops
 * drawing, and both methods run under the view's lock.
 */
package com.jalnera.sudoku.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.bounce.Arena;
import com.jalnera.sudoku.bounce.BouncingSprite;
import com.jalnera.sudoku.model.BoardOption;

/**
 * Animated splash screen: the logo letters drop in and bounce, then the
 * activity moves on to the next screen. A touch skips the animation.
 */
public class SplashView extends View
{
	// Local offset in the screen for the logo
	public static int logoOffsetX = 0;
	
	// Sizes of the splash screen
	public static int screenWidth = 270;
	/**
	 * The size fields are static and recomputed by every loadSprites call, so all instances share
	 * the last measured values.
	 */
	public static int screenHeight = 270;
	
	/**
	 * Top edge of the arenas, above the visible area; the letters start at y -100, inside that
	 * range.
	 */
	public static int hiddenY = -200;
	
	private SplashActivity activity;
	// Sprites to show in the splash screen
	private BouncingSprite[] sprites = new BouncingSprite[8];
	
	/**
	 * Counts frames drawn in animation mode. Sprite i is first drawn once animationFrames/10
	 * exceeds i, so sprite 1 appears at frame 20 and sprite 6 at frame 70.
	 */
	private long animationFrames;
	private boolean recycled = false;
	
	/**
	 * Counts frames drawn in skip mode; the first such frame already triggers launchNext, whose
	 * own flag ignores the later calls.
	 */
	int frameCount = 0;
    boolean skipRequested = false;
   
	public SplashView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadSprites(context);
	}
	
	public SplashView(Context context)
	{
		super(context);
		loadSprites(context);
	}
	
	private void loadSprites(Context context)
	{
		// The context must be a SplashActivity, or this cast throws.
		activity = (SplashActivity) context;

		// Get Screen Dimensions
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    float density = metrics.density;
		int height = 0;
		int width = 0;

		height = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// Width in density-independent units scaled by 0.84 sets the logo offset. 1440 px at
		// density 2 gives 604 and an offset of (604-320)/2 = 142, while 1080 px at density 3 gives
		// 302 and an offset of 0. screenWidth is then reset to raw pixels.
		screenWidth = (int) (width / density * 0.84);
		screenHeight = (int) (height * 0.5);

		if(screenWidth > 320)
			logoOffsetX = (screenWidth - 320) / 2;
		else
			logoOffsetX = 0;

		screenWidth = width;
		
		// Create the logo sprites
		Arena arena = new Arena(logoOffsetX, hiddenY, screenWidth, screenHeight);
		
		double speed = 6.0;
		double gravityAngle = Math.PI / 2;
		double g = 1.0;
		double dir = Math.PI / 2;

		Resources res = context.getResources();
		Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.g);
		sprites[1] = new BouncingSprite(arena, logo, 
				logoOffsetX + 0, -100.0F, speed, dir, g, gravityAngle);
		
		// offsetX adds up each letter's pixel width so the next letter starts where the previous
		// one ends.
		int offsetX = 0 + logo.getWidth();
		logo = BitmapFactory.decodeResource(res, R.drawable.e);
		sprites[2] = new BouncingSprite(arena, logo, logoOffsetX + offsetX, -100.0F, speed, dir, g, gravityAngle);

		offsetX += logo.getWidth();
		logo = BitmapFactory.decodeResource(res, R.drawable.n);
		// the same letter appears twice in the logo
		Bitmap repeatedLogo = logo;
		sprites[3] = new BouncingSprite(arena, logo, logoOffsetX + offsetX, -100.0F, speed, dir, g, gravityAngle);

		offsetX += logo.getWidth();
		logo = BitmapFactory.decodeResource(res, R.drawable.i);
		sprites[4] = new BouncingSprite(arena, logo, logoOffsetX + offsetX, -100.0F, speed, dir, g, gravityAngle);

		offsetX += logo.getWidth();
		sprites[5] = new BouncingSprite(arena, repeatedLogo, 
				logoOffsetX + offsetX, -100.0F, speed, dir, g, gravityAngle);

		offsetX += repeatedLogo.getWidth();
		logo = BitmapFactory.decodeResource(res, R.drawable.a);
		sprites[6] = new BouncingSprite(arena, logo, logoOffsetX + offsetX, -100.0F, speed, dir, g, gravityAngle);
		
		offsetX += logo.getWidth();
		logo = BitmapFactory.decodeResource(res, R.drawable.com_);
		// The last sprite gets its own arena that starts right after the letters. It starts at
		// (screenWidth-1, screenHeight), and both its motion and its gravity point along angle π
		// instead of π/2.
		arena = new Arena(logoOffsetX + offsetX, hiddenY, screenWidth, screenHeight);
		sprites[7] = new BouncingSprite(arena, logo, screenWidth - 1, screenHeight, speed, Math.PI, g, Math.PI);

		animationFrames = 0;
		recycled = false;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if(!recycled)
		{
			if(skipRequested)
			{
				// Slot 0 of sprites is never filled, so the loops start at 1, and sprite 7 is
				// handled separately.
				for(int i = 1; i <= 6; i++)
				{
					// drop any sprite still in motion straight to its resting line
					if(sprites[i].isActive())
						sprites[i].setY((screenHeight-1)-1);
					canvas.drawBitmap(
						sprites[i].getBitmap(), sprites[i].getX(), sprites[i].getY(), null);
				}
				
				canvas.drawBitmap(
					sprites[7].getBitmap(), sprites[7].getBounds().getLeft(), sprites[7].getY(), null);
				
				frameCount++;
			}
			else
			{

				animationFrames++;
				for(int i = 1; i <= 6; i++)
				{
					// Integer division staggers the letters ten frames apart.
					if(animationFrames/10 > i)
					{
						// after enough bounces the sprite stops on its resting line
						if(sprites[i].getBounces() > 4 || !sprites[i].isActive())
						{
							// A sprite stops after more than four bounces, and an inactive sprite
							// is pinned to y = screenHeight - 2 on every frame.
							sprites[i].setActive(false);				
							sprites[i].setY((screenHeight-1)-1);
						}
						else
							sprites[i].update();

						canvas.drawBitmap(
							sprites[i].getBitmap(), sprites[i].getX(), sprites[i].getY(), null);
					}
				}

				// Sprite 7 starts moving only once sprite 6 has stopped; its first bounce switches
				// to skip mode, which launches the next screen on the following frame.
				if(!sprites[6].isActive())
				{
					if(sprites[7].getBounces() < 1)
						sprites[7].update();
					else
						skipRequested = true;

					canvas.drawBitmap(
						sprites[7].getBitmap(), sprites[7].getX(), sprites[7].getY(), null);
				}
			}

			if(frameCount >= 1)
				activity.launchNext();

			// A redraw is requested every frame until recycled is set, which also ends the
			// launchNext calls.
			invalidate();
		}
	}	
	
	synchronized void recycleSprites()
	{
		// Set first so any later onDraw draws nothing; because both methods are synchronized, a
		// frame already in progress finishes before any bitmap is recycled.
		recycled = true;
		
		try
		{
			if(this.sprites != null && this.sprites.length > 0)
			{
				for(BouncingSprite sprite: sprites)
				{
					if(sprite != null)
					{
						Bitmap sprPic = sprite.getBitmap();
						
						if(sprPic != null)
							sprPic.recycle();
					}
				}
			}
		}
		catch(Throwable t)
		{
			CrashReporter.logException(t);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, whether down or move, requests skip and records the option as used; the
		// super result is returned unchanged.
		skipRequested = true;
		BoardOption.SPLASH_SCREEN_SKIP.markUsed();
		return super.onTouchEvent(event);
	}
}
