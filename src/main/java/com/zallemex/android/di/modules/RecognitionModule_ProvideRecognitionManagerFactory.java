/*
 * Dagger Factory that supplies RecognitionManager through
 * RecognitionModule.provideRecognitionManager. get() forwards to the static
 * provideRecognitionManager, which calls the module and fails with the given message if it returns
 * null. The factory keeps no instance, so each get() call builds a new manager.
 */
package com.zallemex.android.di.modules;

import com.zallemex.android.manager.RecognitionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RecognitionModule_ProvideRecognitionManagerFactory implements Factory<RecognitionManager> {
  private final RecognitionModule module;

  public RecognitionModule_ProvideRecognitionManagerFactory(RecognitionModule module) {
    this.module = module;
  }

  @Override
  public RecognitionManager get() {
    return provideRecognitionManager(module);
  }

  /**
   * Static entry point that only wraps the module in a new factory.
   */
  public static RecognitionModule_ProvideRecognitionManagerFactory create(RecognitionModule module) {
    return new RecognitionModule_ProvideRecognitionManagerFactory(module);
  }

  public static RecognitionManager provideRecognitionManager(RecognitionModule instance) {
    return Preconditions.checkNotNull(instance.provideRecognitionManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
