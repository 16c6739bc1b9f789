/*
 * Checks that a .pkpass passed in a VIEW intent reaches the add screen matching its style and
 * images. open first asserts that the package manager resolves the intent to PKPassFilterActivity.
 * It then builds that screen, follows the intent it starts to the add screen and idles before
 * returning it. Cases cover files in Downloads, including a name with a space, and a mail
 * attachment given by a content URI.
 */
package com.bridetro.passwallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: a .pkpass opened by a VIEW intent reaches the add screen for its type. */
@RunWith(RobolectricTestRunner.class)
public class OpenPassTest extends Host {


	/** Sends the intent as another app does and returns the add screen that the filter screen starts. */
	static Activity open(Intent view) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolving with flags 0 checks the manifest's intent filter itself, not just the
		// activity's behaviour once it is started.
		assertEquals(PKPassFilterActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Robolectric.buildActivity(PKPassFilterActivity.class, view).setup();
		Intent started = shadowOf(app).getNextStartedActivity();
		Activity add = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
				.asSubclass(Activity.class), started).setup().get();
		Host.idle();
		return add;
	}

	@Test
	public void opensEachTypeFromAFileInDownloads() throws Exception {
		// Each row holds the expected add screen, the style, the serial, the file name and the
		// images. The images decide between FirstEventAddActivity and SecondEventAddActivity for
		// an eventTicket.
		Object[][] cases = {
				{ CouponAddActivity.class, "coupon", "C1", "coupon.pkpass", new String[] { "logo@2x.png", "strip@2x.png" } },
				{ FirstEventAddActivity.class, "eventTicket", "E1", "concert ticket.pkpass",
						new String[] { "logo@2x.png", "background@2x.png", "thumbnail@2x.png" } },
				{ SecondEventAddActivity.class, "eventTicket", "E2", "match.pkpass", new String[] { "logo@2x.png", "strip@2x.png" } },
				{ GenericOfferAddActivity.class, "generic", "G1", "card.pkpass", new String[] { "logo@2x.png" } } };
		for (Object[] c : cases) {
			byte[] pass = Passes.zip(Passes.json((String) c[1], (String) c[2]), (String[]) c[4]);
			Activity add = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Passes.toDownloads(pass, (String) c[3]))));
			assertEquals(c[0], add.getClass());
			// Every add screen must show "Logo " followed by the serial, which proves it read the
			// opened archive.
			assertEquals("Logo " + c[2], ((TextView) add.findViewById(R.id.logoTextView)).getText().toString());
		}
	}

	@Test
	public void opensAMailAttachmentByItsContentUri() throws Exception {
		byte[] pass = Passes.zip(Passes.json("eventTicket", "E3"), "logo@2x.png", "strip@2x.png");
		// The attachment intent from CouponAddTest supplies the archive by content URI rather than
		// by a file path.
		Activity add = open(CouponAddTest.attachment("/12/match.pkpass", pass));
		assertEquals(SecondEventAddActivity.class, add.getClass());
		assertEquals("Logo E3", ((TextView) add.findViewById(R.id.logoTextView)).getText().toString());
	}
}
