/*
 * Shows a coupon pass read from a zip archive and offers map and sharing actions for it. onCreate
 * builds a two-pane horizontal scroller holding a slide menu and the coupon view. It takes the
 * pass URI from an extra or from the launching intent and streams it through handleZipInput, which
 * fills the views from pass.json and the logo and strip images. Parsing also sets the coordinates,
 * serial number, share label and share value that the menu handlers read later. A share tap with
 * no cached bitmap first runs a background task that downloads the bitmap and a short URL, then
 * calls the matching Facebook, Twitter, email or MMS sharer.
 */
package com.bridetro.passwallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import com.facebook.FacebookSdk;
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

/**
 * The NewApi lint suppression covers the whole class; the zoomBy call is the one place with its
 * own runtime SDK check.
 */
@SuppressLint("NewApi") public class ViewCouponActivity extends Activity {
	private View app;
	private ImageView logoImageView;
	private ImageView qrCodeImageView;
	private WebView qrCodeImageWebView;
	private ImageView stripImageView;
	private RelativeLayout mainRelativeLayout;
	private LinearLayout parentMainRelativeLayout;
	private LinearLayout secondContainerLayout;
	private TextView auxiliaryFieldsLabel, auxiliaryFieldsLabel2, secondaryFieldLabel;
	private TextView auxiliaryFieldsValue, auxiliaryFieldsValue2, secondaryFieldValue;
	private TextView logoTextView;
	private TextView headerTextView;
	/**
	 * A value of exactly 0.0 means the pass has no location: the map menu option is left out, and
	 * the map branch refuses to open.
	 */
	private double latitude = 0.0d;
	private double longitude = 0.0d;
	/**
	 * Holds the raw pass.json string. It stays null when the key is absent; parsing null then
	 * throws, and the offer counts as not expired.
	 */
	private String expirationDate;
	/**
	 * Only steers the expired or live barcode choice in handleZipInput, which clears it again
	 * right after that block.
	 */
	private boolean isOfferExpired;
	/**
	 * Filled from the primary field, then from the auxiliary and secondary fields only while it is
	 * still empty. The same holds for shareValue.
	 */
	private String shareLabel = "";
	private String shareValue = "";
	private String logoText = "";
	private String headerText = "";
	/**
	 * The click handler picks an action by the row's text, not by its position, so changing the
	 * order of this list does not change dispatch.
	 */
	private Vector<RowDataListItemForMenuItem> menuListItems = new Vector<RowDataListItemForMenuItem>();
	private LinearLayout bottomLayout;
	private TextView barCodeValueTextView;
	private ProgressBar mProgressBar;
	/**
	 * This placeholder appears in share texts until the background task replaces it with the
	 * server's ShortUrl. It stays in place if that request fails.
	 */
	private String mPassShortURL = "Not Available";
	private Target target;
	/**
	 * Null until the background task decodes the server image. Every share tap while it is null
	 * starts a new download. onDestroy recycles it.
	 */
	private Bitmap shareBitmap;
	private ShareDialog shareDialog; //for facebook
	/**
	 * The pass location used for parsing. animatedStartActivity passes it as a string to the
	 * detail activity.
	 */
	private Uri uri;
	private CallbackManager callbackManager; //for facebook
	/**
	 * Requested by logInWithPublishPermissions before the Facebook share dialog is built.
	 */
	private List<String> permissionNeeds = Collections.singletonList(
			"publish_actions");
	/**
	 * Holds the coordinates of every location after the first, as strings, in step with
	 * longitudeList. The first location is kept in latitude and longitude.
	 */
	private ArrayList<String> latitudeList = new ArrayList<String>();
	private ArrayList<String> longitudeList = new ArrayList<String>();

	/**
	 * Stays empty when pass.json has no serialNumber. The share requests then carry an empty
	 * serial query value.
	 */
	private String mSerialNumberPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//facebook related
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Clears any Facebook session each time the screen is created.
		LoginManager.getInstance().logOut();
		//initialize facebook callback manager
		callbackManager = CallbackManager.Factory.create();
		//facebook related ends
		LayoutInflater inflater = LayoutInflater.from(this);

