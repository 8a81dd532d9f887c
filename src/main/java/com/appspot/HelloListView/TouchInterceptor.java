package com.appspot.HelloListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List that lets a row be dragged to another place; the drop listener is told where from and
 * where to.
 */
public class TouchInterceptor extends ListView {
	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private boolean mDragging = false;

	public interface DropListener {
		void drop(int from, int to);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both paths go through track so a drag is followed whichever of them gets the event.
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	/** Follows a row moved out of its place; true while the list takes the gesture for it. */
	private boolean track(MotionEvent ev) {
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pos;
			mDragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only once the finger leaves the row it went down on, and stays on
			// until UP or CANCEL.
			mDragging |= mDragPos != INVALID_POSITION && pos != mDragPos;
			return mDragging;
		case MotionEvent.ACTION_UP:
			if (!mDragging) return false;
			mDragging = false;
			// below the last row drops it at the end, above the first at the start
			if (pos == INVALID_POSITION) {
				pos = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			// Dropping back on the starting row calls nothing.
			if (mDropListener != null && pos != mDragPos) {
				mDropListener.drop(mDragPos, pos);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
		}
		return false;
	}
}
