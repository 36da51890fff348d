/*
 * An EditText that intercepts paste menu actions on Android versions below S. When the primary
 * clip declares an image MIME type and its first item has a URI, that URI goes to onPasteImage
 * instead of the default paste. Both the insertion and the selection action modes are created
 * through a recorder callback that stores the live ActionMode, which dismissTextActionMode later
 * finishes on a posted runnable. Exceptions from the interception and from the superclass handler
 * are logged and swallowed.
 */
package com.dorbeno.app.modules

import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.content.Context

/**
 * EditText that routes image pastes to `onPasteImage` and can dismiss its
 * text action mode on demand.
 */
internal class STPasteAwareEditText(context: Context) : EditText(context) {

    /**
     * When this is null, image clips fall through to the normal text paste.
     */
    var onPasteImage: ((Uri) -> Unit)? = null

    // Tracked by the action mode callbacks so `dismissTextActionMode()`
    // can finish it programmatically.
    private var activeActionMode: ActionMode? = null

    init {
        // The same kind of recorder serves both callbacks, so whichever menu is showing is tracked
        // in the single activeActionMode field.
        customInsertionActionModeCallback = makeActionModeRecorder()
        customSelectionActionModeCallback = makeActionModeRecorder()
    }

    private fun makeActionModeRecorder(): ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            activeActionMode = mode
            // Returning true lets the action mode start with the system-supplied menu items.
            return true
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
        // Returning false leaves item clicks to the default handling, so paste still reaches
        // onTextContextMenuItem.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
        override fun onDestroyActionMode(mode: ActionMode) {
            // The field is cleared only when the destroyed mode is the recorded one, so destroying
            // an older mode cannot wipe a newer one.
            if (activeActionMode == mode) activeActionMode = null
        }
    }

    fun dismissTextActionMode() {
        val mode = activeActionMode ?: return
        // The field is cleared before posting, so a second call made before the runnable runs
        // returns early instead of finishing the same mode twice.
        activeActionMode = null
        post {
            try {
                mode.finish()
            } catch (t: Throwable) {
                Log.w("STPasteAware", "dismiss action mode failed", t)
            }
        }
    }

    /** Fires `onPasteImage` when clipboard holds an image (below API 31 only). */
    override fun onTextContextMenuItem(id: Int): Boolean {
        // Only paste and paste-as-plain-text on API levels below 31 are intercepted. Every other
        // id and API level goes straight to super.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            try {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val clip = cm?.primaryClip
                val desc = clip?.description
                if (clip != null && desc != null) {
                    var isImage = false
                    // One matching type is enough. A clip that lists "text/plain" and "image/png"
                    // counts as an image.
                    for (i in 0 until desc.mimeTypeCount) {
                        if (desc.getMimeType(i).startsWith("image/")) {
                            isImage = true
                            break
                        }
                    }
                    if (isImage && clip.itemCount > 0) {
                        // Only the first item is checked. A null URI falls through to the default
                        // paste.
                        val uri = clip.getItemAt(0).uri
                        if (uri != null && onPasteImage != null) {
                            try {
                                onPasteImage?.invoke(uri)
                                // Skip super so the default paste doesn't run.
                                dismissTextActionMode()
                                return true
                            } catch (t: Throwable) {
                                // If the handler throws, execution continues to super, so the
                                // default paste still runs.
                                Log.w("STPasteAware", "onPasteImage handler threw", t)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w("STPasteAware", "paste image intercept failed", t)
            }
        }
        // An exception from super is logged, and the item is reported as unhandled (false).
        return try {
            super.onTextContextMenuItem(id)
        } catch (t: Throwable) {
            Log.w("STPasteAware", "super onTextContextMenuItem threw", t)
            false
        }
    }

}
