/* Stand-in for React Native's ReadableMap (see README): a JavaScript object a module reads. */
package com.facebook.react.bridge;

public interface ReadableMap {
  String getString(String name);

  int getInt(String name);
}
