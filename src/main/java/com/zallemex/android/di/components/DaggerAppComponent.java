/*
 * Implements AppComponent. A Builder collects the three modules, build checks that each was
 * supplied, and the constructor wraps each module's factory in a caching provider. Each getter
 * then returns the object its provider made on the first call. As a result, one component instance
 * yields one RecognitionManager, one BluetoothScanner and one Context for its whole lifetime.
 */
package com.zallemex.android.di.components;

import android.content.Context;

import com.zallemex.android.bluetooth.BluetoothScanner;
import com.zallemex.android.di.modules.AppModule;
import com.zallemex.android.di.modules.AppModule_ProvideContextFactory;
import com.zallemex.android.di.modules.BluetoothModule;
import com.zallemex.android.di.modules.BluetoothModule_ProvideBluetoothManagerFactory;
import com.zallemex.android.di.modules.RecognitionModule;
import com.zallemex.android.di.modules.RecognitionModule_ProvideRecognitionManagerFactory;
import com.zallemex.android.manager.RecognitionManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {

  /**
   * Set once in initialize, called from the constructor, before any getter can run.
   */
  private Provider<RecognitionManager> provideRecognitionManagerProvider;
  private Provider<BluetoothScanner> provideBluetoothManagerProvider;
  private Provider<Context> provideContextProvider;

  private DaggerAppComponent(AppModule appModuleParam, BluetoothModule bluetoothModuleParam, RecognitionModule recognitionModuleParam) {
    initialize(appModuleParam, bluetoothModuleParam, recognitionModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final AppModule appModuleParam, final BluetoothModule bluetoothModuleParam, final RecognitionModule recognitionModuleParam) {
    // DoubleCheck.provider runs the factory at most once and locks so that concurrent first calls
    // share one instance; objects are made on the first getter call, not here.
    this.provideRecognitionManagerProvider = DoubleCheck.provider(RecognitionModule_ProvideRecognitionManagerFactory.create(recognitionModuleParam));
    this.provideBluetoothManagerProvider = DoubleCheck.provider(BluetoothModule_ProvideBluetoothManagerFactory.create(bluetoothModuleParam));
    this.provideContextProvider = DoubleCheck.provider(AppModule_ProvideContextFactory.create(appModuleParam));
  }

  @Override
  public RecognitionManager getRecognitionManager() {
    return provideRecognitionManagerProvider.get();
  }

  @Override
  public BluetoothScanner getBluetoothScanner() {
    return provideBluetoothManagerProvider.get();
  }

  @Override
  public Context getContext() {
    return provideContextProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private BluetoothModule bluetoothModule;

    private RecognitionModule recognitionModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module is rejected at once with an exception, not later at build time.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder bluetoothModule(BluetoothModule bluetoothModule) {
      this.bluetoothModule = Preconditions.checkNotNull(bluetoothModule);
      return this;
    }

    public Builder recognitionModule(RecognitionModule recognitionModule) {
      this.recognitionModule = Preconditions.checkNotNull(recognitionModule);
      return this;
    }

    public AppComponent build() {
      // Every module must have been set; a missing one makes checkBuilderRequirement throw an
      // IllegalStateException naming that module class.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      Preconditions.checkBuilderRequirement(bluetoothModule, BluetoothModule.class);
      Preconditions.checkBuilderRequirement(recognitionModule, RecognitionModule.class);
      // Each build call creates a separate component with its own cached instances.
      return new DaggerAppComponent(appModule, bluetoothModule, recognitionModule);
    }
  }
}
