// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /** The host's way to hand JS arguments (strings or nulls) to a native call. */
  public static ReadableArray fromList(List<?> list) {
    final List<Object> items = new ArrayList<>(list);
    return new ReadableArray() {
      @Override
      public int size() {
        return items.size();
      }

      @Override
      public boolean isNull(int index) {
        return items.get(index) == null;
      }

      @Override
      public String getString(int index) {
        return (String) items.get(index);
      }
    };
  }
}
