/*
 * Checks the update path. MainActivity reads the server's version record and offers an upgrade
 * when the record's id is newer; confirming starts UpdateService with serverVersion and
 * downLoadUrl extras. The service downloads the file and starts an ACTION_VIEW with the
 * package-archive type. When the download fails it stops itself and starts nothing.
 */
package com.pelnovex.kuaipin.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelnovex.kuaipin.AppTestBase;
import com.pelnovex.kuaipin.activity.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class UpdateServiceTest extends AppTestBase {
	private static final String OFFER = "发现新版本,是否立即升级?";

	private static MainActivity main() throws Exception {
		loggedIn("小周", "1");
		app().getSharedPreferences("SHOW_GUIDE", 0).edit().putBoolean("isShowed", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int serverVersion() throws Exception {
		return get("m=system&a=checkVision").getJSONObject("vision").getInt("id");
	}

	private static AlertDialog offer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the upgrade dialog counts, so any other dialog, or none, gives null.
		return d != null && OFFER.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
	}

	@Test
	public void newerVersionIsDownloadedToInstaller() throws Exception {
		// One above the server's id, which the own-version test shows matches the app, so the app
		// must see a newer version.
		int code = serverVersion() + 1;
		server.addVersion(code, "9.9");
		MainActivity m = main();
		waitFor(() -> offer() != null);
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(m).getNextStartedService();
		assertEquals(UpdateService.class.getName(), svc.getComponent().getClassName());
		assertEquals("" + code, svc.getStringExtra("serverVersion"));
		// Robolectric only records started services, so the service is created and started by hand
		// with the captured intent.
		Robolectric.buildService(UpdateService.class, svc).create().startCommand(0, 1);
		Intent[] inst = new Intent[1];
		// Other activities may be started first, so intents are drained until an ACTION_VIEW one
		// turns up. The array lets the lambda keep that intent.
		waitFor(() -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
				inst[0] = i;
			return inst[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", inst[0].getType());
		try (InputStream in = new URL(svc.getStringExtra("downLoadUrl")).openStream()) {
			// The file handed to the installer must match, byte for byte, what the download URL
			// serves.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(inst[0].getData().getPath()).toPath()));
		}
	}

	// 服务器的版本就是本应用的版本时不提示升级
	@Test
	public void noOfferForOwnVersion() throws Exception {
		main();
		// The app logs the version reply under tag kuaipin. Once that log appears the check is
		// over, so no upgrade dialog at that point means no offer was made.
		waitFor(() -> ShadowLog.getLogsForTag("kuaipin").stream().anyMatch(l -> l.msg.contains("\"vision\"")));
		assertNull(offer());
	}

	// 下载失败时不调起安装, 服务自行停止
	@Test
	public void failedDownloadStartsNoInstaller() {
		// serverVersion "0" and a download that is expected to fail.
		Intent it = new Intent(app(), UpdateService.class).putExtra("serverVersion", "0")
				.putExtra("downLoadUrl", "http://www.sharehub.example/download/none.apk");
		UpdateService s = Robolectric.buildService(UpdateService.class, it).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
