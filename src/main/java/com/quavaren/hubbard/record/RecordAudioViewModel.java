/*
 * Connects an audio recording and playback manager to a data-bound screen. It relays the manager's
 * property changes as its own bindable properties and passes errors and permission requests to the
 * view through LiveData. Click handlers start and stop recording, preview playback and sending,
 * and stop the host activity's audio before recording or preview starts. The constructor and each
 * manager change re-read the app config from the activity, which supplies the link color, mic drop
 * title, description and recipient list. After a send, if a current user is known, an asynchronous
 * POST reports the mic drop to the server, and a successful reply fires an analytics event.
 */
package com.quavaren.hubbard.record;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.Bindable;
import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;
import androidx.lifecycle.LiveData;

import com.quavaren.hubbard.BR;
import com.quavaren.hubbard.HubbardApplication;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.HubbardUtils;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.MainRouter;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.util.SingleLiveEvent;
import com.quavaren.hubbard.widget.ViewModelWithActivityHolder;

import java.io.IOException;
import java.net.CookieHandler;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class RecordAudioViewModel extends ViewModelWithActivityHolder<MainRouter> implements Observable {

    private final String TAG = RecordAudioViewModel.class.getSimpleName();
    /**
     * Holds the data binding callbacks registered on this view model; notifyChange sends each
     * change to all of them.
     */
    private final PropertyChangeRegistry mPropertyChangeRegistry = new PropertyChangeRegistry();
    /**
     * Local flags for loading, record permission and the last recording error, kept here rather
     * than in the manager.
     */
    private final RecordAudioState model = new RecordAudioState();
    private final SingleLiveEvent<Boolean> mPlaybackErrorLiveData = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> mRecordingErrorLiveData = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> mSendErrorLiveData = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> mRecordPermissionNeededLiveData = new SingleLiveEvent<>();
    /**
     * Source of the recording, playing and recorded state; the bindable getters read it directly,
     * so their values are always current.
     */
    private final RecordAudioManager mRecordAudioManager;
    /**
     * Built on first use by initializeOkHttpClient and reused for later reports.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Stays null until an activity is available; the mic drop getters then fall back to string
     * resources.
     */
    private AppConfig mAppConfig;
    /**
     * A non-null user is what allows the server report after a send.
     */
    private User mUser;

    /**
     * Maps the manager's property ids onto this view model's ids; ids not listed here are ignored.
     */
    private final Observable.OnPropertyChangedCallback mOnPropertyChangedCallback =
            new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {

                    // Refreshing the config on every change lets later title, description and
                    // color lookups see the latest values.
                    if (isActivityAvailable()) {
                        takeAppConfig((HubbardDataProvider) mActivityHolder.getActivity());
                    } else {
                        Log.wtf(TAG, "activity in onPropertyChanged is null");
                    }

                    if (propertyId == BR.playing) {
                        mPropertyChangeRegistry.notifyChange(RecordAudioViewModel.this, BR.playing);
                    } else if (propertyId == BR.playbackError) {
                        // Copies the manager's current flag, so observers get both true and false.
                        mPlaybackErrorLiveData.setValue(mRecordAudioManager.isPlaybackError());
                        mPropertyChangeRegistry.notifyChange(RecordAudioViewModel.this, BR.playbackError);
                    } else if (propertyId == BR.recording) {
                        mPropertyChangeRegistry.notifyChange(RecordAudioViewModel.this, BR.recording);
                    } else if (propertyId == BR.recorded) {
                        // The manager's recorded state is exposed as previewAvailable, because
                        // isPreviewAvailable reads isRecorded.
                        mPropertyChangeRegistry.notifyChange(RecordAudioViewModel.this, BR.previewAvailable);
                    } else if (propertyId == BR.recordingTime) {
                        mPropertyChangeRegistry.notifyChange(RecordAudioViewModel.this, BR.recordingTime);
                    }
                }
            };

    /**
     * Config and user are loaded here only if the holder already has an activity; otherwise they
     * are loaded later by the callback or by onSendClick.
     */
    @Inject
    public RecordAudioViewModel(RecordAudioManager recordAudioManager) {
        this.mRecordAudioManager = recordAudioManager;
        if (isActivityAvailable()) {
            takeAppConfig((HubbardDataProvider) mActivityHolder.getActivity());
            setUpUser();
        } else {
            Log.wtf(TAG, "activity in constructor is null");
        }
        // Removed again in onCleared, so the manager stops calling back into a cleared view model.
        mRecordAudioManager.addOnPropertyChangedCallback(mOnPropertyChangedCallback);
    }

    /**
     * Pauses the host activity's audio if it is still present, then unsubscribes from the manager.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        if (isActivityAvailable()) {
            ((MainActivity) mActivityHolder.getActivity()).pause();
        }
        mRecordAudioManager.removeOnPropertyChangedCallback(mOnPropertyChangedCallback);
    }

    /**
     * Binding layouts register here; the callback above notifies them through the registry.
     */
    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mPropertyChangeRegistry.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mPropertyChangeRegistry.remove(callback);
    }

    @Bindable
    public boolean isLoading() {
        return model.loading;
    }

    public LiveData<Boolean> isPlaybackError() {
        return mPlaybackErrorLiveData;
    }

    public LiveData<Boolean> isRecordingError() {
        return mRecordingErrorLiveData;
    }

    public LiveData<Boolean> isSendError() {
        return mSendErrorLiveData;
    }

    @Bindable
    public boolean isRecording() {
        return mRecordAudioManager.isRecording();
    }

    @Bindable
    public boolean isPreviewAvailable() {
        return mRecordAudioManager.isRecorded();
    }

    @Bindable
    public boolean isPlaying() {
        return mRecordAudioManager.isPlaying();
    }

    @Bindable
    public long getRecordingTime() {
        return mRecordAudioManager.getRecordingTime();
    }

    public LiveData<Boolean> isRecordPermissionNeeded() {
        return mRecordPermissionNeededLiveData;
    }

    /**
     * On grant, the flag is stored and onRecordClick runs right away, so the record request that
     * needed permission goes ahead. A refusal only clears the flag.
     */
    public void setRecordPermissionGranted(boolean granted, boolean checkOnly) {
        if (granted) {
            model.recordPermissionGranted = true;
            onRecordClick();
        } else {
            model.recordPermissionGranted = false;
        }
    }

    /**
     * Called when the main audio starts: recording and preview are stopped so the two never
     * overlap.
     */
    void onMainAudioPlaying() {
        if (mRecordAudioManager.isRecording()) {
            mRecordAudioManager.stopRecording();
        }
        if (mRecordAudioManager.isPlaying()) {
            mRecordAudioManager.stopPlayback();
        }
    }

    /**
     * Toggles recording: it stops an active recording, or starts one if permission is held, or
     * otherwise signals that permission is needed.
     */
    public void onRecordClick() {
        if (mRecordAudioManager.isRecording()) {
            mRecordAudioManager.stopRecording();
        } else {
            if (model.recordPermissionGranted) {
                if (isActivityAvailable()) {
                    ((MainActivity) mActivityHolder.getActivity()).stop();
                }

                // Host audio was stopped just before this, so the two do not play together.
                boolean success = mRecordAudioManager.startRecording();
                if (!success) {
                    model.recordingError = true;
                    mRecordingErrorLiveData.setValue(true);
                } else if (model.recordingError) {
                    model.recordingError = false;
                    mRecordingErrorLiveData.setValue(false);
                }
            } else {
                model.recordPermissionNeeded = true;
                mRecordPermissionNeededLiveData.setValue(true);
            }
        }
    }

    /**
     * Toggles preview playback; the host audio is stopped first so only the recording is heard.
     */
    public void onPreviewClick() {
        if (mRecordAudioManager.isPlaying()) {
            mRecordAudioManager.stopPlayback();
        } else {
            if (isActivityAvailable()) {
                ((MainActivity) mActivityHolder.getActivity()).stop();
            }
            mRecordAudioManager.playRecording();
        }
    }

    public void onSendClick() {
        // Sending needs a finished recording that is no longer running.
        if (mRecordAudioManager.isRecorded() && !mRecordAudioManager.isRecording()) {
            if (mActivityHolder.getActivity() != null) {
                boolean success = mRecordAudioManager.sendAudio(mActivityHolder, getMicDropEmail(), getMicDropTitle());
                // The user is re-read here because the constructor may have run without an
                // activity.
                setUpUser();
                if (mUser != null) {
                    // The report runs whenever a user is known, whatever success is; the error
                    // event follows with !success, so a good send posts false.
                    initializeOkHttpClient();
                    micDropSent();
                }
                mSendErrorLiveData.setValue(!success);
            }
        }
    }

    void onStopAll() {
        mRecordAudioManager.stopAll();
    }

    /**
     * Tints the button, its labels and its container with the config's link color. Nothing changes
     * if the config is missing or the button has no drawable.
     */
    void setRecordButtonColor(ImageButton button, TextView microphone, TextView record, Button container) {
        if (isActivityAvailable()) {
            takeAppConfig((HubbardDataProvider) mActivityHolder.getActivity());
        } else {
            Log.wtf(TAG, "activity in setRecordButtonColor is null");
        }
        if (mAppConfig != null && button.getDrawable() != null) {
            int linkColor = mAppConfig.getLinkColor();
            HubbardUtils.tintDrawable(button.getDrawable(), linkColor);
            ColorStateList colorStateList = HubbardUtils.getSelectedColorStateList(microphone.getContext(), linkColor);
            microphone.setTextColor(colorStateList);
            HubbardUtils.setTextButtonDrawableColor(record, linkColor);
            record.setTextColor(colorStateList);
            HubbardUtils.setButtonBackgroundColor(container, linkColor);
        }
    }

    @Bindable
    public String getMicDropTitle() {
        // Uses the configured title if it is non-empty, otherwise the string resource, or an empty
        // string when there is no activity.
        if (mAppConfig != null && StringUtils.isNotEmpty(mAppConfig.getMicDropTitle())) {
            return mAppConfig.getMicDropTitle();
        } else {
            Context context = mActivityHolder.getActivity();
            if (context != null) {
                return context.getResources().getString(R.string.main_nav_open_mic);
            } else {
                return "";
            }
        }
    }

    @Bindable
    public String getMicDropDescription() {
        // Same fallback order as getMicDropTitle, using the directions string resource.
        if (mAppConfig != null && StringUtils.isNotEmpty(mAppConfig.getMicDropDescription())) {
            return mAppConfig.getMicDropDescription();
        } else {
            Context context = mActivityHolder.getActivity();
            if (context != null) {
                return context.getResources().getString(R.string.record_audio_directions);
            } else {
                return "";
            }
        }
    }

    private String[] getMicDropEmail() {
        if (mAppConfig != null && StringUtils.isNotEmpty(mAppConfig.getMicDropEmail())) {
            // A limit of -1 keeps trailing empty parts and nothing is trimmed: "a,b," gives ["a",
            // "b", ""], and "a, b" gives "a" and " b".
            return mAppConfig.getMicDropEmail().split(",", -1);
        } else {
            return new String[0];
        }
    }

    /**
     * The activity must implement HubbardDataProvider or this cast fails.
     */
    private void takeAppConfig(HubbardDataProvider activity) {
        mAppConfig = activity.getAppConfig();
    }

    private boolean isActivityAvailable() {
        return mActivityHolder != null && mActivityHolder.getActivity() != null;
    }

    /**
     * Leaves mUser as it was when there is no activity, so an earlier user is kept.
     */
    private void setUpUser() {
        if (isActivityAvailable()) {
            Activity activity = mActivityHolder.getActivity();
            if (activity != null) {
                mUser = ((HubbardApplication) activity.getApplication()).getCurrentUser();
            }
        }
    }

    private void initializeOkHttpClient() {
        if (mOkHttpClient == null) {
            // The cookie jar reads from java.net's default CookieHandler, so cookies held there
            // are sent with the report.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()));

            mOkHttpClient = builder.build();
        }
    }

    // Reports to the server that a mic drop was sent.
    private void micDropSent() {
        // The POST carries an empty body labelled multipart/mixed.
        MediaType mediaType = MediaType.parse(MultipartBody.MIXED.toString());
        RequestBody requestBody = RequestBody.create(mediaType, "");

        if (isActivityAvailable()) {
            Context context = mActivityHolder.getActivity();
            if(context != null) {
                // The endpoint string resource is formatted with the API domain as its argument.
                String url = context.getResources().getString(R.string.api_mic_drop_sent, context.getResources().getString(R.string.api_domain));

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                // Builds the client only if onSendClick has not already done so.
                initializeOkHttpClient();

                Call call = mOkHttpClient.newCall(request);
                // enqueue returns at once; OkHttp runs these callbacks on a background thread.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException error) {
                        // Cancelled calls fail silently; other failures are only logged.
                        if (!call.isCanceled()) {
                            Log.d(TAG, "Mic Drop Sent Failure: " + error.getMessage(), error);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            // string() reads the whole body and closes it.
                            Log.d(TAG, "Mic Drop Sent Response: " + (body != null ? body.string() : "null body"));
                            // The activity is read again at reply time, since it may be gone by
                            // then.
                            Activity activity = mActivityHolder.getActivity();
                            if (activity != null) {
                                ((HubbardDataProvider) activity).onAnalyticsEvent("Other", "Mic Drop Sent", (String) null);
                            }
                        } else {
                            String message = response.message();
                            Log.d(TAG, "Mic Drop Sent Unsuccessful: " +
                                    (message != null ? message : response.code() + " " + response.message()));
                            // Closing releases the connection when the body is not read.
                            response.close();
                        }
                    }
                });
            }
        }
    }
}
