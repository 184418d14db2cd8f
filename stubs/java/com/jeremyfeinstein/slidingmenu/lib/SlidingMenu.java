// Stand-in for the SlidingMenu library's menu view: only what OrderSubmitActivity calls. The menu
// layout lies over the activity's content, on the side given by setMode, hidden until toggle().
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private int mode = LEFT;
	private int behindOffset = 0;

	public SlidingMenu(Activity activity) {
		super(activity);
		setVisibility(GONE);
		// a tap beside the menu (on the part of the content left showing) closes it
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	// Touch mode, shadow and fade only change how the library animates: nothing to do here.
	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	// The part of the content that stays in sight beside the open menu.
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	// SLIDING_CONTENT: the menu covers the activity's content view, not its whole window.
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		removeAllViews();
		if (mode == RIGHT) {
			setPadding(behindOffset, 0, 0, 0);
		} else {
			setPadding(0, 0, behindOffset, 0);
		}
		View menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		menu.setClickable(true);
		addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
