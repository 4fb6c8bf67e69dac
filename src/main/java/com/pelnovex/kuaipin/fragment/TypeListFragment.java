/*
 * Lists options from which the host activity picks one, reporting the choice through
 * ItemClickCallBack. With typeid "show_type" it offers two fixed display modes that report "list"
 * or "map". Otherwise it reads the Tag table rows whose fid equals typeid and reports the id of
 * the chosen row. onAttach requires the activity to implement the callback before any click can
 * happen.
 */
package com.pelnovex.kuaipin.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnovex.kuaipin.db.MySQLhelper;

import java.util.ArrayList;
import java.util.List;

public class TypeListFragment extends ListFragment {
	private ItemClickCallBack callback;
	/**
	 * Labels and ids are filled in step, so position i in showTypes maps to showTypesId at i; for
	 * "show_type" the id list stays empty.
	 */
	private List<String> showTypes = new ArrayList<String>();
	private List<String> showTypesId = new ArrayList<String>();
	SQLiteDatabase sql;
	MySQLhelper sqlHelper;
	String typeid;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sqlHelper = new MySQLhelper(getActivity(), "Kuaipin", null, 1);
		sql = sqlHelper.getWritableDatabase();
		typeid = (String) this.getArguments().get("typeid");
		if ("show_type".equals(typeid)) {
			showTypes.add("列表显示");
			showTypes.add("地图显示");
		} else {
			// For any typeid but "5", an extra first entry reports typeid itself, which shifts
			// every tag row down by one position.
			if (!"5".equals(typeid)) {
				showTypesId.add(typeid);
				showTypes.add("不限");
			}
			Cursor cur = sql.query("Tag", new String[] { "id", "name", "fid" },
					"fid = ?", new String[] { String.valueOf(typeid) }, null, null, null);
			// Column 0 is the tag id and column 1 its name, matching the order of the projection.
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				showTypesId.add(cur.getString(0));
				showTypes.add(cur.getString(1));
			}
			if (cur != null)
				cur.close();
		}
		sqlHelper.close();
		this.setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, showTypes));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if ("show_type".equals(typeid)) {
			// Position 0 reports "list"; any other position reports "map".
			switch (position) {
			case 0:
				callback.onItemClick("list");
				break;
			default:
				callback.onItemClick("map");
				break;
			}
		} else {
			callback.onItemClick(showTypesId.get(position));
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof ItemClickCallBack)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		callback = (ItemClickCallBack) activity;

	}

	public interface ItemClickCallBack {
		void onItemClick(String itemId);
	}

}
