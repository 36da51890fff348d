// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called when the host drops the module. */
  default void invalidate() {}
}
