/*
 * Checks that logout from settings clears the stored uid and password, finishes the screen, and
 * opens LoginActivity with FLAG_ACTIVITY_CLEAR_TASK so no earlier screen remains behind it.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

	@Test
	public void logoutOpensLogin() throws Exception {
		loggedIn("小李", "1");
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		s.findViewById(R.id.btn_logout).performClick();
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(app().getUid());
		assertNull(app().getPassword());
		assertTrue(s.isFinishing());
	}
}
