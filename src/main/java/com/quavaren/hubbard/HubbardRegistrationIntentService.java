/*
 * Runs queued background work of two kinds: showing a push notification from a message bundle, or
 * registering the device with the server. Registration looks up the advertising id, waits for the
 * Firebase instance-id token, saves it, posts it to the register-device endpoint through the
 * application's Volley queue, posts the ad id when tracking is not limited, and then broadcasts
 * ACTION_REGISTRATION_COMPLETE locally. The notification path builds a MainActivity launch intent
 * carrying URLs and type ids, wraps it in a one-shot PendingIntent, and styles the notification
 * from the app config, loading image pushes synchronously. Server replies go to
 * RegistrationListener, which marks the token as sent on success.
 */
package com.quavaren.hubbard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.util.PrefsManager;
import com.quavaren.hubbard.volley.AdIdRequest;
import com.quavaren.hubbard.volley.RegisterDeviceRequest;
import com.quavaren.volley.VolleyProvider;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class HubbardRegistrationIntentService extends JobIntentService {
    private static final String TAG = HubbardRegistrationIntentService.class.getSimpleName();

    private static final String ACTION_NOTIFY = "com.quavaren.hubbard.ACTION_NOTIFY";
    /**
     * Both enqueue helpers use this id; JobIntentService expects one job id per service class.
     */
    private static final int JOB_ID = 1001;

    // actions
    public static final String ACTION_REGISTRATION_COMPLETE = "registrationComplete";

    // extras
    public static final String EXTRA_TOKEN_UPDATED = "tokenUpdated";

    // instance fields
    private PrefsManager _prefsManager;
    private String _registerDeviceEndpoint;
    private String _adIdEndpoint;
    /**
     * Filled by getIdThread; stays null until a lookup succeeds, and is then kept on this service
     * instance.
     */
    private com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, HubbardRegistrationIntentService.class, JOB_ID, work);
    }

    /**
     * The bundle travels as an extra keyed by ACTION_NOTIFY; onHandleWork branches on that extra
     * being present, not on the intent's action.
     */
    static void enqueueNotificationWork(Context context, Bundle data) {
        enqueueWork(context, HubbardRegistrationIntentService.class, JOB_ID,
                new Intent(ACTION_NOTIFY).putExtra(ACTION_NOTIFY, data));
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent work) {
        if (work.hasExtra(ACTION_NOTIFY)) {
            showNotification(this, work.getBundleExtra(ACTION_NOTIFY));
        } else {
            // Created lazily so the service has a Context before PrefsManager is built.
            if (_prefsManager == null) {
                _prefsManager = new PrefsManager(this);
            }
            // Blocks while the advertising id is fetched, which is acceptable here because
            // onHandleWork runs on the job's background thread.
            getIdThread();

            try {
                // Tasks.await blocks until Firebase answers; a failed task surfaces as
                // ExecutionException and a thread interrupt as InterruptedException.
                InstanceIdResult idResult = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId());
                final String token = idResult.getToken();
                Log.d(TAG, "Got token");

                // Save the token
                _prefsManager.setGcmToken(token);

                // Only queues the request; the sent flag is set later by RegistrationListener once
                // the server replies successfully.
                sendRegistrationToServer(token);

                // The ad id is posted only when the lookup succeeded and the user has not limited
                // ad tracking.
                if (adInfo != null) {
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        sendAdIdToServer(adInfo.getId());
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.w(TAG, "Failed to complete token refresh: " + e.getMessage(), e);
                // Clears the sent flag so the stored state never claims a token that could not be
                // fetched.
                _prefsManager.setTokenSentToServer(false);
            }

            // Notify UI that registration has completed.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REGISTRATION_COMPLETE));
        }
    }

    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "sendRegistrationToServer");

        // Built once per service instance by formatting the API domain into the endpoint format
        // string.
        if (_registerDeviceEndpoint == null) {
            _registerDeviceEndpoint = getString(R.string.api_register_device_format, getString(R.string.api_domain));
        }

        if (_prefsManager == null) {
            _prefsManager = new PrefsManager(this);
        }

        // The listener holds the prefs so a successful reply can flip the token-sent flag.
        RegistrationListener listener = new RegistrationListener(_prefsManager);
        RegisterDeviceRequest request = new RegisterDeviceRequest(this, _registerDeviceEndpoint, token, listener, listener);
        ((VolleyProvider) getApplication()).getRequestQueue().add(request);
    }

    private void sendAdIdToServer(String adId) {
        Log.d(TAG, "sendAdIdToServer");

        if (_adIdEndpoint == null) {
            _adIdEndpoint = getString(R.string.api_ad_id_format, getString(R.string.api_domain));
        }

        // A null prefs manager keeps the ad id reply from marking the token as sent; errors are
        // still logged as device registration errors.
        RegistrationListener listener = new RegistrationListener(null);
        AdIdRequest request = new AdIdRequest(this, _adIdEndpoint, adId, listener, listener);
        ((VolleyProvider) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Create and show a simple push notification using information from the FCM message.
     *
     * @param data FCM message data received.
     */
    static void showNotification(Context context, Bundle data) {
        String title = data.getString(HubbardFcmListenerService.NOTIFICATION_TITLE);
        String text = data.getString(HubbardFcmListenerService.NOTIFICATION_TEXT);
        final String url = data.getString(HubbardFcmListenerService.NOTIFICATION_URL);
        final String notificationType = data.getString(HubbardFcmListenerService.NOTIFICATION_TYPE);
        final String notificationId = data.getString(HubbardFcmListenerService.NOTIFICATION_TYPE_ID);
        // Audio and video share one include-URL key, chosen by the include type, so at most one of
        // audioUrl and videoUrl is non-null.
        final String audioUrl = HubbardFcmListenerService.INCLUDE_TYPE_AUDIO.equals(data.getString(HubbardFcmListenerService.NOTIFICATION_INCLUDE_TYPE))
                ? data.getString(HubbardFcmListenerService.NOTIFICATION_INCLUDE_URL)
                : null;
        final String videoUrl = HubbardFcmListenerService.INCLUDE_TYPE_VIDEO.equals(data.getString(HubbardFcmListenerService.NOTIFICATION_INCLUDE_TYPE))
                ? data.getString(HubbardFcmListenerService.NOTIFICATION_INCLUDE_URL)
                : null;

        Log.d(TAG, "showNotification title: " + title + ", text: " + text + ", url: "
                + url + ", bundle: " + data);

        // A push with no text shows nothing at all, even if it carries a title or URLs.
        if (TextUtils.isEmpty(text)) {
            // No push text - ignore the notification
            return;
        }

        Intent launchIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.quavaren.hubbard.EXTRA_FROM_PUSH_NOTIFICATION", true);

        if (!TextUtils.isEmpty(audioUrl)) {
            launchIntent
                    .putExtra("com.quavaren.hubbard.AUDIO_URL", !audioUrl.startsWith("http")
                            ? "http://" + audioUrl
                            : audioUrl)
                    .putExtra("com.quavaren.hubbard.MESSAGE", text);
        }

        if (!TextUtils.isEmpty(videoUrl)) {
            launchIntent
                    .putExtra("com.quavaren.hubbard.VIDEO_URL", !videoUrl.startsWith("http")
                            ? "http://" + videoUrl
                            : videoUrl)
                    .putExtra("com.quavaren.hubbard.MESSAGE", text);
        }

        if (!TextUtils.isEmpty(url)) {
            launchIntent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(!url.contains("://") ? "http://" + url : url));
        }

        // Type and id are forwarded only as a pair; either one missing drops both.
        if (!TextUtils.isEmpty(notificationType) && !TextUtils.isEmpty(notificationId)) {
            launchIntent
                    .putExtra("com.quavaren.hubbard.NOTIFICATION_TYPE", notificationType)
                    .putExtra("com.quavaren.hubbard.NOTIFICATION_ID", notificationId);
        }

        // Launch intents that differ only in extras are equal, so each push's request code is its own id.
        int id = HubbardFcmListenerService.getNextNotificationId();
        // The same id serves as request code here and as notification id below, so each push gets
        // its own PendingIntent and its own notification; FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_ONE_SHOT);
        // The config may be null, so title and color each fall back to app resources below.
        AppConfig config = ((HubbardApplication)context.getApplicationContext()).getAppConfig();

        // Title order: push title, then station name from the config, then the app name.
        if (TextUtils.isEmpty(title)) {
            if (config != null) {
                title = config.getStationName();
            } else {
                title = context.getString(R.string.app_name);
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Posts on the channel whose id comes from resources; the channel itself has to exist
        // already on systems that use channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                context.getString(R.string.push_notification_channel_id))
                .setAutoCancel(true)
                .setContentText(text)
                .setContentTitle(title)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(defaultSoundUri)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(resultPendingIntent);
        // Accent color is the config's link color, or colorPrimary when there is no config.
        if (config != null) {
            notificationBuilder.setColor(config.getLinkColor());
        } else {
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        // Special handling of picture notifications
        if (data.containsKey(HubbardFcmListenerService.RICH_URL) && HubbardFcmListenerService.RICH_TYPE_IMAGE.equals(data.getString(HubbardFcmListenerService.RICH_TYPE))) {
            Log.d(TAG, "got rich push with image");

            // Picasso's get() loads synchronously and must not run on the main thread; on failure
            // the BigTextStyle set above stays in place.
            try {
                Bitmap image = Picasso.with(context)
                        .load(data.getString(HubbardFcmListenerService.RICH_URL))
                        .get();

                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(image));

            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "Error loading rich push image: " + data.getString(HubbardFcmListenerService.RICH_URL), e);
            }
        }

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Reusing the request-code id keeps separate pushes from replacing one another.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * One object serves as both success and error callback for a Volley request.
     */
    private static class RegistrationListener implements Response.Listener<String>, Response.ErrorListener {
        private final PrefsManager _prefsManager;

        RegistrationListener(@Nullable PrefsManager prefsManager) {
            _prefsManager = prefsManager;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error registering device: " + error.getMessage(), error);
        }

        @Override
        public void onResponse(String response) {
            // eat it
            Log.d(TAG, response);
            // A null prefs manager means success is only logged.
            if (_prefsManager != null) {
                _prefsManager.setTokenSentToServer(true);
            }
        }
    }

    /**
     * Runs on the calling thread and blocks; any of the three failures is printed and leaves
     * adInfo as it was.
     */
    public void getIdThread() {
        try {
            adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
