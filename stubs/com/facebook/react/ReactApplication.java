// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
