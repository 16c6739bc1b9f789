/*
 * Tests the com.bridetro.util.Util helpers. parse turns an rgb() string into three ints.
 * getOfferType reads a pass archive through a content URI, a file URI or a plain path, and names
 * the screen that fits it. isValid refuses a null file and a file with an empty name. The local
 * zip helper builds the archives with the image entry before pass.json.
 */
package com.bridetro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void parseReadsAPassColourAndThrowsOnOthers() {
		// Only the three-component rgb(r, g, b) form is accepted. Null, hex and two components
		// must each throw.
		assertArrayEquals(new int[] { 20, 90, 160 }, Util.parse("rgb(20, 90, 160)"));
		for (String bad : new String[] { null, "#145aa0", "rgb(20, 90)" }) {
			assertThrows(bad, Exception.class, () -> Util.parse(bad));
		}
	}

	@Test
	public void getOfferTypeNamesTheScreenForContentAndFileUris() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// Each row gives the expected name, the style key and the image entry. The two eventTicket
		// rows differ only by image: thumbnail gives first_event_type and strip gives
		// second_event_type. A storeCard gives generic.
		String[][] cases = { { "coupon", "coupon", "strip@2x.png" }, { "first_event_type", "eventTicket", "thumbnail@2x.png" },
				{ "second_event_type", "eventTicket", "strip@2x.png" }, { "generic", "storeCard", "strip@2x.png" } };
		for (String[] c : cases) {
			byte[] pass = zip(c[1], c[2]);
			File file = new File(downloads, c[0] + ".pkpass");
			Files.write(file.toPath(), pass);
			Uri content = Uri.parse("content://com.example.mail.attachments/" + c[0]);
			// Registers the archive with the shadow content resolver so that opening the content
			// URI returns its bytes. The supplier makes a fresh stream for each open.
			shadowOf(context.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(pass));
			assertEquals(c[0], Util.getOfferType(content.toString(), context));
			assertEquals(c[0], Util.getOfferType(Uri.fromFile(file).toString(), context));
			assertEquals(c[0], Util.getOfferType(file.getPath(), context));
		}
	}

	@Test
	public void isValidRefusesNoFileAndAnEmptyName() {
		assertFalse(Util.isValid(null));
		// The path of this content URI is "/", so the File's name is empty.
		assertFalse(Util.isValid(new File(Uri.parse("content://com.example.mail.attachments/").getPath())));
		assertTrue(Util.isValid(new File("/sdcard/Download/a.pkpass")));
	}

	// A pass whose image entry comes before pass.json, as archives may order them.
	private static byte[] zip(String style, String image) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(image));
			// The image entry is empty. pass.json holds only the serial and an empty object under
			// the style key.
			zip.putNextEntry(new ZipEntry("pass.json"));
			zip.write(new JSONObject().put("serialNumber", "S1").put(style, new JSONObject()).toString().getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}
}
