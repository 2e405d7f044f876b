/*
 * Places one labelled map point on screen and draws it. The constructor turns a bearing in degrees
 * and a distance into offsets. setCoords scales those offsets to pixels around a centre and
 * measures the label both as one row and as two rows. setTextAnchor then puts the label box on one
 * side of the icon and picks one or two rows to fit the room on that side. paint draws the label
 * with an optional outline and the current icon frame. Drawing settings shared by all points live
 * in static fields, which must be set before setCoords runs, as Theme.initialize does.
 */
package com.dalsalix.m1move.movemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Point {

	private String label;
	public int textWidth;
	public int textHeight;
	/**
	 * Which side of the icon the label sits on, one of the TEXT_ANCHOR_ constants; its numeric
	 * value is also the base score in getIndependentQuality, so smaller values win ties.
	 */
	int textAnchor;
	public int textX;
	public int textY;
	/**
	 * Width in pixels of the wider of the two split rows, measured in setCoords and used when the
	 * label does not fit on one row.
	 */
	int textWidthTwoRows;
	int textWidthOneRow;
	/**
	 * Horizontal room on the chosen side, set by setTextAreaWidth and compared against
	 * textWidthOneRow.
	 */
	int textAreaWidth;
	
	/**
	 * Top-left corner of the icon box; it equals the point itself when the icon row has no frames,
	 * because the size is then zero.
	 */
	public int imageX;
	public int imageY;
	public int imageWidth;
	public int imageHeight;
	
	static final int TEXT_ANCHOR_ABOVE=1;
	static final int TEXT_ANCHOR_BELOW=0;
	static final int TEXT_ANCHOR_LEFT=3;
	static final int TEXT_ANCHOR_RIGHT=2;
	static final int TEXT_ANCHOR_COUNT=4;
	
	// screen position of the point
	int x, y;
	
	static final int ICON_MIDDLE=0; 
	static final int ICON_OTHER=1;
	
	/**
	 * Bearing in degrees; with screen y growing downward, 0 puts the point straight below the
	 * centre and 90 straight to its left.
	 */
	int direction;
	double distance;
	double rawX;
	double rawY;
	private String plainLabel;
	
	/**
	 * Indexed first by pointIconIndex, then by animation frame; a row with no bitmaps gives no
	 * icon and a zero-sized image box.
	 */
	static Bitmap[][] pointIcons;
	static Paint.FontMetricsInt tpFontMetrics;
	static Paint textPaint;
	static int fontColor;
	/**
	 * -1 turns the outline off in drawTextWithBorder.
	 */
	static int fontBorderColor = -1;
	static int frameTime;
	static boolean showDistanceText;
	static int screenLeft, screenTop, screenWidth, screenHeight; 

	private String[] labelRows = new String[2];
	
	/**
	 * -1 lets paint animate by time; any other value pins that frame index.
	 */
	int frameOverride = -1;
	int fontColorOverride = -1;
	boolean metric;
	boolean drawPoint;
	int pointIconIndex;
	
	/**
	 * Shared epoch for icon animation, so points whose icon rows have equal frame counts stay in
	 * step.
	 */
	final static long startTime = System.currentTimeMillis();
	
	public Point(String label, double distance, boolean metric, int direction, boolean drawPoint, int pointIconIndex) {
		this.plainLabel = label;
		this.distance = distance;
		this.metric = metric;
		this.direction = direction;
		// Offset in distance units before scaling: direction 90 with distance 2 gives rawX -2 and
		// rawY about 0.
		this.rawX = -Math.sin(direction*Math.PI/180)*distance;
		this.rawY =  Math.cos(direction*Math.PI/180)*distance;
		this.drawPoint = drawPoint;
		this.pointIconIndex = pointIconIndex;
	}
	
	public void setFrameOverride(int frameOverride) {
		this.frameOverride = frameOverride;
	}

	public void setFontColorOverride(int fontColorOverride) {
		this.fontColorOverride = fontColorOverride;
	}

	public int getFrameOverride() {
		return frameOverride;
	}
	
	public int getTextAnchor() {
		return textAnchor;
	}

	public int getDirection() {
		return direction;
	}

	public double getDistance() {
		return distance;
	}

	public double getRawX() {
		return rawX;
	}

	public double getRawY() {
		return rawY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getPlainLabel() {
		return plainLabel;
	}

	public static void setTextPaint(Paint tp) {
		textPaint = tp;
		// Cached here because setTextAreaWidth reads the line height from it on every anchor
		// change.
		tpFontMetrics = tp.getFontMetricsInt();
		
	}
	
	public static void setFontColor(int fontColor) {
		Point.fontColor = fontColor;
	}

	public static void setFontBorderColor(int fontBorderColor) {
		Point.fontBorderColor = fontBorderColor;
	}

	
	public static void setFrameTime(int frameTime) {
		Point.frameTime = frameTime;
	}
	

	public static void setPointIcons(Bitmap[][] pointIcons) {
		Point.pointIcons = pointIcons;
	}
	
	public static void setShowDistanceText(boolean showDistanceText) {
		Point.showDistanceText = showDistanceText;
	}

	public static void setScreenLimits(int left, int top, int width, int height) {
		Point.screenLeft = left;
		Point.screenTop = top;
		Point.screenWidth = width;
		Point.screenHeight = height;
	}

	
	public static void drawTextWithBorder(Canvas g, String s, int x, int y, Paint textPaint, int fontColor, int fontBorderColor) {
		// x, y mean left, top of text rectangle, so java Canvas.drawText needs them as text base
		y = (int)(y - textPaint.ascent());

		// Four copies shifted one pixel left, right, down and up form the outline, and the fill
		// drawn last covers their middle; the shared paint keeps the fill color afterwards.
		if (fontBorderColor != -1) {
			textPaint.setColor(fontBorderColor);
			g.drawText(s, x+1, y,   textPaint);
			g.drawText(s, x-1, y,   textPaint);
			g.drawText(s, x,   y+1, textPaint);
			g.drawText(s, x,   y-1, textPaint);
		} 		 
		textPaint.setColor(fontColor); 
  
		g.drawText(s, x, y, textPaint);
		
		 
	}	
	
	public void setCoords(double scale, int cx, int cy) {
		// Raw offset times scale, truncated toward zero and added to the centre: rawX -2.5, scale
		// 18 and cx 200 give x 155.
		x = (int)(rawX * scale) + cx;
		y = (int)(rawY * scale) + cy;

		
		imageX = x;
		imageY = y;
		imageWidth = 0;
		imageHeight = 0;
		
		// The size is taken from the first frame only, and the icon is centred on the point.
		if (pointIcons[pointIconIndex].length > 0) {
		
			imageWidth = pointIcons[pointIconIndex][0].getWidth();
			imageHeight = pointIcons[pointIconIndex][0].getHeight();
			imageX -= imageWidth/2;
			imageY -= imageHeight/2;
		}
		
		label = plainLabel;
		
		// Points at distance 0 get no suffix; distance 2.5 with metric on turns "Home" into "Home
		// (2.50 km)".
		if (showDistanceText && distance != 0)
			label += " ("+Theme.getDistanceText(distance, 100, metric)+")";
		
		// Splits the label before the single-space padding below is added, so the rows carry their
		// own padding.
		splitText();
		
		if (label.length() > 0)
			label = " "+label+" ";
		
		// Both widths are measured once per coordinate change, so setTextAnchor can switch between
		// one and two rows without measuring again.
		textWidthOneRow = (int)textPaint.measureText(label);
		textWidthTwoRows = (int)Math.max(textPaint.measureText(labelRows[0]), textPaint.measureText(labelRows[1]));				
	}
	
	/**
	 * Breaks the label at the space nearest its middle, taking the space before the middle on a
	 * tie, or at the middle itself when there is no space. For "New York City" (length 13, middle
	 * 6) the spaces are at 3 and 8; 8 is closer, giving " New York " and " City ".
	 */
	private void splitText() {
		int middle = label.length()/2;
		int prev = label.lastIndexOf(' ', middle-1);
		int next = label.indexOf(' ', middle); 
		
		if (prev == -1 && next == -1) {
			labelRows[0] = " "+label.substring(0, middle)+" ";
			labelRows[1] = " "+label.substring(middle)+" ";
		} else {
			if (next != -1 && middle-prev > next-middle) {
				labelRows[0] = " "+label.substring(0, next)+" ";
				labelRows[1] = label.substring(next)+" ";			
			} else {
				labelRows[0] = " "+label.substring(0, prev)+" ";
				labelRows[1] = label.substring(prev)+" ";
			}
		}		
	}
	

	/**
	 * Needs setCoords and setScreenLimits first, since it reads x, the image box and screenWidth.
	 * The text box size depends on the anchor, because the room on that side decides between one
	 * and two rows.
	 */
	public void setTextAnchor(int anchor) {
		
		textAnchor = anchor;
		
		switch (anchor) {
			case TEXT_ANCHOR_BELOW:
				// Above or below the icon, the label may span the full width less one pixel each
				// side; it is centred on x, then clamped inside that margin.
				setTextAreaWidth(screenWidth-2);
				textX = Math.max(1, x-textWidth/2);
				textX = Math.min(textX, screenWidth-textWidth-1);
				textY = imageY-textHeight;
				break;
			case TEXT_ANCHOR_ABOVE:
				setTextAreaWidth(screenWidth-2);
				textX = Math.max(1, x-textWidth/2);
				textX = Math.min(textX, screenWidth-textWidth-1);
				textY = imageY+imageHeight;
				break;
			case TEXT_ANCHOR_RIGHT:
				// Room on the right runs from the icon's right edge to the screen edge, less 2
				// pixels; the box is centred vertically on the icon.
				setTextAreaWidth(screenWidth-imageX-imageWidth-2);
				textX = imageX+imageWidth+1;
				textY = imageY+(imageHeight-textHeight)/2;
				break;
			case TEXT_ANCHOR_LEFT:
				// Room on the left is everything before the icon, and the box's right edge sits
				// one pixel before the icon.
				setTextAreaWidth(imageX-2);
				textX = imageX-1-textWidth;
				textY = imageY+(imageHeight-textHeight)/2;
				break;
			default:
				throw new IllegalArgumentException("textAnchor:" + anchor);
		}
	}

	private void setTextAreaWidth(int areaWidth) {
		
		textAreaWidth = areaWidth;
		
		// Line height from font top to bottom, doubled below when two rows are needed.
		textHeight = tpFontMetrics.bottom-tpFontMetrics.top;
		
		if (fitsOnOneRow()) {
			textWidth = textWidthOneRow;
		} else {
			textWidth = textWidthTwoRows;
			textHeight *= 2;
		}
	}
	
	private boolean fitsOnOneRow() {
		return textAreaWidth >= textWidthOneRow;
	}
		
	/**
	 * Uses the box from the last setTextAnchor; the second row starts half the doubled height
	 * lower, which is one line down.
	 */
	public void paint(Canvas g) {
		
		int color = fontColor;
		if (fontColorOverride != -1)
			color = fontColorOverride;
		
		if (fitsOnOneRow()) {
			drawTextWithBorder(g, label, textX, textY, textPaint, color, fontBorderColor);			
		} else {
			drawTextWithBorder(g, labelRows[0], textX, textY, textPaint, color, fontBorderColor);
			drawTextWithBorder(g, labelRows[1], textX, textY+textHeight/2, textPaint, color, fontBorderColor);
		}
		
		int frames = pointIcons[pointIconIndex].length;

		if (drawPoint && frames > 0) {
			// The frame advances every frameTime ms after startTime: with frameTime 1000 and 2
			// frames, 2500 ms elapsed gives 2 % 2 = 0. A zero frameTime would throw
			// ArithmeticException.
			int frameIndex = (int)(((System.currentTimeMillis()-startTime)/(frameTime)) % frames);
			if (frameOverride != -1)
				frameIndex = frameOverride;
						
			g.drawBitmap(pointIcons[pointIconIndex][frameIndex], imageX, imageY, null);
		}

	}

	/**
	 * Scores the label's own placement, lower being better. The score is the anchor value plus,
	 * for each screen edge the box crosses, the overflow in pixels times the box's other
	 * dimension; a box 20 high that sticks 10 pixels past the right edge adds 200.
	 */
	public int getIndependentQuality() {
		
		int result = textAnchor;
		
		// off-screen
		
		int off = textX+textWidth-screenLeft-screenWidth;
		if (off>0) result+=textHeight*off;
		
		off = screenLeft-textX;
		if (off>0) result+=textHeight*off;

		off = textY+textHeight-screenTop-screenHeight;
		if (off>0) result+=textWidth*off;
		
		off = screenTop-textY;
		if (off>0) result+=textWidth*off;
		
		return result;
	}

	@Override
	public String toString() {
		return label+"(p:"+drawPoint+"/"+pointIconIndex+")"; 
	}	
	
}
