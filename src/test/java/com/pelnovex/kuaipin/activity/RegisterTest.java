/*
 * Runs sign-up from LoginActivity's register button into EditUserInfoActivity, then checks both
 * the saved account on the server and the prompts shown for missing or bad input. editor carries
 * the typed phone and password through the intent the login page starts, so every test begins with
 * it. pick drives the real DatePickerDialog, and the main looper is idled before fields or toasts
 * are read.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	/** 登录页填手机号和密码, 点注册进入资料页 */
	private EditUserInfoActivity editor(String phone) {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) l.findViewById(R.id.et_phone)).setText(phone);
		((EditText) l.findViewById(R.id.et_pwd)).setText("pw" + phone);
		l.findViewById(R.id.btn_reg).performClick();
		// The editor is built from the intent the login page started. This is how the phone and
		// the pw-prefixed password reach it, and the later server login with that password proves
		// they did.
		return Robolectric.buildActivity(EditUserInfoActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
	}

	/**
	 * The month is zero-based as in DatePicker, so (1995, 0, 10) shows 1995-01-10. Idling the main
	 * looper lets queued main-thread work after the OK click finish before the caller checks
	 * anything.
	 */
	private void pick(EditUserInfoActivity e, int y, int m, int d) {
		e.findViewById(R.id.et_birthday).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.getDatePicker().updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the latest toast. For checks answered on the device that is the prompt; server
	 * replies come later and are awaited with waitToast instead.
	 */
	private String submit(EditUserInfoActivity e) {
		e.findViewById(R.id.btn_login).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registersToMain() throws Exception {
		String phone = newPhone();
		EditUserInfoActivity e = editor(phone);
		((EditText) e.findViewById(R.id.et_nickname)).setText("小芳");
		pick(e, 1995, 0, 10);
		assertEquals("1995-01-10", ((TextView) e.findViewById(R.id.et_birthday)).getText().toString());
		// The felman choice is saved as sex "0", as the server check below shows.
		e.findViewById(R.id.felman).performClick();
		submit(e);
		waitStarted(e, MainActivity.class);
		JSONObject u = get("m=user&a=login&phone=" + phone + "&password=pw" + phone).getJSONObject("user");
		assertEquals("小芳", u.getString("username"));
		assertEquals("0", u.getString("sex"));
		assertEquals("1995-01-10", u.getString("birthday"));
		// After sign-up the app keeps the new account's uid as its current user.
		assertEquals(u.getString("uid"), app().getUid());
	}

	// 缺昵称、生日(未来日期不算)、性别各有提示; 已注册的手机号被告知
	@Test
	public void missingFieldsAndRegisteredPhoneAreTold() throws Exception {
		String phone = newPhone();
		register(phone, "老用户", "1");
		EditUserInfoActivity e = editor(phone);
		assertEquals("请输入昵称", submit(e));
		((EditText) e.findViewById(R.id.et_nickname)).setText("小芳");
		assertEquals("请设置您的生日", submit(e));
		// A date a year ahead is rejected with its own toast and leaves the birthday unset, so the
		// next submit asks for it again.
		pick(e, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		assertEquals("请选择正确时间", ShadowToast.getTextOfLatestToast());
		assertEquals("请设置您的生日", submit(e));
		pick(e, 1990, 5, 1);
		assertEquals("请设置您的性别", submit(e));
		e.findViewById(R.id.man).performClick();
		submit(e);
		// The duplicate phone is reported by the server, so the toast is awaited, and the editor
		// stays open.
		waitToast("用户已注册过");
		assertFalse(e.isFinishing());
	}
}
