/*
 * Immutable touch point stamped with the wall-clock time when it was created. velocityFrom derives
 * the speed in pixels per millisecond from an earlier point.
 */
package com.cyvonor.view;

/**
 * 签名笔迹上的点：坐标及记录时间(用于计算笔速)
 */
public class TimedPoint {
	public final float x;
	public final float y;
	public final long timestamp;

	public TimedPoint(float x, float y) {
		this.x = x;
		this.y = y;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * 从start到本点的速度(像素/毫秒)
	 */
	public float velocityFrom(TimedPoint start) {
		long dt = this.timestamp - start.timestamp;
		// Points from the same millisecond, or a clock that went backwards, count as 1 ms apart,
		// which avoids dividing by zero, e.g. 10 px in 0 ms gives 10.
		if (dt <= 0) {
			dt = 1;
		}
		return distanceTo(start) / dt;
	}

	public float distanceTo(TimedPoint point) {
		return (float) Math.sqrt(Math.pow(point.x - this.x, 2) + Math.pow(point.y - this.y, 2));
	}
}
