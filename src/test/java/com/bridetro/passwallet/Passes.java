package com.bridetro.passwallet;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Makes .pkpass archives for the tests: a pass.json and solid PNG images. */
final class Passes {

	private Passes() { }

	/** A pass of the given style ("coupon", "eventTicket", "generic") with one field of each kind. */
	static JSONObject json(String style, String serial) throws JSONException {
		// Each section holds one field. For serial "E2", headerFields gets key "header", label
		// "Header" and value "H-E2".
		JSONObject fields = new JSONObject()
				.put("headerFields", fields("Header", "H-" + serial))
				.put("primaryFields", fields("Primary", "P-" + serial))
				.put("secondaryFields", fields("Secondary", "S-" + serial))
				.put("auxiliaryFields", fields("Auxiliary", "A-" + serial))
				.put("backFields", fields("Back", "B-" + serial));
		// The style argument names the key that holds the sections, so "coupon" gives "coupon":
		// {...}. The colours are rgb() strings, the form Util.parse reads in UtilTest.
		return new JSONObject().put("formatVersion", 1).put("passTypeIdentifier", "pass.example.test")
				.put("serialNumber", serial).put("organizationName", "Example").put("description", "Test pass")
				.put("logoText", "Logo " + serial)
				.put("foregroundColor", "rgb(255, 255, 255)").put("backgroundColor", "rgb(20, 90, 160)")
				.put("labelColor", "rgb(250, 220, 0)")
				.put("barcode", new JSONObject().put("format", "PKBarcodeFormatQR").put("message", "CODE" + serial)
						.put("messageEncoding", "iso-8859-1").put("altText", "CODE" + serial))
				.put("locations", new JSONArray().put(new JSONObject().put("latitude", 52.5).put("longitude", 13.4)
						.put("relevantText", "Near " + serial)))
				.put(style, fields);
	}

	static JSONArray fields(String label, String value) throws JSONException {
		// The array holds exactly one field object. toLowerCase uses the default locale.
		return new JSONArray().put(new JSONObject().put("key", label.toLowerCase()).put("label", label).put("value", value));
	}

	/** The archive of the pass with a solid PNG for each image name (e.g. "logo@2x.png"). */
	static byte[] zip(JSONObject pass, String... images) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of the try writes the central directory. Reading
		// bytes before the close would give an incomplete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("pass.json"));
			zip.write(pass.toString().getBytes("UTF-8"));
			for (String name : images) {
				zip.putNextEntry(new ZipEntry(name));
				// Setting the alpha byte with 0xff000000 makes every image opaque. The colour
				// comes from the name's hash, so the same name always gives the same colour.
				zip.write(png(name.hashCode() | 0xff000000));
			}
		}
		return bytes.toByteArray();
	}

	static byte[] png(int argb) throws IOException {
		// A 60 by 30 image, filled one pixel at a time with the single colour.
		BufferedImage image = new BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Writes the archive into the public Downloads folder under the given name. */
	static File toDownloads(byte[] archive, String name) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The result of mkdirs is not checked. If the directory still does not exist, the
		// FileOutputStream below throws FileNotFoundException, which is an IOException.
		dir.mkdirs();
		// A file of the same name is overwritten.
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(archive);
		}
		return file;
	}
}
