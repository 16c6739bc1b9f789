/*
 * Reacts to geofence transitions reported by LocationClient. On entry into a fence, it looks up
 * the fence's request id in LocalDatabase's geofence table to get a pass serial and message, then
 * fetches that pass's stored file path. It posts a notification that opens the viewer activity
 * chosen from Util.getOfferType's result. generateNotification builds either a standard or a
 * custom-layout notification depending on the platform version.
 */
package com.bridetro.passwallet;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.bridetro.util.Util;

import java.util.List;

public class GeofenceIntentService extends IntentService {
    public static final String TRANSITION_INTENT_SERVICE =
        "ReceiveTransitionsIntentService";


    public GeofenceIntentService() {

        super(TRANSITION_INTENT_SERVICE);
    }

    protected void onHandleIntent(Intent intent) {

        // Only handle intents without an error
        if (!LocationClient.hasError(intent)) {
            // Get the type of transition (entry or exit)
            int transitionType = LocationClient.getGeofenceTransition(intent);
            // Test that a valid transition was reported
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {

                // Get the geofence that were triggered 
                List<Geofence> triggerList =
                		LocationClient.getTriggeringGeofences(intent);

                // Reached only for entry transitions, since exit and others are skipped above.
                // Each triggering fence gets its own lookup and notification, but all share one
                // notification id, so the last one posted remains.
                for(Geofence geofence : triggerList) {
                    String geoFenceID = geofence.getRequestId();
                    LocalDatabase localDatabase = new LocalDatabase(getApplicationContext());
                    // Returns "serial|message" from the first matching geofence row, or an empty
                    // string when the id is unknown.
                    String mNotificationMessageWithOfferID = localDatabase.fetchOfferNotificationMessage(geoFenceID);
                    if (mNotificationMessageWithOfferID != null && (!mNotificationMessageWithOfferID.equals(""))) {
                        String offerPath = localDatabase.fetchPassFileContent(mNotificationMessageWithOfferID.split("\\|")[0]);
                        // split drops trailing empty strings, so "S1|" gives one element and no
                        // notification, while "S1|Near you|x" would show only "Near you".
                        if (mNotificationMessageWithOfferID.split("\\|").length > 1 && offerPath != null) {
                            try {
								// Removes the trailing '|' that fetchPassFileContent appends. When
								// no pass row matches, offerPath is empty, substring(0, -1)
								// throws, and the catch skips this fence without a notification.
								offerPath = offerPath.substring(0 , offerPath.length() - 1);
								generateNotification(this, mNotificationMessageWithOfferID.split("\\|")[1], offerPath);
							} catch (Exception e) {
							}
                        }
                    }
                }

            }
        }
    }

    private void generateNotification(Context context, String notificationMessage, String offerPath){
        String notificationType = Util.getOfferType(offerPath, context);
        Intent notificationIntent;
        if(notificationType.equals("coupon")){
            notificationIntent = new Intent(getApplicationContext(), ViewCouponActivity.class);
        } else if(notificationType.equals("first_event_type")) {
        	notificationIntent = new Intent(getApplicationContext(), ViewFirstEventTicketActivity.class);
        }else if(notificationType.equals("second_event_type")) {
            notificationIntent = new Intent(getApplicationContext(), ViewSecondEventTicketActivity.class);
        } else{
            notificationIntent = new Intent(getApplicationContext(), ViewGenericPassActivity.class);
        }

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("uriString", offerPath);
        // Using the path's hash as the request code keeps PendingIntents for different pass files
        // apart, each with its own uriString.
        PendingIntent contentIntent = PendingIntent.getActivity(context, offerPath.hashCode(), notificationIntent ,0);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		// Before Honeycomb the built-in layout with big-text style is used; later versions use the
		// custom_notification layout filled with the title and bitmap held in Util. Both flash
		// white lights, 500 ms on and 500 ms off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	mBuilder.setSmallIcon(R.drawable.ic_stat_logo);
            mBuilder.setContentTitle(Util.notificationTitle).setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage)).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).setLights(Color.WHITE, 500, 500).setContentText(notificationMessage);
        }else {
            RemoteViews customNotificationView = new RemoteViews(getPackageName(),R.layout.custom_notification);
            customNotificationView.setImageViewBitmap(R.id.notificationIcon, Util.notificationBitmap);
            customNotificationView.setTextViewText(R.id.notificationTitle, Util.notificationTitle);
            customNotificationView.setTextViewText(R.id.notificationContent, notificationMessage);
            mBuilder.setContent(customNotificationView);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setLights(Color.WHITE, 500, 500);
        }
        mBuilder.setContentIntent(contentIntent);
        // This is the same id as GcmIntentService's, so the notification replaces any current
        // pass-update or geofence notification.
        mNotificationManager.notify(GcmIntentService.NOTIFICATION_ID, mBuilder.build());
    }
}
