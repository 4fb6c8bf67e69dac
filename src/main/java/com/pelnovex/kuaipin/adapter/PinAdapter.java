/*
 * Renders each KuaiPin as a list row: title, recruiting countdown, place, headcount, distance, a
 * sex-limit label, a category icon and colour, and a grid of up to nine member icons loaded
 * through Volley. When showBadge is set, an unread count comes from the chat conversation keyed by
 * the pin's hxid. Rows are reused through a ViewHolder kept in the row's tag, but the icon grid is
 * rebuilt on every getView call. The holder and imgList fields are shared across calls, so they
 * hold only the current row's views while one call runs.
 */
package com.pelnovex.kuaipin.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.KuaiPin;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;

import java.util.ArrayList;
import java.util.List;

public class PinAdapter extends BaseAdapter {
	
	/**
	 * Fixed at construction. When false, getView never touches the badge, so it stays invisible
	 * from inflation.
	 */
	boolean showBadge=false;
	List<KuaiPin> pins;
	/**
	 * Overwritten on every getView call, so it refers only to the row being bound.
	 */
	ViewHolder holder;
	Context context;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	/**
	 * Cleared and refilled per call, in row-major order. Index i is the i-th grid cell, which
	 * receives the i-th icon URL.
	 */
	ArrayList<RoundedImageView> imgList=new ArrayList<RoundedImageView>();
	
	/**
	 * Child views looked up once per inflated row and stored in its tag.
	 */
	static class ViewHolder {
		TextView tv_name;
		TextView tv_count;
		// 图标容器
		LinearLayout img_icon;
		TextView tv_type;
		ImageView img_type;
		TextView tv_countDown;
		TextView tv_address;
		TextView tv_time;
		TextView tv_sex;
		TextView tv_distance;
		TextView tv_usernum;
		TextView tv_tagname;
		TextView tv_badge;

	}

	/**
	 * Every adapter builds its own bitmap cache on the app's one request queue.
	 */
	public PinAdapter(Context context, List<KuaiPin> pins,boolean showBadge) {
		this.showBadge=showBadge;
		this.pins = pins;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(((MyApplication) context.getApplicationContext()).getRequestQueue(), new BitmapCache());
	}

