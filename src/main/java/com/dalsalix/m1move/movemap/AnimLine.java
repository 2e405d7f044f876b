/*
 * Animates a straight stroke between two points, each nudged by a random offset when started, and
 * advances one interpolated segment per animation step.
 */
package com.dalsalix.m1move.movemap;

import java.util.Random;

class AnimLine extends AnimationItem {
	int fromOrigX,fromOrigY;
	int toOrigX,toOrigY;
	
	int error;
	int fromX,toX,fromY,toY;
	AnimLine(int fx,int fy,int tx,int ty, int err, int steps, int colour) {
		fromOrigX = fx; fromOrigY=fy; toOrigX=tx; toOrigY=ty; error = err;
		this.steps = steps; this.color = colour;
	}

	public void start() {
		Random r = ThemePaper.random;
		// error must be positive, because nextInt rejects zero; each offset falls in 0 to error-1.
		fromX = fromOrigX + r.nextInt(error);
		fromY = fromOrigY + r.nextInt(error);
		toX = toOrigX + r.nextInt(error);
		toY = toOrigY + r.nextInt(error);
		super.start();
	}

	void updatePointFor(int state, boolean point1) {
		// The clamp keeps the lookahead step at the endpoint; e.g. from 0 to 100 over 10 steps,
		// state 3 gives 30.
		if(state > steps) state=steps;
		int x = fromX+(toX-fromX)*state/steps;
		int y = fromY+(toY-fromY)*state/steps;
		if(point1) {
			x1 = x; y1 = y;
		}
		else {
			x2 = x; y2 = y;
		}
	}
}
