/*
 * Moves a bitmap inside an Arena under constant acceleration, reflecting it off the four edges and
 * counting every reflection. The constructor splits speed and acceleration into x and y parts from
 * angles in radians, each update call advances one step, and callers read the position and bounce
 * count through the getters.
 */
package com.jalnera.sudoku.bounce;

import android.graphics.Bitmap;

public class BouncingSprite
{
	private Bitmap bitmap;

	private float x=0;
	private float y=0;

	@SuppressWarnings("FieldCanBeLocal")
	private double velocityX;
	@SuppressWarnings("FieldCanBeLocal")
	private double velocityY;

	@SuppressWarnings("FieldCanBeLocal")
	private double accelX;
	@SuppressWarnings("FieldCanBeLocal")
	private double accelY;

	private Arena bounds;
	private boolean active;
	private int bounces;

	public BouncingSprite(Arena bounds, Bitmap bitmap, float x, float y, double velocity, double angle, double accel,
	                      double accelAngle)
	{
		this.bitmap = bitmap;
		this.bounds = bounds;
		this.x = x;
		this.y = y;
		velocityX = Math.cos(angle) * velocity;
		velocityY = Math.sin(angle) * velocity;

		accelX = Math.cos(accelAngle) * accel;
		accelY = Math.sin(accelAngle) * accel;

		active = true;
	}

	public void update()
	{
		// Tries a move of one velocity step; if it would cross an edge, that axis's velocity is
		// reversed and the sprite does not move on that axis for this step.
		double nextX = velocityX;
		double nextY = velocityY;

		if (x + nextX < bounds.getLeft())
		{
			velocityX *= -1;
			bounces++;
			nextX = 0;
		}

		if (x + nextX > bounds.getRight())
		{
			velocityX *= -1;
			bounces++;
			nextX = 0;
		}

		if (y + nextY < bounds.getTop())
		{
			velocityY *= -1;
			bounces++;
			nextY = 0;
		}

		if (y + nextY > bounds.getBottom())
		{
			// The floor absorbs energy: a downward speed of 10 comes back as -6.5, so successive
			// bounces shrink.
			velocityY *= -0.65;
			bounces++;
			nextY = 0;
		}

		// The step is truncated toward zero, so a speed of 0.9 moves nothing until acceleration
		// pushes it past 1.
		x += (int) nextX;
		y += (int) nextY;

		velocityX += accelX;
		velocityY += accelY;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public Arena getBounds()
	{
		return bounds;
	}

	public int getBounces()
	{
		return bounces;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
