/*
 * Hands React Native one host built on this Application, whose package list holds RNBlePackage
 * alone; the activity fetches the host through getReactNativeHost and creates its native modules
 * from that list.
 */
package com.elrefen;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import digital.moblab.rnble.RNBlePackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.<ReactPackage>singletonList(new RNBlePackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
