/*
 * Static plane-geometry and text-sizing helpers: distances, a point a given length along a
 * segment, intersections of two lines and of a line with a circle, and the largest text size that
 * fits a box. The PointF overloads only unpack coordinates into the float versions.
 */
package tdg.ru.canbus.lancia.common;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;

public class Geometry {
	/**
	 * Negated arcsine of dy/dx in degrees: dx 2 and dy 1 give asin(0.5) = 30, returned as -30.
	 */
	public static float slopeAngle(float dx, float dy) {
		return -1.0f * (float)(Math.asin(ratio(dx, dy)) * 180 / Math.PI);
	}
	
	public static float ratio(float dx, float dy) {
		return dy / dx;
	}
	
	public static float distance(float x1, float y1, float x2, float y2) {
		if (x2 == x1 && y2 == y1) return 0;
		return (float)Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}
	
	public static float distance(PointF p, float x, float y) {
		return distance(p.x, p.y, x, y);		
	}
	
	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}
	
	public static PointF pointAlongSegment(PointF p1, PointF p2, float distance, boolean bounds) {
		float d = distance(p1, p2);
		
		// At or past either end, with bounds set it returns the passed-in p1 or p2 object itself;
		// with bounds unset it throws.
		if (distance == 0 || (bounds && distance < 0)) return p1;
		if (distance < 0) throw new IllegalArgumentException("A point outside the interval");
		if (distance == d || (bounds && distance > d)) return p2;
		if (distance > d) throw new IllegalArgumentException("A point outside the interval");
		
		// The ratio of remaining to travelled length weights the average: p1 (0,0), p2 (10,0) and
		// distance 4 give ratio 1.5 and x = 10 / 2.5 = 4.
		float ratio = ((d - distance) / distance);
		
		PointF point = new PointF();		
		point.x = (p2.x + ratio * p1.x) / (1 + ratio);
		point.y = (p2.y + ratio * p1.y) / (1 + ratio);
		
		return point;
	}
	
	public static PointF lineIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		if (x1 == x2 && y1 == y2) return new PointF();
		
		float dx = x2 - x1;
		
		if (dx == 0) throw new IllegalArgumentException("Points lay on same vertical line.");
		
		// Slope and intercept of y = a*x + b. Lines (0,0)-(2,2) and (0,2)-(2,0) give 1,0 and -1,2,
		// and meet at x = 2/2 = 1, y = 1.
		float a1 = -(y1 - y2) / dx;
		float b1 = -(x1 * y2 - x2 * y1) / dx;
		
		if (x3 == x4 && y3 == y4) throw new IllegalArgumentException("Points are equal. There are endless number of lines through one point.");
		
		dx = x4 - x3;
		
		if (dx == 0) throw new IllegalArgumentException("Points lay on same vertical line.");
		
		float a2 = -(y3 - y4) / dx;
		float b2 = -(x3 * y4 - x4 * y3) / dx;
		
		if (a1 == a2) throw new IllegalArgumentException("Lines are parallel and do not intersect.");
		
		dx = b2 - b1;
		
		float x = dx / (a1 - a2);
		float y = a1 * x + b1;
		
		return new PointF(x, y);
	}
	
	public static PointF lineIntersection(PointF p1, PointF p2, PointF p3, PointF p4) {
		return lineIntersection(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
	}
	
	public static PointF[] circleLineIntersections(float x1, float y1, float x2, float y2, float xCenter, float yCenter, float radius) {
		double c, bx, by, t, dy, dx;
		
		// The circle is written as x^2 + y^2 + bx*x + by*y + c = 0. Substituting y = (x*dy + t)/dx
		// and multiplying by dx^2 gives the quadratic s1*x^2 + s2*x + c.
		c = Math.pow(xCenter, 2) + Math.pow(yCenter, 2) - Math.pow(radius, 2);
		bx = -2.0 * xCenter;
		by = -2.0 * yCenter;
		t = x1 * y2 - x2 * y1;
		dy = y1 - y2;
		dx = x1 - x2;
		
		if (Math.abs(dx) <= 0.001) dx = 0.001f; // non zero division
		
		double s1, s2;
		
		s1 = Math.pow(dx, 2) + Math.pow(dy, 2);
		s2 = bx * Math.pow(dx, 2) + 2 * t * dy + dx * by * dy;
		c  = c * Math.pow(dx, 2) + Math.pow(t, 2) + by * dx * t;
		
		// s2 ^ 2 - 4 * s1 * c
		double d = Math.pow(s2, 2) - 4 * s1 * c;
		
		// null, not an empty array, means no intersection; a discriminant under 0.001 counts as
		// tangent and yields one point.
		if (d < 0) return null; // no intersections
		if (d < 0.001) {
			// one intersection
			float x = (float)(-s2 / (2 * s1));
			return new PointF[] {
					new PointF(x, (float)((x * dy + t) / dx))
			};
		}
		
		// two intersections
		float x1_, x2_;
		
		// Unit circle at the origin and line (-2,0)-(2,0) give s1 16, s2 0, c -16 and discriminant
		// 1024, so x = ±1 and y = 0.
		x1_ = (float)((-s2 + Math.sqrt(d)) / (2 * s1));
		x2_ = (float)((-s2 - Math.sqrt(d)) / (2 * s1));
		
		return new PointF[] {
				new PointF(x1_, (float)((x1_ * dy + t) / dx)),
				new PointF(x2_, (float)((x2_ * dy + t) / dx))
		};
	}
	
	public static PointF[] circleLineIntersections(float x1, float y1, float x2, float y2, PointF circleCenter, float radius) {
		return circleLineIntersections(x1, y1, x2, y2, circleCenter.x, circleCenter.y, radius);
	}
	
	public static PointF[] circleLineIntersections(float x1, float y1, PointF p2, PointF circleCenter, float radius) {
		return circleLineIntersections(x1, y1, p2.x, p2.y, circleCenter.x, circleCenter.y, radius);
	}
	
	/**
	 * Empty text gets 10. Otherwise the size grows by 5 from the paint default until width or
	 * height reaches its limit or the size passes 400. It then shrinks by 1 until both fit or it
	 * drops below 4, steps down once more, and is clamped to 4..400. Negative limits count by
	 * magnitude.
	 */
	public static int fitTextSize(CharSequence text, Typeface typeface, double maxWidth, double maxHeight) {
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		
		if (TextUtils.isEmpty(text)) return 10;
		
		float width;
		float height;
		
		do {
			paint.setTextSize(paint.getTextSize() + 5);
			height = Math.abs(paint.descent() - paint.ascent());
			width = paint.measureText(text, 0, text.length());
		} while (!(paint.getTextSize() > 400) && width < Math.abs(maxWidth) && height < Math.abs(maxHeight));
		
		do {
			paint.setTextSize(paint.getTextSize() - 1);
			height = Math.abs(paint.descent() - paint.ascent());
			width = paint.measureText(text, 0, text.length());
		} while (!(paint.getTextSize() < 4) && (width > Math.abs(maxWidth) || height > Math.abs(maxHeight)));
		
		paint.setTextSize(paint.getTextSize() - 1);
		
		return (int)Math.max(Math.min(paint.getTextSize(), 400), 4);
	}
}