	@Override
	public int getCount() {
		// pins must be non-null.
		return pins.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its views cached. Recycled rows reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.main_list_item, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.img_icon=(LinearLayout) convertView.findViewById(R.id.img_icon);
			holder.tv_countDown = (TextView) convertView
					.findViewById(R.id.tv_countdown);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.tv_usernum = (TextView) convertView
					.findViewById(R.id.tv_usernum);

			holder.tv_tagname = (TextView) convertView
					.findViewById(R.id.tv_type);
			holder.img_type = (ImageView) convertView
					.findViewById(R.id.img_type);
			holder.tv_badge=(TextView) convertView.findViewById(R.id.badge);
			// Starts hidden so that rows bound with showBadge false never show a badge.
			holder.tv_badge.setVisibility(View.INVISIBLE);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (showBadge) {
			//显示未读消息
			final int unReadCount=EMChatManager.getInstance().getConversation(pins.get(position).getHxid(), true).getUnreadMsgCount();
			if (unReadCount>0) {
				holder.tv_badge.setText(String.valueOf(unReadCount));
				holder.tv_badge.setVisibility(View.VISIBLE);
			}else{
				holder.tv_badge.setVisibility(View.INVISIBLE);
			}
		}
		
		holder.tv_name.setText(pins.get(position).getTitle());
		holder.tv_countDown.setText("拼友招募倒计时:"+pins.get(position).getEndTimeStr());
		holder.tv_address.setText(pins.get(position).getPoi());
		holder.tv_usernum.setText(pins.get(position).getUsernum());
		holder.tv_distance.setText(pins.get(position).getDisc());
		holder.tv_tagname.setText(pins.get(position).getTagName());

		// 性别设置
		if ("0".equals(pins.get(position).getSextag())) {
			holder.tv_sex.setText("仅限女生");
			holder.tv_sex.setBackgroundResource(R.drawable.pin_sex_felman_bg);
		} else if ("1".equals(pins.get(position).getSextag())) {
			holder.tv_sex.setText("仅限男生");
			holder.tv_sex.setBackgroundResource(R.drawable.pin_sex_man_bg);
		} else {
			holder.tv_sex.setText("男女不限");
			holder.tv_sex.setBackgroundResource(R.drawable.pin_sex_all_bg);
		}

		// The category codes are "1" food, "2" sport, "3" shopping and "4" play. Any other value
		// or null gets the "other" icon and background.
		if ("1".equals(pins.get(position).getTag())) {
			holder.img_type.setImageResource(R.drawable.ic_type_food);
			holder.tv_tagname.setBackgroundResource(R.drawable.pin_type_food_bg);
		} else if ("4".equals(pins.get(position).getTag())) {
			holder.img_type.setImageResource(R.drawable.ic_type_play);
			holder.tv_tagname.setBackgroundResource(R.drawable.pin_type_play_bg);
		} else if ("3".equals(pins.get(position).getTag())) {
			holder.img_type.setImageResource(R.drawable.ic_type_shopping);
			holder.tv_tagname.setBackgroundResource(R.drawable.pin_type_shop_bg);
		} else if ("2".equals(pins.get(position).getTag())) {
			holder.img_type.setImageResource(R.drawable.ic_type_sport);
			holder.tv_tagname.setBackgroundResource(R.drawable.pin_type_sport_bg);
		} else {
			holder.img_type.setImageResource(R.drawable.ic_type_other);
			holder.tv_tagname.setBackgroundResource(R.drawable.pin_type_other_bg);
		}
		
		//创建ICON layout
		holder.img_icon.removeAllViews();
		// The old cells were just removed from the container, so the list is reset to match the
		// new grid built below.
		imgList.clear();
		int count = pins.get(position).getIcons().size();
		// Caps the icon count at 9, the size of the largest grid. For example, 12 icons give 9.
		count=count>=9?9:count;
		
		// Width 0 with weight 1 splits each row equally among its cells, with 5px margins. One
		// params object is reused for all cells.
		LayoutParams params = new LayoutParams(0,LayoutParams.MATCH_PARENT);
		params.weight=1;
		params.setMargins(5, 5, 5, 5);
		// Height 0 with weight 1 splits the container's height equally among the rows.
		LayoutParams line_params=new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		line_params.weight=1;
		
		// Up to 4 icons use a 2x2 grid and more use 3x3. For example, 3 icons leave one cell of
		// four empty, and 5 icons leave four cells of nine empty. Empty cells get no image.
		if (count<=4) {
			for(int j=0;j<2;j++){
				LinearLayout linearLayout=new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				for(int i=0;i<2;i++){
					RoundedImageView img=new RoundedImageView(context);
					img.setScaleType(ScaleType.CENTER_CROP);
					img.setCornerRadius(10f);
					linearLayout.addView(img, params);
					imgList.add(img);
				}
				holder.img_icon.addView(linearLayout, line_params);
			}
		}else {
			for(int j=0;j<3;j++){
				LinearLayout linearLayout=new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				for(int i=0;i<3;i++){
					RoundedImageView img=new RoundedImageView(context);
					img.setScaleType(ScaleType.CENTER_CROP);
					img.setCornerRadius(10f);
					linearLayout.addView(img, params);
					imgList.add(img);
				}
				holder.img_icon.addView(linearLayout, line_params);
			}
		}
		
		// count never exceeds the number of cells built (4 or 9), so imgList.get(i) stays in
		// range.
		for(int i=0;i<count;i++){
			String url = pins.get(position).getIcons().get(i);
			// An empty URL or the literal string "null" shows the default picture without a
			// network request.
			if (!TextUtils.isEmpty(url) && !url.equals("null")) {
				ImageListener imageListener = ImageLoader.getImageListener(imgList.get(i),
						R.drawable.ic_user_default, R.drawable.ic_user_default);
				// The listener shows the default drawable while loading and again if the load
				// fails.
				imageLoader.get(url, imageListener);
			} else {
				imgList.get(i).setImageResource(R.drawable.ic_user_default);
			}
		}
		return convertView;
	}
}
