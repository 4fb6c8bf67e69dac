/*
 * Shows the child tags of a parent tag id as rows of selectable MyButtons that wrap to the screen
 * width. loadAttriData reads the Tag rows whose fid matches the id, keeps their names and ids at
 * matching positions, then calls initView. initView lays the buttons out in rows and wires each to
 * report its id to the listener. A tap clears every button from that initView call before the
 * tapped one toggles itself on.
 */
package com.pelnovex.kuaipin.myview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.db.MySQLhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeMyWidget extends LinearLayout {

	/**
	 * Names and ids of the latest load, kept at matching positions so a button's index finds its
	 * id.
	 */
	List<String> detailsName = new ArrayList<>();
	List<String> detailsId = new ArrayList<>();
	private Context context;
	private LinearLayout containerLayout;
	/**
	 * Every id passed to loadAttriData, in call order; only the first entry picks the button
	 * color.
	 */
	private List<String> attriNameList;
	private Map<String, List<String>> attriDetailMap;

	private List<MyButton> radioBtnList;

	private OnCheckChangeListener listener;

	MySQLhelper sqlHelper;
	SQLiteDatabase sql;

	public AttributeMyWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.attribute_mywidget_layout,
				this, true);
		containerLayout = (LinearLayout) findViewById(R.id.attri_radiogrouplayout);

		attriNameList = new ArrayList<String>();
		attriDetailMap = new HashMap<String, List<String>>();

		// loadAttriData opens the database for its query and closes it again.
		sqlHelper = new MySQLhelper(context, "Kuaipin", null, 1);
	}
	// init name/detail
	// 加载属性数据
	public void loadAttriData(String art_id, OnCheckChangeListener listener){
		attriNameList.add( art_id );
		// Each load lists only its own id's details.
		detailsName = new ArrayList<>();
		detailsId = new ArrayList<>();

		// For every id except "5", the list opens with a fixed label whose id is the parent id
		// itself, so choosing it reports art_id to the listener.
		if(!"5".equals(art_id)){
			detailsName.add("\u4e0d\u9650" );
			detailsId.add(art_id);
		}

		sql = sqlHelper.getWritableDatabase();
		Cursor cur = sql.query("Tag", new String[] { "id", "name", "fid" },
				"fid = ?", new String[] { art_id }, null, null, null);

		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				detailsName.add(cur.getString(1));
				detailsId.add(cur.getString(0));
				cur.moveToNext();
			}
			if (cur != null) {
				cur.close();
			}
			sqlHelper.close();
			attriDetailMap.put(art_id, detailsName);
			initView(art_id,listener);
		}
	}

	// 得到屏幕宽度
	public int getScreenWidth(Context context) {
		// Casts the context to Activity, so the widget must be created with an Activity context.
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	// 根据数据动态创建RadioButton
	private List<LinearLayout> radioGroupList;
	/**
	 * Needs artId to have been stored by loadAttriData first. The id list is captured here, so a
	 * later load that replaces detailsId does not change what these buttons report.
	 */
	public void initView(String artId,OnCheckChangeListener changeListener) {
		radioBtnList = new ArrayList<>();
		LinearLayout radioLayout = null;
		// index counts rows added by this call and starts at 0, so these rows go in ahead of any
		// rows the container already holds.
		int index = 0, LayoutWidth = getScreenWidth(context);
		int leftWidth = 0;
		radioGroupList = new ArrayList<LinearLayout>();
		List<String> attriDetailList = attriDetailMap.get(artId);
		final List<String> ids = detailsId;
		final int detailNum = attriDetailList.size();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		String color="#9b9899";
		for (int i = 0; i < detailNum; i++) {
			// The color follows the first id ever loaded: ids 1 to 4 each pick a color, and any
			// other id keeps the gray default; MyButton paints it only when checked.
			if("1".equals(attriNameList.get(0))){
				color="#be4774";
			}else if("4".equals(attriNameList.get(0))){
				color="#44b5df";
			}else if("3".equals(attriNameList.get(0))){
				color="#fc8602";
			}else if("2".equals(attriNameList.get(0))){
				color="#43b643";
			}
			final MyButton radioBtn = new MyButton(context,color);
			// Each button has its own params, so a row's first button keeps its 0 left margin.
			LayoutParams radiobtn_params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			String name = attriDetailList.get(i);
			radioBtn.setText(name);
			int raBtnWidth = radioBtn.getRealWidth();
			radioBtn.setTag(i);
			radioBtnList.add(radioBtn);

			radioBtn.setCallback(new MyButton.ChangedCheckCallBack() {
				@Override
				public void ChangedCheck() {
					int index = (Integer) radioBtn.getTag();
					// The listener is told first, then every button of this call is unchecked;
					// MyButton toggles itself after this callback, so the tapped button ends up
					// checked.
					changeListener.onCheckChanged(ids.get(index));

					for(int j=0;j<radioBtnList.size();j++){
						radioBtnList.get(j).setChecked(false);	// 取消所有button的选中状态
					}
				}
			});

			if (0 == i) {
				radioLayout = new LinearLayout(context);
				radioLayout.setLayoutParams(params);
				radioLayout.setOrientation(HORIZONTAL);

				radiobtn_params.setMargins(0, 5, 5, 5);
				radioBtn.setLayoutParams(radiobtn_params);
				radioLayout.addView(radioBtn);

				containerLayout.addView(radioLayout, index);
				radioGroupList.add(radioLayout);

				// leftWidth is the free space in the current row. Example: a 1080 px screen and a
				// 200 px first button leave 880.
				leftWidth = LayoutWidth - raBtnWidth;
				++index;
			} else {
				radiobtn_params.setMargins(5, 5, 5, 5);
				radioBtn.setLayoutParams(radiobtn_params);
				if (raBtnWidth < leftWidth) {// 填充单个
					radioLayout.addView(radioBtn);
					// Each added button deducts its width plus 10 for every button before it.
					// Example: with 880 left, a second 150 px button costs 160, leaving 720; a
					// third 150 px button costs 170, leaving 550.
					int sum = (radioLayout.getChildCount() - 1) * 10;
					leftWidth = leftWidth - (sum + raBtnWidth);// 剩余宽度
				} else { // 换行
					radioLayout = new LinearLayout(context);
					radioLayout.setLayoutParams(params);
					radioLayout.setOrientation(HORIZONTAL);

					radiobtn_params.setMargins(0, 5, 5, 5);
					radioBtn.setLayoutParams(radiobtn_params);
					radioLayout.addView(radioBtn);
					leftWidth = LayoutWidth - raBtnWidth;
					radioGroupList.add(radioLayout);
					containerLayout.addView(radioLayout, index);
					++index;
				}
			}
		}
	}

	public interface OnCheckChangeListener {
		void onCheckChanged(String detailId);
	}

}
