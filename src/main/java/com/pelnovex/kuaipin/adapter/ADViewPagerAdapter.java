/*
 * Drives a ViewPager banner of ad images, where views and infos are parallel lists indexed by page
 * position. instantiateItem adds the page's view to the pager, loads its picture through Volley's
 * ImageLoader and sets a click handler. A click opens the chat screen with the link as "pid" when
 * the ad's tag is "1", and otherwise opens a web page with the link as "url". getCount counts only
 * views, so infos must be at least as long.
 */
package com.pelnovex.kuaipin.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.activity.PinChatActivity;
import com.pelnovex.kuaipin.activity.WebActivity;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.ADInfo;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;

import java.util.List;

public class ADViewPagerAdapter extends PagerAdapter {

	private Context context;
	private List<View> views;
	private List<ADInfo> infos;
	private ImageLoader imgLoader;

	/**
	 * The cast of the application context to MyApplication needs the app to run under that
	 * Application class, since the loader uses its shared request queue.
	 */
	public ADViewPagerAdapter(Context context, List<View> list,
			List<ADInfo> infos) {
		this.views = list;
		this.infos = infos;
		this.context = context;
		this.imgLoader = new ImageLoader(((MyApplication) context.getApplicationContext()).getRequestQueue(),
				new BitmapCache());
	}

	/**
	 * Removes the view stored at this position, so the views list must still hold the same view
	 * there as when the page was added.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager instead of failing.
		if (views != null) {
			return views.size();
		}
		return 0;
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		
		// Every entry in views must be a RoundedImageView, or this cast throws.
		RoundedImageView img= (RoundedImageView) views.get(position);
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(img, R.drawable.ic_user_default, R.drawable.ic_user_default);
		imgLoader.get(infos.get(position).getPicurl(), listener);
		
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getTag() must be non-null here, because equals is called on it. Any tag other
				// than "1" goes to the web page.
				if (infos.get(position).getTag().equals("1")) {
					Intent it=new Intent(context,PinChatActivity.class);
					it.putExtra("pid", infos.get(position).getLink());
					context.startActivity(it);
				}else{
					Intent it=new Intent(context,WebActivity.class);
					it.putExtra("url", infos.get(position).getLink());
					context.startActivity(it);
				}
			}
		});
		
		((ViewPager) container).addView(img, 0);
		// The view itself serves as the page key, so isViewFromObject can match pages by identity.
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores what it gets.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
