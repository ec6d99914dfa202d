/*
 * Records one microphone clip to a single fixed file, plays it back and shares it as an email
 * attachment. Recording and playback use the same file, so starting either one first stops the
 * other. A handler counts the clip's remaining time down once a second and stops recording itself
 * when the time runs out. Its state flags reach data-binding views through notifyPropertyChanged.
 * stopAll frees the recorder and player, and the next call to startRecording or playRecording
 * creates them again.
 */
package com.quavaren.hubbard.record;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.quavaren.hubbard.BR;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.widget.ActivityHolder;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class RecordAudioManager extends BaseObservable implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = RecordAudioManager.class.getSimpleName();

    private static final String RECORDING_DIRECTORY = "AudioMessage";
    private static final String RECORDING_FILE_NAME = "AudioMessage.m4a";
    /**
     * Thirty seconds, in milliseconds, which is where the countdown starts.
     */
    private static final long AUDIO_LENGTH = 30000L;
    private static final int ENCODING_BIT_RATE = 64000;
    private static final int SAMPLE_RATE = 44100;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * object.
     */
    private final Handler _handler = new Handler();

    private final Context _context;
    private final File _audioFile;

    private MediaRecorder _mediaRecorder;
    private MediaPlayer _mediaPlayer;

    /**
     * From 30000 the shown value goes 29000, 28000 and so on down to 0 over the first 30 ticks;
     * the 31st tick drops it below zero and calls stopRecording instead of posting again.
     */
    private final Runnable _recordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            _recordingTime -= 1000;
            if (_recordingTime < 0) {
                stopRecording();
            } else {
                notifyPropertyChanged(BR.recordingTime);
                _handler.postDelayed(this, 1000);
            }
        }
    };

    private boolean _isPreparing;
    private boolean _isPlaying;
    private boolean _playbackError;
    private boolean _isRecording;
    private boolean _hasRecorded;
    private long _recordingTime;

    @Inject
    public RecordAudioManager(Context context) {
        _context = context;

        final File filesDir;
        // The two locations get different folder suffixes, so a clip saved internally never shares
        // a folder with one saved externally.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            filesDir = new File(context.getExternalFilesDir(null), RECORDING_DIRECTORY + "External");
        } else {
            filesDir = new File(context.getFilesDir(), RECORDING_DIRECTORY + "Internal");
        }

        //noinspection ResultOfMethodCallIgnored
        filesDir.mkdirs();
        _audioFile = new File(filesDir, RECORDING_FILE_NAME);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        _isPlaying = false;
        notifyPropertyChanged(BR.playing);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Error with playback: " + what + " - " + extra);
        if (_mediaPlayer != null) {
            _mediaPlayer.reset();
        }
        // The flag stays set until the next playRecording clears it.
        _playbackError = true;
        notifyPropertyChanged(BR.playbackError);
        _isPreparing = false;
        _isPlaying = false;
        notifyPropertyChanged(BR.playing);
        return true;  //return true so onCompletion isn't called
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _isPreparing = false;
        // Preparation is asynchronous, so playback starts only if no stop call has cleared
        // _isPlaying in the meantime.
        if (_isPlaying) {
            mp.start();
        }
    }

    @Bindable
    public boolean isPlaying() {
        return _isPlaying;
    }

    @Bindable
    public boolean isPlaybackError() {
        return _playbackError;
    }

    @Bindable
    public boolean isRecording() {
        return _isRecording;
    }

    @Bindable
    public boolean isRecorded() {
        return _hasRecorded;
    }

    @Bindable
    public long getRecordingTime() {
        return _recordingTime;
    }

    public boolean startRecording() {
        stopPlayback();

        // reset returns a reused recorder to its initial state so the setters below can run again.
        if (_mediaRecorder == null) {
            _mediaRecorder = new MediaRecorder();
        } else {
            _mediaRecorder.reset();
        }

        _mediaRecorder.setAudioEncodingBitRate(ENCODING_BIT_RATE);
        _mediaRecorder.setAudioSamplingRate(SAMPLE_RATE);
        // MediaRecorder needs the source before the output format, and the format before the
        // output file and encoder; any other order throws IllegalStateException.
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(_audioFile.getPath());
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            _mediaRecorder.prepare();
            _mediaRecorder.start();
        } catch (IOException e) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
            // The failed recorder is released and nulled so the next attempt builds a fresh one.
            _mediaRecorder.release();
            _mediaRecorder = null;
            return false;
        }

        _isRecording = true;
        notifyPropertyChanged(BR.recording);

        _recordingTime = AUDIO_LENGTH;
        notifyPropertyChanged(BR.recordingTime);

        // The first tick comes one second after recording starts.
        _handler.postDelayed(_recordingTimeRunnable, 1000);
        return true;
    }

    public void stopRecording() {
        // Removed even when not recording, so no pending tick can fire after a stop.
        _handler.removeCallbacks(_recordingTimeRunnable);
        // When not recording, _mediaRecorder may be null, so stop() is only reached behind this
        // check.
        if (_isRecording) {
            boolean recorded = true;
            try {
                _mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio was captured yet; the file then holds no recording.
                Log.w(TAG, "Nothing recorded: " + e.getMessage(), e);
                recorded = false;
            }
            _isRecording = false;
            notifyPropertyChanged(BR.recording);
            // _hasRecorded never goes back to false here, so bindings are told only on the first
            // successful recording.
            if (recorded && !_hasRecorded) {
                _hasRecorded = true;
                notifyPropertyChanged(BR.recorded);
            }
        }
    }

    public boolean playRecording() {
        // Both stops run first because the file may still be open for writing or reading.
        stopRecording();
        stopPlayback();

        _playbackError = false;
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);
        } else {
            _mediaPlayer.reset();
        }

        try {
            // A bad file shows up either as an IOException here or later through onError once
            // prepareAsync runs.
            _mediaPlayer.setDataSource(_audioFile.getPath());
            _mediaPlayer.prepareAsync();
            // This tells stopPlayback to use reset, because stop is not a valid call while the
            // player is still preparing.
            _isPreparing = true;
            _isPlaying = true;
            notifyPropertyChanged(BR.playing);
        } catch (IOException e) {
            Log.w(TAG, "Error setting playback data source: " + e.getMessage(), e);
            _mediaPlayer.release();
            _mediaPlayer = null;
            return false;
        }

        return true;
    }

    public void stopPlayback() {
        // After completion or an error _isPlaying is already false, so the player is not touched
        // then.
        if (_isPlaying && _mediaPlayer != null) {
            if (_isPreparing) {
                _mediaPlayer.reset();
            } else {
                _mediaPlayer.stop();
            }
        }
        _isPreparing = false;

        if (_isPlaying) {
            _isPlaying = false;
            notifyPropertyChanged(BR.playing);
        }
    }

    /**
     * Unlike the other stop methods, this sends no property notifications and leaves _hasRecorded
     * and _recordingTime as they were.
     */
    public void stopAll() {
        _handler.removeCallbacks(_recordingTimeRunnable);

        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        _isPlaying = false;
        _isPreparing = false;
        _isRecording = false;
    }

    public boolean sendAudio(ActivityHolder<?> fragment, String email, String subject) {
        // A limit of -1 keeps trailing empties: "a@x,b@y," gives ["a@x", "b@y", ""].
        return sendAudio(fragment, email.split(",", -1), subject);
    }

    public boolean sendAudio(ActivityHolder<?> activityHolder, String[] email, String subject) {
        final Activity activity = activityHolder.getActivity();
        // Returns false before building any URI when the holder has no activity.
        if (activity == null) {
            return false;
        }

        // getUriForFile throws IllegalArgumentException when no provider path under this authority
        // covers the file, and that case returns false.
        final String authority = _context.getPackageName() + ".fileprovider";
        final Uri attachmentUri;
        try {
            attachmentUri = FileProvider.getUriForFile(_context, authority, _audioFile);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
            return false;
        }

        Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

        // The chooser offers apps that accept the message/rfc822 type, with the recording attached
        // as a stream.
        ShareCompat.IntentBuilder.from(activity)
                .setType("message/rfc822")
                .addEmailTo(email)
                .setSubject(subject)
                .addStream(attachmentUri)
                .setChooserTitle(R.string.record_audio_email_chooser)
                .startChooser();

        return true;
    }
}
