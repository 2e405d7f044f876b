/*
 * Mutable integer rectangle stored as a top-left corner plus width and height, with right and
 * bottom edges exclusive. Containment, intersection and union work on these half-open bounds; the
 * instance methods inflate, intersect and offset change the rectangle in place, while the static
 * inflate, intersect and union return new ones. The location and size getters hand back new
 * objects, so changing those leaves the rectangle untouched.
 */
package com.dalsalix.map.type;

import com.dalsalix.util.HashLib;

public class GRect	{
	private int _x = 0;
	private int _y = 0;
	private int _width = 0;
	private int _height = 0;
	
	//**
	// constructor
	//**
	private GRect() {}
	public GRect(final int x, final int y, final int width, final int height) {
		_x = x;
		_y = y;
		_width = width;
		_height = height;
	}

	public GRect(final GPoint location, final GSize size) {
		_x = location.getX();
		_y = location.getY();
		_width = size.getWidth();
		_height = size.getHeight();
	}
	
	//**
	// Empty property
	//**
	public static GRect Empty() {
		return new GRect();	
	}

	/**
	 * Converts edge coordinates to a width and height; fromLTRB(10, 20, 30, 50) gives x 10, y 20,
	 * width 20, height 30.
	 */
	public static GRect fromLTRB(final int left, final int top, final int right, final int bottom) {
		return new GRect(left, top, right - left, bottom - top);
	}
	
	//***********************************************
	//														 *
	//	Properties
	//															 *
	//***********************************************
	
	
	//**
	// Location
	//**
	public GPoint getLocation() {
		return new GPoint(_x, _y);
	}

	public void setLocation(final GPoint value) {
		_x = value.getX();
		_y = value.getY();
	}

	//**
	// Size
	//**
	public GSize getSize() {
		return new GSize(_width, _height);
	}

	public void setSize(final GSize value) {
		_width = value.getWidth();
		_height = value.getHeight();
	}
	
	//**
	// X
	//**
	public int getX() {
		return _x;	
	}
	
	public void setX(final int value) {
		_x = value;	
	}

	//**
	// Y
	//**
	public int getY() {
		return _y;	
	}

	public void setY(final int value) {
		_y = value;	
	}
	
	//**
	// Width
	//**
	public int getWidth() {
		return _width;	
	}
	
	public void setWidth(final int value) {
		_width = value;		
	}
	
	//**
	// Height
	//**
	public int getHeight() {
		return _height;	
	}
	
	public void setHeight(final int value) {
		_height = value;	
	}
	
	//**
	// Left
	//**
	public int getLeft() {
		return _x;	
	}
	
	//**
	// Top
	//**
	public int getTop() {
		return _y;	
	}
	
	//**
	// Right
	//**
	public int getRight() {
		return _x + _width;	
	}
	
	//**
	// Bottom
	//**
	public int getBottom() {
		return _y + _height;	
	}

	//**
	// isEmpty
	//**
	public boolean isEmpty() {
		// All four fields must be zero; a zero-size rectangle at any other spot is not empty.
		return _height == 0 && _width == 0 && _x == 0 && _y == 0; 	
	}

	//***********************************************
	//														 *
	//	Inclusion Methods													 *
	//															 *
	//***********************************************
	
	//**
	// Contains
	//**
	public boolean contains(final int x, final int y) {	
		// Half-open test: (0,0,10,10) contains (9,9) but not (10,10).
		return this._x <= x && x < this._x + this._width && this._y <= y && y < this._y + this._height;
	}

	//**
	// Contains
	//**
	public boolean contains(final GPoint pt) {
		return contains(pt.getX(), pt.getY());
	}

	//**
	// Contains
	//**
	public boolean contains(final GRect rect) {	
		// Shared edges are allowed, so every rectangle contains itself.
		return this._x <= rect.getX() && rect.getX() + rect.getWidth() <= this._x + this._width && this._y <= rect.getY() && rect.getY() + rect.getHeight() <= this._y + this._height;
	}

	//***********************************************
	//														 *
	//	Geometrical Methods												 *
	//															 *
	//***********************************************

	//**
	// GRect Inflate
	//**
	public void inflate(final int width, final int height) {	
		// Moves each side outward by the given amount, so the size grows by twice it;
		// (10,10,20,20) inflated by (5,5) becomes (5,5,30,30), and negative values shrink it.
		this._x -= width;
		this._y -= height;
		this._width += 2 * width;
		this._height += 2 * height;	
	}
	
