/*
 * Supplies app-wide singletons: the Application serves as the Context, that Context feeds a single
 * RecordAudioManager, and one main-activity-running flag is shared. It also pulls in the
 * view-model bindings.
 */
package com.quavaren.hubbard.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.quavaren.hubbard.record.RecordAudioManager;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module(includes =  {ViewModelModule.class})
public class AppModule {
    //Application is a class (android.app.Application). Application extends Context.

    private final Application mApplication;



    // The module holds state, so it has to be built by hand and passed to the component builder.
    public AppModule(Application mApplication) {
        this.mApplication = mApplication;
    }

    @Provides
    @Singleton
    Context getContext() {
        return mApplication;
    }


    @Provides
    @Singleton
    @Named("mainActivityRunning")
    MutableLiveData<Boolean> provideMainActivityRunning(){
        // Starts with no value set, so readers see null until something is posted or set.
        return new MutableLiveData<>();
    }

    @Provides
    @Singleton
    RecordAudioManager provideRecordAudioManager(Context context){
        return new RecordAudioManager(context);
    }


}
