/*
 * Connects a RecordAudioViewModel to the record-audio views. Each setter call or view-model
 * property change sets a bit in mDirtyFlags and requests a rebind; executeBindings later takes and
 * clears the bits under the lock and updates only the views whose expressions read a changed
 * property. Bit 0x1 marks the view model itself. Bits 0x2 through 0x80 mark micDropTitle,
 * recording, previewAvailable, playing, recordingTime, micDropDescription and loading, in that
 * order, and 0x100 marks a full refresh that also attaches the four click listeners. Clicks arrive
 * in _internalCallbackOnClick with a source id and are forwarded to the view model's handlers.
 */
package com.quavaren.hubbard.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.quavaren.hubbard.BR;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.record.RecordAudioViewModel;
import com.quavaren.hubbard.util.Formats;

public class FragmentRecordAudioBindingImpl extends FragmentRecordAudioBinding implements com.quavaren.hubbard.generated.callback.OnClickListener.Listener {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  /**
   * The progress bar has no binding expression, so it is found by id and placed in slot 9 of the
   * ten-slot array built in the constructor.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.progress_record_audio, 9);
  }

  // views
  @NonNull
  private final FrameLayout mboundView0;

  /**
   * Listener for the send button; each callback carries the source id that
   * _internalCallbackOnClick switches on, here 4.
   */
  @Nullable
  private final android.view.View.OnClickListener mCallback4;

  /**
   * Routes clicks on the record label text to case 2.
   */
  @Nullable
  private final android.view.View.OnClickListener mCallback2;

  /**
   * Routes preview button clicks to case 3.
   */
  @Nullable
  private final android.view.View.OnClickListener mCallback3;

  /**
   * Routes record image button clicks to case 1.
   */
  @Nullable
  private final android.view.View.OnClickListener mCallback1;

  // state
  private long mDirtyFlags = -1L;

  public FragmentRecordAudioBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings fills an array of ten views: slots 0 to 8 are found through tags on the layout's
    // views, and slot 9 comes from the id table.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }

