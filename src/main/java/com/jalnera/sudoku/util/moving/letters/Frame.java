package com.jalnera.sudoku.util.moving.letters;

/**
 * The bounds a MoveLetter bounces inside: its coordinates stay between left and right, top and bottom.
 */
public class Frame {
    private final float left, top, right, bottom;

    public Frame(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
