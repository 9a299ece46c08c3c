package com.fenvovio.treasurehunt.utils;

/**
 * 2-D geometry for the catch-me help arrow.
 */
public class GamingUtils {

    /**
     * A point in screen pixels.
     */
    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The segment from start to end.
     */
    public static class LineSegment {
        final Point start;
        final Point end;

        public LineSegment(Point start, Point end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Intersection point of two segments, or null when they are parallel or do not meet within
     * both segments.
     */
    public static Point getLineLineCollision(LineSegment first, LineSegment second) {
        float rx = first.end.x - first.start.x;
        float ry = first.end.y - first.start.y;
        float sx = second.end.x - second.start.x;
        float sy = second.end.y - second.start.y;
        float denominator = rx * sy - ry * sx;
        if (denominator == 0) {
            return null;
        }
        float qx = second.start.x - first.start.x;
        float qy = second.start.y - first.start.y;
        float t = (qx * sy - qy * sx) / denominator;
        float u = (qx * ry - qy * rx) / denominator;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point(first.start.x + t * rx, first.start.y + t * ry);
    }
}