  private FragmentRecordAudioBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Passes 1 as the observable field count, for the view model, then hands each array slot to
    // its matching base field; the slot numbers must agree with the layout's tags.
    super(bindingComponent, root, 1
        , (android.widget.TextView) bindings[4]
        , (android.widget.ImageButton) bindings[2]
        , (android.widget.Button) bindings[7]
        , (android.widget.FrameLayout) bindings[8]
        , (android.widget.ProgressBar) bindings[9]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[1]
        );
    // The tags served only to locate the views, so they are reset to null once the array is built.
    this.buttonRecordAudioPreview.setTag(null);
    this.buttonRecordAudioRecord.setTag(null);
    this.buttonRecordAudioSend.setTag(null);
    this.containerRecordAudioLoading.setTag(null);
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.textRecordAudioDirections.setTag(null);
    this.textRecordAudioRecord.setTag(null);
    this.textRecordAudioTime.setTag(null);
    this.textRecordAudioTitle.setTag(null);
    // Stores this binding on the root view so that a later bind call on the same view can find it.
    setRootTag(root);
    // listeners
    mCallback4 = new com.quavaren.hubbard.generated.callback.OnClickListener(this, 4);
    mCallback2 = new com.quavaren.hubbard.generated.callback.OnClickListener(this, 2);
    mCallback3 = new com.quavaren.hubbard.generated.callback.OnClickListener(this, 3);
    mCallback1 = new com.quavaren.hubbard.generated.callback.OnClickListener(this, 1);
    // Marks the binding for a full refresh so the first executeBindings fills every view and
    // attaches the listeners.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x100 by itself passes every view-update check in executeBindings, so all views are
        // refreshed.
        mDirtyFlags = 0x100L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any set bit, including those from the initial -1 value, means executeBindings still has
      // work to do.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // viewModel is the only known variable, and any other id returns false. A value of the wrong
    // type for that id fails the cast with ClassCastException.
    if (BR.viewModel == variableId) {
      setViewModel((com.quavaren.hubbard.record.RecordAudioViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable com.quavaren.hubbard.record.RecordAudioViewModel ViewModel) {
    // Moves observation of local field 0 to the new view model so its property notifications reach
    // onFieldChange; a null value stops observation.
    updateRegistration(0, ViewModel);
    this.mViewModel = ViewModel;
    synchronized(this) {
      // Bit 0x1 is part of every read mask, so a new view model causes all of its properties to be
      // read again.
      mDirtyFlags |= 0x1L;
    }
    // Tells observers of this binding itself that its viewModel property changed.
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Local field 0 is the only tracked slot, so notifications from any other id are ignored and
    // report no change.
    switch (localFieldId) {
      case 0 :
        return onChangeViewModel((com.quavaren.hubbard.record.RecordAudioViewModel) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModel(com.quavaren.hubbard.record.RecordAudioViewModel ViewModel, int fieldId) {
    // BR._all means every property may have changed, so it maps to the same bit as replacing the
    // view model.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.micDropTitle) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == BR.recording) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == BR.previewAvailable) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == BR.playing) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == BR.recordingTime) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    else if (fieldId == BR.micDropDescription) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    }
    else if (fieldId == BR.loading) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    }
    // Properties no view reads return false, so no rebind is requested for them.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are copied and cleared under the lock. A change that arrives during the update
    // therefore sets fresh bits and schedules another pass, rather than being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Read once into a local. When the view model is null, the locals below keep their defaults of
    // false, 0 and null.
    RecordAudioViewModel viewModel = mViewModel;
    boolean viewModelLoading = false;
    int viewModelLoadingViewVISIBLEViewGONE = 0;
    long viewModelRecordingTime = 0L;
    String formattedRecordingTime = null;
    boolean viewModelPreviewAvailable = false;
    int viewModelPreviewAvailableViewVISIBLEViewGONE = 0;
    String viewModelMicDropTitle = null;
    String viewModelMicDropDescription = null;
    boolean viewModelRecording = false;
    int viewModelRecordingViewVISIBLEViewINVISIBLE = 0;
    String recordButtonContentDescription = null;
    String recordText = null;
    boolean viewModelPlaying = false;
    boolean notViewModelRecording = false;
    boolean sendEnabled = false;

    // Example: if only recording changed, dirtyFlags is 0x4. The masks 0x105 and 0x10d match, so
    // the label, content description, timer visibility and send state update, while the title
    // (0x103) and the loading overlay (0x181) are left alone.
    if ((dirtyFlags & 0x1ffL) != 0) {

        if ((dirtyFlags & 0x181L) != 0) {

            if (viewModel != null) {
                // read viewModel.isLoading()
                viewModelLoading = viewModel.isLoading();
            }
            if (viewModelLoading) {
                    dirtyFlags |= 0x100000L;
            }
            else {
                    dirtyFlags |= 0x80000L;
            }
            // read viewModel.isLoading() ? View.VISIBLE : View.GONE
            viewModelLoadingViewVISIBLEViewGONE = ((viewModelLoading) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }

        if ((dirtyFlags & 0x121L) != 0) {

            if (viewModel != null) {
                // read viewModel.getRecordingTime()
                viewModelRecordingTime = viewModel.getRecordingTime();
            }

            // read Formats.formatTime(viewModel.getRecordingTime())
            formattedRecordingTime = Formats.formatTime(viewModelRecordingTime);
        }
        if ((dirtyFlags & 0x10dL) != 0) {

            if (viewModel != null) {
                // read viewModel.isPreviewAvailable()
                viewModelPreviewAvailable = viewModel.isPreviewAvailable();
            }
            // 0x1000 records that a preview is available; the block further down tests it to
            // decide whether isRecording is needed for the send button.
            if (viewModelPreviewAvailable) {
                    dirtyFlags |= 0x1000L;
            }
            else {
                    dirtyFlags |= 0x800L;
            }
            // Preview visibility depends only on the view model and previewAvailable, not on
            // recording, so it uses the narrower 0x109 mask.
            if ((dirtyFlags & 0x109L) != 0) {
                if (viewModelPreviewAvailable) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }

                // read viewModel.isPreviewAvailable() ? View.VISIBLE : View.GONE
                viewModelPreviewAvailableViewVISIBLEViewGONE = ((viewModelPreviewAvailable) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        if ((dirtyFlags & 0x103L) != 0) {

            if (viewModel != null) {
                // read viewModel.getMicDropTitle()
                viewModelMicDropTitle = viewModel.getMicDropTitle();
            }
        }
        if ((dirtyFlags & 0x141L) != 0) {

            if (viewModel != null) {
                // read viewModel.getMicDropDescription()
                viewModelMicDropDescription = viewModel.getMicDropDescription();
            }
        }
        if ((dirtyFlags & 0x105L) != 0) {

            if (viewModel != null) {
                // read viewModel.isRecording()
                viewModelRecording = viewModel.isRecording();
            }
            if (viewModelRecording) {
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x4000L;
                    dirtyFlags |= 0x10000L;
            }
            else {
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x2000L;
                    dirtyFlags |= 0x8000L;
            }

            // read viewModel.isRecording() ? View.VISIBLE : View.INVISIBLE
            viewModelRecordingViewVISIBLEViewINVISIBLE = ((viewModelRecording) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
            // read viewModel.isRecording() ? (buttonRecordAudioRecord.getResources().getString(R.string.record_audio_stop)) : (buttonRecordAudioRecord.getResources().getString(R.string.record_audio_record))
            recordButtonContentDescription = buttonRecordAudioRecord.getResources().getString((viewModelRecording) ? (R.string.record_audio_stop) : (R.string.record_audio_record));
            // read viewModel.isRecording() ? (textRecordAudioRecord.getResources().getString(R.string.record_audio_stop)) : (textRecordAudioRecord.getResources().getString(R.string.record_audio_record))
            recordText = ((viewModelRecording) ? (textRecordAudioRecord.getResources().getString(R.string.record_audio_stop)) : (textRecordAudioRecord.getResources().getString(R.string.record_audio_record)));
        }
        if ((dirtyFlags & 0x111L) != 0) {

            if (viewModel != null) {
                // read viewModel.isPlaying()
                viewModelPlaying = viewModel.isPlaying();
            }
        }
    }
    // only needed for the send button when a preview is available
    if ((dirtyFlags & 0x1000L) != 0) {

        // Recording is read again here because the 0x105 block may not have run. For example, with
        // dirtyFlags 0x8 (a preview change only) that block is skipped, yet the send state still
        // needs isRecording.
        if (viewModel != null) {
            // read viewModel.isRecording()
            viewModelRecording = viewModel.isRecording();
        }
        if ((dirtyFlags & 0x105L) != 0) {
            if (viewModelRecording) {
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x4000L;
                    dirtyFlags |= 0x10000L;
            }
            else {
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x2000L;
                    dirtyFlags |= 0x8000L;
            }
        }

        // read !viewModel.isRecording()
        notViewModelRecording = !viewModelRecording;
    }

    // Send is enabled only while a preview exists and no recording is running. For example,
    // preview true and recording false gives true; with no preview the result is false regardless
    // of recording.
    if ((dirtyFlags & 0x10dL) != 0) {

        // read viewModel.isPreviewAvailable() ? !viewModel.isRecording() : false
        sendEnabled = ((viewModelPreviewAvailable) ? (notViewModelRecording) : (false));
    }
    // Listeners are attached only on a full refresh, since the callback objects are created once
    // and never replaced.
    if ((dirtyFlags & 0x100L) != 0) {

        this.buttonRecordAudioPreview.setOnClickListener(mCallback3);
        this.buttonRecordAudioRecord.setOnClickListener(mCallback1);
        this.buttonRecordAudioSend.setOnClickListener(mCallback4);
        this.textRecordAudioRecord.setOnClickListener(mCallback2);
    }
    if ((dirtyFlags & 0x109L) != 0) {

        this.buttonRecordAudioPreview.setVisibility(viewModelPreviewAvailableViewVISIBLEViewGONE);
    }
    if ((dirtyFlags & 0x111L) != 0) {

        this.buttonRecordAudioPreview.setSelected(viewModelPlaying);
    }
    if ((dirtyFlags & 0x105L) != 0) {

        if(getBuildSdkInt() >= 4) {
            this.buttonRecordAudioRecord.setContentDescription(recordButtonContentDescription);
        }
        TextViewBindingAdapter.setText(this.textRecordAudioRecord, recordText);
        this.textRecordAudioRecord.setSelected(viewModelRecording);
        this.textRecordAudioTime.setVisibility(viewModelRecordingViewVISIBLEViewINVISIBLE);
    }
    if ((dirtyFlags & 0x10dL) != 0) {

        this.buttonRecordAudioSend.setEnabled(sendEnabled);
    }
    if ((dirtyFlags & 0x181L) != 0) {

        this.containerRecordAudioLoading.setVisibility(viewModelLoadingViewVISIBLEViewGONE);
    }
    if ((dirtyFlags & 0x141L) != 0) {

        TextViewBindingAdapter.setText(this.textRecordAudioDirections, viewModelMicDropDescription);
    }
    if ((dirtyFlags & 0x121L) != 0) {

        TextViewBindingAdapter.setText(this.textRecordAudioTime, formattedRecordingTime);
    }
    if ((dirtyFlags & 0x103L) != 0) {

        TextViewBindingAdapter.setText(this.textRecordAudioTitle, viewModelMicDropTitle);
    }
  }

  /**
   * Single entry point for all four listeners. Source ids 1 and 2 both call onRecordClick, from
   * the image button and from the text label.
   */
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    switch(sourceId) {
      case 4: {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.quavaren.hubbard.record.RecordAudioViewModel viewModel = mViewModel;



        // The view model is copied to a local first so that the null check and the call see the
        // same object even if setViewModel runs in between; with no view model, the click does
        // nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
          viewModel.onSendClick();
        }
        break;
      }
      case 2: {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.quavaren.hubbard.record.RecordAudioViewModel viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
          // Same handler as case 1, so tapping the label acts like the record button.
          viewModel.onRecordClick();
        }
        break;
      }
      case 3: {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.quavaren.hubbard.record.RecordAudioViewModel viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
          viewModel.onPreviewClick();
        }
        break;
      }
      case 1: {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.quavaren.hubbard.record.RecordAudioViewModel viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
          viewModel.onRecordClick();
        }
        break;
      }
    }
  }
}
