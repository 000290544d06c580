/*
 * Dagger Factory that supplies BluetoothScanner through BluetoothModule.provideBluetoothManager.
 * get() forwards to the static provideBluetoothManager, which calls the module and fails with the
 * given message if it returns null. The factory stores no scanner, so each get() call builds a new
 * one.
 */
package com.zallemex.android.di.modules;

import com.zallemex.android.bluetooth.BluetoothScanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluetoothModule_ProvideBluetoothManagerFactory implements Factory<BluetoothScanner> {
  private final BluetoothModule module;

  public BluetoothModule_ProvideBluetoothManagerFactory(BluetoothModule module) {
    this.module = module;
  }

  @Override
  public BluetoothScanner get() {
    return provideBluetoothManager(module);
  }

  /**
   * Static entry point that only wraps the module in a new factory.
   */
  public static BluetoothModule_ProvideBluetoothManagerFactory create(BluetoothModule module) {
    return new BluetoothModule_ProvideBluetoothManagerFactory(module);
  }

  public static BluetoothScanner provideBluetoothManager(BluetoothModule instance) {
    return Preconditions.checkNotNull(instance.provideBluetoothManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
