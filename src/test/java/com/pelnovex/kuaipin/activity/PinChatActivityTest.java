/*
 * Drives the pin chat screen against the test server and the chat library's in-process managers.
 * It covers the pin title and countdown, sending text, pictures and voice, owner actions on
 * members and on time, joining, and row layouts. open() reads the pin's detail as the logged-in
 * user and builds the screen with pid, isjoin and the group id. The controller is kept in ctl, so
 * close() destroys the previous screen both at the start of open() and after every test. msg()
 * builds messages with the same attributes the app sets.
 */
package com.pelnovex.kuaipin.activity;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.easemob.chat.*;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.User;

import java.io.File;
import java.net.*;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class PinChatActivityTest extends AppTestBase {
	/**
	 * The controller, activity, pin id and group id of the screen now open. open() sets all four,
	 * and the helpers below read them.
	 */
	private ActivityController<PinChatActivity> ctl;
	private PinChatActivity a;
	private String pid, hx;

	@After
	public void close() {
		// Tests that never open a screen leave ctl null, so destroy is only called on a built
		// controller.
		if (ctl != null)
			ctl.destroy();
		ctl = null;
	}

	/** 拍照的文件地址要经媒体库转换 */
	public static class Media extends ContentProvider {
		/**
		 * Answers every call, whatever the method, by wrapping arg as a file Uri under
		 * EXTRA_STREAM. Its query returns an empty cursor with only _id, so a lookup by media id
		 * finds no path.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] { "_id" }); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static void media() {
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		// Creates the parent folders first, then writes a real 8 by 8 PNG that the app can decode.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", f);
		return f;
	}

	private static JSONObject detail(User u, String pid) throws Exception {
		return get("m=kuaipin_v2&a=detail&uid=" + u.getId() + "&id=" + pid).getJSONObject("kuaipin");
	}

	private static void join(User u, String pid) throws Exception {
		get("m=kuaipin_v2&a=join&uid=" + u.getId() + "&pinid=" + pid);
	}

	/** 登录的用户打开快拼的聊天 */
	private void open(String pid) throws Exception {
		close();
		this.pid = pid;
		// The detail is asked for as the current user, so isjoin reflects this user's membership.
		JSONObject k = detail(app().getCurrentUser(), pid);
		hx = k.getString("hx_id");
		ctl = Robolectric.buildActivity(PinChatActivity.class,
				new Intent().putExtra("pid", pid).putExtra("isjoin", k.getInt("isjoin")).putExtra("hxid", hx)).setup();
		a = ctl.get();
		// Rows are only read once the list has an adapter.
		waitFor(() -> lv().getAdapter() != null);
	}

	private User ownPin() throws Exception {
		User me = loggedIn("阿强", "1");
		// The pin is published and opened by the same user, so the owner's controls are shown.
		open(publish(me, "周末火锅", "6", 4, "2"));
		return me;
	}

	private ListView lv() {
		return a.findViewById(R.id.listview);
	}

	private <T extends View> T v(int id) {
		return a.findViewById(id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String t(int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private int count() {
		return lv().getCount();
	}

	private View row(int i) {
		// Builds the row fresh from the adapter, so it works whether or not the list has laid out
		// its children.
		return lv().getAdapter().getView(i, null, lv());
	}

	private EMMessage msg(User from, boolean own, MessageBody b) {
		// The type follows the body: text, image, and voice for anything else.
		EMMessage.Type t = b instanceof TextMessageBody ? EMMessage.Type.TXT
				: b instanceof ImageMessageBody ? EMMessage.Type.IMAGE : EMMessage.Type.VOICE;
		// own gives a send message, shown on the right, and otherwise a receive message, shown on
		// the left.
		EMMessage m = own ? EMMessage.createSendMessage(t) : EMMessage.createReceiveMessage(t);
		m.setFrom(from.getId());
		m.setReceipt(hx);
		m.addBody(b);
		String[] kv = { "isExitMsg", "0", "nickname", from.getName(), "uid", from.getId(), "pid", pid, "sex", from.getSex(),
				"head_url", "", "constellation", from.getConstellation() };
		// kv holds keys and values in pairs, so it is read two entries at a time.
		for (int i = 0; i < kv.length; i += 2)
			m.setAttribute(kv[i], kv[i + 1]);
		return m;
	}

	/** 行里各视图id的顺序, 用来认出行的布局 */
	private static String ids(View v) {
		// Collects the entry names of views that have an id, depth first; two views with the same
		// id order give equal strings.
		String s = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += ids(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private String layout(int id) {
		// Inflates the layout with no parent, so its id order can be compared with a row's.
		return ids(a.getLayoutInflater().inflate(id, null));
	}

	private void pick(int item) {
		v(R.id.btn_pic).performClick();
		// In the picture dialog, item 0 starts the camera and item 1 the gallery, as the tests use
		// them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private void touch(View b, int action) {
		// One touch at the origin with the given action is enough to press or release the button.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test // 10: 快拼与倒计时, 发文字 (空的被提示), 长按复制
	public void showsPinCountsDownSendsAndCopiesText() throws Exception {
		ownPin();
		assertEquals("周末火锅", t(R.id.tv_pin_title));
		// The test expects the countdown to start with 02:59; waiting for a different string then
		// shows it is ticking.
		waitFor(() -> t(R.id.tv_time).startsWith("02:59"));
		String s = t(R.id.tv_time);
		waitFor(() -> !t(R.id.tv_time).equals(s));
		v(R.id.btn_send_text).performClick();
		// An empty field sends nothing, so only the later text makes a row.
		assertEquals("请输入聊天内容", ShadowToast.getTextOfLatestToast());
		((EditText) v(R.id.et_content)).setText("七点见");
		v(R.id.btn_send_text).performClick();
		assertEquals(1, count());
		assertEquals("七点见", text(row(0), R.id.tv_content));
		// The sent text is also stored as the first message of the group's conversation.
		assertEquals("七点见", ((TextMessageBody) EMChatManager.getInstance().getConversation(hx).getMessage(0).getBody()).getMessage());
		// Calls the long-click listener directly on row 0 to copy its text.
		lv().getOnItemLongClickListener().onItemLongClick(lv(), row(0), 0, 0);
		assertEquals("七点见", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test // 10: 图库和拍照的图片, 按住说话的语音
	public void sendsPicturesAndVoice() throws Exception {
		ownPin();
		media();
		File f = png(new File(a.getFilesDir(), "p.png"));
		pick(1);
		// The gallery returns a file Uri, whose path becomes the image's local url.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// 媒体库里查不到路径的图片被提示
		pick(1);
		// This content Uri goes through the Media provider, whose empty cursor gives no path.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
		pick(0);
		Intent cam = shadowOf(a).getNextStartedActivity();
		// The camera intent names its output file. The test writes a PNG there and returns
		// RESULT_OK with no data.
		File shot = png(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(cam, RESULT_OK, null);
		// Voice recording needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		v(R.id.img_tab).performClick();
		touch(v(R.id.btn_pressToSpeak), MotionEvent.ACTION_DOWN);
		// Holding for three seconds of looper time gives a voice length shown as 3".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		touch(v(R.id.btn_pressToSpeak), MotionEvent.ACTION_UP);
		// Three rows: two pictures and the voice; the failed content Uri added none.
		assertEquals(3, count());
		EMConversation c = EMChatManager.getInstance().getConversation(hx);
		assertEquals(f.getPath(), ((ImageMessageBody) c.getMessage(0).getBody()).getLocalUrl());
		assertEquals(shot.getPath(), ((ImageMessageBody) c.getMessage(1).getBody()).getLocalUrl());
		assertEquals(EMMessage.Type.VOICE, c.getMessage(2).getType());
		assertEquals("3\"", text(row(2), R.id.tv_length));
	}

	@Test // 10: 别人的消息到来; 群主点成员头像: 查看资料, 踢出群组
	public void memberMessageArrivesOwnerOpensProfileAndRemovesMember() throws Exception {
		User o = register(newPhone(), "小红", "0");
		User me = ownPin();
		join(o, pid);
		// 别的快拼的消息不被拦截, 后面的接收者也收到
		int[] seen = { 0 };
		// Registered after the screen's own receiver, this counts each new-message broadcast that
		// gets past the screen.
		a.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				seen[0]++;
			}
		}, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
		MyPinActivityTest.receive(publish(me, "夜宵", "6", 4, "2"), o);
		assertEquals(1, seen[0]);
		EMChatManager.getInstance().receiveMessage(msg(o, false, new TextMessageBody("我到了")));
		waitFor(() -> count() == 1);
		// The count is still 1, so the message for this pin did not reach the later receiver.
		assertEquals(1, seen[0]);
		assertEquals(layout(R.layout.msg_item_left), ids(row(0)));
		assertEquals("小红", text(row(0), R.id.tv_name));
		assertEquals("我到了", text(row(0), R.id.tv_content));
		row(0).findViewById(R.id.img_icon).performClick();
		// Item 0 opens the member's profile with their uid; item 1, below, removes them after the
		// confirm button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(o.getId(), waitStarted(a, EditMyInfoActivity.class).getStringExtra("uid"));
		row(0).findViewById(R.id.img_icon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> count() == 2);
		// The removal adds a row with the notice in tv_time. The server then shows the member out
		// and the count at 1.
		assertEquals("小红已被群主移出群组", text(row(1), R.id.tv_time));
		assertEquals(0, detail(o, pid).getInt("isjoin"));
		assertEquals("1", detail(me, pid).getString("membernum"));
	}

	@Test // 10: 群主加一小时、减一小时
	public void ownerAddsAndTakesAnHour() throws Exception {
		ownPin();
		v(R.id.img_time_plus).performClick();
		// Each button moves the end by one hour, so the hours go from 02 to 03 and back.
		waitFor(() -> t(R.id.tv_time).startsWith("03:59"));
		v(R.id.img_time_minus).performClick();
		waitFor(() -> t(R.id.tv_time).startsWith("02:59"));
		// 修改时间后倒计时仍是每秒一次
		long s = secs(t(R.id.tv_time));
		Thread.sleep(3000);
		// Called with a condition that is already true, only so queued work can run and the shown
		// time catches up after the sleep.
		waitFor(() -> true);
		assertTrue(s - secs(t(R.id.tv_time)) <= 4);
		// 离开五秒再回来, 倒计时算上离开的时间
		long left = secs(t(R.id.tv_time));
		ctl.pause().stop();
		Thread.sleep(5000);
		ctl.restart().resume();
		Thread.sleep(1500);
		waitFor(() -> true);
		assertTrue(left - secs(t(R.id.tv_time)) >= 5);
		// 网络出错时提示, 加载框关闭, 倒计时继续
		System.setProperty("http.proxyPort", "1");
		try {
			v(R.id.img_time_plus).performClick();
			waitToast("网络异常");
		} finally {
			System.setProperty("http.proxyPort", "" + server.port());
		}
		// The loading dialog for the failed request must be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String e = t(R.id.tv_time);
		waitFor(() -> !t(R.id.tv_time).equals(e));
	}

	private long secs(String t) {
		String[] p = t.split(":");
		// Parses h:mm:ss into seconds, for example 02:59:30 gives 2*3600 + 59*60 + 30 = 10770.
		return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
	}

	@Test // 10: 被移出的成员得到提示并离开
	public void removedMemberIsToldAndLeaves() throws Exception {
		String p = publish(register(newPhone(), "群主", "1"), "周末火锅", "6", 4, "2");
		join(loggedIn("小李", "1"), p);
		open(p);
		// Tells the chat library directly that this user was removed from the group; the screen
		// answers with a dialog.
		EMGroupManager.getInstance().notifyUserRemoved(hx, "周末火锅");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你被群创建者从此群中移除", shadowOf(d).getMessage().toString());
		d.getButton(BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}

	@Test // 10: 非成员在聊天里加入
	public void nonMemberJoinsFromTheChat() throws Exception {
		String p = publish(register(newPhone(), "群主", "1"), "周末火锅", "6", 4, "2");
		User me = loggedIn("小王", "0");
		open(p);
		// For a non-member, the join button stands in for the input field until the join succeeds.
		assertEquals(View.VISIBLE, v(R.id.btn_join).getVisibility());
		assertEquals(View.GONE, v(R.id.et_content).getVisibility());
		v(R.id.btn_join).performClick();
		waitFor(() -> v(R.id.et_content).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, v(R.id.btn_join).getVisibility());
		assertEquals(1, detail(me, p).getInt("isjoin"));
	}

	@Test // 规则: 不足一小时时减时先问, 结束后不能再改时间, 显示回味时间
	public void takingTheLastHourAsksAndEndsThePin() throws Exception {
		User me = loggedIn("阿强", "1");
		String p = publish(me, "周末火锅", "6", 4, "2");
		get("m=kuaipin_v2&a=setEndTime&uid=" + me.getId() + "&pinid=" + p + "&endtime=-7201");
		open(p);
		assertEquals(View.VISIBLE, v(R.id.img_time_minus).getVisibility());
		// 取消时倒计时继续
		v(R.id.img_time_minus).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
		String s = t(R.id.tv_time);
		waitFor(() -> !t(R.id.tv_time).equals(s));
		v(R.id.img_time_minus).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前时间距快拼结束时间已不足一小时,是否直接结束该活动?", shadowOf(d).getMessage().toString());
		d.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> t(R.id.tv_text).equals("拼友回味保留时间"));
		assertEquals(View.INVISIBLE, v(R.id.img_time_minus).getVisibility());
		// After ending, the server reports an end time of zero or less.
		assertTrue(detail(me, p).getLong("endtime") <= 0);
	}

	@Test // 规则: 加入时服务器的拒绝被提示
	public void joinRefusalsAreTold() throws Exception {
		User o = register(newPhone(), "群主", "1");
		// The first pin is refused over its sex setting. The second is refused as full once
		// another member has joined.
		String men = publish(o, "周末篮球", "9", 4, "1"), full = publish(o, "周末火锅", "6", 2, "2");
		join(register(newPhone(), "小张", "1"), full);
		loggedIn("小王", "0");
		for (String[] c : new String[][] { { men, "对不起,性别不符" }, { full, "对不起,快拼群组已经满员了" } }) {
			open(c[0]);
			v(R.id.btn_join).performClick();
			waitToast(c[1]);
			// A refusal leaves the join button in place.
			assertEquals(View.VISIBLE, v(R.id.btn_join).getVisibility());
		}
	}

	@Test // 规则: 行的布局由消息的种类和方向决定
	public void rowLayoutFollowsMessageKind() throws Exception {
		User o = register(newPhone(), "小红", "0");
		User me = ownPin();
		File f = png(new File(a.getFilesDir(), "r.png"));
		EMMessage exit = msg(o, false, new TextMessageBody("小红已被群主移出群组"));
		// An isExitMsg of "1" selects the notice layout, whoever sent the message.
		exit.setAttribute("isExitMsg", "1");
		EMMessage[] ms = { exit, msg(me, true, new TextMessageBody("好")), msg(o, false, new TextMessageBody("好")),
				msg(me, true, new ImageMessageBody(f)), msg(o, false, new ImageMessageBody(f)),
				msg(me, true, new VoiceMessageBody(f, 2)), msg(o, false, new VoiceMessageBody(f, 2)) };
		int[] rows = { R.layout.msg_item_exit, R.layout.msg_item_right, R.layout.msg_item_left, R.layout.msg_item_image_right,
				R.layout.msg_item_image_left, R.layout.msg_item_voice_right, R.layout.msg_item_voice_left };
		// Messages are added straight to the conversation; pausing and resuming below makes the
		// screen reload them.
		for (EMMessage m : ms)
			EMChatManager.getInstance().getConversation(hx).addMessage(m);
		// 没有本应用属性的消息按不支持的类型显示
		EMMessage bare = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		bare.addBody(new TextMessageBody("好"));
		EMChatManager.getInstance().getConversation(hx).addMessage(bare);
		ctl.pause().resume();
		// Eight rows: the seven built messages plus the one without the app's attributes.
		assertEquals(8, count());
		for (int i = 0; i < 7; i++)
			assertEquals(layout(rows[i]), ids(row(i)));
		assertEquals("该版本暂不支持此种类型消息展示", text(row(7), R.id.tv_content));
	}

	@Test // 规则: 详情未到时回到界面、收到消息、发文字都不出错
	public void nothingFailsBeforeTheDetailArrives() throws Exception {
		User o = register(newPhone(), "小红", "0");
		pid = publish(loggedIn("阿强", "1"), "周末火锅", "6", 4, "2");
		hx = MyPinActivityTest.hx(pid);
		// A local socket that never accepts keeps the detail request pending for the whole block.
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + slow.getLocalPort());
			// Only pid is passed, so isjoin and hxid are absent, unlike in open().
			ctl = Robolectric.buildActivity(PinChatActivity.class, new Intent().putExtra("pid", pid)).setup();
			a = ctl.get();
			ctl.pause().stop().restart().resume();
			EMChatManager.getInstance().receiveMessage(msg(o, false, new TextMessageBody("在吗")));
			((EditText) v(R.id.et_content)).setText("七点见");
			v(R.id.btn_send_text).performClick();
			Thread.sleep(1500);
			shadowOf(Looper.getMainLooper()).idle();
			// Reaching this line without an exception is the check; the text still in the field
			// shows the send was held back.
			assertEquals("七点见", t(R.id.et_content));
		} finally {
			System.setProperty("http.proxyPort", "" + server.port());
		}
	}
}
