/*
 * Dagger module that supplies the app-wide RecognitionManager, built from the Context passed into
 * the module's constructor; @Singleton keeps one manager per component.
 */
package com.zallemex.android.di.modules;

import android.content.Context;

import com.zallemex.android.manager.RecognitionManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class RecognitionModule {

    private final Context context;

    public RecognitionModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    RecognitionManager provideRecognitionManager() {
        return new RecognitionManager(context);
    }
}
