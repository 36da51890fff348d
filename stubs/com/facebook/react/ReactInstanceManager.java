// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

/** Makes the one ReactApplicationContext and every native module and view manager of the packages. */
public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;
  private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    // Unlike React Native, which builds the context in the background, this stub builds it at
    // once.
    reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
      viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  public List<ViewManager<?, ?>> getViewManagers() {
    return new ArrayList<>(viewManagers);
  }
}
