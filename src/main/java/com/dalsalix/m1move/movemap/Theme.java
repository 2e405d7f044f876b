/*
 * Builds and draws the move map. createTheme picks a subclass from a menu id, fills in the context
 * and size, and runs initialize. initialize loads the icon bitmaps, pushes the shared drawing
 * settings into Point's static fields and fits the farthest parsed distance to the screen. It then
 * gets positioned points from the shared MessageParser, lets TextAnchorOptimizer arrange their
 * labels, derives a round scale-bar distance and puts the compass rose in the least crowded
 * corner. Points are read only in initialize, so messages passed to handleMessage appear when the
 * next theme is created.
 */
package com.dalsalix.m1move.movemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalsalix.m1move.R;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;

import java.util.Vector;

class Theme 
{
	/**
	 * Rows match Point's pointIconIndex: row 0 holds two frames and row 1 holds one.
	 */
	Integer[][] pointIconFiles = POINT_ICON_FILES;	
	Integer compassRoseFileName = COMPASS_ROSE_FILE;
	
	static final Integer POINT_ICON_FILES[][] = 
			new Integer[][]{
				{R.drawable.middle_on, R.drawable.middle_off}, 
				{R.drawable.point_general} 
			};
	
	static final Integer COMPASS_ROSE_FILE = R.drawable.compass_rose;	
								
	/**
	 * Static, so parsed messages outlive any single theme instance.
	 */
	static MessageParser messageParser = new MessageParser();

	static final float POINT_FONT_DP = 14;
	protected int bgColor = 0xFFFFFFFF;
	protected int pointFontColor = 0xFF000000;
	protected int pointFontBorderColor = 0xFFFFFFFF;
	
	protected Paint pointTextPaint = new Paint();
	
	protected int sleepTime = 1000;
	/**
	 * Takes sleepTime's value during field initialization; setting sleepTime later does not change
	 * it.
	 */
	protected int iconFrameTime = sleepTime;
	protected boolean showDistanceText = true;

	protected Bitmap bgImage = null;
	
	protected double scale;
	
	Vector<Point> points;
	
	int height, width;

	Bitmap[][] pointIcons;

	Bitmap compassRose = null;
	int compassRoseX, compassRoseY;
	
	float dpScale;

	/**
	 * Timing and score of the last label optimization, as text.
	 */
	String testing = "";
	
	protected double scaleValue;
	protected double scaleDistance;
	protected String scaleString;

	protected Context context;

	
	public static Theme createTheme(Context context, int themeId, int width, int height) {
		Theme res;
		
		switch (themeId) {
		
		case R.id.move_map_theme2:
			res = new ThemeNight();
			break;
		case R.id.move_map_theme3:
			res = new ThemeLove();	
			break;
		case R.id.move_map_theme4:
			res = new ThemeRadar();
			break;
		case R.id.move_map_theme5:
			res = new ThemePaper();
			break;
		default:
			res = new ThemeGeneral();
		}

		// Context and size must be set before initialize, which reads both.
		res.context = context;
		res.width = width;
		res.height = height;
		res.initialize();
		
		return res;
	}

