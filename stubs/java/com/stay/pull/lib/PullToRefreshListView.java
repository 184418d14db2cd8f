// Stand-in for the pull-to-refresh library's ListView: a PullToRefreshBase around a plain ListView
// (no header rows), with a view that takes the list back to its top when tapped.
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		if (lv.getVisibility() != View.VISIBLE || lv.getChildCount() == 0) {
			return true;
		}
		return lv.getFirstVisiblePosition() == 0
				&& lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	public void setBackToTopView(ImageView view) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getRefreshableView().setSelection(0);
			}
		});
	}
}
