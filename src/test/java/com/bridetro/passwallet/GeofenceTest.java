/*
 * Exercises GeofenceIntentService and the boot receiver against geofence rows written directly
 * into LocalDatabase. store saves a coupon archive to Downloads and records its URI and one fence
 * for the serial. report builds the intent that the location client would deliver and handles it
 * synchronously. The tests then read the posted notification or the fences that LocationClient
 * holds. Entering a known fence that has a message posts a notification that opens the pass.
 * Unknown ids, an empty message and an exit post nothing. A boot broadcast registers the stored
 * fences again with their coordinates.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends Host {


	/** Stores a coupon and its geofence as an add screen does; returns the pass's stored URI. */
	private String store(String serial, String fenceId, String lat, String lng) throws Exception {
		// The file name is the serial followed by "pass.pkpass", for example N1pass.pkpass in
		// Downloads.
		String uri = Uri.fromFile(Passes.toDownloads(Passes.zip(Passes.json("coupon", serial)), serial + "pass.pkpass")).toString();
		db.insertPassFileContentData(uri, serial);
		// The last argument is the fence's message, which later becomes the notification text, for
		// example "Near N1".
		db.insertGeoFenceLocationPoints(fenceId, serial, lat, lng, "Near " + serial);
		return uri;
	}

	/** The location service reports a transition of these fences to the service. */
	private void report(int transition, String... ids) {
		Intent intent = new Intent(app, GeofenceIntentService.class)
				.putExtra(LocationClient.EXTRA_TRANSITION, transition)
				.putExtra(LocationClient.EXTRA_GEOFENCE_IDS, ids);
		// handleIntent runs the service's work on the test thread, so any notification is already
		// posted when report returns.
		Robolectric.buildIntentService(GeofenceIntentService.class, intent).create().handleIntent();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void enteringStoredFenceNotifiesAndOpensThePass() throws Exception {
		String uri = store("N1", "111", "52.5", "13.4");
		String uri4 = store("N4", "114", "52.5", "13.4");

		report(Geofence.GEOFENCE_TRANSITION_ENTER, "111");

		// Every fence notification uses GcmIntentService.NOTIFICATION_ID, so this reads whichever
		// notification was posted last under that id.
		Notification n = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull(n);
		// The custom content view is inflated so that its text view can be read.
		TextView text = n.contentView.apply(app, null).findViewById(R.id.notificationContent);
		assertEquals("Near N1", text.getText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ViewCouponActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(uri, open.getStringExtra("uriString"));

		// Entering another offer's fence: its notification opens that offer, the earlier one still opens N1.
		report(Geofence.GEOFENCE_TRANSITION_ENTER, "114");
		Notification n4 = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(uri4, shadowOf(n4.contentIntent).getSavedIntent().getStringExtra("uriString"));
		// The earlier PendingIntent must still carry N1's URI. The second notification must not
		// overwrite the first one's extras.
		assertEquals(uri, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("uriString"));
	}

	@Test
	public void unknownFenceEmptyMessageOrExitPostsNothing() throws Exception {
		store("N2", "222", "52.5", "13.4");
		// Fence 223 belongs to the same serial but has an empty message.
		db.insertGeoFenceLocationPoints("223", "N2", "52.5", "13.4", "");

		// The three reports are, in order: an id that was never stored, the fence with the empty
		// message, and an exit from a valid fence. None of them may post.
		report(Geofence.GEOFENCE_TRANSITION_ENTER, "999");
		report(Geofence.GEOFENCE_TRANSITION_ENTER, "223");
		report(Geofence.GEOFENCE_TRANSITION_EXIT, "222");

		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void bootRegistersEveryStoredFenceAgain() throws Exception {
		store("B1", "301", "52.5", "13.4");
		store("B2", "302", "48.1", "11.6");

		// Simulates a device restart. idle lets the receiver's background work finish before
		// LocationClient is inspected.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();

		Map<String, Geofence> registered = new HashMap<String, Geofence>();
		for (Geofence fence : LocationClient.getRegisteredGeofences()) {
			registered.put(fence.getRequestId(), fence);
		}
		// Coordinates are stored as strings and compared as doubles, so a small delta absorbs
		// parsing error.
		assertEquals(52.5, registered.get("301").getLatitude(), 1e-9);
		assertEquals(13.4, registered.get("301").getLongitude(), 1e-9);
		assertEquals(48.1, registered.get("302").getLatitude(), 1e-9);
		assertEquals(11.6, registered.get("302").getLongitude(), 1e-9);
		// The PendingIntent registered for fence 302 must target GeofenceIntentService, so later
		// transitions reach the service that report calls directly.
		Intent fired = shadowOf(LocationClient.getPendingIntent("302")).getSavedIntent();
		assertEquals(GeofenceIntentService.class.getName(), fired.getComponent().getClassName());
	}
}
