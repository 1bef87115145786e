/* Stand-in for React Native's ReactContextBaseJavaModule (see README): a module made with its context. */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
