/*
 * Keeps a viewport rectangle inside the view's own pixel area, moved by one-finger drags and
 * resized by two-finger pinches, and reports every change through viewChanged so a subclass can
 * redraw the matching part of its content. onTouchEvent tracks a mode (none, drag or zoom) and the
 * touch state captured when a gesture starts. The inner Viewport clamps position and scale before
 * calling viewChanged. A size change resets the viewport to the full view at scale 1.
 */
package com.welsaza.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class MultiTouchView extends View {

	private static final int STATE_DRAG = 1;
	private static final int STATE_ZOOM = 2;
	private static final int STATE_NONE = 0;

	/**
	 * Finger spacing in pixels at the start of a pinch; later spacings are divided by it.
	 */
	private float oldDist = 1f;

	private int mode = STATE_NONE;

	/**
	 * Viewport origin and scale captured at the first finger's touch; drags and pinches are
	 * measured against these, not against the last move.
	 */
	private Point ptVPOnClick = new Point();
	private float scaleFktOnClick;
	private Point middlePoint = new Point();
	private Point ptOnClick = new Point();
	/**
	 * Largest zoom: the viewport shrinks to no less than a tenth of the view in each direction.
	 */
	private int MAX_SCALE_FKT = 10;

	private Viewport currentView = new Viewport();

	/**
	 * x, y, width and height are in view pixels; setScaleFaktor makes width and height the view
	 * size divided by scaleFkt.
	 */
	private class Viewport {

		private int x, y, width, height;
		private float scaleFkt = 1f;
		private float scaleFktInv = .1f;

		private Viewport() {
		}

		private Viewport(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * Keeps the viewport inside the view: a 100 px wide viewport in a 200 px view accepts x
		 * from 0 to 100, so x = 150 becomes 100. Math.max runs last, so a viewport wider than the
		 * view is pinned at 0.
		 */
		private void moveTo(int x, int y) {
			this.x = Math.max(0, Math.min(getWidth() - width, x));
			this.y = Math.max(0, Math.min(getHeight() - height, y));
			viewChanged(this.x, this.y, width, height);
		}

		/**
		 * Clamps the factor to 1..MAX_SCALE_FKT, resizes the viewport and centres it on middle. In
		 * a 200 x 100 view, factor 2 gives 100 x 50, and middle (120, 40) moves it to (70, 15).
		 */
		private void setScaleFaktor(float scaleFkt, Point middle) {
			this.scaleFkt = Math.max(1, Math.min(MAX_SCALE_FKT, scaleFkt));
			this.scaleFktInv = 1f / this.scaleFkt;
			int width = (int) (getWidth() * scaleFktInv);
			int height = (int) (getHeight() * scaleFktInv);
			this.width = width;
			this.height = height;
			moveTo(middle.x - (int) (this.width * .5f),
					middle.y - (int) (this.height * .5f));
		}

		/**
		 * Sets all four values without clamping and reports them.
		 */
		private void set(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			viewChanged(x, y, width, height);
		}
		
		@Override
		public String toString() {
			return "(" + x + "," + y + ") - width=" + width + ", height=" + height;
		}
	}

	public MultiTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultiTouchView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resets the viewport to cover the whole view, unzoomed, after every size change.
		currentView.scaleFkt = 1f;
		currentView.scaleFktInv = 1f;
		currentView.set(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Called after every viewport change; this one only logs, and subclasses override it to react.
	 */
	protected void viewChanged(int x, int y, int width, int height) {
		Log.i("viewChanged", "x=" + x + ", y=" + y +"  -  width=" + width + ", height=" + height);
	}

	/**
	 * Lifting any finger ends the gesture, so after a pinch the remaining finger does not drag
	 * until it is lifted and put down again.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // one finger down
			ptOnClick.set((int) event.getX(), (int) event.getY());
			ptVPOnClick.set(currentView.x, currentView.y);
			scaleFktOnClick = currentView.scaleFkt;
			mode = STATE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A pinch starts only above 10 px spacing, which keeps oldDist, the divisor used
			// during zoom, away from zero.
			if (oldDist > 10f) {
				midPoint(middlePoint, event);
				mode = STATE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = STATE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == STATE_DRAG) {
				// Finger movement is divided by the scale factor and moves the viewport the
				// opposite way: at scale 2, moving the finger 40 px left adds 20 to the viewport
				// x.
				float dX = (ptOnClick.x - event.getX()) * currentView.scaleFktInv;
				float dY = (ptOnClick.y - event.getY()) * currentView.scaleFktInv;
				int xPos = ptVPOnClick.x + (int) dX;
				int yPos = ptVPOnClick.y + (int) dY;
				currentView.moveTo(xPos, yPos);
			} else if (mode == STATE_ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Scales the factor recorded at touch down by the ratio of spacings: from 1,
					// with oldDist 100 and newDist 250, it becomes 2.5, centred on the midpoint
					// fixed when the pinch began.
					float scaleFkt = (scaleFktOnClick * newDist / oldDist);
					currentView.setScaleFaktor(scaleFkt, middlePoint);
				}
			}
			break;
		}
		// Every event triggers a redraw and is consumed by returning true.
		invalidate();
		return true;
	}

	/**
	 * Reads pointers 0 and 1 only, so it needs at least two fingers on the view.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(Point point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set((int) (x * .5f), (int) (y * .5f));
	}

}
