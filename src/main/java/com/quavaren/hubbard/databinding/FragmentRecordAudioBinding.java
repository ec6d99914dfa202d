/*
 * Declares the typed view holder for the record-audio screen: nine non-null view references plus
 * one bindable view model, with the concrete subclass supplying setViewModel and all view updates.
 * Callers get an instance from a static inflate method, which inflates
 * R.layout.fragment_record_audio, or from bind on a view that already holds that layout. The
 * overloads without a component argument pass DataBindingUtil's default component on to the
 * deprecated overloads that take one explicitly. getViewModel returns whatever the subclass setter
 * last stored.
 */
package com.quavaren.hubbard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.quavaren.hubbard.R;
import com.quavaren.hubbard.record.RecordAudioViewModel;

public abstract class FragmentRecordAudioBinding extends ViewDataBinding {
  @NonNull
  public final TextView buttonRecordAudioPreview;

  @NonNull
  public final ImageButton buttonRecordAudioRecord;

  @NonNull
  public final Button buttonRecordAudioSend;

  @NonNull
  public final FrameLayout containerRecordAudioLoading;

  @NonNull
  public final ProgressBar progressRecordAudio;

  @NonNull
  public final TextView textRecordAudioDirections;

  @NonNull
  public final TextView textRecordAudioRecord;

  @NonNull
  public final TextView textRecordAudioTime;

  @NonNull
  public final TextView textRecordAudioTitle;

  /**
   * Written by the subclass setter and read by getViewModel; it may be null, and the click
   * handlers in the subclass then do nothing.
   */
  @Bindable
  protected RecordAudioViewModel mViewModel;

  /**
   * Receives views the subclass has already located in the inflated layout; _localFieldCount is
   * how many observable slots the base class tracks, and the subclass passes 1 for the view model.
   */
  protected FragmentRecordAudioBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView buttonRecordAudioPreview, ImageButton buttonRecordAudioRecord,
      Button buttonRecordAudioSend, FrameLayout containerRecordAudioLoading,
      ProgressBar progressRecordAudio, TextView textRecordAudioDirections,
      TextView textRecordAudioRecord, TextView textRecordAudioTime, TextView textRecordAudioTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonRecordAudioPreview = buttonRecordAudioPreview;
    this.buttonRecordAudioRecord = buttonRecordAudioRecord;
    this.buttonRecordAudioSend = buttonRecordAudioSend;
    this.containerRecordAudioLoading = containerRecordAudioLoading;
    this.progressRecordAudio = progressRecordAudio;
    this.textRecordAudioDirections = textRecordAudioDirections;
    this.textRecordAudioRecord = textRecordAudioRecord;
    this.textRecordAudioTime = textRecordAudioTime;
    this.textRecordAudioTitle = textRecordAudioTitle;
  }

  /**
   * Implementations must also start observing the new view model and schedule a rebind, as the
   * subclass does, or the views keep showing the old values.
   */
  public abstract void setViewModel(@Nullable RecordAudioViewModel viewModel);

  @Nullable
  public RecordAudioViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentRecordAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; attachToRoot true adds the inflated view to root, while
    // false uses root only for layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRecordAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The returned binding's getRoot() is the top view of the inflated layout.
    return ViewDataBinding.<FragmentRecordAudioBinding>inflateInternal(inflater, R.layout.fragment_record_audio, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentRecordAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless variant that also uses the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRecordAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the caller must add getRoot() to a container itself,
    // and no parent layout parameters are applied.
    return ViewDataBinding.<FragmentRecordAudioBinding>inflateInternal(inflater, R.layout.fragment_record_audio, null, false, component);
  }

  @NonNull
  public static FragmentRecordAudioBinding bind(@NonNull View view) {
    // The view must be the root of R.layout.fragment_record_audio for the lookup below to produce
    // this binding type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRecordAudioBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind looks up the binding for this layout id, and the cast narrows it to this
    // class.
    return (FragmentRecordAudioBinding)bind(component, view, R.layout.fragment_record_audio);
  }
}
