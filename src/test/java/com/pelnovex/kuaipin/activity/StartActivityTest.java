package com.pelnovex.kuaipin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.db.MySQLhelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestBase {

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
		assertTrue(tagCount() > 5);
	}

	@Test
	public void firstStartWithSavedLoginLogsInToMain() throws Exception {
		String uid = loggedIn("小明", "1").getId();
		app().setUser(null);
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitStarted(a, MainActivity.class);
		assertEquals(uid, app().getUid());
		assertTrue(app().isHXLogin);
		assertEquals("小明", app().getUser_2().getName());
	}

	@Test
	public void withTagsGoesStraightOn() throws Exception {
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		int tags = tagCount();
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), LoginActivity.class);
		loggedIn("小红", "0");
		waitStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), MainActivity.class);
		assertEquals(tags, tagCount());
	}
}
