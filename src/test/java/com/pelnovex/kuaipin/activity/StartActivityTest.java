/*
 * Covers the launch screen's two steps: fill the local Tag table from the server, then go to
 * MainActivity if a saved login is accepted, or to LoginActivity otherwise. tagCount reads the Tag
 * table directly to tell whether the download happened. Failures are forced by pointing the HTTP
 * proxy at port 1 and restoring the saved port afterwards. The last test also restarts the app and
 * checks that chat messages go out as the restored user.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.db.MySQLhelper;
import com.pelnovex.kuaipin.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends AppTestBase {

	/**
	 * Opens the same database by name and version 1. count(*) always yields exactly one row, so
	 * moveToFirst needs no check.
	 */
	private int tagCount() {
		SQLiteDatabase db = new MySQLhelper(app(), "Kuaipin", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from Tag", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void firstStartDownloadsTagsThenAsksToLogIn() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitStarted(a, LoginActivity.class);
		// More than five rows counts as proof that the tag download ran.
		assertTrue(tagCount() > 5);
	}

	@Test
	public void firstStartWithSavedLoginLogsInToMain() throws Exception {
		String uid = loggedIn("小明", "1").getId();
		// The saved uid and password stay, but the in-memory user is cleared, so StartActivity
		// must log in again from the saved values.
		app().setUser(null);
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitStarted(a, MainActivity.class);
		assertEquals(uid, app().getUid());
		assertTrue(app().isHXLogin);
		assertEquals("小明", app().getCurrentUser().getName());
	}

	// 下载标签失败, 或保存的密码被拒: 提示后进登录界面
	@Test
	public void firstStartFailureIsToldAndAsksToLogIn() throws Exception {
		loggedIn("小刚", "1");
		app().setPassword("wrong");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			// With the network cut, the tag download fails first, which gives the network toast.
			// After the port is restored, the next start downloads the tags and then tries the
			// wrong password, which gives the login-failure toast.
			waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("网络异常,请重试", ShadowToast.getTextOfLatestToast());
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		assertEquals("登陆失败,请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(tagCount() > 5);
	}

	@Test
	public void withTagsGoesStraightOn() throws Exception {
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		int tags = tagCount();
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		String phone = newPhone();
		User me = register(phone, "小红", "0");
		waitStarted(LoginActivityTest.login(phone, "pw" + phone), MainActivity.class);
		// 重新启动应用: 聊天SDK自动登录上次的用户
		app().onCreate();
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), MainActivity.class);
		// Later starts find the tags already there and leave the count as it was.
		assertEquals(tags, tagCount());
		String pid = publish(me, "早茶", "6", 3, "2");
		PinChatActivity c = Robolectric.buildActivity(PinChatActivity.class, new Intent().putExtra("pid", pid)).setup().get();
		ListView lv = c.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter() != null);
		((EditText) c.findViewById(R.id.et_content)).setText("到了");
		c.findViewById(R.id.btn_send_text).performClick();
		String hx = get("m=kuaipin_v2&a=detail&id=" + pid).getJSONObject("kuaipin").getString("hx_id");
		// The sent message is stored in the conversation keyed by the pin's hx_id, with the phone
		// number as sender. This shows the chat session restored on restart belongs to the
		// logged-in user.
		assertEquals(phone, EMChatManager.getInstance().getConversation(hx).getMessage(0).getFrom());
	}
}
