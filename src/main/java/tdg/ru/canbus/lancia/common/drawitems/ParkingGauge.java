/*
 * Draws a parking-sensor gauge: an outline made of straight edges and four circle arcs around a
 * shared center, plus up to three filled bands whose position and color show a level.
 * onBoundsChanged derives the center, three radii and the corner points from the item's bounds,
 * and drawContent reads them to trace the outline and then each band through drawLevelArc. Each
 * band has a level and a maximum set by the init and set methods. A band is drawn only while its
 * level is at least 0 and below its maximum. The geometry must be computed at a non-zero size
 * before the first draw, because center is only assigned there.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.Geometry;

public class ParkingGauge extends DrawItem {

    public Path path = new Path();

    /**
     * Static and shared by every gauge; the gauge is turned only when an instance's rotation
     * equals this value.
     */
    public static int rotationMode = 102;
    public int rotation = 0;
    private PointF center;
    private float outerRadius, middleRadius, innerRadius;
    public RectF middleRect = new RectF();
    public RectF innerRect = new RectF();
    public RectF scratchRect = new RectF();
    public RectF outerRect = new RectF();
    /**
     * Maxima start at 1 and the init methods keep them at least 1, so they are never zero here.
     */
    private int maxLevelThird, maxLevelFirst, maxLevelSecond;
    {
        maxLevelThird = maxLevelFirst = maxLevelSecond = 1;
    }
    /**
     * -1 means the level has not been initialized. An init method replaces -1 with the maximum it
     * receives, which hides the band until a smaller level is set. For example, initLevelFirst(5)
     * sets levelFirst to 5, and the band first shows after setLevelFirst(4).
     */
    private int levelFirst = -1, levelThird = -1, levelSecond = -1;
    /**
     * Reused point objects: onBoundsChanged fills them in place and drawContent only reads them.
     */
    private PointF startPoint = new PointF(), edgePoint = new PointF(),
            cornerStart = new PointF(), cornerEnd = new PointF(),
            upperStart = new PointF(), upperEnd = new PointF(),
            lowerStart = new PointF(), lowerEnd = new PointF(),
            lowerCorner = new PointF(), edgeEnd = new PointF();

    public ParkingGauge(Context context) {
        super(context);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void drawContent(Canvas canvas, Paint paint) {
        // The save here pairs with the restore at the end, so the optional 90° turn about the
        // item's center does not leak into later drawing.
        canvas.save();
        if (rotation == rotationMode) {
            canvas.rotate(90, getLeft() + getWidth() / 2f, getTop() + getHeight() / 2f);
        }

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getColor(R.color.parking_border_color));
        // Path.arcTo on a non-empty path first draws a straight line to the arc's start. The
        // outline therefore alternates edges with the inner, middle, inner and outer arcs, and it
        // is left open.
        path.reset();
        path.moveTo(startPoint.x, startPoint.y);
        float from = Geometry.slopeAngle(innerRadius, center.y - cornerStart.y);
        float to = Geometry.slopeAngle(innerRadius, center.y - cornerEnd.y);
        path.arcTo(innerRect, from, to - from);
        from = Geometry.slopeAngle(middleRadius, center.y - upperStart.y);
        to = Geometry.slopeAngle(middleRadius, center.y - upperEnd.y);
        path.arcTo(middleRect, from, to - from);
        from = Geometry.slopeAngle(innerRadius, center.y - lowerStart.y);
        to = Geometry.slopeAngle(innerRadius, center.y - lowerEnd.y);
        path.arcTo(innerRect, from, to - from);
        from = Geometry.slopeAngle(outerRadius, center.y - lowerCorner.y);
        to = Geometry.slopeAngle(outerRadius, center.y - startPoint.y);
        path.arcTo(outerRect, from, to - from);
        canvas.drawPath(path, paint);

        // The first band lies between the lower points, the second between the top corner and
        // edgePoint, and the third between the middle edges.
        paint.setStrokeWidth(1);
        if (levelFirst < maxLevelFirst && levelFirst >= 0) {
            drawLevelArc(canvas, paint, lowerCorner, lowerEnd, lowerStart, edgeEnd, maxLevelFirst, levelFirst);
        }
        if (levelSecond < maxLevelSecond && levelSecond >= 0) {
            drawLevelArc(canvas, paint, startPoint, cornerStart, cornerEnd, edgePoint, maxLevelSecond, levelSecond);
        }
        if (levelThird < maxLevelThird && levelThird >= 0) {
            drawLevelArc(canvas, paint, edgePoint, upperStart, upperEnd, edgeEnd, maxLevelThird, levelThird);
        }
        canvas.restore();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The gauge must not be laid out or drawn after this, since the path, rects and points it
        // reuses are dropped.
        path = null;
        middleRect = null;
        innerRect = null;
        scratchRect = null;
        outerRect = null;
        startPoint = null;
        cornerStart = null;
        cornerEnd = null;
        upperStart = null;
        upperEnd = null;
        lowerStart = null;
        lowerEnd = null;
        lowerCorner = null;
        edgeEnd = null;
        edgePoint = null;
        center = null;
    }

    /**
     * Only the maximum is clamped. initLevelThird(0) sets maxLevelThird to 1 and levelThird to 0,
     * so that band is drawn. A level that is already set is kept when init runs again.
     */
    public void initLevelThird(int maxLevel) {
        maxLevelThird = Math.max(maxLevel, 1);
        if (levelThird == -1) levelThird = maxLevel;
    }

    public void initLevelFirst(int maxLevel) {
        maxLevelFirst = Math.max(maxLevel, 1);
        if (levelFirst == -1) levelFirst = maxLevel;
    }

    public void initLevelSecond(int maxLevel) {
        maxLevelSecond = Math.max(maxLevel, 1);
        if (levelSecond == -1) levelSecond = maxLevel;
    }

    /**
     * The level is clamped to [0, max] and the view is invalidated only on a real change. With a
     * max of 4, setLevelThird(7) stores 4, which hides the band.
     */
    public void setLevelThird(int level) {
        level = Math.max(0, Math.min(level, maxLevelThird));
        if (level != levelThird) {
            levelThird = level;
            invalidate();
        }
    }

    public void setLevelFirst(int level) {
        level = Math.max(0, Math.min(level, maxLevelFirst));
        if (level != levelFirst) {
            levelFirst = level;
            invalidate();
        }
    }

    public void setLevelSecond(int level) {
        level = Math.max(0, Math.min(level, maxLevelSecond));
        if (level != levelSecond) {
            levelSecond = level;
            invalidate();
        }
    }

    // Fills a band between two sector edges; its offset follows the level and its color how low the level is.
    private void drawLevelArc(Canvas canvas, Paint paint, PointF a1, PointF a2, PointF b1, PointF b2, float maxLevel, float level) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // This guard applies to callers outside this class. Maxima passed from drawContent are
        // already at least 1.
        if (maxLevel == 0) maxLevel = 1;
        level = Math.max(0, Math.min(level, maxLevel));

        // The percentage is computed in float. With a max of 4, level 1 gives 25 (alert), level 2
        // gives 50 (warning) and level 3 gives 75 (normal).
        if (level * 100 / maxLevel < 30)
            paint.setColor(getColor(R.color.parking_alert_color));
        else if (level * 100 / maxLevel < 60)
            paint.setColor(getColor(R.color.parking_warning_color));
        else
            paint.setColor(getColor(R.color.parking_normal_color));


        // The distances from center to b2 and b1 give the radial span the band moves through.
        // levelWidth is one step of that span, never thinner than 1 pixel.
        float aRadius = Geometry.distance(center, b2);
        float bRadius = Geometry.distance(center, b1);
        float innerRadius = Math.min(aRadius, bRadius);
        float outerRadius = Math.max(aRadius, bRadius);
        float levelWidth = Math.max((outerRadius - innerRadius) / maxLevel, 1);

        // levelRadius is the band's near offset along the two edges, and it reaches the span minus
        // one step at full level. With inner 40, outer 100 and max 4, the step is 15, so level 2
        // gives 22.5 and a far edge at 37.5.
        float levelRadius = (outerRadius - levelWidth - innerRadius) * level / maxLevel;
        float levelRadius2 = levelRadius + levelWidth;

        // The four corners are found by moving along edge a1→a2 and edge b2→b1 by the near and far
        // offsets.
        PointF startLeft = Geometry.pointAlongSegment(a1, a2, levelRadius, true);
        PointF endLeft = Geometry.pointAlongSegment(a1, a2, levelRadius2, true);
        PointF endRight = Geometry.pointAlongSegment(b2, b1, levelRadius2, true);
        PointF startRight = Geometry.pointAlongSegment(b2, b1, levelRadius, true);

        // The shared path can be reused because the outline has already been drawn with it.
        path.reset();
        path.moveTo(startLeft.x, startLeft.y);
        // The far arc runs from endLeft toward endRight, and a line then joins the near arc, which
        // runs from startRight back toward startLeft. FILL_AND_STROKE fills the closed band.
        float radius2 = Geometry.distance(center, endLeft);
        float from2 = Geometry.slopeAngle(radius2, center.y - endLeft.y);
        float to2 = Geometry.slopeAngle(radius2, center.y - endRight.y);
        scratchRect.set(center.x - radius2, center.y - radius2, center.x + radius2, center.y + radius2);
        path.arcTo(scratchRect, from2, to2 - from2);
        float radius1 = Geometry.distance(center, startLeft);
        float from1 = Geometry.slopeAngle(radius1, center.y - startRight.y);
        float to1 = Geometry.slopeAngle(radius1, center.y - startLeft.y);
        scratchRect.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
        path.arcTo(scratchRect, from1, to1 - from1);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onBoundsChanged() {
        // At zero size the previous geometry is kept, and center stays null if the gauge was never
        // laid out.
        if (getHeight() == 0 || getWidth() == 0) return;
        // The left edge is inset by a quarter of the width, and p1y..p5y split the height into
        // sixths. For a top of 0 and a height of 120, they are 20, 40, 60, 80 and 100.
        float left = getLeft() + getWidth() / 4f;
        float p1y = getTop() + getHeight() / 6f;
        float p2y = getTop() + getHeight() * 2 / 6f;
        float p3y = getTop() + getHeight() * 3 / 6f;
        float p4y = getTop() + getHeight() * 4 / 6f;
        float p5y = getTop() + getHeight() * 5 / 6f;
        startPoint.set(getLeft(), p1y);
        cornerStart.set(left, getTop());
        lowerEnd.set(left, getBottom());
        lowerCorner.set(getLeft(), p5y);
        // The center is where the upper slanted edge (startPoint→cornerStart) meets the lower one
        // (lowerCorner→lowerEnd). The inner, middle and outer radii are measured from it to the
        // top corner, the right edge at mid-height and startPoint.
        center = Geometry.lineIntersection(startPoint, cornerStart, lowerCorner, lowerEnd);
        innerRadius = Geometry.distance(center, cornerStart);
        middleRadius = Geometry.distance(center, getRight(), p3y);
        outerRadius = Geometry.distance(center, startPoint);
        innerRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        outerRect.set(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius, center.y + outerRadius);
        middleRect.set(center.x - middleRadius, center.y - middleRadius, center.x + middleRadius, center.y + middleRadius);

        // The middle circle's first crossing of the top edge fixes one x, which upperStart and
        // upperEnd share at the top and bottom.
        float x = Geometry.circleLineIntersections(getLeft(), getTop(), getRight(), getTop(), center, middleRadius)[0].x;
        upperStart.set(x, getTop());
        upperEnd.set(x, getBottom());

        // cornerEnd and edgePoint lie on the line from (left, p2y) toward upperStart, at the inner
        // and outer radius. lowerStart and edgeEnd follow the same pattern below, using p4y and
        // upperEnd.
        cornerEnd.set(Geometry.circleLineIntersections(getLeft(), p2y, upperStart, center, innerRadius)[0]);

        edgePoint.set(Geometry.circleLineIntersections(getLeft(), p2y, upperStart, center, Geometry.distance(center, startPoint))[0]);

        lowerStart.set(Geometry.circleLineIntersections(getLeft(), p4y, upperEnd, center, innerRadius)[0]);

        edgeEnd.set(Geometry.circleLineIntersections(getLeft(), p4y, upperEnd, center, Geometry.distance(center, lowerCorner))[0]);

        super.onBoundsChanged();
    }
}
