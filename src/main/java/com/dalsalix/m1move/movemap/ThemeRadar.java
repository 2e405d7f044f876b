/*
 * Draws a radar screen. A bitmap of dark rings sits under an eight-wedge rotating sweep, dotted
 * cross-hairs and the scale circle, all redrawn in paintBg. Points after the first get their
 * second icon frame and a pale font while the sweep angle is near them, and paint adds the scale
 * label with a black shadow.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalsalix.m1move.R;

import java.util.Enumeration;

class ThemeRadar extends ThemeWithScaleText {
	static final int DEGREES_PER_SEC = 40;
	static final long startTime = System.currentTimeMillis();
	static final Integer[][] POINT_ICON_FILES = {
		{R.drawable.middle_on, R.drawable.middle_off},
		{R.drawable.point_radar, R.drawable.point_radar_lit}
	};
	Paint linePaint, fillPaint, blackTextPaint;

	protected ThemeRadar() {
		bgColor = 0xff000000;
		pointFontColor = 0xff00ff00;
		pointIconFiles = POINT_ICON_FILES;
		sleepTime = 100;
		showDistanceText = false;
		compassRoseFileName = R.drawable.compass_rose_radar;
	}

	public void initialize() {
		super.initialize();
		blackTextPaint = new Paint(pointTextPaint);
		blackTextPaint.setColor(0xff000000);
		linePaint = new Paint(pointTextPaint);
		linePaint.setStyle(Paint.Style.STROKE);
		fillPaint = new Paint(pointTextPaint);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		bgImage = createBgImage();
		findScaleTextXY();
	}

	private Bitmap createBgImage() {
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(img);
		g.drawColor(bgColor);
		linePaint.setColor(0xff003300);
		int circles = scaleCircleCount(scaleValue);
		// The rings are spaced at the scale distance divided by circles, so ring number circles
		// lies on the scale distance. Two more rings are drawn beyond it.
		for (int i = 1; i < circles+3; i++) {
			int r = (int)(scaleDistance * scale * i / circles); 
			g.drawCircle(middleX(), middleY(), r, linePaint);
		}
		return img;
	}

	/**
	 * Steps along x only when x1 differs from x2, and along y otherwise. It draws nothing unless
	 * x1 <= x2 and y1 <= y2.
	 */
	private static void dottedLine(Canvas g, int x1, int y1, int x2, int y2, int step, Paint paint) {
		int deltaX = 0, deltaY = 0;
		if (x1 != x2)
			deltaX = step;
		else
			deltaY = step;
		int y = y1;
		for (int x = x1; x <= x2 && y <= y2; x += deltaX, y += deltaY)
			g.drawRect(x, y, x + 1, y + 1, paint);
	}
	
	public void paint(Canvas g) {
		super.paint(g);
		g.drawText(scaleString, scaleTextX+1, scaleTextY+1, blackTextPaint);
		g.drawText(scaleString, scaleTextX, scaleTextY, pointTextPaint);
	}

	public void paintBg(Canvas g) {
		super.paintBg(g);
		int size = Math.min(getPointAreaWidth(), getPointAreaHeight()) * 39/40;
		int x = getPointAreaLeft() + (getPointAreaWidth() - size) / 2;
		int y = getPointAreaTop() + (getPointAreaHeight() - size) / 2;
		// The angle grows by 40 degrees a second with a negative sign, so it is -80 two seconds
		// after class load.
		int dir = (int)((startTime - System.currentTimeMillis()) / (1000.0 / DEGREES_PER_SEC));
		int basicStep = 2;
		RectF rect = new RectF(x, y, x + size, y + size);
		int drawDir = dir;
		// Wedge i = 7 is 26 degrees wide with a green of 28, and wedge i = 0 is 0 degrees wide
		// with a green of 140. Each wedge starts after the previous one and adds 6 degrees, so
		// neighbours overlap.
		for (int i = 7; i >= 0; i--) {
			fillPaint.setARGB(255, 0, 140 - i * 128 / 8, 0);
			int arcAngle = (i*i/8 + i) * basicStep;
			g.drawArc(rect, (-drawDir - arcAngle) % 360, arcAngle + 6, true, fillPaint);
			drawDir -= arcAngle;
		}
		fillPaint.setColor(0xff008800);
		dottedLine(g, middleX(), 0, middleX(), height, 3, fillPaint);
		dottedLine(g, getPointAreaLeft(), middleY(), getPointAreaLeft() + getPointAreaWidth(), middleY(), 3, fillPaint);
		int r = (int)(scaleDistance * scale); 
		linePaint.setColor(0xff008800);
		g.drawCircle(middleX(), middleY(), r, linePaint);
		Enumeration<Point> e = points.elements();
		// Skips the first point. nextElement throws if the list is empty.
		e.nextElement();
		while (e.hasMoreElements()) {
			Point p = e.nextElement();
			if (isSameDirection(360 - p.getDirection(), dir % 360)) {
				p.setFrameOverride(1);
				p.setFontColorOverride(0xffc0ffc0);
			} else {
				p.setFrameOverride(0);
				p.setFontColorOverride(0xffffffff);
			}
		}
	}

	private boolean isSameDirection(int dir1, int dir2) {
		// The absolute value is taken before the modulo.
		return Math.abs(dir1 - dir2) % 360 < 20;
	}

	/**
	 * The value is truncated first. Multiples of 3, including 0, give 3, and other even values and
	 * 1 give 4. Any other value gives itself, so 10 gives 4 and 5 gives 5.
	 */
	protected static int scaleCircleCount(double scaleValueDouble) {
		int scaleValue = (int)scaleValueDouble;
		int circles;
		if (scaleValue % 3 == 0) {
			circles = 3;
		} else if (scaleValue % 2 == 0) {
			circles = 4;
		} else if (scaleValue == 1) {
			circles = 4;
		} else {
			circles = scaleValue;
		}
		return circles;
	}
}
