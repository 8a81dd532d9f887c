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
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// a finger that leaves its row drags it: the list takes the rest of the gesture
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (mDragPos != INVALID_POSITION && pos != mDragPos) {
				mDragging = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// below the last row drops it at the end, above the first at the start
			if (to == INVALID_POSITION) {
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			if (action == MotionEvent.ACTION_UP && mDropListener != null && to != mDragPos) {
				mDropListener.drop(mDragPos, to);
			}
		}
		return true;
	}
}
