/*
 * Shows the back-of-pass details of a zipped pass whose URI arrives in the "uriString" intent
 * extra, and lets the user delete that stored pass. onCreate opens the archive either through the
 * content resolver or straight from the file path. handleZipInput reads pass.json, records
 * serialNumber and fills up to twelve label/value rows from backFields. serialNumber is shared
 * state: the delete button's visibility, the database deletes and the deregistration body all read
 * it, so parsing has to finish before them. Deleting removes the pass and its geofence rows
 * locally, removes the matching geofences through a LocationClient, and goes back to
 * WelcomeActivity, either at once or after UnRegisterPassFile's request.
 */
package com.bridetro.passwallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.bridetro.animation.ActivitySwitcher;
import com.bridetro.global.Global;
import com.bridetro.util.HttpDeleteWithBody;
import com.bridetro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Play services callbacks so the activity itself can be the LocationClient's
 * connection listener and its geofence-removal listener.
 */
public class DetailInfoActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnRemoveGeofencesResultListener {

	
	private Button doneButton;
	private Button deleteButton;
	/**
	 * The unnumbered pair shows backFields index 0 and pair N shows index N; the code sets pairs 6
	 * to 11 visible only when it fills them.
	 */
	private TextView labelTextView;
	private TextView valueTextView;
	private TextView labelTextView1;
	private TextView valueTextView1;
	private TextView labelTextView2;
	private TextView valueTextView2;
	private TextView labelTextView3;
	private TextView valueTextView3;
	private TextView labelTextView4;
	private TextView valueTextView4;
	private TextView labelTextView5;
	private TextView valueTextView5;
	private TextView labelTextView6;
	private TextView valueTextView6;
	private TextView labelTextView7;
	private TextView valueTextView7;
	private TextView labelTextView8;
	private TextView valueTextView8;
	private TextView labelTextView9;
	private TextView valueTextView9;
	private TextView labelTextView10;
	private TextView valueTextView10;
	private TextView labelTextView11;
	private TextView valueTextView11;
	
	/**
	 * Created only after a delete is confirmed and the Play services check passes; onConnected and
	 * the removal result callback both use it.
	 */
	private LocationClient locationClient;
	/**
	 * Filled by the delete handler with the request ids of this pass's geofences, then passed to
	 * removeGeofences once connected.
	 */
	private ArrayList<String> geoFenceIds = new ArrayList<String>();

	private String uriString = "";
	private Uri uri = null;
	/**
	 * Stays "" until handleZipInput reads it from pass.json.
	 */
	private String serialNumber = "";
	
