/*
 * Shows a preview of an event-ticket pass and saves it when the user confirms. The pass is a zip
 * archive named by the "uriString" and "scheme" intent extras. onCreate binds the views first,
 * then streams the archive into handleZipInput. That method fills the views and sets the
 * serialNumber, mGeoFenceList and expiry fields, which the add button's CopyingFileToSDCard task
 * then uses. The task records the pass and its locations in LocalDatabase, starts a LocationClient
 * so that onConnected can register geofences, and for a new pass posts the cached GCM registration
 * id to the remote API. The registration id is cached in shared preferences together with the app
 * version it was obtained under.
 */
package com.bridetro.passwallet;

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
import android.graphics.drawable.BitmapDrawable;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * For every LocationClient it creates, the activity passes itself as the connection callbacks, the
 * failure listener and the geofence-result listener. The whole geofence registration flow
 * therefore runs through onConnected, onConnectionFailed and onAddGeofencesResult below.
 */
@SuppressLint("NewApi")
public class FirstEventAddActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener {
    /**
     * Preference key for the versionCode stored beside the registration id. getRegistrationId
     * compares it with the running version and drops the cached id when they differ.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Preference key for the cached GCM registration id, written by storeRegistrationId and read
     * by getRegistrationId.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private Context context;
    private ImageView thumbnailImageView;
    private ImageView qrCodeImageView;
    private TextView primaryFieldLabel;
    private TextView primaryFieldValue;
    private TextView secondaryFieldLabel;
    private TextView secondaryFieldValue;
    private ProgressBar mProgressBar;
    /**
     * Filled by handleZipInput. The primary and secondary field blocks both write label1ToBeShared
     * and value1ToBeShared, and all auxiliary slots write label2ToBeShared and value2ToBeShared.
     * After parsing, each pair therefore holds the last field read into it.
     */
    private String label1ToBeShared = "";
    private String label2ToBeShared = "";
    private String value1ToBeShared = "";
    private String value2ToBeShared = "";
    /**
     * Stays empty until pass.json supplies a serialNumber. The add button does nothing while it is
     * empty. Once set, it names the copied file and is the key for the LocalDatabase rows.
     */
    private String serialNumber = "";
    private String logoText = "";
    private Bitmap logo;
    private Target target;
    /**
     * Null unless pass.json has an expirationDate. Null makes the date parse throw, so the pass is
     * treated as not expired.
     */
    private String expirationDate;
    /**
     * Set during pass.json parsing, and only while the barcode section is handled. There it
     * switches the code image to the expired drawable. It is reset to false right after that
     * section.
     */
    private boolean isOfferExpired;
    private String TAG = "Pocket";
    private LinearLayout bottomLayout;
    private LinearLayout parentMainRelativeLayout;
    /**
     * Sender id passed to gcm.register in registerInBackground.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_MESSAGE = "message";
    private GoogleCloudMessaging gcm;
    /**
     * Empty string means there is no usable registration. It stays null when Play Services is
     * unavailable, and CopyingFileToSDCard checks for both cases before posting it.
     */
    private String regid;
    /**
     * Copied from the "scheme" extra. The value "content" selects the content resolver for reading
     * and the copy into Downloads when saving. Any other value reads and stores the URI's own
     * path.
     */
    String scheme;
    private AndroidLogger logger;
    /**
     * Created only by CopyingFileToSDCard after a pass with locations has been stored. It is
     * disconnected in onAddGeofencesResult or onDestroy.
     */
    private LocationClient locationClient;
    /**
     * Built from the pass.json "locations" array, one entry per location, each with a random id
     * and radius "200". It is null when the pass has no locations.
     */
    private ArrayList<GeoFence> mGeoFenceList;
    boolean menuOut = false;

    // path where pass file will be stored
    private String uriPathToSave;


    /**
     * Set to this instance in onCreate, so other code can reach the open pass screen through the
     * class.
     */
    public static Activity passFileActivity;

    private ImageView logoImageView;
    private TextView auxiliaryFieldsLabel1;
    private TextView auxiliaryFieldsValue1;
    private TextView auxiliaryFieldsLabel2;
    private TextView auxiliaryFieldsValue2;
    private TextView auxiliaryFieldsLabel3;
    private TextView auxiliaryFieldsValue3;
    private TextView logoTextView;
    private TextView headerTextView;
    private TextView headerValueTextView;
    private TextView barCodeValueTextView;
    private String headerText = "";
    private Uri uri;
    private File file;

    private Button cancelBtn;
    private Button addBtn;

