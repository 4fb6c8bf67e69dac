/*
 * Tests EditMyInfoActivity for the user's own profile and for someone else's, and
 * UserPicActivity's photo list. Users and photos are created on the server directly. The screen is
 * opened with a uid extra and compared with server data read back by info. Camera, gallery and
 * crop steps are played by answering started Intents with receiveResult, after writing image files
 * where the app asked for output.
 */
package com.pelnovex.kuaipin.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.Image;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.NetUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class EditMyInfoActivityTest extends AppTestBase {
	/**
	 * This field is set by open, and nick and photo read from it, so open must run first.
	 */
	private EditMyInfoActivity a;

	/** 通过服务器替身给用户加一张照片 */
	private static void addPhoto(User u) throws Exception {
		// The temp file is filled by PinChatActivityTest.png, and its bytes become the uploaded
		// photo.
		File f = PinChatActivityTest.png(File.createTempFile("pho", ".png"));
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("m", "user"));
		p.add(new BasicNameValuePair("a", "editUserinfo"));
		p.add(new BasicNameValuePair("uid", u.getId()));
		// The photo is sent as standard Base64 of the file bytes under the indexed picdata field.
		p.add(new BasicNameValuePair("picdata[0]", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
		NetUtil.requestByPost(WSS, p);
	}

	private static JSONObject info(User u) throws Exception {
		return get("m=user&a=getuser&uid=" + u.getId()).getJSONObject("userinfo");
	}

	private void open(User u) {
		a = Robolectric.buildActivity(EditMyInfoActivity.class, new Intent().putExtra("uid", u.getId())).setup().get();
		// A non-empty nickname is the sign that the profile finished loading.
		waitFor(() -> nick().getText().length() > 0);
	}

	private EditText nick() {
		return a.findViewById(R.id.et_nickname);
	}

	private View photo(int i) {
		// This is the img view inside the i-th entry of the photo strip.
		return ((ViewGroup) a.findViewById(R.id.line_showimage)).getChildAt(i).findViewById(R.id.img);
	}

	@Test // 11: 看自己的资料, 编辑并保存 (空昵称被提示)
	public void showsEditsAndSavesMyProfile() throws Exception {
		User me = loggedIn("小明", "1");
		open(me);
		Button opt = a.findViewById(R.id.btn_option);
		assertEquals("小明", nick().getText().toString());
		assertEquals("摩羯座", ((TextView) a.findViewById(R.id.tv_sex)).getText().toString());
		assertEquals("编辑", opt.getText().toString());
		// In view mode the nickname is disabled; the option button switches between viewing and
		// editing.
		assertFalse(nick().isEnabled());
		opt.performClick();
		assertTrue(nick().isEnabled());
		// A nickname of only whitespace is rejected like an empty one.
		nick().setText(" ");
		opt.performClick();
		// The toast is read without waiting, so this check must run synchronously on the click.
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		nick().setText("大明");
		((EditText) a.findViewById(R.id.et_sign)).setText("爱吃火锅");
		opt.performClick();
		waitToast("个人信息修改成功");
		assertFalse(nick().isEnabled());
		assertEquals("编辑", opt.getText().toString());
		// The server keeps the nickname in the username field.
		assertEquals("大明", info(me).getString("username"));
		assertEquals("爱吃火锅", info(me).getString("sign"));
	}

	@Test // 11: 一张照片设为头像
	public void setsAPhotoAsHeadPicture() throws Exception {
		User me = loggedIn("小明", "1");
		addPhoto(me);
		addPhoto(me);
		open(me);
		// This clicks the second photo, then confirms the dialog.
		photo(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("头像设置成功");
		JSONObject u = info(me);
		// picurl must equal the pic of the second image on the server.
		assertEquals(u.getJSONArray("images").getJSONObject(1).getString("pic"), u.getString("picurl"));
	}

	@Test // 11: UserPicActivity 列出照片, 拍照上传 (满三张不能再传), 删除
	public void userPicListsUploadsUpToThreeAndDeletes() throws Exception {
		User me = loggedIn("小明", "1");
		addPhoto(me);
		addPhoto(me);
		open(me);
		a.findViewById(R.id.rela_edit_img).performClick();
		Intent it = waitStarted(a, UserPicActivity.class);
		UserPicActivity p = Robolectric.buildActivity(UserPicActivity.class, it).setup().get();
		GridView g = p.findViewById(R.id.gridview);
		View up = p.findViewById(R.id.btn_option);
		// The grid starts with the two photos added above.
		waitFor(() -> g.getCount() == 2);
		assertEquals(View.VISIBLE, up.getVisibility());
		PinChatActivityTest.media();
		up.performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) pop.getContentView()).getChildAt(0).performClick();
		Intent cam = shadowOf(p).getNextStartedActivity();
		// An image is written at the camera output path before the result is delivered.
		PinChatActivityTest.png(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(p).receiveResult(cam, RESULT_OK, null);
		// The Activity started in answer to the camera result is answered in turn.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), RESULT_OK, null);
		waitToast("图片上传成功");
		waitFor(() -> g.getCount() == 3);
		// With three photos the upload button is hidden, and it shows again once one is deleted.
		assertEquals(View.INVISIBLE, up.getVisibility());
		// The delete control of the first grid item is clicked through a freshly made adapter
		// view.
		g.getAdapter().getView(0, null, g).findViewById(R.id.img_delete).performClick();
		waitFor(() -> g.getCount() == 2);
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals(2, info(me).getJSONArray("images").length());
		// 相册里选的照片: 截出的图另存, 不盖掉原图
		String gallery = PinChatActivityTest.png(File.createTempFile("gal", ".png")).getPath();
		Uri picked = Uri.parse("content://gallery/1");
		shadowOf(p.getContentResolver()).setCursor(picked, new org.robolectric.fakes.BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String c) { return 0; }
			public String getString(int i) { return gallery; }
			public void close() { }
		});
		up.performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(p).getNextStartedActivity();
		assertEquals(gallery, crop.getData().getPath());
		// The crop reads the gallery file but writes to a different path, so the original file is
		// not overwritten.
		assertNotEquals(gallery, ((Uri) crop.getParcelableExtra("output")).getPath());
		PinChatActivityTest.png(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		shadowOf(p).receiveResult(crop, RESULT_OK, null);
		waitFor(() -> g.getCount() == 3);
		g.getAdapter().getView(0, null, g).findViewById(R.id.img_delete).performClick();
		waitFor(() -> g.getCount() == 2);
		// Answering EditMyInfoActivity's UserPicActivity request reloads its photo strip, which
		// must settle at two photos.
		shadowOf(a).receiveResult(it, RESULT_OK, null);
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.line_showimage)).getChildCount() == 2);
	}

	@Test // 12: 别人的资料只能看, 点照片看大图
	@SuppressWarnings("unchecked")
	public void someonesProfileIsViewOnlyAndPhotoOpensBigPictures() throws Exception {
		loggedIn("小明", "1");
		// A second user is registered but not logged in, so the profile opened below belongs to
		// someone else.
		User o = register(newPhone(), "小红", "0");
		addPhoto(o);
		addPhoto(o);
		open(o);
		assertEquals("小红", nick().getText().toString());
		// For another user the option button is invisible and the upload view is gone.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_option).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.img_upload).getVisibility());
		photo(1).performClick();
		List<Image> imgs = (List<Image>) waitStarted(a, ScanBigPicActivity.class).getSerializableExtra("imgs");
		assertEquals(2, imgs.size());
		// All photos are passed in server order, so the clicked second photo sits at index 1.
		assertEquals(info(o).getJSONArray("images").getJSONObject(1).getString("pic"), imgs.get(1).getPic());
	}
}
