package com.dorbeno.app.modules

import android.util.Log

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.G0_2
import com.facebook.react.uimanager.SimpleViewManager

class STMentionInputManager : SimpleViewManager<STMentionInputView>() {

  override fun getName(): String = "STMentionInput"

  override fun createViewInstance(context: G0_2): STMentionInputView {
    // A failed construction is logged and tried once more. A second failure is not caught.
    return try { STMentionInputView(context) } catch (e: Throwable) { Log.e("STMentionInputManager", "createViewInstance failed", e); STMentionInputView(context) }
  }

  /**
   * These ids must match the branches in receiveCommand. The string-named overload resolves
   * through this map.
   */
  override fun getCommandsMap(): Map<String, Int> = mapOf(
    "insertMention" to 1,
    "focus" to 2,
    "blur" to 3,
    "insertText" to 4,
    "clear" to 5
  )

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Each top-prefixed native event is delivered to the JS prop named beside it, for example
    // topChangeValue to onChangeValue.
    return v4.d_2.a()
      .b("topChangeValue", v4.d_2.c("registrationName", "onChangeValue"))
      .b("topContentSizeChange", v4.d_2.c("registrationName", "onContentSizeChange"))
      .b("topPasteImage", v4.d_2.c("registrationName", "onPasteImage"))
      .a()
  }

  @c5.a_2(name = "value")
  fun setValue(view: STMentionInputView, value: String?) {
    // A null value clears the text to an empty string.
    val v = value ?: ""
    try { view.setValue(v) } catch (e: Throwable) { Log.e("STMentionInputManager", "setValue", e) }
  }

  @c5.a_2(name = "placeholder")
  fun setPlaceholder(view: STMentionInputView, value: String?) {
    try { view.setPlaceholderText(value) } catch (e: Throwable) { Log.e("STMentionInputManager", "setPlaceholder", e) }
  }

  @c5.a_2(name = "fontSize", defaultFloat = 16f)
  fun setFontSize(view: STMentionInputView, fontSize: Float) {
    try { view.setFontSizeSp(fontSize) } catch (e: Throwable) { Log.e("STMentionInputManager", "setFontSize", e) }
  }

  @c5.a_2(name = "color", customType = "Color")
  fun setTextColor(view: STMentionInputView, color: Int?) {
    // Null falls back to opaque black. Placeholder color falls back to opaque gray 0xFF888888.
    try { view.setInputTextColor(color ?: 0xFF000000.toInt()) } catch (e: Throwable) { Log.e("STMentionInputManager", "setTextColor", e) }
  }

  @c5.a_2(name = "placeholderTextColor", customType = "Color")
  fun setPlaceholderTextColor(view: STMentionInputView, color: Int?) {
    try { view.setPlaceholderColor(color ?: 0xFF888888.toInt()) } catch (e: Throwable) { Log.e("STMentionInputManager", "setPlaceholderColor", e) }
  }

  @c5.a_2(name = "mentionForegroundColor", customType = "Color")
  fun setMentionForegroundColor(view: STMentionInputView, color: Int?) {
    // A null mention color leaves the current one unchanged. Border color, below, passes null
    // through. Errors in the mention setters are dropped without logging.
    if (color != null) try { view.setMentionForegroundColor(color) } catch (e: Throwable) {}
  }

  @c5.a_2(name = "mentionBackgroundColor", customType = "Color")
  fun setMentionBackgroundColor(view: STMentionInputView, color: Int?) {
    if (color != null) try { view.setMentionBackgroundColor(color) } catch (e: Throwable) {}
  }

  @c5.a_2(name = "mentionBorderColor", customType = "Color")
  fun setMentionBorderColor(view: STMentionInputView, color: Int?) {
    try { view.setMentionBorderColor(color) } catch (e: Throwable) {}
  }

  /**
   * These defaults (1, 6 and 6) apply when the prop is unset or reset.
   */
  @c5.a_2(name = "mentionBorderWidth", defaultFloat = 1f)
  fun setMentionBorderWidth(view: STMentionInputView, width: Float) {
    try { view.setMentionBorderWidth(width) } catch (e: Throwable) {}
  }

  @c5.a_2(name = "mentionCornerRadius", defaultFloat = 6f)
  fun setMentionCornerRadius(view: STMentionInputView, radius: Float) {
    try { view.setMentionCornerRadius(radius) } catch (e: Throwable) {}
  }

  @c5.a_2(name = "mentionHorizontalPadding", defaultFloat = 6f)
  fun setMentionHorizontalPadding(view: STMentionInputView, padding: Float) {
    try { view.setMentionHorizontalPadding(padding) } catch (e: Throwable) {}
  }

  override fun receiveCommand(view: STMentionInputView, commandId: Int, args: ReadableArray?) {
    try {
      // Unknown ids do nothing. Reading a missing argument throws and is logged by the catch
      // below.
      when (commandId) {
        1 -> { // insertMention(id: string, label: string, trigger?: string)
          // A null id or label ignores the command. The optional third argument is the trigger,
          // and an empty trigger is passed as null.
          val id = args?.getString(0) ?: return
          val label = args.getString(1) ?: return
          val trigger = if (args.size() > 2 && !args.isNull(2)) args.getString(2) else null
          view.insertMention(id, label, trigger?.takeIf { !it.isNullOrEmpty() })
        }
        2 -> view.focusInput()       // focus
        3 -> view.blurInput()        // blur
        4 -> {                       // insertText(text: string)
          val text = args?.getString(0) ?: return
          view.insertText(text)
        }
        5 -> view.clearText()        // clear
      }
    } catch (e: Throwable) {
      Log.e("STMentionInputManager", "receiveCommand failed", e)
    }
  }

  // String command names mapped to numeric ids
  override fun receiveCommand(view: STMentionInputView, commandId: String, args: ReadableArray?) {
    // Names not in getCommandsMap are ignored.
    getCommandsMap()[commandId]?.let { numeric -> receiveCommand(view, numeric, args) }
  }
}
