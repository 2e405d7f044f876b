/*
 * Shows a pen redrawing the map as a graph-paper sketch. initialize renders a grid with random
 * specks into a background bitmap and queues drawing steps: a dot per point, four lines at the
 * scale distance from the centre, and, if a compass rose exists, an arrow and an N. Each tick
 * either glides the pen toward the current step or lets that step draw onto the bitmap, and the
 * steps cycle forever.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.dalsalix.m1move.R;

import java.util.Random;
import java.util.Vector;

class ThemePaper extends ThemeWithScaleText {
	static final Integer[][] POINT_ICON_FILES = {
		{R.drawable.middle_paper},
		{R.drawable.point_paper}
	};
	static final Random random = new Random();

	private Paint bgPaint;
	/**
	 * This is kept after createBgImage so that the steps draw permanently into the background.
	 * bgPaint is shared by the grid, the steps and the scale label.
	 */
	private Canvas bgGraphics;
	private Drawable pen = null;
	private AnimationItem currentAnimItem;
	private Vector<AnimationItem> animationItems = new Vector<AnimationItem>();
	private int animItemIndex = 0;
	private int penX = 0, penY = 0, penMoveAnim = 0;

	protected ThemePaper() {
		bgColor = 0xfff0f0f0;
		pointFontColor = 0xff000000;
		pointFontBorderColor = 0xffffffff;
		pointIconFiles = POINT_ICON_FILES;
		sleepTime = 100;
		showDistanceText = false;
	}

	public void initialize() {
		super.initialize();
		bgImage = createBgImage();
		findScaleTextXY();
		try {
			pen = context.getResources().getDrawable(R.drawable.paper_pen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int r = (int)(scaleDistance * scale);
	
		AnimationItem.setBgColor(bgColor);
		// The dot size is three quarters of the width of the first ICON_OTHER frame.
		int pointSize = pointIcons[Point.ICON_OTHER][0].getWidth() * 3 / 4;
		for (Point p : points) {
			animationItems.addElement(new AnimPoint(p.getX(), p.getY(), pointSize, 0x404040));
		}
		animationItems.addElement(new AnimLine(middleX()-r, 0, middleX()-r, height, 3, 20, 0x404040));
		animationItems.addElement(new AnimLine(middleX()+r, 0, middleX()+r, height, 3, 20, 0x404040));
		animationItems.addElement(new AnimLine(0, middleY()-r, width, middleY()-r, 3, 20, 0x404040));
		animationItems.addElement(new AnimLine(0, middleY()+r, width, middleY()+r, 3, 20, 0x404040));
		if (compassRose != null) {
		int compMidX = compassRoseX + compassRose.getWidth() / 2;
		int nHeight = height / 21;
		int nHalfWidth = width / 24;
		int nGap = height / 48;
		int arrowYTop = compassRoseY + nHeight + nGap;
		int arrowWidth = width / 16;
		animationItems.addElement(new AnimLine(compMidX, compassRoseY + compassRose.getHeight() - nGap, compMidX, arrowYTop, 2, 2, 0x900000));
		animationItems.addElement(new AnimLine(compMidX, arrowYTop, compMidX + arrowWidth, arrowYTop + arrowWidth, 2, 2, 0x900000));
		animationItems.addElement(new AnimLine(compMidX, arrowYTop, compMidX - arrowWidth, arrowYTop + arrowWidth, 2, 2, 0x900000));
		animationItems.addElement(new AnimLine(compMidX - nHalfWidth, compassRoseY + nHeight, compMidX - nHalfWidth, compassRoseY, 2, 2, 0x900000));
		animationItems.addElement(new AnimLine(compMidX - nHalfWidth, compassRoseY, compMidX + nHalfWidth, compassRoseY + nHeight, 2, 2, 0x900000));
		animationItems.addElement(new AnimLine(compMidX + nHalfWidth, compassRoseY + nHeight, compMidX + nHalfWidth, compassRoseY, 2, 2, 0x900000));
		}
		compassRose = null;

		// Set to -1 so the first advance in tick lands on 0.
		animItemIndex = -1;
	}

	private Bitmap createBgImage() {
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bgGraphics = new Canvas(img);
		bgGraphics.drawColor(bgColor);
		bgPaint = new Paint(pointTextPaint);
		bgPaint.setStrokeWidth(1.5f * dpScale);

		int innerLines = ThemeRadar.scaleCircleCount(scaleValue);

		bgPaint.setARGB(255, 220, 220, 255);
		int i;
		// The spacing is the scale distance divided by scaleCircleCount, so the scale lines fall
		// on grid lines. For index 0 the second copy of each centre line is skipped.
		for (i = 0; i < innerLines + 7; i++) {
			int r = (int)(scaleDistance * scale * i / innerLines);
			bgGraphics.drawRect(0, middleY() + r, width, middleY() + r + 1, bgPaint);
			if (i != 0)
				bgGraphics.drawRect(0, middleY() - r, width, middleY() - r + 1, bgPaint);
			bgGraphics.drawRect(middleX() - r, 0, middleX() - r + 1, height, bgPaint);
			if (i != 0)
				bgGraphics.drawRect(middleX() + r, 0, middleX() + r + 1, height, bgPaint);
		}

		for (i = 0; i < 70; i++) {
			bgPaint.setColor(0);
			bgPaint.setAlpha(random.nextInt(32) + 10);
			int x = getPointAreaLeft() + random.nextInt(getPointAreaWidth());
			int y = getPointAreaTop() + random.nextInt(getPointAreaHeight());
			// Each speck is a stroke of up to 3 pixels per axis, with an alpha from 10 to 41.
			int dx = random.nextInt(7) - 3;
			int dy = random.nextInt(7) - 3;
			bgGraphics.drawLine(x, y, x + dx, y + dy, bgPaint);
		}
		
		return img;
	}

	public void paint(Canvas g) {
		super.paint(g);
		if (pen != null && currentAnimItem != null) {
			// The pen image's bottom-left corner is placed at the pen position.
			pen.setBounds(penX, penY - pen.getIntrinsicHeight(), 
					penX + pen.getIntrinsicWidth(), penY);
			pen.draw(g);
		}
		Point.drawTextWithBorder(g, scaleString, scaleTextX, scaleTextY, bgPaint, 0xff000000, 0xfffffffe);
	}

	public void tick() {
		// The queue always holds the four scale lines, so it is never empty when it wraps.
		if (currentAnimItem == null || currentAnimItem.isDone()) {
			animItemIndex++;
			if (animItemIndex == animationItems.size())
				animItemIndex = 0;
			currentAnimItem = animationItems.elementAt(animItemIndex);
			currentAnimItem.start();
			penMoveAnim = 4;
		}
		// For up to four ticks the pen moves halfway to its target. Going from 0 toward 100 it
		// passes 50, 75, 87 and 93, and then drawing starts. The glide stops early once the pen is
		// within 3 pixels on both axes.
		if (penMoveAnim > 0) {
			penMoveAnim--;
			penX = (penX + currentAnimItem.getPenX()) / 2;
			penY = (penY + currentAnimItem.getPenY()) / 2;
			if (Math.abs(penX - currentAnimItem.getPenX()) < 3 &&
				Math.abs(penY - currentAnimItem.getPenY()) < 3) {
				penMoveAnim = 0;
			}
		} else {
			currentAnimItem.animate(bgGraphics, bgPaint);
			penX = currentAnimItem.getPenX();
			penY = currentAnimItem.getPenY();
		}
	}
}
