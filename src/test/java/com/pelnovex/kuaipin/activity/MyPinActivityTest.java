/*
 * Checks the list of pins the user has joined or published, and the unread counts shown for them
 * there and as the badge on the main screen. receive() puts a text message straight into the chat
 * manager. It sets the attributes the app reads: exit flag, nickname, uid and pid. It then idles
 * the main looper, so the app's handlers have run before the asserts.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPinActivityTest extends AppTestBase {

	public static String hx(String pid) throws Exception {
		// Reads the pin's chat group id from the detail call; the tests use it as the conversation
		// and receipt id.
		return get("m=kuaipin_v2&a=detail&id=" + pid).getJSONObject("kuaipin").getString("hx_id");
	}

	/** 聊天服务器推来 from 在快拼 pid 的群里发的一条消息 */
	public static void receive(String pid, User from) throws Exception {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.setFrom(from.getPhone());
		msg.setReceipt(hx(pid));
		msg.addBody(new TextMessageBody("在吗"));
		msg.setAttribute("isExitMsg", "0");
		msg.setAttribute("nickname", from.getName());
		msg.setAttribute("uid", from.getId());
		msg.setAttribute("pid", pid);
		EMChatManager.getInstance().receiveMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 显示着的文字, 隐藏时为空 */
	private static String shown(View v) {
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	@Test
	public void listsJoinedPinsWithUnreadBadges() throws Exception {
		User me = loggedIn("小白", "0"), other = register(newPhone(), "老赵", "1");
		String a = publish(other, "一起吃", "6", 5, "2"), c = publish(me, "我发的", "9", 5, "2");
		// A pin the user never joined; it must not appear in the list.
		publish(other, "没加入", "6", 5, "2");
		get("m=kuaipin_v2&a=join&uid=" + me.getId() + "&pinid=" + a);
		receive(a, other);
		receive(a, other);
		MyPinActivity p = Robolectric.buildActivity(MyPinActivity.class).setup().get();
		ListView lv = (ListView) p.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		View r0 = lv.getAdapter().getView(0, null, lv), r1 = lv.getAdapter().getView(1, null, lv);
		// Expected order is the user's own pin first, with its badge hidden, then the joined pin
		// showing its two unread messages.
		assertEquals("我发的 ", shown(r0.findViewById(R.id.tv_name)) + " " + shown(r0.findViewById(R.id.badge)));
		assertEquals("一起吃 2", shown(r1.findViewById(R.id.tv_name)) + " " + shown(r1.findViewById(R.id.badge)));
		lv.performItemClick(r1, 1, 0);
		Intent it = waitStarted(p, PinChatActivity.class);
		assertEquals(a, it.getStringExtra("pid"));
		assertEquals(hx(a), it.getStringExtra("hxid"));
	}

	@Test
	public void mainBadgeCountsUnreadOfMyPins() throws Exception {
		User me = loggedIn("小灰", "1"), other = register(newPhone(), "老钱", "1");
		String a = publish(other, "一起跑", "9", 5, "2"), b = publish(other, "没加入", "9", 5, "2"), c = publish(me, "我发的", "6", 5, "2");
		get("m=kuaipin_v2&a=join&uid=" + me.getId() + "&pinid=" + a);
		MainActivity m = MainActivityTest.main(LAT);
		receive(a, other);
		receive(b, other);
		receive(c, other);
		receive(c, other);
		// The badge counts only joined and own pins: 1 for a plus 2 for c makes 3, and b's message
		// does not count.
		waitFor(() -> "3".equals(shown(m.findViewById(R.id.badge))));
		m.findViewById(R.id.btn_pining).performClick();
		waitStarted(m, PingActivity.class);
		m.findViewById(R.id.tv_mypin).performClick();
		waitStarted(m, MyPinActivity.class);
	}
}
