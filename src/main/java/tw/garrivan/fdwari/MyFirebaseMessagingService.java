/*
 * Receives Firebase Cloud Messaging callbacks. A message with a non-empty data payload has its
 * message, title, url and last_ver fields copied into shared preferences through QueryPreferences.
 * Only when the same message also carries a notification payload is a system notification built,
 * and it takes its text from those data fields. A refreshed token only clears the stored
 * app-server flag, so registering it again is left to code that reads that flag. Notifications use
 * the fixed ID 0, so each new one replaces the one before.
 */
package tw.garrivan.fdwari;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // handleNow only writes a log line, so this call adds no processing before the fields
            // are read.
            handleNow();
            // A key the sender left out of the data map yields null here, and putString treats
            // null as removing the preference, so the matching getter then falls back to its
            // empty-string default.
            String message=remoteMessage.getData().get("message");
            String url=remoteMessage.getData().get("url");
            String title=remoteMessage.getData().get("title");
            String last_ver=remoteMessage.getData().get("last_ver");
            // The fields are stored with apply(), which updates the in-memory preferences at once
            // and writes to disk in the background, so other screens can read the latest values
            // even when no notification is shown.
            QueryPreferences.setNotyMessage(MyApplication.getAppContext(), message);
            QueryPreferences.setNotyTitle(MyApplication.getAppContext(), title);
            QueryPreferences.setNotyUrl(MyApplication.getAppContext(), url);
            QueryPreferences.setNotyLastVer(MyApplication.getAppContext(), last_ver);
            // A notification is posted only when both payloads are present. A data-only message is
            // stored silently, and the posted text comes from the data fields, not from the
            // notification body logged here.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                sendNotification(message,title,url);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Each new token marks the server registration as outdated; the token itself is only logged,
     * not stored.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // GooglePlayDriver runs the job through Google Play services; only the service and tag are
        // set, leaving every other job setting at the builder's defaults.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Marks the app server registration as outdated so the new token gets registered again.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
       // Writing false makes getAppServerOk report the server as not registered until something
       // stores true again.
       QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
        // it instead of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values performs no operation,
            // so this can run before every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    /**
     * Chooses the click target from the data payload. A non-empty url becomes a browsable
     * ACTION_VIEW intent handled by whatever app opens that address. A null or empty url opens
     * MainActivity with the is_forg extra set to true.
     */
    private void sendNotification(String message,String title,String url) {
        Intent MyIntent;
        if (url!=null && !url.equals("")){
          MyIntent = new Intent(Intent.ACTION_VIEW);
          MyIntent.setData(Uri.parse(url));
          MyIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        }else{
          MyIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
          MyIntent.putExtra("is_forg", true);
        }
        // With SINGLE_TOP and CLEAR_TOP, an already running MainActivity is brought forward and
        // receives the intent instead of being stacked again.
        MyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //使用者點選通知後,可以開啟另一個 Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, MyIntent, 0);
        //震動模式
        long[] pattern = new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500};
        //產生通知聲音
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //產生 Notification
        String CHANNEL_ID = "fdw1";
        // Title and text come straight from the data fields and may be null when the sender
        // omitted them. Where the device supports it, the light blinks blue for 100 ms and stays
        // off for 3000 ms.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(MyApplication.getAppContext() , CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setLights(Color.BLUE, 100, 3000)
                .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID and its visible name are both fdw1. On Android O and later the
            // channel's settings, not the builder's sound and lights, decide how the notification
            // alerts.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "fdw1", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Reusing ID 0, as the other overload does, means each pushed notification replaces the
        // previous one instead of stacking.
        mNotificationManager.notify(0, notification.build());
    }
}
