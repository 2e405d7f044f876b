/*
 * Places the scale label on the scale circle at the left, below, right or above spot, in that
 * order, choosing the one that overlaps the points least.
 */
package com.dalsalix.m1move.movemap;

class ThemeWithScaleText extends Theme {
	int scaleTextX, scaleTextY;

	protected void findScaleTextXY() {
		int r = (int)(scaleDistance * scale); 

		int bestArea = Integer.MAX_VALUE;
		int h = (int)(pointTextPaint.descent() - pointTextPaint.ascent());
		int w = (int)pointTextPaint.measureText(scaleString);
		int delta[] = new int[]{-1, 0, 1, 0};
		// Stops at a spot with no overlap. scaleTextY holds a baseline.
		for (int i = 0; i < 4 && bestArea != 0; i++) {
			int x = middleX() + delta[i] * r;
			int y = middleY() + delta[(i+1)%4] * r - h / 2; 
			int a = TextAnchorOptimizer.commonAreaWith(x - w / 2, y, w, h, points);
			if (a < bestArea) {
				scaleTextX = x - w / 2;
				scaleTextY = y - (int)pointTextPaint.ascent();
				bestArea = a;
			}
		}
	}
}
