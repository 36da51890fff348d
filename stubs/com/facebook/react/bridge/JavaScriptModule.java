// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

/** A module of the JS side; ReactContext.getJSModule returns one. */
public interface JavaScriptModule {}
