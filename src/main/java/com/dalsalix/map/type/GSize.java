/*
 * Mutable integer width/height pair, also filled in as an out parameter through assignFrom and the
 * setters, as the projection does. Values may go negative, since subtract applies no bounds;
 * equality compares both values and the exact class.
 */
package com.dalsalix.map.type;

import com.dalsalix.util.HashLib;

public class GSize {
	private int _width = 0;
	private int _height = 0;
	
	
	// ** 
	// constructor
	// ** 
	private GSize() {}
	public GSize(final int width, final int height) {
		_width = width;
		_height = height;
	}

	public GSize(final GPoint pt) {
		_width = pt.getX();
		_height = pt.getY();
	}
	
	// ** 
	// Empty property
	// ** 	
	public static GSize Empty() {
		return new GSize();
	}
	
	// ** 
	// isEmpty readonly property
	// ** 
	public boolean isEmpty() {
		// Only a 0 by 0 size is empty, the state Empty() returns.
		return _width == 0 && _height == 0; 
	}

	// ** 
	// Width property
	// ** 
	public int getWidth() {
		return _width; 
	}
	public void setWidth(final int value) {
		_width = value; 
	}
	
	// ** 
	// Height property
	// ** 
	public int getHeight() {
		return _height; 
	}

	public void setHeight(final int value) {
		_height = value; 
	}
	
	// ** 
	// Add
	// ** 
	public void add(final GSize value) {
		// Adds component-wise in place; (3,4) plus (1,2) leaves (4,6).
		_width += value.getWidth();
		_height += value.getHeight();
	}
	
	// ** 
	// Subtract
	// ** 
	public void subtract(final GSize value) {
		// Subtracts in place with no floor at zero; (1,1) minus (3,3) leaves (-2,-2).
		_width -= value.getWidth();
		_height -= value.getHeight();
	}
	
	// ***********************************************
	// 														 *
	// 	implicit conversion													 *
	// 															 *
	// ***********************************************
	
	// ** 
	// Point
	// ** 
	public GPoint toGPoint() {
		// Width becomes X and height Y in a new point, leaving this size unchanged.
		return new GPoint(_width, _height);
	}

	// ***********************************************
	// 														 *
	// 	Value compare														 *
	// 															 *
	// ***********************************************
	
	@Override
	public boolean equals(Object obj) {			
		boolean result = false;
		if(obj != null && this.getClass() == obj.getClass()) {
			GSize other = (GSize)obj;
			if(_width == other._width && _height == other._height) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Seeds with 23 and folds width then height through HashLib.hash, so equal sizes hash
		// alike.
		int hash = 23;
		hash = HashLib.hash(hash, _width);
		hash = HashLib.hash(hash, _height);		
		return hash;
	}

	// ** 
	// ToString
	// ** 
	@Override
	public String toString()	{
		return "GSize {Width=" + String.valueOf(_width) + ", Height=" + String.valueOf(_height) + "}";
	}
	
	// ***********************************************
	// 														 *
	// 	Inplementation detail												 *
	// 															 *
	// ***********************************************
	
	public void assignFrom(final GSize other) {
		// Copies both values; getTileSize uses this to fill a caller's object from the shared tile
		// size.
		_width = other.getWidth();
		_height = other.getHeight();
	}
}
