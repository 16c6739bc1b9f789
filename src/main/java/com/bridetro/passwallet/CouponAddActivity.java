/*
 * Reads a pass file given by URI as a zip and fills the coupon screen from its pass.json and
 * images, then stores it when Add is pressed. onCreate also makes sure a push registration id
 * exists, registering in the background when none is stored. Reading the pass fills fields shared
 * across the class, such as serial number, expiry and geofence list, which CopyingFileToSDCard
 * later uses to store the pass and its locations and, for a new pass, to register it with the
 * backend; the stored geofences are added once the location client connects. The flip button turns
 * the screen away and opens the detail view for the same URI.
 */
package com.bridetro.passwallet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.logentries.android.AndroidLogger;
import com.bridetro.animation.ActivitySwitcher;
import com.bridetro.global.Global;
import com.bridetro.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The add screen for coupon passes: shows the coupon, and on Add stores it like the other add
 * screens do.
 */
@SuppressLint("NewApi")
public class CouponAddActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {
	/**
	 * Preference key for the app version code saved with the registration id; a different current
	 * version makes the stored id count as missing.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final int PERMISSION_REQUEST_CODE = 1;
	private String TAG = "Pocket";
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Set in onCreate to the most recently created instance of this screen.
	 */
	public static Activity passFileActivity;

	private RelativeLayout mainRelativeLayout;
	private LinearLayout parentMainRelativeLayout;
	private LinearLayout secondContainerLayout;
	private LinearLayout bottomLayout;
	private ImageView logoImageView, stripImageView, qrCodeImageView;
	private TextView logoTextView, headerTextView, barCodeValueTextView;
	private TextView auxiliaryFieldsLabel, auxiliaryFieldsValue;
	private TextView secondaryFieldLabel, secondaryFieldValue;
	private TextView auxiliaryFieldsLabel2, auxiliaryFieldsValue2;
	private ProgressBar mProgressBar;

