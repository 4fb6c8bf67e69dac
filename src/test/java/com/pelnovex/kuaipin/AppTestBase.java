/*
 * Serves as the shared base for the Robolectric tests. One StubServer is started per JVM, and
 * before each test the installed versionCode is set to the version id the server reports. Helpers
 * create users and pins by calling the server directly through NetUtil at WSS, and loggedIn writes
 * credentials into MyApplication. waitFor polls a condition while advancing the main looper,
 * because background work posts its results back there.
 */
package com.pelnovex.kuaipin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** 测试的公共部分: 服务器替身、用户和快拼的准备、等待应答 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * This is the base address for every helper request; the m and a query parameters choose the
	 * server action.
	 */
	protected static final String WSS = "http://www.service.example/wss/";
	/**
	 * This location feeds setLocation and the coordinates of published pins and list queries.
	 */
	protected static final double LAT = 39.9142, LON = 116.4107;
	protected static StubServer server;
	/**
	 * The seed is the current milliseconds mod 100000, times 100, so separate runs start far
	 * apart. Example: 12345 gives 1234500. The counter is atomic, so numbers stay unique within
	 * one JVM.
	 */
	private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() % 100000) * 100);

	@BeforeClass
	public static void startServer() {
		// @BeforeClass runs once per test class; the static null check keeps one server for every
		// class in the JVM.
		if (server == null) {
			server = StubServer.start();
		}
	}

	/** 本应用就是服务器上最新的版本, 除非测试给出更新的 */
	@Before
	public void newestVersion() throws Exception {
		// This overwrites the version code that Robolectric reports for the installed package with
		// vision.id from the checkVision reply.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = get(
				"m=system&a=checkVision").getJSONObject("vision").getInt("id");
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** 一个新手机号 */
	protected static String newPhone() {
		// The counter is zero-padded to eight digits. Example: 1234501 gives "13801234501", an
		// 11-digit number.
		return "138" + String.format("%08d", seq.incrementAndGet());
	}

	/** 通过服务器替身注册一个用户, 返回其资料 */
	protected static User register(String phone, String name, String sex) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("m", "user"));
		p.add(new BasicNameValuePair("a", "sign"));
		p.add(new BasicNameValuePair("phone", phone));
		// The password is always "pw" followed by the phone; loggedIn saves the same rule.
		p.add(new BasicNameValuePair("password", "pw" + phone));
		p.add(new BasicNameValuePair("name", name));
		p.add(new BasicNameValuePair("sex", sex));
		p.add(new BasicNameValuePair("birthday", "1995-01-10"));
		// Only the userinfo object of the reply is used to build the User.
		return new User(new JSONObject(NetUtil.requestByPost(WSS, p)).getJSONObject("userinfo"));
	}

	/** 保存的登录信息, 如同登录过一样 */
	protected static User loggedIn(String name, String sex) throws Exception {
		String phone = newPhone();
		User user = register(phone, name, sex);
		MyApplication app = app();
		app.setUsername(phone);
		app.setPassword("pw" + phone);
		app.setUid(user.getId());
		app.setUser(user);
		return user;
	}

	/** 通过服务器替身发布快拼, 返回其id */
	protected static String publish(User owner, String title, String tag, int usernum, String sextag) throws Exception {
		// The end time is three hours from now, formatted in the default time zone with a one- or
		// two-digit hour.
		String end = new java.text.SimpleDateFormat("yyyy-MM-dd H:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
		// Title, address, end time and poi are URL-encoded; tag and sextag are inserted raw, so
		// they must already be URL-safe.
		String url = WSS + "?m=kuaipin_v2&a=newKuaipin&uid=" + owner.getId() + "&title=" + enc(title) + "&usernum=" + usernum
				+ "&tag=" + tag + "&sextag=" + sextag + "&address=" + enc("王府井大街") + "&lon=" + LON + "&lat=" + LAT
				+ "&endtime=" + enc(end) + "&poi=" + enc("王府井百货大楼");
		// The reply's id field is the new pin's id.
		return new JSONObject(NetUtil.requestByGet(url)).getString("id");
	}

	protected static JSONObject get(String query) throws Exception {
		return new JSONObject(NetUtil.requestByGet(WSS + "?" + query));
	}

	protected static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	/** 设备的最近位置, 如同宿主给出的一样 */
	protected static void setLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is stamped with the current time, so it reads as recent.
		l.setTime(System.currentTimeMillis());
		// This sets only the last known GPS location; no location updates are delivered.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** 一边运行主线程一边等, 直到条件成立 (最多10秒) */
	protected static void waitFor(BooleanSupplier cond) {
		// The 10-second deadline is measured by the real clock, not by Robolectric's clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Robolectric's clock moves ahead 50 ms and due main-looper tasks run; the real sleep
			// below gives background threads time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (cond.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that becomes true on
			// the last pass still succeeds; otherwise an AssertionError ends the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** 等到出现这条提示 */
	protected static void waitToast(String text) {
		// Only the newest toast is compared, so a matching toast that a later toast replaced is
		// never seen.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 等到这个界面启动了某个界面, 返回其Intent */
	protected static Intent waitStarted(Activity a, Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each poll takes one Intent from the started queue, and Intents that don't match are
			// dropped for good.
			Intent it = shadowOf(a).getNextStartedActivity();
			// Implicit Intents have no component and are skipped.
			if (it != null && it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) {
				found[0] = it;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