	protected void initialize() {
		dpScale = context.getResources().getDisplayMetrics().density;
		
		pointTextPaint.setTextSize(POINT_FONT_DP * dpScale + 0.5f);
		pointTextPaint.setColor(pointFontColor);
		pointTextPaint.setAntiAlias(true);

		pointIcons = new Bitmap[pointIconFiles.length][];

		for (int i = 0; i < pointIconFiles.length; i++) {
			pointIcons[i] = new Bitmap[pointIconFiles[i].length];
			for (int j = 0; j < pointIconFiles[i].length; j++) {
				pointIcons[i][j] = BitmapFactory.decodeResource(context.getResources(), pointIconFiles[i][j]);						
			}			
		}
		
		if (compassRoseFileName != null) 
			compassRose = BitmapFactory.decodeResource(context.getResources(), compassRoseFileName);
		
		// Point reads these statics in setCoords, setTextAnchor and paint, so they must be set
		// before the points are fetched and positioned below.
		Point.setPointIcons(pointIcons);
		Point.setTextPaint(pointTextPaint);
		Point.setFontColor(pointFontColor);
		Point.setFontBorderColor(pointFontBorderColor);
		Point.setFrameTime(iconFrameTime);
		Point.setShowDistanceText(showDistanceText);
		Point.setScreenLimits(getPointAreaLeft(), getPointAreaTop(), getPointAreaWidth(), getPointAreaHeight());
		
		double dist = messageParser.getMaxAbsDist();
		
		
		// the farthest point must fit within the smaller dimension
		scale = Math.min(getPointAreaWidth()/dist, getPointAreaHeight()/dist);
		
		// distance is a radius from the middle; leave 0.9 space from screen edges
		scale*= 0.5*0.9;
		
		// With width 400, height 600 and dist 10, scale is min(40, 60)*0.45 = 18, so the farthest
		// point lands 180 px from the centre. A dist of zero makes both divisions infinite, and
		// scale falls back to 1.
		if (Double.isInfinite(scale)) scale = 1;
		
		points = messageParser.getPoints(scale, getPointAreaLeft()+getPointAreaWidth()/2, getPointAreaTop()+getPointAreaHeight()/2);
		
		long time = System.currentTimeMillis();
		int optimizedQuality = TextAnchorOptimizer.optimize(points);
		time = System.currentTimeMillis()-time;
		testing = time+" ms => " + optimizedQuality;
		
		// scale value: leading digit of 90% of the max distance, times its power of ten
		
		double maxScaleDistance = dist*0.9;
		double log10 = Math.log(maxScaleDistance)/Math.log(10);
		int exponent10 = dist > 0 ? (int)log10 : 0; // log10 of 0 is -Infinity
		if (log10 < 0.0) exponent10--; // truncation goes toward zero, so round negative exponents down
		double power10 = 1.0;
		for (int i = 0; i < exponent10; i++) power10*=10;
		for (int i = exponent10; i < 0; i++) power10 /=10;
		// Keeps only the leading digit. Dist 10 gives 9, exponent 0 and scaleValue 9, shown as "9
		// km". Dist 0.5 gives 0.45, exponent -1, scaleValue 4 and 0.4, shown as "400 m".
		scaleValue = (int)(maxScaleDistance/power10); 
		scaleDistance = scaleValue*power10; 
		// A limit of 1 means any value of 1 or more shows no decimals.
		scaleString = getDistanceText(scaleDistance, 1, messageParser.isMetric());
		
		if (compassRose != null) {
			// Offset from the middle to a corner position that keeps the rose 2 pixels inside the
			// area.
			int cdx = getPointAreaWidth()/2 - compassRose.getWidth()/2 - 2;
			int cdy = getPointAreaHeight()/2 - compassRose.getHeight()/2 - 2;
	
			int bestArea = Integer.MAX_VALUE;
			
			// Tries bottom-left, bottom-right, top-left, then top-right; the strict comparison
			// keeps the earliest corner when overlaps are equal.
			for (int yd = 1; yd >= -1; yd-=2) 
				for (int xd = -1; xd <= 1; xd+=2) {
					int x = middleX() + cdx*xd - compassRose.getWidth()/2;
					int y = middleY() + cdy*yd - compassRose.getHeight()/2;
					int area = TextAnchorOptimizer.commonAreaWith(x, y, compassRose.getWidth(), compassRose.getHeight(), points);
					if (area < bestArea) {
						compassRoseX = x;
						compassRoseY = y;
						bestArea = area;						
					}
				}
			
			// Hide the compass rose if half of it will be covered
			if (bestArea > (compassRose.getWidth()*compassRose.getHeight())/2) {
				compassRose = null;
			}
		}
	}
	
	public int getSleepTime() {
		return sleepTime;
	}
		
	/**
	 * middleX, middleY, the scale and Point's screen limits are all derived from these four
	 * getters.
	 */
	public int getPointAreaLeft() {
		return 0;
	}
	
	public int getPointAreaWidth() {
		return width;
	}

	public int getPointAreaTop() {
	
		return 0;
	}
	
	public int getPointAreaHeight() {
		return height-getPointAreaTop();
	}
	
	public int middleX() {
		return getPointAreaLeft()+getPointAreaWidth()/2;
	}
	
	public int middleY() {
		return getPointAreaTop()+getPointAreaHeight()/2;
	}
	
	public static void handleMessage(DalsalixSmsMessage sms) {
		messageParser.parseMessage(sms);
	}
	
	public void paintBg(Canvas g) {
		if (bgImage == null) {
			g.drawColor(bgColor);
		} else {
			g.drawBitmap(bgImage, 0, 0, null);
		}
		
	}
	
	/**
	 * Background first, then the rose, then the points, so labels and icons sit on top.
	 */
	public void paint(Canvas g) {
		
		paintBg(g);
		
		if (compassRose != null) {
			g.drawBitmap(compassRose, compassRoseX, compassRoseY, null);
		}
		
		for (Point p : points) {
			p.paint(g);
		}
	}
	
	public void tick() {
		
	}
	
	/**
	 * Values below 1 switch to m (x1000) or yd (x1760), truncated. Two decimals, rounded to
	 * hundredths, appear only below noDecimalsLimit. For example, 1.999 metric with limit 100 gives
	 * "2.00 km", and 0.75 non-metric gives "1320 yd".
	 */
	public static String getDistanceText(double kmOrMiles, double noDecimalsLimit, boolean metric) {

		StringBuffer buf = new StringBuffer();
		
		if (kmOrMiles < 1.0) {
			if (metric) {
				buf.append((int)(kmOrMiles*1000)).append(" m");
			} else {
				buf.append((int)(kmOrMiles*1760)).append(" yd");
			}
		} else {
			long hundredths = Math.round(kmOrMiles*100);
			// Above the limit the value is truncated, so 150.7 with limit 100 reads "150 km".
			// Below it, both the whole part and the decimals come from the rounded hundredths, so
			// 12.346 becomes 1235 and reads "12.35".
			buf.append(kmOrMiles < noDecimalsLimit ? hundredths/100 : (int)kmOrMiles);
			if (kmOrMiles < noDecimalsLimit) {
				buf.append('.');
				buf.append(hundredths/10%10);
				buf.append(hundredths%10);
			}
			if (metric) {
				buf.append(" km");
			} else {
				buf.append(" mi");
			}
		} 
		
		return buf.toString();
	}
	
}
