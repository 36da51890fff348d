/*
 * Registers STMentionInputManager as the only view manager, with no native modules, so
 * "STMentionInput" becomes available to JS once this package is in the app's package list.
 */
package com.dorbeno.app.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class STMentionInputPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(STMentionInputManager())
}
