/*
 * Draws a scale bar in place of distance text. initialize sizes the bar and picks a bottom corner
 * of the point area, and paint draws the label above a bracket.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalsalix.m1move.R;

class ThemeNight extends Theme {
	int scaleWidth, scaleHeight, scaleX, scaleY;
	int lineWidth;
	Paint scaleTextPaint;
	static final Integer[][] POINT_ICON_FILES = {
		{R.drawable.middle_on, R.drawable.middle_off},
		{R.drawable.point_night}
	};

	protected ThemeNight() {
		bgColor = 0xff000000;
		pointFontColor = 0xffffffff;
		pointIconFiles = POINT_ICON_FILES;
		showDistanceText = false;
		compassRoseFileName = null;
	}

	public void initialize() {
		super.initialize();
		lineWidth = (int)(2 * dpScale + 0.5f);
		scaleTextPaint = new Paint(pointTextPaint);
		scaleTextPaint.setTextAlign(Paint.Align.CENTER);
		scaleHeight = (int)pointTextPaint.getTextSize();
		// The width is the scale distance in pixels, widened if needed to fit the label plus 6.
		scaleWidth = Math.max((int)(scaleDistance * scale), (int)pointTextPaint.measureText(scaleString) + 6);
		int GAP = height / 50;
		int cdx = getPointAreaWidth() / 2 - scaleWidth / 2 - GAP;
		int bestArea = Integer.MAX_VALUE;
		int y = getPointAreaTop() + getPointAreaHeight() - GAP - scaleHeight;
		scaleY = -1;
		// Tries the left spot, then the right one, and keeps whichever overlaps the points less.
		// On a tie the left spot is kept.
		for (int xd = -1; xd <= 1; xd += 2) {
			int x = middleX() + cdx * xd - scaleWidth / 2;
			int a = TextAnchorOptimizer.commonAreaWith(x, y, scaleWidth, scaleHeight, points);
			if (a < bestArea) {
				scaleX = x;
				scaleY = y;
				bestArea = a;
			}
		}
		// The bar is hidden when even the best spot overlaps more than half of its area, for
		// example more than 1000 for a 100 by 20 bar.
		if (bestArea > scaleWidth * scaleHeight / 2)
			scaleY = -1;
	}
	
	public void paint(Canvas g) {
		super.paint(g);
		if (scaleY != -1) {
			g.drawText(scaleString, scaleX + scaleWidth / 2, scaleY - pointTextPaint.ascent() - lineWidth, scaleTextPaint);
			int rh = scaleHeight * 3 / 4;
			int right = scaleX + scaleWidth;
			int bottom = scaleY + scaleHeight;
			// The bracket is made of two end ticks three quarters of scaleHeight tall and a base
			// lineWidth thick.
			g.drawRect(scaleX, bottom - rh, scaleX + lineWidth, bottom, pointTextPaint);
			g.drawRect(scaleX, bottom, right, lineWidth + bottom, pointTextPaint);
			g.drawRect(right - lineWidth, bottom - rh, right, bottom, pointTextPaint);
		}
	}
}
