// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

import android.content.Context;
import java.util.List;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** Registers the modules that the host created for this context. */
  public void registerNativeModules(List<NativeModule> modules) {
    addNativeModules(modules);
  }
}
