/*
 * Stand-in for React Native's ReactApplicationContext and the bridge behind it (see README): it
 * holds the native modules by name, calls a module's @ReactMethod by module and method name with
 * JSON arguments and a Callback, and hands the events modules emit to the JavaScript side.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  /** Events emitted before JavaScript listens are dropped. */
  private RCTDeviceEventEmitter mJavaScript = (eventName, data) -> {};

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mJavaScript);
  }

  public void setJavaScript(RCTDeviceEventEmitter javaScript) {
    mJavaScript = javaScript;
  }

  public void registerModule(NativeModule module) {
    mModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return mModules.get(name);
  }

  public Collection<NativeModule> getNativeModules() {
    return mModules.values();
  }

  /**
   * Calls a @ReactMethod as JavaScript would: the arguments fill the parameters in order, and a
   * Callback parameter takes the callback.
   */
  public void callNativeMethod(String moduleName, String methodName, JSONArray arguments, Callback callback) {
    NativeModule module = mModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
          values[i] = types[i] == Callback.class ? callback : fromJavaScript(arguments.opt(next++), types[i]);
        }
        try {
          method.invoke(module, values);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
          throw new RuntimeException(moduleName + "." + methodName + " failed", e.getCause());
        }
        return;
      }
    }
    throw new IllegalArgumentException(moduleName + " has no method " + methodName);
  }

  private static Object fromJavaScript(Object value, Class<?> type) {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    }
    if (type == ReadableMap.class) {
      return JavaOnlyMap.from((JSONObject) value);
    }
    return value;
  }
}
