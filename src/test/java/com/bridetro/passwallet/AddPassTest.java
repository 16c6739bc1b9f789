/*
 * Robolectric tests that drive the generic, first-event and second-event add screens from a pkpass
 * archive to stored state. Each test builds a pass.json with Passes and zips it with the images
 * its screen needs. It hands the screen a file or content URI and waits with Host.idle, then
 * asserts on views, the db strings, registered geofences, the stub servers' registrations and the
 * next started activity. Screen index i (0 to 2) selects the JSON type, the archive images and the
 * activity class, so the three helpers must agree on that order.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.stubs.StubServers;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The add screens for generic passes and both kinds of event tickets: preview, Add, Cancel. */
@RunWith(RobolectricTestRunner.class)
public class AddPassTest extends Host {

	/**
	 * Indexed by the screen number that pass, archive and build also take. Arrays.asList gives a
	 * fixed-size list, so callers that need to append copy it first.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			GenericOfferAddActivity.class, FirstEventAddActivity.class, SecondEventAddActivity.class);
	/**
	 * Label text color and main background color that the rendered passes are expected to show.
	 */
	private static final int LABEL = Color.rgb(250, 220, 0), BACKGROUND = Color.rgb(20, 90, 160);


	@Test
	public void genericPassIsShownAndAdded() throws Exception {
		// Goes through PKPassFilterActivity rather than starting the screen directly, so the
		// assertion below checks that the filter picks the generic screen for a generic pass.
		Activity a = open(Uri.fromFile(Passes.toDownloads(archive(0, pass(0, "G1")), "g1.pkpass")));
		assertTrue(a instanceof GenericOfferAddActivity);
		// Expected visible texts in the fixed view order used by assertTexts. The generic layout
		// shows mixed-case labels and no secondary row.
		assertTexts(a, "Logo G1", "Header", "H-G1", "Primary", "P-G1", "Auxiliary", "A-G1");
		assertEquals(LABEL, ((TextView) a.findViewById(R.id.primaryFieldsLabel)).getCurrentTextColor());
		assertEquals(BACKGROUND, ((ColorDrawable) a.findViewById(R.id.mainLayout).getBackground()).getColor());
		assertImages(a, R.id.logo, R.id.thumbnailImageView);
		assertCodeImage(a, "CODEG1");
		add(a);
		assertAdded(a, "G1", Uri.fromFile(new File(downloads(), "g1.pkpass")));
	}

	@Test
	public void firstEventTicketIsShownAndAdded() throws Exception {
		Activity a = open(Uri.fromFile(Passes.toDownloads(archive(1, pass(1, "E1")), "e1.pkpass")));
		assertTrue(a instanceof FirstEventAddActivity);
		assertTexts(a, "Logo E1", "HEADER", "H-E1", "PRIMARY", "P-E1", "SECONDARY", "S-E1", "AUXILIARY", "A-E1");
		assertEquals(LABEL, ((TextView) a.findViewById(R.id.secondaryFieldsLabel)).getCurrentTextColor());
		// This screen has a background image in its archive, so its outer layout carries a bitmap
		// rather than a plain color.
		assertTrue(a.findViewById(R.id.parentMainLayout).getBackground() instanceof BitmapDrawable);
		assertImages(a, R.id.logo, R.id.thumbnailImageView);
		assertCodeImage(a, "CODEE1");
		add(a);
		assertAdded(a, "E1", Uri.fromFile(new File(downloads(), "e1.pkpass")));
	}

	@Test
	public void secondEventTicketIsShownAndAdded() throws Exception {
		Activity a = open(Uri.fromFile(Passes.toDownloads(archive(2, pass(2, "E2")), "e2.pkpass")));
		assertTrue(a instanceof SecondEventAddActivity);
		assertTexts(a, "Logo E2", "H-E2", "Primary", "P-E2", "Secondary", "S-E2", "Auxiliary", "A-E2");
		assertEquals(BACKGROUND, ((ColorDrawable) a.findViewById(R.id.mainLayout).getBackground()).getColor());
		assertImages(a, R.id.logo, R.id.strip);
		assertCodeImage(a, "CODEE2");
		add(a);
		assertAdded(a, "E2", Uri.fromFile(new File(downloads(), "e2.pkpass")));
	}

