/*
 * Shows a preview of a pass archive that arrives through the launching intent, then stores it when
 * the user adds it. onCreate resolves the URI, checks the file and the location permission, and
 * passes the stream to handleZipInput. That method reads the zip entries, fills the views from
 * pass.json and the bundled images, and collects the pass's locations. The add button runs
 * CopyingFileToSDCard, which records the pass and its locations in LocalDatabase, connects a
 * LocationClient so onConnected can register geofences, and, for a new pass, posts its serial
 * number to the remote API. GCM registration runs beside this from onCreate.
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
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own LocationClient connection and geofence-result listener, so the client built in
 * CopyingFileToSDCard reports back to onConnected, onConnectionFailed and onAddGeofencesResult
 * here. The parsed pass values live in instance fields that handleZipInput fills and the save task
 * reads later.
 */
@SuppressLint("NewApi")
public class GenericOfferAddActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener
{
    /**
     * These two keys are used together in the GCM preferences file: the registration id is stored
     * next to the versionCode it was obtained under, and getRegistrationId compares the two on
     * read.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult only acts on this
     * value, so any other request code is ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    
    boolean						        menuOut = false;
    private RelativeLayout mainRelativeLayout;
    private LinearLayout parentMainRelativeLayout;
    private ImageView thumbnailImageView;
    private ImageView logoImageView;
    private TextView primaryFieldLabel;
    private TextView primaryFieldValue;
    private TextView auxiliaryFieldsLabel1;
    private TextView auxiliaryFieldsValue1;
    private TextView auxiliaryFieldsLabel2;
    private TextView auxiliaryFieldsValue2;
    private Bitmap logo;
    private Button cancelBtn;
    private Button addBtn;
    private TextView logoTextView;
    private TextView headerTextView;
    private TextView headerValueTextView;
    private TextView barCodeValueTextView;
    private ImageView detailInfoImageView;
    private ImageView qrCodeImageView;
    private ProgressBar mProgressBar;
    private LinearLayout bottomLayout;
    
    /**
     * The label and value strings shown in the primary and auxiliary fields. They start empty, and
     * a pass without those fields leaves them empty. The second auxiliary entry overwrites
     * label2ToBeShared and value2ToBeShared.
     */
    private String label1ToBeShared = "";
    private String value1ToBeShared = "";
    private String label2ToBeShared = "";
    private String value2ToBeShared = "";
    /**
     * An empty string means that no pass.json with a serialNumber has been read. The add button
     * checks for this. The value also names the copied file in Downloads and keys the database
     * rows and geofence entries.
     */
    private String serialNumber = "";
    private String logoText = "";
    private String headerText = "";
    /**
     * Stays null unless pass.json has an expirationDate. Parsing null then throws, and the pass
     * counts as not expired.
     */
    private String expirationDate;
    /**
     * file is built from the URI path in onCreate. uriPathToSave starts as the incoming URI
     * string, and the save task replaces it with a file URI of the Downloads copy when the source
     * is a content URI.
     */
    private File file;
    private String uriPathToSave;
    private Uri uri;
    String scheme;
    private Context mContext;
    /**
     * Stays null when the pass has no "locations" array or that array is empty. Every save branch
     * and onConnected check for null and for size zero before using it.
     */
    private ArrayList<GeoFence> mGeoFenceList;
    private LocationClient locationClient;
    private AndroidLogger mLogger;
    /**
     * Set only while reading pass.json, when the expiration date is in the past. It picks the
     * expired images for the barcode area and is cleared straight after that step.
     */
    private boolean isOfferExpired;
    private GoogleCloudMessaging gcm;
    private String TAG = "Pocket";
    /**
     * Starts as the stored registration id from getRegistrationId. When registration is needed,
     * registerInBackground fills it on a worker thread. The save task sends it with a new pass
     * only if it is non-null and not empty.
     */
    private String regid;
    private String SENDER_ID="YOUR_GCM_SENDER_ID";   
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target. The field also lets
     * onDestroy cancel the pending load.
     */
    private Target target;
    /**
     * Static reference to the latest instance, set in onCreate, so other code can reach this
     * screen.
     */
    public static Activity   passFileActivity;
    
