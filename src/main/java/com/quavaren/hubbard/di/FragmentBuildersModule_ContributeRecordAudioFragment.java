/*
 * Registers the RecordAudioFragment subcomponent factory in the class-keyed injector factory map,
 * so a dispatching injector can look it up by the fragment's class. The subcomponent declares no
 * modules of its own, so it sees only bindings from its parents.
 */
package com.quavaren.hubbard.di;

import com.quavaren.hubbard.record.RecordAudioFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent.class)
public abstract class FragmentBuildersModule_ContributeRecordAudioFragment {
  private FragmentBuildersModule_ContributeRecordAudioFragment() {}

  @Binds
  @IntoMap
  @ClassKey(RecordAudioFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(RecordAudioFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface RecordAudioFragmentSubcomponent extends AndroidInjector<RecordAudioFragment> {
    @Subcomponent.Factory
    public interface Factory extends AndroidInjector.Factory<RecordAudioFragment> {}
  }
}
