// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Lists the app's packages; its instance manager is made once, when first asked for. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new ReactInstanceManager(application, getPackages());
    }
    return reactInstanceManager;
  }
}
