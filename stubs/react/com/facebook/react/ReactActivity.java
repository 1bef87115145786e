/*
 * Stand-in for React Native's ReactActivity (see README). onCreate takes the host from the
 * Application, makes the ReactApplicationContext and the modules of every listed package, registers
 * them by name, and starts the component getMainComponentName() names in a plain root view that
 * says which component it runs (no JavaScript engine runs here).
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
  private ReactApplicationContext mReactContext;

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
    mReactContext = new ReactApplicationContext(getApplication());
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.registerModule(module);
      }
    }
    TextView rootView = new TextView(this);
    rootView.setText("Running component " + getMainComponentName());
    setContentView(rootView);
  }

  public ReactApplicationContext getReactContext() {
    return mReactContext;
  }
}
