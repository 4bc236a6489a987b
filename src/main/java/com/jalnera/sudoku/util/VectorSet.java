/*
 * A Vector whose add(E) skips elements already present by equals and returns false, at linear cost
 * per add.
 */
package com.jalnera.sudoku.util;

import java.util.Vector;

public final class VectorSet<E> extends Vector<E> {

    public VectorSet() {
    }

    public VectorSet(int size) {
        super(size);
    }

    @Override
    public boolean add(E object) {
        if (contains(object)) return false;
        addElement(object);
        return true;
    }

}
