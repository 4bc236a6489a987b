/*
 * A Vector whose add ignores elements already present, by equals, and returns false for them.
 */
package com.jalnera.sudoku.model;

import java.util.Vector;

public final class CellList<E> extends Vector<E> {
	public CellList() {
		
	}
	
	public CellList(int capacity) {
		super(capacity);
	}
	
	@Override
	public boolean add(E object) {
		if (contains(object)) {
			return false;
		}
		addElement(object);
		return true;
	}
}
