/*
 * Starts StartActivity under Robolectric with a device location set, runs the main looper until it
 * starts another Activity, then prints the server port and that Activity's short class name.
 */
package com.pelnovex.kuaipin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnovex.kuaipin.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 启动应用: 在 Robolectric 里对着服务器替身运行 StartActivity, 直到它打开第一个界面 (README 的启动命令) */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		setLocation(LAT, LON);
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The lambda writes the polled Intent into a one-element array, because a lambda can only
		// capture effectively final locals.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		System.out.println("快拼 started against the server stand-in on port " + server.port()
				+ "; first screen: " + next[0].getComponent().getShortClassName());
	}
}
