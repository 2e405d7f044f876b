/*
 * Forwards every call straight to the wrapped MotionEvent, including the pointer-indexed
 * coordinate getters, so multi-touch positions reach callers on API level 5 and above.
 */
package com.dalsalix.m1move.motionevents;

import android.view.MotionEvent;

public class ExMotionEventNew extends ExMotionEvent {
	
	public ExMotionEventNew(MotionEvent me) {
		_me = me;
	}

	@Override
	public float getX() {
		return _me.getX();
	}

	@Override
	public float getY() {
		return _me.getY();
	}

	private MotionEvent _me;
	
	@Override
	public int getAction() {
		return _me.getAction();
	}

	@Override
	public float getX(int pointerIndex) {
		return _me.getX(pointerIndex);
	}

	@Override
	public float getY(int pointerIndex) {
		return _me.getY(pointerIndex);
	}
}
