/*
 * Ties a companion's lifetime to MediaService. onCreate listens for the local ACTION_DESTROYED
 * broadcast, binds without creating the service, and hands the bound instance to
 * onBoundToMediaService. Each way the link ends (a disconnect, the broadcast or this service's own
 * onDestroy) goes through mediaServiceGone. That method clears the reference and calls
 * onMediaServiceDestroyed once per binding. Only the broadcast also stops this service.
 */
package com.quavaren.media.companion;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;

/**
 * A service that runs beside MediaService: MediaService starts it, it binds to MediaService, and it
 * stops once MediaService is gone.
 */
public abstract class MediaCompanionService extends Service {
    /**
     * Set only while bound. It is null before the connection arrives and after any teardown path.
     */
    private MediaService _mediaService;

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder) service).getService();
            onBoundToMediaService(_mediaService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaServiceGone();
        }
    };

    private final BroadcastReceiver _destroyedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaServiceGone();
            stopSelf();
        }
    };

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(_destroyedReceiver, new IntentFilter(MediaService.ACTION_DESTROYED));
        // Flag 0 means this bind never creates MediaService, so the connection arrives only if
        // MediaService is already running or starts later.
        bindService(new Intent(this, MediaService.class), _connection, 0);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_destroyedReceiver);
        // The loss is reported before unbinding, so subclasses get onMediaServiceDestroyed even
        // when this service stops first.
        mediaServiceGone();
        unbindService(_connection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void mediaServiceGone() {
        if (_mediaService != null) {
            // The field is cleared before the callback, so a second signal finds null and does
            // nothing: a disconnect after the broadcast, for example.
            MediaService mediaService = _mediaService;
            _mediaService = null;
            onMediaServiceDestroyed(mediaService);
        }
    }
}
