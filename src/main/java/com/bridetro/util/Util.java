/*
 * Static helpers shared by the pass screens: rgb color parsing, pass-type detection from a pass
 * archive, a two-pass box blur, unit and screen queries, media-store export, connectivity and Play
 * services checks, and an HTTP client factory. The only shared state is the two public static
 * fields, and notificationBitmap is null until the launcher sets it. getOfferType opens a pass the
 * same way the launcher's row reader does, choosing between the content resolver and the URI's own
 * path by scheme.
 */
package com.bridetro.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Util {

	public static String notificationTitle = "PassPocket";

	// Set by the launcher from ic_launcher; the icon of the geofence notification.
	public static Bitmap notificationBitmap;

	/**
	 * Accepts only decimal integers, with optional spaces around every token. For example, "
	 * rgb(12, 34,56) " matches, but "#0c2238" does not.
	 */
	private static final Pattern RGB = Pattern.compile("\\s*rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)\\s*");

	/** "rgb(r, g, b)" to {r, g, b}; throws on a missing or malformed value. */
	public static int[] parse(String color) {
		Matcher m = RGB.matcher(color);
		// matches() needs the whole string to fit, so any text after the closing parenthesis
		// fails. A null color throws before this point, inside matcher.
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an rgb color: " + color);
		}
		// Values are not range-checked: "rgb(300,0,0)" returns {300, 0, 0}, and a digit run too
		// long for an int makes parseInt throw.
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
	}

	public static boolean isValid(File file) {
		// True for any non-null file with a non-empty name; whether the file exists is not
		// checked.
		return file != null && file.getName().length() > 0;
	}

	/**
	 * Names the screen for a pass: "coupon", "second_event_type" (event ticket with a strip),
	 * "first_event_type" (other event tickets) or "generic". A content URI is read through the
	 * resolver, anything else at the URI's own path, as the screens do.
	 */
	public static String getOfferType(String uriOrPath, Context context) {
		try {
			Uri uri = Uri.parse(uriOrPath);
			InputStream in;
			if ("content".equals(uri.getScheme())) {
				in = context.getContentResolver().openInputStream(uri);
			} else {
				in = new FileInputStream(uri.getPath());
			}
			ZipInputStream zin = new ZipInputStream(in);
			JSONObject pass = null;
			boolean strip = false;
			ZipEntry entry;
			// The whole archive is scanned, so a strip image is noticed whether it comes before or
			// after pass.json.
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.getName().equals("pass.json")) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					// read returns -1 at the end of the entry, which ends the loop.
					while ((read = zin.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					pass = new JSONObject(out.toString("UTF-8"));
				} else if (entry.getName().equals("strip@2x.png")) {
					strip = true;
				}
			}
			zin.close();
			// If no pass.json was found, pass is null and this line throws, which the catch turns
			// into "generic". A pass with both keys counts as a coupon, because that check comes
			// first.
			if (pass.has("coupon")) {
				return "coupon";
			} else if (pass.has("eventTicket")) {
				return strip ? "second_event_type" : "first_event_type";
			}
		} catch (Exception e) {
		}
		return "generic";
	}

	public static String getBarcodeBitmapUrl(String baseUrl, String formatTag, String text, String postFix) {
		// No separator is added between baseUrl and formatTag: ("base/", "qr", "abc", "x") gives
		// "base/qr/abc/x", while a base without a trailing slash runs straight into the tag.
		return baseUrl + formatTag + "/" + text + "/" + postFix;
	}

	public static int dipToPixels(Context context, float dip) {
		// The cast truncates: 10 dip at density 1.5 is 15 px, and 1 dip at 1.5 is 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static int screenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** A box-blurred copy of the same size. */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		int w = sentBitmap.getWidth();
		int h = sentBitmap.getHeight();
		int[] pix = new int[w * h];
		sentBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// Rows are blurred first (pixel step 1, row step w), then columns (pixel step w, column
		// step 1). Both passes write back into pix, so the column pass blurs the already blurred
		// rows.
		blurLines(pix, w, h, radius, 1, w);
		blurLines(pix, h, w, radius, w, 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Blurs 'lines' lines of 'len' pixels; pixel i of line l is at l * lineStep + i * step.
	private static void blurLines(int[] pix, int len, int lines, int radius, int step, int lineStep) {
		int div = 2 * radius + 1;
		// Each line is copied out first because pix is overwritten in place while the window still
		// needs the original values.
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				line[i] = pix[base + i * step];
			}
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the sum for output pixel 0 with the 2*radius+1 pixels around it, clamping
			// indices to the line so edge pixels repeat. With radius 1 that is line[0] + line[0] +
			// line[1], later divided by 3.
			for (int j = -radius; j <= radius; j++) {
				int c = line[Math.min(Math.max(j, 0), len - 1)];
				// The unsigned shift keeps alpha positive; a signed shift would sign-extend an
				// alpha of 0x80 or more.
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int i = 0; i < len; i++) {
				pix[base + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
				// After pixel i is written, the window slides one step: it adds the pixel entering
				// at i+radius+1 and drops the one leaving at i-radius, both clamped. Each line
				// therefore costs time linear in len, whatever the radius.
				int in = line[Math.min(i + radius + 1, len - 1)];
				int out = line[Math.max(i - radius, 0)];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}

	/** Stores the image in the media store, where other apps can read it, and returns its URI. */
	public static Uri getImageUri(Context context, Bitmap bitmap) {
		// insertImage returns the new item's URI as a string; the title is always "Pass".
		return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Pass", null));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, and so false.
		return info != null && info.isConnected();
	}

	public static boolean checkPlayServices(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Timeouts in milliseconds: 15 s to connect and 30 s of socket inactivity. Each call
		// builds a new client.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}
}
