/* Stand-in for React Native's Callback (see README): a JavaScript function a module calls back. */
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
