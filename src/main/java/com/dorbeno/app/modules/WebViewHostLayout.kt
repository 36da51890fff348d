package com.dorbeno.app.modules

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** FrameLayout that exposes attachViewToParent for re-attaching a child view. */
class WebViewHostLayout(context: Context) : FrameLayout(context) {
    fun attachChild(child: View, params: LayoutParams) {
        // attachViewToParent is protected; index -1 appends after existing children.
        attachViewToParent(child, -1, params)
    }
}
