/*
 * Opens a pass archive named by a URI, reads its pass.json and images from the zip stream, and
 * paints the values into a card layout that sits beside a slide-out menu in a horizontal scroll
 * view. onCreate builds the views first, then parses the archive, and only then fills the menu,
 * because the map entry depends on a location found in the pass. Menu entries open a map or share
 * the pass. Sharing needs a share image and a short URL, which GetShareBitmapWithShortURLAsyncTask
 * fetches once into fields before the chosen share method runs. The fields set while parsing are
 * the state that the menu handlers, the share methods and the detail screen read later.
 */
package com.bridetro.passwallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class ViewGenericPassActivity extends Activity {

	private TextView auxiliaryFieldsLabel2;
	private TextView auxiliaryFieldsValue2;
	private TextView auxiliaryFieldsLabel1;
	private TextView auxiliaryFieldsValue1;
	private TextView primaryFieldLabel;
	private TextView primaryFieldValue;
	
	// latitude and longitude value to send on map
	private double latitude = 0.0;
	/**
	 * Stays 0.0 when the pass has no locations. 0.0 then acts as the no-location signal that hides
	 * the map menu row and blocks the map intent, so a point at exactly latitude 0.0 is handled
	 * the same way.
	 */
	private double longitude = 0.0;

	// variable to be shared
	private String label1ToBeShared = "";
	private String value1ToBeShared = "";
	private String label2ToBeShared = "";
	private String value2ToBeShared = "";
	/**
	 * Text offered for sharing. The primary field fills these first, and an auxiliary field only
	 * fills one that is still empty after that.
	 */
	private String shareLabel = "";
	private String shareValue = "";
	private String logoText = "";
	private String headerText = "";

	/**
	 * Raw expirationDate string from pass.json; it stays null when the key is missing.
	 */
	private String expirationDate;
	private LinearLayout parentMainRelativeLayout;
	private RelativeLayout mainRelativeLayout;
	private Uri uri;
	private ImageView detailInfoImageView;
	private ImageView logoImageView;
	private TextView logoTextView;
	private Bitmap logo;

	private TextView headerTextView;
	private TextView headerValueTextView;
	private LinearLayout bottomLayout;

	private MyHorizontalScrollView scrollView;
	private ImageView btnSlide;
	private View menu;
	private View app;
	private ImageView thumbnailImageView;

	private TextView barCodeValueTextView;

	private ProgressBar mProgressBar;

	/**
	 * Barcode image URL built while parsing. The WebView loads it and DownloadBarCode downloads
	 * from it, so it must be set before that task runs.
	 */
	private String urlLink = "";

	private WebView qrCodeImageWebView;

	private ImageView qrCodeImageView;

	private ShareDialog shareDialog;
	private CallbackManager callbackManager;
	private Bitmap shareBitmap;
	private LoginManager manager;

	/**
	 * Set only when the parsed expiration time is in the past, and reset to false right after the
	 * barcode is drawn, so it has meaning only inside handleZipInput.
	 */
	private boolean isOfferExpired;

	/**
	 * Rows for the slide-out menu. onCreate adds them after parsing, in the order map (only with a
	 * location), Facebook, Twitter, email, MMS.
	 */
	private Vector<RowDataListItemForMenuItem> menuListItems = new Vector<RowDataListItemForMenuItem>();

    /**
     * Replaced by the ShortUrl value of the pass template when GetShareBitmapWithShortURLAsyncTask
     * succeeds; otherwise every share text carries this default.
     */
    private String mPassShortURL = "Not Available";
    /**
     * Coordinates of each location after the first, kept as the JSON strings. Index i of both
     * lists belongs to the same location.
     */
    private ArrayList<String> latitudeList = new ArrayList<String>();
    private ArrayList<String> longitudeList = new ArrayList<String>();
    /**
     * serialNumber from pass.json, empty if missing. The share task builds both of its request
     * URLs from it.
     */
    private String mSerialNumberPass = "";
    
    /**
     * Publish permission requested by the Facebook login in sharePassOnFacebook.
     */
    private List<String> permissionNeeds = Collections.singletonList("publish_actions");

	/**
	 * Held in a field because Picasso keeps only a weak reference to a Target; a local one could
	 * be collected before the barcode image arrives.
	 */
	private Target target;
	
	/**
	 * Builds the sliding layout, finds the views, locates and parses the pass, then fills the menu
	 * and wires its clicks. The order is required: setupUI needs app inflated, parsing writes into
	 * the views setupUI found, and the map row is added only when parsing has set latitude. A file
	 * that fails the validity check or cannot be opened finishes the activity after a toast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Logging out of any earlier Facebook session makes each share go through a fresh login
		// with publish permission.
		if(LoginManager.getInstance() != null){
			LoginManager.getInstance().logOut();
		}
        // Shared by the login callback registered in sharePassOnFacebook and by onActivityResult,
        // which forwards results to it.
        callbackManager = CallbackManager.Factory.create();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		scrollView = (MyHorizontalScrollView) inflater.inflate(
				R.layout.activity_main, null);
		setContentView(scrollView);
		// Both are inflated without a parent so they can be handed to initViews as the scroll
		// view's children.
		menu = inflater.inflate(R.layout.horz_scroll_menu, null);
		app = inflater.inflate(R.layout.activity_generic_passfile, null);
		ViewGroup tabBar = (ViewGroup) app.findViewById(R.id.tabBar);

		btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);
		btnSlide.setOnClickListener(new ViewGenericPassActivity.ClickListenerForScrolling(scrollView,menu));

		// Index 0 is the menu and index 1 the pass; SizeCallbackForMenu and
		// ClickListenerForScrolling both rely on this order.
		final View[] children = new View[] { menu, app };

		// Scroll to app (view[1]) when layout finished.
		int scrollToViewIdx = 1;
		// SizeCallbackForMenu narrows child 0 by the slide button's width, so the button stays
		// visible while the menu is open.
		scrollView.initViews(children, scrollToViewIdx,
				new ViewGenericPassActivity.SizeCallbackForMenu(btnSlide));
		

		// Must follow the inflation of app and come before handleZipInput, which writes into the
		// views found here.
		setupUI();

		String uriString = "";
		String scheme;

		// A caller can pass the URI as the uriString extra. With no extras, getString on the null
		// bundle throws, and the empty default sends control to the intent data below.
		try {
			Bundle bundle = getIntent().getExtras();
			uriString = bundle.getString("uriString");
		} catch (Exception e) {

		}

		if (uriString != null && !uriString.equals("")) {
			uri = Uri.parse(uriString);
			scheme = uri.getScheme();
		} else {
			uri = getIntent().getData();
			scheme = uri.getScheme();
		}

		ViewGenericPassActivity.this.grantUriPermission("com.bridetro.passwallet",
				uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The validity check uses the URI's path even for content URIs, so a content URI is read
		// only when Util.isValid accepts a File built from that path.
		String pathOfFile = uri.getPath();
		File file = new File(pathOfFile);
		if (Util.isValid(file)) {
			// Content URIs are read through the resolver. Any other scheme reads the file at the
			// URI's own path. For example, .../x/a.pkpass opens .../x/a.pkpass. A pass that cannot
			// be opened closes the screen with the same toast as an invalid file.
			if ("content".equals(scheme)) {
				InputStream attachment;
				try {

					attachment = getContentResolver().openInputStream(uri);
					// handleZipInput catches its own exceptions, so only opening or closing the
					// stream can reach the catch below.
					handleZipInput(attachment);
					attachment.close();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} else {

				try {
					FileInputStream fis = new FileInputStream(file);

					handleZipInput(fis);
					fis.close();
				} catch (IOException e) {

					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
					finish();
					return;
				}

			}

		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		// Checked after parsing because handleZipInput is what sets latitude.
		if (latitude != 0.0) {
			menuListItems.add(new RowDataListItemForMenuItem(R.drawable.map,
					getString(R.string.open_map_slider_menu_option)));
		}

		menuListItems.add(new RowDataListItemForMenuItem(R.drawable.facebook,
				getString(R.string.open_fbsharing_slider_menu_option)));
		menuListItems.add(new RowDataListItemForMenuItem(R.drawable.twitter,
				getString(R.string.open_twittersharing_slider_menu_option)));
		menuListItems.add(new RowDataListItemForMenuItem(R.drawable.email,
				getString(R.string.open_mailsharing_slider_menu_option)));
		menuListItems.add(new RowDataListItemForMenuItem(R.drawable.text,
				getString(R.string.open_mmssharing_slider_menu_option)));

		CustomAdapterForMenuItems customAdapterForMenuItems = new CustomAdapterForMenuItems(
				ViewGenericPassActivity.this, R.layout.list_layout_menuitems,
				menuListItems);

		ListView listViewForMenuItems = (ListView) menu.findViewById(R.id.list);
		listViewForMenuItems.setAdapter(customAdapterForMenuItems);
		// Rows are told apart by their visible text, matched with contains against the same string
		// resources used to build them.
		listViewForMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				String selected = ((TextView) view.findViewById(R.id.itemName))
						.getText().toString();

				if (selected
						.contains(getString(R.string.open_map_slider_menu_option))) {

					// opening location on map
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// A missing or disconnected active network stops the action with a toast; the
					// same check guards every share option below.
					if (manager.getActiveNetworkInfo() == null
							|| !manager.getActiveNetworkInfo().isConnected()) {
						Toast.makeText(
								ViewGenericPassActivity.this,getString(R.string.check_net_connection),
								Toast.LENGTH_LONG).show();
					} else {

						// The map screen needs Google Play services; any result other than
						// SUCCESS, such as missing or outdated services, shows an install toast
						// instead.
						int val = GooglePlayServicesUtil
								.isGooglePlayServicesAvailable(ViewGenericPassActivity.this);

						if (val != ConnectionResult.SUCCESS) {
							Toast.makeText(ViewGenericPassActivity.this,
									getString(R.string.install_googleplay),
									Toast.LENGTH_LONG).show();
						} else {

							// The first location travels as doubles. The other locations are added
							// as string lists only when the pass has more than one location.
							if (latitude != 0.0) {
								Intent intent = new Intent(
										ViewGenericPassActivity.this,
										GoogleMapActivity.class);
								intent.putExtra("LATITUTE", latitude);
								intent.putExtra("LONGITUDE", longitude);
								if(latitudeList.size() > 0){
									intent.putStringArrayListExtra("latitudeList",latitudeList);
									intent.putStringArrayListExtra("longitudeList",longitudeList);
								}
								
								startActivity(intent);
							} else {
								Toast.makeText(ViewGenericPassActivity.this,getString(R.string.no_location_attribute),
												Toast.LENGTH_LONG).show();
							}
						}
					}

				} else if (selected
						.contains(getString(R.string.open_fbsharing_slider_menu_option))) {
					
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (manager.getActiveNetworkInfo() == null
							|| !manager.getActiveNetworkInfo().isConnected()) {
						Toast.makeText(
								ViewGenericPassActivity.this,getString(R.string.check_net_connection),
								Toast.LENGTH_LONG).show();
					} else {
						// The first share fetches the image and the short URL, and the task's
						// onPostExecute then calls the matching share method. Later shares reuse
						// the cached shareBitmap and mPassShortURL without a network call.
						if (shareBitmap == null) {
                        	new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass,"facebook").execute();
                        }else{
                        	sharePassOnFacebook();
                        }
					}

				} else if (selected
						.contains(getString(R.string.open_twittersharing_slider_menu_option))) {
					
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (manager.getActiveNetworkInfo() == null
							|| !manager.getActiveNetworkInfo().isConnected()) {
						Toast.makeText(
								ViewGenericPassActivity.this,getString(R.string.check_net_connection),
								Toast.LENGTH_LONG).show();
					} else {
						if (shareBitmap == null) {
                        	// The tag passed here must equal one of those tested with
                        	// equalsIgnoreCase in onPostExecute, or the fetch runs and no share
                        	// follows.
                        	new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass,"twitter").execute();
                        }else{
                        	sharePassOnTwitter();
                        }
					}

				} else if (selected
						.contains(getString(R.string.open_mailsharing_slider_menu_option))) {
					
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (manager.getActiveNetworkInfo() == null
							|| !manager.getActiveNetworkInfo().isConnected()) {
						Toast.makeText(
								ViewGenericPassActivity.this,getString(R.string.check_net_connection),
								Toast.LENGTH_LONG).show();
					} else {
						if (shareBitmap == null) {
                        	new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass,"email").execute();
                        }else{
                        	sharePassViaEmail();
                        }
					}
					
				} else if (selected
						.contains(getString(R.string.open_mmssharing_slider_menu_option))) {
					
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (manager.getActiveNetworkInfo() == null
							|| !manager.getActiveNetworkInfo().isConnected()) {
						Toast.makeText(
								ViewGenericPassActivity.this,getString(R.string.check_net_connection),
								Toast.LENGTH_LONG).show();
					} else {
						if (shareBitmap == null) {
                        	new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass,"mms").execute();
                        }else{
                        	sharePassViaMMS();
                        }
					}
				}
			}
		});

	}

	/**
	 * Looks up every view that parsing fills. Most lookups go through app, while a few go through
	 * findViewById on the activity, which searches the content view set in onCreate rather than
	 * app directly.
	 */
	public void setupUI() {

		logoImageView = (ImageView) app.findViewById(R.id.logo);
		mainRelativeLayout = (RelativeLayout) app.findViewById(R.id.mainLayout);
		parentMainRelativeLayout = (LinearLayout) app.findViewById(R.id.parentMainLayout);
		thumbnailImageView = (ImageView) app.findViewById(R.id.thumbnailImageView);

		primaryFieldLabel = (TextView) findViewById(R.id.primaryFieldsLabel);
		primaryFieldValue = (TextView) findViewById(R.id.primaryFieldsValue);

		auxiliaryFieldsLabel1 = (TextView) app.findViewById(R.id.auxiliaryFieldsLabel1);
		auxiliaryFieldsValue1 = (TextView) app.findViewById(R.id.auxiliaryFieldsValue1);

		auxiliaryFieldsLabel2 = (TextView) app.findViewById(R.id.auxiliaryFieldsLabel2);
		auxiliaryFieldsValue2 = (TextView) app.findViewById(R.id.auxiliaryFieldsValue2);

		mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);
		logoTextView = (TextView) findViewById(R.id.logoTextView);

		headerTextView = (TextView) findViewById(R.id.headerTextView);
		headerValueTextView = (TextView) findViewById(R.id.headerTextViewValue);

		barCodeValueTextView = (TextView) app.findViewById(R.id.barCodevaluetextView);
		qrCodeImageView = (ImageView) app.findViewById(R.id.qrCode);
		qrCodeImageWebView = (WebView) app.findViewById(R.id.qrCodeWebView);

		bottomLayout = (LinearLayout) app.findViewById(R.id.bottomLayout);

		detailInfoImageView = (ImageView) app.findViewById(R.id.flipImageView);
		// The info icon opens the detail screen through the flip animation.
		detailInfoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				animatedStartActivity();
			}
		});

	}

	/**
	 * Walks the zip entries in archive order. For pass.json it reads the whole entry, parses it,
	 * and fills colors, barcode, fields and locations, each in its own try so that a missing key
	 * leaves only that part blank. For the logo and thumbnail PNGs it decodes the entry straight
	 * from the zip stream. Other entries are skipped, and errors are logged here instead of
	 * reaching the caller.
	 */
	private void handleZipInput(InputStream inputStream) {
		ZipInputStream in;
		try {
			in = new ZipInputStream(inputStream);
			ZipEntry entry;

			while ((entry = in.getNextEntry()) != null) {
				String filename = entry.getName();

				if (filename.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = 0;

					// read returns -1 at the end of the current entry, not of the archive, so this
					// loop collects exactly the pass.json bytes.
					while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}
					JSONObject passJSONObject = new JSONObject(s.toString("UTF-8"));

					// These stay null when a key is missing or cannot be parsed. Their users
					// either fall back to a fixed color or throw into a catch. Indexes 0, 1 and 2
					// are used as red, green and blue.
					int backColor[] = null;
					int foreColor[] = null;
					int labelColor[] = null;

					// expiration date
					try {
						expirationDate = passJSONObject
								.getString("expirationDate");
					} catch (Exception e) {

					}

					// color for layout
					try {
						backColor = Util.parse(passJSONObject.getString("backgroundColor"));
					} catch (Exception e) {

					}

					// pass serial number
					try {
						mSerialNumberPass = passJSONObject.getString("serialNumber");
					} catch (Exception e) {

					}

					// color for label
					try {
						labelColor = Util.parse(passJSONObject.getString("labelColor"));
					} catch (Exception e) {

					}

					// color for text foreground
					try {
						foreColor = Util.parse(passJSONObject.getString("foregroundColor"));
					} catch (Exception e) {

					}

					// logo text
					try {
						logoText = passJSONObject.getString("logoText");
						// The color is applied only when logoText exists; a missing key throws
						// first and skips it.
						if (foreColor != null) {
							logoTextView.setTextColor(Color.rgb(foreColor[0],foreColor[1], foreColor[2]));
						} else {
							logoTextView.setTextColor(Color.WHITE);
						}

					} catch (Exception e) {

					}

					// A null backColor makes the first setBackgroundColor throw, leaving the
					// layouts' own background. setText runs first, so the logo text still shows.
					try {
						logoTextView.setText(logoText);
						mainRelativeLayout.setBackgroundColor(Color.rgb(backColor[0], backColor[1], backColor[2]));
						parentMainRelativeLayout.setBackgroundColor(Color.rgb(backColor[0], backColor[1], backColor[2]));
					} catch (Exception e) {

					}

					try {

						// The zone is read from the date: "Z" is UTC and "+01:00" an offset. For
						// example, "2015-06-30T23:59:00Z" is parsed as 23:59 UTC. A missing date
						// makes parse throw, and the pass counts as not expired.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
						long expiredTime = formatter.parse(expirationDate)
								.getTime();
						long currentTime = System.currentTimeMillis();
						// A date equal to now counts as not expired. An expiry one second ago
						// gives -1000 and sets the flag.
						if (expiredTime - currentTime < 0) {
							isOfferExpired = true;
						}
					} catch (Exception e) {

					}

					// A missing barcode object, message or format sends the whole block to the
					// catch, which hides bottomLayout. altText is optional and is empty when
					// absent.
					try {
						JSONObject barcodeJSONObject = passJSONObject
								.getJSONObject("barcode");
						String altText = barcodeJSONObject
								.optString("altText");
						String message = barcodeJSONObject
								.getString("message");
						String format = barcodeJSONObject
								.getString("format");
						Boolean isBarcode = true;

						// initializing default values
						String bitmapFormatTag = Global.pdfFormatTag;
						String bitmapPostFixTag = Global.postFixForPdfFormatTag;

						bottomLayout.setVisibility(View.VISIBLE);

						// The format is matched by substring in the order Aztec, PDF, QR; a format
						// matching none keeps the PDF defaults. Only QR clears isBarcode, which
						// picks the expired QR image instead of the expired barcode image.
						if (format.toLowerCase().contains(Global.aztecCode)) {
							bitmapFormatTag = Global.aztecCodeFormatTag;
							bitmapPostFixTag = Global.postFixForAztecCodeFormatTag;
						} else if (format.toLowerCase().contains(
								Global.pdfCode)) {

							bitmapFormatTag = Global.pdfFormatTag;
							bitmapPostFixTag = Global.postFixForPdfFormatTag;
						} else if (format.toLowerCase().contains(
								Global.qrCode)) {
							bitmapFormatTag = Global.qrCodeFormatTag;
							bitmapPostFixTag = Global.postFixForQrCodeFormatTag;
							isBarcode = false;
						}

						// An expired pass shows a fixed image and no live code, so nothing is
						// fetched.
						if (isOfferExpired) {
							
							qrCodeImageWebView.setVisibility(View.GONE);
							barCodeValueTextView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.GONE);
							qrCodeImageView.setVisibility(View.VISIBLE);
							if (isBarcode) {
								qrCodeImageView.setImageResource(R.drawable.expired_barcode);
							}else{
								qrCodeImageView.setImageResource(R.drawable.expired_qrcode);
							}

						} else {
							// The code encodes the message, URL-encoded, so stripping spaces keeps
							// those of the message. For example, "AB 12" ends up as "AB%2012".
							urlLink = Util.getBarcodeBitmapUrl(
									Global.remoteBitmapUrl, bitmapFormatTag,Uri.encode(message), bitmapPostFixTag);
							urlLink = urlLink.replaceAll(" ", "");
							
							qrCodeImageView.setVisibility(View.GONE);
							qrCodeImageWebView.setVisibility(View.VISIBLE);

							// Same value as urlLink. Picasso loads it into qrCodeImageView through
							// target, independently of the WebView loading urlLink.
							String URL =Util.getBarcodeBitmapUrl(Global.remoteBitmapUrl, bitmapFormatTag, Uri.encode(message), bitmapPostFixTag);
							URL = URL.replaceAll(" ", "");
							
				            target = new Target() {
				                @Override
				                public void onPrepareLoad(Drawable arg0) {

				                }

				                @Override
				                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
				                    // Picasso calls this on the main thread, so the views can be
				                    // touched here.
				                    if(bitmap!=null){
				                    	mProgressBar.setVisibility(View.GONE);
										qrCodeImageView.setVisibility(View.VISIBLE);
										qrCodeImageView.setImageBitmap(bitmap);
				                    }
				                }

				                @Override
				                public void onBitmapFailed(Drawable arg0) {

				                }
				            };
				            
				            mProgressBar.setVisibility(View.GONE);
				            // With a Target, Picasso hands the placeholder and error drawables to
				            // onPrepareLoad and onBitmapFailed, which ignore them, so neither
				            // image is shown.
				            Picasso.with(this).load(URL).placeholder(R.drawable.expired_barcode).error(R.drawable.expired_barcode).into(target);
							barCodeValueTextView.setText(altText);
							qrCodeImageWebView.loadUrl(urlLink);
							
							// zoomBy exists only from API 21 on, hence the version check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								qrCodeImageWebView.zoomBy(0.1f);
							}
							qrCodeImageWebView.getSettings().setLoadWithOverviewMode(true);
							qrCodeImageWebView.getSettings().setUseWideViewPort(true);
							qrCodeImageWebView.getSettings().setBuiltInZoomControls(false);
							mProgressBar.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						// INVISIBLE hides the bottom area but keeps its space in the layout.
						bottomLayout.setVisibility(View.INVISIBLE);
						e.printStackTrace();

					}
					// Cleared so the flag never outlives this parse.
					isOfferExpired = false;

					// Everything under generic is optional; each part's own try keeps one bad
					// field from blanking the others.
					JSONObject genericJSONObject = null;
					try {
						genericJSONObject = passJSONObject.getJSONObject("generic");

						try {
							JSONArray headerFieldsJSONArray = genericJSONObject.getJSONArray("headerFields");

							// Only the first header field is shown, label and value both in
							// foreColor, or white when it is null.
							if (headerFieldsJSONArray.length() > 0) {
								JSONObject headerFieldJSONObject = (JSONObject) headerFieldsJSONArray.get(0);
								try {
									headerText = headerFieldJSONObject.getString("value");
								} catch (Exception e) {

								}
								try {
									headerTextView.setText(headerFieldJSONObject.getString("label"));
									headerValueTextView.setText(headerText);
									if (foreColor != null) {
										headerTextView.setTextColor(Color.rgb(foreColor[0],foreColor[1], foreColor[2]));
										headerValueTextView.setTextColor(Color.rgb(foreColor[0],foreColor[1], foreColor[2]));
									} else {
										headerTextView.setTextColor(Color.WHITE);
										headerValueTextView.setTextColor(Color.WHITE);
									}

								} catch (Exception e) {

								}
							}

						} catch (Exception e) {

						}

						// primary field
						try {
							JSONArray primaryFieldsJSONArray = genericJSONObject
									.getJSONArray("primaryFields");
							// Only the first primary field is shown. The label uses labelColor
							// (black by default) and the value uses foreColor (white by default).
							if (primaryFieldsJSONArray.length() > 0) {
								JSONObject primaryFieldJSONObject = (JSONObject) primaryFieldsJSONArray
										.get(0);

								try {
									String label = primaryFieldJSONObject
											.getString("label");
									label1ToBeShared = label;
									primaryFieldLabel.setText(label);

									if (labelColor != null) {
										primaryFieldLabel.setTextColor(Color
												.rgb(labelColor[0],
														labelColor[1],
														labelColor[2]));
									} else {
										primaryFieldLabel
												.setTextColor(Color.BLACK);
									}
									// A view is made visible only for non-empty text; empty text
									// keeps its layout visibility.
									if (!label1ToBeShared.equals(""))
										primaryFieldLabel
												.setVisibility(View.VISIBLE);
									shareLabel = label1ToBeShared;

								} catch (Exception e) {

								}

								try {
									String value = primaryFieldJSONObject
											.getString("value");
									value1ToBeShared = value;
									primaryFieldValue.setText(value);
									if (foreColor != null) {
										primaryFieldValue
												.setTextColor(Color
														.rgb(foreColor[0],
																foreColor[1],
																foreColor[2]));
									} else {
										primaryFieldValue
												.setTextColor(Color.WHITE);
									}
									if (!value1ToBeShared.equals(""))
										primaryFieldValue
												.setVisibility(View.VISIBLE);
									shareValue = value1ToBeShared;

								} catch (Exception e) {

								}

							}

						} catch (Exception e) {
							// Reached when primaryFields is missing or not an array, which removes
							// the primary views from the layout.
							primaryFieldLabel.setVisibility(View.GONE);
							primaryFieldValue.setVisibility(View.GONE);
						}

						JSONArray auxiliaryFieldsJSONArray = null;

						// auxiliary field

						try {
							auxiliaryFieldsJSONArray = genericJSONObject
									.getJSONArray("auxiliaryFields");
							// The first auxiliary field fills slot 1. label2ToBeShared and
							// value2ToBeShared end up holding the last auxiliary field read.
							if (auxiliaryFieldsJSONArray.length() > 0) {
								JSONObject auxiliaryFieldJSONObject = (JSONObject) auxiliaryFieldsJSONArray
										.get(0);

								try {
									String label = auxiliaryFieldJSONObject
											.getString("label");
									label2ToBeShared = label;
									auxiliaryFieldsLabel1.setText(label);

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
									if (!label2ToBeShared.equals(""))
										auxiliaryFieldsLabel1
												.setVisibility(View.VISIBLE);

									// Auxiliary text is offered for sharing only when the primary
									// field left it empty. For example, a primary label "" and an
									// auxiliary label "Gate" give shareLabel "Gate".
									if (shareLabel.equals(""))
										shareLabel = label2ToBeShared;

								} catch (Exception e) {

								}

								try {
									String value = auxiliaryFieldJSONObject
											.getString("value");
									value2ToBeShared = value;
									auxiliaryFieldsValue1.setText(value);
									if (foreColor != null) {
										auxiliaryFieldsValue1.setTextColor(Color
												.rgb(foreColor[0], foreColor[1],
														foreColor[2]));
									} else {
										auxiliaryFieldsValue1
												.setTextColor(Color.WHITE);
									}
									if (!value2ToBeShared.equals(""))
										auxiliaryFieldsValue1
												.setVisibility(View.VISIBLE);

									if (shareValue.equals(""))
										shareValue = value2ToBeShared;
								} catch (Exception e) {

								}

							}

							// Slot 2 is filled only when there are exactly two auxiliary fields;
							// with three or more, only slot 1 shows.
							if (auxiliaryFieldsJSONArray.length() == 2) {
								JSONObject auxiliaryFieldJSONObject = (JSONObject) auxiliaryFieldsJSONArray
										.get(1);
								try {
									String label = auxiliaryFieldJSONObject
											.getString("label");
									label2ToBeShared = label;
									auxiliaryFieldsLabel2.setText(label);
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
									if (!label2ToBeShared.equals(""))
										auxiliaryFieldsLabel2
												.setVisibility(View.VISIBLE);

									if (shareLabel.equals(""))
										shareLabel = label2ToBeShared;

								} catch (Exception e) {

								}

								try {
									String value = auxiliaryFieldJSONObject
											.getString("value");
									value2ToBeShared = value;
									auxiliaryFieldsValue2.setText(value);
									if (foreColor != null) {
										auxiliaryFieldsValue2.setTextColor(Color
												.rgb(foreColor[0], foreColor[1],
														foreColor[2]));
									} else {
										auxiliaryFieldsValue2
												.setTextColor(Color.WHITE);
									}
									if (!value2ToBeShared.equals(""))
										auxiliaryFieldsValue2
												.setVisibility(View.VISIBLE);

									if (shareValue.equals(""))
										shareValue = value2ToBeShared;
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {

						}

					} catch (Exception e) {

					}

					try {
						// Latitude and longitude for sharing on map
						JSONArray locationFieldsJSONArray = passJSONObject
								.getJSONArray("locations");
						// The first location goes to the doubles and the loop starts at 1, so for
						// three locations each list gets two entries. A failing entry ends the
						// loop there, keeping what was already added.
						if (locationFieldsJSONArray.length() > 0) {
							JSONObject locationJSONObject = (JSONObject) locationFieldsJSONArray
									.get(0);
							latitude = locationJSONObject
									.getDouble("latitude");
							longitude = locationJSONObject
									.getDouble("longitude");
							
							for(int i=1;i<locationFieldsJSONArray.length();i++){
								JSONObject otherLocationJSONObject = (JSONObject) locationFieldsJSONArray.get(i);
								latitudeList.add(otherLocationJSONObject.getString("latitude"));
								longitudeList.add(otherLocationJSONObject.getString("longitude"));
							}
						}

					} catch (Exception e) {

					}
				}

				// Runs for every entry, pass.json included, where neither name matches. An
				// exception here returns at once, so entries after a bad image are never read.
				try {

					if (filename.equals("logo@2x.png")) {
						// decodeStream reads only the current entry; the next getNextEntry call
						// skips whatever it left unread.
						logo = BitmapFactory.decodeStream(in);
						logoImageView.setImageBitmap(logo);
						
					}else if (filename.equals("thumbnail@2x.png")) {
						// 3 dp of padding on a white background frames the thumbnail.
						int padding = Util.dipToPixels(this, 3);
						thumbnailImageView.setPadding(padding, padding, padding, padding);
						thumbnailImageView.setBackgroundColor(Color.WHITE);
						thumbnailImageView.setImageBitmap(BitmapFactory.decodeStream(in));
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

		} catch (Exception e) {
			// A stream that is not a valid zip ends up here; the caller carries on with whatever
			// was already filled.
			e.printStackTrace();
		}
	}

	/**
	 * Every finish, including the early ones in onCreate, plays the slide-out transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Forwarding to callbackManager delivers the Facebook login result to the callback registered
	 * in sharePassOnFacebook.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Hands the same URI string to DetailInfoActivity under the uriString key this activity reads.
	 * NO_ANIMATION suppresses the system transition because ActivitySwitcher plays its own, and
	 * startActivity waits until that animation ends.
	 */
	private void animatedStartActivity() {
		final Intent intent = new Intent(ViewGenericPassActivity.this,DetailInfoActivity.class);
		intent.putExtra("uriString", uri.toString());
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NO_ANIMATION);

		ActivitySwitcher.animationOut(parentMainRelativeLayout,getWindowManager(),new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						
						startActivity(intent);
					}
				});

	}

	@Override
	protected void onResume() {
		// Global.flipAnimationStatus is a static flag shared across screens. When it is set, the
		// returning flip animation plays once and the flag is cleared, so later resumes do not
		// replay it.
		if (Global.flipAnimationStatus){
			ActivitySwitcher.animationIn(parentMainRelativeLayout,getWindowManager());
			Global.flipAnimationStatus = false;
		}

		super.onResume();
	}

	/**
	 * Downloads the image at urlLink to download.png in the public Downloads folder, then decodes
	 * that file. The result is null when any step throws, and onPostExecute then leaves the
	 * progress bar and the image view as they were.
	 */
	private class DownloadBarCode extends AsyncTask<Void, String, Bitmap> {

		Bitmap myBitmap;
		int count;
		/**
		 * The path is fixed, so each run overwrites the previous download.
		 */
		File file = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						+ "/download.png");
		String path = file.getPath();
		String absolutePath = file.getAbsolutePath();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Bitmap doInBackground(Void... sr) {

			try {
				URL url = new URL(urlLink);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();

				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(file);
				if (input != null) {
					byte data[] = new byte[1024];
					// Cancelling stops the copy early, but the partial file is still decoded.
					while ((count = input.read(data)) != -1 && !isCancelled()) {
						output.write(data, 0, count);
					}

					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

					File imgFile = new File(absolutePath);
					myBitmap = BitmapFactory.decodeStream(
							new FileInputStream(imgFile), null, bmOptions);
				}
			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
			}

			return myBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap file_url) {
			if (file_url != null) {
				mProgressBar.setVisibility(View.GONE);
				qrCodeImageView.setVisibility(View.VISIBLE);
				qrCodeImageView.setImageBitmap(file_url);
			}
		}
	}

	/**
	 * Uses shareBitmap only as a gate; the post itself uses the server image URL and
	 * mPassShortURL. The login result arrives later through onActivityResult, so the callback
	 * registered right after the login call still receives it. On success a link share dialog
	 * opens if the device can show one; otherwise nothing happens.
	 */
	private void sharePassOnFacebook(){
			
				if(shareBitmap != null){
					
					 manager = LoginManager.getInstance();
					 manager.logInWithPublishPermissions(ViewGenericPassActivity.this,permissionNeeds);
					 manager.registerCallback(callbackManager,
					            new FacebookCallback<LoginResult>() {
					                @Override
					                public void onSuccess(LoginResult loginResult) {
					                	
					                	System.out.println("congrats");
					                	Toast.makeText(ViewGenericPassActivity.this,"Please wait..." , Toast.LENGTH_SHORT).show();
					                	
					                	
					                	shareDialog = new ShareDialog(ViewGenericPassActivity.this);
					                	if (ShareDialog.canShow(ShareLinkContent.class)) {
					                		// The image URL is the same getShareImage endpoint the
					                		// task used, with the serial number URL-encoded. If
					                		// the short URL fetch failed, the default
					                		// mPassShortURL becomes the content URL.
					                		ShareLinkContent linkContent = new ShareLinkContent.Builder()
					                		        .setContentTitle("Offerhub")
					                		        .setContentDescription(
					                		                "Offer : " + mPassShortURL)
					                		        .setImageUrl(Uri.parse(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumberPass)))
					                		        .setContentUrl(Uri.parse(mPassShortURL))
					                		        .build();
					                	shareDialog.show(linkContent);
					                	

					                	}
					                }

					                @Override
					                public void onCancel() {
					                	System.out.println("onCancel");
					                	Toast.makeText(ViewGenericPassActivity.this,"cancel" , Toast.LENGTH_LONG).show();
					                }

					                @Override
					                public void onError(FacebookException exception) {
					                	System.out.println("onError");
					                	Toast.makeText(ViewGenericPassActivity.this,"onError" , Toast.LENGTH_LONG).show();
					                }
					        });
				}else{
					Toast.makeText(ViewGenericPassActivity.this,getString(R.string.nothing_to_share) , Toast.LENGTH_LONG).show();
				}
			
	}

	/**
	 * Looks for an ACTION_SEND handler whose activity class name contains twitter, and sends it
	 * the short URL text and the share image as a stream URI. Only the first match is started, and
	 * finding none ends in an install toast.
	 */
	private void sharePassOnTwitter() {

		if (shareBitmap != null) {

			
			boolean twitterInstallFlag = false;
			try {
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("*/*");

				// Every activity that accepts ACTION_SEND with any type is returned, so the name
				// filter below picks the target.
				List<ResolveInfo> resInfo = ViewGenericPassActivity.this
						.getPackageManager().queryIntentActivities(shareIntent,
								0);
				if (!resInfo.isEmpty()) {
					int count = resInfo.size();
					for (int i = 0; i < count; i++) {
						ResolveInfo resolveInfo = resInfo.get(i);
						String activityName = resolveInfo.activityInfo.name;

						// Matching is by substring of the activity class name, so any class with
						// twitter in its name qualifies.
						if (activityName.contains("twitter")) {
							twitterInstallFlag = true;
							ActivityInfo activity = resolveInfo.activityInfo;
							ComponentName name = new ComponentName(
									activity.applicationInfo.packageName,
									activity.name);

							Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

							intent.setComponent(name);
							intent.putExtra(Intent.EXTRA_TEXT, "Offer : "+mPassShortURL);
							intent.putExtra(
									android.content.Intent.EXTRA_STREAM,
									Util.getImageUri(ViewGenericPassActivity.this,
											shareBitmap));

							ViewGenericPassActivity.this.startActivity(intent);

							break;
						}
					}

				}

			} catch (ActivityNotFoundException e) {
				Toast.makeText(ViewGenericPassActivity.this,getString(R.string.install_twitter),Toast.LENGTH_LONG).show();
			}catch (Exception e) {
				Toast.makeText(ViewGenericPassActivity.this,getString(R.string.share_on_twitter_failed),
						Toast.LENGTH_LONG).show();
			}
				// Also reached after a caught exception; if it came before a match, the failure
				// toast and the install toast both show.
				if(!twitterInstallFlag){
					Toast.makeText(ViewGenericPassActivity.this,getString(R.string.install_twitter),Toast.LENGTH_LONG).show();
				}	

		} else {
			Toast.makeText(ViewGenericPassActivity.this,getString(R.string.nothing_to_share),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends an email intent with the short URL text and the share image to the first handler whose
	 * class name matches; a device without one gets the install toast.
	 */
	private void sharePassViaEmail() {

		if (shareBitmap != null) {
			
			boolean appInstallFlag = false;

			try {
		        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        emailIntent.setType("application/octet-stream");
		        // The second setType replaces the first, so the intent goes out as message/rfc822.
		        emailIntent.setType("message/rfc822");
		        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Offer");
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Offer : "+mPassShortURL +"\nShare from Pocket App");
		        emailIntent.putExtra(Intent.EXTRA_STREAM, Util.getImageUri(ViewGenericPassActivity.this, shareBitmap));  
		        List<ResolveInfo> resolveInfos = getApplicationContext().getPackageManager().queryIntentActivities(emailIntent, 0);
		        for (ResolveInfo resolveInfo: resolveInfos) {
		            String activityName = resolveInfo.activityInfo.name;
		            // Only the first matching activity is started, in the order the package
		            // manager returned them.
		            if (activityName.contains("com.android.email.activity.MessageCompose") || activityName.contains("mail")) {
		                ActivityInfo activity = resolveInfo.activityInfo;
		                ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
		                emailIntent.setComponent(componentName);
		                 startActivity(emailIntent);
		                 appInstallFlag = true;
		                 break;
		            }
		         }

			} catch (ActivityNotFoundException e) {
				Toast.makeText(ViewGenericPassActivity.this, getString(R.string.share_vis_mail_failed), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(ViewGenericPassActivity.this, getString(R.string.share_vis_mail_failed), Toast.LENGTH_LONG).show();
			}
			
			if(!appInstallFlag){
				Toast.makeText(ViewGenericPassActivity.this, getString(R.string.install_mail_app), Toast.LENGTH_LONG).show();
			}
			

		} else {
			Toast.makeText(ViewGenericPassActivity.this,getString(R.string.nothing_to_share), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tries the stock messaging compose screen by explicit class name first. If that start throws,
	 * for example when the app is absent, a generic ACTION_SEND with an image type is sent
	 * instead, and only if that also throws does the install toast show.
	 */
	private void sharePassViaMMS() {
		if (shareBitmap != null) {

			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageActivity");
				sendIntent.putExtra("sms_body", "Offer : "+mPassShortURL);
				sendIntent.putExtra(Intent.EXTRA_STREAM,Util.getImageUri(ViewGenericPassActivity.this,shareBitmap));
				sendIntent.setType("image/*");
				startActivity(sendIntent);

			} catch (Exception e) {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra("address", "");
					intent.putExtra("android.intent.extra.TEXT","Offer : "+mPassShortURL);
					intent.putExtra(android.content.Intent.EXTRA_STREAM,Util.getImageUri(ViewGenericPassActivity.this,shareBitmap));
					intent.setType("image/*");
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(ViewGenericPassActivity.this,getString(R.string.install_sms_app), Toast.LENGTH_LONG)
							.show();
				}

			}

		} else {
			Toast.makeText(ViewGenericPassActivity.this,getString(R.string.nothing_to_share), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fetches the share image and the pass short URL for one serial number on a background thread,
	 * then runs the share method named by mShareOn. The two requests are independent: a failed
	 * image leaves shareBitmap null and ends in the nothing-to-share toast, while a failed short
	 * URL leaves the default text.
	 */
	private class GetShareBitmapWithShortURLAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        private String mSerialNumber = "0";
        private String mShareOn;

        public GetShareBitmapWithShortURLAsyncTask(String serialNumber,String shareOn) {
            mSerialNumber = serialNumber;
            mShareOn = shareOn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ViewGenericPassActivity.this);
            pDialog.setMessage("Please wait..");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user waits until both requests finish.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Uri.encode escapes the serial number for the query; for example, A B/1 becomes
            // A%20B%2F1.
            try {
                // share image for the pass
                HttpGet httpGet = new HttpGet(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumber));
                HttpClient httpClient = Util.getHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);

                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream inputStream = httpEntity.getContent();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    // shareBitmap is written here on the worker thread and read in onPostExecute
                    // on the main thread after doInBackground returns. A body that does not decode
                    // as an image leaves it null.
                    shareBitmap = BitmapFactory.decodeStream(bufferedInputStream);
                    // consume reads out the rest of the body so the connection's content is
                    // released.
                    EntityUtils.consume(httpEntity);
                }

            } catch (Exception e) {
            }
            
            HttpResponse response;

            try {
                // pass template holding the short url
                HttpGet httpGet = new HttpGet(Global.remoteAPIUrl + "/getPassTemplatebySN/" + Uri.encode(mSerialNumber));

                HttpClient httpClient = Util.getHttpClient();
                response = httpClient.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = response.getEntity();
                    String value = EntityUtils.toString(httpEntity, "UTF-8");

                    if (value != null && !value.equals("")) {
                        // The body is a JSON array of templates. Only the first element's ShortUrl
                        // is used, and an empty array throws into the catch below.
                        JSONArray jsonArrayForTemplates = new JSONArray(value);
                        JSONObject templateJSONObject = (JSONObject) jsonArrayForTemplates
                                .get(0);
                        mPassShortURL = templateJSONObject.getString("ShortUrl");
                    }
                }

            } catch (Exception e) {
                Log.v("Pocket", String.valueOf(e.getMessage()));
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void file_url) {
            try {
                // A failure while closing the dialog is ignored so the share below still runs.
                pDialog.cancel();
            } catch (Exception e) {
            }
            
            // Sharing runs only when the image arrived; an unknown mShareOn tag does nothing and
            // shows no toast.
            if (mShareOn != null && shareBitmap != null) {
            	if(mShareOn.equalsIgnoreCase("facebook")){
            		sharePassOnFacebook();
            	}else if(mShareOn.equalsIgnoreCase("twitter")){
            		sharePassOnTwitter();
            	}else if(mShareOn.equalsIgnoreCase("email")){
            		sharePassViaEmail();
            	}else if(mShareOn.equalsIgnoreCase("mms")){
            		sharePassViaMMS();
            	}
            }else {
    			Toast.makeText(ViewGenericPassActivity.this,getString(R.string.nothing_to_share), Toast.LENGTH_LONG).show();
    		}
            
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycles the cached share image once the screen is destroyed; errors from recycle are
		// ignored.
		if (shareBitmap != null) {
			try {
				shareBitmap.recycle();
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Toggles the side menu from the slide button. menuOut tracks only this listener's own toggles
	 * and starts closed, because onCreate asks initViews to start at the pass.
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

			// The menu is child 0 at the left, so x 0 shows it and x equal to its width scrolls it
			// off; for a 420 px menu the closed position is 420.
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
			menuOut = !menuOut;
		}
	}

	/**
	 * Sizes the scroll view's children. The menu gets the full width minus the slide button's
	 * width, so the button stays on screen beside the open menu.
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
			btnWidth = btnSlide.getMeasuredWidth();
			System.out.println("btnWidth=" + btnWidth);
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			// For example, w 480 and btnWidth 60 give a menu 420 wide. If this runs before
			// onGlobalLayout has stored the width, btnWidth is still 0 and the menu takes the full
			// 480.
			if (idx == menuIdx) {
				dims[0] = w - btnWidth;
			}
		}
	}
}
