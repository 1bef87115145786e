/*
 * Stand-in for React Native's JavaOnlyMap (see README): a map that holds real values, in the order
 * they were put, and reads and writes itself as JSON, the form values cross the bridge in here.
 */
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

  /** A JavaScript object passed to a module; JSON null reads as null. */
  public static JavaOnlyMap from(JSONObject object) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.mBackingMap.put(key, object.isNull(key) ? null : object.opt(key));
    }
    return map;
  }

  @Override
  public String getString(String name) {
    return (String) mBackingMap.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) mBackingMap.get(name)).intValue();
  }

  @Override
  public void putString(String key, String value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putNull(String key) {
    mBackingMap.put(key, null);
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
        object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return object;
  }

  @Override
  public String toString() {
    return toJSON().toString();
  }
}
