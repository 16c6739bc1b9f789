/*
 * Opens a pass archive (a zip holding pass.json and optional logo and strip images), draws it as
 * an event-ticket screen, and offers a slide-out menu for a map and for sharing. onCreate resolves
 * the pass URI and streams the archive through handleZipInput, which fills the views and sets the
 * fields that the menu and sharing later read (location, serial number, share texts). Sharing
 * needs a server image: the first share tap runs GetShareBitmapWithShortURLAsyncTask, which stores
 * shareBitmap and mPassShortURL and then calls the chosen share method. Later taps reuse the
 * cached image. Facebook login results reach the login callback only because onActivityResult
 * forwards them to callbackManager.
 */
package com.bridetro.passwallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bridetro.animation.ActivitySwitcher;
import com.bridetro.global.Global;
import com.bridetro.util.Util;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ViewSecondEventTicketActivity extends Activity {

	/**
	 * Single-element list holding the publish permission name; the login call itself is given
	 * permissionNeeds, which holds the same name.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList(new String[] { "publish_actions" });

	/**
	 * Scroller with two children: the menu at index 0 and the ticket view at index 1. It is built
	 * in onCreate before any view lookup.
	 */
	private MyHorizontalScrollView scrollView;
	private View app;
	private View menu;

	private ImageView btnSlide;

	private LinearLayout parentMainRelativeLayout;
	private RelativeLayout mainRelativeLayout;
	private ImageView logoImageView;
	private ImageView stripImageView;
	private TextView primaryFieldsLabel;
	private TextView primaryFieldsValue;
	private TextView secondaryFieldLabel;
	private TextView secondaryFieldValue;
	private TextView auxiliaryFieldsLabel1;
	private TextView auxiliaryFieldsValue1;
	private TextView auxiliaryFieldsLabel2;
	private TextView auxiliaryFieldsValue2;
	private ProgressBar mProgressBar;
	private TextView logoTextView;
	private TextView headerTextView;
	private TextView barCodeValueTextView;
	private ImageView qrCodeImageView;
	private WebView qrCodeImageWebView;
	private LinearLayout bottomLayout;
	/**
	 * Decoded from the archive's image entries as they are read and set straight onto their image
	 * views.
	 */
	private Bitmap logo;
	private Bitmap strip;

	/**
	 * Raw expirationDate text from pass.json. It stays null when the key is missing; the expiry
	 * parse then throws, so the offer counts as not expired.
	 */
	private String expirationDate;
	private Uri uri;
	private String headerText = "";
	private String logoText = "";
	/**
	 * Set only when the expiration date parses and lies in the past. It chooses the barcode
	 * display and is cleared again right after that block.
	 */
	private boolean isOfferExpired;

	/**
	 * 0.0 stands for "no location". The map row is added, and the map opens, only when latitude
	 * differs from it, so a first location exactly at latitude 0 counts as absent.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;

	private ImageView detailInfoImageView;

	/**
	 * Texts from the first field of each section. Each later section overwrites label2ToBeShared
	 * and value2ToBeShared, so they end up holding the last section parsed.
	 */
	private String label1ToBeShared = "";
	private String value1ToBeShared = "";
	private String label2ToBeShared = "";
	private String value2ToBeShared = "";
	// should contain the logic for resulting label and value
	private String shareLabel = "";
	/**
	 * Takes the primary value when one is read. Auxiliary and secondary values fill it only while
	 * it is still empty, in that order.
	 */
	private String shareValue = "";

	private Target target;

	/**
	 * Menu Option declaration
	 **/
	private Vector<RowDataListItemForMenuItem> menuListItems = new Vector<RowDataListItemForMenuItem>();

	private ShareDialog shareDialog;
	private CallbackManager callbackManager;
	private LoginManager manager;
	/**
	 * Cached share image. While it is null, each share tap starts a fetch; once set, later taps
	 * share at once. It is recycled in onDestroy.
	 */
	private Bitmap shareBitmap;
	/**
	 * Replaced by the server's short URL when the template request succeeds; otherwise this
	 * placeholder text is what every share message carries.
	 */
	private String mPassShortURL = "Not Available";

	/**
	 * Coordinates of the second and later pass locations, kept as strings in parallel lists, so
	 * index i of one pairs with index i of the other.
	 */
	private ArrayList<String> latitudeList = new ArrayList<>();
	private ArrayList<String> longitudeList = new ArrayList<>();

	/**
	 * Serial number from pass.json. If the key is missing it stays empty and is sent as an empty
	 * query value to both server requests.
	 */
	private String mSerialNumberPass = "";

	// Facebook Permission Start
	private List<String> permissionNeeds = Collections
			.singletonList("publish_actions");

	// Facebook Permission End

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order: window feature, view tree, view lookup, archive parsing, and
		// last the menu, which depends on the parsed location.
		super.onCreate(savedInstanceState);

		// To hide the tittle of the activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Logging out on each create means every Facebook share starts with a fresh login and
		// permission request.
		LoginManager.getInstance().logOut();

		// Callback manager for the facebook login result
		callbackManager = CallbackManager.Factory.create();

		LayoutInflater inflater = LayoutInflater.from(this);

		// The inflated root is the horizontal scroller, set as the content view before the menu
		// and ticket views are inflated and handed to it.
		scrollView = (MyHorizontalScrollView) inflater.inflate(
				R.layout.activity_main, null);
		setContentView(scrollView);
		menu = inflater.inflate(R.layout.horz_scroll_menu, null);
		app = inflater.inflate(R.layout.activity_event_second_passfile, null);
		ViewGroup tabBar = (ViewGroup) app.findViewById(R.id.tabBar);

		btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);
		btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView,
				menu));
		// Child order matters: the menu is index 0, matching menuIdx in SizeCallbackForMenu, and
		// scrollToViewIdx 1 shows the ticket first.
		final View[] children = new View[] { menu, app };
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx,
				new SizeCallbackForMenu(btnSlide));
		// Runs after setContentView, because several of its lookups go through the activity's own
		// findViewById.
		setupUI();

		// This is to get the intent from the Pass Wallet
		String uriString = "";
		// Extras are null when the screen is started with only intent data. The resulting
		// exception is swallowed, uriString stays empty and the intent data is used instead.
		try {
			Bundle extras = getIntent().getExtras();
			uriString = extras.getString("uriString");
		} catch (Exception e) {
		}
		String scheme;
		// A non-empty "uriString" extra takes precedence over the intent data.
		if (null == uriString || uriString.equals("")) {
			uri = getIntent().getData();
			scheme = uri.getScheme();
		} else {
			uri = Uri.parse(uriString);
			scheme = uri.getScheme();
		}
		grantUriPermission("com.bridetro.passwallet", uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String pathOfFile = uri.getPath();

		File pathOfIntentFile = new File(pathOfFile);

		// The screen is built only for a path that Util.isValid accepts; otherwise the
		// invalid-file branch shows a toast and finishes.
		if (Util.isValid(pathOfIntentFile)) {

			// Content URIs are read through the ContentResolver, since their path is not a file
			// that can be opened directly.
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

				InputStream attachment;
				try {
					attachment = getContentResolver().openInputStream(uri);
					// handleZipInput catches its own errors, so this catch covers opening and
					// closing the stream.
					handleZipInput(attachment);
					attachment.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
							.show();
					finish();
				}
			} else {

				try {
					// A non-content URI is opened at its own path. A pass that cannot be opened
					// closes the screen with the same toast as an invalid file.
					FileInputStream fis = new FileInputStream(pathOfIntentFile);
					handleZipInput(fis);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}

			// open map menu option
			if (latitude != 0.0) {
				menuListItems.add(new RowDataListItemForMenuItem(
						R.drawable.map,
						getString(R.string.open_map_slider_menu_option)));
			}
			// facebook menu option
			menuListItems
					.add(new RowDataListItemForMenuItem(
							R.drawable.facebook,
							getString(R.string.open_fbsharing_slider_menu_option)));
			// twitter menu option
			menuListItems
					.add(new RowDataListItemForMenuItem(
							R.drawable.twitter,
							getString(R.string.open_twittersharing_slider_menu_option)));
			// Email menu option
			menuListItems
					.add(new RowDataListItemForMenuItem(
							R.drawable.email,
							getString(R.string.open_mailsharing_slider_menu_option)));
			// SMS menu option
			menuListItems
					.add(new RowDataListItemForMenuItem(
							R.drawable.text,
							getString(R.string.open_mmssharing_slider_menu_option)));

			// Adapter for the menu list items
			CustomAdapterForMenuItems customAdapterForMenuItems = new CustomAdapterForMenuItems(
					this, R.layout.list_layout_menuitems, menuListItems);

			// The menu list lives in the menu view, not in the ticket view.
			ListView listViewForMenuItems = (ListView) menu
					.findViewById(R.id.list);
			listViewForMenuItems.setAdapter(customAdapterForMenuItems);
			listViewForMenuItems
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							// A row is matched by its displayed text, not its position, because
							// the map row exists only when the pass has a location, which shifts
							// the other rows up by one.
							String itemSelected = ((TextView) view
									.findViewById(R.id.itemName)).getText()
									.toString();
							// map option selected
							if (itemSelected
									.contains(getString(R.string.open_map_slider_menu_option))) {
								// Every menu action first checks for an active connected network
								// and shows a toast when there is none.
								ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								if (conMan.getActiveNetworkInfo() == null
										|| !conMan.getActiveNetworkInfo()
												.isConnected()) {
									Toast.makeText(
											ViewSecondEventTicketActivity.this,
											getString(R.string.check_net_connection),
											Toast.LENGTH_LONG).show();
								} else {
									// Opening the map requires Google Play services to report
									// SUCCESS; any other result shows the install message.
									int val = GooglePlayServicesUtil
											.isGooglePlayServicesAvailable(ViewSecondEventTicketActivity.this);
									if (val == ConnectionResult.SUCCESS) {
										if (latitude != 0.0) {
											Intent intent = new Intent(
													ViewSecondEventTicketActivity.this,
													GoogleMapActivity.class);
											intent.putExtra("LATITUTE",
													latitude);
											intent.putExtra("LONGITUDE",
													longitude);
											// Extra locations are attached only when present. The
											// first location always travels as the two double
											// extras.
											if (latitudeList.size() > 0) {
												intent.putStringArrayListExtra(
														"latitudeList",
														latitudeList);
												intent.putStringArrayListExtra(
														"longitudeList",
														longitudeList);
											}
											startActivity(intent);
										} else {
											Toast.makeText(
													ViewSecondEventTicketActivity.this,
													getString(R.string.no_location_attribute),
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												ViewSecondEventTicketActivity.this,
												getString(R.string.install_googleplay),
												Toast.LENGTH_LONG).show();
									}
								}
							} else if (itemSelected
									.contains(getString(R.string.open_fbsharing_slider_menu_option))) {
								ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								if (conMan.getActiveNetworkInfo() == null
										|| !conMan.getActiveNetworkInfo()
												.isConnected()) {
									Toast.makeText(
											ViewSecondEventTicketActivity.this,
											getString(R.string.check_net_connection),
											Toast.LENGTH_LONG).show();
								} else {
									// With no cached image, the fetch starts with a key naming the
									// target, and the task's onPostExecute calls the matching
									// share method when it is done.
									if (shareBitmap == null){
										new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "facebook").execute();
									}else{
									sharePassOnFacebook();}
								}

							} else if (itemSelected
									.contains(getString(R.string.open_twittersharing_slider_menu_option))) {
								ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								if (conMan.getActiveNetworkInfo() == null
										|| !conMan.getActiveNetworkInfo()
												.isConnected()) {
									Toast.makeText(
											ViewSecondEventTicketActivity.this,
											getString(R.string.check_net_connection),
											Toast.LENGTH_LONG).show();
								} else {
									if (shareBitmap == null){
										new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "twitter").execute();
									}else{
									sharePassOnTwitter();}
								}

							} else if (itemSelected
									.contains(getString(R.string.open_mailsharing_slider_menu_option))) {
								ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								if (conMan.getActiveNetworkInfo() == null
										|| !conMan.getActiveNetworkInfo()
												.isConnected()) {
									Toast.makeText(
											ViewSecondEventTicketActivity.this,
											getString(R.string.check_net_connection),
											Toast.LENGTH_LONG).show();
								} else {
									if (shareBitmap == null){
										new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "email").execute();
									}else{
									sharePassViaEmail();}
								}

							} else if (itemSelected
									.contains(getString(R.string.open_mmssharing_slider_menu_option))) {
								ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								if (conMan.getActiveNetworkInfo() == null
										|| !conMan.getActiveNetworkInfo()
												.isConnected()) {
									Toast.makeText(
											ViewSecondEventTicketActivity.this,
											getString(R.string.check_net_connection),
											Toast.LENGTH_LONG).show();
								} else {
									if (shareBitmap == null){
										new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "mms").execute();
									}else{
									sharePassViaMMS();}
								}

							}
						}
					});
		} else { // if the file is invalid
			// Reached when Util.isValid rejects the path; no archive is read and no menu is built.
			Toast.makeText(getApplicationContext(),
					getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	/**
	 * Looks up every view the parser and sharing code write to and wires the flip button. Some
	 * lookups go through the ticket view and some through the activity, so it must run after the
	 * content view is set.
	 */
	public void setupUI() {
		logoImageView = ((ImageView) app.findViewById(R.id.logo));
		stripImageView = ((ImageView) app.findViewById(R.id.strip));

		// Get RelativeLayout of app to be shared
		mainRelativeLayout = (RelativeLayout) app.findViewById(R.id.mainLayout);
		parentMainRelativeLayout = (LinearLayout) app.findViewById(
				R.id.parentMainLayout);

		// Get TextViews for primary fields
		primaryFieldsLabel = ((TextView) app.findViewById(R.id.primaryFieldsLabel));
		primaryFieldsValue = ((TextView) app
				.findViewById(R.id.primaryFieldsValue));

		// Get TextViews for secondary Fields
		secondaryFieldLabel = ((TextView) findViewById(R.id.secondaryFieldsLabel));
		secondaryFieldValue = ((TextView) findViewById(R.id.secondaryFieldsValue));

		// Get TextViews for the auxiliary Fields 1
		auxiliaryFieldsLabel1 = ((TextView) findViewById(R.id.auxiliaryFieldsLabel1));
		auxiliaryFieldsValue1 = ((TextView) findViewById(R.id.auxiliaryFieldsValue1));

		// ProgressBar for coupon
		mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);

		// Get TextViews for the auxiliary Fields 2
		auxiliaryFieldsLabel2 = ((TextView) findViewById(R.id.auxiliaryFieldsLabel2));
		auxiliaryFieldsValue2 = ((TextView) findViewById(R.id.auxiliaryFieldsValue2));

		// Get the TextView for logo
		logoTextView = (TextView) findViewById(R.id.logoTextView);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		// Get the TextView of Barcode Value
		barCodeValueTextView = ((TextView) app
				.findViewById(R.id.barCodevaluetextView));

		// Get the ImageView of Barcode
		qrCodeImageView = ((ImageView) app.findViewById(R.id.qrCode));

		// Get the WebView for the pdf format barcode
		qrCodeImageWebView = (WebView) app.findViewById(R.id.qrCodeWebView);

		bottomLayout = (LinearLayout) app.findViewById(R.id.bottomLayout);
		// Get the detailInfo Flip image view
		detailInfoImageView = (ImageView) app.findViewById(R.id.flipImageView);

		// onclickListener for the detail info image view
		detailInfoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				animatedStartActivity();
			}
		});
	}

	/**
	 * Walks the zip entries and handles three names. pass.json fills texts, colours, barcode and
	 * locations, while the logo and strip entries become bitmaps. Any exception that escapes the
	 * inner try blocks lands in the outer catch, which ends the loop and leaves later entries
	 * unread.
	 */
	private void handleZipInput(InputStream is) {
		ZipInputStream zis;
		try {
			zis = new ZipInputStream(is);
			ZipEntry entry;
			String name;
			// Names are matched exactly, so entry order inside the archive does not matter; all
			// other entries are skipped.
			while ((entry = zis.getNextEntry()) != null) {
				name = entry.getName();
				if (name.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = 0;
					// Reads until read returns -1, which ends only the current entry, so the
					// stream holds exactly the pass.json bytes.
					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}

					// Decoded as UTF-8. Text that is not valid JSON throws to the outer catch and
					// the rest of the archive is not read.
					JSONObject pass = new JSONObject(s.toString("UTF-8"));
					int[] backgroundColor = null;
					int[] labelColor = null;
					int[] foregroundColor = null;

					// Each optional key has its own try, so a missing key keeps its default and
					// does not stop the keys after it.
					try {
						expirationDate = pass.getString("expirationDate");
					} catch (Exception e) {

					}

					try {
						// The parsed array is used as red, green and blue at indexes 0, 1 and 2 by
						// Color.rgb. It stays null when the key is missing or does not parse.
						backgroundColor = Util.parse(pass
								.getString("backgroundColor"));
					} catch (Exception e) {
					}

					try {
						mSerialNumberPass = pass.getString("serialNumber");
					} catch (Exception e) {
					}

					try {
						labelColor = Util.parse(pass.getString("labelColor"));
					} catch (Exception e) {
					}

					try {
						foregroundColor = Util.parse(pass
								.getString("foregroundColor"));
					} catch (Exception e) {
					}

					try {
						// If logoText is missing, getString throws before the colour is set, so
						// the logo text keeps the layout's colour and logoText stays empty.
						logoText = pass.getString("logoText");

						if (foregroundColor != null) {
							logoTextView.setTextColor(Color.rgb(
									foregroundColor[0], foregroundColor[1],
									foregroundColor[2]));
						} else {
							logoTextView.setTextColor(Color.WHITE);
						}

					} catch (Exception e) {
					}

					try {
						logoTextView.setText(logoText);

						// The text is set first so it still shows if backgroundColor is null. In
						// that case the NullPointerException is caught and both layouts keep their
						// default background.
						mainRelativeLayout.setBackgroundColor(Color.rgb(
								backgroundColor[0], backgroundColor[1],
								backgroundColor[2]));
						parentMainRelativeLayout.setBackgroundColor(Color.rgb(
								backgroundColor[0], backgroundColor[1],
								backgroundColor[2]));

					} catch (Exception e) {
					}

					// To check whether the offer is Expired
					try {
						// The pattern takes a trailing offset such as +02:00 or Z. Both values are
						// milliseconds since the epoch: an expiry 1000 ms before now gives -1000,
						// which is below 0, so the offer is expired.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssXXX");
						long ExpireTimeInSeconds = formatter.parse(
								expirationDate).getTime();
						long currentTimeInSeconds = System.currentTimeMillis();
						if ((ExpireTimeInSeconds - currentTimeInSeconds) < 0) {
							isOfferExpired = true;
						}
					} catch (Exception e) {

					}

					// Stays true for Aztec, PDF and unmatched formats; only a QR match sets it
					// false, which picks the expired QR image instead of the expired barcode
					// image.
					boolean qrCodeFlag = true;

					try {

						JSONObject barcodeJSONObject = pass
								.getJSONObject("barcode");

						// The text shown under the code comes from altText, which may be
						// missing; the image URL encodes the message.
						String barcodeValue = barcodeJSONObject
								.optString("altText");
						// The message is required. If it or the format is missing, the catch below
						// hides the bottom area.
						String message = barcodeJSONObject
								.getString("message");

						String barcodeFormat = barcodeJSONObject
								.getString("format");

						// Defaults to the PDF tag, so a format that matches none of the three
						// checks keeps it.
						String formatTag = Global.pdfFormatTag;
						String postFixForFormatTag = Global.postFixForPdfFormatTag;

						bottomLayout.setVisibility(View.VISIBLE);

						// selecting valid format tag and postFixTag

						if (barcodeFormat.toLowerCase().contains(
								Global.aztecCode)) {
							formatTag = Global.aztecCodeFormatTag;
							postFixForFormatTag = Global.postFixForAztecCodeFormatTag;
						} else if (barcodeFormat.toLowerCase().contains(
								Global.pdfCode)) {
							formatTag = Global.pdfFormatTag;
							postFixForFormatTag = Global.postFixForPdfFormatTag;
						} else if (barcodeFormat.toLowerCase().contains(
								Global.qrCode)) {
							formatTag = Global.qrCodeFormatTag;
							postFixForFormatTag = Global.postFixForQrCodeFormatTag;
							qrCodeFlag = false;
						}
						// An expired pass shows a local image instead of loading the remote one;
						// the web view, the value text and the progress bar are all hidden.
						if (isOfferExpired) {

							qrCodeImageWebView.setVisibility(View.GONE);
							barCodeValueTextView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.GONE);

							qrCodeImageView.setVisibility(View.VISIBLE);
							if (qrCodeFlag) {
								qrCodeImageView
										.setImageResource(R.drawable.expired_barcode);
							} else {
								qrCodeImageView
										.setImageResource(R.drawable.expired_qrcode);
							}
						} else {
							qrCodeImageWebView.setVisibility(View.VISIBLE);

							// Example: a message "A B" becomes "A%20B" through Uri.encode before
							// it is joined into the URL.
							String urlString = Util.getBarcodeBitmapUrl(
									Global.remoteBitmapUrl, formatTag,
									Uri.encode(message), postFixForFormatTag);

							// Spaces are stripped from the whole URL after it is built; the
							// message is URL-encoded, so its own spaces are kept.
							urlString = urlString.replaceAll(" ", "");

							barCodeValueTextView.setText(barcodeValue);

							qrCodeImageWebView.loadUrl(urlString);

							// WebView.zoomBy exists only from API 21, so older devices skip it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							qrCodeImageWebView.zoomBy(0.1f);
							}
							// Overview mode together with a wide viewport makes the web view fit
							// the loaded page to its width.
							qrCodeImageWebView.getSettings()
									.setLoadWithOverviewMode(true);
							qrCodeImageWebView.getSettings()
									.setUseWideViewPort(true);
							qrCodeImageWebView.getSettings()
									.setBuiltInZoomControls(false);

							// The progress bar is hidden as soon as loading starts, not when the
							// page has finished.
							mProgressBar.setVisibility(View.GONE);

						}
					} catch (Exception e) {
						// Any failure in the barcode block, for example a missing barcode object
						// or message, hides the bottom area. INVISIBLE keeps its space in the
						// layout.
						bottomLayout.setVisibility(View.INVISIBLE);
						e.printStackTrace();
					}

					try {
						// Clears the flag once the barcode area has been chosen, so the expiry
						// result affects only that block.
						isOfferExpired = false;
					} catch (Exception e) {

					}

					try {
						// All field sections below sit inside this try. A pass without eventTicket
						// skips them all and only logs the message.
						JSONObject eventTicketJSONObject = pass
								.getJSONObject("eventTicket");

						try {
							JSONArray headerFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("headerFields");

							// Only the first header field is used; an empty array leaves the
							// header text empty.
							if (headerFieldsJSONArray.length() > 0) {
								JSONObject headerFieldJSONObject = (JSONObject) headerFieldsJSONArray
										.get(0);

								try {
									headerText = headerFieldJSONObject
											.getString("value");

								} catch (Exception e) {
								}
								try {
									headerTextView.setText(headerText);

									if (foregroundColor != null) {
										headerTextView
												.setTextColor(Color.rgb(
														foregroundColor[0],
														foregroundColor[1],
														foregroundColor[2]));
									} else {
										headerTextView.setTextColor(Color.WHITE);
									}

								} catch (Exception e) {
								}

							}
						} catch (Exception e) {
						}

						try {
							JSONArray primaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("primaryFields");

							// Only the first primary field is shown. An empty array leaves both
							// views as laid out.
							if (primaryFieldsJSONArray.length() > 0) {
								JSONObject primaryFieldJSONObject = (JSONObject) primaryFieldsJSONArray
										.get(0);

								try {
									label1ToBeShared = primaryFieldJSONObject
											.getString("label");
									primaryFieldsLabel
											.setText(label1ToBeShared);

									if (labelColor != null) {
										primaryFieldsLabel
												.setTextColor(Color.rgb(
														labelColor[0],
														labelColor[1],
														labelColor[2]));

									} else {
										primaryFieldsLabel
												.setTextColor(Color.BLACK);
									}
									// A view is made visible only for non-empty text; empty text
									// keeps the layout's initial visibility.
									if (!label1ToBeShared.equals("")) {
										primaryFieldsLabel
												.setVisibility(View.VISIBLE);
									}
									// Set unconditionally, so a primary label wins over every
									// later section, which fills shareLabel only while it is
									// empty.
									shareLabel = label1ToBeShared;
								} catch (Exception e) {

								}
								try {
									value1ToBeShared = primaryFieldJSONObject
											.getString("value");
									primaryFieldsValue
											.setText(value1ToBeShared);

									if (foregroundColor != null) {
										primaryFieldsValue
												.setTextColor(Color.rgb(
														foregroundColor[0],
														foregroundColor[1],
														foregroundColor[2]));
									} else {
										primaryFieldsValue
												.setTextColor(Color.WHITE);
									}

									if (!value1ToBeShared.equals("")) {
										primaryFieldsValue
												.setVisibility(View.VISIBLE);
									}

									shareValue = value1ToBeShared;
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							// A missing primaryFields key hides both views. An empty array does
							// not throw and never reaches this line.
							primaryFieldsLabel.setVisibility(View.GONE);
							primaryFieldsValue.setVisibility(View.GONE);
						}

						try {
							JSONArray auxiliaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("auxiliaryFields");
							if (auxiliaryFieldsJSONArray.length() > 0) {
								JSONObject auxiliaryFieldJSONObject = (JSONObject) auxiliaryFieldsJSONArray
										.get(0);

								try {
									label2ToBeShared = auxiliaryFieldJSONObject
											.getString("label");
									auxiliaryFieldsLabel1
											.setText(label2ToBeShared);

									if (labelColor != null) {
										auxiliaryFieldsLabel1
												.setTextColor(Color.rgb(
														labelColor[0],
														labelColor[1],
														labelColor[2]));

									} else {
										auxiliaryFieldsLabel1
												.setTextColor(Color.BLACK);
									}
									if (!label2ToBeShared.equals("")) {
										auxiliaryFieldsLabel1
												.setVisibility(View.VISIBLE);
									}

									// Example: a primary field with no label leaves shareLabel
									// empty, so an auxiliary label "Seat" becomes the share label.
									if (shareLabel.equals("")) {
										shareLabel = label2ToBeShared;
									}
								} catch (Exception e) {

								}
								try {
									value2ToBeShared = auxiliaryFieldJSONObject
											.getString("value");
									auxiliaryFieldsValue1
											.setText(value2ToBeShared);

									if (foregroundColor != null) {
										auxiliaryFieldsValue1
												.setTextColor(Color.rgb(
														foregroundColor[0],
														foregroundColor[1],
														foregroundColor[2]));
									} else {
										auxiliaryFieldsValue1
												.setTextColor(Color.WHITE);
									}

									if (!value2ToBeShared.equals("")) {
										auxiliaryFieldsValue1
												.setVisibility(View.VISIBLE);
									}

									if (shareValue.equals("")) {
										shareValue = value2ToBeShared;
									}

								} catch (Exception e) {

								}
								// The second auxiliary field is shown only when there are exactly
								// two entries; with three or more, only the first is shown.
								if (auxiliaryFieldsJSONArray.length() == 2) {
									auxiliaryFieldJSONObject = (JSONObject) auxiliaryFieldsJSONArray
											.get(1);

									try {
										label2ToBeShared = auxiliaryFieldJSONObject
												.getString("label");
										auxiliaryFieldsLabel2
												.setText(label2ToBeShared);

										if (labelColor != null) {
											auxiliaryFieldsLabel2
													.setTextColor(Color.rgb(
															labelColor[0],
															labelColor[1],
															labelColor[2]));

										} else {
											auxiliaryFieldsLabel2
													.setTextColor(Color.BLACK);
										}
										if (!label2ToBeShared.equals("")) {
											auxiliaryFieldsLabel2
													.setVisibility(View.VISIBLE);
										}

										if (shareLabel.equals("")) {
											shareLabel = label2ToBeShared;
										}
									} catch (Exception e) {

									}
									try {

										value2ToBeShared = auxiliaryFieldJSONObject
												.getString("value");
										auxiliaryFieldsValue2
												.setText(value2ToBeShared);

										if (foregroundColor != null) {
											auxiliaryFieldsValue2
													.setTextColor(Color.rgb(
															foregroundColor[0],
															foregroundColor[1],
															foregroundColor[2]));
										} else {
											auxiliaryFieldsValue2
													.setTextColor(Color.WHITE);
										}

										if (!value2ToBeShared.equals("")) {
											auxiliaryFieldsValue2
													.setVisibility(View.VISIBLE);
										}

										if (shareValue.equals("")) {
											shareValue = value2ToBeShared;
										}

									} catch (Exception e) {

									}
								}
							}
						} catch (Exception e) {

						}

						try {
							JSONArray secondaryFieldsJSONArray = eventTicketJSONObject
									.getJSONArray("secondaryFields");

							// Only the first secondary field is read. It runs after the auxiliary
							// block, so it fills shareLabel and shareValue only if all earlier
							// sections left them empty.
							if (secondaryFieldsJSONArray.length() > 0) {
								JSONObject secondaryFieldJSONObject = (JSONObject) secondaryFieldsJSONArray
										.get(0);

								try {
									label2ToBeShared = secondaryFieldJSONObject
											.getString("label");
									secondaryFieldLabel
											.setText(label2ToBeShared);

									if (labelColor != null) {
										secondaryFieldLabel.setTextColor(Color
												.rgb(labelColor[0],
														labelColor[1],
														labelColor[2]));

									} else {
										secondaryFieldLabel
												.setTextColor(Color.BLACK);
									}
									if (!label2ToBeShared.equals("")) {
										secondaryFieldLabel
												.setVisibility(View.VISIBLE);
									}

									if (shareLabel.equals("")) {
										shareLabel = label2ToBeShared;
									}
								} catch (Exception e) {

								}
								try {
									value2ToBeShared = secondaryFieldJSONObject
											.getString("value");
									secondaryFieldValue
											.setText(value2ToBeShared);

									if (foregroundColor != null) {
										secondaryFieldValue
												.setTextColor(Color.rgb(
														foregroundColor[0],
														foregroundColor[1],
														foregroundColor[2]));
									} else {
										secondaryFieldValue
												.setTextColor(Color.WHITE);
									}

									if (!value2ToBeShared.equals("")) {
										secondaryFieldValue
												.setVisibility(View.VISIBLE);
									}

									if (shareValue.equals("")) {
										shareValue = value2ToBeShared;
									}

								} catch (Exception e) {
									Log.v("sf", String.valueOf(e.getMessage()));
								}
							}
						} catch (Exception e) {
							// A missing secondaryFields key hides both secondary views; an empty
							// array leaves them as laid out.
							secondaryFieldLabel.setVisibility(View.GONE);
							secondaryFieldValue.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						Log.e("Pocket", String.valueOf(e.getMessage()));
					}

					try {
						// Example: three locations put the first into latitude and longitude as
						// doubles and add the other two to the lists, leaving each list with size
						// 2. An entry missing a coordinate throws and stops the loop.
						JSONArray locationFieldsJSONArray = pass
								.getJSONArray("locations");
						if (locationFieldsJSONArray.length() > 0) {
							JSONObject locationJSONObject = (JSONObject) locationFieldsJSONArray
									.get(0);
							latitude = locationJSONObject.getDouble("latitude");
							longitude = locationJSONObject.getDouble("longitude");

							for (int i = 1; i < locationFieldsJSONArray.length(); i++) {
								JSONObject latLng = (JSONObject) locationFieldsJSONArray.get(i);
								latitudeList.add(latLng.getString("latitude"));
								longitudeList.add(latLng.getString("longitude"));
							}
						}
					} catch (Exception e) {

					}

				} else if (name.equals("logo@2x.png")) {
					// The bitmap decoder reads from the zip stream, which ends at the end of the
					// current entry.
					logo = BitmapFactory.decodeStream(zis);
					logoImageView.setImageBitmap(logo);

				} else if (name.equals("strip@2x.png")) {
					// If the bytes do not decode, strip is null and the exception below reaches
					// the outer catch, so no further entries are read.
					strip = BitmapFactory.decodeStream(zis);
					// Scale the strip height to the screen width
					stripImageView.getLayoutParams().height = Util
							.screenWidth(this) * strip.getHeight()
							/ strip.getWidth();
					stripImageView.setImageBitmap(strip);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sizes the scroller's children. The menu, child 0, is narrowed by the slide button's width so
	 * the button stays visible beside the open menu, and every other child gets the full size.
	 */
	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		@Override
		public void onGlobalLayout() {
			// Records the button's measured width for getViewSize. If getViewSize runs before
			// this, btnWidth is still 0 and the menu takes the full width.
			btnWidth = btnSlide.getMeasuredWidth();
			System.out.println("btnWidth=" + btnWidth);
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			// Example: with w = 720 and a 96 px button, the menu gets 624 px and the ticket view
			// gets 720.
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			if (idx == menuIdx) {
				dims[0] = w - btnWidth;
			}
		}

	}

	/**
	 * Toggles the menu open and closed by scrolling the scroller. menuOut tracks which way the
	 * next tap goes.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Menu must NOT be out/shown to start with.
		 */
		boolean menuOut = false;

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// The measured width is 0 until the menu has been laid out, and scrolling to 0 then
			// equals the open position.
			int menuWidth = menu.getMeasuredWidth();
			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			// Scrolling to x = 0 reveals the menu; scrolling to the menu's width brings the ticket
			// view back to the left edge.
			if (!menuOut) {
				int left = 0;
				scrollView.smoothScrollTo(left, 0);
			} else {
				int left = menuWidth;
				scrollView.smoothScrollTo(left, 0);
			}
			// Flipped after scrolling, so the next tap moves the other way.
			menuOut = !menuOut;
		}
	}

	@Override
	public void finish() {
		// Every finish, including the error paths in onCreate, plays the slide-out transition.
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login result never reaches the callback registered
		// in sharePassOnFacebook.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true when every element of subset is found in superset, checked with contains. An
	 * empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Plays the flip-out animation on the ticket layout and starts the detail screen only when the
	 * animation reports it has finished.
	 */
	private void animatedStartActivity() {
		final Intent intent = new Intent(
				ViewSecondEventTicketActivity.this, DetailInfoActivity.class);
		// The detail screen gets the same URI string as an extra, so it can open the same pass.
		intent.putExtra("uriString", uri.toString());
		// CLEAR_TOP reuses an existing instance on the back stack. NO_ANIMATION suppresses the
		// system transition, since the flip animation already ran.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(parentMainRelativeLayout,
				getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {

						startActivity(intent);
					}
				});
	}

	@Override
	protected void onResume() {
		// The flag is consumed once: it is reset right after the flip-in, so later resumes do not
		// animate.
		if (Global.flipAnimationStatus) {
			ActivitySwitcher.animationIn(parentMainRelativeLayout,
					getWindowManager());
			Global.flipAnimationStatus = false;
		}

		super.onResume();

	}

	/*
	 * Share a link to the pass on facebook
	 */

	private void sharePassOnFacebook() {
		// Starts a Facebook login with the publish permission; on success it shows a link share
		// built from the short URL and the server share image. Without a cached image it only
		// shows a toast.
		if (shareBitmap != null) {

			manager = LoginManager.getInstance();
			manager.logInWithPublishPermissions(this, permissionNeeds);
			// Registering after the login call still works, because the result arrives later
			// through onActivityResult.
			manager.registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							System.out.println("congrats");
							Toast.makeText(
									ViewSecondEventTicketActivity.this,
									"Please wait...", Toast.LENGTH_SHORT)
									.show();

							shareDialog = new ShareDialog(
									ViewSecondEventTicketActivity.this);
							// If the dialog cannot show link content, nothing is shared and no
							// message appears.
							if (ShareDialog.canShow(ShareLinkContent.class)) {
								ShareLinkContent linkContent = new ShareLinkContent.Builder()
										.setContentTitle("Walletco")
										.setContentDescription("Offer : " + mPassShortURL)
										.setImageUrl(Uri.parse(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumberPass)))
										.setContentUrl(
												Uri.parse(mPassShortURL))
										.build();

								shareDialog.show(linkContent);

							}
						}

						@Override
						public void onCancel() {
							System.out.println("onCancel");
							Toast.makeText(
									ViewSecondEventTicketActivity.this,
									"cancel",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onError(FacebookException exception) {
							System.out.println("onError");
							Toast.makeText(
									ViewSecondEventTicketActivity.this,
									"onError",
									Toast.LENGTH_LONG).show();
						}
					});

		} else {
			Toast.makeText(ViewSecondEventTicketActivity.this,
					getString(R.string.nothing_to_share), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Share content on twitter
	 **/
	private void sharePassOnTwitter() {
		// Looks for a share target whose activity class name contains "twitter" and sends it the
		// short URL text and the cached image.
		if (null != shareBitmap) {
			boolean twitterInstalled = false;
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("*/*");

				// Lists every activity that accepts ACTION_SEND for any type, so the search is not
				// limited by the image's type.
				List<ResolveInfo> resInfo = getPackageManager()
						.queryIntentActivities(intent, 0);
				int count = resInfo.size();
				for (int i = 0; i < count; i++) {
					ResolveInfo ri = resInfo.get(i);
					// The contains check is case-sensitive, and the first matching activity is
					// used before the loop breaks.
					if (ri.activityInfo.name.contains("twitter")) {
						// need to invoke intent
						twitterInstalled = true;
						ActivityInfo ai = ri.activityInfo;
						ComponentName component = new ComponentName(
								ai.applicationInfo.packageName, ai.name);

						Intent share = new Intent(Intent.ACTION_SEND);
						share.addCategory(Intent.CATEGORY_LAUNCHER);
						share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						share.setComponent(component);
						share.putExtra(Intent.EXTRA_TEXT, "Offer : "
								+ mPassShortURL);
						// The image goes as a content Uri from Util.getImageUri, because an intent
						// carries a Uri here, not the bitmap.
						share.putExtra(Intent.EXTRA_STREAM,
								Util.getImageUri(this, shareBitmap));
						startActivity(share);
						break;
					}
				}
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.install_twitter),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this,
						getString(R.string.share_on_twitter_failed),
						Toast.LENGTH_LONG).show();
			}
			// The install message shows whenever no matching activity was found.
			if (!twitterInstalled) {
				Toast.makeText(this, getString(R.string.install_twitter),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.nothing_to_share),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Share Image via email . **/
	private void sharePassViaEmail() {
		// Picks the first ACTION_SEND handler for message/rfc822 whose class name contains "mail"
		// and sends it the subject, the text with the short URL and the image.
		if (shareBitmap != null) {
			boolean mailAppFound = false;
			try {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				// Only the last setType counts, so the query and the send use message/rfc822.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Offer");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Offer : "
						+ mPassShortURL + "\nShare from Pocket App");
				emailIntent.putExtra(Intent.EXTRA_STREAM,
						Util.getImageUri(this, shareBitmap));

				List<ResolveInfo> resInfo = getApplicationContext()
						.getPackageManager().queryIntentActivities(emailIntent,
								0);
				for (ResolveInfo info : resInfo) {
					if (info.activityInfo.name
							.contains("com.android.email.activity.MessageCompose")
							|| info.activityInfo.name.contains("mail")) {
						ActivityInfo activity = info.activityInfo;
						ComponentName name = new ComponentName(
								activity.applicationInfo.packageName,
								activity.name);
						emailIntent.setComponent(name);
						startActivity(emailIntent);
						mailAppFound = true;
						break;

					}
				}
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.share_vis_mail_failed),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {

				Toast.makeText(this, getString(R.string.share_vis_mail_failed),
						Toast.LENGTH_LONG).show();
			}
			// Shown when no handler name matched or an exception came before the match.
			if (mailAppFound == false) {
				Toast.makeText(this, getString(R.string.install_mail_app),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.nothing_to_share),
					Toast.LENGTH_LONG).show();
		}

	}

	/** share content via sms . **/
	private void sharePassViaMMS() {
		// First tries the messaging app by explicit component. If that throws, it falls back to an
		// untargeted ACTION_SEND with the same image, so the system picks a handler.
		if (shareBitmap != null) {

			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setClassName("com.android.mms",
						"com.android.mms.ui.ComposeMessageActivity");
				// The explicit attempt puts the text in "sms_body", while the fallback uses
				// EXTRA_TEXT.
				sendIntent.putExtra("sms_body", "Offer : " + mPassShortURL);
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Util.getImageUri(this, shareBitmap));
				sendIntent.setType("image/*");
				startActivity(sendIntent);

			} catch (Exception e) {
				try {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra("address", "");
					sendIntent.putExtra(Intent.EXTRA_TEXT, "Offer : "
							+ mPassShortURL);
					sendIntent.putExtra(Intent.EXTRA_STREAM,
							Util.getImageUri(this, shareBitmap));
					sendIntent.setType("image/*");
					startActivity(sendIntent);
				} catch (Exception e1) {
					// Reached only when both attempts fail.
					Toast.makeText(this, getString(R.string.install_sms_app),
							Toast.LENGTH_LONG).show();
				}

			}

		} else {
			Toast.makeText(this, getString(R.string.nothing_to_share),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of the cached image, which is not used after destroy.
		if (shareBitmap != null) {
			try {
				shareBitmap.recycle();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Fetches the share image and the short URL in the background while a spinner blocks the
	 * screen, then shows a toast or calls the share method named by mShareOn. The two requests run
	 * one after the other and fail independently.
	 */
	private class GetShareBitmapWithShortURLAsyncTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		/**
		 * Replaced by the constructor argument, which can be an empty string.
		 */
		private String mSerialNumber = "0";
		private String mShareOn;

		public GetShareBitmapWithShortURLAsyncTask(String mSerialNumber,
				String mShareOn) {
			this.mSerialNumber = mSerialNumber;
			this.mShareOn = mShareOn;
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so other menu taps are blocked until onPostExecute dismisses it.
			pDialog = new ProgressDialog(
					ViewSecondEventTicketActivity.this);
			pDialog.setMessage("Please wait..");
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Fetches the share image and the short URL of the pass
		 * */
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Uri.encode keeps the serial valid in the query: "AB 12" is sent as "AB%2012".
				HttpGet httpGet = new HttpGet(Global.remoteAPIUrl
						+ "/getShareImage?serialnumber=" + Uri.encode(mSerialNumber));
				HttpClient httpClient = Util.getHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				// Any status other than 200 leaves shareBitmap null, and onPostExecute then shows
				// the nothing-to-share toast.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedInputStream bis = new BufferedInputStream(is);
					shareBitmap = BitmapFactory.decodeStream(bis);
					// Consuming the entity releases the connection after decoding.
					EntityUtils.consume(httpEntity);
				}
			} catch (Exception e) {
			}
			try {
				// This runs even if the image request failed, but with no image the URL it fetches
				// is not shared.
				HttpGet httpGet = new HttpGet(Global.remoteAPIUrl
						+ "/getPassTemplatebySN/" + Uri.encode(mSerialNumber));
				HttpClient httpClient = Util.getHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					if (null != result && !result.equals("")) {
						JSONArray jsonarray = new JSONArray(result);
						// Only the first array element's ShortUrl is used. An empty array throws,
						// is logged, and the placeholder stays.
						JSONObject obj = (JSONObject) jsonarray.get(0);
						mPassShortURL = obj.getString("ShortUrl");
					}
				}
			} catch (Exception e) {
				Log.v("Pocket", String.valueOf(e.getMessage()));
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog *
		 **/
		@Override
		protected void onPostExecute(Void file_url) {
			// Runs on the UI thread, so it can safely update views and start share activities with
			// the values set in the background.
			try {
				// dismiss the dialog
				pDialog.cancel();
			} catch (Exception e) {
			}
			// The share runs only if the image was fetched. The mShareOn keys must match the
			// strings passed in the menu click handler.
			if (null != mShareOn && shareBitmap != null) {
				if (mShareOn.equalsIgnoreCase("facebook"))
					sharePassOnFacebook();
				else if (mShareOn.equalsIgnoreCase("twitter"))
					sharePassOnTwitter();
				else if (mShareOn.equalsIgnoreCase("email"))
					sharePassViaEmail();
				else if (mShareOn.equalsIgnoreCase("mms"))
					sharePassViaMMS();
			} else {
				Toast.makeText(ViewSecondEventTicketActivity.this,
						getString(R.string.nothing_to_share), Toast.LENGTH_LONG)
						.show();
			}

		}
	}
}
