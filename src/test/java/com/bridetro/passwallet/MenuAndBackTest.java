/*
 * Drives the slide menu of the pass view screens and the flip to the back screen. Screens come
 * from ViewPassTest.view with passes from ViewPassTest.pass. tap finds a menu entry by its shown
 * text, clicks it and runs pending work, and handler registers ACTION_SEND activities in the
 * package manager so that sharing has targets to resolve. The tests then read what the screen did:
 * the map screen's markers and camera, the Facebook share content, the intents for Twitter, mail
 * and MMS, or the toast shown when an image, an app or the network is lacking. The last two tests
 * open DetailInfoActivity to check the back fields, the delete button and
 * Global.flipAnimationStatus.
 */
package com.bridetro.passwallet;

import static com.bridetro.passwallet.ViewPassTest.pass;
import static com.bridetro.passwallet.ViewPassTest.texts;
import static com.bridetro.passwallet.ViewPassTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridetro.global.Global;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The slide menu of the view screens (map and sharing) and the flip to the back of the pass. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest extends Host {


	/** Runs the posted work, then draws the window: a smooth scroll moves only while drawing. */
	private static void settle(Activity a) throws Exception {
		Host.idle();
		View decor = a.getWindow().getDecorView();
		// The bitmap is sized to the decor view. Bitmap.createBitmap throws if the view has not
		// been laid out to a non-zero size.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static List<String> entries(Activity a) {
		ListView list = a.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		// Reads only the rows that currently exist as child views, not every adapter item, so an
		// entry that is not laid out would be missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.itemName)).getText().toString());
		}
		return names;
	}

	private static void tap(Activity a, int option) throws Exception {
		ListView list = a.findViewById(R.id.list);
		int i = entries(a).indexOf(a.getString(option));
		// indexOf gives -1 when the option's text is not among the rows, and the test then fails
		// naming the missing entry.
		if (i < 0) {
			fail("no menu entry " + a.getString(option));
		}
		// Passes the row view, its position and its id, so the item click listener gets the same
		// arguments as from a real tap.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		Host.idle();
	}

	private void handler(String pkg, String cls, String type) throws Exception {
		ComponentName name = new ComponentName(pkg, cls);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
		// Android only resolves implicit startActivity intents to activities whose filter has
		// CATEGORY_DEFAULT, so without it the handler would never be chosen.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void slideButtonShowsAndHidesTheMenu() throws Exception {
		Activity a = view(ViewCouponActivity.class, pass("coupon", "C1"));
		// The first child of the content view is the scrolling container that holds both the menu
		// and the page.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		View menu = (View) a.findViewById(R.id.list).getParent();
		View slide = a.findViewById(R.id.BtnSlide);
		// The menu fills the width except for the slide button, so the button stays visible while
		// the menu is open.
		assertEquals(scroll.getWidth() - slide.getWidth(), menu.getWidth());
		// When closed, the container is scrolled by exactly the menu width, which hides the menu
		// to the left. Open means scrollX 0.
		assertEquals(menu.getWidth(), scroll.getScrollX());
		slide.performClick();
		settle(a);
		assertEquals(0, scroll.getScrollX());
		assertTrue(menu.isShown());
		slide.performClick();
		settle(a);
		assertEquals(menu.getWidth(), scroll.getScrollX());
	}

	@Test
	public void mapShowsEachLocationOfThePass() throws Exception {
		JSONObject several = pass("coupon", "M2");
		// pass() already holds one location at (52.5,13.4), and markers are expected in array
		// order after it.
		several.getJSONArray("locations").put(new JSONObject().put("latitude", 48.1).put("longitude", 11.6))
				.put(new JSONObject().put("latitude", 50.1).put("longitude", 8.7));
		GoogleMap map = map(view(ViewCouponActivity.class, several));
		assertEquals("[lat/lng: (52.5,13.4), lat/lng: (48.1,11.6), lat/lng: (50.1,8.7)]", positions(map));
		// With several locations, the camera fits bounds from the smallest to the largest values.
		// Latitudes 52.5, 48.1 and 50.1 give 48.1 to 52.5. Longitudes 13.4, 11.6 and 8.7 give 8.7
		// to 13.4.
		assertTrue(map.getCameraUpdates().toString(), map.getCameraUpdates().get(0).toString()
				.startsWith("newLatLngBounds(LatLngBounds{southwest=lat/lng: (48.1,8.7), northeast=lat/lng: (52.5,13.4)}"));

		map = map(view(ViewCouponActivity.class, pass("coupon", "M1")));
		assertEquals("[lat/lng: (52.5,13.4)]", positions(map));
		// A single location has no extent, so the camera centres on it at zoom 16 instead.
		assertEquals("[newLatLngZoom(lat/lng: (52.5,13.4), 16.0)]", map.getCameraUpdates().toString());

		JSONObject none = pass("coupon", "M0");
		none.remove("locations");
		// Without a locations array, the map entry is not offered at all.
		assertFalse(entries(view(ViewCouponActivity.class, none)).contains(app.getString(R.string.open_map_slider_menu_option)));
	}

	private GoogleMap map(Activity a) throws Exception {
		tap(a, R.string.open_map_slider_menu_option);
		Intent intent = shadowOf(app).getNextStartedActivity();
		GoogleMapActivity m = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		return ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String positions(GoogleMap map) {
		List<Object> p = new ArrayList<Object>();
		for (int i = 0; i < map.getMarkers().size(); i++) {
			p.add(map.getMarkers().get(i).getPosition());
		}
		return p.toString();
	}

	/** After the login each screen shares the short URL and the share image that it fetched for the pass. */
	@Test
	public void facebookLogsInAndSharesThePassWithItsShortUrlAndImage() throws Exception {
		// SCREENS and STYLES are read in parallel, so STYLES must have at least as many items as
		// SCREENS.
		for (int i = 0; i < ViewPassTest.SCREENS.length; i++) {
			ShareLinkContent before = ShareDialog.getLastShownContent();
			tap(view(ViewPassTest.SCREENS[i].asSubclass(Activity.class), pass(ViewPassTest.STYLES[i], "F" + i), "logo@2x.png"),
					R.string.open_fbsharing_slider_menu_option);
			ShareLinkContent shown = ShareDialog.getLastShownContent();
			// Comparing against the content from before the tap proves this screen showed new
			// content rather than leaving the previous one in place.
			assertNotSame(before, shown);
			assertEquals(servers.shortUrl("F" + i), shown.getContentUrl().toString());
			assertEquals(servers.apiUrl + "/getShareImage?serialnumber=F" + i, shown.getImageUrl().toString());
		}
	}

	@Test
	public void twitterGetsTheShortUrlAndTheShareImage() throws Exception {
		handler("com.example.share", "com.example.share.ShareActivity", "*/*");
		handler("com.twitter.android", "com.twitter.android.composer.ComposerActivity", "image/*");
		tap(view(ViewCouponActivity.class, pass("coupon", "T1"), "logo@2x.png"), R.string.open_twittersharing_slider_menu_option);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android.composer.ComposerActivity", sent.getComponent().getClassName());
		assertEquals("Offer : " + servers.shortUrl("T1"), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void emailGoesToTheFirstMailApp() throws Exception {
		// Both activities accept message/rfc822 and the notes one is registered first, yet the
		// intent must go to the mail compose screen.
		handler("com.example.notes", "com.example.notes.NoteActivity", "message/rfc822");
		handler("com.example.mail", "com.example.mail.ComposeActivity", "message/rfc822");
		tap(view(ViewCouponActivity.class, pass("coupon", "E1"), "logo@2x.png"), R.string.open_mailsharing_slider_menu_option);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.mail.ComposeActivity", sent.getComponent().getClassName());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Offer : " + servers.shortUrl("E1")));
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void mmsGoesToTheMessagingAppOrAnyImageShareApp() throws Exception {
		Activity a = view(ViewCouponActivity.class, pass("coupon", "S1"), "logo@2x.png");
		tap(a, R.string.open_mmssharing_slider_menu_option);
		Intent sent = shadowOf(app).getNextStartedActivity();
		// Activities are not checked yet, so the explicit intent to the messaging component is
		// recorded even though no such app is installed.
		assertEquals("com.android.mms.ui.ComposeMessageActivity", sent.getComponent().getClassName());
		assertEquals("Offer : " + servers.shortUrl("S1"), sent.getStringExtra("sms_body"));
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// Without the messaging app the image goes to whichever app shares images.
		shadowOf(app).checkActivities(true);
		handler("com.example.gallery", "com.example.gallery.SendActivity", "image/*");
		tap(a, R.string.open_mmssharing_slider_menu_option);
		sent = shadowOf(app).getNextStartedActivity();
		assertNull(sent.getComponent());
		assertEquals("image/*", sent.getType());
		assertEquals("Offer : " + servers.shortUrl("S1"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Each screen fetches the share image and short URL with its own code; a serial with a space must reach the backend. */
	@Test
	public void everyScreenSharesThePassWithItsShortUrl() throws Exception {
		Class<?>[] screens = { ViewCouponActivity.class, ViewFirstEventTicketActivity.class,
				ViewSecondEventTicketActivity.class, ViewGenericPassActivity.class };
		String[] styles = { "coupon", "eventTicket", "eventTicket", "generic" };
		for (int i = 0; i < screens.length; i++) {
			// Serials contain a space, for example "P 0", so each screen must still get its short
			// URL from the backend.
			String serial = "P " + i;
			tap(view(screens[i].asSubclass(Activity.class), pass(styles[i], serial), "logo@2x.png"),
					R.string.open_mmssharing_slider_menu_option);
			Intent sent = shadowOf(app).getNextStartedActivity();
			// The latest toast is included in the message, so a screen that started nothing shows
			// its reason.
			assertNotNull(screens[i].getSimpleName() + ": " + toast(), sent);
			assertEquals("Offer : " + servers.shortUrl(serial), sent.getStringExtra("sms_body"));
		}
	}

	@Test
	public void sharingFailsWithoutImageAppsOrNetwork() throws Exception {
		Activity noImage = view(ViewCouponActivity.class, pass("coupon", "N1"));
		tap(noImage, R.string.open_twittersharing_slider_menu_option);
		assertEquals(app.getString(R.string.nothing_to_share), toast());

		// This pass has an image, but no Twitter or mail handler is registered, so each share
		// shows an install toast.
		Activity a = view(ViewCouponActivity.class, pass("coupon", "N2"), "logo@2x.png");
		tap(a, R.string.open_twittersharing_slider_menu_option);
		assertEquals(app.getString(R.string.install_twitter), toast());
		tap(a, R.string.open_mailsharing_slider_menu_option);
		assertEquals(app.getString(R.string.install_mail_app), toast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With no active network, both the map and Facebook entries show the connection toast and
		// start nothing.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (int option : new int[] { R.string.open_map_slider_menu_option, R.string.open_fbsharing_slider_menu_option }) {
			// Toasts are cleared so that each assertion reads only the toast from its own tap.
			ShadowToast.reset();
			tap(a, option);
			assertEquals(app.getString(R.string.check_net_connection), toast());
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void flipShowsTheBackFieldsAndDoneFlipsBack() throws Exception {
		JSONObject pass = pass("coupon", "B1");
		JSONArray back = new JSONArray();
		// Thirteen back fields are used, k0 to k12, so that detail slots up to 11 are filled.
		for (int i = 0; i < 13; i++) {
			back.put(new JSONObject().put("key", "k" + i).put("label", "L" + i).put("value", "V" + i));
		}
		pass.getJSONObject("coupon").put("backFields", back);
		ActivityController<ViewCouponActivity> front = Robolectric.buildActivity(ViewCouponActivity.class,
				new Intent(app, ViewCouponActivity.class).putExtra("uriString", ViewPassTest.store(pass))).setup();
		front.get().findViewById(R.id.flipImageView).performClick();
		settle(front.get());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The front screen is paused and stopped, as it would be while the back screen covers it.
		front.pause().stop();

		DetailInfoActivity detail = Robolectric.buildActivity(DetailInfoActivity.class, intent).setup().get();
		// The first field fills the plain auxiliary label and value, and later fields fill the
		// numbered detail slots. The sample covers fields 0, 1, 5, 6 and 11.
		assertEquals("L0|V0|L1|V1|L5|V5|L6|V6|L11|V11|", texts(detail, R.id.auxiliaryFieldsLabel, R.id.auxiliaryFieldsValue,
				R.id.auxiliaryFieldsDetailLabel1, R.id.auxiliaryFieldsDetailValue1, R.id.auxiliaryFieldsDetailLabel5,
				R.id.auxiliaryFieldsDetailValue5, R.id.auxiliaryFieldsDetailLabel6, R.id.auxiliaryFieldsDetailValue6,
				R.id.auxiliaryFieldsDetailLabel11, R.id.auxiliaryFieldsDetailValue11));
		assertTrue(detail.findViewById(R.id.auxiliaryFieldsDetailValue11).isShown());
		assertTrue(detail.findViewById(R.id.deleteBtn).isShown());
		detail.findViewById(R.id.doneBtn).performClick();
		settle(detail);
		assertTrue(detail.isFinishing());

		// Returning to the front screen must animate the page and clear
		// Global.flipAnimationStatus.
		front.restart().start().resume();
		assertNotNull(front.get().findViewById(R.id.parentMainLayout).getAnimation());
		assertFalse(Global.flipAnimationStatus);
	}

	@Test
	public void backOfAPassNotStoredHasNoDeleteAndBackFlipsBack() throws Exception {
		// The archive is written to Downloads but never inserted into the database, so the back
		// screen has nothing to delete.
		String uri = Uri.fromFile(Passes.toDownloads(Passes.zip(pass("generic", "U1")), "U1.pkpass")).toString();
		DetailInfoActivity detail = Robolectric.buildActivity(DetailInfoActivity.class,
				new Intent(app, DetailInfoActivity.class).putExtra("uriString", uri)).setup().get();
		assertEquals("Back|B-U1|", texts(detail, R.id.auxiliaryFieldsLabel, R.id.auxiliaryFieldsValue));
		assertFalse(detail.findViewById(R.id.deleteBtn).isShown());
		detail.onBackPressed();
		settle(detail);
		assertTrue(detail.isFinishing());
		assertTrue(Global.flipAnimationStatus);
		// Global.flipAnimationStatus is static, so it is cleared here so that later tests do not
		// start with it set.
		Global.flipAnimationStatus = false;
	}
}
