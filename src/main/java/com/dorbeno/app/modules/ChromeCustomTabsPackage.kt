/*
 * Exposes the Custom Tabs native module to React Native, building a new module bound to the given
 * context on each call. It contributes no view managers, so nothing from it appears in the host's
 * view manager list.
 */
package com.dorbeno.app.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers ChromeCustomTabsModule as a native module. This package supplies no view managers.
 */
class ChromeCustomTabsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ChromeCustomTabsModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf()
}
