package com.jalnera.sudoku.util.moving.letters;

import android.graphics.Bitmap;

/**
 * A bitmap or string bouncing inside a Frame. jump counts every wall hit.
 */
public class MoveLetter {

    /*              The frame where the moving letters can "jump" around in   */
    private Frame frame;
    private Bitmap img;

    private String imgS;

    /*  Initial coordinate k (k=x,y) of the  point to be moved by physics 
        laws. In our case, this is the top left pixel of the image that is rendered
        at that coordinates*/
    private float coordX = 0;
    private float coordY = 0;

    /* Initial derivative k (k=x,y) of the moving letter (velocity initially) */
    private double dVx;
    private double dVy;

    /* Initial double derivative k (k=x,y) of the moving letter (acceleration
       initially) */
    private double dAx;
    private double dAy;

    private int jump;

    private boolean movable;

    /**
     * Speed and acceleration arrive as magnitude plus angle in radians and are split into x and y
     * parts. E.g. V0=10, fiV=0 gives dVx 10 and dVy 0.
     */
    public MoveLetter(Frame frame, Bitmap bitmap, float coordX, float coordY, 
            double V0, double fiV, 
            double A0, double fiA) {
        this.img = bitmap;
        this.frame = frame;
        this.coordX = coordX;
        this.coordY = coordY;
        dVx = V0 * Math.cos(fiV); 
        dVy = V0 * Math.sin(fiV);
        dAx = A0 * Math.cos(fiA); 
        dAy = A0 * Math.sin(fiA);
        movable = true;
    }

    public MoveLetter(Frame frame, String s, float coordX, float coordY, 
            double V0, double fiV, 
            double A0, double fiA) {
        // The cast picks the Bitmap constructor. img stays null and imgS holds the text.
        this(frame, (Bitmap) null, coordX, coordY, V0, fiV, A0, fiA);
        this.imgS = s;
    }

    /**
     * One animation step. If the next step would leave the frame on an axis, that axis's velocity
     * reverses and the letter holds still on it for this step. The bottom keeps only 65% of the
     * speed, so bounces decay; the other walls keep it all.
     */
    public void moveLetter() {
        double tmpX = dVx;
        double tmpY = dVy;
        if(coordX + tmpX < frame.getLeft()) { 
            dVx *= -1; tmpX = 0; jump++;
        }
        if(coordX + tmpX > frame.getRight()) { 
            dVx *= -1; tmpX = 0; jump++;
        }
        if(coordY + tmpY < frame.getTop()) { 
            dVy *= -1; tmpY = 0; jump++;
        }
        if(coordY + tmpY > frame.getBottom()) { 
            dVy *= -0.65; tmpY = 0; jump++;
        }
        // Moves are truncated to whole pixels, so a speed below 1 moves nothing until acceleration
        // builds it up.
        coordX += (int) tmpX;
        coordY += (int) tmpY;
        // Acceleration is added after the move, so it affects the next step.
        dVx += dAx; dVy += dAy;
    }

    public String getImgS() {
        return imgS;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setCoordX(int i) {
        coordX = i;
    }

    public float getCoordX() {
        return coordX;
    }

    public float getCoordY() {
        return coordY;
    }

    public double getdVx() {
        return dVx;
    }

    public double getdVy() {
        return dVy;
    }

    public double getdAx() {
        return dAx;
    }

    public double getdAy() {
        return dAy;
    }

    public Frame getFrame() {
        return frame;
    }

    public void setJump(int i) {
        jump = i;
    }

    public int getJump() {
        return jump;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setCoordY(int i) {
        coordY = i;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}
