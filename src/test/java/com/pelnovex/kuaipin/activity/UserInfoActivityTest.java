package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.assertTrue;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Opens UserInfoActivity with no extras and checks that its back button finishes it.
 */
public class UserInfoActivityTest extends AppTestBase {

	@Test
	public void backCloses() {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}
}
