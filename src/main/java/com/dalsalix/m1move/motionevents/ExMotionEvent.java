/*
 * Wraps a MotionEvent behind one interface, with newInstance picking the implementation by API
 * level: the old variant below 5, which ignores pointer indexes, and otherwise the new one, which
 * passes them through.
 */
package com.dalsalix.m1move.motionevents;

import android.os.Build;
import android.view.MotionEvent;

public abstract class ExMotionEvent {
	MotionEvent _motionEvent = null;
	
	public abstract float getX();
	public abstract float getY();
	
	public static ExMotionEvent newInstance(MotionEvent me) {
		ExMotionEvent ret;
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		if( sdkVersion < 5 ) {
			ret = new ExMotionEventOld(me);
		} else {
			ret = new ExMotionEventNew(me);
		}
		
		return ret;
	}

	public abstract int getAction();

	public abstract float getX(int pointerIndex);

	public abstract float getY(int pointerIndex);
}
