/*
 * Exercises the main screen against the test server. It covers the nearby list with paging and
 * pull-to-refresh, the map with pin and user markers, the tag filter in the right menu, sharing,
 * the back-key exit rule, and recovery after a failed page or after a list fragment is removed.
 * Each test publishes its pins at a fresh latitude from spot(), so pins from other tests never
 * enter its lists. It then opens the screen through main(), which marks the guide as seen and sets
 * the location first. Rows are read back by titles(), and markers by markers() from the map's
 * inner view.
 */
package com.pelnovex.kuaipin.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.db.MySQLhelper;
import com.pelnovex.kuaipin.fragment.KuaiPinListFragment;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.NetUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
	/**
	 * Counter behind spot(); incrementAndGet gives every call a new latitude, even calls within
	 * one test.
	 */
	private static final AtomicInteger SPOT = new AtomicInteger();

	/** 离别处都远(>10km)的纬度, 那里的快拼只属于本测试 */
	static double spot() {
		// Each call goes 0.2 further south from LAT - 1: the first call gives LAT - 1.2, the
		// second LAT - 1.4.
		return LAT - 1 - 0.2 * SPOT.incrementAndGet();
	}

	/** 在纬度 lat 发布快拼 */
	static String pinAt(User owner, String title, String tag, double lat) throws Exception {
		// The end time is now plus 3 * 3600000 ms, three hours, so the pin stays open for the
		// whole test.
		String end = new SimpleDateFormat("yyyy-MM-dd H:mm:ss").format(new Date(System.currentTimeMillis() + 3 * 3600000L));
		// Title and end time go through enc because they hold non-ASCII text, a space and colons;
		// the new pin's id is read from the reply.
		return get("m=kuaipin_v2&a=newKuaipin&uid=" + owner.getId() + "&title=" + enc(title) + "&usernum=5&tag=" + tag
				+ "&sextag=2&address=a&poi=p&lat=" + lat + "&lon=" + LON + "&endtime=" + enc(end)).getString("id");
	}

	/** 如 StartActivity 那样把服务器的标签树存进 SQLite */
	public static void fillTags() throws Exception {
		// Opens the database by the same name and version as the app, so the rows inserted here
		// are the ones the type menu reads.
		SQLiteDatabase db = new MySQLhelper(app(), "Kuaipin", null, 1).getWritableDatabase();
		JSONArray t = new JSONArray(NetUtil.requestByGet(WSS + "?m=kuaipin_v2&a=getTagList&fid=0"));
		for (int i = 0; i < t.length(); i++) {
			ContentValues v = new ContentValues();
			for (String k : new String[] { "id", "name", "fid" })
				v.put(k, t.getJSONObject(i).getString(k));
			db.insert("Tag", null, v);
		}
	}

	/** 看过引导、位置在 lat 时打开主界面, 等到定位后列表加上 */
	public static MainActivity main(double lat) {
		// Marks the guide as already shown, so this launch does not start the guide.
		app().getSharedPreferences("SHOW_GUIDE", 0).edit().putBoolean("isShowed", true).commit();
		// The location must be set before setup, because the list fragment is only added after a
		// location arrives; tagOrListBeforeLocationWaitsForIt checks this.
		setLocation(lat, LON);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> m.kuipin_list_fragment.isAdded());
		return m;
	}

	static PullToRefreshListView listOf(Fragment f) {
		return (PullToRefreshListView) f.getView().findViewById(R.id.listview);
	}

	/** 列表各行的标题 */
	static List<String> titles(Fragment f) {
		ListView lv = listOf(f).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the wrapped
		// one is unwrapped and header rows are not counted as pins.
		Adapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(((TextView) a.getView(i, null, lv).findViewById(R.id.tv_name)).getText().toString());
		return l;
	}

	/** 右菜单里类型列表的各项 */
	static List<String> typeItems(MainActivity m) {
		ListFragment f = (ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.type_content);
		List<String> l = new ArrayList<>();
		// Gives an empty list while the type list has no adapter yet, instead of failing.
		for (int i = 0; f.getListAdapter() != null && i < f.getListAdapter().getCount(); i++)
			l.add((String) f.getListAdapter().getItem(i));
		return l;
	}

	static void pick(MainActivity m, int i) {
		// Idles before the click so a pending menu change has been applied, and again after it so
		// the click's posted work has run.
		shadowOf(Looper.getMainLooper()).idle();
		((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.type_content)).getListView().performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 右菜单选 "地图显示", 等到地图上的标记不再变 */
	static void showMap(MainActivity m) {
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_list_style).performClick();
		pick(m, 1);
		// Holds the last marker list and the time it last changed. The null start forces the first
		// read to count as a change. The wait ends once the markers have stayed equal for more
		// than a second.
		Object[] last = { null, 0L };
		waitFor(() -> {
			if (!markers(m).equals(last[0])) {
				last[0] = markers(m);
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - (Long) last[1] > 1000;
		});
	}

	static ViewGroup mapView(MainActivity m) {
		// The map fragment's view has the map view as its first child, and markers and info
		// windows are children of that map view.
		return (ViewGroup) ((ViewGroup) m.map.getView()).getChildAt(0);
	}

	static List<View> markers(MainActivity m) {
		List<View> l = new ArrayList<>();
		for (int i = 0; i < mapView(m).getChildCount(); i++)
			if (mapView(m).getChildAt(i) instanceof ImageView)
				l.add(mapView(m).getChildAt(i));
		return l;
	}

	/** 点每个标记: 快拼的标记弹出标题的信息窗, 用户的不弹; 返回 标题 → 标记 */
	static Map<String, View> pinMarkers(MainActivity m) {
		Map<String, View> pins = new LinkedHashMap<>();
		for (View c : markers(m)) {
			// Clicking the empty map first closes any window left by the previous marker, so a
			// Button found next must belong to this marker.
			mapView(m).performClick();
			c.performClick();
			// An info window, when one opens, is the newest child and is a Button holding the pin
			// title; a user marker leaves a non-Button last.
			View w = mapView(m).getChildAt(mapView(m).getChildCount() - 1);
			if (w instanceof Button)
				pins.put(((Button) w).getText().toString(), c);
		}
		return pins;
	}

	@Test
	public void nearbyListPagesReloadsAndOpensPinsAndAds() throws Exception {
		// Only pin 0 belongs to the logged-in user, which makes it the only pin the user has
		// joined; the other 24 belong to another account.
		User me = loggedIn("小红", "0"), other = register(newPhone(), "老王", "1");
		double lat = spot();
		List<String> ids = new ArrayList<>(), mine = new ArrayList<>();
		// 25 pins are one full page of 20 plus 5 for the second page.
		for (int i = 0; i < 25; i++) {
			mine.add("拼" + i);
			ids.add(pinAt(i == 0 ? me : other, "拼" + i, "9", lat));
		}
		MainActivity m = main(lat);
		KuaiPinListFragment f = m.kuipin_list_fragment;
		waitFor(() -> titles(f).size() == 20);
		assertEquals(mine.subList(0, 20), titles(f));
		f.onPullUpToRefresh(listOf(f));
		waitFor(() -> titles(f).size() > 20);
		assertEquals(mine, titles(f).subList(0, 25));
		// Pull-down reloads from the first page, so the list drops back to 20 rows.
		f.onPullDownToRefresh(listOf(f));
		waitFor(() -> titles(f).size() == 20);
		// 加入了的进聊天, 没加入的进详情
		ListView lv = listOf(f).getRefreshableView();
		// Position 0 is the list header, so position 1 is pin 0, the user's own pin, and position
		// 2 is pin 1.
		lv.performItemClick(null, 1, 0);
		Intent it = waitStarted(m, PinChatActivity.class);
		assertEquals(ids.get(0), it.getStringExtra("pid"));
		assertEquals(1, it.getIntExtra("isjoin", -1));
		// The chat must get the pin's group id, so it is read from the detail call to compare.
		assertEquals(get("m=kuaipin_v2&a=detail&id=" + ids.get(0)).getJSONObject("kuaipin").getString("hx_id"), it.getStringExtra("hxid"));
		lv.performItemClick(null, 2, 0);
		it = waitStarted(m, PinDetailActivity.class);
		assertEquals(ids.get(1), it.getStringExtra("pid"));
		assertEquals(0, it.getIntExtra("isjoin", -1));
		// 广告: 网页的进 WebActivity, 快拼的进聊天
		ViewPager pager = (ViewPager) f.getView().findViewById(R.id.viewpager);
		waitFor(() -> pager.getChildCount() == 2);
		Set<String> opened = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			pager.getChildAt(i).performClick();
			it = shadowOf(m).getNextStartedActivity();
			// Each intent is reduced to its class, url and pid, so the set comparison does not
			// depend on the order of the two ad pages.
			opened.add(it.getComponent().getShortClassName() + " " + it.getStringExtra("url") + " " + it.getStringExtra("pid"));
		}
		assertEquals(new HashSet<>(asList(".activity.WebActivity http://www.service.example/ad/1.html null",
				".activity.PinChatActivity null " + ids.get(24))), opened);
	}

	@Test
	public void mapShowsPinsAndUsersAndReloadsWhenMoved() throws Exception {
		loggedIn("小蓝", "1");
		User other = register(newPhone(), "老李", "1");
		double lat = spot(), lat2 = spot();
		String pid = pinAt(other, "烤串", "7", lat);
		pinAt(other, "羽毛球", "10", lat2);
		get("m=kuaipin_v2&a=listMap&uid=" + other.getId() + "&lat=" + lat + "&lon=" + LON);
		MainActivity m = main(lat);
		waitFor(() -> titles(m.kuipin_list_fragment).size() > 0);
		showMap(m);
		assertEquals(asList("列表显示", "地图显示"), typeItems(m));
		assertTrue(m.map.isVisible());
		assertFalse(m.menu.isMenuShowing());
		// 快拼一个, 用户两个(自己和老李)
		assertEquals(3, markers(m).size());
		Map<String, View> pins = pinMarkers(m);
		assertEquals(Collections.singleton("烤串"), pins.keySet());
		// Clicking the pin marker reopens its window, and clicking that window, the last child,
		// opens the pin's chat.
		pins.get("烤串").performClick();
		mapView(m).getChildAt(mapView(m).getChildCount() - 1).performClick();
		assertEquals(pid, waitStarted(m, PinChatActivity.class).getStringExtra("pid"));
		// lat2 is 0.2 further south, so after the map moves there only that pin's marker is left
		// and the user markers are gone.
		m.map.getBaiduMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat2, LON), 15));
		waitFor(() -> markers(m).size() == 1);
		assertEquals(Collections.singleton("羽毛球"), pinMarkers(m).keySet());
	}

	@Test
	public void typeListsTagsAndTagShowsItsPins() throws Exception {
		// Tags must be in SQLite before the screen opens, because the type menu lists them from
		// there.
		fillTags();
		loggedIn("小绿", "0");
		User other = register(newPhone(), "老张", "1");
		double lat = spot();
		pinAt(other, "火锅局", "6", lat);
		pinAt(other, "烧烤局", "7", lat);
		pinAt(other, "篮球局", "9", lat);
		MainActivity m = main(lat);
		// 先地图, 再列表, 然后选标签
		showMap(m);
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_list_style).performClick();
		pick(m, 0);
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_type_other).performClick();
		// Each type button replaces the items with that type's tags. The food type puts "不限"
		// first, so index 1 is its first real tag.
		waitFor(() -> typeItems(m).equals(asList("桌游")));
		m.findViewById(R.id.rb_type_food).performClick();
		waitFor(() -> typeItems(m).equals(asList("不限", "火锅", "烧烤", "西餐")));
		pick(m, 1);
		Fragment f = m.kuaiPin_listByTag_fragment;
		waitFor(() -> f.isAdded() && titles(f).size() > 0);
		assertTrue(f.isVisible());
		assertEquals("火锅局", titles(f).get(0));
		// The tag list holds only pins of the picked tag, so the pin published under the other
		// food tag is absent.
		assertFalse(titles(f).contains("烧烤局"));
		// 发布后的广播让列表重新加载
		pinAt(other, "火锅二局", "6", lat);
		m.sendBroadcast(new Intent("REFRESH_LIST"));
		waitFor(() -> titles(f).contains("火锅二局"));
		// 从标签的列表回到附近的列表
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_list_style).performClick();
		pick(m, 0);
		assertTrue(m.kuipin_list_fragment.isVisible());
		assertFalse(f.isVisible());
		// 地图显示时, "不限" 在地图上标出这个类型的快拼
		showMap(m);
		assertTrue(pinMarkers(m).containsKey("篮球局"));
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_type_food).performClick();
		waitFor(() -> typeItems(m).size() == 4);
		pick(m, 0);
		// pinMarkers clicks every marker on each poll, so this wait keeps opening windows until
		// the pin of the other type is gone.
		waitFor(() -> !pinMarkers(m).containsKey("篮球局"));
		assertTrue(pinMarkers(m).keySet().containsAll(asList("火锅局", "烧烤局")));
	}

	// 定位之前选标签是提示, 选地图再选列表时定位后才加上列表
	@Test
	public void tagOrListBeforeLocationWaitsForIt() throws Exception {
		fillTags();
		loggedIn("小灰", "1");
		// main() is not used here because it sets a location and waits for the list, and this test
		// needs the screen before any location.
		app().getSharedPreferences("SHOW_GUIDE", 0).edit().putBoolean("isShowed", true).commit();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_type_food).performClick();
		waitFor(() -> typeItems(m).size() == 4);
		pick(m, 1);
		assertEquals("正在定位,请稍候", ShadowToast.getTextOfLatestToast());
		assertFalse(m.kuaiPin_listByTag_fragment.isAdded());
		showMap(m);
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_list_style).performClick();
		pick(m, 0);
		// Picking the list style again still adds no list fragment while there is no location.
		assertFalse(m.kuipin_list_fragment.isAdded());
		setLocation(LAT, LON);
		// The location is set and then requested explicitly, so the client reports it right away.
		m.mLocationClient.requestLocation();
		waitFor(() -> m.kuipin_list_fragment.isVisible());
	}

	private static Intent share(MainActivity m, int id) {
		// Opens the user panel and the share popup, taps the given entry in the latest popup, and
		// returns the next intent that was started.
		m.findViewById(R.id.img_user).performClick();
		m.findViewById(R.id.tv_share).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void shareAppToWeChatAndSms() throws Exception {
		loggedIn("小紫", "0");
		MainActivity m = main(LAT);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.tencent.mm";
		ri.activityInfo.name = "com.tencent.mm.ui.ShareActivity";
		// Makes an ACTION_SEND intent for that package resolve, so the share code finds an
		// activity to send to.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm"), ri);
		for (int scene = 0; scene < 2; scene++) {
			Intent it = share(m, scene == 0 ? R.id.rela_share_wxpy : R.id.rela_share_wxpyq);
			assertEquals("com.tencent.mm", it.getPackage());
			// The two share entries differ only in the scene extra: 0 for the first entry, 1 for
			// the second.
			assertEquals(scene, it.getIntExtra("scene", -1));
			assertEquals("http://www.sharehub.example/m", it.getStringExtra("webpageUrl"));
		}
		Intent it = share(m, R.id.rela_share_sms);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// SMS sharing opens a smsto: view with no number and puts the link into sms_body.
		assertEquals("smsto:", it.getDataString());
		assertTrue(it.getStringExtra("sms_body").contains("http://www.sharehub.example/m"));
	}

	@Test
	public void backClosesMenuThenWarnsThenLeaves() throws Exception {
		loggedIn("小黑", "1");
		MainActivity m = main(LAT);
		m.findViewById(R.id.img_menu).performClick();
		// With the menu open, the first back only closes the menu and shows no toast.
		m.onBackPressed();
		assertFalse(m.menu.isMenuShowing());
		assertEquals(0, ShadowToast.shownToastCount());
		m.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(m).isTaskMovedToBack());
		// A second back inside the window moves the task to the back instead of finishing the
		// activity.
		m.onBackPressed();
		assertTrue(shadowOf(m).isTaskMovedToBack());
		// 3秒后重新计
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		m.onBackPressed();
		// Two toasts in total means this back warned again instead of leaving.
		assertEquals(2, ShadowToast.shownToastCount());
		// Lets the pending three-second work run before the test ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** 上拉时网络不通: 刷新结束; 通了再上拉, 取回的正是那一页 (第21行是 next) */
	@SuppressWarnings("unchecked")
	static void pullUpFailsThenLoads(Fragment f, String next) throws Exception {
		PullToRefreshListView lv = listOf(f);
		// Both list fragments implement the two-way refresh listener, so a pull-up can be
		// triggered without a gesture.
		com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView> l = (com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>) f;
		String port = System.getProperty("http.proxyPort");
		// Takes a free port from a socket that is closed at once, so the proxy points at a port
		// where nothing listens and the request fails.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
		try {
			l.onPullUpToRefresh(lv);
			waitFor(() -> !lv.isRefreshing());
		} finally {
			// Restores the old proxy port even if the wait fails, so later requests reach the test
			// server again.
			System.setProperty("http.proxyPort", port);
		}
		l.onPullUpToRefresh(lv);
		waitFor(() -> titles(f).size() > 20);
		// Index 20 is the first row of the second page, which shows the failed attempt neither
		// skipped nor repeated that page.
		assertEquals(next, titles(f).get(20));
	}

	static void put(MainActivity m, Fragment f, boolean add) {
		// Adds or removes the fragment in content_frame and runs the transaction at once, so its
		// lifecycle callbacks have run before the caller goes on.
		android.support.v4.app.FragmentTransaction t = m.getSupportFragmentManager().beginTransaction();
		(add ? t.add(R.id.content_frame, f) : t.remove(f)).commit();
		m.getSupportFragmentManager().executePendingTransactions();
	}

	static ViewPager pager(Fragment f) {
		return (ViewPager) f.getView().findViewById(R.id.viewpager);
	}

	/** 移走时注销接收器; 广告应答前就移走不崩溃; 再加回, 广告页与指示点一一对应 */
	static void leaveAndComeBack(MainActivity m, Fragment f) {
		Intent refresh = new Intent("REFRESH_LIST");
		// Counts REFRESH_LIST receivers first, so removing the fragment can be checked to
		// unregister exactly one.
		int receivers = shadowOf(app()).getReceiversForIntent(refresh).size();
		waitFor(() -> pager(f).getAdapter() != null);
		put(m, f, false);
		assertEquals(receivers - 1, shadowOf(app()).getReceiversForIntent(refresh).size());
		// Adds the fragment and removes it again at once, before its ad request can answer. The
		// one-second wait then lets that late answer arrive while the fragment is detached.
		put(m, f, true);
		put(m, f, false);
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		put(m, f, true);
		waitFor(() -> pager(f).getAdapter() != null && titles(f).size() == 20);
		ViewPager p = pager(f);
		// Steps through every ad page. The radio group must then hold exactly one dot per page,
		// with none left from the earlier attach.
		for (int i = 0; i < p.getAdapter().getCount(); i++)
			p.setCurrentItem(i);
		assertEquals(p.getAdapter().getCount(), ((ViewGroup) f.getView().findViewById(R.id.radio_group)).getChildCount());
	}

	@Test
	public void nearbyListOutlivesFailedPageAndLeaving() throws Exception {
		User me = loggedIn("小灰", "0");
		double lat = spot();
		// 21 pins fill the first page and leave one row, "拼20", for the second.
		for (int i = 0; i < 21; i++)
			pinAt(me, "拼" + i, "9", lat);
		MainActivity m = main(lat);
		KuaiPinListFragment f = m.kuipin_list_fragment;
		waitFor(() -> titles(f).size() == 20);
		pullUpFailsThenLoads(f, "拼20");
		leaveAndComeBack(m, f);
	}

	@Test
	public void tagListOutlivesFailedPageAndLeaving() throws Exception {
		fillTags();
		User me = loggedIn("小棕", "1");
		double lat = spot();
		for (int i = 0; i < 21; i++)
			pinAt(me, "火锅" + i, "6", lat);
		MainActivity m = main(lat);
		m.findViewById(R.id.img_menu).performClick();
		m.findViewById(R.id.rb_type_food).performClick();
		waitFor(() -> typeItems(m).size() == 4);
		// Index 1 is the first tag after the leading entry, the one these pins were published
		// under.
		pick(m, 1);
		Fragment f = m.kuaiPin_listByTag_fragment;
		waitFor(() -> f.isAdded() && titles(f).size() == 20);
		pullUpFailsThenLoads(f, "火锅20");
		leaveAndComeBack(m, f);
	}
}