    /**
     * Steps run in a fixed order: layout and logger, GCM check, setupUI, then reading the pass.
     * Reading fills views that setupUI looks up, and the permission check uses mContext, so
     * neither may move earlier. Any exception thrown here shows the corrupt-file toast and closes
     * the screen.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        
        try{
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_add_cancel_generic_passfile);
            mLogger=AndroidLogger.getLogger(GenericOfferAddActivity.this, "YOUR_LOGENTRIES_TOKEN", false);
            
            // On low and medium density screens, the QR postfix in Global is overwritten before
            // any barcode URL is built. Other densities keep whatever Global already holds.
            if(getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW)          
            { 
                Global.postFixForQrCodeFormatTag="2/2";
            }
            else if(getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)
            {
                Global.postFixForQrCodeFormatTag="2/2";
            }
            
            // mContext must be set here, before checkPermission and registerInBackground use it.
            passFileActivity=this;
            mContext=getApplicationContext();
            // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
            if (checkPlayServices()) 
            {
                gcm = GoogleCloudMessaging.getInstance(this);
                // An empty result means either no id was stored or the app version changed. In
                // both cases a new background registration starts, but only when the network is
                // up.
                regid = getRegistrationId(mContext);
                
                if (regid.isEmpty() && Util.isNetworkAvailable(mContext)) 
                {
                    // Registers app for push notifications in the background if it is not registered yet and network is available
                    registerInBackground();
                }
            } 
                         
            // View lookups must run before handleZipInput, because handleZipInput writes straight
            // into these views.
            setupUI();
            
            uri = Uri.parse(getIntent().getStringExtra("uriString"));
            mContext.grantUriPermission("com.bridetro.passwallet", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            scheme = getIntent().getStringExtra("scheme");
            uriPathToSave=uri.toString();
            // The same File is checked by Util.isValid for every scheme. It is opened directly
            // only for schemes other than "content".
            file = new File(uri.getPath());
                        
            if (Util.isValid(file)) 
            {  
                // Only SDK_INT values above LOLLIPOP take the runtime-permission path. If fine
                // location is not granted yet, reading the pass waits for
                // onRequestPermissionsResult. Below that level, the pass is read at once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) 
                {
                    if (!checkPermission()) 
                    {
                        requestPermission();// Code for permission
                    } 
                    else 
                    {           
                        handlePkpassFile(scheme);
                    }
                } 
                else 
                {           
                    handlePkpassFile(scheme);
                }
                            
            } 
            else 
            {
                // When the file fails Util.isValid, nothing is read and the screen closes with the
                // overridden slide animation.
                Toast.makeText(getApplicationContext(),getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
                finish();
            }
        } 
        catch (Exception e)
        {
            // Same user-facing result as an invalid file. The exception message, or a fixed text
            // when it is null, goes to the remote logger.
            Toast.makeText(getApplicationContext(),getString(R.string.opened_file_corrupt), Toast.LENGTH_LONG).show();
            mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding generic pass.");
            finish();
        }
    }
    
    /**
     * "content" URIs are read through the content resolver. Any other scheme is read as a file at
     * the URI's own path. An open failure is logged and leaves the screen without pass data.
     */
    private void handlePkpassFile(String scheme)
    {
        FileInputStream fis;
        InputStream attachment;
        
        // Both branches hand the open stream to handleZipInput and close it afterwards.
        // handleZipInput catches its own errors, so only open and close failures reach these catch
        // blocks.
        if ("content".equals(scheme))
        {
            try 
            {
                attachment = getContentResolver().openInputStream(uri);
                // The content resolver is the way to open a "content" URI. A plain File would not
                // reach its data.
                handleZipInput(attachment);
                attachment.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding coupon pass.");
            }               
            
        }
        else 
        {
            try {
                // The file is opened at the URI's own path.
                fis = new FileInputStream(file);
                handleZipInput(fis);
                fis.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding coupon pass.");
            }               
            
        }

    }

    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId(Context context) 
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) 
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A stored id with no saved version reads back as Integer.MIN_VALUE, which does not match
        // a real versionCode. So it is treated like a version change and returns empty.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) 
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() 
    {
        // Shows a spinner dialog that cannot be cancelled while registering, then persists the id.
        // Both the preferences write and the network call run off the UI thread, in
        // doInBackground.
        new AsyncTask<Object, Object, Object>()
        {
            ProgressDialog pDialog;
            
            @Override
            protected void onPreExecute() 
            {
                super.onPreExecute();
                pDialog = new ProgressDialog(GenericOfferAddActivity.this);
                pDialog.setMessage(mContext.getString(R.string.please_wait));
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.show();
            }
            
            @Override
            protected Object doInBackground(Object... params) 
            {
                String msg = "";
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // Calls register again only while regid is still the empty string, up to three
                    // calls. A non-empty result ends the loop early. An IOException leaves the
                    // loop at once for the catch, so storeRegistrationId is skipped on that path.
                    int mRetry=3;
                    for(int i=0;i<mRetry;i++)
                    {
                        if(regid != null && regid.equals(""))
                        {
                            regid = gcm.register(SENDER_ID);
                            
                        }
                        else
                        {
                            break;
                        }
                    }
                    // Whatever regid holds after the loop is persisted, together with the current
                    // versionCode.
                    msg = "Device registered, registration ID=" + regid;
                    // Persist the regID - no need to register again.
                    storeRegistrationId(mContext, regid);
                   
                } 
                catch (IOException ex) 
                {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
            
            @Override
            protected void onPostExecute(Object msg)
            {
                try
                {
                    
                    // Dismissing is wrapped so that a failure to cancel the dialog cannot escape
                    // onPostExecute. The message returned by doInBackground is not shown.
                    pDialog.cancel();
                }
                catch(Exception e)
                {

                }
                
            }
        }.execute(null, null, null);
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) 
    {
        // Writes both keys in one editor so the id and the version it belongs to stay paired.
        // getRegistrationId relies on that pairing.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. Here it runs on the registration worker thread, not the UI
        // thread.
        editor.commit();
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    static int getAppVersion(Context context) 
    {
        try 
        {
            // Flag 0 asks for no extra package details. Only versionCode is needed to tag the
            // stored registration. Querying the app's own package name is expected to succeed, so
            // the failure branch rethrows as an unchecked exception.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) 
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) 
    {   
        // The preferences file is named after this class's simple name in private mode. Only code
        // that opens the same name sees the stored registration.
        return getSharedPreferences(GenericOfferAddActivity.class.getSimpleName(),Context.MODE_PRIVATE);
    }  
    /**
     * Checks whether the Google Play Services APK is available on the device.
     */
    private boolean checkPlayServices() 
    {
        // Returns true only for ConnectionResult.SUCCESS. No error dialog is shown for other
        // codes; callers simply skip GCM registration or geofence setup.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {   
            return false;
        }
        return true;
    }
    
    /**
     * Must run after setContentView. It caches every view that handleZipInput and the callbacks
     * write into, and wires the three clickable views.
     */
    public void setupUI()
    {
        logoImageView = (ImageView) findViewById(R.id.logo);
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        parentMainRelativeLayout = (LinearLayout) findViewById(R.id.parentMainLayout);
        thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
        primaryFieldLabel=(TextView) findViewById(R.id.primaryFieldsLabel);
        primaryFieldValue=(TextView) findViewById(R.id.primaryFieldsValue);
        auxiliaryFieldsLabel1=(TextView) findViewById(R.id.auxiliaryFieldsLabel1);
        auxiliaryFieldsValue1=(TextView) findViewById(R.id.auxiliaryFieldsValue1);
        auxiliaryFieldsLabel2=(TextView) findViewById(R.id.auxiliaryFieldsLabel2);
        auxiliaryFieldsValue2=(TextView) findViewById(R.id.auxiliaryFieldsValue2);
        mProgressBar=(ProgressBar)findViewById(R.id.couponProgressBar);
        logoTextView=(TextView)findViewById(R.id.logoTextView);
        headerTextView=(TextView)findViewById(R.id.headerTextView);
        headerValueTextView=(TextView)findViewById(R.id.headerTextViewValue);
        barCodeValueTextView=(TextView)findViewById(R.id.barCodevaluetextView);
        qrCodeImageView=(ImageView)findViewById(R.id.qrCode);
        bottomLayout=(LinearLayout)findViewById(R.id.bottomLayout);
        detailInfoImageView=(ImageView)findViewById(R.id.flipImageView);
        // Opens the detail screen through animatedStartActivity, which waits for the flip-out
        // animation before starting it.
        detailInfoImageView.setOnClickListener(new View.OnClickListener() 
        {    
            @Override
            public void onClick(View v) 
            {      
                animatedStartActivity();
            }
            
        });
        
        cancelBtn=(Button)findViewById(R.id.cancleBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {               
                finish();
            }
        });
        // Saving runs on an AsyncTask, whose onPostExecute closes this screen and opens
        // WelcomeActivity.
        addBtn=(Button)findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {            
                // Nothing is stored for a pass that was not read.
                if (!serialNumber.equals(""))
                {
                    new CopyingFileToSDCard().execute();
                }
            }
        });
    }   
    
    private void handleZipInput(InputStream in) 
    {
        try 
        {
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry entry;
            
            // getNextEntry also skips any unread bytes of the previous entry, so entries that are
            // not handled need no draining.
            while ((entry = zis.getNextEntry()) != null)
            {
                String filename = entry.getName();
              
                try 
                {
                    if (filename.equals("pass.json")) 
                    {
                        ByteArrayOutputStream s = new ByteArrayOutputStream();
                        int[] rgb=null;
                        int[] labelRGB=null;
                        int[] foreGroundRGB=null;
                        
                        byte[] buffer = new byte[1024];
                        int read;
                        
                        // Reads the whole entry into memory in chunks of 1024 bytes. read returns
                        // -1 at the end of the current entry, which ends the loop. A zero-byte
                        // read just repeats.
                        while ((read = zis.read(buffer, 0, buffer.length)) >= 0)
                        {
                            s.write(buffer, 0, read);
                        }
                        
                        // The bytes are decoded as UTF-8 before parsing. Malformed JSON throws
                        // here and is caught below, which ends the whole archive read.
                        JSONObject pass = new JSONObject(s.toString("UTF-8"));
                        
                        try
                        {
                            expirationDate=pass.getString("expirationDate");
                        }
                        catch(Exception e)
                        {
                        }
                        
                        try{
                            // Util.parse returns an array whose first three items are used as red,
                            // green and blue. A missing or unparsable colour leaves the array
                            // null, and each use below either checks for null or falls back.
                            rgb = Util.parse(pass.getString("backgroundColor"));
                        }
                        catch(Exception e)
                        {
                        }
                        
                        try
                        {
                            labelRGB = Util.parse(pass.getString("labelColor"));
                        }
                        catch(Exception e)
                        {
                        }
                        
                        try
                        {
                            foreGroundRGB = Util.parse(pass.getString("foregroundColor"));
                        }
                        catch(Exception e)
                        {
                        }
                        
                        // Read before the locations are handled, so every GeoFence built below
                        // carries this serial number. Without the key, the empty string is used.
                        try{
                            serialNumber=pass.getString("serialNumber");
                        }
                        catch(Exception e)
                        {
                        }
                        // The text colour is set only when logoText exists, because it shares the
                        // try block with the lookup. It uses the foreground colour, or white when
                        // that is missing.
                        try{
                            logoText=pass.getString("logoText");
                            if(foreGroundRGB !=null)
                            {
                                logoTextView.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));
                            }
                            else
                            {
                                logoTextView.setTextColor(Color.WHITE);
                            }
                            
                        }
                        catch(Exception e)
                        {
                        }
                        
                        // With no background colour, rgb is null. Dereferencing it throws into
                        // this empty catch, so both layouts keep their layout-defined background.
                        // The logo text was already set just before.
                        try
                        {
                            logoTextView.setText(logoText);
                            mainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
                        
                            parentMainRelativeLayout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
                        }
                        catch (Exception e)
                        {
                            
                        }
                    
                        try
                        {
                            // The zone is read from the date itself, for example
                            // "2030-01-31T12:00:00Z" (UTC) or "2030-01-31T12:00:00+01:00". An
                            // absent date fails to parse, and the pass is then treated as not expired.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                            // Example: with an expiry one second in the past, expiredTime minus
                            // currentTime is about -1000, which is negative, so the pass counts as
                            // expired. An expiry exactly equal to now gives 0 and does not.
                            long expiredTime=formatter.parse(expirationDate).getTime();
                            long currentTime=System.currentTimeMillis();        
                            if(expiredTime-currentTime<0)
                            {
                                isOfferExpired=true;
                            }
                        }
                        catch(Exception e)
                        { 
                            
                        }
                        
                        // Only a QR format clears this flag. It picks the expired QR image instead
                        // of the expired barcode image.
                        boolean isBarCode=true;
                        try
                        {
                            JSONObject barcodeJSONObject = pass.getJSONObject("barcode");
                            
                            String barcodeText = barcodeJSONObject.optString("altText");
                            String message = barcodeJSONObject.getString("message");
                            String format = barcodeJSONObject.getString("format");
                            
                            // The PDF tag and postfix are the defaults. A format whose lowercase
                            // text contains none of the three Global keys is requested as PDF and
                            // treated as a barcode.
                            String formatTag = Global.pdfFormatTag;
                            String postFix = Global.postFixForPdfFormatTag;
                            bottomLayout.setVisibility(View.VISIBLE);
                            // Checks run in the order Aztec, PDF, QR, and the first key found in
                            // the lowercase format wins.
                            if(format.toLowerCase().contains(Global.aztecCode))
                            {
                                formatTag = Global.aztecCodeFormatTag;
                                postFix = Global.postFixForAztecCodeFormatTag;
                            }
                            else if(format.toLowerCase().contains(Global.pdfCode))
                            {
                                formatTag = Global.pdfFormatTag;
                                postFix = Global.postFixForPdfFormatTag;
                            }
                            else if(format.toLowerCase().contains(Global.qrCode))
                            {
                                formatTag = Global.qrCodeFormatTag;
                                postFix = Global.postFixForQrCodeFormatTag;
                                isBarCode=false;
                            }
                            
                         
                            // An expired pass gets a fixed expired image. The barcode image is not
                            // requested and its alt text is hidden.
                            if(isOfferExpired)
                            {
                                barCodeValueTextView.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                                qrCodeImageView.setVisibility(View.VISIBLE);
                                
                                if(isBarCode)
                                {
                                    qrCodeImageView.setImageResource(R.drawable.expired_barcode);
                                }
                                else
                                {
                                    qrCodeImageView.setImageResource(R.drawable.expired_qrcode);
                                }
                            }
                            else
                            {
                                
                                // The code encodes the message, URL-encoded, so removing every space
                                // from the whole URL keeps those of the message.
                                final String URL = Util.getBarcodeBitmapUrl(Global.remoteBitmapUrl,formatTag,Uri.encode(message),postFix).replaceAll(" ", "");
                                
                                // Only a non-null bitmap replaces the spinner. A failed load
                                // changes nothing, so the progress bar stays as it was.
                                target=new Target()
                                {
                                    @Override
                                    public void onPrepareLoad(Drawable arg0) {
                                        
                                    }
                                    
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) 
                                    {
                                        if(bitmap !=null )
                                        {
                                            mProgressBar.setVisibility(View.GONE);
                                            qrCodeImageView.setVisibility(View.VISIBLE);
                                            qrCodeImageView.setImageBitmap(bitmap);
                                        }
                                    }
                                    
                                    @Override
                                    public void onBitmapFailed(Drawable arg0)
                                    {
                                        
                                    }
                                };
                                // Picasso loads asynchronously and calls the target on the main
                                // thread. The activity is passed as the context, and onDestroy
                                // cancels the request with the same target.
                                Picasso.with(this)
                                .load(URL)
                                .into(target);
                                
                                // optString returns an empty string when altText is missing, so
                                // the text view is cleared rather than left untouched.
                                barCodeValueTextView.setText(barcodeText);
                            }
                        }
                        catch(Exception e)
                        {
                            // Any barcode failure, such as a missing "barcode", "message" or
                            // "format" key, hides the bottom area. INVISIBLE keeps its space in
                            // the layout.
                            bottomLayout.setVisibility(View.INVISIBLE);
                            e.printStackTrace();
                        }
                        
                        // Cleared after the barcode step, so the flag only affects that step and a
                        // later call starts as not expired.
                        isOfferExpired=false;
                                               
                        try
                        {
                            // Fields are read from the "generic" object only. If it is missing,
                            // every field view is left as the layout defines it.
                            JSONObject genericJSONObject = pass.getJSONObject("generic");
                            JSONObject jsonObject;
                            JSONArray fieldsJSONArray;
                            try 
                            {                    
                                // Only the first header entry is shown. An empty array shows
                                // nothing, and a missing value leaves headerText as it was.
                                fieldsJSONArray=genericJSONObject.getJSONArray("headerFields");
                                
                                if(fieldsJSONArray.length()>0)
                                {
                                    jsonObject = (JSONObject) fieldsJSONArray.get(0);
                                    try
                                    {
                                        headerText=jsonObject.getString("value");
                                    }
                                    catch(Exception e)
                                    {    
                                        
                                    }
                                    try
                                    {
                                        headerTextView.setText(jsonObject.getString("label"));
                                        headerValueTextView.setText(headerText);
                                        
                                        if(foreGroundRGB !=null)
                                        {
                                            headerTextView.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));
                                            headerValueTextView.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));
                                        }
                                        else
                                        {
                                            headerTextView.setTextColor(Color.WHITE);
                                            headerValueTextView.setTextColor(Color.WHITE);
                                            
                                        }
                                        
                                    }
                                    catch(Exception e)
                                    {    
                                  
                                    }
                                }                              
                            }
                            catch (Exception e)
                            {
                              
                            }
                            try 
                            {                    
                                // Only the first primary entry is used. The label takes
                                // labelColor, or black when that is missing. The value takes
                                // foregroundColor, or white when that is missing. Each view is
                                // made visible only when its text is non-empty.
                                fieldsJSONArray=genericJSONObject.getJSONArray("primaryFields");
                                if(fieldsJSONArray.length()>0)
                                {
                                    jsonObject = (JSONObject) fieldsJSONArray.get(0);
                                
                                    try
                                    {
                                        label1ToBeShared=jsonObject.getString("label");
                                      
                                        primaryFieldLabel.setText(label1ToBeShared);
                                        if(labelRGB !=null)
                                        {
                                            primaryFieldLabel.setTextColor(Color.rgb(labelRGB[0],labelRGB[1],labelRGB[2]));
                                          
                                        }
                                        else
                                        {
                                            primaryFieldLabel.setTextColor(Color.BLACK);
                                        }
                                        if(!label1ToBeShared.equals(""))
                                            primaryFieldLabel.setVisibility(View.VISIBLE);
                                    }
                                    catch(Exception e)
                                    {    
                                      
                                    }
                                    
                                    try 
                                    {
                                    
                                        value1ToBeShared=jsonObject.getString("value");
                                       
                                        primaryFieldValue.setText(value1ToBeShared);
                                        
                                        if(foreGroundRGB !=null)
                                         {
                                              primaryFieldValue.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));
                                           
                                         }
                                        else
                                        {
                                            primaryFieldValue.setTextColor(Color.WHITE);
                                        }
                                        if(!value1ToBeShared.equals(""))
                                            primaryFieldValue.setVisibility(View.VISIBLE);
                                    }
                                    catch(Exception e)
                                    {
                                     
                                    }
                                                        
                                }
                            }
                            catch (Exception e)
                            {
                                // Reached when primaryFields is missing, is not an array, or its
                                // first item is not an object. Both primary views are then removed
                                // from the layout.
                                primaryFieldLabel.setVisibility(View.GONE);
                                primaryFieldValue.setVisibility(View.GONE);
                            }  
                            try 
                            {                    
                                // The first auxiliary entry fills the first label and value pair
                                // with the same colour rules as the primary field.
                                fieldsJSONArray=genericJSONObject.getJSONArray("auxiliaryFields");
                                if(fieldsJSONArray.length()>0)
                                {
                                    jsonObject = (JSONObject) fieldsJSONArray.get(0);
                                
                                    try
                                    {
                                        label2ToBeShared=jsonObject.getString("label");
                            
                                        auxiliaryFieldsLabel1.setText(label2ToBeShared);
                                    
                                        if(labelRGB !=null)
                                        {
                                            auxiliaryFieldsLabel1.setTextColor(Color.rgb(labelRGB[0],labelRGB[1],labelRGB[2]));
                                      
                                        }
                                        else
                                        {
                                            auxiliaryFieldsLabel1.setTextColor(Color.BLACK);
                                        }
                                        if(!label2ToBeShared.equals(""))
                                            auxiliaryFieldsLabel1.setVisibility(View.VISIBLE);
                                    }
                                    catch(Exception e)
                                    {    
                                       
                                    }
                                
                                    try 
                                    {
                                        value2ToBeShared=jsonObject.getString("value");
                                    
                                        auxiliaryFieldsValue1.setText(value2ToBeShared);
                                    
                                        if(foreGroundRGB !=null)
                                        {
                                            auxiliaryFieldsValue1.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));  
                                        }
                                        else
                                        {
                                            auxiliaryFieldsValue1.setTextColor(Color.WHITE);
                                        }
                                        if(!value2ToBeShared.equals(""))
                                            auxiliaryFieldsValue1.setVisibility(View.VISIBLE);
                                    }
                                    catch(Exception e)
                                    {
                                       
                                    }
                                
                                
                                
                                    // The second pair is filled only when the array has exactly
                                    // two entries. With three or more, only the first entry is
                                    // shown.
                                    if(fieldsJSONArray.length() == 2 )
                                    {
                                        jsonObject = (JSONObject) fieldsJSONArray.get(1);
                                        try
                                        {
                                            label2ToBeShared=jsonObject.getString("label");
                                            
                                            auxiliaryFieldsLabel2.setText(label2ToBeShared);
                                        
                                            if(labelRGB !=null)
                                             {
                                                  auxiliaryFieldsLabel2.setTextColor(Color.rgb(labelRGB[0],labelRGB[1],labelRGB[2]));
                                              
                                             }
                                            else
                                            {
                                                auxiliaryFieldsLabel2.setTextColor(Color.BLACK);
                                            }
                                            if(!label2ToBeShared.equals(""))
                                                auxiliaryFieldsLabel2.setVisibility(View.VISIBLE);
                                        }
                                        catch(Exception e)
                                        {
                                          
                                        }
                                    
                                        try
                                        {
                                            value2ToBeShared=jsonObject.getString("value");
                                       
                                            auxiliaryFieldsValue2.setText(value2ToBeShared);
                                        
                                            if(foreGroundRGB !=null)
                                            {
                                                auxiliaryFieldsValue2.setTextColor(Color.rgb(foreGroundRGB[0],foreGroundRGB[1],foreGroundRGB[2]));
                                           
                                            }
                                            else
                                            {
                                                auxiliaryFieldsValue2.setTextColor(Color.WHITE);
                                            }                
                                        
                                            if(!value2ToBeShared.equals(""))
                                                auxiliaryFieldsValue2.setVisibility(View.VISIBLE);
                                        
                                        }
                                        catch(Exception e)
                                        {
                                           
                                        }
                                
                                    }
                         
                                 }
                        
                            }
                            catch (Exception e)
                            {
                               
                            }
                        }
                        catch (Exception e)
                        {
                            
                        }   
                        
                        try 
                        {
                            // Each location needs latitude, longitude and relevantText. A missing
                            // key throws and stops the loop, but entries already added stay in
                            // mGeoFenceList. For example, if the third of five entries lacks
                            // relevantText, two geofences are kept.
                            JSONArray locationPointsJSONArray=pass.getJSONArray("locations");                           
                            if(locationPointsJSONArray.length()>0)
                            {
                                mGeoFenceList=new ArrayList<GeoFence>();
                                for(int i=0;i<locationPointsJSONArray.length();i++)
                                {
                                    JSONObject mLocationJSONObject = (JSONObject) locationPointsJSONArray.get(i);                           
                                    // Each entry gets a random non-negative numeric id as its
                                    // geofence request id, and a fixed radius of "200".
                                    // onConnected parses that radius as a float in metres.
                                    GeoFence mGeoFence=new GeoFence(String.valueOf(Math.abs(new Random().nextInt())),serialNumber,mLocationJSONObject.getString("latitude"),mLocationJSONObject.getString("longitude"),"200",mLocationJSONObject.getString("relevantText"));
                                    mGeoFenceList.add(mGeoFence);             
                                }                              
                            }                           
                        } 
                        catch(Exception e)
                        {
                            
                        } 
                    }                   
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding generic pass.");
                    // Any uncaught pass.json failure is logged and stops the whole archive read,
                    // so images after it in the zip are not decoded.
                    return;
                }
                
                try 
                {                   
                    // decodeStream reads from the zip stream at the current entry, so the image
                    // bytes come from this entry alone. Only the @2x file names are recognised.
                    if (filename.equals("logo@2x.png"))
                    {                
                        logo = BitmapFactory.decodeStream(zis);             
                        logoImageView.setImageBitmap(logo);
                    } 
                    else if (filename.equals("thumbnail@2x.png"))
                    {                
                        // The thumbnail gets a 3 dip padding and a white background, converted to
                        // pixels for this screen by Util.dipToPixels.
                        int padding = Util.dipToPixels(this, 3);
                        thumbnailImageView.setPadding(padding, padding, padding, padding);
                        thumbnailImageView.setBackgroundColor(Color.WHITE);   
                        thumbnailImageView.setImageBitmap(BitmapFactory.decodeStream(zis));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding generic pass.");
                    return;
                } 
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            mLogger.debug(e.getMessage()!=null?e.getMessage():"File Not Found Exception while adding generic pass.");
        }
    }


    
    /**
     * Builds a path in the public Downloads folder and rejects any name whose canonical path falls
     * outside that folder. For example, "../x" resolves to the folder's parent and throws
     * IOException. A name with a subfolder, such as "a/b", is accepted.
     */
    private File resolveInDownloads(String name) throws IOException
    {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File passFile = new File(base, name);
        if (!passFile.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
        {
            throw new IOException("Invalid pass file name: " + name);
        }
        return passFile;
    }
    
    @Override
    public void finish() 
    {        
        // Every finish of this screen uses the slide-out pair, including the error exits in
        // onCreate and the finish after saving.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
    /**
     * The intent passes the pass URI on to DetailInfoActivity. The window transition is turned off
     * because ActivitySwitcher animates the layout itself, and the new screen starts only when
     * that animation ends.
     */
    private void animatedStartActivity()
    {
        final Intent intent = new Intent(this, DetailInfoActivity.class);
        intent.putExtra("uriString", uri.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivitySwitcher.animationOut(parentMainRelativeLayout, getWindowManager(), new ActivitySwitcher.AnimationFinishedListener()
        {
            @Override
            public void onAnimationFinished() 
            {
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onResume()
    {
        // Runs the flip-in animation on each resume, including the return from the detail screen,
        // and resets the shared flip flag in Global.
        ActivitySwitcher.animationIn(parentMainRelativeLayout, getWindowManager());
        Global.flipAnimationStatus=false;  
        super.onResume();
    }
    
    /**
     * Records the previewed pass. For a content URI, it first copies the archive into Downloads
     * and records the copy's file URI; otherwise it records the original URI string. A serial
     * number already stored updates its row, and a new one inserts a row and may register the pass
     * with the remote API.
     */
    private class CopyingFileToSDCard extends AsyncTask<String, String, String>
    {
        private ProgressDialog pDialog;
        /**
         * Set only when the database had no row for this serial number. It gates the GCM pass
         * registration below.
         */
        private boolean isNewPass=false;
        
        /**
         * Before starting background thread Show Progress Bar Dialog
         * */
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(GenericOfferAddActivity.this);
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Stores the pass in the local database and registers it for push updates.
         * */
        @SuppressWarnings("deprecation")
        
        @Override
        protected String doInBackground(String... args)
        {
            LocalDatabase mLocalDataBase;
            String NewFilePath; 
                
            // Content URIs may not stay readable later, so the archive is copied to Downloads as
            // serialNumber followed by "pass.pkpass". Any failure in this branch is logged, and
            // the database is left untouched.
            if("content".equals(scheme))
            {               
                try
                {
                    NewFilePath=resolveInDownloads(serialNumber+"pass.pkpass").getPath();
                    BufferedInputStream bis=null;
                    BufferedOutputStream bos = null;  
                    
                    InputStream attachment=null;
                    try
                    {
                        attachment = getContentResolver().openInputStream(uri);
                    }
                    catch (Exception e) 
                    {                            
                        Log.e("Pocket",e.getMessage() != null ? e.getMessage() : "Pass could not be opened.");
                    }
                    try 
                    {
                        bis=new BufferedInputStream( attachment);
                        // Opens the target with append off, so saving the same serial number again
                        // replaces the earlier copy.
                        bos=new BufferedOutputStream(new FileOutputStream(NewFilePath, false));                           
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = bis.read(buf)) != -1)
                        {
                           bos.write(buf, 0, len);
                        }
                    }
                    catch (IOException e) 
                    {
                        // A failed copy goes on to the outer catch, so nothing is stored.
                        throw e;
                    }
                    finally 
                    {
                       try 
                       {
                           if (bis != null)
                           {
                               bis.close();
                           }                           
                           if (bos != null) 
                           {
                               bos.close();
                              }
                       } 
                       catch (IOException e) 
                       {
                           
                       }
                    }                    
                    // The stored URI is a file URI for the copy in Downloads, not the original
                    // content URI.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+serialNumber+"pass.pkpass"); 
                    uriPathToSave=Uri.fromFile(new File(file.getAbsolutePath())).toString();
                    
                    mLocalDataBase=new LocalDatabase(getApplicationContext());
                    // An empty result means no row exists for this serial number, so a row is
                    // inserted. Otherwise the stored URI is updated.
                    String fileUri= mLocalDataBase.fetchPassFileContent(serialNumber);
                    
                    if(fileUri.equals(""))// inserting row
                    { 
                        mLocalDataBase.insertPassFileContentData(uriPathToSave,serialNumber);
                        isNewPass = true;
                                               
                        // Location points are written only when the pass had at least one valid
                        // location. Geofence registration then goes through the LocationClient
                        // callbacks.
                        if (mGeoFenceList != null && mGeoFenceList.size() > 0)
                        {
                            for (int i = 0; i < mGeoFenceList.size(); i++)
                            {
                                mLocalDataBase.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID,serialNumber,mGeoFenceList.get(i).latitude,mGeoFenceList.get(i).longitude,mGeoFenceList.get(i).mNotificationMessage);
                            }
                            if (checkPlayServices())
                            {                   
                                // connect is asynchronous. onConnected in this activity builds and
                                // adds the geofences, and onAddGeofencesResult disconnects the
                                // client.
                                locationClient = new LocationClient(GenericOfferAddActivity.this, GenericOfferAddActivity.this, GenericOfferAddActivity.this);
                                locationClient.connect();
                            }
                                                  
                        } 
                    }
                    else
                    {
                        mLocalDataBase.updatePassFileContentData(uriPathToSave,serialNumber);//update row
                        
                        if (mGeoFenceList != null && mGeoFenceList.size() > 0) 
                        {
                            // Old points for this serial number are replaced only when the new
                            // pass brings locations. With none, the previously stored points
                            // remain.
                            mLocalDataBase.deleteGeoFenceLocationPoints(serialNumber);
                            for(int i=0;i<mGeoFenceList.size(); i++)
                            {
                                mLocalDataBase.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID,serialNumber,mGeoFenceList.get(i).latitude,mGeoFenceList.get(i).longitude,mGeoFenceList.get(i).mNotificationMessage);
                            }
                            if (checkPlayServices()) 
                            {                   
                                locationClient = new LocationClient(GenericOfferAddActivity.this, GenericOfferAddActivity.this, GenericOfferAddActivity.this);
                                locationClient.connect();
                            }
                        }
                    }                    
                    mLocalDataBase.close();                     
                }
                catch (Exception e)
                {
                    mLogger.debug(e.getMessage() != null ? e.getMessage() : "File Not Found Exception while adding generic pass.");
                }
            }
            else
            {              
                // For non-content schemes, uriPathToSave still holds the original URI string from
                // onCreate, and that string is stored with no copy made.
                mLocalDataBase=new LocalDatabase(getApplicationContext());              
                String fileUri= mLocalDataBase.fetchPassFileContent(serialNumber);
                
                if(fileUri.equals(""))
                {
                    mLocalDataBase.insertPassFileContentData(uriPathToSave,serialNumber);
                    isNewPass = true;

                    if (mGeoFenceList != null && mGeoFenceList.size() > 0)
                    {
                        for (int i = 0; i < mGeoFenceList.size(); i++)
                        {
                            mLocalDataBase.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID,serialNumber,mGeoFenceList.get(i).latitude,mGeoFenceList.get(i).longitude,mGeoFenceList.get(i).mNotificationMessage);
                        }
                        if (checkPlayServices())
                        {                         
                            locationClient = new LocationClient(GenericOfferAddActivity.this, GenericOfferAddActivity.this, GenericOfferAddActivity.this);
                            locationClient.connect();
                        }                  
                    } 
                }
                else
                {
                
                    mLocalDataBase.updatePassFileContentData(uriPathToSave,serialNumber);
                     
                    if (mGeoFenceList != null && mGeoFenceList.size() > 0)
                    {
                        mLocalDataBase.deleteGeoFenceLocationPoints(serialNumber);
                        for (int i = 0; i < mGeoFenceList.size(); i++)
                        {
                            mLocalDataBase.insertGeoFenceLocationPoints(mGeoFenceList.get(i).geoFenceID,serialNumber,mGeoFenceList.get(i).latitude,mGeoFenceList.get(i).longitude,mGeoFenceList.get(i).mNotificationMessage);
                        }
                        if (checkPlayServices()) 
                        {                   
                            locationClient = new LocationClient(GenericOfferAddActivity.this, GenericOfferAddActivity.this, GenericOfferAddActivity.this);
                            locationClient.connect();
                        }
                    }
                }               
                mLocalDataBase.close();
         }
            
         Log.v(TAG,"gcmRegisterPass ");
         
         // The pass registration is attempted only when the network is available. Each save task
         // makes at most one request.
         if(Util.isNetworkAvailable(GenericOfferAddActivity.this))
         {
             // Only a pass seen for the first time is registered, and only once the device has a
             // GCM registration id. Updates of an existing pass send nothing.
             if(isNewPass==true && regid!=null && !regid.equals("") && serialNumber!=null )
             {
                 String WEB_API=Global.remoteAPIUrl+"/gcmRegisterPass";
                 HttpPost httppost = new HttpPost(WEB_API);
                 HttpClient client=Util.getHttpClient();
                 try
                 {
                     httppost.addHeader("Content-Type", "application/json");
                     // The JSON body carries the device registration id, a fixed pass type
                     // identifier and the serial number, posted to the gcmRegisterPass endpoint
                     // under Global.remoteAPIUrl.
                     JSONObject jsonObject=new JSONObject();
                     jsonObject.put("registrationId",regid);
                     jsonObject.put("passTypeIdentifier","pass.example.passtype");
                     jsonObject.put("serialNumber",serialNumber); 
                     StringEntity stringEntity=new StringEntity(jsonObject.toString());
                     httppost.setEntity(stringEntity);
                     HttpResponse response = client.execute(httppost);
                     Log.v(TAG,"gcmRegisterPass "+response.getStatusLine().getStatusCode());
                     // The response is only logged. A status other than 200 has no further effect.
                     if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)  
                     {
                         Log.v(TAG,"gcmRegisterPass "+response.getEntity().toString());
                     }
                     
                 } catch (ClientProtocolException e) {
                     Log.v(TAG,e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                     
                 } catch (IOException e)
                 {
                     Log.v(TAG,e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                     
                 } catch(Exception e)
                 {
                     Log.v(TAG,e.getMessage() != null ? e.getMessage() : "Pass registration failed.");
                 }
                 
             }
         }         
            // Returns null. onPostExecute ignores the value.
            return null;
        }
        
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        
        protected void onPostExecute(String file_url) 
        {   
            try
            {
                // The dialog is cancelled inside a try so that a failure only logs. The screen
                // still closes and WelcomeActivity opens whatever the save result was.
                pDialog.cancel();
            }
            catch (Exception e)
            {
                Log.v("Pocket",e.getMessage() != null ? e.getMessage() : "Dialog could not be closed.");
            }   
                   
            finish();
            startActivity(new Intent(getApplicationContext(),WelcomeActivity.class));
        }

    }  
    
    /**
     * Size callback that shrinks the view at index 0 by the width of the slide button.
     */
    static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback 
    {
        int btnWidth;
        View btnSlide;
    
        public SizeCallbackForMenu(View btnSlide) 
        {
            super();
            this.btnSlide = btnSlide;
        }
        
        @Override
        public void onGlobalLayout() 
        {
            // The measured width is zero until the button has been laid out. Before this runs,
            // btnWidth stays 0 and getViewSize leaves the width unchanged.
            btnWidth = btnSlide.getMeasuredWidth();
            System.out.println("btnWidth=" + btnWidth);
        }
    
        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) 
        {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                // Example: with w = 480 and btnWidth = 80, the menu view gets width 400. Views at
                // other indexes keep the full w and h.
                dims[0] = w - btnWidth;
            }
        }
    }
    
    
    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) 
    {
        // Disconnects whatever the status code, so a failed add is not retried here.
        locationClient.disconnect();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }
    
    @Override
    public void onConnected(Bundle connectionHint) 
    {        
        // Converts each stored GeoFence to a circular Geofence that fires on enter and exit and
        // never expires, using the GeoFence id as the request id. Nothing is added when the list
        // is null or empty.
        if (mGeoFenceList != null && mGeoFenceList.size() > 0)
        {
            ArrayList<Geofence> mGeofences = new ArrayList<Geofence>();
            for (GeoFence mGeoFence : mGeoFenceList)
            {
                // The radius string "200" becomes 200f. Latitude and longitude strings are parsed
                // as doubles, and a non-numeric value throws here.
                float radius = Float.valueOf(mGeoFence.radius);
                // Instantiate a new geofence object
                Geofence geoFence = new Geofence.Builder().setRequestId(mGeoFence.geoFenceID).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(Double.valueOf(mGeoFence.latitude), Double.valueOf(mGeoFence.longitude), radius).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
                // Add it to the array
                mGeofences.add(geoFence);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
            // GeofenceIntentService, updating its extras rather than creating a new one per pass.
            PendingIntent geofencePendingIntent = PendingIntent.getService(this,0, new Intent(this, GeofenceIntentService.class),PendingIntent.FLAG_UPDATE_CURRENT);
            locationClient.addGeofences(mGeofences, geofencePendingIntent ,this);
        }
    }
    
    @Override
    public void onDisconnected() 
    {     
        
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
     
        // The location client exists only if a pass with locations was saved. While it is still
        // connecting, onAddGeofencesResult disconnects it.
        if (locationClient != null && !locationClient.isConnecting())
        { 
            locationClient.disconnect();              
        }
        if(target !=null)
        {
            // Cancelling stops a late barcode load from calling back into the views of a destroyed
            // activity.
            Picasso.with(this).cancelRequest(target);
        }
    }
    
    /**
     * Click handler that toggles a horizontal menu. It scrolls to x = 0 to show the menu, or to
     * the menu's measured width to hide it, flipping menuOut on each click.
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
            // The width is read at click time, so it reflects the menu's latest measured size.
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
    
    private boolean checkPermission() 
    {
        // Checks ACCESS_FINE_LOCATION through mContext, so this must run after onCreate sets
        // mContext. Any result other than PERMISSION_GRANTED counts as missing.
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        } 
        else
        {
            return false;
        }

    }   
    private void requestPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION))
        {  
            // When a rationale is due, a toast is shown before the permission request.
            Toast.makeText(GenericOfferAddActivity.this,getString(R.string.gps_permission_msg), Toast.LENGTH_LONG).show();
        }
        // The request is made whether or not the rationale toast was shown. The answer arrives in
        // onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_REQUEST_CODE);
    }   
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) 
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial. After a denial the pass is never read, serialNumber stays
                // empty, and the add button does nothing.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, continue reading the pass
                    handlePkpassFile(scheme);
                }
                else
                {
                    Toast.makeText(GenericOfferAddActivity.this, getString(R.string.gps_permission_msg),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
