/*
 * Stand-in for React Native's ReactNativeHost (see README): it lists the app's packages, whose
 * modules ReactActivity makes and registers.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /** The real host keeps the application for its instance manager; this stand-in needs none. */
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();
}
