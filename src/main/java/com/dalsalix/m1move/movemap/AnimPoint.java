/*
 * Animates a point marker over 20 steps in three phases: a spiral around the centre, then two
 * crossing diagonal strokes. start randomises the radii and the spiral direction, and animate
 * switches phase as the base class advances the step.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

class AnimPoint extends AnimationItem {
	int size;
	int midX,midY;
	int radiusStart,radiusEnd;
	double startAngle,angleError;
	int animPhase;
	AnimPoint(int x,int y,int size,int c) {
		midX = x; midY = y; this.size = size; color = c;
		steps = 20;
	}
	public void start() {
		animPhase = 0;

		// decide about start and end point
		Random r = ThemePaper.random;
		// size must be at least 2 so that size/2 is positive; e.g. size 8 gives radii from 6 to 9.
		radiusStart = size*3/4 + r.nextInt(size/2);
		radiusEnd = size*3/4 + r.nextInt(size/2);
		startAngle = 2*Math.PI*r.nextDouble();
		angleError = 0.7+0.6*r.nextDouble(); // 0.7-1.3
		if(r.nextInt(2)==1) angleError = -angleError;

		super.start();
	}
	public void animate(Canvas canvas, Paint paint) {
		super.animate(canvas, paint);
		// This check follows super.animate, so the phase changes once the step counter has reached
		// 10 and again at 15.
		if(animState == steps/2) animPhase = 1;
		else if(animState == steps*3/4) animPhase = 2;
	}
	public void updatePointFor(int orgState, boolean point1) {
		int state;
		if(orgState > steps) orgState=steps;
		int maxState = (animPhase==0) ? (steps/2) : (steps/4);
		// Phases 1 and 2 rebase the step to 0 at steps 10 and 15 and each runs 5 steps; e.g.
		// radiusStart 8 at rebased state 2 gives squareOffset 32/5-8 = -2.
		if(animPhase>0) state = orgState - steps * (animPhase+1) / 4;
		else state = orgState;
		int squareOffset=radiusStart*2*state/maxState - radiusStart;
		int fullOffsetX,fullOffsetY;
		switch(animPhase) {
		// Phase 1 runs from (+r,+r) to (-r,-r) around the centre, and phase 2 from (-r,+r) to
		// (+r,-r), so the two strokes cross.
		case 1: fullOffsetX = -squareOffset; fullOffsetY = -squareOffset; break;
		case 2: fullOffsetX = squareOffset; fullOffsetY = -squareOffset; break;
		default:
			// Over 10 steps the angle turns angleError full circles, and the radius moves from
			// radiusEnd at state 0 to radiusStart at state 10.
			double angle = (startAngle + 2*Math.PI*angleError*state/maxState);
			double radius = ((double)radiusStart*state/maxState) +
				(radiusEnd*((double)maxState-state)/maxState);
			fullOffsetX = (int)(radius * Math.cos(angle));
			fullOffsetY = (int)(radius * Math.sin(angle));
			break;
		}
		if(point1) {
			x1 = midX+fullOffsetX; y1 = midY+fullOffsetY;
		} else {
			x2 = midX+fullOffsetX; y2 = midY+fullOffsetY;
		}
	}
}
