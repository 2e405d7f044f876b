/*
 * Forwards calls to the wrapped MotionEvent, but the pointer-indexed getters ignore the index and
 * return the primary pointer's coordinates, because older levels lack indexed getters.
 */
package com.dalsalix.m1move.motionevents;

import android.view.MotionEvent;

public class ExMotionEventOld extends ExMotionEvent {

	
	public ExMotionEventOld(MotionEvent me) {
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
		return _me.getX();
	}

	@Override
	public float getY(int pointerIndex) {
		return _me.getY();
	}

}
