// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  /** Starts the host (context, modules, view managers) and shows an empty root view. */
  public void onCreate(Bundle savedInstanceState) {
    getReactInstanceManager();
    activity.setContentView(new FrameLayout(activity));
  }

  public void onResume() {
    getReactInstanceManager().getCurrentReactContext().onHostResume(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().getCurrentReactContext().onActivityResult(activity, requestCode, resultCode, data);
  }

  public boolean onBackPressed() {
    // Unlike React Native, whose delegate sends Back to JS first, this stub always runs the
    // activity's default Back at once and reports it handled.
    activity.invokeDefaultOnBackPressed();
    return true;
  }
}
