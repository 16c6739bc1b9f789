/*
 * Covers the launcher list of stored passes and the helpers that other tests use to add passes.
 * add follows the user's route: PKPassFilterActivity receives the VIEW intent and starts the add
 * screen chosen for the archive, and tapping Add stores the pass and starts WelcomeActivity.
 * generic and secondEvent build archives with a foreground colour and a primary field, and
 * DeleteTest reuses them. The list test checks each row's logo, colour, header and background, and
 * which screen a tap opens. A native-graphics test draws RoundedCornersDrawable to check that it
 * scales into its bounds.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridetro.util.RoundedCornersDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends Host {


	/** Opens the archive from Downloads as a mail app does and taps Add, which opens the launcher; returns the file URI. */
	static Uri add(String name, byte[] archive) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri uri = Uri.fromFile(Passes.toDownloads(archive, name));
		Robolectric.buildActivity(PKPassFilterActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		// The filter screen picks the add screen from the archive, so the class is loaded by name
		// from the intent it started.
		Intent addIntent = shadowOf(app).getNextStartedActivity();
		Activity addScreen = Robolectric.buildActivity(Class.forName(addIntent.getComponent().getClassName())
				.asSubclass(Activity.class), addIntent).setup().get();
		// The add screen is idled before the tap so that its posted work and background loading
		// have finished.
		Host.idle();
		addScreen.findViewById(R.id.addBtn).performClick();
		Host.idle();
		// Consumes the WelcomeActivity intent, so callers' next getNextStartedActivity sees only
		// later starts.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return uri;
	}

	static byte[] generic(String serial, String primaryValue) throws Exception {
		// The foreground colour is given as an rgb string, and assertRow expects it as
		// Color.rgb(250, 240, 10) on the logo text.
		JSONObject pass = Passes.json("generic", serial).put("foregroundColor", "rgb(250, 240, 10)");
		pass.getJSONObject("generic").put("primaryFields", Passes.fields("Primary", primaryValue));
		return Passes.zip(pass, "logo@2x.png", "thumbnail@2x.png");
	}

	static byte[] secondEvent(String serial, String primaryValue) throws Exception {
		JSONObject pass = Passes.json("eventTicket", serial).put("foregroundColor", "rgb(0, 200, 100)");
		pass.getJSONObject("eventTicket").put("primaryFields", Passes.fields("Primary", primaryValue));
		// The strip image is what sends an eventTicket to SecondEventAddActivity, as the cases in
		// OpenPassTest show. A background and thumbnail lead to FirstEventAddActivity instead.
		return Passes.zip(pass, "logo@2x.png", "strip@2x.png");
	}

	@Test
	public void listsAddedPassesAndOpensTheTappedOne() throws Exception {
		// The launcher is built before any pass exists, so its list starts empty.
		ActivityController<WelcomeActivity> launcher = Robolectric.buildActivity(WelcomeActivity.class).setup();
		ListView list = launcher.get().findViewById(R.id.passListView);
		assertEquals(0, list.getAdapter().getCount());

		add("g1.pkpass", generic("G1", "P-G1"));
		Uri event = add("e2.pkpass", secondEvent("E2", "P-E2"));
		// The launcher was created before the adds, so it is paused and resumed to load the new
		// passes.
		launcher.pause().resume();

		// Rows follow the order of adding: G1 at position 0 and E2 at position 1.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertRow(row, "Logo G1", Color.rgb(250, 240, 10), "H-G1");
		assertEquals(Color.rgb(20, 90, 160), ((GradientDrawable) row.findViewById(R.id.parentLinerLayout).getBackground())
				.getColor().getDefaultColor());
		assertRow(list.getAdapter().getView(1, null, list), "Logo E2", Color.rgb(0, 200, 100), "H-E2");

		// Tapping position 1 must open the screen for a second event ticket with the URI of the
		// stored E2 file.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewSecondEventTicketActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(event.toString(), opened.getStringExtra("uriString"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowImageIsDrawnScaledIntoItsBounds() {
		// A 2x1 image with a red left pixel and a blue right pixel makes the horizontal scaling
		// visible.
		Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		image.setPixel(0, 0, Color.RED);
		image.setPixel(1, 0, Color.BLUE);
		RoundedCornersDrawable drawable = new RoundedCornersDrawable(app.getResources(), image);
		// The bounds span x 50 to 150 and y 50 to 100. Scaled into them, red covers x 50 to 100
		// and blue covers x 100 to 150, so (70,75) is red and (130,75) is blue. (25,25) and
		// (100,200) lie outside and stay transparent 0.
		drawable.setBounds(50, 50, 150, 100);
		Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(drawn));
		assertEquals(Color.RED, drawn.getPixel(70, 75));
		assertEquals(Color.BLUE, drawn.getPixel(130, 75));
		assertEquals(0, drawn.getPixel(25, 25));
		assertEquals(0, drawn.getPixel(100, 200));
	}

	private static void assertRow(View row, String logoText, int foreground, String headerValue) {
		TextView logo = row.findViewById(R.id.logoTextView);
		assertEquals(logoText, logo.getText().toString());
		assertEquals(foreground, logo.getCurrentTextColor());
		// Every row is expected to show the label "Header" above the pass's own header value, for
		// example H-G1.
		assertEquals("Header", ((TextView) row.findViewById(R.id.headerTextView)).getText().toString());
		assertEquals(headerValue, ((TextView) row.findViewById(R.id.headerValueTextView)).getText().toString());
	}
}
