/*
 * Turns raw touch events into two-finger scale callbacks. It stores the first finger's down event.
 * When a second finger lands it records their distance and midpoint as the baseline. While both
 * fingers move it reports the ratio of the current distance to that baseline, and any finger
 * lifting ends the gesture.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerGestureDetector {

	private MotionEvent downEvent, pointerDownEvent;
	private boolean zooming = false;
	private GestureListener listener;
	private float initialDistance = 1.0f;
	private PointF midPoint = new PointF();
	/**
	 * Moves whose finger distance is at or below this slop are not reported.
	 */
	private int touchSlop = ViewConfiguration.getTouchSlop();

	public TwoFingerGestureDetector(Context context, GestureListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads pointer indices 0 and 1, so the event must carry at least two pointers; (0,0) and
	 * (100,50) give (50,25).
	 */
	protected static void calculateMidPoint(PointF out, MotionEvent e) {
		float x = e.getX(0) + e.getX(1);
		float y = e.getY(0) + e.getY(1);
		out.set(x / 2, y / 2);
	}

	/**
	 * Straight-line distance between the first two pointers: (0,0) and (30,40) give 50.
	 */
	protected static float calculateSpan(MotionEvent e) {
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 接管触摸事件.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// obtain copies the event, so the stored copy stays valid after the system recycles
			// ev.
			downEvent = MotionEvent.obtain(ev);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			zooming = true;
			pointerDownEvent = MotionEvent.obtain(ev);
			initialDistance = calculateSpan(ev);
			// The midpoint is updated only when the fingers are more than 10 pixels apart;
			// otherwise the earlier midpoint is kept.
			if (initialDistance > 10f) calculateMidPoint(midPoint, ev);
			if (listener != null) listener.onScaleBegin(downEvent, pointerDownEvent);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (zooming) {
				float currentDistance = calculateSpan(ev);
				if (currentDistance > touchSlop) {
					// A baseline of 200 and a current distance of 300 give a scale of 1.5.
					float scale = currentDistance / initialDistance;
					if (listener != null) return listener.onScale(downEvent, pointerDownEvent, ev, midPoint, scale);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Any finger lifting ends the zoom, so later moves are ignored until another second
			// finger comes down.
			zooming = false;
			if (listener != null) listener.onScaleEnd(downEvent, pointerDownEvent, ev);
			break;
		}
		// Down events, finger-up events and moves that are not reported all return false.
		return false;
	}

	interface GestureListener {
		public boolean onScaleBegin(MotionEvent mEv, MotionEvent fEv);

		public boolean onScaleEnd(MotionEvent mEv, MotionEvent fEv, MotionEvent sEv);

		public boolean onScale(MotionEvent mEv, MotionEvent fEv, MotionEvent sEv, PointF focus, float scale);
	}
}
