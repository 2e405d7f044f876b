/*
 * Base class for stepwise stroke animations. start resets the step and puts the pen on the first
 * point. Each animate call draws the segment between the current and the next step's
 * subclass-computed points and moves the pen to its end, until isDone.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public abstract class AnimationItem {
	static int bgColor;
	static void setBgColor(int c) {
		bgColor = c;
	}

	int penX,penY;
	int x1,y1,x2,y2;
	int animState = 0;
	int color;
	int steps;
	int startCounter = 0;

	public int getPenX() {
		return penX-1;
	}
	public int getPenY() {
		return penY+2;
	}
	void drawAnimLine(Canvas canvas, Paint paint) {
		updatePointFor(animState, true);
		updatePointFor(animState+1, false);
		// Drawing happens only when start has been called exactly once; later restarts still move
		// the pen but draw nothing.
		if(startCounter==1) {
			Random r = ThemePaper.random;
			for(int i=0; i<4; i++) {
				paint.setColor(color);
				// Four strokes with random alpha and up to 1 pixel of jitter give a rough,
				// hand-drawn line.
				paint.setAlpha(r.nextInt(255));
				canvas.drawLine(x1+r.nextInt(2),y1+r.nextInt(2),
					x2+r.nextInt(2),y2+r.nextInt(2),
					paint);
			}
		}
	}
	abstract void updatePointFor(int state, boolean point1);

	public void animate(Canvas canvas, Paint paint) {
		drawAnimLine(canvas,paint);
		penX = x2; penY = y2;
		animState++;
	}
	public boolean isDone() {
		return animState >= steps;
	}
	public void start() {
		startCounter ++;
		animState = 0;
		updatePointFor(animState, true);
		penX = x1; penY = y1;
	}
}
