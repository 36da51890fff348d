// Stand-in for React Native (com.facebook.react:react-android), whose runtime cannot load on the JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Context of the JS host. There is no JS engine: every call made on a JS module is kept, in
 * order, in {@link #getJSCalls()}.
 */
public class ReactContext extends ContextWrapper {
  /** One call made on the JS side, e.g. emit(name, data) or receiveEvent(viewId, name, map). */
  public static final class JSCall {
    public final String module;
    public final String method;
    public final List<Object> args;

    JSCall(String module, String method, List<Object> args) {
      this.module = module;
      this.method = method;
      this.args = args;
    }
  }

  private final List<JSCall> jsCalls = Collections.synchronizedList(new ArrayList<>());
  private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** The host activity resumed: it becomes the current one. */
  public void onHostResume(Activity activity) {
    // Unlike React Native, this stub calls no lifecycle listeners here; it only records the
    // activity.
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    // A listener added twice is called twice here; React Native keeps these listeners in a set.
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    Object proxy =
        Proxy.newProxyInstance(
            moduleInterface.getClassLoader(),
            new Class<?>[] {moduleInterface},
            (self, method, args) -> {
              List<Object> list = args == null ? List.of() : Arrays.asList(args);
              jsCalls.add(new JSCall(moduleInterface.getSimpleName(), method.getName(), list));
              return null;
            });
    return moduleInterface.cast(proxy);
  }

  /** What the JS side has received so far. */
  public List<JSCall> getJSCalls() {
    synchronized (jsCalls) {
      return new ArrayList<>(jsCalls);
    }
  }

  /** Registers the modules that the host created for this context. */
  public void registerNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : nativeModules) {
      if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
    }
    return null;
  }

  public List<NativeModule> getNativeModules() {
    return new ArrayList<>(nativeModules);
  }
}
