/*
 * Maps the two layouts of this module to their binding classes. A layout resource id is first
 * turned into a small local constant, then the root view's tag is checked before the matching
 * binding is constructed. The reverse tables map tags back to layout ids and BR ids to property
 * names. collectDependencies lists the mappers of other modules for layouts this one does not
 * know.
 */
package com.quavaren.hubbard;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quavaren.hubbard.databinding.FragmentRecordAudioBindingImpl;
import com.quavaren.hubbard.databinding.ItemRewardPromoTime2BindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTRECORDAUDIO = 1;

  private static final int LAYOUT_ITEMREWARDPROMOTIME2 = 2;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and 0 means
   * "not one of this module's layouts".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_record_audio, LAYOUT_FRAGMENTRECORDAUDIO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reward_promo_time2, LAYOUT_ITEMREWARDPROMOTIME2);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Any layout id not in the lookup falls through and returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout whose root has no tag fails at once rather than returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTRECORDAUDIO: {
          // The tag must equal this string exactly. Any other tag throws, with the received tag in
          // the message.
          if ("layout/fragment_record_audio_0".equals(tag)) {
            return new FragmentRecordAudioBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_record_audio is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMREWARDPROMOTIME2: {
          if ("layout/item_reward_promo_time2_0".equals(tag)) {
            return new ItemRewardPromoTime2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reward_promo_time2 is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null. For a known layout the first view must still carry a
    // tag, but the method returns null after the check.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A null or unknown tag yields 0, the same value used for "no layout".
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id not in the table.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The list holds the base adapters mapper and the qrreader module's mapper, in that order.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.quavaren.qrreader.DataBinderMapperImpl());
    return result;
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/fragment_record_audio_0", R.layout.fragment_record_audio);
      sKeys.put("layout/item_reward_promo_time2_0", R.layout.item_reward_promo_time2);
    }
  }

  private static class InnerBrLookup {
    /**
     * Capacity 14 covers ids 0 through 13 from BR. Each entry's name must match the BR field with
     * the same value.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(14);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "itemKey");
      sKeys.put(2, "itemProgress");
      sKeys.put(3, "itemTime");
      sKeys.put(4, "loading");
      sKeys.put(5, "micDropDescription");
      sKeys.put(6, "micDropTitle");
      sKeys.put(7, "playbackError");
      sKeys.put(8, "playing");
      sKeys.put(9, "previewAvailable");
      sKeys.put(10, "recorded");
      sKeys.put(11, "recording");
      sKeys.put(12, "recordingTime");
      sKeys.put(13, "viewModel");
    }
  }
}
