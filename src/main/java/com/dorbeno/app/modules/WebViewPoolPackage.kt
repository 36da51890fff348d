/*
 * Registers WebViewPoolModule as the only native module and PreloadedWebViewManager as the only
 * view manager. Each call creates fresh instances for the given React context.
 */
package com.dorbeno.app.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Package exposing the WebView pool module and the preloaded WebView view manager.
class WebViewPoolPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(WebViewPoolModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(PreloadedWebViewManager())
    }
}
