/*
 * Checks how incoming chat messages and a login conflict reach the user. A message that arrives
 * while MainActivity is stopped must post exactly one notification, and its pending intent opens
 * that pin's chat showing the message. After main is back in front, the same kind of message posts
 * none. A conflict disconnect clears the uid and shows a dialog whose OK button opens
 * LoginActivity and finishes main.
 */
package com.pelnovex.kuaipin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.activity.*;
import com.pelnovex.kuaipin.model.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatNoticeTest extends AppTestBase {

	/**
	 * Idles the main looper first so that queued work has posted its notifications before the
	 * manager is read.
	 */
	private static List<Notification> notices() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageInBackgroundPostsNoticeLeadingToChat() throws Exception {
		User me = loggedIn("小青", "0"), other = register(newPhone(), "老周", "1");
		String pid = publish(me, "夜宵", "6", 5, "2");
		// Marks the guide as already shown so MainActivity opens straight to its normal screen.
		app().getSharedPreferences("SHOW_GUIDE", 0).edit().putBoolean("isShowed", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// 主界面在后台: 暂停并停止, 它的接收者仍在
		main.pause().stop();
		MyPinActivityTest.receive(pid, other);
		assertEquals(1, notices().size());
		Notification n = notices().get(0);
		assertEquals("你的好友老周发来了一条消息哦", shadowOf(n).getContentText());
		// 点通知: 这个快拼的聊天, 显示着这条消息
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PinChatActivity.class.getName(), it.getComponent().getClassName());
		ActivityController<PinChatActivity> chat = Robolectric.buildActivity(PinChatActivity.class, it).setup();
		ListView lv = chat.get().findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
		assertEquals("在吗", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_content)).getText().toString());
		// 回到前台的主界面时不发通知
		chat.pause().stop().destroy();
		main.restart().resume();
		MyPinActivityTest.receive(pid, other);
		assertTrue(notices().isEmpty());
	}

	@Test
	public void loginElsewhereLogsOutWithNotice() throws Exception {
		loggedIn("小橙", "1");
		MainActivity m = MainActivityTest.main(LAT);
		// Makes the chat manager report a disconnect with conflict, as if the account had logged
		// in on another device.
		EMChatManager.getInstance().serverDisconnect("conflict");
		assertNull(app().getUid());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号已在别处登陆,您已被迫下线", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitStarted(m, LoginActivity.class);
		assertTrue(m.isFinishing());
	}
}
