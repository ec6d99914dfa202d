/*
 * Declares the typed holder for the reward promo time item layout. It keeps six non-null view
 * references and three bindable item values: a string key, a Calendar time and a
 * PieProgressDrawable. Each value has an abstract setter for the subclass and a plain getter here.
 * Instances come from the static inflate methods for R.layout.item_reward_promo_time2, or from
 * bind on an existing view of that layout; the short forms pass DataBindingUtil's default
 * component.
 */
package com.quavaren.hubbard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.widget.PieProgressDrawable;

import java.util.Calendar;

public abstract class ItemRewardPromoTime2Binding extends ViewDataBinding {
  @NonNull
  public final Button buttonPromoTime;

  @NonNull
  public final ImageView imagePromoTime;

  @NonNull
  public final ImageView imagePromoTimeCheck;

  @NonNull
  public final TextInputEditText inputPromoTime;

  @NonNull
  public final TextView textPromoTime;

  @NonNull
  public final TextView textPromoTimeRemaining;

  /**
   * Backing fields for the getters; the subclass setters write them, and each may be null.
   */
  @Bindable
  protected String mItemKey;

  @Bindable
  protected Calendar mItemTime;

  @Bindable
  protected PieProgressDrawable mItemProgress;

  /**
   * Views arrive already located by the subclass; _localFieldCount tells the base class how many
   * observable slots to track.
   */
  protected ItemRewardPromoTime2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonPromoTime, ImageView imagePromoTime, ImageView imagePromoTimeCheck,
      TextInputEditText inputPromoTime, TextView textPromoTime, TextView textPromoTimeRemaining) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonPromoTime = buttonPromoTime;
    this.imagePromoTime = imagePromoTime;
    this.imagePromoTimeCheck = imagePromoTimeCheck;
    this.inputPromoTime = inputPromoTime;
    this.textPromoTime = textPromoTime;
    this.textPromoTimeRemaining = textPromoTimeRemaining;
  }

  /**
   * Subclasses decide whether setting a value refreshes any view.
   */
  public abstract void setItemKey(@Nullable String itemKey);

  @Nullable
  public String getItemKey() {
    return mItemKey;
  }

  public abstract void setItemTime(@Nullable Calendar itemTime);

  @Nullable
  public Calendar getItemTime() {
    return mItemTime;
  }

  public abstract void setItemProgress(@Nullable PieProgressDrawable itemProgress);

  @Nullable
  public PieProgressDrawable getItemProgress() {
    return mItemProgress;
  }

  @NonNull
  public static ItemRewardPromoTime2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated view to root, while false uses root only for layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRewardPromoTime2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemRewardPromoTime2Binding>inflateInternal(inflater, R.layout.item_reward_promo_time2, root, attachToRoot, component);
  }

  @NonNull
  public static ItemRewardPromoTime2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRewardPromoTime2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent, so the caller must add getRoot() to a container itself.
    return ViewDataBinding.<ItemRewardPromoTime2Binding>inflateInternal(inflater, R.layout.item_reward_promo_time2, null, false, component);
  }

  @NonNull
  public static ItemRewardPromoTime2Binding bind(@NonNull View view) {
    // The view must be the root of R.layout.item_reward_promo_time2 for the lookup to yield this
    // binding type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRewardPromoTime2Binding bind(@NonNull View view, @Nullable Object component) {
    return (ItemRewardPromoTime2Binding)bind(component, view, R.layout.item_reward_promo_time2);
  }
}
