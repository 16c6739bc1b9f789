/*
 * Builds the launcher's pass list from the URIs the local database returns, and sends taps and the
 * scan button to other screens. Each onResume calls loadPasses, which splits the stored string
 * into URIs, opens each one as a zip through readPass, and keeps only those that parse. As a
 * result, the list reflects any pass added or removed while another screen was in front. passUris
 * is state shared with the click listener: it holds the URI of every shown row in the adapter's
 * order, which is how a tapped position maps back to a pass for openPass.
 */
package com.bridetro.passwallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: lists the stored passes and opens the view screen of the tapped one.
 */
public class WelcomeActivity extends Activity {
	private ListView passListView;
	private ArrayList<String> passUris = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		// Filled each time this screen is created; the static stays null until then.
		Util.notificationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		passListView = (ListView) findViewById(R.id.passListView);
		passListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPass(passUris.get(position));
			}
		});
		Button scanBtn = (Button) findViewById(R.id.scanBtn);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, CaptureActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadPasses();
	}

	private void loadPasses() {
		ArrayList<RowDataListItemForPassFile> rows = new ArrayList<RowDataListItemForPassFile>();
		// Cleared before reloading so URIs from the previous onResume cannot shift positions
		// against the new rows.
		passUris.clear();
		// The stored content is one string of URIs separated by '|'. An empty string yields one
		// empty piece, and "a||b" gives "a", "", "b"; the check below skips the empty ones.
		for (String uriString : new LocalDatabase(getApplicationContext()).fetchAllPassFileContent().split("\\|")) {
			if (uriString.equals("")) {
				continue;
			}
			RowDataListItemForPassFile row = readPass(uriString);
			// A pass that cannot be read is left out of both lists, so passUris and rows stay the
			// same length and aligned.
			if (row != null) {
				rows.add(row);
				passUris.add(uriString);
			}
		}
		passListView.setAdapter(new CustomAdapterForPassFileContent(this, R.layout.listforpassfilecontent, rows));
	}

	// Opened like the view screens do: content URIs through the resolver, anything else at the
	// URI's own path. Null when the pass cannot be read.
	private RowDataListItemForPassFile readPass(String uriString) {
		Uri uri = Uri.parse(uriString);
		Bitmap logo = null;
		Bitmap background = null;
		// Defaults kept when pass.json has no color key or its value fails Util.parse.
		int backgroundColor = Color.BLACK;
		int foregroundColor = Color.WHITE;
		String logoText = "";
		String headerLabel = "";
		String headerValue = "";
		try {
			InputStream in;
			if ("content".equals(uri.getScheme())) {
				in = getContentResolver().openInputStream(uri);
			} else {
				in = new FileInputStream(uri.getPath());
			}
			ZipInputStream zis = new ZipInputStream(in);
			ZipEntry entry;
			// Entries are handled in archive order, so a later strip or background image replaces
			// an earlier one.
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (name.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					// Reads to the end of the current entry only; the zip stream returns -1 there,
					// not at the end of the archive.
					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}
					JSONObject pass = new JSONObject(s.toString("UTF-8"));
					// Each color is parsed in its own try, so a bad background value does not lose
					// the foreground; a missing key or non-rgb text keeps the default.
					try {
						int[] rgb = Util.parse(pass.getString("backgroundColor"));
						backgroundColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
					} catch (Exception e) {
					}
					try {
						int[] rgb = Util.parse(pass.getString("foregroundColor"));
						foregroundColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
					} catch (Exception e) {
					}
					logoText = pass.optString("logoText", "");
					// The header comes from the first of these styles that has a non-empty
					// headerFields array, using only its first field. For example, an empty coupon
					// array and a filled eventTicket one show the event ticket's first field.
					for (String style : new String[] { "coupon", "eventTicket", "generic" }) {
						JSONObject fields = pass.optJSONObject(style);
						JSONArray headerFields = fields == null ? null : fields.optJSONArray("headerFields");
						if (headerFields != null && headerFields.length() > 0) {
							headerLabel = headerFields.getJSONObject(0).optString("label", "");
							headerValue = headerFields.getJSONObject(0).optString("value", "");
							break;
						}
					}
				} else if (name.equals("logo@2x.png")) {
					logo = BitmapFactory.decodeStream(zis);
				} else if (name.equals("strip@2x.png") || name.equals("background@2x.png")) {
					background = BitmapFactory.decodeStream(zis);
				}
			}
			zis.close();
		} catch (Exception e) {
			// Any read, zip or JSON failure drops the whole pass rather than showing a partial
			// row.
			return null;
		}
		return new RowDataListItemForPassFile(logo, background, backgroundColor, logoText, foregroundColor, headerLabel, headerValue);
	}

	private void openPass(String uriString) {
		String offerType = Util.getOfferType(uriString, this);
		Intent intent;
		// The type strings are those Util.getOfferType returns; anything else, including its
		// "generic" fallback for unreadable passes, opens the generic screen.
		if (offerType.equals("coupon")) {
			intent = new Intent(this, ViewCouponActivity.class);
		} else if (offerType.equals("first_event_type")) {
			intent = new Intent(this, ViewFirstEventTicketActivity.class);
		} else if (offerType.equals("second_event_type")) {
			intent = new Intent(this, ViewSecondEventTicketActivity.class);
		} else {
			intent = new Intent(this, ViewGenericPassActivity.class);
		}
		intent.putExtra("uriString", uriString);
		startActivity(intent);
	}
}
