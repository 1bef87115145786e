/* Stand-in for React Native's NativeModule (see README): registered and called by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
