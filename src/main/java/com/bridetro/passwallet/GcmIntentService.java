/*
 * Handles cloud push messages that point to an updated pass. onHandleIntent takes the URL from the
 * message, and importUpdatePass checks its host with isPassHost before downloading the file into
 * the public Downloads folder. handleZipInput then reads the serialNumber from the archive's
 * pass.json into the shared serialNumber field, which is how the result reaches importUpdatePass.
 * If LocalDatabase already holds a row for that serial, the stored path is replaced with the new
 * file and a notification opens the matching viewer activity.
 */
package com.bridetro.passwallet;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridetro.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * GeofenceIntentService uses this id too, so a pass-update notification and a geofence alert
	 * replace each other instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1000;
	private String serialNumber = "";
	private Context context = this;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		String url = null;

		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle

			if (Util.isNetworkAvailable(GcmIntentService.this)) { // check
																	// for
																	// network
																	// connection
				url = extras.getString("message");
			}
			// Only the text after the first ';' is used as the URL; with no ';' indexOf gives -1,
			// so substring(0) keeps the whole message, e.g. "a;b;c" yields "b;c".
			if (url != null) {
				importUpdatePass(url.substring(url.indexOf(";") + 1));
			}
		}

		// Reached for ignored messages too, releasing the wake lock taken when the receiver
		// started this service.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


	private void importUpdatePass(final String passURL) {
		try {
			// Nothing is downloaded unless the host passes isPassHost; other URLs fall through
			// without any notice.
			if (isPassHost(passURL)) {
				URL url = new URL(passURL);
				HttpURLConnection connection;

				if (url.getProtocol().toLowerCase().equals("https")) {
					connection = (HttpsURLConnection) url.openConnection();
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}
				connection.connect();

				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(new Date().getTime());
				System.out.println(formatter.format(calendar.getTime()));
				long time = new Date().getTime();

				// Output stream
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				// The file is named by the current millisecond time, so each download gets a new
				// name and earlier pass files stay in place.
				OutputStream output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + time + ".pkpass");

				byte data[] = new byte[1024];

				int count;
				// read returns -1 only at end of stream, and count may be under 1024, so only the
				// filled part of the buffer is written.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();

				input.close();

				File file1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + time + ".pkpass");
				String absolutePath = file1.getAbsolutePath();
				// An sdcard form of the path is preferred when it exists, e.g.
				// /storage/emulated/0/Download/x.pkpass has no "emulated/Download", so the else
				// branch gives /storage/sdcard0/Download/x.pkpass; if that file is absent, the
				// check below falls back to the real path. The chosen string is what gets stored
				// and passed to the viewer.
				if (absolutePath.contains("emulated/download") || absolutePath.contains("emulated/Download")) {
					absolutePath = absolutePath.replace("emulated", "sdcard");
				} else {
					absolutePath = absolutePath.replace("emulated/", "sdcard");
				}
				if (!new File(absolutePath).exists()) {
					absolutePath = file1.getAbsolutePath();
				}

				// Cleared first so a serial from an earlier message is not reused when this file
				// has no pass.json or no serialNumber key.
				serialNumber = "";
				FileInputStream fis;
				try {
					fis = new FileInputStream(absolutePath);
					handleZipInput(fis);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				LocalDatabase table = new LocalDatabase(getApplicationContext());
				String fileURIs = table.fetchPassFileContent(serialNumber);
				// fetchPassFileContent returns the stored paths, each followed by '|', or an empty
				// string when no row has this serial. As a result, only passes already in the
				// database are updated; unknown passes are downloaded but not recorded.
				if (!fileURIs.equals("")) {

					table.updatePassFileContentData(absolutePath, serialNumber);

					String notificationType = Util.getOfferType(absolutePath, context);

					Intent notificationIntent;

					 if (notificationType.equals("coupon")) {
						notificationIntent = new Intent(getApplicationContext(), ViewCouponActivity.class);
					} else if (notificationType.equals("first_event_type")) {
						notificationIntent = new Intent(getApplicationContext(), ViewFirstEventTicketActivity.class);
					} else if (notificationType.equals("second_event_type")) {
						notificationIntent = new Intent(getApplicationContext(), ViewSecondEventTicketActivity.class);
					} else {
						notificationIntent = new Intent(getApplicationContext(), ViewGenericPassActivity.class);
					}
			
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("uriString", absolutePath);
					// Using the path's hash as the request code keeps PendingIntents for different
					// files apart, so each carries its own uriString extra.
					PendingIntent contentIntent = PendingIntent.getActivity(context, absolutePath.hashCode(), notificationIntent, 0);
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_stat_logo)
							.setContentTitle("PassPocket").setStyle(new NotificationCompat.BigTextStyle().bigText("Click here to see updated offer"))
							.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).setContentText("Click here to see updated offer");

					mBuilder.setContentIntent(contentIntent);

					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				}

			}
		} catch (Exception e) {
			Log.e("Error: ", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Accepts a host equal to one of the two listed names, or ending in a dot plus one of them,
	 * compared in lower case. For example, cdn.shortlink.example passes, while myshortlink.example
	 * fails because the dot is required; a malformed URL returns false.
	 */
	private static boolean isPassHost(final String passURL) {
		String host;
		try {
			host = new URL(passURL).getHost();
		} catch (MalformedURLException e) {
			return false;
		}
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		for (String allowed : new String[] { "alpha.walletoffers.example", "shortlink.example" }) {
			if (host.equals(allowed) || host.endsWith("." + allowed)) {
				return true;
			}
		}
		return false;
	}

	private void handleZipInput(final InputStream in) {
		final ZipInputStream zis = new ZipInputStream(in);
		final byte[] buffer = new byte[1024];

		try {

			ZipEntry ze;

			// Every entry is scanned, but only one named exactly pass.json, with no folder prefix,
			// is parsed; a later duplicate would overwrite serialNumber.
			while ((ze = zis.getNextEntry()) != null) {

				if (ze.getName().equals("pass.json")) {

					final ByteArrayOutputStream s = new ByteArrayOutputStream();
					int read = 0;

					while ((read = zis.read(buffer, 0, buffer.length)) >= 0) {
						s.write(buffer, 0, read);
					}

					// The whole entry is buffered and then decoded as UTF-8; invalid JSON throws
					// into the outer catch, which ends the scan and leaves serialNumber unchanged.
					JSONObject object = new JSONObject(s.toString("UTF-8"));

					try {
						this.serialNumber = object.getString("serialNumber");
					} catch (Exception e) {

						e.printStackTrace();
					}

				}

			}

		} catch (final Exception e) {

			e.printStackTrace();

		}

	}

}
