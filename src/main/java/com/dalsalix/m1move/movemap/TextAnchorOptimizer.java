/*
 * Chooses label anchors for a set of already positioned points by random search. Each round gives
 * every point a random anchor, scores the whole layout and remembers the lowest-scoring
 * assignment, which is applied to the points at the end. A score adds each label's off-screen
 * penalty to the overlap areas between labels and between labels and drawn icons. The static
 * rectangle helpers also serve Theme when it places the compass rose.
 */
package com.dalsalix.m1move.movemap;

import java.util.Random;
import java.util.Vector;

public class TextAnchorOptimizer {
	Vector<Point> points;
	
	public static int optimize(Vector<Point> points) {
		TextAnchorOptimizer tao = new TextAnchorOptimizer(points);
		return tao.optimize();
	}

	private TextAnchorOptimizer(Vector<Point> points) {
		this.points = points;
	}
	
	private int optimize() {
		int bestQuality = Integer.MAX_VALUE;
		
		// Rounds grow with the square of the point count: 6 points give 6*200*6/36 = 200 rounds
		// and 12 give 800. With no points there are no rounds, and Integer.MAX_VALUE is returned.
		final int ROUNDS = (points.size()*200*points.size())/36;

		int[] results = new int[points.size()];
		int[] anchors = new int[points.size()];
		
		Random rnd = new Random();
		
		for (int times = 0; times < ROUNDS; times++) {
			for (int i = 0; i < points.size(); i++) {
				int anchor = rnd.nextInt(Point.TEXT_ANCHOR_COUNT);
				anchors[i] = anchor;
				points.elementAt(i).setTextAnchor(anchor);
			}
			int quality = getQuality(points);
			if (quality < bestQuality) {
				bestQuality = quality;
				// Only a strictly lower score replaces the best, so the first of several equal
				// scores is kept.
				System.arraycopy(anchors, 0, results, 0, results.length);
			}
		}
		// The points still hold the last round's anchors, so the best ones are applied again.
		for (int i = 0; i < points.size(); i++)
			points.elementAt(i).setTextAnchor(results[i]); 
		
		return bestQuality;
	}
	
	/**
	 * Visits each unordered pair once; icon overlap counts only for points whose icon is drawn,
	 * and a point's icon is never compared with its own label.
	 */
	private int getQuality(Vector<Point> points) {
		
		int result = 0;
		
		for (int i = 0; i < points.size(); i++) {
			Point p1 = points.elementAt(i);
			result += p1.getIndependentQuality();
			
			for (int j = i+1; j < points.size(); j++) {
				Point p2 = points.elementAt(j);
				
				result += rectIntersectArea(p1.textX, p1.textY, p1.textWidth, p1.textHeight,
						 p2.textX, p2.textY, p2.textWidth, p2.textHeight);
				
				if (p1.drawPoint)
					result += rectIntersectArea(p1.imageX, p1.imageY, p1.imageWidth, p1.imageHeight, 
						 p2.textX, p2.textY, p2.textWidth, p2.textHeight);

				if (p2.drawPoint)
					result += rectIntersectArea(p1.textX, p1.textY, p1.textWidth, p1.textHeight,
							 p2.imageX, p2.imageY, p2.imageWidth, p2.imageHeight);
			}
		}
		return result;
		
	}

	/**
	 * Total overlap of one rectangle with every label box and every drawn icon.
	 */
	public static int commonAreaWith(int x, int y, int imageWidth,
			int imageHeight, Vector<Point> points) {
		
		int result = 0;
		for (Point p : points) {
			result += rectIntersectArea(x, y, imageWidth, imageHeight,
					 p.textX, p.textY, p.textWidth, p.textHeight);
			
			if (p.drawPoint)
				result += rectIntersectArea(x, y, imageWidth, imageHeight, 
					 p.imageX, p.imageY, p.imageWidth, p.imageHeight);
		}
		return result;
	}

	/**
	 * Overlap area of two rectangles given as x, y, width and height: (0,0,10,10) and (5,5,10,10)
	 * give 5*5 = 25, and rectangles that only touch at an edge give 0.
	 */
	public static int rectIntersectArea(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		
		int area;
		
		if (x2 > x1+w1 || x2+w2 < x1 || 
			y2 > y1+h1 || y2+h2 < y1) 
			area = 0;
		else {
			area = (Math.min(x1+w1, x2+w2)-Math.max(x1, x2)) 
			      *(Math.min(y1+h1, y2+h2)-Math.max(y1, y2));
			if (area <= 0) area = 0;
		}
		return area;
	}

	
}
