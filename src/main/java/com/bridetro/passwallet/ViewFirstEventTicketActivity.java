/*
 * Shows an event-ticket pass read from a zip archive, with a slide-out menu for the map and for
 * sharing on Facebook, Twitter, email and MMS. onCreate builds a two-page horizontal scroller
 * (menu page, ticket page), looks up the ticket views in setupUI, then streams the archive through
 * handleZipInput, which fills those views from pass.json and the bundled images. handleZipInput
 * also records the first location, the serial number and the fields for sharing, and onCreate
 * reads those values while it builds the menu. The first share request runs
 * GetShareBitmapWithShortURLAsyncTask, which fetches the share image and short URL and then calls
 * the matching share method. setupUI must run before handleZipInput, because parsing writes
 * straight into the view fields.
 */
package com.bridetro.passwallet;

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
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.bridetro.passwallet.MyHorizontalScrollView.SizeCallback;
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
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are set once by setupUI and afterwards written by handleZipInput on the main
 * thread. shareBitmap and mPassShortURL are instead assigned on the background thread of
 * GetShareBitmapWithShortURLAsyncTask. They are read on the main thread in onPostExecute and in
 * the share methods.
 */
public class ViewFirstEventTicketActivity extends Activity {
    private ImageView logoImageView;
    private TextView headerTextView;
    private TextView headerValueTextView;

    private TextView primaryFieldLabel;
    private TextView primaryFieldValue;

    private TextView secondaryFieldLabel;
    private TextView secondaryFieldValue;

    private TextView logoTextView;

    private TextView barCodeValueTextView;

    private TextView auxiliaryFieldsLabel1;
    private TextView auxiliaryFieldsValue1;

    private TextView auxiliaryFieldsLabel2;
    private TextView auxiliaryFieldsValue2;

    private TextView auxiliaryFieldsLabel3;
    private TextView auxiliaryFieldsValue3;

    private ImageView qrCodeImageView;
    private WebView qrCodeImageWebView;

    private ImageView thumbnailImageView;
    private LinearLayout parentMainRelativeLayout;
    private ProgressBar mProgressBar;
    private LinearLayout bottomLayout;

    /**
     * 0.0 means no location. The map menu item is added, and the map click goes ahead, only when
     * latitude is not 0.0. A pass whose first location has latitude exactly 0 is therefore treated
     * as having none, and longitude is never tested.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private LoginManager manager;

    /**
     * Raw expiration string from pass.json. It stays null when the key is missing, so the later
     * parse throws, the exception is swallowed and the pass counts as not expired.
     */
    private String expirationDate;
    /**
     * Set to true in handleZipInput when the expiration time is earlier than now. It is read only
     * by the barcode branch and cleared again right after, so it never carries over past that one
     * pass.json.
     */
    private boolean isOfferExpired;
    private Target target;

    /**
     * label1/value1 hold the last primary or secondary field read, and label2/value2 the last
     * auxiliary one. shareLabel and shareValue take the primary entry, then the secondary entry
     * overwrites them, and an auxiliary entry fills them only while they are still empty.
     */
    private String label1ToBeShared = "";
    private String value1ToBeShared = "";
    private String label2ToBeShared = "";
    private String value2ToBeShared = "";
    private String shareLabel = "";
    private String shareValue = "";

    /**
     * Location of the opened archive, taken from the "uriString" extra or else from the intent
     * data. animatedStartActivity passes it on again as a string.
     */
    private Uri uri;
    private Bitmap logo;

    private String logoText = "";
    private String headerText = "";

    /**
     * Null until GetShareBitmapWithShortURLAsyncTask downloads the share image. Every share method
     * checks it first and shows the nothing-to-share toast when it is null. onDestroy recycles it.
     */
    private Bitmap shareBitmap;

    /**
     * Filled in onCreate after parsing, in this order: map (only when a location exists),
     * Facebook, Twitter, email and text. Positions therefore shift by one when there is no map
     * item, which is why clicks are matched by their text.
     */
    private Vector<RowDataListItemForMenuItem> menuListItems = new Vector<RowDataListItemForMenuItem>();

    private ShareDialog shareDialog;

    private MyHorizontalScrollView scrollView;
    private View menu;
    private View app;
    private ImageView btnSlide;

    /**
     * Placeholder text used in the share messages until the background task replaces it with the
     * server's ShortUrl. It is also parsed as the Facebook content URL, so a failed lookup shares
     * this text as the link.
     */
    private String mPassShortURL = "Not Available";

    /**
     * Coordinates of every location after the first, kept as strings. The two lists are filled
     * side by side, and the map intent gets them only when they are not empty.
     */
    private ArrayList<String> latitudeList = new ArrayList<String>();
    private ArrayList<String> longitudeList = new ArrayList<String>();

    private ImageView detailInfoImageView;

    /**
     * Empty until pass.json provides "serialNumber". It is sent to the background task and put
     * into the Facebook image URL, in both cases URL-encoded.
     */
    private String mSerialNumberPass = "";

    /**
     * Created once in onCreate. onActivityResult forwards every result here, so the Facebook login
     * started in sharePassOnFacebook can reach its registered callback.
     */
    private CallbackManager callbackManager;

    /**
     * The single permission requested when sharePassOnFacebook logs in with publish rights.
     */
    private List<String> permissionNeeds = Collections.singletonList("publish_actions");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Android framework requires window features to be requested before any content is
        // set, so this call has to come ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Drops any Facebook session that is still active, so each share from this screen goes
        // through a new login in sharePassOnFacebook.
        LoginManager.getInstance().logOut();
        callbackManager = CallbackManager.Factory.create();

        LayoutInflater inflater = LayoutInflater.from(this);
        // The root of activity_main is used as the content view itself. The menu and ticket
        // layouts are inflated on their own and handed to it as pages.
        scrollView = (MyHorizontalScrollView) inflater.inflate(
                R.layout.activity_main, null);

        setContentView(scrollView);

        menu = inflater.inflate(R.layout.horz_scroll_menu, null);
        app = inflater.inflate(R.layout.activity_event_first_passfile, null);
        ViewGroup tabBar = (ViewGroup) app.findViewById(R.id.tabBar);

        btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);

        btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView,
                menu));
        // Page 0 is the menu and page 1 is the ticket. A start index of 1 opens on the ticket, and
        // SizeCallbackForMenu narrows page 0 by the slide button's width.
        final View[] children = new View[] { menu, app };

        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx,
                new SizeCallbackForMenu(btnSlide));

        // Must run before the archive is parsed, because handleZipInput writes into the view
        // fields that this call looks up. In the other order those fields would still be null.
        setupUI();

        String uriString = "";
        // When the intent has no extras, getExtras returns null and the call throws. The empty
        // catch then leaves uriString as "", so the intent data is used. An extras bundle without
        // the key yields null, which the check below handles the same way.
        try {
            Bundle extras = getIntent().getExtras();
            uriString = extras.getString("uriString");
        } catch (Exception ex) {

        }

        String scheme = "";
        if (uriString != null && !uriString.equals("")) {
            uri = Uri.parse(uriString);
            scheme = uri.getScheme();
        } else {
            uri = getIntent().getData();
            scheme = uri.getScheme();
        }

        // Grants read access on the pass URI to the package name given here, before the file is
        // opened.
        grantUriPermission("com.bridetro.passwallet", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A File is built from the URI path even for a content URI, and Util.isValid decides from
        // it whether the pass is opened at all. When the check fails, the toast and finish at the
        // end of onCreate run.
        String pathOfFile = uri.getPath();
        File file = new File(pathOfFile);

        if (Util.isValid(file)) {
            // A content URI is read through the resolver. Any other scheme is opened at the
            // URI's own path. For example, a path ".../inbox/ticket.pkpass" is read as
            // .../inbox/ticket.pkpass. A pass that cannot be opened closes the screen with the
            // same toast as an invalid file.
            if ("content".equals(scheme)) {// for received file from others,
                // e.g. from email, by downloading
                // etc.
                try {
                    InputStream attachment = getContentResolver()
                            .openInputStream(uri);

                    // handleZipInput catches its own errors, so this catch sees only failures to
                    // open or close the stream. finish does not return from onCreate, so the menu
                    // below is still built before the screen closes.
                    handleZipInput(attachment);
                    attachment.close();

                } catch (IOException e) {

                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
                            .show();
                    finish();
                }

            } else {

                try {
                    // The FileNotFoundException thrown for a path that cannot be opened is an
                    // IOException, so it ends in the corrupt-file toast below.
                    FileInputStream fis = new FileInputStream(file);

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

            // Reads the latitude that handleZipInput set from the first entry of "locations". This
            // is why the menu is built only after the archive has been parsed.
            if (latitude != 0.0) {
                menuListItems.add(new RowDataListItemForMenuItem(
                        R.drawable.map,
                        getString(R.string.open_map_slider_menu_option)));
            }

            // The four share items are added for every valid file, whatever the pass holds.
            // Whether sharing works is decided when the item is clicked.
            menuListItems.add(new RowDataListItemForMenuItem(
                    R.drawable.facebook,
                    getString(R.string.open_fbsharing_slider_menu_option)));
            menuListItems.add(new RowDataListItemForMenuItem(R.drawable.twitter,
                    getString(R.string.open_twittersharing_slider_menu_option)));
            menuListItems.add(new RowDataListItemForMenuItem(R.drawable.email,
                    getString(R.string.open_mailsharing_slider_menu_option)));
            menuListItems.add(new RowDataListItemForMenuItem(R.drawable.text,
                    getString(R.string.open_mmssharing_slider_menu_option)));

            final CustomAdapterForMenuItems customAdapterForMenuItems = new CustomAdapterForMenuItems(
                    this, R.layout.list_layout_menuitems, menuListItems);

            ListView listViewForMenuItems = (ListView) menu
                    .findViewById(R.id.list);
            listViewForMenuItems.setAdapter(customAdapterForMenuItems);

            // The clicked item is found by looking for each menu string inside the row's text with
            // contains, not by position, because the optional map item moves the positions of the
            // others.
            listViewForMenuItems
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {

                            String selected = ((TextView) view
                                    .findViewById(R.id.itemName)).getText()
                                    .toString();

                            // The map needs three things, checked in turn: a connected active
                            // network, Google Play services reporting SUCCESS, and a nonzero
                            // latitude. Each failure shows its own toast and starts nothing.
                            if (selected
                                    .contains(getString(R.string.open_map_slider_menu_option))) {
                                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (conMan.getActiveNetworkInfo() != null
                                        && conMan.getActiveNetworkInfo()
                                                .isConnected()) {

                                    int val = GooglePlayServicesUtil
                                            .isGooglePlayServicesAvailable(ViewFirstEventTicketActivity.this);
                                    if (val == ConnectionResult.SUCCESS) {
                                        if (latitude != 0.0) {
                                            Intent intent = new Intent(
                                                    ViewFirstEventTicketActivity.this,
                                                    GoogleMapActivity.class);
                                            // The first location goes as doubles under the keys
                                            // "LATITUTE" and "LONGITUDE". Further locations are
                                            // added as the two string lists, and only when there
                                            // are any.
                                            intent.putExtra("LATITUTE", latitude);
                                            intent.putExtra("LONGITUDE",
                                                    longitude);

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
                                                    ViewFirstEventTicketActivity.this,
                                                    getString(R.string.no_location_attribute),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(
                                                ViewFirstEventTicketActivity.this,
                                                getString(R.string.install_googleplay),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(
                                            ViewFirstEventTicketActivity.this,
                                            getString(R.string.check_net_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (selected
                                    .contains(getString(R.string.open_fbsharing_slider_menu_option))) {
                                // Each share item follows the same pattern. Without a network it
                                // only shows a toast. Without a cached shareBitmap it starts the
                                // background task, with a tag that onPostExecute maps back to this
                                // share method. Otherwise it shares at once.
                                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (conMan.getActiveNetworkInfo() != null
                                        && conMan.getActiveNetworkInfo()
                                                .isConnected()) {
                                    // After the first download succeeds, shareBitmap and
                                    // mPassShortURL stay cached. Later shares on any channel reuse
                                    // them without another request.
                                    if (shareBitmap == null) {
                                        new GetShareBitmapWithShortURLAsyncTask(
                                                mSerialNumberPass, "facebook")
                                                .execute();
                                    } else {
                                        sharePassOnFacebook();
                                    }
                                } else {
                                    Toast.makeText(
                                            ViewFirstEventTicketActivity.this,
                                            getString(R.string.check_net_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (selected
                                    .contains(getString(R.string.open_twittersharing_slider_menu_option))) {
                                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (conMan.getActiveNetworkInfo() != null
                                        && conMan.getActiveNetworkInfo()
                                                .isConnected()) {
                                    if (shareBitmap == null) {
                                        new GetShareBitmapWithShortURLAsyncTask(
                                                mSerialNumberPass, "twitter")
                                                .execute();
                                    } else {
                                        sharePassOnTwitter();
                                    }
                                } else {
                                    Toast.makeText(
                                            ViewFirstEventTicketActivity.this,
                                            getString(R.string.check_net_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (selected
                                    .contains(getString(R.string.open_mailsharing_slider_menu_option))) {
                                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (conMan.getActiveNetworkInfo() != null
                                        && conMan.getActiveNetworkInfo()
                                                .isConnected()) {

                                    if (shareBitmap == null) {
                                        new GetShareBitmapWithShortURLAsyncTask(
                                                mSerialNumberPass, "email")
                                                .execute();
                                    } else {
                                        sharePassViaEmail();
                                    }
                                } else {
                                    Toast.makeText(
                                            ViewFirstEventTicketActivity.this,
                                            getString(R.string.check_net_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (selected
                                    .contains(getString(R.string.open_mmssharing_slider_menu_option))) {

                                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (conMan.getActiveNetworkInfo() != null
                                        && conMan.getActiveNetworkInfo()
                                                .isConnected()) {

                                    if (shareBitmap == null) {
                                        new GetShareBitmapWithShortURLAsyncTask(
                                                mSerialNumberPass, "mms")
                                                .execute();
                                    } else {
                                        sharePassViaMMS();
                                    }
                                } else {
                                    Toast.makeText(
                                            ViewFirstEventTicketActivity.this,
                                            getString(R.string.check_net_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else {
            // Reached when Util.isValid rejects the file built from the URI path: the screen
            // closes with the same message used for a corrupt archive.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * Some views are looked up inside app and others with the Activity's findViewById, which
     * searches the window content, the scroll view set in onCreate. The Activity-level lookups
     * find their views only once app is inside that scroll view, and onCreate calls initViews
     * before this method.
     */
    public void setupUI() {
        logoImageView = (ImageView) app.findViewById(R.id.logo);
        parentMainRelativeLayout = (LinearLayout) app
                .findViewById(R.id.parentMainLayout);
        thumbnailImageView = (ImageView) app
                .findViewById(R.id.thumbnailImageView);

        primaryFieldLabel = (TextView) findViewById(R.id.primaryFieldsLabel);
        primaryFieldValue = (TextView) findViewById(R.id.primaryFieldsValue);

        secondaryFieldLabel = (TextView) findViewById(R.id.secondaryFieldsLabel);
        secondaryFieldValue = (TextView) findViewById(R.id.secondaryFieldsValue);

        auxiliaryFieldsLabel1 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsLabel1);
        auxiliaryFieldsValue1 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsValue1);

        auxiliaryFieldsLabel2 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsLabel2);
        auxiliaryFieldsValue2 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsValue2);

        auxiliaryFieldsLabel3 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsLabel3);
        auxiliaryFieldsValue3 = (TextView) app
                .findViewById(R.id.auxiliaryFieldsValue3);

        mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);

        logoTextView = (TextView) findViewById(R.id.logoTextView);
        headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerValueTextView = (TextView) findViewById(R.id.headerTextViewValue);

        barCodeValueTextView = (TextView) app.findViewById(R.id.barCodevaluetextView);

        qrCodeImageView = (ImageView) app.findViewById(R.id.qrCode);
        qrCodeImageWebView = (WebView) app.findViewById(R.id.qrCodeWebView);
        bottomLayout = (LinearLayout) app.findViewById(R.id.bottomLayout);


        detailInfoImageView = (ImageView) app.findViewById(R.id.flipImageView);
        // Tapping the detail icon plays the flip-out animation and then opens the detail screen
        // for the same pass.
        detailInfoImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animatedStartActivity();
            }
        });
    }

    private void handleZipInput(InputStream in) {
        ZipInputStream zis;
        try {
            zis = new ZipInputStream(in);
            ZipEntry entry;
            String filename;

            // getNextEntry moves the stream to the start of the next entry's data. Reads on zis
            // then return that entry's bytes and report end of stream when the entry ends.
            while ((entry = zis.getNextEntry()) != null) { // for each file of
                // zip
                try {
                    // Names are compared exactly, so entries inside a folder, or at another
                    // resolution such as "logo.png", are ignored.
                    filename = entry.getName();

                    if (filename.equals("pass.json")) {
                        ByteArrayOutputStream s = new ByteArrayOutputStream();

                        int read = 0;
                        byte[] buffer = new byte[1024];

                        // Copies the current entry 1024 bytes at a time until read returns -1. For
                        // example, a 2500-byte pass.json takes reads of 1024, 1024 and 452 bytes,
                        // and then -1.
                        while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
                            s.write(buffer, 0, read);
                        }
                        // Malformed JSON throws a JSONException. That is not an IOException, so
                        // the inner catch misses it and the outer catch ends the whole loop:
                        // images stored after pass.json are then not shown.
                        JSONObject pass = new JSONObject(s.toString("UTF-8")); // loading
                        // pass.json
                        // from zip

                        int[] labelColorRGB = null;
                        int[] foregroundColorRGB = null;

                        // Each key is read in its own try, so a missing key keeps the field's
                        // earlier value and does not stop the keys that follow.
                        try {
                            expirationDate = pass
                                    .getString("expirationDate");
                        } catch (Exception ex) {
                        }

                        try {
                            mSerialNumberPass = pass
                                    .getString("serialNumber");
                        } catch (Exception ex) {
                        }

                        try {
                            String labelColor = pass
                                    .getString("labelColor");
                            // Util.parse gives an int array that is later read as red, green and
                            // blue at indexes 0 to 2. When the parse fails, the array stays null
                            // and the default colors are used.
                            labelColorRGB = Util.parse(labelColor);
                        } catch (Exception ex) {
                        }

                        try {
                            foregroundColorRGB = Util.parse(pass
                                    .getString("foregroundColor"));

                        } catch (Exception ex) {
                        }

                        try {
                            // When "logoText" is missing, getString throws before any color is
                            // set, and the next block then shows whatever logoText already holds,
                            // "" at first.
                            logoText = pass.getString("logoText");

                            if (foregroundColorRGB != null) {
                                logoTextView.setTextColor(Color.rgb(
                                        foregroundColorRGB[0],
                                        foregroundColorRGB[1],
                                        foregroundColorRGB[2]));
                            } else {
                                logoTextView.setTextColor(Color.WHITE);
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            logoTextView.setText(logoText);
                        } catch (Exception ex) {
                        }

                        try {
                            // Uses the ISO pattern with a zone offset. The pass counts as expired
                            // only when the expiration time is strictly earlier than now, so a
                            // difference of exactly 0 ms does not count. A null or unparsable date
                            // throws and is ignored.
                            SimpleDateFormat isoFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ssXXX");
                            long fromTime = isoFormat.parse(expirationDate)
                                    .getTime();
                            long currentTime = System.currentTimeMillis();
                            if ((fromTime - currentTime) < 0) {
                                isOfferExpired = true;
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // Only a QR format clears isBarCode. Aztec and PDF417 formats keep the
                            // barcode version of the expired image.
                            boolean isBarCode = true;

                            JSONObject barcodeJSONObject = pass
                                    .getJSONObject("barcode");

                            final String barcodeText = barcodeJSONObject
                                    .optString("altText");
                            final String message = barcodeJSONObject
                                    .getString("message");

                            final String format = barcodeJSONObject
                                    .getString("format");

                            // Defaults to the PDF tag and postfix. The lowercased format is
                            // checked against aztec, then pdf, then qr, and the first match wins.
                            // A format that matches none of them keeps these defaults.
                            String formatTag = Global.pdfFormatTag;
                            String postFix = Global.postFixForPdfFormatTag;

                            // Shown before any rendering. A later exception in this block, such as
                            // a missing "message" or "format", switches it to INVISIBLE in the
                            // catch below.
                            bottomLayout.setVisibility(View.VISIBLE);
                            if (format.toLowerCase().contains(Global.aztecCode)) {
                                formatTag = Global.aztecCodeFormatTag;
                                postFix = Global.postFixForAztecCodeFormatTag;
                            } else if (format.toLowerCase().contains(
                                    Global.pdfCode)) {
                                formatTag = Global.pdfFormatTag;
                                postFix = Global.postFixForPdfFormatTag;
                            } else if (format.toLowerCase().contains(
                                    Global.qrCode)) {
                                formatTag = Global.qrCodeFormatTag;
                                postFix = Global.postFixForQrCodeFormatTag;
                                isBarCode = false;
                            }

                            // An expired pass shows a stored expired image and makes no network
                            // request. The text line with the alternate value is hidden.
                            if (isOfferExpired) {
                                qrCodeImageView.setVisibility(View.VISIBLE);
                                barCodeValueTextView.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                                qrCodeImageView.setVisibility(View.VISIBLE);

                                if (isBarCode) {
                                    qrCodeImageView
                                            .setImageResource(R.drawable.expired_barcode);
                                } else {
                                    qrCodeImageView
                                            .setImageResource(R.drawable.expired_qrcode);
                                }
                            } else {
                                // A valid pass swaps the image view for the web view. The web view
                                // loads a barcode picture rendered by a remote service, whose
                                // address Util.getBarcodeBitmapUrl builds from the base URL, the
                                // tag, the encoded message and the postfix.
                                qrCodeImageView.setVisibility(View.GONE);
                                qrCodeImageWebView.setVisibility(View.VISIBLE);

                                // Uri.encode turns spaces in the message into "%20", so the space
                                // removal that follows cannot change the message itself.
                                String URL = Util.getBarcodeBitmapUrl(
                                        Global.remoteBitmapUrl, formatTag,
                                        Uri.encode(message), postFix);

                                // The message is URL-encoded, so removing spaces from the final
                                // URL keeps those of the message. The text view below shows
                                // barcodeText, the altText, as it is.
                                URL = URL.replaceAll(" ", "");

                                barCodeValueTextView.setText(barcodeText);

                                qrCodeImageWebView.loadUrl(URL);
                                // WebView.zoomBy exists only from Lollipop (API 21) on, so older
                                // devices skip the zoom step and rely on the overview and
                                // wide-viewport settings.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    qrCodeImageWebView.zoomBy(0.1f);
                                }
                                qrCodeImageWebView.getSettings()
                                        .setLoadWithOverviewMode(true);
                                qrCodeImageWebView.getSettings()
                                        .setUseWideViewPort(true);
                                qrCodeImageWebView.getSettings()
                                        .setBuiltInZoomControls(false);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            // A missing "barcode" object, "message" or "format" lands here. The
                            // bottom area is hidden with INVISIBLE rather than GONE, so it still
                            // takes up its layout space.
                            bottomLayout.setVisibility(View.INVISIBLE);
                            ex.printStackTrace();
                        }

                        try {
                            // Cleared as soon as the barcode is done, so the expired state affects
                            // only the barcode display of this pass.json.
                            isOfferExpired = false;
                        } catch (Exception ex) {

                        }

                        JSONArray fieldsJSONArray;

                        // All field groups sit inside the "eventTicket" dictionary. When it is
                        // missing, every field group is skipped and the views keep their layout
                        // defaults. The location parsing below is outside this try and still runs.
                        try {
                            JSONObject eventTicketJSONObject = pass
                                    .getJSONObject("eventTicket");

                            try {
                                // Only the first header entry is used. Its label is shown in upper
                                // case, its value as it is, and both take the foreground color, or
                                // white when none is given.
                                fieldsJSONArray = eventTicketJSONObject
                                        .getJSONArray("headerFields");

                                if (fieldsJSONArray.length() > 0) {
                                    JSONObject jsonObject = (JSONObject) fieldsJSONArray
                                            .get(0);

                                    try {
                                        headerText = jsonObject
                                                .getString("value");
                                    } catch (Exception ex) {
                                    }

                                    try {
                                        headerTextView
                                                .setText(jsonObject
                                                        .getString("label")
                                                        .toUpperCase());

                                        headerValueTextView
                                                .setText(headerText);

                                        if (foregroundColorRGB != null) {
                                            headerTextView.setTextColor(Color
                                                    .rgb(foregroundColorRGB[0],
                                                            foregroundColorRGB[1],
                                                            foregroundColorRGB[2]));

                                            headerValueTextView
                                                    .setTextColor(Color.rgb(
                                                            foregroundColorRGB[0],
                                                            foregroundColorRGB[1],
                                                            foregroundColorRGB[2]));

                                        } else {
                                            headerTextView
                                                    .setTextColor(Color.WHITE);

                                            headerValueTextView
                                                    .setTextColor(Color.WHITE);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception ex) {
                            }

                            try {
                                // Only the first primary entry is shown. The label takes
                                // labelColor, or black by default, and the value takes the
                                // foreground color, or white. A view is made VISIBLE only when its
                                // text is not empty. A missing "primaryFields" array hides both
                                // views.
                                fieldsJSONArray = eventTicketJSONObject
                                        .getJSONArray("primaryFields");

                                if (fieldsJSONArray.length() > 0) {
                                    JSONObject jsonObject = (JSONObject) fieldsJSONArray
                                            .get(0);

                                    try {
                                        label1ToBeShared = jsonObject
                                                .getString("label");
                                        primaryFieldLabel.setText(label1ToBeShared
                                                .toUpperCase());
                                        if (labelColorRGB != null) {
                                            primaryFieldLabel.setTextColor(Color
                                                    .rgb(labelColorRGB[0],
                                                            labelColorRGB[1],
                                                            labelColorRGB[2]));
                                        } else {
                                            primaryFieldLabel
                                                    .setTextColor(Color.BLACK);
                                        }

                                        if (!label1ToBeShared.equals("")) {
                                            primaryFieldLabel
                                                    .setVisibility(View.VISIBLE);
                                        }

                                        // Set only after getString succeeded, so a primary entry
                                        // without a label leaves shareLabel as it was.
                                        shareLabel = label1ToBeShared;
                                    } catch (Exception ex) {
                                    }

                                    try {
                                        value1ToBeShared = jsonObject
                                                .getString("value");
                                        primaryFieldValue.setText(value1ToBeShared);

                                        if (foregroundColorRGB != null) {
                                            primaryFieldValue
                                                    .setTextColor(Color.rgb(
                                                            foregroundColorRGB[0],
                                                            foregroundColorRGB[1],
                                                            foregroundColorRGB[2]));
                                        } else {
                                            primaryFieldValue
                                                    .setTextColor(Color.WHITE);
                                        }

                                        if (!value1ToBeShared.equals("")) {
                                            primaryFieldValue
                                                    .setVisibility(View.VISIBLE);
                                        }

                                        shareValue = value1ToBeShared;
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception ex) {
                                primaryFieldLabel.setVisibility(View.GONE);
                                primaryFieldValue.setVisibility(View.GONE);
                            }

                            try {
                                // Follows the same rules as the primary block. It also overwrites
                                // label1ToBeShared, value1ToBeShared, shareLabel and shareValue
                                // without any check. For example, a primary label "EVENT" and a
                                // secondary label "VENUE" end with shareLabel equal to "VENUE".
                                fieldsJSONArray = eventTicketJSONObject
                                        .getJSONArray("secondaryFields");

                                if (fieldsJSONArray.length() > 0) {
                                    JSONObject jsonObject = (JSONObject) fieldsJSONArray
                                            .get(0);

                                    try {
                                        label1ToBeShared = jsonObject
                                                .getString("label");

                                        secondaryFieldLabel
                                                .setText(label1ToBeShared
                                                        .toUpperCase());

                                        if (labelColorRGB != null) {
                                            secondaryFieldLabel.setTextColor(Color
                                                    .rgb(labelColorRGB[0],
                                                            labelColorRGB[1],
                                                            labelColorRGB[2]));
                                        } else {
                                            secondaryFieldLabel
                                                    .setTextColor(Color.BLACK);
                                        }

                                        if (!label1ToBeShared.equals("")) {
                                            secondaryFieldLabel
                                                    .setVisibility(View.VISIBLE);
                                        }

                                        shareLabel = label1ToBeShared;
                                    } catch (Exception ex) {
                                    }

                                    try {
                                        value1ToBeShared = jsonObject
                                                .getString("value");
                                        secondaryFieldValue
                                                .setText(value1ToBeShared);

                                        if (foregroundColorRGB != null) {
                                            secondaryFieldValue
                                                    .setTextColor(Color.rgb(
                                                            foregroundColorRGB[0],
                                                            foregroundColorRGB[1],
                                                            foregroundColorRGB[2]));
                                        } else {
                                            secondaryFieldValue
                                                    .setTextColor(Color.WHITE);
                                        }

                                        if (!value1ToBeShared.equals("")) {
                                            secondaryFieldValue
                                                    .setVisibility(View.VISIBLE);
                                        }

                                        shareValue = value1ToBeShared;

                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception ex) {
                                secondaryFieldLabel.setVisibility(View.GONE);
                                secondaryFieldValue.setVisibility(View.GONE);
                            }

                            // Unlike the groups above, this array has no try of its own. When it
                            // is missing, the throw goes to the eventTicket catch, and the
                            // auxiliary views are not hidden. Since this is the last group,
                            // nothing else is skipped.
                            fieldsJSONArray = eventTicketJSONObject
                                    .getJSONArray("auxiliaryFields");

                            // Entry 0 always fills slot 1. With exactly three entries, entries 1
                            // and 2 fill slots 2 and 3. With two entries, or with four or more,
                            // entry 1 fills slot 3, slot 2 keeps its default, and later entries
                            // are not shown.
                            if (fieldsJSONArray.length() > 0) {
                                JSONObject jsonObject = (JSONObject) fieldsJSONArray
                                        .get(0);

                                try {
                                    label2ToBeShared = jsonObject
                                            .getString("label");
                                    auxiliaryFieldsLabel1.setText(label2ToBeShared
                                            .toUpperCase());
                                    if (labelColorRGB != null) {
                                        auxiliaryFieldsLabel1
                                                .setTextColor(Color.rgb(
                                                        labelColorRGB[0],
                                                        labelColorRGB[1],
                                                        labelColorRGB[2]));
                                    } else {
                                        auxiliaryFieldsLabel1
                                                .setTextColor(Color.BLACK);
                                    }

                                    if (!label2ToBeShared.equals("")) {
                                        auxiliaryFieldsLabel1
                                                .setVisibility(View.VISIBLE);
                                    }

                                    // Auxiliary text fills the share label only as a fallback,
                                    // when neither the primary nor the secondary entry supplied
                                    // one.
                                    if (shareLabel.equals("")) {
                                        shareLabel = label2ToBeShared;
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    value2ToBeShared = jsonObject
                                            .getString("value");
                                    auxiliaryFieldsValue1
                                            .setText(value2ToBeShared);
                                    if (foregroundColorRGB != null) {
                                        auxiliaryFieldsValue1
                                                .setTextColor(Color.rgb(
                                                        foregroundColorRGB[0],
                                                        foregroundColorRGB[1],
                                                        foregroundColorRGB[2]));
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
                                } catch (Exception ex) {
                                }

                                try {

                                    // Trace for four entries: the length is at least 2 but not 3,
                                    // so control goes to the else branch, entry 1 lands in slot 3,
                                    // and entries 2 and 3 are ignored.
                                    if (fieldsJSONArray.length() >= 2) {
                                        if (fieldsJSONArray.length() == 3) {
                                            jsonObject = (JSONObject) fieldsJSONArray
                                                    .get(1);

                                            try {
                                                label2ToBeShared = jsonObject
                                                        .getString("label");
                                                auxiliaryFieldsLabel2
                                                        .setText(label2ToBeShared
                                                                .toUpperCase());
                                                if (labelColorRGB != null) {
                                                    auxiliaryFieldsLabel2
                                                            .setTextColor(Color
                                                                    .rgb(labelColorRGB[0],
                                                                            labelColorRGB[1],
                                                                            labelColorRGB[2]));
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
                                            } catch (Exception ex) {
                                            }

                                            try {
                                                value2ToBeShared = jsonObject
                                                        .getString("value");
                                                auxiliaryFieldsValue2
                                                        .setText(value2ToBeShared);
                                                if (foregroundColorRGB != null) {
                                                    auxiliaryFieldsValue2
                                                            .setTextColor(Color
                                                                    .rgb(foregroundColorRGB[0],
                                                                            foregroundColorRGB[1],
                                                                            foregroundColorRGB[2]));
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
                                            } catch (Exception ex) {
                                            }

                                            try {
                                                // A failure while reading entry 2 is caught here, so
                                                // slot 2, already filled from entry 1, stays filled.
                                                jsonObject = (JSONObject) fieldsJSONArray
                                                        .get(2);

                                                try {
                                                    label2ToBeShared = jsonObject
                                                            .getString("label");
                                                    auxiliaryFieldsLabel3
                                                            .setText(label2ToBeShared
                                                                    .toUpperCase());
                                                    if (labelColorRGB != null) {
                                                        auxiliaryFieldsLabel3
                                                                .setTextColor(Color
                                                                        .rgb(labelColorRGB[0],
                                                                                labelColorRGB[1],
                                                                                labelColorRGB[2]));
                                                    } else {
                                                        auxiliaryFieldsLabel3
                                                                .setTextColor(Color.BLACK);
                                                    }

                                                    if (!label2ToBeShared
                                                            .equals("")) {
                                                        auxiliaryFieldsLabel3
                                                                .setVisibility(View.VISIBLE);
                                                    }

                                                    if (shareLabel.equals("")) {
                                                        shareLabel = label2ToBeShared;
                                                    }
                                                } catch (Exception ex) {
                                                }

                                                try {
                                                    value2ToBeShared = jsonObject
                                                            .getString("value");
                                                    auxiliaryFieldsValue3
                                                            .setText(value2ToBeShared);
                                                    if (foregroundColorRGB != null) {
                                                        auxiliaryFieldsValue3
                                                                .setTextColor(Color
                                                                        .rgb(foregroundColorRGB[0],
                                                                                foregroundColorRGB[1],
                                                                                foregroundColorRGB[2]));
                                                    } else {
                                                        auxiliaryFieldsValue3
                                                                .setTextColor(Color.WHITE);
                                                    }

                                                    if (!value2ToBeShared
                                                            .equals("")) {
                                                        auxiliaryFieldsValue3
                                                                .setVisibility(View.VISIBLE);
                                                    }

                                                    if (shareValue.equals("")) {
                                                        shareValue = value2ToBeShared;
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            // with two fields the second one goes to the last slot
                                            jsonObject = (JSONObject) fieldsJSONArray
                                                    .get(1);

                                            try {
                                                label2ToBeShared = jsonObject
                                                        .getString("label");
                                                auxiliaryFieldsLabel3
                                                        .setText(label2ToBeShared
                                                                .toUpperCase());
                                                if (labelColorRGB != null) {
                                                    auxiliaryFieldsLabel3
                                                            .setTextColor(Color
                                                                    .rgb(labelColorRGB[0],
                                                                            labelColorRGB[1],
                                                                            labelColorRGB[2]));
                                                } else {
                                                    auxiliaryFieldsLabel3
                                                            .setTextColor(Color.BLACK);
                                                }

                                                if (!label2ToBeShared.equals("")) {
                                                    auxiliaryFieldsLabel3
                                                            .setVisibility(View.VISIBLE);
                                                }

                                                if (shareLabel.equals("")) {
                                                    shareLabel = label2ToBeShared;
                                                }
                                            } catch (Exception ex) {
                                            }

                                            try {
                                                value2ToBeShared = jsonObject
                                                        .getString("value");
                                                auxiliaryFieldsValue3
                                                        .setText(value2ToBeShared);

                                                if (foregroundColorRGB != null) {
                                                    auxiliaryFieldsValue3
                                                            .setTextColor(Color
                                                                    .rgb(foregroundColorRGB[0],
                                                                            foregroundColorRGB[1],
                                                                            foregroundColorRGB[2]));
                                                } else {
                                                    auxiliaryFieldsValue3
                                                            .setTextColor(Color.WHITE);
                                                }

                                                if (!value2ToBeShared.equals("")) {
                                                    auxiliaryFieldsValue3
                                                            .setVisibility(View.VISIBLE);
                                                }

                                                if (shareValue.equals("")) {
                                                    shareValue = value2ToBeShared;
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }

                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }

                        // for finding location of merchant
                        try {
                            // The first location's latitude and longitude are read as doubles into
                            // the fields that decide the map menu item. When the first entry has a
                            // latitude but no longitude, latitude is set and longitude stays 0.0.
                            JSONArray locationFieldsJSONArray = pass
                                    .getJSONArray("locations");
                            if (locationFieldsJSONArray.length() > 0) {
                                JSONObject jsonObject = (JSONObject) locationFieldsJSONArray
                                        .get(0);

                                // setting geo-coordinates for first location to
                                // activate in menu
                                latitude = jsonObject.getDouble("latitude");
                                longitude = jsonObject.getDouble("longitude");

                                // Every later location is added to the lists as strings from index
                                // 1 on. An entry without coordinates throws and ends the loop, and
                                // the coordinates already added stay in the lists.
                                for (int index = 1; index < locationFieldsJSONArray
                                        .length(); index++) {

                                    JSONObject otherLocationJSONObject = (JSONObject) locationFieldsJSONArray
                                            .get(index);

                                    latitudeList.add(otherLocationJSONObject
                                            .getString("latitude"));
                                    longitudeList.add(otherLocationJSONObject
                                            .getString("longitude"));
                                }
                            }
                        } catch (Exception ex) {
                        }

                    } else if (filename.equals("logo@2x.png")) {
                        // Decodes straight from the zip stream, which returns only this entry's
                        // bytes. BitmapFactory returns null for data it cannot decode, and the
                        // image view is then cleared.
                        logo = BitmapFactory.decodeStream(zis);

                        logoImageView.setImageBitmap(logo);

                    } else if (filename.equals("thumbnail@2x.png")) {
                        // Gives the thumbnail a white frame 3 dp wide, converted to pixels for the
                        // screen density by Util.dipToPixels.
                        int padding = Util.dipToPixels(this, 3.0f);
                        thumbnailImageView.setPadding(padding, padding,
                                padding, padding);
                        thumbnailImageView.setBackgroundColor(Color.WHITE);
                        thumbnailImageView.setImageBitmap(BitmapFactory.decodeStream(zis));

                    } else if (filename.equals("background@2x.png")) {
                        // blurring the background image
                        Bitmap bitmapBackground = BitmapFactory.decodeStream(zis);
                        // The background image is blurred with radius 50 by Util.fastblur and set
                        // as the background of the ticket's main layout.
                        parentMainRelativeLayout.setBackgroundDrawable(new BitmapDrawable(
                                getResources(), Util.fastblur(bitmapBackground, 50)));
                    }
                } catch (IOException e) {
                    // A read error in one entry ends the loop. Views already filled from earlier
                    // entries stay as they are.
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Because finish is overridden, every close takes this slide animation, including the
        // error paths in onCreate. The transition is replaced right after super.finish.
        super.finish();
        // replace the default closing animation with our own
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding, the Facebook login result would never reach the callback
        // registered in sharePassOnFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when every element of subset is contained in superset, and true for an empty
     * subset. For example, ["a"] against ["a", "b"] gives true, and ["c"] against the same gives
     * false.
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

    private void animatedStartActivity() {
        final Intent intent = new Intent(this, DetailInfoActivity.class);
        // The pass location goes under "uriString", the same key onCreate reads, so the next
        // screen can open the same archive.
        intent.putExtra("uriString", uri.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NO_ANIMATION stops the system transition from playing on top of the custom flip
        // animation, which has already run by the time the activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The activity starts only in the listener, after the flip-out animation of the main
        // layout has finished.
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
        // The flip-in animation plays only when the shared global flag is set, and the flag is
        // cleared at once, so later resumes do not play it again.
        if (Global.flipAnimationStatus) {
            ActivitySwitcher.animationIn(parentMainRelativeLayout,
                    getWindowManager());
            Global.flipAnimationStatus = false;
        }
        super.onResume();
    }

    /**
     * Sizes the scroller's pages so that, with the menu open, the slide button stays visible
     * beside it.
     */
    static class SizeCallbackForMenu implements SizeCallback {
        int btnWidth;
        View btnSlide;

        public SizeCallbackForMenu(View btnSlide) {
            super();
            this.btnSlide = btnSlide;
        }

        @Override
        public void onGlobalLayout() {
            // The button's measured width is saved here for getViewSize. Until this runs, btnWidth
            // is 0 and the menu gets the full width.
            btnWidth = btnSlide.getMeasuredWidth();
            System.out.println("btnWidth=" + btnWidth);

        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            // Every page gets the full size except page 0, the menu, which is narrower by the
            // button width. For example, w = 720 and btnWidth = 96 make the menu 624 pixels wide.
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;

            }

        }

    }

    /**
     * Toggles the menu by scrolling the horizontal scroller. The menu is page 0 at the left edge,
     * so scrolling to x = 0 shows it and scrolling to its own width hides it.
     */
    static class ClickListenerForScrolling implements OnClickListener {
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
            // The width is measured at click time. With a 624-pixel menu, closing scrolls to x =
            // 624, which puts the ticket page at the left edge.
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
            // menuOut changes only here. A drag that moves the scroller leaves it unchanged, so
            // the next click acts on the stored state.
            menuOut = !menuOut;
        }
    }

    /**
     * Needs shareBitmap only as proof that the download worked. The post's image is fetched by its
     * server URL instead. The login result arrives later through onActivityResult and
     * callbackManager, and only then is the share dialog opened.
     */
    private void sharePassOnFacebook() {
        if (shareBitmap != null) {
            manager = LoginManager.getInstance();
            manager.logInWithPublishPermissions(this, permissionNeeds);
            manager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            System.out.println("congrats");
                            Toast.makeText(
                                    ViewFirstEventTicketActivity.this,
                                    "Please wait...",
                                    Toast.LENGTH_SHORT).show();

                            shareDialog = new ShareDialog(
                                    ViewFirstEventTicketActivity.this);

                            // When the link dialog cannot be shown, nothing appears and no message
                            // is given.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                // The image URL is the same getShareImage address the background
                                // task downloads from, and the link is the short URL, or its
                                // placeholder text when the lookup failed.
                                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                        .setContentTitle("Ticketfold")
                                        .setContentDescription(
                                                "Offer : " + mPassShortURL)

                                        .setImageUrl(
                                                Uri.parse(Global.remoteAPIUrl + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumberPass)))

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
                                    ViewFirstEventTicketActivity.this,
                                    "cancel",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            System.out.println("onError");
                            Toast.makeText(
                                    ViewFirstEventTicketActivity.this,
                                    "onError",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

        } else {
            Toast.makeText(this, getString(R.string.nothing_to_share),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sharePassOnTwitter() {
        if (shareBitmap != null) {
            boolean isShared = false;
            try {
                // creating intent for sharing message and image
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("*/*");

                List<ResolveInfo> resInfo = getPackageManager()
                        .queryIntentActivities(share, 0);
                for (int i = 0, len = resInfo.size(); i < len; i++) {
                    ResolveInfo ri = resInfo.get(i);
                    // The first installed ACTION_SEND target whose activity class name contains
                    // "twitter" is used. When none matches, isShared stays false and the install
                    // prompt below is shown.
                    if (ri.activityInfo.name.contains("twitter")) {
                        isShared = true;
                        ActivityInfo activity = ri.activityInfo;
                        // The intent is explicit for the matched component. It carries the message
                        // text with the short URL and an image URI that Util.getImageUri builds
                        // from shareBitmap.
                        ComponentName name = new ComponentName(
                                activity.applicationInfo.packageName,
                                activity.name);

                        // if you reach this place, it means twitter is available
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.setComponent(name);
                        intent.putExtra(Intent.EXTRA_TEXT, "Offer : "
                                + mPassShortURL);

                        intent.putExtra(Intent.EXTRA_STREAM,
                                Util.getImageUri(this, shareBitmap));

                        startActivity(intent);
                        break;
                    }
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getString(R.string.install_twitter), Toast.LENGTH_LONG)
                        .show();
            } catch (Exception ex) {
                Toast.makeText(this,
                        getString(R.string.share_on_twitter_failed),
                        Toast.LENGTH_LONG).show();
            }

            // isShared is set before startActivity, so a launch failure after a match shows only
            // the toast from the catch. The install prompt appears only when no class name
            // matched.
            if (!isShared) {
                Toast.makeText(this,
                        getString(R.string.install_twitter), Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(this, getString(R.string.nothing_to_share),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sharePassViaEmail() {
        if (shareBitmap != null) {
            boolean isShared = false;

            try {

                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                // The second setType replaces the first, so the intent is resolved with type
                // message/rfc822.
                emailIntent.setType("application/octet-stream");
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Offer");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Offer : " + mPassShortURL + "\nShare from Pocket App");

                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        Util.getImageUri(this, shareBitmap));

                // Lists the activities that accept this mail intent and sends through the first
                // whose class name contains "mail", addressing it as an explicit component.
                PackageManager pm = getApplicationContext()
                        .getPackageManager();
                List<ResolveInfo> appsList = pm.queryIntentActivities(
                        emailIntent, 0);

                ComponentName name;
                for (ResolveInfo resolveInfo : appsList) {
                    if ((resolveInfo.activityInfo.name
                            .contains("com.android.email.activity.MessageCompose"))
                            || (resolveInfo.activityInfo.name.contains("mail"))) {

                        ActivityInfo activity = resolveInfo.activityInfo;
                        name = new ComponentName(
                                activity.applicationInfo.packageName,
                                activity.name);
                        emailIntent.setComponent(name);

                        startActivity(emailIntent);
                        isShared = true;
                        break;
                    }
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getString(R.string.share_vis_mail_failed),
                        Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(this,
                        getString(R.string.share_vis_mail_failed),
                        Toast.LENGTH_LONG).show();
            }

            // Shown also after a failure caught above, since isShared is set only after
            // startActivity returned normally.
            if (!isShared) {
                Toast.makeText(this, getString(R.string.install_mail_app),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.nothing_to_share),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the share image and looks up the pass's short URL for the given serial number. It
     * then runs the share chosen by mShareOn: "facebook", "twitter", "email" or "mms", matched
     * ignoring case.
     */
    private class GetShareBitmapWithShortURLAsyncTask extends
            AsyncTask<Void, Void, Void> {

        /**
         * A spinner that cannot be cancelled and stays up during both requests, so the user cannot
         * trigger another share meanwhile.
         */
        private ProgressDialog pDialog;
        private String mSerialNumber = "0";
        private String mShareOn;

        public GetShareBitmapWithShortURLAsyncTask(String serialNumber,
                String shareOn) {
            mSerialNumber = serialNumber;
            mShareOn = shareOn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ViewFirstEventTicketActivity.this);
            pDialog.setMessage("Please wait..");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // The two requests are independent. A failure in this one leaves shareBitmap null
                // but does not stop the short-URL lookup below.
                HttpGet httpGet = new HttpGet(Global.remoteAPIUrl
                        + "/getShareImage?serialnumber=" + Uri.encode(mSerialNumber));
                HttpClient httpClient = Util.getHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream inputStream = httpEntity.getContent();

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(
                            inputStream);

                    // A non-200 reply or an undecodable body leaves shareBitmap null, and
                    // onPostExecute then shows the nothing-to-share toast. consume releases the
                    // entity after decoding.
                    shareBitmap = BitmapFactory
                            .decodeStream(bufferedInputStream);
                    EntityUtils.consume(httpEntity);
                }
            } catch (Exception e) {
            }

            try {
                HttpGet httpGet = new HttpGet(Global.remoteAPIUrl
                        + "/getPassTemplatebySN/" + Uri.encode(mSerialNumber));
                HttpClient httpClient = Util.getHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    String serverResponse = EntityUtils.toString(
                            httpResponse.getEntity(), HTTP.UTF_8);

                    // The reply is expected to be a JSON array whose first object holds
                    // "ShortUrl". On any failure, mPassShortURL keeps its previous value.
                    if (serverResponse != null
                            && !serverResponse.equals("")) {
                        JSONArray jsonArrayForTemplates = new JSONArray(
                                serverResponse);

                        JSONObject jsonObject = (JSONObject) jsonArrayForTemplates
                                .get(0);
                        mPassShortURL = jsonObject.getString("ShortUrl");
                    }
                }
            } catch (Exception ex) {
                 Log.v("Pocket", String.valueOf(ex.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Errors from closing the dialog are ignored, so the share step below still runs.
                pDialog.cancel();
            } catch (Exception ex) {
            }
            // The share runs when the image arrived, even if the short URL did not. A tag other
            // than the four known names does nothing at all.
            if ((mShareOn != null) && (shareBitmap != null)) {
                if (mShareOn.equalsIgnoreCase("facebook")) {
                    sharePassOnFacebook();
                } else if (mShareOn.equalsIgnoreCase("twitter")) {
                    sharePassOnTwitter();
                } else if (mShareOn.equalsIgnoreCase("email")) {
                    sharePassViaEmail();
                } else if (mShareOn.equalsIgnoreCase("mms")) {
                    sharePassViaMMS();
                }

            } else {
                Toast.makeText(ViewFirstEventTicketActivity.this,
                        getString(R.string.nothing_to_share),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void sharePassViaMMS() {
        if (shareBitmap != null) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // First tries the stock messaging app's compose screen by explicit class name. Any
                // exception, such as the component being absent, falls back to a plain ACTION_SEND
                // with the same image.
                sendIntent.setClassName("com.android.mms",
                        "com.android.mms.ui.ComposeMessageActivity");
                sendIntent
                        .putExtra("sms_body", "Offer : " + mPassShortURL);

                sendIntent.putExtra(Intent.EXTRA_STREAM,
                        Util.getImageUri(this, shareBitmap));
                sendIntent.setType("image/*");
                startActivity(sendIntent);
            } catch (Exception ex) {

                try {
                    Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
                    // The fallback puts the message in EXTRA_TEXT instead of "sms_body" and names
                    // no component, so the system picks the target. When that launch also fails,
                    // the install-SMS toast is shown.
                    fallbackIntent.putExtra("address", "");

                    fallbackIntent.putExtra(Intent.EXTRA_TEXT, "Offer : "
                            + mPassShortURL);
                    fallbackIntent.putExtra(Intent.EXTRA_STREAM,
                            Util.getImageUri(this, shareBitmap));

                    fallbackIntent.setType("image/*");
                    startActivity(fallbackIntent);

                } catch (Exception e) {
                    Toast.makeText(this,
                            getString(R.string.install_sms_app),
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

        // Frees the share image's pixel memory when the screen is destroyed. Errors from recycling
        // are ignored.
        if (shareBitmap != null) {
            try {
                shareBitmap.recycle();
            } catch (Exception ex) {
            }
        }
    }

}
