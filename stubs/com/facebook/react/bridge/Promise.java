// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);
}
