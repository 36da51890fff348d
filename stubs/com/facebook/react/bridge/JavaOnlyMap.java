// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A plain map-backed WritableMap; a nested map is kept as its own HashMap. */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> values = new HashMap<>();

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    // React Native's JavaOnlyMap keeps the map itself; this stub keeps a HashMap copy.
    values.put(key, value == null ? null : value.toHashMap());
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }
}
