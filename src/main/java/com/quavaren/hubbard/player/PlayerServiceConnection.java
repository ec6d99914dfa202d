/*
 * Starts and binds MediaService when constructed and, once bound, wraps the service in a
 * PlayerManagerImpl for the given presenter. release() is the counterpart to the constructor: it
 * unbinds and tears the manager down.
 */
package com.quavaren.hubbard.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavaren.media.MediaService;

public class PlayerServiceConnection implements ServiceConnection {
    private final Context _context;
    private final PlayerPresenter<?> _playerPresenter;
    private PlayerManagerImpl _playerManager;

    public PlayerServiceConnection(Context context, PlayerPresenter<?> playerPresenter) {
        _context = context;
        _playerPresenter = playerPresenter;

        Intent intent = new Intent(context, MediaService.class);
        MediaService.safeStart(context);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Each connection builds a new manager, which registers its receiver and attaches itself
        // to the presenter.
        _playerManager = new PlayerManagerImpl(_playerPresenter, ((MediaService.LocalBinder)service).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Detaches the manager when the service goes away; the field is cleared only in release().
        if (_playerManager !=null) {
            _playerManager.release();
        }
    }

    public void release() {
        // Unbinds first and then releases the manager. Nulling the field makes a repeated call
        // skip the manager.
        if (_context!=null) {
            _context.unbindService(this);
        }
        if (_playerManager !=null) {
            _playerManager.release();
            _playerManager = null;
        }

    }
}