		// The custom scroller is the root view. The menu and coupon panes are inflated without a
		// parent and handed to it through initViews.
		final MyHorizontalScrollView scrollView =
				(MyHorizontalScrollView)inflater.inflate(R.layout.activity_main, null);
		setContentView(scrollView);
		View menu = inflater.inflate(R.layout.horz_scroll_menu, null);
		app = inflater.inflate(R.layout.activity_coupon_passfile, null);
		//code to handle the side slider menu
		ViewGroup tabBar = (ViewGroup)app.findViewById(R.id.tabBar);
		ImageView btnSlide = (ImageView)tabBar.findViewById(R.id.BtnSlide);
		btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView, menu));

		// Index 0 must be the menu. SizeCallbackForMenu narrows index 0, and
		// ClickListenerForScrolling reveals the menu by scrolling to x = 0.
		final View[] children = new View[] { menu, app };
		// Scroll to app (view[1]) when layout finished.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(btnSlide));
		// Must run before handleZipInput, which writes straight into the views looked up here.
		setupUI();


		// code WHICH CHECKS WHETHER AN INTENT WITH STRING URI EXTRA EXISTS OR IF NOT ASSUME THAT THE ACTIVITY HAS STARTED FROM ACTIONVIEW INTENT
		String uriString = "";
		// With no extras, getExtras returns null and the call throws. The catch then leaves
		// uriString empty, so the intent's data URI is used instead.
		try {
			Bundle data = getIntent().getExtras();
			uriString =  data.getString("uriString");
		} catch(Exception e){
		}


		String path = "";
		File mfile = null;
		String scheme = null;
		// A null or empty extra both fall through to the launching intent's data, as with an
		// ACTION_VIEW start.
		if(uriString!=null && !uriString.equals("")){
			uri = Uri.parse(uriString);
			scheme = uri.getScheme(); 
		}else{
			uri = getIntent().getData();
			scheme = uri.getScheme(); 
		}
		//For providing read permission to the other packages
		this.grantUriPermission("com.bridetro.passwallet",uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		//end of permission
		path = uri.getPath();

		// The File is built from the URI path even for content URIs. It feeds the validity check,
		// and for other schemes it is also the file that gets opened.
		mfile = new File(path);

		if( Util.isValid(mfile) ){

			// content URIs are read through the resolver. Any other scheme is read from the URI's
			// own path, e.g. /a/b/x.pkpass opens /a/b/x.pkpass. A pass that cannot be opened closes
			// the screen with the same toast as an invalid file.
			if("content".equals(scheme)){
				InputStream attachment;
				try {
					attachment = getContentResolver().openInputStream(uri);
					handleZipInput(attachment);
					attachment.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
					finish();
				}
				
			} else {
				
				InputStream inputStream;
				try {
					inputStream = new FileInputStream(mfile.getPath());
					handleZipInput(inputStream);
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
					finish();
				}
			}
			//add items to horizontal menu
			//check if location not available then do not add this option to map view
			if(latitude!=0.0d){
				menuListItems.add(new RowDataListItemForMenuItem(R.drawable.map, getString(R.string.open_map_slider_menu_option)));
			}
			menuListItems.add(new RowDataListItemForMenuItem(R.drawable.facebook, getString(R.string.open_fbsharing_slider_menu_option)));
			menuListItems.add(new RowDataListItemForMenuItem(R.drawable.twitter, getString(R.string.open_twittersharing_slider_menu_option)));
			menuListItems.add(new RowDataListItemForMenuItem(R.drawable.email, getString(R.string.open_mailsharing_slider_menu_option)));
			menuListItems.add(new RowDataListItemForMenuItem(R.drawable.text, getString(R.string.open_mmssharing_slider_menu_option)));
			CustomAdapterForMenuItems customAdapterForMenuItems = new CustomAdapterForMenuItems(this, R.layout.list_layout_menuitems,menuListItems);
			ListView listViewForMenuItems= (ListView)menu.findViewById(R.id.list);
			listViewForMenuItems.setAdapter(customAdapterForMenuItems);
			// Branches are tested in the order map, Facebook, Twitter, mail, MMS, and the first
			// label contained in the row text wins.
			listViewForMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					TextView optionTextView =  ((TextView) view.findViewById(R.id.itemName));
					String optionString = optionTextView.getText().toString();
					//For navigating to different view
					if(optionString.contains(getString(R.string.open_map_slider_menu_option))){
						//checking if device is connected to network
						ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						// Each action repeats this connectivity check and shows the same toast
						// when no network is active.
						if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected() ) {
							//check if application has google play installed
							int val = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ViewCouponActivity.this);
							// The map screen opens only when Play services reports SUCCESS. Any
							// other result code gives the install toast.
							if( val == ConnectionResult.SUCCESS){


								if(latitude!=0.0d){
									Intent i = new Intent(ViewCouponActivity.this, GoogleMapActivity.class);
									i.putExtra("LATITUTE", latitude);
									i.putExtra("LONGITUDE", longitude);
									// The extra lists are added only when the pass has more than
									// one location. The map activity always gets the first point
									// as two doubles.
									if(latitudeList.size()>0){
										i.putStringArrayListExtra("latitudeList", latitudeList);
										i.putStringArrayListExtra("longitudeList", longitudeList);
									}

									startActivity(i);
								}else{
									//inform user that location not available
									Toast.makeText(ViewCouponActivity.this, getString(R.string.no_location_attribute), Toast.LENGTH_LONG).show();
								}

							} else {
								//inform user that google play needs to be installed
								Toast.makeText(ViewCouponActivity.this, getString(R.string.install_googleplay), Toast.LENGTH_LONG).show();
							}
						}else{
							//inform user that net connection not available
							Toast.makeText(ViewCouponActivity.this, getString(R.string.check_net_connection), Toast.LENGTH_LONG).show();
						}
					}else if(optionString.contains(getString(R.string.open_fbsharing_slider_menu_option))){
						//checking if device is connected to network
						ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected() ) {
							// The tag string must match the equalsIgnoreCase check in
							// onPostExecute. That check calls this same sharer once the bitmap has
							// arrived.
							if(shareBitmap==null){
								new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "facebook").execute();
							}else{
								sharePassOnFacebook();
							}

						}else{
							//inform user that net connection not available
							Toast.makeText(ViewCouponActivity.this, getString(R.string.check_net_connection), Toast.LENGTH_LONG).show();
						}
					}else if(optionString.contains(getString(R.string.open_twittersharing_slider_menu_option))){
						//checking if device is connected to network
						ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected() ) {
							if(shareBitmap==null){
								new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "twitter").execute();
							}else{
								sharePassOnTwitter();
							}


						}else{
							//inform user that net connection not available
							Toast.makeText(ViewCouponActivity.this, getString(R.string.check_net_connection), Toast.LENGTH_LONG).show();
						}
					}else if(optionString.contains(getString(R.string.open_mailsharing_slider_menu_option))){
						//checking if device is connected to network
						ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected() ) {
							if(shareBitmap==null){
								new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "email").execute();
							}else{
								sharePassViaEmail();
							}

						}else{
							//inform user that net connection not available
							Toast.makeText(ViewCouponActivity.this, getString(R.string.check_net_connection), Toast.LENGTH_LONG).show();
						}

					}else if(optionString.contains(getString(R.string.open_mmssharing_slider_menu_option))){
						//checking if device is connected to network
						ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected() ) {
							if(shareBitmap==null){
								new GetShareBitmapWithShortURLAsyncTask(mSerialNumberPass, "mms").execute();
							}else{
								sharePassViaMMS();
							}

						}else{
							//inform user that net connection not available
							Toast.makeText(ViewCouponActivity.this, getString(R.string.check_net_connection), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}else{
			//inform user that file is corrupt
			Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Some views are found through app, and others through the activity's own findViewById, which
	 * searches the content already set on the window. Also wires the flip button to
	 * animatedStartActivity.
	 */
	private void setupUI(){
		logoImageView = (ImageView)app.findViewById(R.id.logo);
		stripImageView = (ImageView)app.findViewById(R.id.strip);
		mainRelativeLayout = (RelativeLayout)app.findViewById(R.id.mainLayout);
		parentMainRelativeLayout =(LinearLayout)app.findViewById(R.id.parentMainLayout);
		secondContainerLayout = (LinearLayout)findViewById(R.id.secondContainerLayout);
		auxiliaryFieldsLabel = (TextView)app.findViewById(R.id.auxiliaryFieldsLabel);
		auxiliaryFieldsValue = (TextView)app.findViewById(R.id.auxiliaryFieldsValue);
		secondaryFieldLabel = (TextView)findViewById(R.id.secondaryFieldsLabel);
		secondaryFieldValue = (TextView)findViewById(R.id.secondaryFieldsValue);
		auxiliaryFieldsLabel2 = (TextView)findViewById(R.id.auxiliaryFieldsLabel2);
		auxiliaryFieldsValue2 = (TextView)findViewById(R.id.auxiliaryFieldsValue2);
		logoTextView = (TextView)findViewById(R.id.logoTextView);
		headerTextView = (TextView)findViewById(R.id.headerTextView);
		mProgressBar = (ProgressBar)findViewById(R.id.couponProgressBar);
		barCodeValueTextView = (TextView)app.findViewById(R.id.barCodevaluetextView);
		qrCodeImageView = (ImageView)app.findViewById(R.id.qrCode);
		qrCodeImageWebView = (WebView)app.findViewById(R.id.qrCodeWebView);
		bottomLayout = (LinearLayout)app.findViewById(R.id.bottomLayout);
		ImageView detailInfoImageView = (ImageView)app.findViewById(R.id.flipImageView);
		detailInfoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animatedStartActivity();
			}
		});		
	}

	//helper method to populate the activity from zip data stream
	private void handleZipInput(InputStream inputStream){
		try {
			final ZipInputStream zis = new ZipInputStream(inputStream);

			ZipEntry ze;

			// getNextEntry moves the stream to the start of that entry's data, so the reads below
			// see only this entry.
			while ((ze = zis.getNextEntry()) != null) {

				String fName = ze.getName();

				if (fName.equals("pass.json")) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					byte buffer[] = new byte[1024];
					int read;
					// read returns -1 at the end of the current entry, not of the archive, so this
					// loop collects exactly pass.json's bytes.
					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}
					JSONObject pass = new JSONObject(s.toString("UTF-8"));
					int[] rgb = null;
					int[] labelRGB = null;
					int[] foreGroundRGB = null;
					// Each optional key has its own try. A missing key leaves its default (null
					// colour array, empty serial) and parsing goes on.
					try {
						expirationDate = pass.getString("expirationDate");
					}catch(Exception e){}
					try{
						// The parsed array is read as indices 0, 1 and 2, which are passed to
						// Color.rgb as red, green and blue.
						rgb = 	Util.parse(pass.getString("backgroundColor"));
					}catch(Exception e){}
					try{
						mSerialNumberPass =  pass.getString("serialNumber");
					}catch(Exception e){}
					try{
						labelRGB = 	Util.parse(pass.getString("labelColor"));
					}catch(Exception e){}
					try{
						foreGroundRGB = 	Util.parse(pass.getString("foregroundColor"));
					}catch(Exception e){}
					// If logoText is absent, getString throws before the colour is set, so the
					// logo text keeps its layout colour.
					try{
						logoText = 	pass.getString("logoText");
						if(foreGroundRGB!=null){
							logoTextView.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));
						}else{
							logoTextView.setTextColor(Color.WHITE);
						}

					}catch(Exception e){}
					// setText comes first, so the logo text still shows when a missing
					// backgroundColor makes rgb null and the colour calls throw.
					try{
						logoTextView.setText(logoText);
						mainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
						parentMainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));

					}catch(Exception e){}

					//to check whether offer has expired or not
					try{
						//compare the expiration date with the current time
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
						long expiredTime = formatter.parse(expirationDate).getTime();
						long currentTime = System.currentTimeMillis();
						// The offer is expired only when its expiration instant lies strictly
						// before now.
						if(expiredTime-currentTime < 0){
							isOfferExpired = true;
						}
					}catch(Exception e){}
					//to check whether offer has expired or not ends

					//to query the barcode field from pass.json
					try{
						// message, which the code encodes, and format are both required. Without
						// either, the catch below hides the whole bottom area. altText, the text
						// shown under the code, may be missing.
						JSONObject barcodeJSONObject = pass.getJSONObject("barcode");
						String barcodeText = barcodeJSONObject.optString("altText");
						String message = barcodeJSONObject.getString("message");
						String format = barcodeJSONObject.getString("format");
						// The defaults mean a format matching none of the three checks is drawn
						// with the PDF tags and treated as a barcode. The checks run aztec, then
						// pdf, then qr, and the first match wins.
						boolean isBarcode = true;
						String formatTag = Global.pdfFormatTag;
						String postFix = Global.postFixForPdfFormatTag;
						// The area is shown before any step that can throw. The catch below hides
						// it again.
						bottomLayout.setVisibility(View.VISIBLE);
						if(format.toLowerCase().contains(Global.aztecCode)){
							formatTag = Global.aztecCodeFormatTag;
							postFix = Global.postFixForAztecCodeFormatTag;
						}else if(format.toLowerCase().contains(Global.pdfCode)){
							formatTag = Global.pdfFormatTag;
							postFix = Global.postFixForPdfFormatTag;
						}else if(format.toLowerCase().contains(Global.qrCode)){
							formatTag = Global.qrCodeFormatTag;
							postFix = Global.postFixForQrCodeFormatTag;
							isBarcode = false;
						}
						//check whether offer has expired or not
						if(isOfferExpired){
							//offer has expired show expired picture for qrcode or barcode as per whether barcode field or not
							qrCodeImageWebView.setVisibility(View.GONE);
							barCodeValueTextView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.GONE);
							qrCodeImageView.setVisibility(View.VISIBLE);
							if(isBarcode){
								qrCodeImageView.setImageDrawable(getResources().getDrawable(R.drawable.expired_barcode));
							}else{
								qrCodeImageView.setImageDrawable(getResources().getDrawable(R.drawable.expired_qrcode));

							}
						}else{
							//offer not expired show the barcode or qrcode
							qrCodeImageWebView.setVisibility(View.VISIBLE);
							// The WebView loads the code image from a remote URL built from the
							// base, the format tag, the encoded message and the suffix.
							String URL = Util.getBarcodeBitmapUrl(Global.remoteBitmapUrl, formatTag,
									Uri.encode(message), postFix);
							// The message is URL-encoded, e.g. "12 34" is requested as "12%2034",
							// so no space of it is dropped here.
							URL = URL.replaceAll(" ", ""); //for removing the spaces

							barCodeValueTextView.setText(barcodeText);
							qrCodeImageWebView.loadUrl(URL);
							// WebView.zoomBy exists only from API 21 (LOLLIPOP), hence the version
							// check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								qrCodeImageWebView.zoomBy(0.1f);
							}
							// Overview mode with a wide viewport zooms the page out to fit its
							// content width into the view.
							qrCodeImageWebView.getSettings().setLoadWithOverviewMode(true);
							qrCodeImageWebView.getSettings().setUseWideViewPort(true);
							qrCodeImageWebView.getSettings().setBuiltInZoomControls(false);
							// The spinner is hidden right after loadUrl is called, not when the
							// page finishes loading.
							mProgressBar.setVisibility(View.GONE);
						}	

					}catch(Exception e){
						// no barcode field then hide the bottomview
						bottomLayout.setVisibility(View.INVISIBLE);
						e.printStackTrace();
					}
					//to query barcode field ends
					isOfferExpired = false;
					//to query the coupon field from pass.json to retreive the header secondary and
					//auxiliary fields
					try{
						// If coupon is missing, every field block below is skipped, and those
						// views keep their layout defaults.
						JSONObject couponJSONObject = pass.getJSONObject("coupon");
						try{
							JSONArray headerFieldsJSONArray = couponJSONObject.getJSONArray("headerFields");
							// Only the first entry of each field array is shown. Any further
							// entries are ignored.
							if(headerFieldsJSONArray.length()>0){
								JSONObject jsonObject = (JSONObject) headerFieldsJSONArray.get(0);
								// If value is absent, headerText keeps its previous value, which
								// is empty on first use, and that is what gets displayed.
								try{
									headerText = jsonObject.getString("value");
								}catch(Exception e){}
								headerTextView.setText(headerText);
								if(foreGroundRGB!=null){
									headerTextView.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));	
								}else{
									headerTextView.setTextColor(Color.WHITE);	
								}

							}

						}catch(Exception e){}

						//for primary field
						try{
							// The coupon's primary field is shown in the first auxiliary label and
							// value pair of the layout.
							JSONArray primaryFieldsJSONArray = couponJSONObject.getJSONArray("primaryFields");
							if(primaryFieldsJSONArray.length()>0){
								JSONObject jsonObject = (JSONObject) primaryFieldsJSONArray.get(0);
								try{	
									String label1ToBeShared = jsonObject.getString("label");
									auxiliaryFieldsLabel.setText(label1ToBeShared);	
									if(labelRGB!=null){

										auxiliaryFieldsLabel.setTextColor(Color.rgb(labelRGB[0], labelRGB[1], labelRGB[2]));
									}else{
										auxiliaryFieldsLabel.setTextColor(Color.BLACK);
									}

									// The views are made visible only for non-empty text. Empty
									// text leaves their layout visibility unchanged.
									if(!label1ToBeShared.equals("")){
										auxiliaryFieldsLabel.setVisibility(View.VISIBLE);
									}
									// The primary field always overwrites the share text, even
									// with an empty string. The later blocks fill it only when it
									// is still empty, e.g. primary label "" and auxiliary label
									// "Code" give shareLabel "Code".
									shareLabel = label1ToBeShared;

								}catch(Exception e){}
								try{
									String value1ToBeShared = jsonObject.getString("value");
									auxiliaryFieldsValue.setText(value1ToBeShared);	
									if(foreGroundRGB!=null){
										auxiliaryFieldsValue.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));
									}else{
										auxiliaryFieldsValue.setTextColor(Color.WHITE);
									}
									if(!value1ToBeShared.equals("")){
										auxiliaryFieldsValue.setVisibility(View.VISIBLE);
									}
									shareValue = value1ToBeShared;

								}catch(Exception e){}

							}
							//change layout params
							// getDimension already returns pixels, e.g. 24 dp at density 2.0 gives
							// 48, which setPadding takes as they are.
							int topPadding = (int) getResources().getDimension(R.dimen.margin_bte_twoviews);
							secondContainerLayout.setPadding(0, topPadding, 0, 0);

						}catch(Exception e){
							// With no primaryFields array, the first pair is hidden and the second
							// container loses its top gap.
							auxiliaryFieldsLabel.setVisibility(View.GONE);
							auxiliaryFieldsValue.setVisibility(View.GONE);
							secondContainerLayout.setPadding(0, 0, 0, 0);
						}

						//for auxiliary fields
						try{
							// Fills the second label and value pair from the first auxiliary
							// field.
							JSONArray auxiliaryFieldsJSONArray = couponJSONObject.getJSONArray("auxiliaryFields");
							if(auxiliaryFieldsJSONArray.length()>0){
								JSONObject jsonObject = (JSONObject) auxiliaryFieldsJSONArray.get(0);
								try{	
									String label2ToBeShared = jsonObject.getString("label");

									auxiliaryFieldsLabel2.setText(label2ToBeShared);
									if(labelRGB!=null){

										auxiliaryFieldsLabel2.setTextColor(Color.rgb(labelRGB[0], labelRGB[1], labelRGB[2]));
									}else{
										auxiliaryFieldsLabel2.setTextColor(Color.BLACK);
									}
									if(!label2ToBeShared.equals("")){
										auxiliaryFieldsLabel2.setVisibility(View.VISIBLE);
									}
									if(shareLabel.equals("")){
										shareLabel = label2ToBeShared; 
									}	
								}catch(Exception e){}
								try{
									String value2ToBeShared = jsonObject.getString("value");
									auxiliaryFieldsValue2.setText(value2ToBeShared);	
									if(foreGroundRGB!=null){
										auxiliaryFieldsValue2.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));
									}else{
										auxiliaryFieldsValue2.setTextColor(Color.WHITE);
									}
									if(!value2ToBeShared.equals("")){
										auxiliaryFieldsValue2.setVisibility(View.VISIBLE);
									}
									if(shareValue.equals("")){
										shareValue = value2ToBeShared; 
									}	

								}catch(Exception e){}

							}

						}catch(Exception e){}
						//for secondary fields
						try{
							// Fills the secondary pair. If the array is missing, the catch below
							// hides both views.
							JSONArray secondaryFieldsJSONArray = couponJSONObject.getJSONArray("secondaryFields");
							if(secondaryFieldsJSONArray.length()>0){
								JSONObject jsonObject = (JSONObject) secondaryFieldsJSONArray.get(0);
								try{	
									String label2ToBeShared = jsonObject.getString("label");

									secondaryFieldLabel.setText(label2ToBeShared);
									if(labelRGB!=null){

										secondaryFieldLabel.setTextColor(Color.rgb(labelRGB[0], labelRGB[1], labelRGB[2]));
									}else{
										secondaryFieldLabel.setTextColor(Color.BLACK);
									}
									if(!label2ToBeShared.equals("")){
										secondaryFieldLabel.setVisibility(View.VISIBLE);
									}
									if(shareLabel.equals("")){
										shareLabel = label2ToBeShared; 
									}	
								}catch(Exception e){}
								try{
									String value2ToBeShared = jsonObject.getString("value");
									secondaryFieldValue.setText(value2ToBeShared);	
									if(foreGroundRGB!=null){
										secondaryFieldValue.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));
									}else{
										secondaryFieldValue.setTextColor(Color.WHITE);
									}
									if(!value2ToBeShared.equals("")){
										secondaryFieldValue.setVisibility(View.VISIBLE);
									}
									if(shareValue.equals("")){
										shareValue = value2ToBeShared; 
									}	

								}catch(Exception e){
									
									Log.v("sf", String.valueOf(e.getMessage()));
								}

							}

						}catch(Exception e){
						
							secondaryFieldLabel.setVisibility(View.GONE);
							secondaryFieldValue.setVisibility(View.GONE);
						}

					}catch(Exception e){}
					//to query coupons field ends

					//to get the location field values
					try{
						// Only the first location is parsed as doubles. If that fails, latitude
						// stays 0.0 and the map option is left out.
						JSONArray locationFieldsJSONArray = pass.getJSONArray("locations");
						if(locationFieldsJSONArray.length()>0){
							JSONObject jsonObject = (JSONObject) locationFieldsJSONArray.get(0);
							latitude = jsonObject.getDouble("latitude");
							longitude = jsonObject.getDouble("longitude");

							//code to retreive rest of latitude and longitude
							for(int i=1;i<locationFieldsJSONArray.length();i++){
								JSONObject otherLocationJSONObject = (JSONObject) locationFieldsJSONArray.get(i);
								// org.json's getString converts a numeric value to its text, e.g.
								// 12.5 becomes "12.5".
								latitudeList.add(otherLocationJSONObject.getString("latitude"));
								longitudeList.add(otherLocationJSONObject.getString("longitude"));
							}
						}

					}catch(Exception e){}
					//to get the location field values ends
				}
				// These checks sit outside the pass.json branch and run for every entry. Only the
				// @2x variants of the images are used.
				if (fName.equals("logo@2x.png")) {
					Bitmap logoBitmap	= BitmapFactory.decodeStream(zis);
					logoImageView.setImageBitmap(logoBitmap);
				} 	else if (fName.equals("strip@2x.png")) {
					Bitmap stripBitmap = BitmapFactory.decodeStream(zis);
					//change the height and width of the strip image
					stripImageView.getLayoutParams().height = (Util.screenWidth(this)*stripBitmap.getHeight())/stripBitmap.getWidth();
					stripImageView.setImageBitmap(stripBitmap);
				} 	

			}
			// we are done with the ZIP

		}catch(Exception e){
			
			e.printStackTrace();
		}

	}

	/**
	 * Every exit, including the error exits in onCreate, plays the left slide transition.
	 */
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Forwards results to the Facebook callback manager, so the login started in
	 * sharePassOnFacebook reaches the callback registered there.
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
	 * Returns false at the first element missing from superset. An empty subset yields true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts DetailInfoActivity only after the out-animation ends, passing the pass URI so that
	 * screen can read the same file. NO_ANIMATION leaves the custom flip as the only visible
	 * transition.
	 */
	private void animatedStartActivity(){
		final Intent intent = new Intent(this, DetailInfoActivity.class);
		intent.putExtra("uriString", uri.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(parentMainRelativeLayout, getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				startActivity(intent);
			}
		});
	}

	/**
	 * Plays the flip-back animation once when the global flag is set, then clears the flag so
	 * later resumes do not replay it.
	 */
	@Override
	protected void onResume() {
		if(Global.flipAnimationStatus){
			ActivitySwitcher.animationIn(parentMainRelativeLayout, getWindowManager());
			Global.flipAnimationStatus = false;
		}
		super.onResume();
	}


	/**
	 * Starts the publish-permission login, then registers the callback. The login result comes
	 * back later through onActivityResult, after this registration is in place. Each call
	 * registers a callback again on the shared manager.
	 */
	private void sharePassOnFacebook(){

		LoginManager manager = LoginManager.getInstance();


		manager.logInWithPublishPermissions(this, permissionNeeds);

		// login manager callback
		manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println("congrats");
				Toast.makeText(ViewCouponActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();

				//begin sharing

				shareDialog = new ShareDialog(ViewCouponActivity.this);

				// If the share dialog cannot show link content, a successful login ends after the
				// wait toast.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle("Offer Hub")
					.setContentDescription("Offer : " + mPassShortURL)
					.setImageUrl(Uri.parse(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumberPass)))
					.setContentUrl(Uri.parse(mPassShortURL))
					.build();
					shareDialog.show(linkContent);
				}
			}

			@Override
			public void onCancel() {
				System.out.println("onCancel");
				Toast.makeText(ViewCouponActivity.this,"cancel", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(FacebookException exception) {
				System.out.println("onError");
				Toast.makeText(ViewCouponActivity.this,"onError", Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * onPreExecute shows a modal spinner on the UI thread. doInBackground fetches the share image
	 * and the short URL as two independent requests. onPostExecute dismisses the spinner and calls
	 * the sharer named by mShareOn.
	 */
	private class GetShareBitmapWithShortURLAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private String mSerialNumber = "0";
		private String mShareOn;

		public GetShareBitmapWithShortURLAsyncTask(String serialNumber, String shareOn){
			mSerialNumber = serialNumber;
			mShareOn = shareOn;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ViewCouponActivity.this);
			pDialog.setMessage("Please wait..");
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A non-200 status, or bytes that do not decode, leaves shareBitmap null.
				HttpGet getRequest = new HttpGet(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumber));
				HttpClient client = Util.getHttpClient();
				HttpResponse response = client.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity getResponseEntity = response.getEntity();
					InputStream inputStream = getResponseEntity.getContent();
					BufferedInputStream bis = new BufferedInputStream(inputStream);
					shareBitmap = BitmapFactory.decodeStream(bis);
					// Consuming the entity releases the response content after decoding.
					EntityUtils.consume(getResponseEntity);
				}
			} catch (Exception e){}


			// Runs even when the image request failed. Any failure keeps the placeholder short URL
			// and is only logged.
			try {
				//fetch the short URL of the pass
				HttpGet getRequest = new HttpGet(Global.remoteAPIUrl + "/getPassTemplatebySN/" + Uri.encode(mSerialNumber));
				HttpClient client = Util.getHttpClient();
				HttpResponse response = client.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity getResponseEntity = response.getEntity();
					String jsonString = EntityUtils.toString(getResponseEntity, "UTF-8");
					if(jsonString!=null && !jsonString.equals("")){
						JSONArray jsonArray = new JSONArray(jsonString);
						// The response is taken as a JSON array, and only the first object's
						// ShortUrl is used. An empty array throws into the catch.
						JSONObject jsonObject = (JSONObject)jsonArray.get(0);
						mPassShortURL = jsonObject.getString("ShortUrl");

					}
				}
			} catch(Exception ex){
				Log.v("Pocket", String.valueOf(ex.getMessage()));
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Void file_url) {
			try{
				pDialog.cancel();
			}catch(Exception e){}
			//the code which takes user to share activity
			if(mShareOn!=null && shareBitmap != null){

				if(mShareOn.equalsIgnoreCase("facebook")){
					sharePassOnFacebook();
				}else if(mShareOn.equalsIgnoreCase("twitter")){
					sharePassOnTwitter();
				}else if(mShareOn.equalsIgnoreCase("email")){
					sharePassViaEmail();
				}else if(mShareOn.equalsIgnoreCase("mms")){
					sharePassViaMMS();
				}

			}else{
				Toast.makeText(ViewCouponActivity.this, getString(R.string.nothing_to_share), Toast.LENGTH_LONG)
				.show();
			}

		}

	}

	/**
	 * Queries ACTION_SEND handlers for any type and picks the first whose activity class name
	 * contains "twitter". It then sends a fresh explicit intent carrying the short URL text and an
	 * image URI from Util.getImageUri.
	 */
	private void sharePassOnTwitter(){
		//begin sharing
		if(shareBitmap!=null){
			boolean isTwitterInstalled = false;

			try{
				//checking twitter app has been installed or not
				//code for share intent
				Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
				twitterIntent.setType("*/*");
				final PackageManager pm = getPackageManager();
				final List<ResolveInfo> matches = pm.queryIntentActivities(
						twitterIntent, 0);
				for (final ResolveInfo info : matches) {

					if (info.activityInfo.name.contains("twitter")) {
						// The flag is set before startActivity, so an ActivityNotFoundException
						// shows the install toast only from its catch, not again below.
						isTwitterInstalled = true;
						final ActivityInfo activity = info.activityInfo;
						final ComponentName name = new ComponentName(
								activity.applicationInfo.packageName,
								activity.name);
						twitterIntent = new Intent(
								android.content.Intent.ACTION_SEND);

						twitterIntent
						.addCategory(Intent.CATEGORY_LAUNCHER);
						twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						twitterIntent.setComponent(name);
						twitterIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, "Offer : " + mPassShortURL);
						twitterIntent.putExtra(
								android.content.Intent.EXTRA_STREAM,		Util.getImageUri(this, shareBitmap));

						startActivity(twitterIntent);
						break;
					}
				}
			}catch(ActivityNotFoundException e){
				Toast.makeText(this, getString(R.string.install_twitter), Toast.LENGTH_LONG).show();
			}catch(Exception e1){
				Toast.makeText(this, getString(R.string.share_on_twitter_failed), Toast.LENGTH_LONG).show();		
			}
			if(!isTwitterInstalled){
				//inform user twitter not installed
				Toast.makeText(this, getString(R.string.install_twitter), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.nothing_to_share), Toast.LENGTH_LONG).show();
			//inform user to download the content if content has not been downloaded yet
		}



	}

	/**
	 * Sends to the first resolved activity whose class name contains MessageCompose or "mail".
	 * isEmail is set only after startActivity returns, so a failed start shows both the failure
	 * toast and the install toast.
	 */
	private void sharePassViaEmail(){
		//begin sharing
		if(shareBitmap!=null){
			boolean isEmail = false;
			try{

				//code to share via email
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				// set the type to 'email'
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Offer");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Offer : " + mPassShortURL + "\nShare from Pocket App");
				emailIntent.putExtra(Intent.EXTRA_STREAM, Util.getImageUri(this, shareBitmap));

				//find an installed mail app that can handle the intent
				List<ResolveInfo> matches = getApplicationContext().getPackageManager().queryIntentActivities(emailIntent, 0);

				ComponentName name = null;

				for (ResolveInfo info : matches) {

					if (info.activityInfo.name.contains("com.android.email.activity.MessageCompose") || info.activityInfo.name.contains("mail")) {
						final ActivityInfo activity = info.activityInfo;
						name = new ComponentName(activity.applicationInfo.packageName, activity.name);
						emailIntent.setComponent(name);
						startActivity(emailIntent);
						isEmail = true;
						break;
					}
				}

			} catch(Exception e){
				Toast.makeText(this, getString(R.string.share_vis_mail_failed), Toast.LENGTH_LONG).show();
			}

			if(!isEmail){
				//inform user email app not installed
				Toast.makeText(this, getString(R.string.install_mail_app), Toast.LENGTH_LONG).show();	
			}
		}else{
			Toast.makeText(this, getString(R.string.nothing_to_share), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * First tries the explicit stock messaging component. If starting it throws, an implicit
	 * ACTION_SEND with the same image lets the system pick any handler. The install toast appears
	 * only if both attempts fail.
	 */
	private	void sharePassViaMMS(){
		//begin sharing
		if(shareBitmap!=null){
			try{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageActivity");
				sendIntent.putExtra("sms_body", "Offer : " + mPassShortURL);
				sendIntent.putExtra(Intent.EXTRA_STREAM, Util.getImageUri(this, shareBitmap));
				sendIntent.setType("image/*");
				startActivity(sendIntent);

			} catch(Exception e){
				try{
					Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
					fallbackIntent.putExtra("address", "");
					fallbackIntent.putExtra(Intent.EXTRA_TEXT, "Offer : " + mPassShortURL);
					fallbackIntent.putExtra(Intent.EXTRA_STREAM, Util.getImageUri(this, shareBitmap));
					fallbackIntent.setType("image/*");
					startActivity(fallbackIntent); 
				}catch(Exception ex){
					Toast.makeText(this, getString(R.string.install_sms_app), Toast.LENGTH_LONG).show();
				}

			}

		}else{
			Toast.makeText(this, getString(R.string.nothing_to_share), Toast.LENGTH_LONG)
			.show();
			//inform user to download the content if content has not been downloaded yet
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		//recycle the memory after our activity has closed down
		if(shareBitmap!=null){

			try{
				// After recycle the bitmap's pixels are freed, so it must not be drawn or shared
				// afterwards.
				shareBitmap.recycle();
			}catch(Exception e){}

		}

	}

	/**
	 * Toggles the slide menu by scrolling the scroller: to x = 0 to show it, or to the menu's
	 * width to hide it. menuOut starts false because initViews opens on the app pane.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Menu must NOT be out/shown to start with.
		 */
		boolean menuOut = false;

		public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// The width is measured on each click, so it follows the latest layout pass.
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
			// The state flips on every click, even if an earlier smooth scroll is still running.
			menuOut = !menuOut;
		}
	}

	/**
	 * Sizes the scroller's panes. The menu pane is the full width minus the slide button's width,
	 * so the button stays on screen while the menu is open.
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
			// btnWidth is 0 until this runs. A getViewSize call made before it gives the menu the
			// full width.
			btnWidth = btnSlide.getMeasuredWidth();
			System.out.println("btnWidth=" + btnWidth);
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			// For example, w = 720 and btnWidth = 96 give a menu pane width of 624. The app pane
			// keeps the full 720.
			if (idx == menuIdx) {
				dims[0] = w - btnWidth;
			}
		}
	}
}
