/*
 * Mutable integer point used for pixel and tile positions; add, subtract and offset change it in
 * place, and assignFrom copies another point's coordinates. Equality requires the exact class and
 * both coordinates.
 */
package com.dalsalix.map.type;

public class GPoint {
	private int _x = 0;
	private int _y = 0;
	
	//**
	// constructor
	//**
	private GPoint() {}
	/**
	 * Unpacks a 32-bit value: the low 16 bits become X and the high 16 bits Y, each sign-extended
	 * through short; 0xFFFF0001 gives X=1, Y=-1.
	 */
	public GPoint(final int dw) {
		_x = (short)LOWORD(dw);
		_y = (short)HIWORD(dw);
	}
	public GPoint(final int x, final int y) {
		_x = x; 
		_y = y;
	}
	public GPoint(final GSize sz) {
		_x = sz.getWidth();
		_y = sz.getHeight();
	}
	
	//**
	// Empty property
	//**
	public static GPoint Empty() {
		return new GPoint();
	}
	
	//**
	// X property
	//**
	public int getX() { 
		return _x; 
	}
	public void setX(int value) {
		_x = value; 
	}

	//**
	// Y property
	//**
	public int getY() {
		return _y; 
	}
	public void setY(int value) {
		_y = value; 
	}
	
	//**
	// isEmpty readonly property
	//**
	public boolean isEmpty() {
		// Only (0, 0) counts as empty, which is what Empty() produces.
		return _x == 0 && _y == 0; 
	}

	//**
	// Add
	//**
	public void add(final GSize value) {
		_x = _x + value.getWidth();
		_y = _y + value.getHeight();
	}
	
	//**
	// Subtract
	//**
	public void subtract(final GSize value) {
		_x = _x - value.getWidth();
		_y = _y - value.getHeight();
	}

	//**
	// Offset
	//**
	public void offset(final int dx, final int dy) {
		_x = _x + dx;
		_y = _y + dy;
	}
	
	public void offset(final GPoint p) {
		offset(p.getX(), p.getY());
	}
	
	//***********************************************
	//														 *
	//	implicit conversion													 *
	//															 *
	//***********************************************

	//**
	// Size
	//**
	public GSize toGSize() {
		return new GSize(_x, _y);
	}
	
	//***********************************************
	//														 *
	//	Value compare														 *
	//															 *
	//***********************************************
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null && this.getClass() == obj.getClass()) {
			GPoint other = (GPoint) obj;
			if(_x == other.getX() && _y == other.getY()) {
				result = true;
			}
		}
		return result;
	}

	//**
	// hashCode
	//**
	@Override
	public int hashCode() {
		// Packs the low 16 bits of X above those of Y, so (1, 2) hashes to 0x00010002; points
		// differing only above bit 15 share a hash, and equals still separates them.
		int newX = ((_x & 0xFFFF) << 16);
		int newY = (_y & 0xFFFF);
		return newX | newY;
	}

	//**
	// ToString
	//**
	@Override
	public String toString() {
		return "GPoint {X=" + String.valueOf(_x) + ", Y=" + String.valueOf(_y) + "}";
	}
	
	//***********************************************
	//														 *
	//	Bitwise Methods 						 *
	//															 *
	//***********************************************
	
	public static int HIWORD(final int n)
	{
		// Masking after the signed shift keeps the result in 0..65535 even for negative n.
		return (n >> 16) & 0xffff;
	}
	
	public static int LOWORD(final int n)
	{
		return n & 0xffff;
	}
	
	public void assignFrom(final GPoint other) {
		_x = other.getX();
		_y = other.getY();
	}
	
}
