/*
 * Drives the delete button on the back of a stored pass from start to finish, and checks that the
 * back screen can read a pass kept outside Downloads. The delete test adds a pass through
 * LauncherTest.add, opens it from the launcher list and flips to DetailInfoActivity. It then
 * answers the confirmation dialog twice. Cancel must leave the server registration, the stored
 * content and the geofence rows unchanged. Confirm must remove all three and return to an empty
 * launcher. The private helpers read that state from the stub servers' registrations, the
 * database's geofence string and LocationClient's registered fences.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends Host {


	@Test
	public void deleteUnregistersAndRemovesThePassCancelKeepsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Runs the same delete path for a second event ticket and a generic pass. Each iteration
		// ends with an empty list, so the next one again finds its own pass at position 0.
		for (String serial : new String[] { "E2", "G1" }) {
			// As on a fresh install: the add screen registers the device and stores the id itself.
			app.getSharedPreferences(GenericOfferAddActivity.class.getSimpleName(), 0).edit().clear().commit();
			// The generic archive is used only for G1. Either archive leads the add screen to
			// store exactly one geofence for the serial, as the next assertions require.
			Uri uri = LauncherTest.add(serial + ".pkpass", serial.equals("G1") ? LauncherTest.generic(serial, "P")
					: LauncherTest.secondEvent(serial, "P"));
			List<String> fences = fenceRows(db, serial);
			assertEquals(1, fences.size());
			// The fence must be both stored and handed to LocationClient, and the serial must be
			// registered with the server before anything is deleted.
			assertTrue(registeredFences().containsAll(fences));
			assertTrue(isRegistered(serial));

			Activity launcher = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			((ListView) launcher.findViewById(R.id.passListView)).performItemClick(null, 0, 0);
			// The view screen differs by pass type, so its class is taken from the started intent
			// and loaded by name.
			Intent viewIntent = shadowOf(app).getNextStartedActivity();
			Activity viewScreen = Robolectric.buildActivity(Class.forName(viewIntent.getComponent().getClassName())
					.asSubclass(Activity.class), viewIntent).setup().get();
			Host.idle();
			viewScreen.findViewById(R.id.flipImageView).performClick();
			Host.idle();
			// The flip starts the back screen with the same uriString that add returned, which
			// ties the back screen to the stored pass.
			Intent back = shadowOf(app).getNextStartedActivity();
			assertEquals(uri.toString(), back.getStringExtra("uriString"));
			Activity detail = Robolectric.buildActivity(DetailInfoActivity.class, back).setup().get();

			detail.findViewById(R.id.deleteBtn).performClick();
			// The negative button cancels the deletion.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idle();
			assertTrue(isRegistered(serial));
			// Content is stored as the URI followed by a trailing "|", and it must be untouched
			// after the cancel.
			assertEquals(uri + "|", db.fetchPassFileContent(serial));
			assertEquals(fences, fenceRows(db, serial));

			detail.findViewById(R.id.deleteBtn).performClick();
			// The positive button confirms the deletion. After idling, the registration, the
			// stored content and the fences must all be gone.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			assertFalse(isRegistered(serial));
			// After deletion, the lookup for the serial yields an empty string rather than the
			// URI.
			assertEquals("", db.fetchPassFileContent(serial));
			assertEquals(0, fenceRows(db, serial).size());
			assertFalse(registeredFences().contains(fences.get(0)));
			// The deletion ends by starting WelcomeActivity. Building it from that intent must
			// show a list with no rows.
			Intent welcome = shadowOf(app).getNextStartedActivity();
			assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
			launcher = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
			assertEquals(0, ((ListView) launcher.findViewById(R.id.passListView)).getAdapter().getCount());
		}
	}

	@Test
	public void backOfAPassOutsideDownloadsShowsItsFields() throws Exception {
		// The pass is written under a Mail folder on external storage, not Downloads, so the back
		// screen has to read it straight from its file URI.
		File file = new File(Environment.getExternalStorageDirectory(), "Mail/m1.pkpass");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Passes.zip(Passes.json("coupon", "M1")));
		Activity detail = Robolectric.buildActivity(DetailInfoActivity.class,
				new Intent().putExtra("uriString", Uri.fromFile(file).toString())).setup().get();
		// B-M1 is the back-field value expected for serial M1, the same pattern as B-U1 in
		// MenuAndBackTest.
		assertEquals("B-M1", ((TextView) detail.findViewById(R.id.auxiliaryFieldsValue)).getText().toString());
	}

	private boolean isRegistered(String serial) {
		// Scans every registration JSON recorded by the stub servers. optString gives "" for a
		// missing serialNumber, so such entries never match a non-empty serial.
		for (JSONObject r : servers.registrations) {
			if (r.optString("serialNumber").equals(serial)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> fenceRows(LocalDatabase db, String serial) {
		List<String> ids = new ArrayList<String>();
		// Rows are separated by "###" and fields by "|", with the fence id first and the serial
		// second. For an empty string the split yields one field, so the row is skipped.
		for (String row : db.fetchGeoFenceLocationPoints().split("###")) {
			String[] p = row.split("\\|");
			if (p.length > 1 && p[1].equals(serial)) {
				ids.add(p[0]);
			}
		}
		return ids;
	}

	private static List<String> registeredFences() {
		List<String> ids = new ArrayList<String>();
		// Collects only the request ids, which are the same ids stored in the database's fence
		// rows.
		for (Geofence g : LocationClient.getRegisteredGeofences()) {
			ids.add(g.getRequestId());
		}
		return ids;
	}
}
