package com.bridetro.passwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;


import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends Host {

	private File downloads;

	@Before
	public void setUp() throws Exception {
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/** Opens the link as the system does: the manifest picks the screen. */
	private Activity open(String link) throws Exception {
		// Asking the package manager checks the manifest's intent filter as well as the activity.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		String name = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), view).setup().get();
		Host.idle();
		return activity;
	}

	@Test
	public void deepLinkDownloadsThePassAndOpensItsAddScreen() throws Exception {
		byte[] pass = Passes.zip(Passes.json("coupon", "D1"), "logo@2x.png");
		// The served archive sits in Downloads before the link opens; the saved file must match it
		// byte for byte.
		Passes.toDownloads(pass, "served.pkpass");

		Activity activity = open("pocket://" + servers.shortUrl("D1"));

		assertTrue(activity instanceof DeepLinkDownloadActivity);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.download_file), shadowOf(dialog).getMessage());
		// The dialog was created with the download message and is dismissed again by the time the
		// activity finishes.
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		Intent filter = shadowOf(app).getNextStartedActivity();
		assertEquals(PKPassFilterActivity.class.getName(), filter.getComponent().getClassName());
		File saved = new File(Uri.parse(filter.getStringExtra("uriString")).getPath());
		assertEquals(downloads, saved.getParentFile());
		assertArrayEquals(pass, Files.readAllBytes(saved.toPath()));

		// Feeding the filter the started intent shows it keeps the saved uriString when it picks
		// the coupon screen.
		Robolectric.buildActivity(PKPassFilterActivity.class, filter).setup();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(CouponAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(filter.getStringExtra("uriString"), add.getStringExtra("uriString"));
	}

	@Test
	public void linkOnOtherHostOrWithoutNetworkDownloadsNothing() throws Exception {
		Passes.toDownloads(Passes.zip(Passes.json("coupon", "D2")), "served.pkpass");

		// shortlink.example serves the same short link, but the code does not accept that host.
		Activity other = open("pocket://" + servers.shortUrl("D2").replace("short.example", "shortlink.example"));
		assertTrue(other.isFinishing());
		assertEquals(app.getString(R.string.only_pkpass_download), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Only served.pkpass is in Downloads, so nothing was saved.
		assertEquals(1, downloads.list().length);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline, so the link must toast and download nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = open("pocket://" + servers.shortUrl("D2"));
		assertEquals(app.getString(R.string.check_net_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, downloads.list().length);
	}
}
