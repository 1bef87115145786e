/*
 * Stand-in for React Native's DeviceEventManagerModule (see README): RCTDeviceEventEmitter is the
 * JavaScript side that receives the events a module emits.
 */
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
