// Stand-in for the pull-to-refresh library's base view: it holds one refreshable view; a pull down
// while that view is at its top calls the OnRefreshListener once, until onRefreshComplete().
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// how far (in dp) a pull must go before it refreshes
	private static final int PULL_DISTANCE = 60;

	private T refreshableView;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private boolean pulled = false;
	private float startY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// true when the refreshable view shows its top, so that a pull down means refresh
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isReadyForPull()) {
				startY = ev.getY();// the pull counts from where the top came into sight
			} else if (ev.getY() - startY > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
				pulled = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulled && !refreshing && onRefreshListener != null) {
				refreshing = true;
				onRefreshListener.onRefresh();
			}
			pulled = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pulled = false;
			break;
		}
		super.dispatchTouchEvent(ev);
		return true;// keep getting the gesture even when the list is empty or hidden
	}
}
