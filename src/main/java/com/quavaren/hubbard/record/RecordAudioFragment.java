/*
 * Hosts the open mic screen and connects its layout to RecordAudioViewModel, which holds the
 * recording state. onViewCreated gets the view model from the injected factory, binds it to the
 * layout, gives it the record, preview and send controls, and observes four events: a permission
 * request and three error flags that each show a toast. Between onStart and onStop the fragment
 * listens for MediaService's PLAYING broadcast and tells the view model that the main audio
 * started. onStop also tells it to stop everything. onViewCreated runs before onStart, so
 * mViewModel is set before the receiver or onStop can use it.
 */
package com.quavaren.hubbard.record;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.hubbard.MainRouter;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.databinding.FragmentRecordAudioBinding;
import com.quavaren.hubbard.di.Injectable;
import com.quavaren.hubbard.widget.ActivityHolder;
import com.quavaren.media.MediaService;

import javax.inject.Inject;

/**
 * The open mic: records a short message, plays it back, and sends it to the station by email.
 */
public class RecordAudioFragment extends Fragment implements Injectable {
    /**
     * Tags the microphone permission request so that onRequestPermissionsResult can tell its
     * answer apart from other requests.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Must be set before onViewCreated, which hands it to ViewModelProvider to build the view
     * model.
     */
    @Inject
    ViewModelProvider.Factory mViewModelFactory;

    private FragmentRecordAudioBinding mBinding;
    private RecordAudioViewModel mViewModel;

    /**
     * Main audio that starts stops the recording and the preview.
     */
    private final BroadcastReceiver mMainAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers this on the main thread, and only while the receiver
            // is registered between onStart and onStop.
            mViewModel.onMainAudioPlaying();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentRecordAudioBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so the same view model survives a configuration change while
        // the view is recreated.
        mViewModel = new ViewModelProvider(this, mViewModelFactory).get(RecordAudioViewModel.class);
        // The instance is not stored here. It gets the view lifecycle owner, the view model, and
        // the activity both as an activity and as a MainRouter, so the host activity must
        // implement MainRouter or this cast throws ClassCastException.
        new ActivityHolder<>(getViewLifecycleOwner(), mViewModel, requireActivity(), (MainRouter) requireActivity());
        mBinding.setViewModel(mViewModel);
        mViewModel.setRecordButtonColor(mBinding.buttonRecordAudioRecord, mBinding.buttonRecordAudioPreview,
                mBinding.textRecordAudioRecord, mBinding.buttonRecordAudioSend);

        // Each event checks the permission again and ignores the event's own value. If the
        // permission is already granted, the view model hears at once with the second flag true.
        // Otherwise the system dialog opens and the answer arrives in onRequestPermissionsResult
        // with that flag false.
        mViewModel.isRecordPermissionNeeded().observe(getViewLifecycleOwner(), needed -> {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                mViewModel.setRecordPermissionGranted(true, true);
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
        });
        mViewModel.isRecordingError().observe(getViewLifecycleOwner(), error -> showError(error, R.string.record_audio_recording_error));
        mViewModel.isPlaybackError().observe(getViewLifecycleOwner(), error -> showError(error, R.string.record_audio_playback_error));
        mViewModel.isSendError().observe(getViewLifecycleOwner(), error -> showError(error, R.string.record_audio_send_error));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the view model only hears about main
        // playback while the screen is visible.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMainAudioReceiver, new IntentFilter(MediaService.ACTION_PLAYING));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMainAudioReceiver);
        // Runs after the receiver is removed, so no PLAYING event can reach the view model once it
        // has been told to stop.
        mViewModel.onStopAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // An empty grantResults, as when the request is cut short, counts as a denial.
            mViewModel.setRecordPermissionGranted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
        }
    }

    private void showError(Boolean error, int message) {
        // Null and false both show nothing, and Boolean.TRUE.equals avoids unboxing a null value.
        if (Boolean.TRUE.equals(error)) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