	@Test
	public void contentPassIsCopiedAndSecondAddOfSerialUpdatesItsPath() throws Exception {
		for (int i = 0; i < 3; i++) {
			String serial = "S" + i;
			byte[] archive = archive(i, pass(i, serial));
			add(start(i, Uri.fromFile(Passes.toDownloads(archive, serial + ".pkpass"))));
			add(start(i, content(serial, archive)));
			File copy = new File(downloads(), serial + "pass.pkpass");
			assertEquals(Uri.fromFile(copy) + "|", db.fetchPassFileContent(serial));
			assertTrue(Arrays.equals(archive, Files.readAllBytes(copy.toPath())));
			// split yields one more piece than there are "|serial|" matches, so subtracting one
			// counts the fences for this serial. Two adds must still leave exactly one.
			assertEquals(1, db.fetchGeoFenceLocationPoints().split("\\|" + serial + "\\|").length - 1);
		}
		// Three serials, one stored entry each, separated by "|".
		assertEquals(3, db.fetchAllPassFileContent().split("\\|").length);
		assertEquals(3, servers.registrations.size());
	}

	@Test
	public void contentPassWhoseCopyFailsStoresNothing() throws Exception {
		for (int i = 0; i < 3; i++) {
			byte[] archive = archive(i, pass(i, "F" + i));
			Uri uri = Uri.parse("content://mail.example/attachments/f" + i);
			// Single-element array so the lambda can count opens; a plain local would have to be
			// effectively final.
			int[] opened = { 0 };
			// The preview reads the whole pass; the copy at Add breaks off after 100 bytes.
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> opened[0]++ == 0
					? new ByteArrayInputStream(archive)
					: new SequenceInputStream(new ByteArrayInputStream(archive, 0, 100), new InputStream() {
						@Override
						public int read() throws IOException {
							throw new IOException("connection lost");
						}
					}));
			// Add runs the copy, which hits the IOException. Nothing about the pass may then be
			// stored or sent.
			add(start(i, uri));
		}
		assertEquals("", db.fetchAllPassFileContent());
		assertEquals("", db.fetchGeoFenceLocationPoints());
		assertTrue(servers.registrations.isEmpty());
	}

	@Test
	public void geofencesAreAddedWhenTheScreenIsDestroyedRightAfterAdd() throws Exception {
		for (int i = 0; i < 3; i++) {
			ActivityController<? extends Activity> screen = build(i,
					Uri.fromFile(Passes.toDownloads(archive(i, pass(i, "D" + i)), "d.pkpass")));
			// Lets the preview finish loading before Add is clicked and the screen destroyed in
			// the same step.
			Host.idle();
			Host.addThenDestroy(screen);
		}
		// Fence entries are separated by "###", and the first "|" field of each is the request id
		// whose pending intent must still be registered.
		String[] points = db.fetchGeoFenceLocationPoints().split("###");
		assertEquals(3, points.length);
		for (String point : points) {
			assertNotNull(point, LocationClient.getPendingIntent(point.split("\\|")[0]));
		}
	}

	@Test
	public void expiredPassShowsExpiredImageAndAsksForNone() throws Exception {
		for (int i = 0; i < 3; i++) {
			for (String format : new String[] { "PKBarcodeFormatQR", "PKBarcodeFormatPDF417" }) {
				JSONObject pass = pass(i, "X" + i).put("expirationDate",
						format.endsWith("QR") ? "2000-01-31T12:00:00Z" : "2000-01-31T12:00:00+01:00");
				pass.getJSONObject("barcode").put("format", format);
				Activity a = start(i, Uri.fromFile(Passes.toDownloads(archive(i, pass), "x.pkpass")));
				ImageView code = (ImageView) a.findViewById(R.id.qrCode);
				// QR passes get the expired QR drawable, and PDF417 passes get the expired barcode
				// drawable.
				assertEquals(format.endsWith("QR") ? R.drawable.expired_qrcode : R.drawable.expired_barcode,
						shadowOf(code.getDrawable()).getCreatedFromResId());
				assertEquals(View.GONE, a.findViewById(R.id.barCodevaluetextView).getVisibility());
			}
		}
		// An expired pass must not request a barcode image, so no StubServers log line may
		// describe one.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StubServers")) {
			assertFalse(item.msg, item.msg.startsWith("barcode image"));
		}
	}

	/** The code image is made from the barcode's message, URL-encoded; altText is only shown. */
	@Test
	public void codeEncodesTheMessageOnEveryAddScreen() throws Exception {
		// Copied because SCREENS is fixed-size and add would throw UnsupportedOperationException.
		List<Class<? extends Activity>> screens = new ArrayList<Class<? extends Activity>>(SCREENS);
		screens.add(CouponAddActivity.class);
		for (int i = 0; i < screens.size(); i++) {
			// Index 3 is the appended coupon screen, which gets a coupon pass rather than one from
			// pass().
			JSONObject pass = i < 3 ? pass(i, "M" + i) : Passes.json("coupon", "M3");
			pass.getJSONObject("barcode").put("message", "A B/" + i).put("altText", "Seat 4");
			Uri uri = Uri.fromFile(Passes.toDownloads(Passes.zip(pass), "m.pkpass"));
			Activity a = Robolectric.buildActivity(screens.get(i), new Intent(app, screens.get(i))
					.putExtra("uriString", uri.toString()).putExtra("scheme", "file")).setup().get();
			// The shown text is altText "Seat 4", while the requested image, checked in the log
			// below, comes from the message.
			assertCodeImage(a, "Seat 4");
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StubServers");
			// Only the most recent StubServers entry matters, since it belongs to this screen's
			// request.
			assertTrue(logs.toString(), logs.get(logs.size() - 1).msg.startsWith("barcode image [qrcode, A B, " + i + ","));
		}
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		for (int i = 0; i < 3; i++) {
			Activity a = start(i, Uri.fromFile(Passes.toDownloads(archive(i, pass(i, "C" + i)), "c.pkpass")));
			a.findViewById(R.id.cancleBtn).performClick();
			Host.idle();
			assertTrue(a.isFinishing());
		}
		assertEquals("", db.fetchAllPassFileContent());
		assertEquals("", db.fetchGeoFenceLocationPoints());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emptyNameAndSerialOutsideDownloadsStoreNothing() throws Exception {
		for (int i = 0; i < 3; i++) {
			ShadowToast.reset();
			// A file URI with an empty name must toast the corrupt-file message and close the
			// screen.
			Activity a = start(i, Uri.parse("file:///"));
			assertEquals(app.getString(R.string.opened_file_corrupt), ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
			// Serial "../x" would put the copy at "../xpass.pkpass", one level above Downloads.
			// The assertion after the loop checks that file was never written.
			add(start(i, content("bad" + i, archive(i, pass(i, "../x")))));
		}
		assertEquals("", db.fetchAllPassFileContent());
		assertEquals("", db.fetchGeoFenceLocationPoints());
		assertFalse(new File(downloads().getParentFile(), "xpass.pkpass").exists());
		assertTrue(servers.registrations.isEmpty());
	}

	@Test
	public void refusedLocationPermissionReadsNothing() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		for (int i = 0; i < 3; i++) {
			Activity a = start(i, Uri.fromFile(Passes.toDownloads(archive(i, pass(i, "P" + i)), "p.pkpass")));
			// With the permission denied, creating the screen requests ACCESS_FINE_LOCATION before
			// reading the pass.
			assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			// Request code 1 is what the screens are expected to use. A denied result must toast
			// and leave the logo text and image empty.
			a.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					new int[] { PackageManager.PERMISSION_DENIED });
			assertEquals(app.getString(R.string.gps_permission_msg), ShadowToast.getTextOfLatestToast());
			assertEquals("", ((TextView) a.findViewById(R.id.logoTextView)).getText().toString());
			assertNull(((ImageView) a.findViewById(R.id.logo)).getDrawable());
		}
	}

	@Test
	public void locationPermissionIsAskedAgainWhenARationaleIsDue() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// When a rationale is due, the screen toasts the reason and still requests the permission
		// again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		for (int i = 0; i < 3; i++) {
			Activity a = start(i, Uri.fromFile(Passes.toDownloads(archive(i, pass(i, "Q" + i)), "q.pkpass")));
			assertEquals(app.getString(R.string.gps_permission_msg), ShadowToast.getTextOfLatestToast());
			assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		}
	}

	@Test
	public void passOutsideDownloadsIsReadAtItsPath() throws Exception {
		for (int i = 0; i < 3; i++) {
			// The file lies beside Downloads, not in it, so the screen must read it at that path.
			File file = new File(downloads().getParentFile(), "o" + i + ".pkpass");
			Files.write(file.toPath(), archive(i, pass(i, "O" + i)));
			Activity a = start(i, Uri.fromFile(file));
			assertEquals("Logo O" + i, ((TextView) a.findViewById(R.id.logoTextView)).getText().toString());
		}
	}

	@Test
	public void pushRegistrationIsStoredWithAppVersionAndReused() throws Exception {
		// All three screens keep the registration id and app version in the preferences named
		// GenericOfferAddActivity. "gcm_stub" shows whether the stub registration service was
		// called.
		SharedPreferences prefs = app.getSharedPreferences("GenericOfferAddActivity", 0);
		SharedPreferences service = app.getSharedPreferences("gcm_stub", 0);
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		Uri uri = Uri.fromFile(Passes.toDownloads(archive(0, pass(0, "R")), "r.pkpass"));
		for (int i = 0; i < 3; i++) {
			prefs.edit().clear().commit();
			service.edit().clear().commit();
			// With both stores cleared, starting a screen registers and saves the id with the
			// current versionCode.
			start(i, uri);
			String id = service.getString("registration_id", null);
			assertNotNull(id);
			assertEquals(id, prefs.getString("registration_id", null));
			assertEquals(version, prefs.getInt("appVersion", 0));
			service.edit().clear().commit();
			// The next screen finds an id saved under the current version, so it must not register
			// again; the service store therefore stays empty.
			start((i + 1) % 3, uri);
			assertFalse("reused", service.contains("registration_id"));
			// Pretends the id was saved by another version. The next start must register again and
			// write the current version back.
			prefs.edit().putInt("appVersion", version + 1).commit();
			start(i, uri);
			assertTrue("registered again after an update", service.contains("registration_id"));
			assertEquals(version, prefs.getInt("appVersion", 0));
		}
	}

	/** A pass.json for screen i (0 generic, 1 and 2 event tickets). */
	private static JSONObject pass(int screen, String serial) throws Exception {
		return Passes.json(screen == 0 ? "generic" : "eventTicket", serial);
	}

	/** The archive with the images of screen i: the second event ticket is the one with a strip. */
	private static byte[] archive(int screen, JSONObject pass) throws Exception {
		return screen == 2 ? Passes.zip(pass, "logo@2x.png", "strip@2x.png")
				: screen == 1 ? Passes.zip(pass, "logo@2x.png", "thumbnail@2x.png", "background@2x.png")
				: Passes.zip(pass, "logo@2x.png", "thumbnail@2x.png");
	}

	/**
	 * Each open of the URI gets a fresh stream over the same bytes, so both the preview and the
	 * copy at Add can read the whole pass.
	 */
	private Uri content(String name, byte[] archive) {
		Uri uri = Uri.parse("content://mail.example/attachments/" + name);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(archive));
		return uri;
	}

	private static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/** Opens the URI as a VIEW intent and starts the add screen that PKPassFilterActivity asks for. */
	private Activity open(Uri uri) throws Exception {
		// The filter only starts the chosen screen. The test reads that intent and builds the
		// named activity with it, so the extras are exactly those the filter set.
		Robolectric.buildActivity(PKPassFilterActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		Host.idle();
		return a;
	}

	/** Starts screen i with the extras PKPassFilterActivity gives it. */
	private Activity start(int screen, Uri uri) throws Exception {
		Activity a = build(screen, uri).get();
		Host.idle();
		return a;
	}

	private ActivityController<? extends Activity> build(int screen, Uri uri) {
		// The screens read the pass from the "uriString" extra and take the "scheme" extra from
		// the URI itself, "file" or "content".
		Intent intent = new Intent(app, SCREENS.get(screen)).putExtra("uriString", uri.toString())
				.putExtra("scheme", uri.getScheme());
		return Robolectric.buildActivity(SCREENS.get(screen), intent).setup();
	}

	/**
	 * Idling after the click lets the store, geofence and backend work run before anything is
	 * asserted.
	 */
	private static void add(Activity a) throws Exception {
		a.findViewById(R.id.addBtn).performClick();
		Host.idle();
	}

	private static void assertTexts(Activity a, String... texts) {
		// Views are read in this fixed order, and missing or hidden ones are skipped. Expected
		// texts must list only the visible views in this order.
		int[] ids = { R.id.logoTextView, R.id.headerTextView, R.id.headerTextViewValue, R.id.primaryFieldsLabel,
				R.id.primaryFieldsValue, R.id.secondaryFieldsLabel, R.id.secondaryFieldsValue, R.id.auxiliaryFieldsLabel1,
				R.id.auxiliaryFieldsValue1 };
		StringBuilder shown = new StringBuilder();
		for (int id : ids) {
			View v = a.findViewById(id);
			if (v != null && v.getVisibility() == View.VISIBLE) {
				shown.append(((TextView) v).getText()).append(',');
			}
		}
		// Each shown text is followed by a comma. Expected "A", "B" becomes "A,B," to match
		// "A,B,".
		assertEquals(String.join(",", texts) + ",", shown.toString());
	}

	private static void assertImages(Activity a, int... ids) {
		for (int id : ids) {
			assertTrue(((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable);
		}
	}

	/** The code image came from the barcode image server (Picasso's own threads may need more rounds) and its text is shown. */
	private static void assertCodeImage(Activity a, String text) throws Exception {
		// Up to 20 idle rounds, stopping as soon as the progress bar is gone. The assertion below
		// then fails if it never went away.
		for (int i = 0; i < 20 && a.findViewById(R.id.couponProgressBar).getVisibility() != View.GONE; i++) {
			Host.idle();
		}
		assertEquals(View.GONE, a.findViewById(R.id.couponProgressBar).getVisibility());
		assertTrue(((ImageView) a.findViewById(R.id.qrCode)).getDrawable() instanceof BitmapDrawable);
		assertEquals(text, ((TextView) a.findViewById(R.id.barCodevaluetextView)).getText().toString());
	}

	/** Stored once under the URI with its location as a registered geofence, sent to the backend, launcher opened. */
	private void assertAdded(Activity a, String serial, Uri uri) throws Exception {
		// Exactly one entry is stored, and it is the given URI followed by "|".
		assertEquals(uri + "|", db.fetchAllPassFileContent());
		// fence[0] is the geofence request id and fence[1] is the serial.
		String[] fence = db.fetchGeoFenceLocationPoints().split("\\|");
		assertEquals(serial, fence[1]);
		Geofence registered = null;
		// Keeps the last registered geofence whose request id matches. It stays null if none does,
		// and the next line then throws.
		for (Geofence g : LocationClient.getRegisteredGeofences()) {
			registered = g.getRequestId().equals(fence[0]) ? g : registered;
		}
		assertEquals(52.5, registered.getLatitude(), 1e-9);
		// The pending intent for the fence must target GeofenceIntentService.
		assertEquals(GeofenceIntentService.class.getName(),
				shadowOf(LocationClient.getPendingIntent(fence[0])).getSavedIntent().getComponent().getClassName());
		assertEquals(1, servers.registrations.size());
		JSONObject sent = servers.registrations.get(0);
		assertEquals(serial, sent.getString("serialNumber"));
		// The backend must receive the same registration id the screens saved in their
		// preferences.
		assertEquals(app.getSharedPreferences("GenericOfferAddActivity", 0).getString("registration_id", null),
				sent.getString("registrationId"));
		assertTrue(a.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
