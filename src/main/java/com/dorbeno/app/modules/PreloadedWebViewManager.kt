/*
 * Provides the "STPreloadedWebView" native view, a WebViewHostLayout that takes a WebView from
 * WebViewPool. If the pool is empty it is refilled once and consumed again. When the view is
 * dropped, the pool's active WebView is detached from the host.
 */
package com.dorbeno.app.modules

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.SimpleViewManager

class PreloadedWebViewManager : SimpleViewManager<FrameLayout>() {

  override fun getName(): String = "STPreloadedWebView"

  private val matchParent =
    FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )

  override fun createViewInstance(context: ThemedReactContext): FrameLayout {
    val host = WebViewHostLayout(context)
    var wv = WebViewPool.consume()
    // If the retry also yields null, the host is returned with no WebView in it.
    if (wv == null) {
      Log.d("WebViewPrewarm", "createViewInstance: pool empty, recreating engine")
      WebViewPool.recreateForLoad(null)
      wv = WebViewPool.consume()
    }
    if (wv != null) {
      try {
        // A pooled WebView that is still attached elsewhere is removed from that parent first,
        // because a view cannot be added while it has a parent.
        val parent = wv.parent
        if (parent == null) {
          host.addView(wv, matchParent)
        } else {
          (parent as? ViewGroup)?.removeView(wv)
          host.attachChild(wv, matchParent)
        }
      } catch (e: Exception) {
        Log.w("WebViewPrewarm", "createViewInstance: attach failed", e)
      }
    }
    return host
  }

  override fun onDropViewInstance(view: FrameLayout) {
    try {
      // Removes only the pool's active WebView, and only when this host is its direct parent, so a
      // WebView already moved to a newer host is left alone.
      WebViewPool.activeWebView?.takeIf { it.parent === view }?.let {
        view.removeView(it)
      }
    } catch (e: Exception) {
      Log.w("WebViewPrewarm", "onDropViewInstance failed", e)
    }
    super.onDropViewInstance(view)
  }
}