	private final String TAG = DetailInfoActivity.class.getSimpleName();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_info);

		doneButton = (Button) findViewById(R.id.doneBtn);
		deleteButton = (Button) findViewById(R.id.deleteBtn);
		labelTextView = (TextView) findViewById(R.id.auxiliaryFieldsLabel);
		valueTextView = (TextView) findViewById(R.id.auxiliaryFieldsValue);
		labelTextView1 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel1);
		valueTextView1 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue1);
		labelTextView2 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel2);
		valueTextView2 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue2);
		labelTextView3 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel3);
		valueTextView3 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue3);
		labelTextView4 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel4);
		valueTextView4 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue4);
		labelTextView5 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel5);
		valueTextView5 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue5);
		labelTextView6 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel6);
		valueTextView6 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue6);
		labelTextView7 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel7);
		valueTextView7 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue7);
		labelTextView8 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel8);
		valueTextView8 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue8);
		labelTextView9 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel9);
		valueTextView9 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue9);
		labelTextView10 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel10);
		valueTextView10 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue10);
		labelTextView11 = (TextView) findViewById(R.id.auxiliaryFieldsDetailLabel11);
		valueTextView11 = (TextView) findViewById(R.id.auxiliaryFieldsDetailValue11);
		
		// Any failure reading the extra is swallowed, which leaves scheme null and uri at its
		// previous value.
		String scheme = null;
		try{
			uriString = getIntent().getExtras().getString("uriString");
			uri = Uri.parse(uriString);
			scheme = uri.getScheme();
		} catch(Exception e){
			
		}
		
		String pathOfFile = uri.getPath();
		File intentFile = new File(pathOfFile);
		
		// The archive is parsed only when Util.isValid accepts the file built from the URI's path.
		if (Util.isValid(intentFile)) {
			// zip file
			

			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			    try {
	
			    	InputStream attachment = getContentResolver().openInputStream(uri);
			    	handleZipInput(attachment);			        
			    	// handleZipInput catches its own exceptions, so this close is reached whenever
			    	// the stream was opened.
			    	attachment.close();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
			
			else {
			    try {
				     // The archive is read at the URI's own path.
				     FileInputStream fis = new FileInputStream(intentFile);
				     handleZipInput(fis);
				     fis.close();

					} catch (IOException e) {
				    e.printStackTrace();
				    }			
				
			}


		}
		
		// Done leaves through the same exit animation as the back key.
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				animatedFinish();
				
			}
		});
		

		// Delete asks for confirmation first, and nothing is removed unless OK is pressed.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(DetailInfoActivity.this);

				alert.setTitle(R.string.app_name);
				alert.setMessage(getString(R.string.delete_pass));
				alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The geofence ids must be gathered from the rows before
					// deleteGeoFenceLocationPoints removes them, or there would be nothing left to
					// unregister.
					LocalDatabase table = new LocalDatabase(getApplicationContext());
					table.deletePassFileContentBySerialNumber(serialNumber);
					// Rows are joined by "###" and each row is "id|serial". For "g1|S1###g2|S2"
					// and serial S2, only "g2" is collected, and rows without a "|" are skipped by
					// the length check.
					for (String point : table.fetchGeoFenceLocationPoints().split("###")) {
						if (point.split("\\|").length > 1 && point.split("\\|")[1].equals(serialNumber)) {
							geoFenceIds.add(point.split("\\|")[0]);
						}
					}
					table.deleteGeoFenceLocationPoints(serialNumber);
					
					// Removing geofences is asynchronous: connect here, then onConnected issues
					// the removal and the result callback disconnects.
					if (Util.checkPlayServices(DetailInfoActivity.this)) {
						locationClient = new LocationClient(
								DetailInfoActivity.this, DetailInfoActivity.this,
								DetailInfoActivity.this);
						locationClient.connect();
					}

					
			        // Unregister pass file
					if (!getRegistrationId(DetailInfoActivity.this).isEmpty()
	                	&& 
	                    serialNumber!= null)
	                {
	                	
	                	// Runs only when a usable registration id is stored; the task navigates
	                	// away in its onPostExecute, and the else branch navigates away
	                	// immediately.
	                	new UnRegisterPassFile().execute();
	                	
	                }else {
					// With CLEAR_TOP, if WelcomeActivity is already in the task, the activities
					// above it are cleared.
					Intent toWelcome = new Intent(getApplicationContext(),
							WelcomeActivity.class);
					toWelcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
					finish();
					
					// Close the pass file activity as well
					try{
						// passFileActivity is a static reference, and any failure in finishing it,
						// including a null one, is ignored.
						CouponAddActivity.passFileActivity.finish();
					} catch(Exception e){
						
					}
		
					startActivity(toWelcome);
	                }

				}
				});
				alert.setNegativeButton(getString(R.string.button_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
				}
				});
				alert.show();
				
				
			}
		});

		// This relies on serialNumber having been set by the parsing above; the delete button
		// stays visible only when the database holds content for that serial.
		LocalDatabase table = new LocalDatabase(getApplicationContext());

		String downloadedPassFileContent = table.fetchPassFileContent(serialNumber);
		if (downloadedPassFileContent.equals(""))
			deleteButton.setVisibility(View.INVISIBLE);
		else
			deleteButton.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Plays the exit animation and calls finish only once it ends, after setting
	 * Global.flipAnimationStatus to true.
	 */
	private void animatedFinish() {
		ActivitySwitcher.animationOut(findViewById(R.id.parentMainLayout),
				getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						Global.flipAnimationStatus = true;
						finish();

					}
				});
	}

	@Override
	protected void onResume() {
		// The entry animation runs on every resume, including a return from another screen, and it
		// starts before super.onResume.
		ActivitySwitcher.animationIn(findViewById(R.id.parentMainLayout),
				getWindowManager());
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// Replaces the default back behaviour so that back also animates out.
		animatedFinish();

	}
	
	/**
	 * Walks every entry but processes only one named exactly "pass.json"; other entries are
	 * skipped without being read.
	 */
	private void handleZipInput(InputStream in) {
		ZipInputStream zin;
		try {
			zin = new ZipInputStream(in);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				String filename = ze.getName();
				if (filename.equals("pass.json")) {

			        ByteArrayOutputStream s = new ByteArrayOutputStream();  
			        int read = 0;
			        final int BUFFER_LENGTH = 1024;
			        byte[] buffer = new byte[BUFFER_LENGTH];
			        // read returns -1 at the end of the current entry rather than the whole
			        // archive, so this collects just pass.json's bytes.
			        while ((read = zin.read(buffer, 0, BUFFER_LENGTH)) >= 0) {
			            s.write(buffer, 0, read);  
			          }
			          // The bytes are decoded as UTF-8 before JSON parsing.
			          JSONObject pass = new JSONObject(s.toString("UTF-8"));

			          JSONObject couponJSONObject = null;
		              
			          // Read in its own try so the serial is kept even if the pass body later
			          // fails to parse; a missing key leaves the previous value.
			          try{
			  				serialNumber = pass.getString("serialNumber");
			  			}catch(Exception e){
			  			}
		              
			          // A malformed pass body skips to the next zip entry
			          try{
		              // "coupon" or "generic" or "eventTicket"
	                  if(pass.has("coupon"))
							couponJSONObject = pass.getJSONObject("coupon");
					  else if(pass.has("generic"))
							couponJSONObject = pass.getJSONObject("generic");
					  else if(pass.has("eventTicket"))
							couponJSONObject = pass.getJSONObject("eventTicket");

		              // "backFields"
					      JSONArray auxiliaryFieldsJSONArray = couponJSONObject.getJSONArray("backFields");
					      // The type key is chosen in the order coupon, generic, eventTicket. If
					      // none is present, couponJSONObject is null, the getJSONArray call
					      // throws, and the outer catch leaves every row untouched.
					      if (auxiliaryFieldsJSONArray.length() > 0) {
					    	  for (int index = 0; index < auxiliaryFieldsJSONArray.length(); index++) {
					    		  // A non-object element throws outside the per-field try, so the
					    		  // outer catch ends the loop at that index.
					    		  JSONObject jsonObject = (JSONObject)auxiliaryFieldsJSONArray.get(index);
					    		  // A field missing "value" still keeps the label that was already
					    		  // set, and only that field is affected.
					    		  try{

					    		  	// Indices above 11 fall through the switch and are not shown.
					    		  	switch (index) {
											case 0:
												labelTextView.setText(jsonObject.getString("label"));
												valueTextView.setText(jsonObject.getString("value"));
												break;
											case 1:
												labelTextView1.setText(jsonObject.getString("label"));
												valueTextView1.setText(jsonObject.getString("value"));

												// When the second field's value matches this exact
												// string and there are fewer than six fields, pair 5
												// gets fixed text. With four fields only indices 0
												// to 3 arrive, so case 5 can never overwrite it.
												if (jsonObject.get("value").equals("800-555-0100") && auxiliaryFieldsJSONArray.length() < 6)
												{
													labelTextView5.setVisibility(View.VISIBLE);
													valueTextView5.setVisibility(View.VISIBLE);
													labelTextView5.setText("Winery Benefits:");
													valueTextView5.setText("Complimentary Tastings and special pricing on other experiences at all participating wineries. See listing by winery and make reservations at www.vineyardclub.example");
												}
												break;
											case 2:
												labelTextView2.setText(jsonObject.getString("label"));
												valueTextView2.setText(jsonObject.getString("value"));
												break;
											case 3:
												labelTextView3.setText(jsonObject.getString("label"));
												valueTextView3.setText(jsonObject.getString("value"));
												break;
					    		  			case 4:
												labelTextView4.setText(jsonObject.getString("label"));
												valueTextView4.setText(jsonObject.getString("value"));
												break;
												
											case 5:
												labelTextView5.setText(jsonObject.getString("label"));
												valueTextView5.setText(jsonObject.getString("value"));
												break;
											// Pairs 6 to 11 are explicitly made visible when
											// filled, while pairs 0 to 5 only have their text set.
											case 6:
												labelTextView6.setVisibility(View.VISIBLE);
												valueTextView6.setVisibility(View.VISIBLE);
												labelTextView6.setText(jsonObject.getString("label"));
												valueTextView6.setText(jsonObject.getString("value"));
												break;
											case 7:
												labelTextView7.setVisibility(View.VISIBLE);
												valueTextView7.setVisibility(View.VISIBLE);
												labelTextView7.setText(jsonObject.getString("label"));
												valueTextView7.setText(jsonObject.getString("value"));
												break;
											case 8:
												labelTextView8.setVisibility(View.VISIBLE);
												valueTextView8.setVisibility(View.VISIBLE);
												labelTextView8.setText(jsonObject.getString("label"));
												valueTextView8.setText(jsonObject.getString("value"));
												break;
											case 9:
												labelTextView9.setVisibility(View.VISIBLE);
												valueTextView9.setVisibility(View.VISIBLE);
												labelTextView9.setText(jsonObject.getString("label"));
												valueTextView9.setText(jsonObject.getString("value"));
												break;
											case 10:
												labelTextView10.setVisibility(View.VISIBLE);
												valueTextView10.setVisibility(View.VISIBLE);
												labelTextView10.setText(jsonObject.getString("label"));
												valueTextView10.setText(jsonObject.getString("value"));
												break;
											case 11:
												labelTextView11.setVisibility(View.VISIBLE);
												valueTextView11.setVisibility(View.VISIBLE);
												labelTextView11.setText(jsonObject.getString("label"));
												valueTextView11.setText(jsonObject.getString("value"));
												break;
					  		  			}

					    		  }catch (Exception e) {
								}
					    	  }
					      } 
			          }catch(Exception e){
			          }
					      
			        }
				}
		} catch (Exception e) {
			// Zip or parse failures are logged, and rows filled before the failure stay on screen.
			e.printStackTrace();
		}
		
	
	}
	
	/**
	 * Uses the preferences file named after GenericOfferAddActivity, where the add screens store
	 * the id. Returns "" rather than null when there is no usable id.
	 */
	private String getRegistrationId(Context context) {
		 final SharedPreferences prefs = getSharedPreferences(
					GenericOfferAddActivity.class.getSimpleName(),
		                Context.MODE_PRIVATE);
		 String registrationId = prefs.getString("registration_id", "");
		 if (registrationId.isEmpty()) {
		     return "";
		 }
		 // Discard the registration ID if the app version has changed
		 int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		 int currentVersion = CouponAddActivity.getAppVersion(context);
		 // A missing stored version defaults to Integer.MIN_VALUE, so it differs from any other
		 // current version and the id is treated as absent.
		 if (registeredVersion != currentVersion) {
		     return "";
		 }
		 return registrationId;
	    }

	/**
	 * Nothing is done on disconnect.
	 */
	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int arg0,
			PendingIntent arg1) {
		
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode,
			String[] geoFenceRequestIds) {
		// Success is only logged, and the client disconnects whatever the status, so each removal
		// attempt ends the connection.
		if (statusCode == LocationStatusCodes.SUCCESS) 
		     Log.v(TAG, "Geo Fence location point removed");
		locationClient.disconnect();
		
	}

	/**
	 * Connection failure is ignored, and in that case no geofences are removed.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	/**
	 * Reached after the connect call in the delete handler, and this activity receives the removal
	 * result.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		// The request ids the add screens registered, read from the pass's geofence rows.
		locationClient.removeGeofences(geoFenceIds, this);
	}
	
	/**
	 * Sends the deregistration as an HTTP DELETE with a JSON body behind a non-cancelable spinner,
	 * then navigates the same way as the immediate branch, whether or not the request succeeded.
	 */
	private class UnRegisterPassFile extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		/**
		 * The endpoint is built from Global.remoteAPIUrl when the task is constructed.
		 */
		private String WEB_API = Global.remoteAPIUrl + "/gcmDeletePass";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DetailInfoActivity.this);
			pDialog.setMessage(getString(R.string.please_wait));
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		
		@Override
		protected Void doInBackground(Void... f_url) {
			
			
			HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(WEB_API);
		    HttpClient client = Util.getHttpClient();

            JSONObject jsonObject = null;
		    
	        try {
	        	
			    // add header
	        	deleteRequest.addHeader("Content-Type", "application/json");

				jsonObject = new JSONObject();
				// The body is a JSON object with registrationId, passTypeIdentifier and
				// serialNumber, and the registration id is re-read from preferences here.
				jsonObject.put("registrationId", getRegistrationId(DetailInfoActivity.this));
				jsonObject.put("passTypeIdentifier", "pass.com.example.PASS_TYPE_ID");
				jsonObject.put("serialNumber", serialNumber);
				
        	    StringEntity stringEntity = new StringEntity(jsonObject.toString());
		          
		        deleteRequest.setEntity(stringEntity);
		        // The response is not examined, and every exception below is swallowed, so
		        // onPostExecute always runs afterwards.
		        client.execute(deleteRequest);

	        } catch (ClientProtocolException e) {
		    } catch (IOException e) {
		    } catch (Exception e) {
		    }
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void file_url) {
			try{
			// Failures in cancelling the dialog are ignored so that navigation still happens.
			pDialog.cancel();
			} catch(Exception e){
				
			}

			// Same navigation as the immediate branch: clear back to WelcomeActivity, finish this
			// screen and the pass file activity, then start the welcome screen.
			Intent toWelcome = new Intent(getApplicationContext(),
					WelcomeActivity.class);
			toWelcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			finish();
			
			// Close the pass file activity as well
			try{
				CouponAddActivity.passFileActivity.finish();
			} catch(Exception e){
				
			}

			startActivity(toWelcome);

		}
		
	}

}
