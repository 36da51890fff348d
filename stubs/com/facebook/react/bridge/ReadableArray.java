// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  String getString(int index);
}
