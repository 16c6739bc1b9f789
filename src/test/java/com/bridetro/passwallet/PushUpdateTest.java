/*
 * Tests pushed pass updates. push fakes a C2DM receive broadcast and idles the main looper so the
 * receiver runs. It then checks that the receiver started GcmIntentService and runs that service's
 * onHandleIntent on the test thread. The test stores two event tickets and puts updated archives
 * in Downloads. Two pushes must leave no notification and leave E2's stored value unchanged: one
 * links to a pass that is not stored, the other uses a loopback host. A link on the shortlink host
 * replaces E2's stored URI and posts a notification that opens the new version.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushUpdateTest extends Host {


	/** Sends the push message as the push service does and runs the service the receiver starts. */
	private void push(String message) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		// Robolectric's paused looper holds the broadcast until idled. Without this step
		// getNextStartedService returns null and the next line throws a NullPointerException.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Calling onHandleIntent directly finishes the download and the storing before the
		// assertions run, instead of leaving them on a worker thread.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
	}

	@Test
	public void pushedUpdateIsStoredAndOpensFromTheNotification() throws Exception {
		String stored = LauncherTest.add("e2.pkpass", LauncherTest.secondEvent("E2", "P-OLD")).toString();
		LauncherTest.add("e3.pkpass", LauncherTest.secondEvent("E3", "P-OLD"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Passes.toDownloads(LauncherTest.secondEvent("E2", "P-NEW"), "update.pkpass");
		Passes.toDownloads(LauncherTest.secondEvent("E3", "P-E3"), "update3.pkpass");
		Passes.toDownloads(LauncherTest.secondEvent("X9", "P-X9"), "other.pkpass");
		String host = "http://shortlink.example:" + servers.port + "/passes/";
		// From here on the device's storage is /storage/emulated/0, with no sdcard alias beside it.
		Path storage = Files.createDirectories(Environment.getExternalStorageDirectory().toPath()
				.resolve("storage/emulated/0/Download")).getParent();
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);

		push("x;" + host + "other.pkpass");
		push("x;http://127.0.0.1:" + servers.port + "/passes/update.pkpass");
		assertEquals(0, shadowOf(nm).size());
		// The stored value is still the original URI from add followed by "|", the form
		// fetchPassFileContent returns.
		assertEquals(stored + "|", db.fetchPassFileContent("E2"));

		push("x;" + host + "update.pkpass");
		// Index 0 is read as the latest notification. The later update also reads index 0 and
		// expects E3 there.
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's uriString plus "|" must equal the new stored value, so tapping it
		// opens the replaced pass and not the old file.
		assertEquals(open.getStringExtra("uriString") + "|", db.fetchPassFileContent("E2"));
		assertEquals(ViewSecondEventTicketActivity.class.getName(), open.getComponent().getClassName());
		Activity view = Robolectric.buildActivity(ViewSecondEventTicketActivity.class, open).setup().get();
		assertEquals("P-NEW", ((TextView) view.findViewById(R.id.primaryFieldsValue)).getText().toString());

		// An update of another pass: its notification opens that pass, the earlier one still opens E2.
		push("x;" + host + "update3.pkpass");
		// After the second update, index 0 must hold E3's notification.
		Intent open3 = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(open3.getStringExtra("uriString") + "|", db.fetchPassFileContent("E3"));
		// The first notification's intent still carries E2's stored URI, so posting the E3
		// notification did not overwrite its extras.
		assertEquals(db.fetchPassFileContent("E2"), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("uriString") + "|");
	}
}
