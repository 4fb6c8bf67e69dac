// Stand-in for the SlidingMenu library's SlidingMenu: a frame that takes over the activity's content and
// lays a left and a right menu (behindWidth wide) over it, at most one shown at a time.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;
	private int mode, touchModeAbove;
	private int behindWidth = LayoutParams.MATCH_PARENT;
	private float fadeDegree;
	private View menu, secondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Mode, touch mode and fade degree are only stored and change nothing here, while the library
	 * uses them to choose which menus exist, where the content can be dragged open and how much
	 * the menu fades.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindWidth(int behindWidth) {
		this.behindWidth = behindWidth;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	// 把 activity 内容区的视图移进来，再把自己放进内容区（只有 SLIDING_CONTENT 一种方式）
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		menu = inflateMenu(layoutId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutId) {
		secondaryMenu = inflateMenu(layoutId, Gravity.RIGHT);
	}

	/**
	 * The animate flag is ignored and the menu appears at once, where the library slides it in.
	 */
	public void showMenu(boolean animate) {
		show(menu);
	}

	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu);
	}

	// 有菜单显示时收起，否则显示左菜单
	public void toggle() {
		show(isMenuShowing() ? null : menu);
	}

	public boolean isMenuShowing() {
		return isShown(menu) || isShown(secondaryMenu);
	}

	// 菜单盖在内容上，先隐藏；可点击，点击不会落到下面的内容上
	private View inflateMenu(int layoutId, int gravity) {
		View v = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		v.setVisibility(GONE);
		v.setClickable(true);
		addView(v, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
		return v;
	}

	private void show(View shown) {
		if (menu != null)
			menu.setVisibility(menu == shown ? VISIBLE : GONE);
		if (secondaryMenu != null)
			secondaryMenu.setVisibility(secondaryMenu == shown ? VISIBLE : GONE);
	}

	private static boolean isShown(View v) {
		return v != null && v.getVisibility() == VISIBLE;
	}
}
