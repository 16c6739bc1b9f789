/*
 * Reads a pass archive named by the launching intent and previews it as an event ticket. It fills
 * the header, primary, secondary and auxiliary fields, colours, logo, strip image and a barcode
 * image fetched by URL, then saves the pass when Add is pressed. onCreate sets up the views and,
 * where needed, asks for fine location permission before handlePkpassFile streams the archive into
 * handleZipInput. handleZipInput fills fields that the background CopyingFileToSDCard task later
 * reads: serialNumber, uriPathToSave and mGeoFenceList. That task stores the pass and its
 * locations in LocalDatabase, may register geofences through a LocationClient, and may send the
 * device's cloud-messaging registration ID and the pass serial to a remote API. Registration IDs
 * are cached in SharedPreferences together with the app version code, so a version change makes
 * the activity register again.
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
import android.content.pm.PackageInfo;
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
import android.widget.HorizontalScrollView;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a preview of an event ticket pass read from a .pkpass file and lets
 * the user add it to the wallet or cancel.
 * 
 */
@SuppressLint("NewApi")
public class SecondEventAddActivity extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnAddGeofencesResultListener {
	/**
	 * Parsed from the "uriString" extra; reused by handlePkpassFile, the copy task and the detail
	 * screen, which receives it as a string again.
	 */
	private Uri uri;
	private ImageView logoImageView, stripImageView;
	private Bitmap logo, strip;
	private TextView primaryFieldsLabel, primaryFieldsValue,
			secondaryFieldLabel, secondaryFieldValue, auxiliaryFieldsLabel1,
			auxiliaryFieldsValue1, auxiliaryFieldsLabel2,
			auxiliaryFieldsValue2, logoTextView, headerTextView,
			barCodeValueTextView;
	private Button cancelBtn, addBtn;
	private ImageView detailInfoImageView;
	private File file;
	/**
	 * Stays null unless pass.json has a non-empty "locations" array; the add task and onConnected
	 * both test for null and size before using it.
	 */
	private ArrayList<GeoFence> mGeoFenceList;

	private LocationClient locationClient;

	/**
	 * These four hold the field text last shown; the label2/value2 pair is overwritten in turn by
	 * the first auxiliary, second auxiliary and secondary fields, so it ends with the last of
	 * those that was read.
	 */
	private String label1ToBeShared = "";
	private String value1ToBeShared = "";
	private String label2ToBeShared = "";
	private String value2ToBeShared = "";
	/**
	 * Stays empty when pass.json is missing or has no "serialNumber"; the Add button then does
	 * nothing, and the serial also keys the saved file name and database rows.
	 */
	private String serialNumber = "";
	private String logoText = "";
	private String headerText = "";
	String scheme;
	/**
	 * Null unless pass.json carries "expirationDate"; parsing null throws inside the expiry check,
	 * so the pass then counts as not expired.
	 */
	private String expirationDate;
	/**
	 * Starts as the incoming URI string; for content URIs the add task replaces it with the file
	 * URI of the copy in Downloads before saving it.
	 */
	private String uriPathToSave;
	private Context context;
	private ProgressBar mProgressBar;

	boolean menuOut = false;

	private RelativeLayout mainRelativeLayout;
	private LinearLayout parentMainRelativeLayout;
	private ImageView qrCodeImageView;
	private LinearLayout bottomLayout;

	/**
	 * Static handle to the running instance, set in onCreate and never cleared in this class.
	 */
	public static Activity passFileActivity;
	/**
	 * Kept in a field because Picasso holds targets only weakly; a target held only by a local
	 * variable could be collected before the bitmap arrives. onDestroy cancels it.
	 */
	private Target target;

	/**
	 * Set by the expiry check and read only by the barcode step that follows; handleZipInput
	 * resets it to false after that step.
	 */
	private boolean isOfferExpired;

	private AndroidLogger logger;

	/**
	 * GCM sender ID (project number).
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Tag used on log messages.
	 */
	private String TAG = "Pocket";

