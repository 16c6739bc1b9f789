/*
 * Checks each of the four view screens against a stored pass. store zips a pass into Downloads and
 * records its URI in LocalDatabase under the serial. open starts a screen with that URI in the
 * "uriString" extra and idles so loaded content is in place. texts, color, image, background and
 * codeUrl read back what the screen shows. SCREENS and STYLES are parallel arrays: index i pairs a
 * screen with the pass style it displays, and both event-ticket screens take "eventTicket". The
 * loop tests run every screen through expiry, barcode encoding and file URI handling.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each view screen shows a stored pass: colours, texts, images and the code image from the barcode image server. */
@RunWith(RobolectricTestRunner.class)
public class ViewPassTest extends Host {

	/**
	 * These match the rgb() strings: BACK and LABEL come from Passes.json, FORE from the override
	 * in pass. FORE is not white, so a screen that ignores foregroundColor fails.
	 */
	static final int BACK = Color.rgb(20, 90, 160), LABEL = Color.rgb(250, 220, 0), FORE = Color.rgb(200, 230, 255);
	static final Class<?>[] SCREENS = { ViewCouponActivity.class, ViewFirstEventTicketActivity.class,
			ViewSecondEventTicketActivity.class, ViewGenericPassActivity.class };
	/**
	 * Index 3, generic, is the only case the expiry test switches to a PDF417 barcode.
	 */
	static final String[] STYLES = { "coupon", "eventTicket", "eventTicket", "generic" };

	/** A pass whose foreground colour differs from the screens' default white. */
	static JSONObject pass(String style, String serial) throws Exception {
		return Passes.json(style, serial).put("foregroundColor", "rgb(200, 230, 255)");
	}

	/** Stores the pass in Downloads and LocalDatabase as the add screens do; returns its URI. */
	static String store(JSONObject pass, String... images) throws Exception {
		String serial = pass.getString("serialNumber");
		// The archive is named serial + "pass.pkpass", e.g. "C1pass.pkpass". Each serial gets its
		// own file, and storing a serial again overwrites it.
		String uri = Uri.fromFile(Passes.toDownloads(Passes.zip(pass, images), serial + "pass.pkpass")).toString();
		// Arguments are the URI first, then the serial. A new LocalDatabase is built on the
		// application context for each call.
		new LocalDatabase(RuntimeEnvironment.getApplication()).insertPassFileContentData(uri, serial);
		return uri;
	}

	/** Stores the pass and opens the screen on it as the launcher does. */
	static <T extends Activity> T view(Class<T> screen, JSONObject pass, String... images) throws Exception {
		return open(screen, store(pass, images));
	}

