/*
 * Drives the login screen through its phone field, password field and login button. A correct
 * login for a registered account must store the user and move to the main screen. A wrong password
 * or an empty field only shows a toast.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	/**
	 * Each call builds a fresh login screen, so no attempt sees the text or state left by an
	 * earlier one.
	 */
	static LoginActivity login(String phone, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_phone)).setText(phone);
		((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void logsInToMain() throws Exception {
		String phone = newPhone();
		String uid = register(phone, "小红", "0").getId();
		LoginActivity a = login(phone, "pw" + phone);
		waitStarted(a, MainActivity.class);
		assertEquals(uid, app().getUid());
		assertEquals(phone, app().getUsername());
		assertTrue(a.isFinishing());
	}

	// 密码错误、手机号或密码为空都有提示, 不进入主界面
	@Test
	public void wrongPasswordOrEmptyFieldIsTold() throws Exception {
		String phone = newPhone();
		register(phone, "小红", "0");
		LoginActivity a = login(phone, "wrong");
		waitToast("账号或密码错误");
		assertNull(app().getUid());
		assertFalse(a.isFinishing());
		login("", "pw");
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		login(phone, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// None of the three failed attempts started any activity, so none of them reached the main
		// screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
