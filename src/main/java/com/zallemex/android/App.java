/*
 * Starts the app-wide services when the process starts: onCreate builds the Dagger component from
 * three modules that get the application context, configures Prefs, creates the RxBus, then starts
 * movement updates and Bluetooth LE scanning through the component. The static bus and component
 * stay null until onCreate has run, so the order matters: scanning reads the saved device address
 * through Prefs, and the Bluetooth classes post events to App.bus().
 */
package com.zallemex.android;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.zallemex.android.bus.RxBus;
import com.zallemex.android.di.components.AppComponent;
import com.zallemex.android.di.components.DaggerAppComponent;
import com.zallemex.android.di.modules.AppModule;
import com.zallemex.android.di.modules.BluetoothModule;
import com.zallemex.android.di.modules.RecognitionModule;
import com.pixplicity.easyprefs.library.Prefs;

public class App extends Application {
    private static RxBus bus;
    private static AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        initDaggerComponent();
        initPreferences();
        initRxBus();

        getComponent().getRecognitionManager().startListenMoveUpdates();
        getComponent().getBluetoothScanner().startLeScan();
    }

    private void initDaggerComponent() {
        component = DaggerAppComponent
                .builder()
                .appModule(new AppModule(getApplicationContext()))
                .recognitionModule(new RecognitionModule(getApplicationContext()))
                .bluetoothModule(new BluetoothModule(getApplicationContext()))
                .build();
    }

    private void initPreferences() {
        new Prefs.Builder().setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }

    private void initRxBus() {
        bus = new RxBus();
    }

    public static RxBus bus() {
        return bus;
    }

    public static AppComponent getComponent() {
        return component;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before onCreate.
        MultiDex.install(this);
    }
}
