/*
 * Checks that the first main-screen launch after login opens the guide, and that once the guide's
 * start button has closed it, a later launch does not open it again.
 */
package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideActivityTest extends AppTestBase {

	private static boolean guideStarted() {
		boolean found = false;
		// Drains the whole queue instead of stopping at the first match, so the later assertFalse
		// sees only what the second launch started.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			found |= i.getComponent().getClassName().equals(GuideActivity.class.getName());
		return found;
	}

	@Test
	public void guideIsShownOnceOnFirstRun() throws Exception {
		loggedIn("小刚", "1");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(guideStarted());
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		g.findViewById(R.id.btn_start).performClick();
		assertTrue(g.isFinishing());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(guideStarted());
	}
}
