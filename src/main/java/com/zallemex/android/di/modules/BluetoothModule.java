/*
 * Dagger module that supplies the app-wide BluetoothScanner, built from the Context passed into
 * the module's constructor; @Singleton keeps one scanner per component.
 */
package com.zallemex.android.di.modules;

import android.content.Context;

import com.zallemex.android.bluetooth.BluetoothScanner;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class BluetoothModule {

    private final Context context;

    public BluetoothModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    BluetoothScanner provideBluetoothManager() {
        return new BluetoothScanner(context);
    }
}
