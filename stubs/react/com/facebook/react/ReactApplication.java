/*
 * Stand-in for React Native's ReactApplication (React Native's Android host can't be had here; see
 * README): the Application that hands its ReactNativeHost to ReactActivity.
 */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
