/*
 * Robolectric tests for CouponAddActivity reached by opening a coupon pass, mostly as a mail
 * attachment behind a content URI. They check the fields and images shown, the expired-code image
 * for a past date, and what Add stores: the Downloads copy, its path, the geofence and the backend
 * registration. They also check that Cancel, an empty name and a refused location permission store
 * nothing. Host supplies app, db and servers.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 2 for coupons: CouponAddActivity shows the coupon; Add stores it, Cancel stores nothing. */
@RunWith(RobolectricTestRunner.class)
public class CouponAddTest extends Host {


	/** A VIEW of a mail attachment: a content URI that the resolver opens. */
	static Intent attachment(String path, byte[] pass) {
		// The path is appended to the authority, so "/" yields a URI whose last segment is empty.
		Uri uri = Uri.parse("content://com.example.mail.attachments" + path);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(pass));
		// Carries the pkpass MIME type as a mail app's VIEW intent would.
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.apple.pkpass");
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsACouponAndAddStoresIt() throws Exception {
		byte[] pass = Passes.zip(Passes.json("coupon", "C1"), "logo@2x.png", "strip@2x.png");
		Activity add = OpenPassTest.open(attachment("/3/coupon.pkpass", pass));
		assertEquals(CouponAddActivity.class, add.getClass());
		// The coupon layout puts the primary field in the auxiliaryFieldsLabel/Value pair and the
		// auxiliary field in the pair numbered 2. The code text comes last.
		assertArrayEquals(new String[] { "Logo C1", "H-C1", "Primary", "P-C1", "Secondary", "S-C1", "Auxiliary", "A-C1", "CODEC1" },
				new String[] { text(add, R.id.logoTextView), text(add, R.id.headerTextView), text(add, R.id.auxiliaryFieldsLabel),
						text(add, R.id.auxiliaryFieldsValue), text(add, R.id.secondaryFieldsLabel), text(add, R.id.secondaryFieldsValue),
						text(add, R.id.auxiliaryFieldsLabel2), text(add, R.id.auxiliaryFieldsValue2), text(add, R.id.barCodevaluetextView) });
		for (int id : new int[] { R.id.logo, R.id.strip, R.id.qrCode }) {
			assertNotNull(((ImageView) add.findViewById(id)).getDrawable());
		}

		add.findViewById(R.id.addBtn).performClick();
		Host.idle();
		// The content pass is copied to serial + "pass.pkpass" in Downloads, and the copy must
		// match the archive byte for byte.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "C1pass.pkpass");
		assertArrayEquals(pass, Files.readAllBytes(copy.toPath()));
		assertEquals(Uri.fromFile(copy) + "|", db.fetchPassFileContent("C1"));
		// The first fence entry is split into request id, serial, latitude and longitude.
		String[] fence = db.fetchGeoFenceLocationPoints().split("###")[0].split("\\|");
		assertArrayEquals(new String[] { "C1", "52.5", "13.4" }, new String[] { fence[1], fence[2], fence[3] });
		Geofence registered = null;
		for (Geofence g : LocationClient.getRegisteredGeofences()) {
			registered = g.getRequestId().equals(fence[0]) ? g : registered;
		}
		// Delta 0 requires the registered latitude to equal the stored 52.5 exactly.
		assertEquals(52.5, registered.getLatitude(), 0);
		assertEquals(1, servers.registrations.size());
		JSONObject registration = servers.registrations.get(0);
		assertEquals("C1", registration.getString("serialNumber"));
		assertEquals(app.getSharedPreferences("GenericOfferAddActivity", 0).getString("registration_id", null),
				registration.getString("registrationId"));
		assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(add.isFinishing());
	}

	/** Read at the file's own path; text is decoded whole as UTF-8; a date with an offset counts. */
	@Test
	public void aCouponOutsideDownloadsWithLongUtf8TextAndAnOffsetExpiryDate() throws Exception {
		// 1000 euro signs take 3000 bytes in UTF-8. Decoding the whole text at once keeps every
		// three-byte character intact.
		String logo = "\u20ac".repeat(1000);
		JSONObject json = Passes.json("coupon", "C4").put("logoText", logo).put("expirationDate", "2000-01-31T12:00:00+01:00");
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "coupon4.pkpass");
		// Documents may not exist yet in the test storage, so it is created before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Passes.zip(json, "logo@2x.png"));
		Activity add = OpenPassTest.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertEquals(CouponAddActivity.class, add.getClass());
		assertEquals(logo, text(add, R.id.logoTextView));
		assertEquals(R.drawable.expired_qrcode, shadowOf(((ImageView) add.findViewById(R.id.qrCode)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void geofencesAreAddedWhenTheScreenIsDestroyedRightAfterAdd() throws Exception {
		File file = Passes.toDownloads(Passes.zip(Passes.json("coupon", "C6")), "coupon6.pkpass");
		ActivityController<CouponAddActivity> screen = Robolectric.buildActivity(CouponAddActivity.class, new Intent(app,
				CouponAddActivity.class).putExtra("uriString", Uri.fromFile(file).toString()).putExtra("scheme", "file")).setup();
		Host.idle();
		Host.addThenDestroy(screen);
		// The pending intent for the first fence's request id must still exist after the screen
		// was destroyed right after Add.
		assertNotNull(LocationClient.getPendingIntent(db.fetchGeoFenceLocationPoints().split("\\|")[0]));
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		File file = Passes.toDownloads(Passes.zip(Passes.json("coupon", "C2"), "logo@2x.png"), "coupon2.pkpass");
		Activity add = OpenPassTest.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		add.findViewById(R.id.cancleBtn).performClick();
		Host.idle();
		assertTrue(add.isFinishing());
		// A serial that was never stored reads back as an empty string.
		assertEquals("", db.fetchPassFileContent("C2"));
		assertEquals("", db.fetchGeoFenceLocationPoints());
		assertTrue(servers.registrations.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onceRefusedTheLocationIsAskedForAgainWithItsReason() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		Activity add = OpenPassTest.open(attachment("/5/coupon.pkpass", Passes.zip(Passes.json("coupon", "C5"))));
		assertEquals(app.getString(R.string.gps_permission_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void aPassWithAnEmptyNameToastsAndCloses() throws Exception {
		// The attachment path "/" gives the pass an empty name, so the screen toasts the
		// corrupt-file message and finishes.
		Activity add = OpenPassTest.open(attachment("/", Passes.zip(Passes.json("coupon", "C3"))));
		assertEquals(CouponAddActivity.class, add.getClass());
		assertEquals(app.getString(R.string.opened_file_corrupt), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
	}
}
