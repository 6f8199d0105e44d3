/*
 * Holds a line through two points and finds where it meets another line, either anywhere along
 * both infinite lines or only within this line's segment.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.PointF;

class Line {
    public PointF start;
    public PointF end;
    public PointF lineVector;

    public Line(PointF start, PointF end) {
        this.start = start;
        this.end = end;
        this.lineVector = new PointF(this.end.x - this.start.x, this.end.y - this.start.y);
    }

    /**
     * Keeps the crossing only when it lies strictly between start and end, where the vectors to
     * the two ends point opposite ways and their dot product is negative. A crossing exactly at an
     * end point returns null.
     */
    public PointF getCrossOnLine(Line ab) {
        PointF crossPoint = getCrossPoint(ab);
        if (crossPoint == null) {
            return null;
        } else {
            PointF vectorA = new PointF(this.start.x - crossPoint.x, this.start.y - crossPoint.y);
            PointF vectorB = new PointF(this.end.x - crossPoint.x, this.end.y - crossPoint.y);
            float ip = vectorA.x * vectorB.x + vectorA.y * vectorB.y;
            return (ip < 0) ? crossPoint : null;
        }
    }

    public PointF getCrossPoint(Line ab) {
        PointF crossPoint = new PointF(0, 0);

        // Solves for t so that ab.start + t*(ab.end - ab.start) lies on this line, with t =
        // delta1/delta2; delta2 is the cross product of the two directions and is 0 for parallel
        // lines. Example: this line (0,0)-(0,10) and ab (-5,5)-(5,5) give delta1 50, delta2 100, t
        // 0.5, crossing (0,5).
        float delta1 = (this.end.y - this.start.y) * (this.start.x - ab.start.x) -
                (this.end.x - this.start.x) * (this.start.y - ab.start.y);
        float delta2 = (this.end.y - this.start.y) * (ab.end.x - ab.start.x) -
                (this.end.x - this.start.x) * (ab.end.y - ab.start.y);

        if (delta2 == 0)
            return null;

        crossPoint.x = ab.start.x + (ab.end.x - ab.start.x) * delta1 / delta2;
        crossPoint.y = ab.start.y + (ab.end.y - ab.start.y) * delta1 / delta2;

        return crossPoint;
    }
}