	//**
	// GRect Inflate
	//**
	public void inflate(final GSize size) {
		inflate(size.getWidth(), size.getHeight());
	}

	//**
	// GRect Inflate
	//**
	public static GRect inflate(final GRect rect, final int x, final int y) {	
		// Works on a copy so the argument keeps its bounds.
		GRect r = new GRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		r.inflate(x, y);
		return r;
	}

	//**
	// GRect Intersect
	//**
	public void intersect(final GRect rect) {
		// With no overlap the static version returns an all-zero rectangle, so this one becomes
		// Empty.
		GRect result = GRect.intersect(rect, this);

		this._x = result.getX();
		this._y = result.getY();
		this._width = result.getWidth();
		this._height = result.getHeight();	
	}

	//**
	// GRect Intersect
	//**
	public static GRect intersect(final GRect a, final GRect b) {
		int x1 = Math.max(a.getX(), b.getX());
		int x2 = Math.min(a.getX() + a.getWidth(), b.getX() + b.getWidth());
		int y1 = Math.max(a.getY(), b.getY());
		int y2 = Math.min(a.getY() + a.getHeight(), b.getY() + b.getHeight());
		
		// Rectangles that only touch still pass with x2 == x1: (0,0,10,10) and (10,0,5,10) give
		// the zero-width (10,0,0,10), not Empty.
		if(x2 >= x1 && y2 >= y1) {
			return new GRect(x1, y1, x2 - x1, y2 - y1);
		}
		
		return Empty();
	}

	//**
	// GRect IntersectsWith
	//**
	public boolean intersectsWith(final GRect rect) {	
		// Strict comparisons make touching rectangles not intersect, even though the static
		// intersect returns a zero-width strip for them.
		return rect.getX() < this._x + this._width && this._x < rect.getX() + rect.getWidth() && rect.getY() < this._y + this._height && this._y < rect.getY() + rect.getHeight();	
	}

	//**
	// GRect Union
	//**
	public static GRect union(final GRect a, final GRect b) {
		// Bounding box of both inputs; an empty rectangle at the origin still counts, so
		// union(Empty(), (5,5,2,2)) gives (0,0,7,7).
		int x1 = Math.min(a.getX(), b.getX());
		int x2 = Math.max(a.getX() + a.getWidth(), b.getX() + b.getWidth());
		int y1 = Math.min(a.getY(), b.getY());
		int y2 = Math.max(a.getY() + a.getHeight(), b.getY() + b.getHeight());
		return new GRect(x1, y1, x2 - x1, y2 - y1);
	}

	//**
	// GRect Offset
	//**
	public void offset(final GPoint pos) {
		offset(pos.getX(), pos.getY());
	}

	//**
	// GRect Offset
	//**
	public void offset(final int x, final int y) {
		// Moves the corner only; width and height stay.
		this._x += x;
		this._y += y;	
	}

	//***********************************************
	//														 *
	//	Value compare														 *
	//															 *
	//***********************************************

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Exact class match is required, so a subclass instance never equals a GRect.
		if(obj != null && this.getClass() == obj.getClass()) {
			GRect other = (GRect) obj;
			if(other.getX() == _x && other.getY() == _y && other.getWidth() == _width && other.getHeight() == _height) {
				result = true;
			}
		}
			
		return result; 		
	}

	@Override
	public int hashCode() {
		int hash = 23;
		// The four fields feed HashLib.hash in a fixed order from seed 23, the same fields equals
		// compares.
		hash = HashLib.hash(hash, _x);
		hash = HashLib.hash(hash, _y);
		hash = HashLib.hash(hash, _width);
		hash = HashLib.hash(hash, _height);
		return hash;	
	}

	//***********************************************
	//														 *
	//	Conversion															 *
	//															 *
	//***********************************************

	//**
	// ToString
	//**
	@Override
	public String toString() {
		return "{X=" + String.valueOf(_x) + ",Y=" + String.valueOf(_y) + ",Width=" + String.valueOf(_width) + ",Height=" + String.valueOf(_height) + "}";	
	}	
	
	//***********************************************
	//														 *
	//	Inplementation detail												 *
	//															 *
	//***********************************************
	
	public void assignFrom(final GRect other) {
		// Copies all four fields, letting callers reuse one instance as an output value.
		_x = other.getX();
		_y = other.getY();
		_width = other.getWidth();
		_height = other.getHeight();
	}
}
