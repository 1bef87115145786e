/* Stand-in for React Native's WritableMap (see README): a JavaScript object a module builds. */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putNull(String key);
}
