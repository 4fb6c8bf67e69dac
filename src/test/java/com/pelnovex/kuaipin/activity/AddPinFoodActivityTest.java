/*
 * Tests AddPinFoodActivity and the address screens it opens. They cover publishing a pin end to
 * end and reading it back from the server, choosing and searching a place, the toast for each
 * missing field in order, and the tag widget's callback and text drawing. User input is simulated
 * with raw touch events for the tag and plus buttons and real dialog buttons for date and time.
 * Robolectric's receiveResult hands a chosen POI back to the screen that asked for it.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.POI;
import com.pelnovex.kuaipin.myview.MyButton;
import com.pelnovex.kuaipin.util.NetUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class AddPinFoodActivityTest extends AppTestBase {

	/** 保存的登录, StartActivity 下载标签并进入 MainActivity */
	private Intent start(String name) throws Exception {
		// The sex argument "1" is passed through to registration.
		loggedIn(name, "1");
		setLocation(LAT, LON);
		// Building MainActivity from the returned Intent gives it exactly the extras that
		// StartActivity sent.
		return waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), MainActivity.class);
	}

	private static void touch(View v, int action) {
		// The event is at (0, 0) with zero times and no meta state; dispatching it goes through
		// the view's own touch handling, not performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static MyButton find(View v, String name) {
		// The search is depth-first on the displayed text, and the first match wins. It returns
		// null if nothing matches, which would make the touches in tag throw.
		if (v instanceof MyButton && name.equals(((MyButton) v).getText()))
			return (MyButton) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MyButton b = find(((ViewGroup) v).getChildAt(i), name);
			if (b != null)
				return b;
		}
		return null;
	}

	/** 点一下类别按钮 (按下, 抬起) */
	private static MyButton tag(Activity a, String name) {
		// Only the category radiogroup subtree is searched.
		MyButton b = find(a.findViewById(R.id.radiogroup), name);
		// A down followed by an up, the pair a finger tap produces.
		touch(b, MotionEvent.ACTION_DOWN);
		touch(b, MotionEvent.ACTION_UP);
		return b;
	}

	private static void option(Activity a, int button, String toast) {
		a.findViewById(button).performClick();
		// If a different toast shows, waitToast fails only after its 10-second limit.
		waitToast(toast);
	}

	/** 明天 10:05, 像用户在两个对话框里选的一样 */
	private static Calendar pickTime(Activity a) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 5);
		// Milliseconds are left as they are; the check at 758 divides by 1000, so they drop out.
		c.set(Calendar.SECOND, 0);
		a.findViewById(R.id.tv_hour).performClick();
		// The latest dialog is the date picker that the click on tv_hour opened.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's zero-based month is passed straight through, which matches the dialog's own
		// zero-based month.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		// The test waits until the field shows the chosen day, formatted yyyy-MM-dd.
		waitFor(() -> day.equals(((TextView) a.findViewById(R.id.tv_hour)).getText().toString()));
		a.findViewById(R.id.tv_hour_h).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(10, 5);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The time field shows seconds, always 00 after picking.
		assertEquals("10:05:00", ((TextView) a.findViewById(R.id.tv_hour_h)).getText().toString());
		return c;
	}

	/** 按住加号半秒后松开 (或触摸被取消), 返回显示的人数 */
	private static int holdPlus(Activity a, int release) throws Exception {
		View plus = a.findViewById(R.id.img_count_plus);
		touch(plus, MotionEvent.ACTION_DOWN);
		// The half-second real sleep lets the held button keep adding on its own timing before it
		// is released.
		Thread.sleep(500);
		touch(plus, release);
		Thread.sleep(300);
		// After another real pause, one idle pass runs any posted updates before the count is
		// read.
		waitFor(() -> true);
		// Example: "3人" becomes "3", which parses to 3.
		return Integer.parseInt(((TextView) a.findViewById(R.id.tv_count)).getText().toString().replace("人", ""));
	}

	private static ChooseAddressActivity chooser(Intent it) {
		ChooseAddressActivity c = Robolectric.buildActivity(ChooseAddressActivity.class, it).setup().get();
		ListView l = c.findViewById(R.id.list);
		// More than one entry is required, because entry 0 is the "[位置]" item (see 740) and real
		// places follow it.
		waitFor(() -> l.getAdapter().getCount() > 1);
		// Item views are created so that performItemClick has something to act on.
		shadowOf(l).populateItems();
		return c;
	}

	private static POI poi(Activity a) {
		// The result Intent is read only after the screen has finished, so it holds the chosen
		// POI.
		assertTrue(a.isFinishing());
		return (POI) shadowOf(a).getResultIntent().getSerializableExtra("poi");
	}

	@Test
	public void publishesPinFromAddButton() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class, start("小美")).setup().get();
		m.findViewById(R.id.btn_add_kuaipin).performClick();
		// The latest popup is the one the add button opened; img_food inside it leads to
		// AddPinFoodActivity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_food).performClick();
		AddPinFoodActivity a = Robolectric.buildActivity(AddPinFoodActivity.class, waitStarted(m, AddPinFoodActivity.class)).setup().get();
		assertTrue(tag(a, "火锅").getChecked());
		String title = "吃火锅" + newPhone();
		((EditText) a.findViewById(R.id.et_content)).setText(title);
		Calendar when = pickTime(a);
		int count = holdPlus(a, MotionEvent.ACTION_UP);
		// Holding for half a second must raise the count to at least 2.
		assertTrue(count >= 2);
		((RadioGroup) a.findViewById(R.id.radiogroup_sex)).check(R.id.only_felman);
		a.findViewById(R.id.tv_address).performClick();
		IntentForResult go = shadowOf(a).getNextStartedActivityForResult();
		// Request code 18 is the one the address field uses to start the chooser.
		assertEquals(18, go.requestCode);
		ChooseAddressActivity c = chooser(go.intent);
		ListView l = c.findViewById(R.id.list);
		assertEquals("[位置]", ((POI) l.getAdapter().getItem(0)).getPoiName());
		// Position 1 is the first real place after the location entry.
		l.performItemClick(null, 1, 0);
		assertEquals("王府井百货大楼", poi(c).getPoiName());
		// The chooser's result is fed back to AddPinFoodActivity as if the system had returned it.
		shadowOf(a).receiveResult(go.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertTrue(((TextView) a.findViewById(R.id.tv_address)).getText().toString().contains("王府井百货大楼"));
		option(a, R.id.btn_option, "快拼发布成功");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// The list is read straight from the server: up to 100 pins near LAT/LON for this uid.
		JSONArray list = new JSONArray(NetUtil.requestByGet(WSS + "?m=kuaipin_v2&a=list&uid=" + app().getUid()
				+ "&page=0&pagesize=100&lat=" + LAT + "&lon=" + LON));
		JSONObject pin = null;
		for (int i = 0; i < list.length(); i++)
			if (title.equals(list.getJSONObject(i).getString("title")))
				pin = list.getJSONObject(i);
		// If no title matched, pin is still null and this line fails with NullPointerException.
		assertEquals("火锅", pin.getString("tagname"));
		assertEquals("0", pin.getString("sextag"));
		assertEquals(count, pin.getInt("usernum"));
		assertEquals("王府井百货大楼", pin.getString("poi"));
		// The stored end time in seconds must equal the picked tomorrow 10:05:00.
		assertEquals(when.getTimeInMillis() / 1000, pin.getLong("endtime_value"));
	}

	@Test
	public void searchedPlaceIsHandedOn() throws Exception {
		setLocation(LAT, LON);
		// The chooser starts from an empty Intent and the location set just above.
		ChooseAddressActivity c = chooser(new Intent());
		// 地图连着移动两次, 地点不重复
		ListView p = c.findViewById(R.id.list);
		int n = p.getAdapter().getCount();
		BaiduMap map = ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.map)).getBaiduMap();
		// Two quick camera moves to the same center at different zooms; the list must still have
		// its first count, with no duplicated places.
		map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 18f));
		map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 19f));
		Thread.sleep(300);
		waitFor(() -> p.getAdapter().getCount() > 0);
		assertEquals(n, p.getAdapter().getCount());
		// A touch-up on the search field, not a click, opens SearchAddressActivity for a result.
		touch(c.findViewById(R.id.et_search), MotionEvent.ACTION_UP);
		IntentForResult go = shadowOf(c).getNextStartedActivityForResult();
		// The search screen receives the current latitude as a double extra.
		assertEquals(LAT, go.intent.getDoubleExtra("lat", 0), 1e-6);
		SearchAddressActivity s = Robolectric.buildActivity(SearchAddressActivity.class, go.intent).setup().get();
		EditText word = s.findViewById(R.id.et_search);
		// An empty keyword gives the first toast; the keywords below give no result and then a
		// match.
		option(s, R.id.btn_search, "请输入关键字");
		word.setText("火星");
		option(s, R.id.btn_search, "没有找到相关地点");
		word.setText("故宫");
		s.findViewById(R.id.btn_search).performClick();
		ListView l = s.findViewById(R.id.list);
		waitFor(() -> l.getAdapter().getCount() > 0);
		shadowOf(l).populateItems();
		// Position 0 is the first search hit.
		l.performItemClick(null, 0, 0);
		assertEquals("故宫博物院", poi(s).getPoiName());
		// The search result is passed on to the chooser, which returns the same POI.
		shadowOf(c).receiveResult(go.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("故宫博物院", poi(c).getPoiName());
	}

	@Test
	public void eachMissingFieldIsTold() throws Exception {
		start("小丽");
		// The type_id extra "1" is given directly, so the test skips the MainActivity popup.
		AddPinFoodActivity a = Robolectric.buildActivity(AddPinFoodActivity.class, new Intent().putExtra("type_id", "1")).setup().get();
		// Each toast shows only after the fields before it are filled, so this sequence fixes the
		// order of the checks: category, title, time, count, place.
		option(a, R.id.btn_option, "请设置类别");
		tag(a, "不限");
		option(a, R.id.btn_option, "请输入标题");
		((EditText) a.findViewById(R.id.et_content)).setText("打边炉");
		option(a, R.id.btn_option, "请设置快拼时间");
		pickTime(a);
		option(a, R.id.btn_option, "请设置拼友人数");
		// 触摸被取消时人数也不再增加
		int n = holdPlus(a, MotionEvent.ACTION_CANCEL);
		Thread.sleep(500);
		waitFor(() -> true);
		// Half a second later the count is unchanged, so a cancelled touch stops the repeating
		// increment.
		assertEquals(n + "人", ((TextView) a.findViewById(R.id.tv_count)).getText().toString());
		option(a, R.id.btn_option, "请设置快拼地点");
		// The screen stays open because the place is still missing.
		assertFalse(a.isFinishing());
	}

	/** 同一控件再载入另一类别: 只报那个类别的id; 点过画过, 文字仍是实心 */
	@Test
	public void widgetLoadedAgainReportsItsOwnIdsInFilledText() throws Exception {
		MainActivityTest.fillTags();
		AddPinFoodActivity a = Robolectric.buildActivity(AddPinFoodActivity.class, new Intent().putExtra("type_id", "1")).setup().get();
		String[] got = { null };
		// The same widget is loaded again with type "2"; the callback records each id the widget
		// reports.
		a.attributeMyWidget.loadAttriData("2", id -> got[0] = id);
		MyButton b = tag(a, "不限");
		// Tapping a tag after the reload reports "2", the id passed to the second load.
		assertEquals("2", got[0]);
		java.util.List<android.graphics.Paint.Style> styles = new java.util.ArrayList<>();
		// This Canvas records the Paint style of each drawText call instead of drawing.
		android.graphics.Canvas c = new android.graphics.Canvas() {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				styles.add(paint.getStyle());
			}
		};
		b.onDraw(c);
		b.onDraw(c);
		// Two draws make four drawText calls, and all of them must use FILL.
		assertEquals(java.util.Collections.nCopies(4, android.graphics.Paint.Style.FILL), styles);
	}
}
