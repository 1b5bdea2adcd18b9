package com.cyvonor.view;

/**
 * A simple wrapper around the cubic bezier parameters control1 and control
 * 2. Stores four points.
 */
public class Bezier {
    /**
     * Fields are public and mutable; length() reads them on each call, so reassigning a point
     * changes later results.
     */
    public TimedPoint startPoint;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1,
                  TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * Approximates the length of this Bezier by summing the distances
     * between evenly sampled points on the curve.
     */
    public float length() {
        // Ten steps give eleven sample points at t = 0, 0.1, ..., 1.0, so both endpoints are
        // included.
        final int samples = 10;
        float length = 0;
        double previousX = 0;
        double previousY = 0;
        for (int i = 0; i <= samples; i++) {
            final float t = (float) i / samples; // t is a value between 0 and 1

            // Sum up the distances between consecutive sampled points
            final double Bx = point(t, this.startPoint.x, this.control1.x, this.control2.x, this.endPoint.x);
            final double By = point(t, this.startPoint.y, this.control1.y, this.control2.y, this.endPoint.y);
            // The first sample only seeds the previous point; segment lengths start from the
            // second sample.
            if (i > 0) {
                final double xDiff = Bx - previousX;
                final double yDiff = By - previousY;
                length += Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
            }
            previousX = Bx;
            previousY = By;
        }
        return length;
    }

    /**
     * Get the cubic Bezier x,y position at a proportion t along the curve where t is a
     * value from 0 to 1, depending on how far along the curve you want to be.
     */
    public double point(float t, float start, float c1, float c2, float end) {
        // Cubic Bernstein form. At t=0 it returns start and at t=1 it returns end. At t=0.5 the
        // weights are 0.125, 0.375, 0.375 and 0.125.
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t)
                + 3.0 * c1 * (1.0 - t) * (1.0 - t) * t
                + 3.0 * c2 * (1.0 - t) * t * t
                + end * t * t * t;
    }
}
