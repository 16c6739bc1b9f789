/*
 * Drives the barcode scanner under Robolectric, from the launcher's scan button to the intents its
 * results start. The send helper builds a camera preview frame holding a QR code and pushes it
 * through the shadow camera, so the activity receives it as it would a camera frame. setUp makes
 * that path synchronous by granting the camera permission and running async tasks inline. Other
 * tests cover the SCAN action returning text to its caller, the camera permission flow, which
 * handler the factory picks for each kind of content, and the intent each handler starts when its
 * button is pressed.
 */
package com.bridetro.barcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.barcodescanner.result.ResultHandlerFactory;
import com.bridetro.passwallet.DeepLinkDownloadActivity;
import com.bridetro.passwallet.R;
import com.bridetro.passwallet.WelcomeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	/**
	 * The Robolectric application, whose shadow records started activities and permission grants
	 * that the tests read back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Granted before each test so CaptureActivity opens the camera at once;
		// deniedCameraPermission revokes it first.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Runs every AsyncTask on the calling thread, so a frame's decode finishes within send
		// rather than on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Delivers one NV21 preview frame, white with the QR code of text in the middle (none for null), as a camera does. */
	private static void send(CaptureActivity activity, String text) throws WriterException {
		Camera camera = activity.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luminance plane followed by interleaved chroma, 1.5 bytes per pixel
		// in all. A 640x480 preview, for example, needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0xFF luminance is white; the loop below darkens only bytes of the luminance plane and
		// leaves the chroma bytes as filled.
		Arrays.fill(frame, (byte) 0xFF);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			// Centers the 300x300 code. The preview must be at least 300 pixels in each dimension,
			// or these offsets go negative and the writes land outside the code's intended place.
			int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					if (code.get(x, y)) {
						// Row-major index into the luminance plane: a dark module at (x, y) of the
						// code becomes a black pixel at (left + x, top + y) of the frame.
						frame[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		camera.setOneShotPreviewCallback(null); // a one-shot callback is used up by its frame
		// Runs whatever was posted back to the main thread, such as showing the result or
		// finishing the activity, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent clickResult(Activity activity) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only activities started after this one.
		activity.findViewById(R.id.result_button).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherScanShowsPhoneNumberAndDials() throws Exception {
		// The click queues an intent, which is then used to build the scanner, so the test also
		// proves the launcher's button targets CaptureActivity.
		Robolectric.setupActivity(WelcomeActivity.class).findViewById(R.id.scanBtn).performClick();
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		CaptureActivity activity = controller.get();
		ShadowSurfaceView surface = Shadow.extract(activity.findViewById(R.id.preview_view));
		SurfaceHolder holder = surface.getFakeSurfaceHolder();
		// Calls surfaceCreated on every callback the activity registered, standing in for the
		// surface appearing; the preview assertion below depends on it.
		for (SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = activity.getCamera();
		assertTrue(shadowOf(camera).isPreviewing());

		// A blank frame must decode to nothing: no result view and no started activity.
		send(activity, null);
		assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The result view shows the number without its scheme, while the button dials the full tel
		// URI.
		send(activity, "tel:+15551234");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_view).getVisibility());
		assertEquals("Phone number", text(activity, R.id.result_title));
		assertEquals("+15551234", text(activity, R.id.result_contents));
		Intent dial = clickResult(activity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15551234", dial.getDataString());

		// Pausing the activity must release the camera it opened above.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void scannedPocketLinkOpensDeepLinkDownload() throws Exception {
		CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
		// A pocket URI wrapping another URI; the result button sends it unchanged as a VIEW
		// intent.
		send(activity, "pocket://http://short.example/abc");
		Intent view = clickResult(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("pocket://http://short.example/abc", view.getDataString());
		// Resolution goes through the manifest's intent filters, so this shows the scheme reaches
		// the download screen inside this app.
		assertEquals(DeepLinkDownloadActivity.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void scanActionReturnsTextToCaller() throws Exception {
		// The scan action must resolve to this activity, which is how another app would start a
		// scan.
		Intent scan = new Intent("com.bridetro.barcodescanner.android.SCAN");
		assertEquals(CaptureActivity.class.getName(), app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		send(activity, "hello");
		// Started this way, a decode finishes the activity with RESULT_OK and puts the text and
		// format name in extras, instead of showing the result view.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("hello", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
		assertEquals("QR_CODE", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
	}

	@Test
	public void deniedCameraPermission() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
		// Without the permission, no camera is opened and CAMERA is requested instead.
		assertNull(activity.getCamera());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

		// A denial keeps the camera closed and shows the explanation toast; a later grant on the
		// same activity opens the camera.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(activity.getCamera());
		assertEquals(activity.getString(R.string.scan_camera_permission_msg), ShadowToast.getTextOfLatestToast());

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNotNull(activity.getCamera());

		// Once refused, the next start explains why and asks again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		activity = Robolectric.setupActivity(CaptureActivity.class);
		assertEquals(activity.getString(R.string.scan_camera_permission_msg), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void factoryChoosesHandlerByType() {
		CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
		// Each row holds the text, the format name and the expected class-name prefix. The
		// digit-only rows carry product barcode formats, and every other row uses QR_CODE.
		String[][] cases = {
				{"MECARD:N:Doe,John;TEL:123;;", "QR_CODE", "AddressBook"},
				{"mailto:a@b.example", "QR_CODE", "EmailAddress"},
				{"012345678905", "UPC_A", "Product"},
				{"http://example.com/x", "QR_CODE", "URI"},
				{"geo:1,2", "QR_CODE", "Geo"},
				{"tel:123", "QR_CODE", "Tel"},
				{"smsto:123:hi", "QR_CODE", "SMS"},
				{"BEGIN:VEVENT\nSUMMARY:Hi\nDTSTART:20240101T100000Z\nEND:VEVENT", "QR_CODE", "Calendar"},
				{"9780201633610", "EAN_13", "ISBN"},
				{"hello", "QR_CODE", "Text"}};
		for (String[] c : cases) {
			// The simple class name must be the prefix followed by "ResultHandler"; the text is
			// the assertion message, so a failure names its case.
			assertEquals(c[0], c[2] + "ResultHandler", ResultHandlerFactory.makeResultHandler(activity,
					new Result(c[0], null, null, BarcodeFormat.valueOf(c[1]))).getClass().getSimpleName());
		}
	}

	private Intent press(CaptureActivity activity, String text, BarcodeFormat format) {
		// Builds the handler the factory picks and presses its button directly, with no scan or
		// result view involved, then returns the intent it started.
		ResultHandlerFactory.makeResultHandler(activity, new Result(text, null, null, format)).handleButtonPress();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void handlersStartTheirIntents() {
		CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
		// The MECARD name "Doe,John" is expected back as "John Doe", with the first TEL as the
		// primary phone and the second as the secondary one.
		Intent contact = press(activity, "MECARD:N:Doe,John;TEL:123;TEL:456;EMAIL:j@d.example;;", BarcodeFormat.QR_CODE);
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
		assertEquals("John Doe", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("123", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("456", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals("j@d.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

		// The address leaves the URI: the data is the bare "mailto:", and the address, subject and
		// body travel as extras.
		Intent mail = press(activity, "mailto:a@b.example?subject=S&body=B", BarcodeFormat.QR_CODE);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[] {"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Product codes, an ISBN and plain text all lead to a web search of the raw text.
		String[][] searches = {{"012345678905", "UPC_A"}, {"9780201633610", "EAN_13"}, {"hello", "QR_CODE"}};
		for (String[] s : searches) {
			Intent search = press(activity, s[0], BarcodeFormat.valueOf(s[1]));
			assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
			assertEquals(s[0], search.getStringExtra(SearchManager.QUERY));
		}

		Intent geo = press(activity, "geo:1.5,2.5", BarcodeFormat.QR_CODE);
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:1.5,2.5", geo.getDataString());

		// The number stays in the smsto URI, and the text after the second colon becomes the
		// sms_body extra.
		Intent sms = press(activity, "smsto:123:hi", BarcodeFormat.QR_CODE);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:123", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));

		Intent event = press(activity, "BEGIN:VEVENT\nSUMMARY:Hi\nDTSTART:20240101T100000Z\nDTEND:20240101T110000Z\n"
				+ "LOCATION:Here\nDESCRIPTION:Talk\nEND:VEVENT", BarcodeFormat.QR_CODE);
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("Hi", event.getStringExtra(CalendarContract.Events.TITLE));
		// Begin and end are the DTSTART and DTEND stamps in epoch milliseconds; they differ by
		// 3600000, the one hour between them.
		assertEquals(1704103200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1704106800000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Here", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("Talk", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// Without DTEND, the intent carries no end time at all rather than a default one.
		assertFalse(press(activity, "BEGIN:VEVENT\nSUMMARY:Hi\nDTSTART:20240101T100000Z\nEND:VEVENT", BarcodeFormat.QR_CODE)
				.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
	}
}