	/************* GCM Services ***************/
	private GoogleCloudMessaging gcm;
	/**
	 * Empty when no valid registration is cached; registerInBackground fills it, and the add task
	 * sends it to the server only when it is non-empty.
	 */
	private String regid;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	// permission Request Code
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Any exception during setup, including a missing "uriString" extra that makes Uri.parse fail,
	 * lands in the outer catch, which shows the corrupt-file toast and closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_add_cancel_event_second_passfile);
			logger = AndroidLogger.getLogger(this,
					"YOUR_LOGENTRIES_TOKEN", false);

			// On low and medium density screens this overwrites a shared Global value, so every
			// later QR code URL built in the app uses that postfix.
			int density = getResources().getDisplayMetrics().densityDpi;
			if (density == DisplayMetrics.DENSITY_LOW) {
				Global.postFixForQrCodeFormatTag = "2/2";
			} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
				Global.postFixForQrCodeFormatTag = "2/2";
			}
			passFileActivity = this;
			context = getApplicationContext();

			// Check device for Play Services APK.
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				// Returns "" both when nothing is stored and when the stored ID belongs to another
				// app version, so either case triggers a new registration when the network is up.
				regid = getRegistrationId(context);

				if (regid.isEmpty()) {
					if (Util.isNetworkAvailable(context))
						registerInBackground();
				}
			}
			setupUI();
			// The preview cannot start before setupUI, because handleZipInput writes straight into
			// the views it looks up.
			uri = Uri.parse(getIntent().getStringExtra("uriString"));

			getApplicationContext()
					.grantUriPermission("com.bridetro.passwallet", uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// scheme of the incoming intent, it may be file:// or else
			scheme = getIntent().getStringExtra("scheme");
			// Kept as the incoming URI string so the non-content path of the add task can store it
			// unchanged.
			uriPathToSave = uri.toString();

			// Built from the URI path whatever the scheme; the validity check below uses it, and
			// the non-content branch of handlePkpassFile reads from it.
			file = new File(uri.getPath());
			if (Util.isValid(file)) {

				// On SDK levels above Lollipop the archive is read only after fine location
				// permission is granted, either now or later in onRequestPermissionsResult. If
				// permission is refused, the preview stays empty.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					if (!checkPermission()) {
						requestPermission();
					} else {
						handlePkpassFile(scheme);
					}
				} else {
					handlePkpassFile(scheme);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.opened_file_corrupt),
						Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			// Uses the logger created near the top of the try block.
			Toast.makeText(getApplicationContext(),
					getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
					.show();
			logger.debug((e.getMessage() != null) ? e.getMessage()
					: "File Not Found Exception while adding second type of event pass.");
			finish();
		}
	}

	/**
	 * Content URIs are read through the content resolver; other schemes are read from the File
	 * built in onCreate. handleZipInput catches its own exceptions, so the stream is closed unless
	 * opening it failed.
	 */
	private void handlePkpassFile(String scheme) {
		// Check the scheme and handle accordingly
		if ("content".equals(scheme)) {
			try {
				InputStream inputStream = getContentResolver().openInputStream(uri);
				handleZipInput(inputStream);
				inputStream.close();
			} catch (IOException fnf) {
				fnf.printStackTrace();
				logger.debug((fnf.getMessage() != null) ? fnf.getMessage()
						: "File Not Found Exception while adding coupon pass.");
			}
		} else {
			// Non-content schemes are opened at the URI's own path.
			try {
				FileInputStream fstream = new FileInputStream(file);
				handleZipInput(fstream);
				fstream.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.debug((e.getMessage() != null) ? e.getMessage()
						: "File Not Found Exception while adding coupon pass.");
			}
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		// The registration lives in a preferences file named after GenericOfferAddActivity, so any
		// code that opens preferences under that name shares the same cached ID and version.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// getAppVersion throws a RuntimeException if the package lookup fails, and that exception
		// reaches the caller.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Runs the blocking GCM register call off the UI thread, behind a non-cancelable spinner that
	 * is dismissed in onPostExecute whatever the outcome.
	 */
	private void registerInBackground() {
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				pDialog = new ProgressDialog(SecondEventAddActivity.this);
				pDialog.setMessage(context.getString(R.string.please_wait));
				pDialog.setIndeterminate(false);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setCancelable(false);
				pDialog.show();

			}

			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// Up to three attempts. Each one runs only while regid is still empty, so once
					// a call returns a non-empty ID the remaining iterations do nothing. An
					// IOException ends all attempts at once and skips storing the ID.
					int mRetry = 3;

					for (int i = 0; i < mRetry; i++) {

						if (regid != null && regid.equals("")) {
							regid = gcm.register(SENDER_ID);
						}
					}

					// The message is only returned; onPostExecute ignores it.
					msg = "Device registered, registration ID=" + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object result) {
				try {
					pDialog.cancel();
				} catch (Exception e) {
				}

			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Writes the ID together with the current version code, so getRegistrationId can reject
		// the ID after an app update.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	static int getAppVersion(Context context) {
		// Looks up this app's own package with flags 0; only versionCode is used.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The context parameter is not used; the preferences come from this activity.
		return getSharedPreferences(GenericOfferAddActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Checks whether the Google Play Services APK is available on the device.
	 * 
	 * @return true if available else false
	 */
	private boolean checkPlayServices() {
		// Only SUCCESS counts as available. Any other code, such as an outdated or missing
		// service, returns false without showing a dialog, and both GCM registration and
		// geofencing are then skipped.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * 
	 * Sets up all UI for this activity
	 * 
	 */
	public void setupUI() {

		// Every view lookup assumes the layout set in onCreate; a missing id would give null and
		// fail at the first listener set below.
		logoImageView = (ImageView) findViewById(R.id.logo);
		stripImageView = (ImageView) findViewById(R.id.strip);
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		parentMainRelativeLayout = (LinearLayout) findViewById(R.id.parentMainLayout);
		primaryFieldsLabel = (TextView) findViewById(R.id.primaryFieldsLabel);
		primaryFieldsValue = (TextView) findViewById(R.id.primaryFieldsValue);

		secondaryFieldLabel = (TextView) findViewById(R.id.secondaryFieldsLabel);
		secondaryFieldValue = (TextView) findViewById(R.id.secondaryFieldsValue);

		auxiliaryFieldsLabel1 = (TextView) findViewById(R.id.auxiliaryFieldsLabel1);
		auxiliaryFieldsValue1 = (TextView) findViewById(R.id.auxiliaryFieldsValue1);

		mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);

		auxiliaryFieldsLabel2 = (TextView) findViewById(R.id.auxiliaryFieldsLabel2);
		auxiliaryFieldsValue2 = (TextView) findViewById(R.id.auxiliaryFieldsValue2);
		logoTextView = (TextView) findViewById(R.id.logoTextView);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		barCodeValueTextView = (TextView) findViewById(R.id.barCodevaluetextView);
		qrCodeImageView = (ImageView) findViewById(R.id.qrCode);
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		detailInfoImageView = (ImageView) findViewById(R.id.flipImageView);

		// The flip icon opens the detail screen after an outgoing animation, passing the same pass
		// URI.
		detailInfoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animatedStartActivity();
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancleBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addBtn = (Button) findViewById(R.id.addBtn);
		// The save task runs only when handleZipInput found a serial number, so a pass that failed
		// to parse cannot be stored.
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is stored for a pass that was not read.
				if (!serialNumber.equals("")) {
					new CopyingFileToSDCard().execute();
				}
			}
		});

	}

	private void handleZipInput(InputStream inputStream) {
		try {
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				// Each top-level key is read in its own try block, so a missing key only skips
				// that step and the rest of the pass still renders.
				if (filename.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = 0;
					// read returns -1 at the end of the current entry, which ends this loop; the
					// outer loop then moves to the next entry.
					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}
					// The bytes are decoded as UTF-8 before parsing; a JSON syntax error jumps to
					// the outer catch and skips the remaining entries.
					JSONObject pass = new JSONObject(s.toString("UTF-8"));
					// The three colour arrays stay null when a key is missing or Util.parse fails.
					// Later steps then fall back to white for values, black for labels, and the
					// layout's own background.
					int[] rgb = null;
					int labelRGB[] = null;
					int foregroundRGB[] = null;

					try {
						expirationDate = pass.getString("expirationDate");
					} catch (Exception e) {
					}

					try {
						rgb = Util.parse(pass.getString("backgroundColor"));
					} catch (Exception e) {
					}
					try {
						serialNumber = pass.getString("serialNumber");
					} catch (Exception e) {
					}
					try {
						labelRGB = Util.parse(pass.getString("labelColor"));
					} catch (Exception e) {
					}

					try {
						foregroundRGB = Util.parse(pass
								.getString("foregroundColor"));
					} catch (Exception e) {
					}

					// logoText and its colour are set together: when "logoText" is missing the
					// text colour is left unchanged, but the next step still shows the previous
					// logoText value, empty by default.
					try {
						logoText = pass.getString("logoText");
						if (foregroundRGB != null) {
							logoTextView.setTextColor(Color.rgb(
									foregroundRGB[0], foregroundRGB[1],
									foregroundRGB[2]));
						} else {
							logoTextView.setTextColor(Color.WHITE);
						}
					} catch (Exception e) {
					}

					// When backgroundColor is missing, rgb is null, so indexing it throws here
					// after the logo text is set and the background is left unchanged.
					try {
						logoTextView.setText(logoText);
						mainRelativeLayout.setBackgroundColor(Color.rgb(
								rgb[0], rgb[1], rgb[2]));
						parentMainRelativeLayout.setBackgroundColor(Color.rgb(
								rgb[0], rgb[1], rgb[2]));
					} catch (Exception e) {
					}
					// The zone is read from the date itself: a trailing "Z" is UTC, "+01:00" an
					// offset. A missing or unparsable expirationDate throws and is swallowed,
					// leaving isOfferExpired false.
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssXXX");
						Date date = formatter.parse(expirationDate);
						long expiredTime = date.getTime();
						long mDateTimeNow = System.currentTimeMillis();
						if (expiredTime - mDateTimeNow < 0) {
							isOfferExpired = true;
						}
					} catch (Exception e) {
					}
					// Starts true and is cleared only for QR formats; it picks the expired image
					// variant below.
					boolean isBarcode = true;
					try {
						String format, barcodeText, message;

						JSONObject barcodeJSONObject = pass
								.getJSONObject("barcode");
						barcodeText = barcodeJSONObject.optString("altText");
						message = barcodeJSONObject.getString("message");
						format = barcodeJSONObject.getString("format");

						// A format that matches none of the three tests keeps these PDF defaults.
						String formatTag = Global.pdfFormatTag;
						String postFix = Global.postFixForPdfFormatTag;

						bottomLayout.setVisibility(View.VISIBLE);

						// Matching is by substring on the lowercased format, tested in the order
						// Aztec, PDF, QR; the first match wins.
						if (format.toLowerCase().contains(Global.aztecCode)) {
							formatTag = Global.aztecCodeFormatTag;
							postFix = Global.postFixForAztecCodeFormatTag;
						} else if (format.toLowerCase().contains(Global.pdfCode)) {
							formatTag = Global.pdfFormatTag;
							postFix = Global.postFixForPdfFormatTag;
						} else if (format.toLowerCase().contains(Global.qrCode)) {
							formatTag = Global.qrCodeFormatTag;
							postFix = Global.postFixForQrCodeFormatTag;
							isBarcode = false;
						}

						// An expired pass shows a fixed expired image instead of fetching a code,
						// and hides the value text and spinner. For example, an expirationDate one
						// hour in the past gives a negative difference above and this branch.
						if (isOfferExpired) {
							barCodeValueTextView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.GONE);
							qrCodeImageView
									.setVisibility(android.view.View.VISIBLE);

							if (isBarcode) {
								qrCodeImageView
										.setImageResource(R.drawable.expired_barcode);
							} else {
								qrCodeImageView
										.setImageResource(R.drawable.expired_qrcode);
							}
						} else {
							// The code encodes the message, URL-encoded, so removing spaces from
							// the whole URL keeps those of the message.
							String URL = Util.getBarcodeBitmapUrl(
									Global.remoteBitmapUrl, formatTag,
									Uri.encode(message), postFix).replaceAll(" ", "");
							// Only a successful load hides the spinner; a failed load leaves the
							// spinner showing and the image view in its layout state.
							target = new Target() {

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}

								@Override
								public void onBitmapLoaded(Bitmap bitmap,
										Picasso.LoadedFrom from) {

									if (bitmap != null) {
										mProgressBar
												.setVisibility(android.view.View.GONE);
										qrCodeImageView
												.setVisibility(android.view.View.VISIBLE);
										qrCodeImageView.setImageBitmap(bitmap);
									}
								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable) {

								}
							};

							// The load is asynchronous, so the text below is set before the bitmap
							// arrives.
							Picasso.with(this).load(URL).into(target);

							barCodeValueTextView.setText(barcodeText);
						}
					} catch (Exception e) {
						// A missing barcode or message hides the barcode area but keeps its space.
						bottomLayout.setVisibility(View.INVISIBLE);
						e.printStackTrace();
					}

					// Clearing the flag here means a later call to handleZipInput, for example
					// after a permission grant, starts with a not-expired pass.
					isOfferExpired = false;
					try {
						JSONObject eventTicketJSONObject = pass
								.getJSONObject("eventTicket");

						// Only the first header field is shown; an empty or missing array leaves
						// the header view unchanged.
						try {
							JSONArray headerFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("headerFields");
							// headerText keeps its previous value, empty by default, when the
							// first entry lacks "value", and that value is still shown.
							if (headerFieldsJSONArray.length() > 0) {
								JSONObject headerFieldsJSONObject = (JSONObject) headerFieldsJSONArray
										.get(0);
								try {
									headerText = headerFieldsJSONObject
											.getString("value");
								} catch (Exception e) {
								}

								try {
									headerTextView.setText(headerText);
									if (foregroundRGB != null) {
										headerTextView
												.setTextColor(Color.rgb(
														foregroundRGB[0],
														foregroundRGB[1],
														foregroundRGB[2]));
									} else {
										headerTextView.setTextColor(Color.WHITE);
									}
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
						}

						// A missing or broken primary field hides its views
						JSONObject primaryFieldsJSONObject = null;
						// A missing "primaryFields" key or a non-object first entry hides both
						// primary views. An empty array leaves the object null, so nothing is
						// hidden and nothing is filled.
						try {
							JSONArray primaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("primaryFields");
							if (primaryFieldsJSONArray.length() > 0) {
								primaryFieldsJSONObject = (JSONObject) primaryFieldsJSONArray
										.get(0);
							}
						} catch (Exception e) {
							primaryFieldsLabel
									.setVisibility(View.GONE);
							primaryFieldsValue
									.setVisibility(View.GONE);
						}

						// Label and value are set separately, and each is made visible only when
						// its text is non-empty, so an empty label keeps the layout's own
						// visibility.
						if (primaryFieldsJSONObject != null) {
							try {
								label1ToBeShared = primaryFieldsJSONObject
										.getString("label");
								primaryFieldsLabel
										.setText(label1ToBeShared);
								if (labelRGB != null) {
									primaryFieldsLabel
											.setTextColor(Color.rgb(
													labelRGB[0], labelRGB[1],
													labelRGB[2]));
								} else {
									primaryFieldsLabel
											.setTextColor(android.graphics.Color.BLACK);
								}
								// Empty strings do not make the view visible; whatever visibility
								// the layout gives applies.
								if (!label1ToBeShared.equals("")) {
									primaryFieldsLabel
											.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {

							}
							try {
								value1ToBeShared = primaryFieldsJSONObject
										.getString("value");
								primaryFieldsValue
										.setText(value1ToBeShared);
								if (foregroundRGB != null) {
									primaryFieldsValue
											.setTextColor(Color.rgb(
													foregroundRGB[0],
													foregroundRGB[1],
													foregroundRGB[2]));
								} else {
									primaryFieldsValue.setTextColor(Color.WHITE);
								}

								if (!value1ToBeShared.equals("")) {
									primaryFieldsValue
											.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {

							}
						}

						// The first auxiliary field fills the "1" views. The second fills the "2"
						// views only when the array has exactly two entries, so a third entry or
						// more skips the second pair too.
						try {
							JSONArray auxiliaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("auxiliaryFields");
							if (auxiliaryFieldsJSONArray.length() > 0) {
								JSONObject auxiliaryFieldsJSONObject = (JSONObject) auxiliaryFieldsJSONArray
										.get(0);

								try {
									label2ToBeShared = auxiliaryFieldsJSONObject
											.getString("label");
									auxiliaryFieldsLabel1.setText(label2ToBeShared);
									if (labelRGB != null) {
										auxiliaryFieldsLabel1
												.setTextColor(Color.rgb(
														labelRGB[0], labelRGB[1],
														labelRGB[2]));
									} else {
										auxiliaryFieldsLabel1
												.setTextColor(android.graphics.Color.BLACK);
									}
									if (!label2ToBeShared.equals("")) {
										auxiliaryFieldsLabel1
												.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
								}

								try {
									value2ToBeShared = auxiliaryFieldsJSONObject
											.getString("value");
									auxiliaryFieldsValue1.setText(value2ToBeShared);

									if (foregroundRGB != null) {
										auxiliaryFieldsValue1.setTextColor(Color
												.rgb(foregroundRGB[0],
														foregroundRGB[1],
														foregroundRGB[2]));
									} else {
										auxiliaryFieldsValue1
												.setTextColor(Color.WHITE);
									}

									if (!value2ToBeShared.equals("")) {
										auxiliaryFieldsValue1
												.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
								}

								// With one entry or with three or more, the second pair of views
								// stays as the layout set it.
								if (auxiliaryFieldsJSONArray.length() == 2) {
									auxiliaryFieldsJSONObject = (JSONObject) auxiliaryFieldsJSONArray
											.get(1);

									try {
										label2ToBeShared = auxiliaryFieldsJSONObject
												.getString("label");
										auxiliaryFieldsLabel2
												.setText(label2ToBeShared);
										if (labelRGB != null) {
											auxiliaryFieldsLabel2
													.setTextColor(Color
															.rgb(labelRGB[0],
																	labelRGB[1],
																	labelRGB[2]));
										} else {
											auxiliaryFieldsLabel2
													.setTextColor(android.graphics.Color.BLACK);
										}

										if (!label2ToBeShared.equals("")) {
											auxiliaryFieldsLabel2
													.setVisibility(View.VISIBLE);
										}

									} catch (Exception e) {
									}
									try {
										value2ToBeShared = auxiliaryFieldsJSONObject
												.getString("value");
										auxiliaryFieldsValue2
												.setText(value2ToBeShared);
										if (foregroundRGB != null) {
											auxiliaryFieldsValue2
													.setTextColor(Color
															.rgb(foregroundRGB[0],
																	foregroundRGB[1],
																	foregroundRGB[2]));
										} else {
											auxiliaryFieldsValue2
													.setTextColor(Color.WHITE);
										}

										if (!value2ToBeShared.equals("")) {
											auxiliaryFieldsValue2
													.setVisibility(View.VISIBLE);
										}
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception e) {
						}

						// A missing or broken secondary field hides its views
						try {
							JSONArray secondaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("secondaryFields");
							if (secondaryFieldsJSONArray.length() > 0) {
								JSONObject secondaryFieldsJSONObject = (JSONObject) secondaryFieldsJSONArray
										.get(0);
								try {
									// This reuses label2ToBeShared, overwriting the value left by
									// the auxiliary fields.
									label2ToBeShared = secondaryFieldsJSONObject
											.getString("label");
									secondaryFieldLabel.setText(label2ToBeShared);
									if (labelRGB != null) {

										secondaryFieldLabel
												.setTextColor(Color.rgb(
														labelRGB[0], labelRGB[1],
														labelRGB[2]));
									} else {
										secondaryFieldLabel
												.setTextColor(android.graphics.Color.BLACK);
									}
									if (!label2ToBeShared.equals("")) {
										secondaryFieldLabel
												.setVisibility(View.VISIBLE);
									}

								} catch (Exception e) {
								}

								try {
									value2ToBeShared = secondaryFieldsJSONObject
											.getString("value");
									secondaryFieldValue.setText(value2ToBeShared);
									if (foregroundRGB != null) {
										secondaryFieldValue
												.setTextColor(Color.rgb(
														foregroundRGB[0],
														foregroundRGB[1],
														foregroundRGB[2]));
									} else {
										secondaryFieldValue
												.setTextColor(android.graphics.Color.WHITE);
									}

									if (!value2ToBeShared.equals("")) {
										secondaryFieldValue
												.setVisibility(View.VISIBLE);
									}

								} catch (Exception e) {
									Log.v("sf", (e.getMessage() != null) ? e.getMessage()
											: "Secondary field could not be read.");
								}
							}
						} catch (Exception e) {
							secondaryFieldLabel.setVisibility(View.GONE);
							secondaryFieldValue.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						Log.e("Pocket", (e.getMessage() != null) ? e.getMessage()
								: "Pass fields could not be read.");
					}

					// Each location needs latitude, longitude and relevantText. A missing key
					// throws and stops the loop, keeping the fences already added. An empty array
					// leaves mGeoFenceList null.
					try {
						JSONArray locationsJSONArray = pass
								.getJSONArray("locations");
						if (locationsJSONArray.length() > 0) {
							mGeoFenceList = new ArrayList<GeoFence>();
							for (int i = 0; i < locationsJSONArray.length(); i++) {
								JSONObject mLocationJSONObject = (JSONObject) locationsJSONArray
										.get(i);
								// Every fence gets a random non-repeating-by-design-free ID
								// string, the pass serial, the string coordinates, the fixed "200"
								// and the relevant text; onConnected later parses the numeric
								// strings.
								mGeoFenceList.add(new GeoFence(String.valueOf(Math.abs(new Random().nextInt())), serialNumber,
										mLocationJSONObject.getString("latitude"),
										mLocationJSONObject.getString("longitude"),
										"200",
										mLocationJSONObject.getString("relevantText")));
							}
						}
					} catch (Exception e2) {
					}

				}

				// The images are tested on every entry, including after pass.json, so archive
				// order does not matter for them.
				if (filename.equals("logo@2x.png")) {
					logo = BitmapFactory.decodeStream(zis);
					logoImageView.setImageBitmap(logo);
				} else if (filename.equals("strip@2x.png")) {
					strip = BitmapFactory.decodeStream(zis);
					// Height is scaled to the screen width while keeping the aspect ratio,
					// multiplying before dividing so integer division does not lose it. For
					// example, a width of 1080 and a 640×246 strip give 1080*246/640 = 415 pixels.
					stripImageView.getLayoutParams().height = Util
							.screenWidth(SecondEventAddActivity.this)
							* strip.getHeight() / strip.getWidth();
					stripImageView.setImageBitmap(strip);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug((e.getMessage() != null) ? e.getMessage()
					: "File Not Found Exception while adding second type of event pass.");
		}
	}

	/**
	 * Every exit, including the error paths in onCreate and the end of the add task, slides out
	 * with this transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Execute the Task to copy File in a background Thread
	 * 
	 */

	private class CopyingFileToSDCard extends AsyncTask<String, String, String> {
		/**
		 * Created in onPreExecute and cancelled in onPostExecute, so it spans the whole save.
		 */
		private ProgressDialog pDialog;

		/**
		 * True only when the database had no row for this serial; it alone decides whether the
		 * pass is sent to the push-registration API.
		 */
		private boolean isNewPass = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SecondEventAddActivity.this);
			pDialog.setMessage(getString(R.string.please_wait));
			pDialog.setCancelable(false);
			pDialog.show();

		}

		/**
		 * Content URIs are first copied into public Downloads and saved with that file URI; other
		 * schemes save the original URI string. Both paths insert a new row or update an existing
		 * one by serial, and rewrite the location rows when the pass has locations.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Check the scheme and handle accordingly
			if ("content".equals(scheme)) {
				try {
					File downloadsDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// The file name is the serial followed by "pass.pkpass", so saving the same
					// serial again overwrites the earlier copy.
					File destPassFile = new File(downloadsDir, serialNumber
							+ "pass.pkpass");
					// A serial holding path parts, such as "../x", would resolve outside
					// Downloads; the IOException skips the copy and all database writes.
					if (!isInsideFolder(downloadsDir, destPassFile)) {
						throw new IOException(
								"Pass file name points outside the download folder.");
					}
					String destFile = destPassFile.getPath();
					InputStream inputStream = null;
					BufferedInputStream bi = null;
					BufferedOutputStream fOut = null;
					// If opening fails, inputStream stays null and the buffered read below throws,
					// which ends in the outer catch with nothing stored.
					try {
						inputStream = getContentResolver()
								.openInputStream(uri);
					} catch (Exception e) {

					}
					try {
						bi = new BufferedInputStream(inputStream);
						fOut = new BufferedOutputStream(new FileOutputStream(
								destFile, false));
						byte[] buf = new byte[1024];
						int len;
						while ((len = bi.read(buf)) != -1) {
							fOut.write(buf, 0, len);
						}
					} catch (IOException e) {
						// A failed copy goes on to the outer catch, so nothing is stored.
						throw e;
					} finally {
						try {
							if (bi != null) {
								bi.close();
							}
							if (fOut != null)
								fOut.close();
						} catch (IOException ie) {

						}
					}

					uriPathToSave = Uri.fromFile(new File(destPassFile.getAbsolutePath())).toString();
					LocalDatabase mLocalDatabase = new LocalDatabase(
							getApplicationContext());
					// An empty result means no pass with this serial is stored yet.
					String uriFromDatabase = mLocalDatabase
							.fetchPassFileContent(serialNumber);
					// New pass: insert the row, then the location points if there are any, then
					// start a LocationClient whose callbacks add the geofences.
					if (uriFromDatabase.equals("")) {
						mLocalDatabase.insertPassFileContentData(uriPathToSave,
								serialNumber);
						isNewPass = true;
						if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
							for (int i = 0; i < mGeoFenceList.size(); i++) {
								mLocalDatabase.insertGeoFenceLocationPoints(
										mGeoFenceList.get(i).geoFenceID,
										serialNumber,
										mGeoFenceList.get(i).latitude,
										mGeoFenceList.get(i).longitude,
										mGeoFenceList.get(i).mNotificationMessage);
							}
							// connect returns at once; geofences are added later in onConnected
							// using mGeoFenceList.
							if (checkPlayServices()) {
								locationClient = new LocationClient(
										SecondEventAddActivity.this,
										SecondEventAddActivity.this,
										SecondEventAddActivity.this);
								locationClient.connect();
							}
						}
					} else {
						// Existing pass: update its URI, and only when the new pass has locations,
						// replace the old points for this serial. A pass with no locations keeps
						// its old points.
						mLocalDatabase.updatePassFileContentData(uriPathToSave,
								serialNumber);
						if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
							mLocalDatabase.deleteGeoFenceLocationPoints(serialNumber);
							for (int i = 0; i < mGeoFenceList.size(); i++) {
								mLocalDatabase.insertGeoFenceLocationPoints(
										mGeoFenceList.get(i).geoFenceID,
										serialNumber,
										mGeoFenceList.get(i).latitude,
										mGeoFenceList.get(i).longitude,
										mGeoFenceList.get(i).mNotificationMessage);
							}
							if (checkPlayServices()) {
								locationClient = new LocationClient(
										SecondEventAddActivity.this,
										SecondEventAddActivity.this,
										SecondEventAddActivity.this);
								locationClient.connect();
							}
						}
					}
					mLocalDatabase.close();
				} catch (Exception e) {
					logger.debug((e.getMessage() != null) ? e.getMessage()
							: "File Not Found Exception while adding second type of event pass.");
				}
			} else {
				// Non-content URIs are stored as given, without copying, and follow the same
				// insert or update rules as the content branch.
				LocalDatabase mLocalDatabase = new LocalDatabase(
						getApplicationContext());
				String uriFromDatabase = mLocalDatabase
						.fetchPassFileContent(serialNumber);
				if (uriFromDatabase.equals("")) {
					mLocalDatabase.insertPassFileContentData(uriPathToSave,
							serialNumber);
					isNewPass = true;
					if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
						for (int i = 0; i < mGeoFenceList.size(); i++) {
							mLocalDatabase.insertGeoFenceLocationPoints(
									mGeoFenceList.get(i).geoFenceID,
									serialNumber, mGeoFenceList.get(i).latitude,
									mGeoFenceList.get(i).longitude,
									mGeoFenceList.get(i).mNotificationMessage);
						}
						if (checkPlayServices()) {
							locationClient = new LocationClient(
									SecondEventAddActivity.this,
									SecondEventAddActivity.this,
									SecondEventAddActivity.this);
							locationClient.connect();
						}
					}
				} else {
					mLocalDatabase.updatePassFileContentData(uriPathToSave,
							serialNumber);
					if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
						mLocalDatabase.deleteGeoFenceLocationPoints(serialNumber);
						for (int i = 0; i < mGeoFenceList.size(); i++) {
							mLocalDatabase.insertGeoFenceLocationPoints(
									mGeoFenceList.get(i).geoFenceID,
									serialNumber, mGeoFenceList.get(i).latitude,
									mGeoFenceList.get(i).longitude,
									mGeoFenceList.get(i).mNotificationMessage);
						}
						if (checkPlayServices()) {
							locationClient = new LocationClient(
									SecondEventAddActivity.this,
									SecondEventAddActivity.this,
									SecondEventAddActivity.this);
							locationClient.connect();
						}
					}
				}
				// Both branches close their database before the network step.
				mLocalDatabase.close();
			}

			// Register a newly added pass for push updates
			if (Util.isNetworkAvailable(SecondEventAddActivity.this)) {
				// Runs only for newly inserted passes with a cached registration ID; updates to an
				// existing pass are not sent again.
				if (isNewPass && (regid != null && !regid.equals(""))
						&& serialNumber != null) {

					// The body is JSON with the registration ID, a fixed pass type identifier and
					// the serial. The response is not read, and every failure is only logged.
					String WEB_API = Global.remoteAPIUrl + "/gcmRegisterPass";
					HttpPost httppost = new HttpPost(WEB_API);
					HttpClient httpClient = Util.getHttpClient();

					try {
						httppost.addHeader("Content-Type", "application/json");
						JSONObject mOuterJSONObject = new JSONObject();
						mOuterJSONObject.put("registrationId", regid);
						mOuterJSONObject.put("passTypeIdentifier",
								"pass.com.passbookbee.alpha");
						mOuterJSONObject.put("serialNumber", serialNumber);

						StringEntity stringEntity = new StringEntity(
								mOuterJSONObject.toString());

						httppost.setEntity(stringEntity);
						httpClient.execute(httppost);
					} catch (ClientProtocolException cpe) {
						Log.v(TAG, (cpe.getMessage() != null) ? cpe.getMessage()
								: "Pass registration failed.");
					} catch (IOException ioe) {
						Log.v(TAG, (ioe.getMessage() != null) ? ioe.getMessage()
								: "Pass registration failed.");
					} catch (Exception e) {
						Log.v(TAG, (e.getMessage() != null) ? e.getMessage()
								: "Pass registration failed.");
					}
				}
			}

			return null;
		}

		/**
		 * Runs whether or not the save succeeded: the spinner closes, this screen finishes with
		 * its slide transition, and the welcome screen opens.
		 */
		protected void onPostExecute(String result) {
			try {
				pDialog.cancel();
			} catch (Exception e) {
				Log.v("Pocket", (e.getMessage() != null) ? e.getMessage()
						: "Dialog could not be closed.");
			}
			finish();
			startActivity(new Intent(getApplicationContext(),
					WelcomeActivity.class));
		}
	}

	/**
	 * Compares canonical paths so that "..", "." and symbolic links are resolved before the prefix
	 * check.
	 */
	private static boolean isInsideFolder(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so a sibling folder sharing the prefix does not pass: with
		// base "/sdcard/Download", "/sdcard/Download2/a" fails while "/sdcard/Download/a" passes.
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator);
	}

	/**
	 * Called once addGeofences finishes, whether it succeeded or not; the status is not checked
	 * before disconnecting.
	 */
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		locationClient.disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Builds one never-expiring circular fence per stored location, watching both entering and
	 * leaving, and sends them all in one request.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
			ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();

			for (GeoFence mGeoFence : mGeoFenceList) {
				// Float.valueOf throws on a non-numeric radius, and Double.valueOf below does the
				// same for the coordinates; nothing here catches it.
				float mRadius = Float.valueOf(mGeoFence.radius);

				// The request ID is the same random ID stored with the location rows, which links
				// a triggered fence back to its pass.
				Geofence geofence = new Geofence.Builder()
						.setRequestId(mGeoFence.geoFenceID)
						.setTransitionTypes(
								Geofence.GEOFENCE_TRANSITION_ENTER
										| Geofence.GEOFENCE_TRANSITION_EXIT)
						.setCircularRegion(Double.valueOf(mGeoFence.latitude),
								Double.valueOf(mGeoFence.longitude), mRadius)
						.setExpirationDuration(Geofence.NEVER_EXPIRE).build();
				geofenceList.add(geofence);
			}

			// Geofence transitions are delivered to GeofenceIntentService
			Intent intent = new Intent(SecondEventAddActivity.this,
					GeofenceIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for this
			// service and replaces its extras on each call.
			PendingIntent geoFencePendingIntent = PendingIntent.getService(
					SecondEventAddActivity.this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			locationClient.addGeofences(geofenceList, geoFencePendingIntent,
					SecondEventAddActivity.this);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnecting here ends the geofence client started by the add task, unless it is still
		// connecting: onAddGeofencesResult disconnects it then.
		if (locationClient != null && !locationClient.isConnecting()) {
			locationClient.disconnect();
		}
		// Cancelling stops a barcode bitmap from reaching the views of a destroyed activity.
		if (target != null) {
			Picasso.with(this).cancelRequest(target);
		}
	}

	/**
	 * CheckPermission is used to check if all the required permissions are
	 * granted or not
	 * 
	 * @return true if granted else false
	 */
	private boolean checkPermission() {
		// Uses the application context saved in onCreate, so it must not run before that
		// assignment.
		int result = ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * request all the permissions which are not granted
	 */
	private void requestPermission() {
		// When a rationale is due, the toast is shown before the request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			Toast.makeText(this, getString(R.string.gps_permission_msg),
					Toast.LENGTH_LONG).show();
		}
		// The request always goes out, rationale or not; the answer arrives in
		// onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION },
				PERMISSION_REQUEST_CODE);
	}

	/**
	 * callback came after requesting a permission (granted or not granted)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the first result is checked, matching the single permission requested. An empty
		// array, which happens when the request is interrupted, counts as a refusal.
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// On a grant the archive is read now, because onCreate skipped it while waiting
				// for the answer.
				handlePkpassFile(scheme);
			} else {
				Toast.makeText(this, getString(R.string.gps_permission_msg),
						Toast.LENGTH_LONG).show();
			}
			break;

		}
	}

	// Opens the detail screen after the flip-out animation
	private void animatedStartActivity() {
		// The detail screen gets the same URI string, so it reads the pass itself.
		final Intent intent = new Intent(SecondEventAddActivity.this,
				DetailInfoActivity.class);
		intent.putExtra("uriString", uri.toString());
		// CLEAR_TOP reuses a detail screen that is already on the stack; NO_ANIMATION turns off
		// the system transition because ActivitySwitcher has already animated this screen out.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(parentMainRelativeLayout,
				getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						startActivity(intent);
					}
				});

	}

	/**
	 * Plays the incoming animation on every resume, including the return from the detail screen,
	 * and clears the shared flip flag.
	 */
	@Override
	protected void onResume() {
		ActivitySwitcher.animationIn(parentMainRelativeLayout,
				getWindowManager());
		Global.flipAnimationStatus = false;
		super.onResume();
	}

	/**
	 * Click listener that shows or hides a side menu by scrolling a horizontal scroll view; it is
	 * not attached anywhere in this class.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Each listener tracks its own state, separate from the activity's field of the same name;
		 * it starts false, so the first click reveals the menu.
		 */
		boolean menuOut = false;

		/**
		 * 
		 * @param scrollView
		 *            : scroll view that is scrolled to show or hide the menu
		 * @param menu
		 *            : menu view
		 */

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		/**
		 * Toggles the menu by scrolling it into or out of view.
		 * 
		 */

		@Override
		public void onClick(View v) {

			// Measured width is read before the menu is made visible, so a menu that has never
			// been laid out gives 0 and the hide scroll goes to 0.
			int menuWidth = menu.getMeasuredWidth();

			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			if (!menuOut) {
				// Scroll to 0 to reveal menu
				int left = 0;
				scrollView.smoothScrollTo(left, 0);
			} else {
				// Scroll to menuWidth so menu isn't on screen.
				int left = menuWidth;
				scrollView.smoothScrollTo(left, 0);
			}
			// The state flips right after the scroll starts, without waiting for it to finish.
			menuOut = !menuOut;
		}
	}

	/**
	 * Size callback that leaves a button-wide strip uncovered by the menu; it is not used in this
	 * class.
	 */
	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;

		/**
		 * 
		 * @param btnSlide
		 *            : view whose width is left uncovered by the menu
		 */
		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		/**
		 * Must run before getViewSize, or btnWidth is still 0 and the menu gets the full width.
		 */
		public void onGlobalLayout() {
			btnWidth = btnSlide.getMeasuredWidth();
			System.out.println("btnWidth=" + btnWidth);
		}

		/**
		 * Every child gets the full size except index 0, the menu, which is narrowed by the button
		 * width. For example, w = 720 and btnWidth = 80 give a menu 640 wide.
		 */
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			if (idx == menuIdx) {
				dims[0] = w - btnWidth;
			}
		}
	}

}