	static <T extends Activity> T open(Class<T> screen, String uri) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("uriString", uri)).setup().get();
		// Runs pending work after setup so asynchronously loaded content is on screen before
		// callers assert.
		Host.idle();
		return activity;
	}

	static String texts(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			// Appends each view's text and a "|". For example, the logo and header views give
			// "Logo C1|H-C1|". An id whose view is not a TextView throws ClassCastException.
			s.append(((TextView) a.findViewById(id)).getText()).append('|');
		}
		return s.toString();
	}

	private static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	private static Drawable image(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable();
	}

	private static int background(Activity a, int id) {
		// Needs a ColorDrawable background. The first event screen has an image background, so it
		// is checked with instanceof instead.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	private static String codeUrl(Activity a) {
		// Returns the last URL loaded into the code WebView, or null when none was loaded; the
		// expiry test relies on the null.
		return shadowOf((WebView) a.findViewById(R.id.qrCodeWebView)).getLastLoadedUrl();
	}

	@Test
	public void coupon() throws Exception {
		Activity a = view(ViewCouponActivity.class, pass("coupon", "C1"), "logo@2x.png", "strip@2x.png");
		// The coupon screen shows the primary field in the auxiliaryFields views and the auxiliary
		// field in the views numbered 2. It shows only the header value, without its label.
		assertEquals("Logo C1|H-C1|Primary|P-C1|Secondary|S-C1|Auxiliary|A-C1|CODEC1|", texts(a, R.id.logoTextView,
				R.id.headerTextView, R.id.auxiliaryFieldsLabel, R.id.auxiliaryFieldsValue, R.id.secondaryFieldsLabel,
				R.id.secondaryFieldsValue, R.id.auxiliaryFieldsLabel2, R.id.auxiliaryFieldsValue2, R.id.barCodevaluetextView));
		assertEquals(BACK, background(a, R.id.mainLayout));
		assertEquals(LABEL, color(a, R.id.secondaryFieldsLabel));
		assertEquals(FORE, color(a, R.id.secondaryFieldsValue));
		assertNotNull(image(a, R.id.logo));
		assertNotNull(image(a, R.id.strip));
		// The code URL is bitmapUrl + "qrcode/" + message + "/8/8"; serial C1 gives message
		// "CODEC1".
		assertEquals(servers.bitmapUrl + "qrcode/CODEC1/8/8", codeUrl(a));
	}

	@Test
	public void firstEventTicket() throws Exception {
		Activity a = view(ViewFirstEventTicketActivity.class, pass("eventTicket", "E1"), "logo@2x.png", "background@2x.png",
				"thumbnail@2x.png");
		// On this screen labels appear upper-cased ("HEADER", "PRIMARY") while values keep their
		// case.
		assertEquals("Logo E1|HEADER|H-E1|PRIMARY|P-E1|SECONDARY|S-E1|AUXILIARY|A-E1|CODEE1|", texts(a, R.id.logoTextView,
				R.id.headerTextView, R.id.headerTextViewValue, R.id.primaryFieldsLabel, R.id.primaryFieldsValue,
				R.id.secondaryFieldsLabel, R.id.secondaryFieldsValue, R.id.auxiliaryFieldsLabel1, R.id.auxiliaryFieldsValue1,
				R.id.barCodevaluetextView));
		// With a background image the parent layout gets a BitmapDrawable in place of the pass
		// colour.
		assertTrue(a.findViewById(R.id.parentMainLayout).getBackground() instanceof BitmapDrawable);
		assertEquals(LABEL, color(a, R.id.primaryFieldsLabel));
		assertEquals(FORE, color(a, R.id.primaryFieldsValue));
		assertNotNull(image(a, R.id.logo));
		assertNotNull(image(a, R.id.thumbnailImageView));
		assertEquals(servers.bitmapUrl + "qrcode/CODEE1/8/8", codeUrl(a));
	}

	@Test
	public void secondEventTicket() throws Exception {
		Activity a = view(ViewSecondEventTicketActivity.class, pass("eventTicket", "E2"), "logo@2x.png", "strip@2x.png");
		// Like the coupon screen, this one shows only the header value, and its labels keep their
		// case.
		assertEquals("Logo E2|H-E2|Primary|P-E2|Secondary|S-E2|Auxiliary|A-E2|CODEE2|", texts(a, R.id.logoTextView,
				R.id.headerTextView, R.id.primaryFieldsLabel, R.id.primaryFieldsValue, R.id.secondaryFieldsLabel,
				R.id.secondaryFieldsValue, R.id.auxiliaryFieldsLabel1, R.id.auxiliaryFieldsValue1, R.id.barCodevaluetextView));
		assertEquals(BACK, background(a, R.id.mainLayout));
		assertEquals(LABEL, color(a, R.id.secondaryFieldsLabel));
		assertEquals(FORE, color(a, R.id.secondaryFieldsValue));
		assertNotNull(image(a, R.id.logo));
		assertNotNull(image(a, R.id.strip));
		assertEquals(servers.bitmapUrl + "qrcode/CODEE2/8/8", codeUrl(a));
	}

	@Test
	public void genericPass() throws Exception {
		Activity a = view(ViewGenericPassActivity.class, pass("generic", "G1"), "logo@2x.png", "thumbnail@2x.png");
		// The generic screen shows no secondary field, and the header label keeps its case.
		assertEquals("Logo G1|Header|H-G1|Primary|P-G1|Auxiliary|A-G1|CODEG1|", texts(a, R.id.logoTextView,
				R.id.headerTextView, R.id.headerTextViewValue, R.id.primaryFieldsLabel, R.id.primaryFieldsValue,
				R.id.auxiliaryFieldsLabel1, R.id.auxiliaryFieldsValue1, R.id.barCodevaluetextView));
		assertEquals(BACK, background(a, R.id.mainLayout));
		assertEquals(LABEL, color(a, R.id.auxiliaryFieldsLabel1));
		assertEquals(FORE, color(a, R.id.auxiliaryFieldsValue1));
		assertNotNull(image(a, R.id.logo));
		assertNotNull(image(a, R.id.thumbnailImageView));
		// The code image arrives through Picasso from the barcode image server.
		for (int i = 0; i < 10 && image(a, R.id.qrCode) == null; i++) {
			Host.idle();
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.qrCode).getVisibility());
		// Here -1 is required, while the expiry test requires a bundled resource id, so the shown
		// image is the loaded code and not an expired placeholder.
		assertEquals(-1, shadowOf(image(a, R.id.qrCode)).getCreatedFromResId());
		assertEquals(servers.bitmapUrl + "qrcode/CODEG1/8/8", codeUrl(a));
	}

	/**
	 * Each screen has its own expiry branch: the bundled image for the code's kind instead of the code. An hour
	 * ago, in UTC ("Z") or with an offset, has expired on a device west of UTC too.
	 */
	@Test
	public void expiredPassShowsTheExpiredImageOnEveryScreen() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// New York is west of UTC. A date one hour ago, such as 11:00Z when it is now 12:00Z,
		// would lie hours in the future if read as New York local time. The finally restores the
		// zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			for (int i = 0; i < SCREENS.length; i++) {
				for (ZoneOffset offset : new ZoneOffset[] { ZoneOffset.UTC, ZoneOffset.ofHours(1) }) {
					// The XXX pattern prints "Z" for UTC and "+01:00" for the one-hour offset, so
					// both date forms are covered.
					String date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
							.format(OffsetDateTime.now(offset).minusHours(1));
					// The serial holds the offset in seconds, e.g. "X00" and "X03600" for screen
					// 0. Each round therefore gets its own archive and its own database row.
					JSONObject pass = pass(STYLES[i], "X" + i + offset.getTotalSeconds()).put("expirationDate", date);
					boolean pdf = i == 3;
					if (pdf) {
						pass.getJSONObject("barcode").put("format", "PKBarcodeFormatPDF417");
					}
					// No image names are given, so the archive holds only pass.json.
					Activity a = view(SCREENS[i].asSubclass(Activity.class), pass);
					String name = SCREENS[i].getSimpleName() + " " + date;
					assertEquals(name, View.VISIBLE, a.findViewById(R.id.qrCode).getVisibility());
					assertEquals(name, pdf ? R.drawable.expired_barcode : R.drawable.expired_qrcode,
							shadowOf(image(a, R.id.qrCode)).getCreatedFromResId());
					// An expired pass must load no code URL at all.
					assertNull(codeUrl(a));
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The code encodes the barcode's message, URL-encoded; the altText, which may be missing, is shown under it. */
	@Test
	public void codeEncodesTheMessageOnEveryScreen() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			for (String alt : new String[] { "Seat 4", null }) {
				JSONObject pass = pass(STYLES[i], "B" + i + (alt == null ? "n" : "a"));
				// With org.json, put with a null value removes the key, so the second round has no
				// altText.
				pass.getJSONObject("barcode").put("message", "A B/" + i).put("altText", alt);
				Activity a = view(SCREENS[i].asSubclass(Activity.class), pass);
				// The space becomes %20 and the slash %2F, so "A B/2" gives "A%20B%2F2" and the
				// message stays one path segment.
				assertEquals(SCREENS[i].getSimpleName(), servers.bitmapUrl + "qrcode/A%20B%2F" + i + "/8/8", codeUrl(a));
				// A missing altText shows as an empty text.
				assertEquals((alt == null ? "" : alt) + "|", texts(a, R.id.barCodevaluetextView));
			}
		}
	}

	/** A file URI is opened at its own path, not by its name in Downloads; one that cannot be opened closes the screen. */
	@Test
	public void fileUriIsOpenedAtItsOwnPathOnEveryScreen() throws Exception {
		File dir = new File(app.getFilesDir(), "inbox");
		dir.mkdirs();
		for (int i = 0; i < SCREENS.length; i++) {
			File file = new File(dir, "pass.pkpass");
			// Both files are named pass.pkpass, serial F in the inbox and serial D in Downloads.
			// Seeing "Logo F" proves the screen read the URI's own path.
			Files.write(file.toPath(), Passes.zip(pass(STYLES[i], "F" + i)));
			Passes.toDownloads(Passes.zip(pass(STYLES[i], "D" + i)), "pass.pkpass");
			Class<? extends Activity> screen = SCREENS[i].asSubclass(Activity.class);
			assertEquals("Logo F" + i + "|", texts(open(screen, Uri.fromFile(file).toString()), R.id.logoTextView));
			// The URI points at a file that was never written, so the screen must finish.
			assertTrue(open(screen, Uri.fromFile(new File(dir, "gone.pkpass")).toString()).isFinishing());
		}
	}
}
