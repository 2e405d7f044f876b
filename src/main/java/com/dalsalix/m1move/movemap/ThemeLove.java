/*
 * Pulses the first point's icon between two frames, and each time it turns to the second frame it
 * launches a heart outline from the screen centre that grows and fades. Three hearts are reused in
 * a ring, each with a start time and a colour. paintBg moves the ring on and draws every slot over
 * a background bitmap that initialize builds once.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.dalsalix.m1move.R;

import java.util.Random;

class ThemeLove extends Theme {
	
	static final int MAX_HEARTS = 3;
	/**
	 * This is static and set at class load, so all instances share the same frame phase.
	 */
	static final long startTime = System.currentTimeMillis();
	static final Integer[][] POINT_ICON_FILES = {
		{R.drawable.middle_love_1, R.drawable.middle_love_2},
		{R.drawable.point_love}
	};
	static final int HEART_POINTS = 20;
	static final Random random = new Random();
	
	/**
	 * This is the right half of a heart, in units where 512 is one heart size. Points 0 to 18
	 * follow a 225-degree arc that starts at angle pi, so point 0 is (0, 0). Point 19 is the tip
	 * at (0, 1024).
	 */
	static int[] HEART_X_512 = new int[HEART_POINTS];
	static int[] HEART_Y_512 = new int[HEART_POINTS];

	static {
		for (int i = 0; i < HEART_POINTS-1; i++) {
			HEART_X_512[i] = (int)(512 * Math.cos(Math.PI + i * Math.PI * 1.25 / (HEART_POINTS-2))) + 512;
			HEART_Y_512[i] = (int)(512 * Math.sin(Math.PI + i * Math.PI * 1.25 / (HEART_POINTS-2)));
		}
		HEART_X_512[HEART_POINTS-1] = 0;
		HEART_Y_512[HEART_POINTS-1] = 1024;
	}
	
	/**
	 * A start time of zero marks an unused slot, and heartFade and heartSize turn it into full
	 * transparency and size zero.
	 */
	private long[] heartStart = new long[MAX_HEARTS];
	private int[] heartColor = new int[MAX_HEARTS];
	private int currentHeart = 0;
	Paint heartPaint;

	protected ThemeLove() {
		bgColor = 0xfffeb0d8;
		pointFontColor = 0xffa00000;
		pointIconFiles = POINT_ICON_FILES;
		compassRoseFileName = R.drawable.compass_rose_love;
		sleepTime = 100;
	}
	
    public void initialize() {
        super.initialize();
        bgImage = createBgImage();
        heartPaint = new Paint(pointTextPaint);
        heartPaint.setStrokeWidth(2 * dpScale);
    }

	private Bitmap createBgImage() {
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(img);
		g.drawColor(bgColor);
		
		try {
			Drawable loveBg = context.getResources().getDrawable(R.drawable.love_bg);
			loveBg.setBounds((width - loveBg.getIntrinsicWidth()) / 2, 
					(height - loveBg.getIntrinsicHeight()) / 2, 
					(width + loveBg.getIntrinsicWidth()) / 2, 
					(height + loveBg.getIntrinsicHeight()) / 2);
			loveBg.draw(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}
	
	
	public void paintBg(Canvas g) {
		super.paintBg(g);
		
		Point p = points.elementAt(0);
		int nowFrame = (int)((System.currentTimeMillis() - startTime) / iconFrameTime) % 2;
		int prevFrame = p.getFrameOverride();
		p.setFrameOverride(nowFrame);
		// Only the change from frame 0 to frame 1 starts a heart. The slot index wraps from 2 to
		// 0, which overwrites the oldest heart.
		if (nowFrame == 1 && prevFrame == 0) {
			// Time for new heart
			currentHeart++;
			if (currentHeart == MAX_HEARTS)
				currentHeart = 0;
			heartStart[currentHeart] = System.currentTimeMillis();
			if (random.nextInt(2) == 0) {
				// These colours have no alpha byte. The setAlpha call in the loop supplies it.
				heartColor[currentHeart] = 0xffffff;
			} else {
				heartColor[currentHeart] = 0xff3030;
			}
		}
		
		for (int i = 0; i < MAX_HEARTS; i++) {
			heartPaint.setColor(heartColor[i]);
			heartPaint.setAlpha(255 - heartFade(heartStart[i]));
			drawHeart(g, heartSize(heartStart[i]), heartPaint);
		}
	}
	
	private void drawHeart(Canvas g, int size, Paint paint) {
		int cx = middleX();
		// The outline spans from one size above cy to two sizes below it. Each segment is also
		// drawn mirrored about cx to form the left half.
		int cy = middleY() - size*3/5;
		for (int i = 0; i < HEART_POINTS-1; i++) {
			g.drawLine(HEART_X_512[i] * size / 512 + cx, HEART_Y_512[i] * size / 512 + cy,
					HEART_X_512[i+1] * size / 512 + cx, HEART_Y_512[i+1] * size / 512 + cy, paint);
			g.drawLine(cx - HEART_X_512[i] * size / 512, HEART_Y_512[i] * size / 512 + cy,
					cx - HEART_X_512[i+1] * size / 512, HEART_Y_512[i+1] * size / 512 + cy, paint);
		}
	}

	private int heartFade(long startTime) {
		// After two icon frame times the fade is 128, which leaves an alpha of 127. The fade caps
		// at 255.
		return startTime != 0 ? Math.min((int)((System.currentTimeMillis() - startTime) * 64 / iconFrameTime), 255) : 255;
	}

	private int heartSize(long startTime) {
		// With a sleepTime of 100, the size is 28 after one second.
		return startTime == 0 ? 0 : (int)(8 + (System.currentTimeMillis() - startTime) * 2 / sleepTime);
	}
}
