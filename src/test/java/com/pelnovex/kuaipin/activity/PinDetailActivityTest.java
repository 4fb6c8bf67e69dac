/*
 * Drives PinDetailActivity under Robolectric against the test server. It checks what the pin page
 * shows, how join, leave, report and share behave, and how the owner sets the pin picture through
 * gallery, camera and crop. Server state is set up and read back through get with m/a query
 * strings, so most screen checks are paired with a check of the server record. open returns only
 * after the page has loaded its detail, so tests call it before clicking anything. Each test
 * registers fresh users with newPhone, so pins and memberships from other tests don't interfere.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.User;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PinDetailActivityTest extends AppTestBase {

	/**
	 * Reads the pin record for uid. Tests pass a member's id to read that user's isjoin flag, and
	 * an empty uid when they only need pin fields such as hx_id.
	 */
	private static JSONObject detail(String pid, String uid) throws Exception {
		return get("m=kuaipin_v2&a=detail&uid=" + uid + "&id=" + pid).getJSONObject("kuaipin");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup runs the activity through create, start and resume. The method then waits until the
	 * grid has an adapter and the pin name text is non-empty, since both appear only after the
	 * detail load. The grid view is looked up once because it already exists after setup.
	 */
	private static PinDetailActivity open(Intent it) {
		PinDetailActivity a = Robolectric.buildActivity(PinDetailActivity.class, it).setup().get();
		GridView g = a.findViewById(R.id.gridview);
		waitFor(() -> g.getAdapter() != null && !text(a, R.id.tv_pin_name).isEmpty());
		return a;
	}

	private static PinDetailActivity open(String pid) throws Exception {
		// Launches with the two extras the page needs, pid and the pin's hx_id as hxid. The hx_id
		// is read from the server with an empty uid.
		return open(new Intent(app(), PinDetailActivity.class).putExtra("pid", pid).putExtra("hxid", detail(pid, "").getString("hx_id")));
	}

	/**
	 * Joins a user on the server directly, without the UI. Tests use this to make a pin full or to
	 * make the viewer already a member.
	 */
	private static void join(String pid, User u) throws Exception {
		get("m=kuaipin_v2&a=join&uid=" + u.getId() + "&pinid=" + pid);
	}

	/**
	 * The server's replies to a click show as toasts, so this waits for the expected text rather
	 * than reading the latest toast at once.
	 */
	private static void tap(Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		waitToast(toast);
	}

	@Test
	public void showsPinAndJoinsIntoChat() throws Exception {
		User owner = register(newPhone(), "老王", "1");
		String pid = publish(owner, "周末吃火锅", "6", 3, "2");
		User me = loggedIn("小李", "0");
		PinDetailActivity a = open(pid);
		assertEquals("周末吃火锅", text(a, R.id.tv_pin_name));
		assertEquals("王府井大街", text(a, R.id.tv_pin_address));
		assertEquals("火锅", text(a, R.id.tv_type));
		assertEquals("男女不限", text(a, R.id.tv_pin_sex));
		assertEquals("3", text(a, R.id.tv_pin_count));
		assertEquals("老王", text(a, R.id.tv_username));
		// Nobody has joined yet, so the grid holds a single entry. This entry is the owner, since
		// the owner alone fills the count.
		assertEquals(1, ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
		Button join = a.findViewById(R.id.btn_join);
		assertEquals("加入该群", join.getText().toString());
		join.performClick();
		// Joining opens PinChatActivity with the same pid. The server afterwards reports isjoin 1
		// for the viewer.
		assertEquals(pid, waitStarted(a, PinChatActivity.class).getStringExtra("pid"));
		assertEquals(1, detail(pid, me.getId()).getInt("isjoin"));
	}

	@Test
	public void serverRefusalsAreTold() throws Exception {
		User owner = register(newPhone(), "老张", "0");
		User man = loggedIn("大刘", "1");
		String full = publish(owner, "两人桌", "6", 2, "2");
		// The pin allows 2 and one joiner is added, so the owner plus that joiner make it full.
		join(full, register(newPhone(), "路人", "1"));
		tap(open(full), R.id.btn_join, "对不起,快拼群组已经满员了");
		// The viewer was logged in with "1", while this pin is published with "0" as its last
		// argument; the join is refused with the sex message.
		tap(open(publish(owner, "姐妹逛街", "11", 5, "0")), R.id.btn_join, "对不起,性别不符");
		String in = publish(owner, "打篮球", "9", 5, "2");
		// The page is opened before the server-side join, so it still shows the join button. The
		// click then gets the server's already-joined reply rather than acting on the page's stale
		// state.
		PinDetailActivity a = open(in);
		join(in, man);
		tap(a, R.id.btn_join, "您已经加入过了");
		String over = publish(owner, "看电影", "13", 5, "2");
		get("m=kuaipin_v2&a=setEndTime&uid=" + owner.getId() + "&pinid=" + over + "&endtime=-" + 4 * 3600);
		tap(open(over), R.id.btn_join, "对不起,时间限制");
	}

	@Test // 规则: 详情没取到时点图片不出错
	public void pictureTapWithoutDetailDoesNothing() throws Exception {
		String pid = publish(register(newPhone(), "老孙", "1"), "去唱歌", "14", 4, "2");
		loggedIn("小吴", "0");
		// With the HTTP proxy at port 1 the detail request fails, as the error toast below shows.
		// The finally puts back the test server's port even if an assertion throws, so later tests
		// still reach the server.
		System.setProperty("http.proxyPort", "1");
		try {
			// Built directly instead of with open, which would wait for a detail that never
			// arrives.
			PinDetailActivity a = Robolectric.buildActivity(PinDetailActivity.class, new Intent().putExtra("pid", pid)).setup().get();
			waitToast("获取数据出错");
			a.findViewById(R.id.img).performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			System.setProperty("http.proxyPort", "" + server.port());
		}
	}

	@Test // 规则: 聊天界面已关时也能退出
	public void memberLeavesWithNoChatOpen() throws Exception {
		String pid = publish(register(newPhone(), "老赵", "1"), "桌游局", "15", 4, "2");
		User me = loggedIn("小周", "1");
		join(pid, me);
		ActivityController<PinChatActivity> cc = Robolectric.buildActivity(PinChatActivity.class, new Intent().putExtra("pid", pid)).setup();
		waitFor(() -> ((ListView) cc.get().findViewById(R.id.listview)).getAdapter() != null);
		cc.pause().stop().destroy();
		PinDetailActivity a = open(pid);
		// For a member this same button leaves the pin. The page finishes once the leave is done,
		// and the server then reports isjoin 0.
		a.findViewById(R.id.btn_join).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals(0, detail(pid, me.getId()).getInt("isjoin"));
	}

	@Test
	public void memberLeavesFromChatDetail() throws Exception {
		String pid = publish(register(newPhone(), "老赵", "1"), "桌游局", "15", 4, "2");
		User me = loggedIn("小周", "1");
		join(pid, me);
		ActivityController<PinChatActivity> cc = Robolectric.buildActivity(PinChatActivity.class, new Intent().putExtra("pid", pid)).setup();
		PinChatActivity chat = cc.get();
		waitFor(() -> ((ListView) chat.findViewById(R.id.listview)).getAdapter() != null);
		// On the chat page btn_option opens the pin detail. The intent it starts is reused
		// unchanged, so the page gets the chat's extras.
		chat.findViewById(R.id.btn_option).performClick();
		PinDetailActivity a = open(waitStarted(chat, PinDetailActivity.class));
		Button leave = a.findViewById(R.id.btn_join);
		assertEquals("退出该群", leave.getText().toString());
		leave.performClick();
		waitFor(() -> a.isFinishing());
		// Leaving must report RESULT_OK to the chat, mark PinChatActivity's static groupListener
		// as a self exit, and broadcast REFRESH_LIST.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(PinChatActivity.groupListener.isExitBySelf());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "REFRESH_LIST".equals(i.getAction())));
		assertEquals(0, detail(pid, me.getId()).getInt("isjoin"));
		// The chat is destroyed only here, so it stays alive for the whole leave.
		cc.pause().stop().destroy();
	}

	@Test
	public void reportsAndSharesToWeChat() throws Exception {
		String pid = publish(register(newPhone(), "老孙", "1"), "去唱歌", "14", 4, "2");
		loggedIn("小吴", "0");
		PinDetailActivity a = open(pid);
		// On this page btn_option reports the pin, while on the chat page the same id opens
		// details.
		tap(a, R.id.btn_option, "举报成功");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.tencent.mm";
		ri.activityInfo.name = "com.tencent.mm.ui.tools.ShareImgUI";
		// Registers a handler for ACTION_SEND in package com.tencent.mm, so the share path finds
		// that app through the package manager.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm"), ri);
		a.findViewById(R.id.btn_share).performClick();
		// The share button opens a popup, and its rela_share_wxpy view starts the send to
		// com.tencent.mm.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.rela_share_wxpy).performClick();
		Intent wx = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		// The shared link must end with index.php?id= followed by the pid.
		assertTrue(wx.getStringExtra("webpageUrl").endsWith("index.php?id=" + pid));
	}

	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void ownerSetsPinPicture() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		User me = loggedIn("老钱", "1");
		String pid = publish(me, "羽毛球", "10", 4, "2");
		PinDetailActivity a = open(pid);
		// 图库给出读不到路径的图片时提示
		a.findViewById(R.id.img).performClick();
		((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// 图库里的原图不被截图盖掉
		Uri picked = Uri.parse("content://gallery/2");
		// This cursor reports one row and returns the file path for every column, whatever column
		// name the activity asks for. close does nothing, so the cursor can be read again.
		shadowOf(a.getContentResolver()).setCursor(picked, new org.robolectric.fakes.BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String c) { return 0; }
			public String getString(int i) { return "/sdcard/DCIM/a.png"; }
			public void close() { }
		});
		a.findViewById(R.id.img).performClick();
		((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Intent cut = shadowOf(a).getNextStartedActivity();
		// The crop reads the gallery file itself, and its EXTRA_OUTPUT is a separate file whose
		// path contains UI_.
		assertEquals("/sdcard/DCIM/a.png", cut.getData().getPath());
		assertTrue(((Uri) cut.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().contains("UI_"));
		a.findViewById(R.id.img).performClick();
		((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		// Popup child 0 starts the camera with an EXTRA_OUTPUT file Uri.
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real 8x8 PNG to the camera's output path, so the crop and upload that follow
		// have an actual image file.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		// The camera result carries no data, so the page must rely on its own output path to start
		// the crop.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// No picture is recorded on the server until the crop result comes back.
		assertEquals("", detail(pid, me.getId()).getString("picurl"));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		// The upload after the crop is asynchronous, so this waits until the server's picurl ends
		// in .png. The checked exception from detail is rethrown unchecked because the lambda
		// cannot throw it.
		waitFor(() -> {
			try {
				return detail(pid, me.getId()).getString("picurl").endsWith(".png");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
