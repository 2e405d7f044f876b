/*
 * Paints the general theme's background once, into a bitmap, after the base setup. For every point
 * it draws a translucent filled disc and a ring around the map centre, with a radius equal to that
 * point's scaled distance. Areas inside several discs come out darker, and each distance shows as
 * a circle.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class ThemeGeneral extends Theme {

	@Override
	public void initialize() {
		// Must run first, since it sets points and scale, which the circles need.
		super.initialize();
		bgImage = createBgImage();
	}

	private Bitmap createBgImage() {
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas g = new Canvas(img);
		g.drawColor(bgColor);
		
		// Antialias the circles
		Paint paint = new Paint();
		paint.setAntiAlias(true);		
		
		for (int i = points.size()-1; i>=0; i--) {
			Point p = points.elementAt(i);
			int radius = (int)(p.getDistance()*scale);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0x15000000);
			g.drawCircle(middleX(), middleY(), radius, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0x22000000);
			g.drawCircle(middleX(), middleY(), radius, paint);
		}
		
		
		return img;
	}


}