	/**
	 * Stays empty until readPass runs; it keys the stored pass, its geofences, the name of the
	 * copied file and the backend registration.
	 */
	private String serialNumber = "";
	/**
	 * Raw expiry string from pass.json; null when absent, in which case the pass counts as not
	 * expired.
	 */
	private String expirationDate;
	/**
	 * URI string written to the database: the incoming URI, replaced by the copy's file URI when a
	 * content URI is copied.
	 */
	private String uriPathToSave;
	private Uri uri;
	private File file;
	String scheme;
	private Context mContext;
	/**
	 * Null when the pass has no locations; if a location fails to parse, the list keeps the ones
	 * read before it.
	 */
	private ArrayList<GeoFence> mGeoFenceList;
	private LocationClient locationClient;
	private AndroidLogger mLogger;
	private GoogleCloudMessaging gcm;
	/**
	 * Registration id, or "" when none is stored; registerInBackground may replace it from its
	 * worker thread.
	 */
	private String regid;
	private Target target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_add_cancel_coupon_passfile);
			mLogger = AndroidLogger.getLogger(this, "YOUR_LOGENTRIES_TOKEN", false);

			// On low and medium density screens a static QR postfix is switched before any pass is
			// read, so the barcode URL built later uses it; being static, it stays switched for
			// the rest of the process.
			int density = getResources().getDisplayMetrics().densityDpi;
			if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM) {
				Global.postFixForQrCodeFormatTag = "2/2";
			}
			passFileActivity = this;
			mContext = getApplicationContext();
			// Registration is tried only with Play services present, and only when no valid id is
			// stored and the network is up.
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				regid = getRegistrationId(mContext);
				if (regid.isEmpty() && Util.isNetworkAvailable(mContext)) {
					registerInBackground();
				}
			}
			setupUI();

			// A missing "uriString" extra throws here: the catch toasts and closes.
			uri = Uri.parse(getIntent().getStringExtra("uriString"));
			mContext.grantUriPermission("com.bridetro.passwallet", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			scheme = getIntent().getStringExtra("scheme");
			uriPathToSave = uri.toString();
			// The file is built from the URI path for both schemes, but only non-content schemes
			// read from it in handlePkpassFile.
			file = new File(uri.getPath());

			if (Util.isValid(file)) {
				// From API 22 the pass is read only with the location permission; after a request
				// it is read in onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !checkPermission()) {
					requestPermission();
				} else {
					handlePkpassFile(scheme);
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			// Any exception during setup ends the screen with the corrupt-file toast and a logged
			// message.
			Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
			mLogger.debug(e.getMessage() != null ? e.getMessage() : "Exception while adding coupon pass.");
			finish();
		}
	}

	// Content URIs are read through the resolver, anything else at the URI's own path.
	private void handlePkpassFile(String scheme) {
		try {
			if ("content".equals(scheme)) {
				// A failure to open the stream is only logged; the screen stays up with its fields
				// unfilled.
				handleZipInput(getContentResolver().openInputStream(uri));
			} else {
				handleZipInput(new FileInputStream(file));
			}
		} catch (IOException e) {
			mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding coupon pass.");
		}
	}

	// "" when no id is stored or it was stored by another app version.
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Integer.MIN_VALUE as the default means a missing stored version never matches the
		// current one.
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		// Shows a non-cancellable spinner while registering; the returned status string is not
		// used.
		new AsyncTask<Object, Object, Object>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(CouponAddActivity.this);
				pDialog.setMessage(mContext.getString(R.string.please_wait));
				pDialog.setIndeterminate(false);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Object doInBackground(Object... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mContext);
					}
					// Up to three attempts, stopping once a non-null, non-empty id comes back; an
					// IOException from any attempt leaves the loop and skips storing.
					for (int i = 0; i < 3 && regid != null && regid.equals(""); i++) {
						regid = gcm.register(SENDER_ID);
					}
					storeRegistrationId(mContext, regid);
					return "Device registered, registration ID=" + regid;
				} catch (IOException ex) {
					return "Error :" + ex.getMessage();
				}
			}

			@Override
			protected void onPostExecute(Object msg) {
				try {
					pDialog.cancel();
				} catch (Exception e) {
				}
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = getGCMPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; this runs on the worker thread of registerInBackground.
		editor.commit();
	}

	static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	// One preferences file for every add screen and DetailInfoActivity.
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(GenericOfferAddActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private boolean checkPlayServices() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	public void setupUI() {
		logoImageView = (ImageView) findViewById(R.id.logo);
		stripImageView = (ImageView) findViewById(R.id.strip);
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		parentMainRelativeLayout = (LinearLayout) findViewById(R.id.parentMainLayout);
		secondContainerLayout = (LinearLayout) findViewById(R.id.secondContainerLayout);
		auxiliaryFieldsLabel = (TextView) findViewById(R.id.auxiliaryFieldsLabel);
		auxiliaryFieldsValue = (TextView) findViewById(R.id.auxiliaryFieldsValue);
		secondaryFieldLabel = (TextView) findViewById(R.id.secondaryFieldsLabel);
		secondaryFieldValue = (TextView) findViewById(R.id.secondaryFieldsValue);
		auxiliaryFieldsLabel2 = (TextView) findViewById(R.id.auxiliaryFieldsLabel2);
		auxiliaryFieldsValue2 = (TextView) findViewById(R.id.auxiliaryFieldsValue2);
		logoTextView = (TextView) findViewById(R.id.logoTextView);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);
		barCodeValueTextView = (TextView) findViewById(R.id.barCodevaluetextView);
		qrCodeImageView = (ImageView) findViewById(R.id.qrCode);
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		findViewById(R.id.flipImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animatedStartActivity();
			}
		});
		((Button) findViewById(R.id.cancleBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing runs off the UI thread; the task then closes this screen and opens the
				// welcome screen.
				new CopyingFileToSDCard().execute();
			}
		});
	}

	// Shows the first entry of the named fields array; false when the array is missing.
	private boolean showField(JSONObject coupon, String key, TextView label, TextView value, int[] labelRGB, int[] foreGroundRGB) {
		// Only the first entry of the array is used; when that entry is not an object, true is
		// still returned and the views are left as they were.
		JSONArray fields = coupon.optJSONArray(key);
		if (fields == null) {
			return false;
		}
		JSONObject field = fields.optJSONObject(0);
		if (field != null) {
			String labelText = field.optString("label", "");
			String valueText = field.optString("value", "");
			label.setText(labelText);
			// A missing label colour falls back to black, a missing foreground colour to white.
			label.setTextColor(labelRGB != null ? Color.rgb(labelRGB[0], labelRGB[1], labelRGB[2]) : Color.BLACK);
			value.setText(valueText);
			value.setTextColor(foreGroundRGB != null ? Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]) : Color.WHITE);
			// Views are only made visible here, never hidden, so empty text keeps the visibility
			// the layout gave them.
			if (!labelText.equals("")) {
				label.setVisibility(View.VISIBLE);
			}
			if (!valueText.equals("")) {
				value.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	private void handleZipInput(InputStream in) {
		try {
			ZipInputStream zis = new ZipInputStream(in);
			ZipEntry entry;
			// Entries are handled in zip order; any name other than the three below is skipped by
			// the next getNextEntry.
			while ((entry = zis.getNextEntry()) != null) {
				String filename = entry.getName();
				if (filename.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					// read returns -1 at the end of the current entry, not of the whole zip, so
					// this copies pass.json alone.
					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}
					// readPass runs on this thread and fills the views directly, so this method
					// belongs on the UI thread.
					readPass(new JSONObject(s.toString("UTF-8")));
				} else if (filename.equals("logo@2x.png")) {
					// Only the @2x logo and strip images are read.
					logoImageView.setImageBitmap(BitmapFactory.decodeStream(zis));
				} else if (filename.equals("strip@2x.png")) {
					Bitmap strip = BitmapFactory.decodeStream(zis);
					// The strip is scaled to the screen width keeping its aspect ratio: a 640×246
					// strip on a 1080-wide screen gets 1080 * 246 / 640 = 415 pixels, multiplying
					// first so integer division keeps precision.
					stripImageView.getLayoutParams().height = Util.screenWidth(this) * strip.getHeight() / strip.getWidth();
					stripImageView.setImageBitmap(strip);
				}
			}
			zis.close();
		} catch (Exception e) {
			mLogger.debug(e.getMessage() != null ? e.getMessage() : "Exception while adding coupon pass.");
		}
	}

	private void readPass(JSONObject pass) {
		int[] rgb = null, labelRGB = null, foreGroundRGB = null;
		// The null default makes the expiry parse below throw, leaving the pass unexpired.
		expirationDate = pass.optString("expirationDate", null);
		serialNumber = pass.optString("serialNumber", "");
		try {
			// Each colour is read on its own; a missing key throws and leaves its array null, so
			// the defaults apply.
			rgb = Util.parse(pass.getString("backgroundColor"));
		} catch (Exception e) {
		}
		try {
			labelRGB = Util.parse(pass.getString("labelColor"));
		} catch (Exception e) {
		}
		try {
			foreGroundRGB = Util.parse(pass.getString("foregroundColor"));
		} catch (Exception e) {
		}
		int foreground = foreGroundRGB != null ? Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]) : Color.WHITE;
		logoTextView.setText(pass.optString("logoText", ""));
		logoTextView.setTextColor(foreground);
		if (rgb != null) {
			mainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
			parentMainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		}

		boolean isOfferExpired = false;
		try {
			// The XXX pattern takes ISO 8601 offsets such as +01:00 or Z; a parse failure leaves
			// the pass counted as unexpired.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			isOfferExpired = formatter.parse(expirationDate).getTime() < System.currentTimeMillis();
		} catch (Exception e) {
		}

		try {
			// A missing barcode object, message or format throws to the catch below, which hides
			// the bottom area; altText is optional and defaults to empty.
			JSONObject barcode = pass.getJSONObject("barcode");
			String barcodeText = barcode.optString("altText");
			String message = barcode.getString("message");
			String format = barcode.getString("format").toLowerCase();
			// The pdf tag and postfix are the default; the lower-cased format is matched by
			// substring, aztec first and then QR, and only QR clears isBarCode.
			String formatTag = Global.pdfFormatTag;
			String postFix = Global.postFixForPdfFormatTag;
			boolean isBarCode = true;
			if (format.contains(Global.aztecCode)) {
				formatTag = Global.aztecCodeFormatTag;
				postFix = Global.postFixForAztecCodeFormatTag;
			} else if (format.contains(Global.qrCode)) {
				formatTag = Global.qrCodeFormatTag;
				postFix = Global.postFixForQrCodeFormatTag;
				isBarCode = false;
			}
			bottomLayout.setVisibility(View.VISIBLE);
			// An expired pass shows a fixed image instead of loading a barcode: the QR image for
			// QR, the barcode image for every other format.
			if (isOfferExpired) {
				barCodeValueTextView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				qrCodeImageView.setVisibility(View.VISIBLE);
				qrCodeImageView.setImageResource(isBarCode ? R.drawable.expired_barcode : R.drawable.expired_qrcode);
			} else {
				// The target is kept in a field so that Picasso keeps it while loading.
				target = new Target() {
					@Override
					public void onPrepareLoad(Drawable placeHolder) {
					}

					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						if (bitmap != null) {
							mProgressBar.setVisibility(View.GONE);
							qrCodeImageView.setVisibility(View.VISIBLE);
							qrCodeImageView.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
					}
				};
				// The URL is built from the URL-encoded message with tag and postfix, and every
				// space in the whole URL is then removed. The progress bar stays until a non-null
				// bitmap arrives.
				Picasso.with(this).load(Util.getBarcodeBitmapUrl(Global.remoteBitmapUrl, formatTag, Uri.encode(message), postFix).replaceAll(" ", "")).into(target);
				barCodeValueTextView.setText(barcodeText);
			}
		} catch (Exception e) {
			bottomLayout.setVisibility(View.INVISIBLE);
		}

		JSONObject coupon = pass.optJSONObject("coupon");
		if (coupon != null) {
			JSONArray headerFields = coupon.optJSONArray("headerFields");
			if (headerFields != null && headerFields.optJSONObject(0) != null) {
				headerTextView.setText(headerFields.optJSONObject(0).optString("value", ""));
				headerTextView.setTextColor(foreground);
			}
			// primaryFields fill the views named auxiliaryFieldsLabel and auxiliaryFieldsValue;
			// when absent they are hidden and the second container loses its padding.
			if (!showField(coupon, "primaryFields", auxiliaryFieldsLabel, auxiliaryFieldsValue, labelRGB, foreGroundRGB)) {
				auxiliaryFieldsLabel.setVisibility(View.GONE);
				auxiliaryFieldsValue.setVisibility(View.GONE);
				secondContainerLayout.setPadding(0, 0, 0, 0);
			}
			if (!showField(coupon, "secondaryFields", secondaryFieldLabel, secondaryFieldValue, labelRGB, foreGroundRGB)) {
				secondaryFieldLabel.setVisibility(View.GONE);
				secondaryFieldValue.setVisibility(View.GONE);
			}
			// auxiliaryFields have no hiding branch: when absent, their views keep the layout's
			// visibility.
			showField(coupon, "auxiliaryFields", auxiliaryFieldsLabel2, auxiliaryFieldsValue2, labelRGB, foreGroundRGB);
		}

		try {
			// Each location becomes a GeoFence with a random numeric id, the pass serial, a radius
			// of "200" and its relevant text; a location missing any key stops the loop.
			JSONArray locations = pass.getJSONArray("locations");
			if (locations.length() > 0) {
				mGeoFenceList = new ArrayList<GeoFence>();
				for (int i = 0; i < locations.length(); i++) {
					JSONObject location = locations.getJSONObject(i);
					mGeoFenceList.add(new GeoFence(String.valueOf(Math.abs(new Random().nextInt())), serialNumber,
							location.getString("latitude"), location.getString("longitude"), "200", location.getString("relevantText")));
				}
			}
		} catch (Exception e) {
		}
	}

	// The file for the given name inside Downloads; throws if the name would place it elsewhere.
	private File resolveInDownloads(String name) throws IOException {
		File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File passFile = new File(base, name);
		// Comparing canonical paths with a trailing separator rejects names that climb out with ..
		// as well as sibling folders that only share the prefix, such as Downloads2.
		if (!passFile.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid pass file name: " + name);
		}
		return passFile;
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish, whether from Cancel, the Add task or a failure in onCreate, so
		// every exit slides left.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void animatedStartActivity() {
		final Intent intent = new Intent(this, DetailInfoActivity.class);
		intent.putExtra("uriString", uri.toString());
		// NO_ANIMATION leaves the flip-out as the only visible transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The detail screen starts only after the flip-out ends; fill-after keeps this screen
		// edge-on until then.
		ActivitySwitcher.animationOut(parentMainRelativeLayout, getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Every resume flips the screen back in, including the return from the detail screen after
		// the flip-out; the shared flip flag is reset at the same time.
		ActivitySwitcher.animationIn(parentMainRelativeLayout, getWindowManager());
		Global.flipAnimationStatus = false;
		super.onResume();
	}

	/**
	 * Stores the pass (a content URI is first copied into Downloads), its geofences, registers a
	 * new pass with the backend, then opens the welcome screen.
	 */
	private class CopyingFileToSDCard extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		/**
		 * Set by storePass only for a serial not yet stored; gates the backend registration.
		 */
		private boolean isNewPass = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(CouponAddActivity.this);
			pDialog.setMessage(getString(R.string.please_wait));
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				if ("content".equals(scheme)) {
					// The content is copied to Downloads as serial plus pass.pkpass, for serial
					// 123 the file 123pass.pkpass, overwriting any earlier copy; that file URI is
					// then stored instead of the content URI.
					File passFile = resolveInDownloads(serialNumber + "pass.pkpass");
					InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(passFile, false);
					try {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
						out.close();
					}
					uriPathToSave = Uri.fromFile(passFile).toString();
				}
				// For other schemes the incoming URI string is stored unchanged.
				storePass();
			} catch (Exception e) {
				mLogger.debug(e.getMessage() != null ? e.getMessage() : "Exception while adding coupon pass.");
			}

			// Registration runs only for a new pass with network and a non-empty id; its outcome
			// is only logged, and a failure does not stop the screen from closing.
			if (isNewPass && Util.isNetworkAvailable(CouponAddActivity.this) && regid != null && !regid.equals("")) {
				try {
					HttpPost httppost = new HttpPost(Global.remoteAPIUrl + "/gcmRegisterPass");
					httppost.addHeader("Content-Type", "application/json");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("registrationId", regid);
					jsonObject.put("passTypeIdentifier", "pass.com.example.PASS_TYPE_ID");
					jsonObject.put("serialNumber", serialNumber);
					httppost.setEntity(new StringEntity(jsonObject.toString()));
					HttpClient client = Util.getHttpClient();
					HttpResponse response = client.execute(httppost);
					Log.v(TAG, "gcmRegisterPass " + response.getStatusLine().getStatusCode());
				} catch (Exception e) {
					Log.v(TAG, "gcmRegisterPass " + e.getMessage());
				}
			}
			return null;
		}

		// A known serial has its stored URI updated; its geofences are replaced only when the pass
		// has locations.
		private void storePass() {
			LocalDatabase table = new LocalDatabase(getApplicationContext());
			boolean hasGeoFences = mGeoFenceList != null && mGeoFenceList.size() > 0;
			// An empty stored content string is taken to mean the serial is not stored yet.
			if (table.fetchPassFileContent(serialNumber).equals("")) {
				table.insertPassFileContentData(uriPathToSave, serialNumber);
				isNewPass = true;
			} else {
				table.updatePassFileContentData(uriPathToSave, serialNumber);
				if (hasGeoFences) {
					table.deleteGeoFenceLocationPoints(serialNumber);
				}
			}
			if (hasGeoFences) {
				for (GeoFence geoFence : mGeoFenceList) {
					table.insertGeoFenceLocationPoints(geoFence.geoFenceID, serialNumber, geoFence.latitude, geoFence.longitude, geoFence.mNotificationMessage);
				}
				// The client connects from this worker thread; the geofences are added in
				// onConnected.
				if (checkPlayServices()) {
					locationClient = new LocationClient(CouponAddActivity.this, CouponAddActivity.this, CouponAddActivity.this);
					locationClient.connect();
				}
			}
			table.close();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				pDialog.cancel();
			} catch (Exception e) {
			}
			// The screen closes right after storing, even when storing failed, and then the
			// welcome screen opens.
			finish();
			startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Each fence becomes an enter-and-exit geofence that never expires, with its string radius
		// parsed as metres.
		if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
			ArrayList<Geofence> geofences = new ArrayList<Geofence>();
			for (GeoFence geoFence : mGeoFenceList) {
				geofences.add(new Geofence.Builder().setRequestId(geoFence.geoFenceID)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
						.setCircularRegion(Double.valueOf(geoFence.latitude), Double.valueOf(geoFence.longitude), Float.valueOf(geoFence.radius))
						.setExpirationDuration(Geofence.NEVER_EXPIRE).build());
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent to
			// GeofenceIntentService for every pass.
			PendingIntent geofencePendingIntent = PendingIntent.getService(this, 0, new Intent(this, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			locationClient.addGeofences(geofences, geofencePendingIntent, this);
		}
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// Disconnects once the add result arrives, whatever its status code.
		locationClient.disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A client still connecting is disconnected by onAddGeofencesResult.
		if (locationClient != null && !locationClient.isConnecting()) {
			locationClient.disconnect();
		}
		if (target != null) {
			Picasso.with(this).cancelRequest(target);
		}
	}

	private boolean checkPermission() {
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			Toast.makeText(this, getString(R.string.gps_permission_msg), Toast.LENGTH_LONG).show();
		}
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A denial only shows the toast, so the screen stays up with its fields unfilled.
				handlePkpassFile(scheme);
			} else {
				Toast.makeText(this, getString(R.string.gps_permission_msg), Toast.LENGTH_LONG).show();
			}
		}
	}
}
