/*
 * Receives Firebase Cloud Messaging messages and token changes and hands both to
 * HubbardRegistrationIntentService. A data message with a non-empty message field is copied into a
 * Bundle. It is then either queued as background work, when it names an image rich-media URL, or
 * shown at once. initialize is called with a Context to create the notification channel on Android
 * O and later and to queue token registration; onNewToken queues the same service with a
 * token-updated flag. getNextNotificationId hands out IDs from a shared counter that wraps within
 * 10 to 1023.
 */
package com.quavaren.hubbard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM listener service
 */
public class HubbardFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = HubbardFcmListenerService.class.getSimpleName();

    // Notification data fields
    static final String NOTIFICATION_TITLE = "name";
    static final String NOTIFICATION_TEXT = "message";
    static final String NOTIFICATION_TYPE = "type";
    static final String NOTIFICATION_URL = "url";
    static final String NOTIFICATION_TYPE_ID = "type_id";
    static final String NOTIFICATION_INCLUDE_TYPE = "include_type";
    static final String NOTIFICATION_INCLUDE_URL = "include_type_url";

    /**
     * Keys for the rich-media part of the payload; a message goes to queued work only when
     * RICH_URL is present and RICH_TYPE equals RICH_TYPE_IMAGE.
     */
    static final String RICH_TYPE = "rich_media_type";
    static final String RICH_TYPE_IMAGE = "image";
    static final String RICH_URL = "rich_media_type_url";

    // Include type values
    static final String INCLUDE_TYPE_AUDIO = "audio";
    static final String INCLUDE_TYPE_VIDEO = "video";

    private static final int NOTIFICATION_ID_START = 10;
    /**
     * Shared next ID, read and advanced only inside the synchronized getNextNotificationId, so
     * concurrent messages get distinct IDs until the range wraps.
     */
    private static volatile int __notificationId = NOTIFICATION_ID_START;

    /**
     * Creates the notification channel where needed and enqueues token registration.
     * @param context Context
     */
    static void initialize(Context context) {
        // NotificationChannel exists only from API 26, so older versions skip channel creation and
        // just queue registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }
        Intent intent = new Intent(context, HubbardRegistrationIntentService.class);
        // This intent carries no EXTRA_TOKEN_UPDATED extra, unlike the one built in onNewToken.
        HubbardRegistrationIntentService.enqueueWork(context, intent);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d(TAG, "onMessageReceived " + remoteMessage.getMessageType() + " " + remoteMessage.getMessageId() + " from " + from);

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();

        // An empty map is only logged; with no message key nothing is shown.
        if (data != null)  {
            if (data.isEmpty()) {
                Log.d(TAG, "empty data");
            }

            for (Map.Entry<String, String> entry : data.entrySet()) {
                Log.d(TAG, "data " + entry.getKey() + " = " + entry.getValue());
            }

            String message = data.get(NOTIFICATION_TEXT);

            if (message != null && !message.isEmpty()) {
                // Calling equals on the constant keeps a missing type value from throwing; for
                // example, type "image" with no RICH_URL key falls through to the direct
                // showNotification path.
                if (data.containsKey(RICH_URL) && RICH_TYPE_IMAGE.equals(data.get(RICH_TYPE))) {
                    HubbardRegistrationIntentService.enqueueNotificationWork(this, bundleFromStringMap(data));
                } else {
                    HubbardRegistrationIntentService.showNotification(this, bundleFromStringMap(data));
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Intent registrationIntent = new Intent(this, HubbardRegistrationIntentService.class)
                .putExtra(HubbardRegistrationIntentService.EXTRA_TOKEN_UPDATED, true);
        HubbardRegistrationIntentService.enqueueWork(this, registrationIntent);
    }

    /* package */ static synchronized int getNextNotificationId() {
        // Wraps after 1023: when 1023 is returned the counter becomes 1024, so the next call
        // resets it and returns 10, giving 1014 IDs in rotation.
        if (__notificationId > 1023) {
            __notificationId = NOTIFICATION_ID_START;
        }

        return __notificationId++;
    }

    private static void createChannel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null, in which case no channel is created.
        if (mNotificationManager != null) {
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.push_notification_channel_name);
            // The user-visible description of the channel.
            String description = context.getString(R.string.push_notification_channel_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.push_notification_channel_id), name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.setShowBadge(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Creating a channel whose ID already exists does not add a duplicate, so repeated
            // initialize calls leave a single channel.
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    private static Bundle bundleFromStringMap(Map<String, String> data) {
        // Each value is stored as a String extra under its original key; the map size only sets
        // the initial capacity.
        Bundle bundle = new Bundle(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
