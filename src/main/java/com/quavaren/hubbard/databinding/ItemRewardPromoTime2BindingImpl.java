/*
 * Concrete binding for the promo time item. It finds the six child views by id at construction and
 * stores the key, progress and time values handed to it. It evaluates no expressions, so
 * executeBindings only clears the pending flag. setVariable is the generic entry point that routes
 * each known variable id to its typed setter.
 */
package com.quavaren.hubbard.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quavaren.hubbard.BR;
import com.quavaren.hubbard.R;

public class ItemRewardPromoTime2BindingImpl extends ItemRewardPromoTime2Binding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each child view is located by id into slots 1 to 6 of a seven-slot array; slot 0 holds the
    // root layout.
    sViewsWithIds.put(R.id.text_promo_time, 1);
    sViewsWithIds.put(R.id.input_promo_time, 2);
    sViewsWithIds.put(R.id.button_promo_time, 3);
    sViewsWithIds.put(R.id.image_promo_time, 4);
    sViewsWithIds.put(R.id.text_promo_time_remaining, 5);
    sViewsWithIds.put(R.id.image_promo_time_check, 6);
  }

  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  // state
  private long mDirtyFlags = -1L;

  public ItemRewardPromoTime2BindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }

  private ItemRewardPromoTime2BindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Passes zero observable fields, since no variable is observed for changes.
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[3]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.ImageView) bindings[6]
        , (com.google.android.material.textfield.TextInputEditText) bindings[2]
        , (android.widget.TextView) bindings[1]
        , (android.widget.TextView) bindings[5]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the root's lookup tag, and setRootTag then stores this binding on the root.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Any nonzero value keeps hasPendingBindings true until executeBindings clears it.
        mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Unknown ids return false; a value of the wrong type fails its cast with ClassCastException.
    if (BR.itemKey == variableId) {
      setItemKey((java.lang.String) variable);
    }
    else if (BR.itemProgress == variableId) {
      setItemProgress((com.quavaren.hubbard.widget.PieProgressDrawable) variable);
    }
    else if (BR.itemTime == variableId) {
      setItemTime((java.util.Calendar) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setItemKey(@Nullable java.lang.String ItemKey) {
    // Only stores the value: no dirty bit is set, no rebind is requested, and no view reads it.
    this.mItemKey = ItemKey;
  }
  public void setItemTime(@Nullable java.util.Calendar ItemTime) {
    this.mItemTime = ItemTime;
  }
  public void setItemProgress(@Nullable com.quavaren.hubbard.widget.PieProgressDrawable ItemProgress) {
    this.mItemProgress = ItemProgress;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so every change report is ignored.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // There is nothing to apply; clearing the flags is what lets hasPendingBindings turn false.
      mDirtyFlags = 0;
    }
  }
}