    /**
     * Steps run in a fixed order. The window feature and layout come first, then GCM set-up, then
     * setupUI, then parsing. setupUI must precede handlePkpassFile because handleZipInput writes
     * straight into the bound views. Any exception in the sequence shows the corrupt-file toast
     * and closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Requested before setContentView, because Android accepts window features only before
            // content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_add_cancel_event_first_passfile);

            this.logger = AndroidLogger.getLogger(this, "YOUR_LOGENTRIES_TOKEN", false); //fill the token generated
            // On low and default density screens the global QR postfix is overwritten with "2/2".
            // Other densities keep whatever value Global already holds. The postfix later goes
            // into the barcode image URL.
            int density = getResources().getDisplayMetrics().densityDpi;
            if (density == DisplayMetrics.DENSITY_LOW) {
                Global.postFixForQrCodeFormatTag = "2/2";
            } else if (density == DisplayMetrics.DENSITY_DEFAULT) {
                Global.postFixForQrCodeFormatTag = "2/2";
            }

            passFileActivity = this;
            this.context = getApplicationContext();
            // GCM is touched only when Play Services is available. A background registration
            // starts only if no valid cached id exists and the network is up. Otherwise regid
            // keeps the cached value, or stays null without Play Services.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                regid = getRegistrationId(context);

                if (regid.isEmpty()) {
                    if (Util.isNetworkAvailable(context)) {
                        registerInBackground();
                    }
                }
            }

            setupUI();

            uri = Uri.parse(getIntent().getStringExtra("uriString"));
            // Grants read access on the incoming URI to this app's own package before it is
            // opened.
            context.grantUriPermission("com.bridetro.passwallet", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            scheme = getIntent().getStringExtra("scheme");
            // For non-content schemes this incoming URI string is what gets stored. The content
            // branch of CopyingFileToSDCard replaces it with the file URI of the Downloads copy.
            uriPathToSave = uri.toString();
            // Used for the validity check and, for non-content schemes, to open the pass at its path.
            file = new File(uri.getPath());
            // Only a file accepted by Util.isValid is parsed. Otherwise a toast is shown and the
            // activity finishes without showing anything.
            if (Util.isValid(file)) {
                // Above API level Lollipop, fine location must be granted before the pass is read.
                // Without it, requestPermission runs and parsing moves to
                // onRequestPermissionsResult. If the user denies it, the pass is never parsed,
                // serialNumber stays empty and the add button does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    if (!(checkPermission())) {
                        requestPermission();
                    } else {
                        handlePkpassFile(scheme);
                    }
                } else {
                    handlePkpassFile(scheme);
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG)
                        .show();
                finish();
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
            logger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding first type of event pass.");
            this.finish();
        }


    }

    /**
     * Opens the pass either through the content resolver or at the URI's own path, then hands the
     * stream to handleZipInput. An open failure is only logged, and the screen stays empty.
     */
    private void handlePkpassFile(String scheme) {
        if ("content".equals(scheme)) {
            try {
                InputStream attachment = (getContentResolver()
                        .openInputStream(uri));
                // handleZipInput catches its own exceptions, so the close on the next line runs
                // once the stream has opened.
                handleZipInput(attachment);
                attachment.close();
            } catch (IOException e) {
                e.printStackTrace();
                logger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding coupon pass.");
            }
        } else {
            try {
                // For non-content schemes the file is opened at the URI's own path.
                FileInputStream fis = new FileInputStream(file);
                handleZipInput(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                logger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding coupon pass.");
            }
        }
    }

    /**
     * Both paths are canonicalised, which resolves "." and "..", and the base gets a trailing
     * separator. With base /sdcard/Download, the target /sdcard/Download/x passes, while
     * /sdcard/Download/../x becomes /sdcard/x and fails. The separator also stops a sibling such
     * as /sdcard/Download2/x from matching. A target equal to the base itself fails.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the cached id only when one is stored and was saved under the current versionCode.
     * Otherwise it returns the empty string, which onCreate takes as a signal to register again.
     * It never returns null.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Shows a modal spinner, registers with GCM on the background thread, and stores the resulting
     * id. The dialog cannot be cancelled by the user and is closed only in onPostExecute.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            private ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(FirstEventAddActivity.this);
                pDialog.setMessage(context.getString(R.string.please_wait));
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                String msg;
                try {
                    // gcm is normally set in onCreate. It is created here as well in case it is
                    // still null when the task runs.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // At most three register calls, each made only while regid is still empty. The
                    // loop stops as soon as an id is held. An IOException from register skips the
                    // rest of the loop and the store, and the exception text becomes the result.
                    int mRetry = 3;
                    for (int i = 0; i < mRetry; i++) {
                        if (regid != null && regid.equals("")) {
                            regid = gcm.register(SENDER_ID);
                        } else {
                            break;
                        }
                    }
                    msg = "Device registered, registration ID=" + regid;
                    // Stores the id with the current versionCode, so getRegistrationId accepts it
                    // until the app version changes.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                // The message is only returned. onPostExecute ignores it and just closes the
                // dialog.
                return msg;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Any exception from closing the dialog is dropped.
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Writes the id and versionCode together so they always match. commit writes synchronously,
     * which is acceptable here because it runs on the background thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Reads this package's versionCode. Asking for the app's own package name should not fail, so
     * a NameNotFoundException is turned into an unchecked exception.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The preference file is named after GenericOfferAddActivity's simple class name, not this
     * class. The registration id cached here is therefore the one found by any code that opens
     * preferences under that name.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(GenericOfferAddActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * True only for ConnectionResult.SUCCESS. Any other status just disables the GCM and geofence
     * steps, and no error dialog is shown.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;

    }


    /**
     * Binds every view that handleZipInput fills and wires three click handlers. The flip image
     * opens the detail screen, cancel closes the screen, and add saves the pass. It must run
     * before any parsing, or the view fields are still null.
     */
    public void setupUI() {
        this.logoImageView = (ImageView) findViewById(R.id.logo);
        this.parentMainRelativeLayout = (LinearLayout) findViewById(R.id.parentMainLayout);
        this.thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
        this.primaryFieldLabel = (TextView) findViewById(R.id.primaryFieldsLabel);
        this.primaryFieldValue = (TextView) findViewById(R.id.primaryFieldsValue);
        this.secondaryFieldLabel = (TextView) findViewById(R.id.secondaryFieldsLabel);
        this.secondaryFieldValue = (TextView) findViewById(R.id.secondaryFieldsValue);
        this.mProgressBar = (ProgressBar) findViewById(R.id.couponProgressBar);

        this.auxiliaryFieldsLabel1 = (TextView) findViewById(R.id.auxiliaryFieldsLabel1);
        this.auxiliaryFieldsValue1 = (TextView) findViewById(R.id.auxiliaryFieldsValue1);

        this.auxiliaryFieldsLabel2 = (TextView) findViewById(R.id.auxiliaryFieldsLabel2);
        this.auxiliaryFieldsValue2 = (TextView) findViewById(R.id.auxiliaryFieldsValue2);

        this.auxiliaryFieldsLabel3 = (TextView) findViewById(R.id.auxiliaryFieldsLabel3);
        this.auxiliaryFieldsValue3 = (TextView) findViewById(R.id.auxiliaryFieldsValue3);

        this.logoTextView = (TextView) findViewById(R.id.logoTextView);
        this.headerTextView = (TextView) findViewById(R.id.headerTextView);
        this.headerValueTextView = (TextView) findViewById(R.id.headerTextViewValue);
        this.barCodeValueTextView = (TextView) findViewById(R.id.barCodevaluetextView);
        this.qrCodeImageView = (ImageView) findViewById(R.id.qrCode);
        this.bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

        // detailInfoImageView is declared near the end of the class.
        this.detailInfoImageView = (ImageView) findViewById(R.id.flipImageView);
        this.detailInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Show the detail information
                animatedStartActivity();
            }
        });

        this.cancelBtn = (Button) findViewById(R.id.cancleBtn);
        this.cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The add button only starts the save task. The task finishes this screen and opens
        // WelcomeActivity when it is done.
        this.addBtn = (Button) findViewById(R.id.addBtn);
        this.addBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is stored for a pass that was not read.
                if (!serialNumber.equals("")) {
                    new CopyingFileToSDCard().execute();
                }
            }
        });
    }


    /**
     * Saves the previewed pass. For content URIs it first copies the archive into the public
     * Downloads folder. It then inserts or updates the LocalDatabase row and location points for
     * serialNumber, starts geofence registration, and posts the registration id for new passes.
     * onPostExecute closes this screen and opens WelcomeActivity.
     */
    private class CopyingFileToSDCard extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        /**
         * True only when LocalDatabase had no row for serialNumber and one was inserted. Only then
         * is the registration id posted to the server.
         */
        private boolean isNewPass = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(FirstEventAddActivity.this);
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            if ("content".equals(scheme)) {
                try {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The copy is named serialNumber followed by "pass.pkpass". For serial "A1"
                    // that is Download/A1pass.pkpass. A serial whose path parts resolve outside
                    // Downloads fails isInsideFolder. The resulting IOException reaches the catch
                    // at the end of this branch, so neither the file nor the database is written.
                    String destinationFilename = downloadsDir + "/" + serialNumber + "pass.pkpass";
                    if (!isInsideFolder(downloadsDir, new File(destinationFilename))) {
                        throw new IOException("Invalid pass file name: " + serialNumber);
                    }
                    {
                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        InputStream attachment = null;
                        try {
                            // If opening fails, attachment stays null. The copy below then fails
                            // inside its own try, and that failure goes on to the catch at the end
                            // of this branch, so nothing is stored.
                            attachment = (getContentResolver().openInputStream(uri));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Pass could not be opened.");
                        }
                        try {
                            bis = new BufferedInputStream(attachment);
                            // Opened with append false, so saving the same serial again overwrites
                            // the earlier copy.
                            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
                            byte[] buf = new byte[1024];
                            int count;
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((count = bis.read(buf)) != -1) {
                                bos.write(buf, 0, count);
                            }
                        } catch (IOException e) {
                            // Rethrown so the outer catch skips the database step. The finally
                            // block still closes both streams first.
                            throw e;
                        } finally {
                            try {
                                if (bis != null) bis.close();
                                if (bos != null) bos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Rebuilds the same destination path. uriPathToSave becomes its file URI, so
                    // the database points at the Downloads copy and not at the content URI.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + serialNumber + "pass.pkpass");
                    uriPathToSave = Uri.fromFile(new File(file.getAbsolutePath())).toString();

                    LocalDatabase table = new LocalDatabase(getApplicationContext());
                    // An empty result means no row exists for this serial. That selects insert
                    // over update and decides whether the pass counts as new.
                    String uriString = table.fetchPassFileContent(serialNumber);
                    if (uriString.equals("")) {
                        table.insertPassFileContentData(uriPathToSave, serialNumber);
                        isNewPass = true;
                        // Location rows are written and geofences registered only when the pass
                        // has locations. connect returns at once, and the fences are added later
                        // in onConnected from mGeoFenceList.
                        if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
                            for (int i = 0; i < mGeoFenceList.size(); i++) {
                                table.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID, serialNumber,
                                        mGeoFenceList.get(i).latitude, mGeoFenceList.get(i).longitude,
                                        mGeoFenceList.get(i).mNotificationMessage);
                            }
                            if (checkPlayServices()) {
                                locationClient = new LocationClient(FirstEventAddActivity.this,
                                        FirstEventAddActivity.this, FirstEventAddActivity.this);
                                locationClient.connect();
                            }
                        }
                    } else {
                        // An existing row gets the new path. Old location rows are replaced only
                        // when the new pass has locations, so a pass without locations keeps the
                        // old rows.
                        table.updatePassFileContentData(uriPathToSave, serialNumber);
                        if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
                            table.deleteGeoFenceLocationPoints(serialNumber);
                            for (int i = 0; i < mGeoFenceList.size(); i++) {
                                table.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID, serialNumber,
                                        mGeoFenceList.get(i).latitude, mGeoFenceList.get(i).longitude,
                                        mGeoFenceList.get(i).mNotificationMessage);
                            }
                            if (checkPlayServices()) {
                                locationClient = new LocationClient(FirstEventAddActivity.this,
                                        FirstEventAddActivity.this, FirstEventAddActivity.this);
                                locationClient.connect();
                            }
                        }
                    }
                    table.close();

                } catch (Exception e) {
                    logger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding first type of event pass.");
                }
            } else {
                // Non-content schemes are not copied. The incoming URI string set in onCreate is
                // stored as the pass path, with the same insert-or-update rules as the content
                // branch.
                LocalDatabase table = new LocalDatabase(getApplicationContext());
                String uriString = table.fetchPassFileContent(serialNumber);
                if (uriString.equals("")) {
                    table.insertPassFileContentData(uriPathToSave, serialNumber);
                    isNewPass = true;
                    if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
                        for (int i = 0; i < mGeoFenceList.size(); i++) {
                            table.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID, serialNumber,
                                    mGeoFenceList.get(i).latitude, mGeoFenceList.get(i).longitude,
                                    mGeoFenceList.get(i).mNotificationMessage);
                        }
                        if (checkPlayServices()) {
                            locationClient = new LocationClient(FirstEventAddActivity.this,
                                    FirstEventAddActivity.this, FirstEventAddActivity.this);
                            locationClient.connect();
                        }
                    }
                } else {
                    table.updatePassFileContentData(uriPathToSave, serialNumber);
                    if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
                        table.deleteGeoFenceLocationPoints(serialNumber);
                        for (int i = 0; i < mGeoFenceList.size(); i++) {
                            table.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID, serialNumber,
                                    mGeoFenceList.get(i).latitude, mGeoFenceList.get(i).longitude,
                                    mGeoFenceList.get(i).mNotificationMessage);
                        }
                        if (checkPlayServices()) {
                            locationClient = new LocationClient(FirstEventAddActivity.this,
                                    FirstEventAddActivity.this, FirstEventAddActivity.this);
                            locationClient.connect();
                        }
                    }
                }
                table.close();
            }

            // The server is told about the pass only for a newly inserted pass, with network
            // available and a non-empty registration id. Updates to an existing pass send nothing.
            if (Util.isNetworkAvailable(FirstEventAddActivity.this) && isNewPass) {
                if (regid != null && !regid.equals("") && serialNumber != null) {
                    //Sending Registration Id to the API:
                    String WEB_API = Global.remoteAPIUrl + "/gcmRegisterPass";
                    HttpPost httppost = new HttpPost(WEB_API);
                    HttpClient client = Util.getHttpClient();
                    try {
                        httppost.addHeader("Content-Type", "application/json");

                        // The body is a JSON object with registrationId, a fixed
                        // passTypeIdentifier and serialNumber. The response is not read.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("registrationId", regid);
                        jsonObject.put("passTypeIdentifier", "pass.com.example.alpha");
                        jsonObject.put("serialNumber", serialNumber);

                        StringEntity stringEntity = new StringEntity(jsonObject.toString());
                        httppost.setEntity(stringEntity);
                        client.execute(httppost);
                    } catch (ClientProtocolException e) {
                        Log.v(TAG, e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                    } catch (IOException e) {
                        Log.v(TAG, e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                    } catch (Exception e) {
                        Log.v(TAG, e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                pDialog.cancel();
            } catch (Exception e) {
                Log.v("Pocket", e.getMessage() != null ? e.getMessage() : "Dialog could not be closed.");
            }
            finish();

            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
        }
    }

    /**
     * Walks the archive entries in stream order, so pass.json and the images can come in any
     * order. pass.json fills the text, the barcode, the expiry state, serialNumber and
     * mGeoFenceList. The logo, thumbnail and background images are decoded straight from the entry
     * stream, and any other entry is skipped. An exception stops the walk but keeps whatever was
     * already shown.
     */
    private void handleZipInput(InputStream in) {
        ZipInputStream zis;
        try {

            zis = new ZipInputStream(in);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (filename.equals("pass.json")) {
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    // ZipInputStream returns -1 at the end of the current entry, so the loop
                    // collects exactly this entry's bytes.
                    while ((count = zis.read(buffer, 0, buffer.length)) >= 0) {
                        sb.write(buffer, 0, count);
                    }
                    JSONObject eventTicket = new JSONObject(sb.toString("UTF-8"));

                    // A missing or unparsable colour stays null. Labels then fall back to black
                    // and values to white.
                    int[] labelRGB = null;
                    int[] foreGroundRGB = null;
                    try {
                        // Each key is read in its own try, so a missing key leaves that field
                        // unchanged without stopping the rest. A pass with no serialNumber leaves
                        // it empty, and the add button then does nothing.
                        expirationDate = eventTicket.getString("expirationDate");
                    } catch (Exception e) {
                    }

                    try {
                        labelRGB = Util.parse(eventTicket.getString("labelColor"));
                    } catch (Exception e) {
                    }

                    try {
                        foreGroundRGB = Util.parse(eventTicket.getString("foregroundColor"));
                    } catch (Exception e) {
                    }

                    try {
                        serialNumber = eventTicket.getString("serialNumber");
                    } catch (Exception e) {
                    }

                    try {
                        logoText = eventTicket.getString("logoText");
                        if (foreGroundRGB != null) {
                            logoTextView.setTextColor(Color.rgb(foreGroundRGB[0], foreGroundRGB[1], foreGroundRGB[2]));
                        } else {
                            logoTextView.setTextColor(Color.WHITE);
                        }
                    } catch (Exception e) {
                    }
                    // Set in a separate try, so the text is still applied when the logoText key is
                    // missing, in which case logoText keeps its earlier value.
                    try {
                        logoTextView.setText(logoText);
                    } catch (Exception e) {

                    }
                    // The zone is read from the date itself: a trailing "Z" is UTC, "+01:00" an
                    // offset. When expirationDate is missing it is null, parse throws, and the
                    // pass counts as not expired.
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssXXX");
                        long expiredTime = formatter.parse(expirationDate).getTime();
                        long currentTime = System.currentTimeMillis();
                        // A negative difference means the date lies in the past. A date one second
                        // ago gives about -1000 ms and marks the pass expired, while any future
                        // date leaves the flag false.
                        if ((expiredTime - currentTime) < 0) {
                            isOfferExpired = true;
                        }
                    } catch (Exception e) {

                    }

                    // Missing message or format throws and ends up in the catch below, which hides
                    // the bottom area. altText is read with optString, so a missing value just
                    // gives an empty caption.
                    try {
                        JSONObject barcodeJSONObject = eventTicket.getJSONObject("barcode");
                        String barcodeText = barcodeJSONObject.optString("altText");
                        String message = barcodeJSONObject.getString("message");
                        String format = barcodeJSONObject.getString("format");
                        String formatTag = Global.pdfFormatTag;
                        String postFix = Global.postFixForPdfFormatTag;
                        // Made visible before anything else in this block that can throw. The
                        // catch then hides it again with INVISIBLE, which keeps its space in the
                        // layout.
                        bottomLayout.setVisibility(View.VISIBLE);
                        boolean isBarcode = true;
                        // Formats are matched by lower-case substring, in the order aztec, PDF,
                        // QR. An unknown format keeps the PDF tag and postfix set above. Only QR
                        // clears isBarcode, so only QR codes get the QR variant of the expired
                        // image.
                        if (format.toLowerCase().contains(Global.aztecCode)) {
                            formatTag = Global.aztecCodeFormatTag;
                            postFix = Global.postFixForAztecCodeFormatTag;
                            isBarcode = true;
                        } else if (format.toLowerCase().contains(Global.pdfCode)) {
                            formatTag = Global.pdfFormatTag;
                            postFix = Global.postFixForPdfFormatTag;
                            isBarcode = true;
                        } else if (format.toLowerCase().contains(Global.qrCode)) {
                            formatTag = Global.qrCodeFormatTag;
                            postFix = Global.postFixForQrCodeFormatTag;
                            isBarcode = false;
                        }

                        // An expired pass shows a fixed expired drawable in place of the code.
                        // Nothing is fetched over the network, and the code text is hidden.
                        if (isOfferExpired) {
                            barCodeValueTextView.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            qrCodeImageView.setVisibility(View.VISIBLE);
                            if (isBarcode) {
                                qrCodeImageView.setImageResource(R.drawable.expired_barcode);
                            } else {
                                qrCodeImageView.setImageResource(R.drawable.expired_qrcode);
                            }

                        } else {
                            // The code encodes the message, URL-encoded, so stripping spaces from
                            // the built URL keeps those of the message.
                            String barcodeUrl = Util.getBarcodeBitmapUrl(Global.remoteBitmapUrl, formatTag, Uri.encode(message), postFix).replaceAll(" ", "");
                            // Kept in a field because Picasso holds targets only weakly. onDestroy
                            // also uses it to cancel the load.
                            target = new Target() {
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    //nothing to do here
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // The bitmap replaces the progress bar only on success.
                                    // onBitmapFailed does nothing, so on failure the progress bar
                                    // stays visible.
                                    if (bitmap != null) {
                                        mProgressBar.setVisibility(View.GONE);
                                        qrCodeImageView.setVisibility(View.VISIBLE);
                                        qrCodeImageView.setImageBitmap(bitmap);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable placeHolderDrawable) {
                                    //nothing to do here
                                }
                            };
                            Picasso.with(this).load(barcodeUrl).into(target);

                            barCodeValueTextView.setText(barcodeText);
                        }
                    } catch (Exception e) {
                        bottomLayout.setVisibility(View.INVISIBLE);
                        e.printStackTrace();
                    }

                    try {
                        // The flag only affected the barcode images above, and it is cleared once
                        // they have been chosen.
                        isOfferExpired = false;
                    } catch (Exception e) {

                    }

                    // Extracting all dynamic values of the event ticket:
                    try {
                        // A missing "eventTicket" object skips every field block below, and the
                        // views keep their layout state. Header, primary and secondary each use
                        // only the first element of their array.
                        JSONObject eventTicketJSONObject = eventTicket.getJSONObject("eventTicket");
                        try {
                            JSONArray headerFieldsJSONArray = eventTicketJSONObject.getJSONArray("headerFields");
                            if (headerFieldsJSONArray.length() > 0) {
                                JSONObject headerJSONObject = (JSONObject) headerFieldsJSONArray.get(0);
                                try {
                                    headerText = headerJSONObject.getString("value");
                                } catch (Exception e) {
                                }

                                try {
                                    headerTextView.setText(headerJSONObject.getString("label").toUpperCase());
                                    headerValueTextView.setText(headerText);

                                    if (foreGroundRGB != null) {
                                        headerTextView.setTextColor(Color.rgb(foreGroundRGB[0],
                                                foreGroundRGB[1],
                                                foreGroundRGB[2]));
                                        headerValueTextView.setTextColor(Color.rgb(foreGroundRGB[0],
                                                foreGroundRGB[1],
                                                foreGroundRGB[2]));
                                    } else {
                                        headerTextView.setTextColor(Color.WHITE);
                                        headerValueTextView.setTextColor(Color.WHITE);
                                    }

                                } catch (Exception e) {
                                }

                            }
                        } catch (Exception e) {
                        }

                        try {
                            JSONArray primaryFieldsJSONArray = eventTicketJSONObject.getJSONArray("primaryFields");
                            if (primaryFieldsJSONArray.length() > 0) {
                                JSONObject labelTextJSONObject = (JSONObject) primaryFieldsJSONArray.get(0);

                                try {
                                    label1ToBeShared = labelTextJSONObject.getString("label");
                                    primaryFieldLabel.setText(label1ToBeShared.toUpperCase());
                                    if (labelRGB != null) {
                                        primaryFieldLabel.setTextColor(Color.rgb(labelRGB[0],
                                                labelRGB[1],
                                                labelRGB[2]));
                                    } else {
                                        primaryFieldLabel.setTextColor(Color.BLACK);
                                    }

                                    // The view is made visible only for a non-empty label.
                                    // Otherwise it keeps whatever visibility it already had.
                                    if (!label1ToBeShared.equals("")) {
                                        primaryFieldLabel.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    value1ToBeShared = labelTextJSONObject.getString("value");
                                    primaryFieldValue.setText(value1ToBeShared);
                                    if (foreGroundRGB != null) {
                                        primaryFieldValue.setTextColor(Color.rgb(foreGroundRGB[0],
                                                foreGroundRGB[1],
                                                foreGroundRGB[2]));
                                    } else {
                                        primaryFieldValue.setTextColor(Color.WHITE);
                                    }

                                    if (!value1ToBeShared.equals("")) {
                                        primaryFieldValue.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            // Reached when primaryFields is missing or unreadable. Both views are
                            // hidden with GONE.
                            primaryFieldLabel.setVisibility(View.GONE);
                            primaryFieldValue.setVisibility(View.GONE);
                        }


                        try {
                            JSONArray secondaryFieldsJSONArray = eventTicketJSONObject.getJSONArray("secondaryFields");
                            if (secondaryFieldsJSONArray.length() > 0) {
                                JSONObject labelTextJSONObject = (JSONObject) secondaryFieldsJSONArray.get(0);

                                try {
                                    // The secondary field reuses label1ToBeShared and
                                    // value1ToBeShared. When a secondary field exists, they end up
                                    // holding its values and not the primary ones.
                                    label1ToBeShared = labelTextJSONObject.getString("label");
                                    secondaryFieldLabel.setText(label1ToBeShared.toUpperCase());
                                    if (labelRGB != null) {
                                        secondaryFieldLabel.setTextColor(Color.rgb(labelRGB[0],
                                                labelRGB[1],
                                                labelRGB[2]));
                                    } else {
                                        secondaryFieldLabel.setTextColor(Color.BLACK);
                                    }

                                    if (!label1ToBeShared.equals("")) {
                                        secondaryFieldLabel.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    value1ToBeShared = labelTextJSONObject.getString("value");
                                    secondaryFieldValue.setText(value1ToBeShared);
                                    if (foreGroundRGB != null) {
                                        secondaryFieldValue.setTextColor(Color.rgb(foreGroundRGB[0],
                                                foreGroundRGB[1],
                                                foreGroundRGB[2]));
                                    } else {
                                        secondaryFieldValue.setTextColor(Color.WHITE);
                                    }

                                    if (!value1ToBeShared.equals("")) {
                                        secondaryFieldValue.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            secondaryFieldLabel.setVisibility(View.GONE);
                            secondaryFieldValue.setVisibility(View.GONE);
                        }


                        // Auxiliary Fields
                        try {
                            // The first element always goes to slot 1. With exactly three
                            // elements, the second goes to slot 2 and the third to slot 3. With
                            // two, or with four or more, the second goes to slot 3 and slot 2
                            // stays unused, and later elements are ignored. For example, four
                            // elements fill slots 1 and 3 with elements 0 and 1.
                            JSONArray auxiliaryFieldsJSONArray = eventTicketJSONObject.getJSONArray("auxiliaryFields");
                            if (auxiliaryFieldsJSONArray.length() > 0) {
                                JSONObject labelTextJSONObject = (JSONObject) auxiliaryFieldsJSONArray.get(0);
                                try {
                                    label2ToBeShared = labelTextJSONObject.getString("label");
                                    auxiliaryFieldsLabel1.setText(label2ToBeShared.toUpperCase());
                                    if (labelRGB != null) {
                                        auxiliaryFieldsLabel1.setTextColor(Color.rgb(labelRGB[0],
                                                labelRGB[1],
                                                labelRGB[2]));
                                    } else {
                                        auxiliaryFieldsLabel1.setTextColor(Color.BLACK);
                                    }
                                    if (!label2ToBeShared.equals("")) {
                                        auxiliaryFieldsLabel1.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    value2ToBeShared = labelTextJSONObject.getString("value");
                                    auxiliaryFieldsValue1.setText(value2ToBeShared);
                                    if (foreGroundRGB != null) {
                                        auxiliaryFieldsValue1.setTextColor(Color.rgb(foreGroundRGB[0],
                                                foreGroundRGB[1],
                                                foreGroundRGB[2]));
                                    } else {
                                        auxiliaryFieldsValue1.setTextColor(Color.WHITE);
                                    }

                                    if (!value2ToBeShared.equals("")) {
                                        auxiliaryFieldsValue1.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }


                                try {
                                    if (auxiliaryFieldsJSONArray.length() >= 2) {
                                        JSONObject second = null;
                                        if (auxiliaryFieldsJSONArray.length() == 3) {
                                            second = (JSONObject) auxiliaryFieldsJSONArray.get(1);

                                            try {
                                                label2ToBeShared = second.getString("label");
                                                auxiliaryFieldsLabel2.setText(label2ToBeShared.toUpperCase());
                                                if (labelRGB != null) {
                                                    auxiliaryFieldsLabel2.setTextColor(Color.rgb(labelRGB[0],
                                                            labelRGB[1],
                                                            labelRGB[2]));
                                                } else {
                                                    auxiliaryFieldsLabel2.setTextColor(Color.BLACK);
                                                }
                                                if (!label2ToBeShared.equals("")) {
                                                    auxiliaryFieldsLabel2.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }

                                            try {
                                                value2ToBeShared = second.getString("value");
                                                auxiliaryFieldsValue2.setText(value2ToBeShared);
                                                if (foreGroundRGB != null) {
                                                    auxiliaryFieldsValue2.setTextColor(Color.rgb(foreGroundRGB[0],
                                                            foreGroundRGB[1],
                                                            foreGroundRGB[2]));
                                                } else {
                                                    auxiliaryFieldsValue2.setTextColor(Color.WHITE);
                                                }

                                                if (!value2ToBeShared.equals("")) {
                                                    auxiliaryFieldsValue2.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }

                                            JSONObject last = (JSONObject) auxiliaryFieldsJSONArray.get(2);
                                            try {
                                                label2ToBeShared = last.getString("label");
                                                auxiliaryFieldsLabel3.setText(label2ToBeShared.toUpperCase());
                                                if (labelRGB != null) {
                                                    auxiliaryFieldsLabel3.setTextColor(Color.rgb(labelRGB[0],
                                                            labelRGB[1],
                                                            labelRGB[2]));
                                                } else {
                                                    auxiliaryFieldsLabel3.setTextColor(Color.BLACK);
                                                }
                                                if (!label2ToBeShared.equals("")) {
                                                    auxiliaryFieldsLabel3.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }

                                            try {
                                                value2ToBeShared = last.getString("value");
                                                auxiliaryFieldsValue3.setText(value2ToBeShared);
                                                if (foreGroundRGB != null) {
                                                    auxiliaryFieldsValue3.setTextColor(Color.rgb(foreGroundRGB[0],
                                                            foreGroundRGB[1],
                                                            foreGroundRGB[2]));
                                                } else {
                                                    auxiliaryFieldsValue3.setTextColor(Color.WHITE);
                                                }

                                                if (!value2ToBeShared.equals("")) {
                                                    auxiliaryFieldsValue3.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            second = (JSONObject) auxiliaryFieldsJSONArray.get(1);
                                            try {
                                                label2ToBeShared = second.getString("label");
                                                auxiliaryFieldsLabel3.setText(label2ToBeShared.toUpperCase());
                                                if (labelRGB != null) {
                                                    auxiliaryFieldsLabel3.setTextColor(Color.rgb(labelRGB[0],
                                                            labelRGB[1],
                                                            labelRGB[2]));
                                                } else {
                                                    auxiliaryFieldsLabel3.setTextColor(Color.BLACK);
                                                }
                                                if (!label2ToBeShared.equals("")) {
                                                    auxiliaryFieldsLabel3.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }

                                            try {
                                                value2ToBeShared = second.getString("value");
                                                auxiliaryFieldsValue3.setText(value2ToBeShared);
                                                if (foreGroundRGB != null) {
                                                    auxiliaryFieldsValue3.setTextColor(Color.rgb(foreGroundRGB[0],
                                                            foreGroundRGB[1],
                                                            foreGroundRGB[2]));
                                                } else {
                                                    auxiliaryFieldsValue3.setTextColor(Color.WHITE);
                                                }

                                                if (!value2ToBeShared.equals("")) {
                                                    auxiliaryFieldsValue3.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }

                                    }
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {

                        }

                    } catch (Exception e) {

                    }

                    // Looks for any geoFence location Present in File:
                    try {
                        // Each location becomes a GeoFence with a random non-negative numeric id,
                        // the current serialNumber, a fixed radius of "200" and its relevantText.
                        // A location missing latitude, longitude or relevantText throws and stops
                        // the loop, and the list keeps the entries already added.
                        JSONArray locationPointsJSONArray = eventTicket.getJSONArray("locations");
                        if (locationPointsJSONArray.length() > 0) {
                            JSONObject mLocationJSONObject;
                            // Replaced with a new list each time pass.json is parsed. When there
                            // are no locations, an earlier list is left as it was.
                            mGeoFenceList = new ArrayList<GeoFence>();
                            for (int i = 0; i < locationPointsJSONArray.length(); i++) {
                                mLocationJSONObject = (JSONObject) locationPointsJSONArray.get(i);
                                mGeoFenceList.add(new GeoFence(String.valueOf(Math.abs(new Random().nextInt())),
                                        serialNumber, mLocationJSONObject.getString("latitude"),
                                        mLocationJSONObject.getString("longitude"), "200",
                                        mLocationJSONObject.getString("relevantText")));
                            }
                        }
                    } catch (Exception e) {
                    }

                } else if (filename.equals("logo@2x.png")) {
                    // Decodes from the zip stream positioned at this entry, so only the logo's
                    // bytes are read. The bitmap is also kept in the logo field.
                    logo = BitmapFactory.decodeStream(zis);
                    logoImageView.setImageBitmap(logo);
                } else if (filename.equals("thumbnail@2x.png")) {
                    // Three dp of padding over a white background draws a white frame around the
                    // thumbnail.
                    int padding = Util.dipToPixels(this, 3);
                    thumbnailImageView.setPadding(padding, padding, padding, padding);
                    thumbnailImageView.setBackgroundColor(Color.WHITE);
                    thumbnailImageView.setImageBitmap(BitmapFactory.decodeStream(zis));
                } else if (filename.equals("background@2x.png")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(zis);
                    // The background image is blurred with radius 50 by Util.fastblur and used as
                    // the whole layout's background.
                    Bitmap output = Util.fastblur(bitmap, 50);
                    parentMainRelativeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), output));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding first type of event pass.");
        }
    }

    /**
     * Every way of closing this screen uses the same slide transition: cancel, error, denied file
     * and the end of a save.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /* Start new activity */
    private void animatedStartActivity() {
        final Intent intent = new Intent(this, DetailInfoActivity.class);
        intent.putExtra("uriString", uri.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivitySwitcher.animationOut(parentMainRelativeLayout, getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Plays the in-animation on every resume, including the return from DetailInfoActivity,
        // and clears the global flip flag.
        ActivitySwitcher.animationIn(parentMainRelativeLayout, getWindowManager());
        Global.flipAnimationStatus = false;
        super.onResume();
    }

    /**
     * Toggles a side menu by scrolling the HorizontalScrollView. x = 0 reveals the menu and x =
     * menuWidth scrolls it off screen, and the flag flips on every click.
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
            // Measured at click time, so the hide position follows the menu's current laid-out
            // width.
            int menuWidth = menu.getMeasuredWidth();

            //Ensure menu is visible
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
     * Reports child view sizes to MyHorizontalScrollView. The child at index 0 is narrowed by the
     * slide button's width, so with w = 480 and btnWidth = 80 it gets 400. All other children keep
     * w and h.
     */
    static class SizeCallbackForMenu implements
            MyHorizontalScrollView.SizeCallback {
        int btnWidth;
        View btnSlide;

        public SizeCallbackForMenu(View btnSlide) {
            super();
            this.btnSlide = btnSlide;
        }

        @Override
        public void onGlobalLayout() {
            // Recorded on each global layout. Before the first layout, btnWidth is 0 and the first
            // child keeps the full width.
            btnWidth = btnSlide.getMeasuredWidth();
            System.out.println("btnWidth=" + btnWidth);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;
            }
        }
    }

    /**
     * Disconnects whatever status code is reported, so a failed add is not retried here.
     */
    @Override
    public void onAddGeofencesResult(int arg0, String[] arg1) {
        locationClient.disconnect();
    }

    /**
     * A failed connection leaves the fences unregistered. The location rows already written to the
     * database stay.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    /**
     * Builds one Geofence per GeoFence, firing on both enter and exit and never expiring. The
     * latitude, longitude and radius strings are parsed as numbers here, so malformed coordinates
     * from pass.json surface only at this point, as a NumberFormatException.
     */
    @Override
    public void onConnected(Bundle arg0) {
        if (mGeoFenceList != null && mGeoFenceList.size() > 0) {
            ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
            for (GeoFence geoFence : mGeoFenceList) {
                float radius = Float.valueOf(geoFence.radius);
                Geofence geofence = new Geofence.Builder()
                        .setRequestId(geoFence.geoFenceID)
                        .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER
                                        | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setCircularRegion(Double.valueOf(geoFence.latitude),
                                Double.valueOf(geoFence.longitude),
                                radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();

                geofenceList.add(geofence);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the service.
            // Every registered fence reports its transitions to GeofenceIntentService.
            PendingIntent geoFencePendingIntent =
                    PendingIntent.getService(this,
                            0,
                            new Intent(this, GeofenceIntentService.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            locationClient.addGeofences(geofenceList, geoFencePendingIntent, this);

        }
    }

    @Override
    public void onDisconnected() {

    }


    /**
     * The client is disconnected unless it is still connecting (onAddGeofencesResult disconnects
     * it then), and the pending Picasso load is cancelled so onBitmapLoaded cannot touch views
     * after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationClient != null && !locationClient.isConnecting()) {
            locationClient.disconnect();
        }
        if (target != null) {
            Picasso.with(this).cancelRequest(target);
        }
    }

    private ImageView detailInfoImageView;

    /**
     * Reports whether fine location is granted. onCreate uses this to decide whether to parse at
     * once or request the permission first.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to this screen's location request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private void requestPermission() {

        // When a rationale is due, the toast is shown before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(FirstEventAddActivity.this, getString(R.string.gps_permission_msg), Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only this screen's request code is handled. A grant parses the pass. A denial, or an
        // empty result from a cancelled dialog, shows the toast and leaves the preview empty.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handlePkpassFile(scheme);
                } else {
                    Toast.makeText(FirstEventAddActivity.this, getString(R.string.gps_permission_msg), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
