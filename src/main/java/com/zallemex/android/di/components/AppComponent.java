/*
 * Declares the app-wide, singleton-scoped dependency graph built from three modules, exposing the
 * recognition manager, the Bluetooth scanner and the Context; DaggerAppComponent implements it.
 */
package com.zallemex.android.di.components;

import android.content.Context;

import com.zallemex.android.bluetooth.BluetoothScanner;
import com.zallemex.android.di.modules.AppModule;
import com.zallemex.android.di.modules.BluetoothModule;
import com.zallemex.android.di.modules.RecognitionModule;
import com.zallemex.android.manager.RecognitionManager;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { AppModule.class, BluetoothModule.class, RecognitionModule.class })
public interface AppComponent {
    RecognitionManager getRecognitionManager();
    BluetoothScanner getBluetoothScanner();
    Context getContext();

}
