// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (ExoPlayer 2.9/2.10 is not served). It renders and
// decodes nothing: prepare opens the source's data source and reads it on a worker thread, so the
// app's data sources do their work; the position runs on the clock while playing; an MP3 file's
// duration comes from its first frame header and its length, and a stream has none. A file ends
// when its position reaches the duration, a stream when its data ends.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionSetAt;
    private float volume = 1f;
    private Loader loader;

    SimpleExoPlayer(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        cancelLoading();
        // Any source other than ExtractorMediaSource throws ClassCastException here; the library
        // accepts every MediaSource.
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        durationMs = C.TIME_UNSET;
        setPosition(0);
        setState(STATE_BUFFERING);
        loader = new Loader(source.getDataSourceFactory().createDataSource(), new DataSpec(source.getUri()));
        loader.start();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
            scheduleEndCheck();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        // Only moves the clock: the data is not loaded again from the new position and no listener
        // hears of the seek, while the library reports a position discontinuity and
        // onSeekProcessed.
        setPosition(durationMs == C.TIME_UNSET ? positionMs : Math.min(Math.max(0, positionMs), durationMs));
        scheduleEndCheck();
    }

    @Override
    public void stop() {
        cancelLoading();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        cancelLoading();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - positionSetAt;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public void setVolume(float volume) {
        // Only stored, as nothing is played; the library sets the volume of its audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    private void setPosition(long position) {
        positionMs = position;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        setPosition(getCurrentPosition());
        state = newState;
        notifyStateChanged();
        scheduleEndCheck();
    }

    private void notifyStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (state == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void checkEnded() {
        if (state == STATE_READY && getCurrentPosition() >= durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }

    private void cancelLoading() {
        if (loader != null) {
            loader.cancelled = true;
            loader.interrupt();
            loader = null;
        }
        handler.removeCallbacks(endCheck);
    }

    /** Duration in ms from the first MPEG audio layer III frame header, or TIME_UNSET. */
    static long mp3DurationMs(byte[] data, int size, long length) {
        if (length == C.LENGTH_UNSET) {
            return C.TIME_UNSET;
        }
        int i = 0;
        if (size >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; i + 3 < size; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int version = (data[i + 1] >> 3) & 3;
                int layer = (data[i + 1] >> 1) & 3;
                int bitrateIndex = (data[i + 2] >> 4) & 0xf;
                if (version != 1 && layer == 1 && bitrateIndex > 0 && bitrateIndex < 15) {
                    int kbps = (version == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[bitrateIndex];
                    // Takes the first frame's bitrate as constant for the whole file, where the
                    // library's MP3 extractor reads Xing or VBRI headers when present; (length −
                    // i) bytes × 8 / kbps gives ms, so 1,600,000 bytes at 128 kbps make 100,000
                    // ms.
                    return (length - i) * 8 / kbps;
                }
            }
        }
        return C.TIME_UNSET;
    }

    /** Opens and reads the source, reporting back on the player's thread. */
    private final class Loader extends Thread {
        private final DataSource dataSource;
        private final DataSpec dataSpec;
        volatile boolean cancelled;

        Loader(DataSource dataSource, DataSpec dataSpec) {
            super("SimpleExoPlayer-loader");
            setDaemon(true);
            this.dataSource = dataSource;
            this.dataSpec = dataSpec;
        }

        @Override
        public void run() {
            try {
                long length = dataSource.open(dataSpec);
                byte[] buffer = new byte[16 * 1024];
                int size = 0;
                int read = 0;
                while (size < 4096 && (read = dataSource.read(buffer, size, buffer.length - size)) != C.RESULT_END_OF_INPUT) {
                    size += read;
                }
                long duration = mp3DurationMs(buffer, size, length);
                handler.post(() -> {
                    if (loader == this) {
                        durationMs = duration;
                        setState(STATE_READY);
                    }
                });
                while (!cancelled && read != C.RESULT_END_OF_INPUT) {
                    read = dataSource.read(buffer, 0, buffer.length);
                }
                if (duration == C.TIME_UNSET) {
                    handler.post(() -> {
                        if (loader == this) {
                            setState(STATE_ENDED);
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                if (!cancelled) {
                    IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                    handler.post(() -> {
                        if (loader == this) {
                            loader = null;
                            setState(STATE_IDLE);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(ExoPlaybackException.createForSource(error));
                            }
                        }
                    });
                }
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
