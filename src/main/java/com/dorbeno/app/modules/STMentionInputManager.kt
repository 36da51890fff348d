/*
 * Exposes STMentionInputView to JS as "STMentionInput". Props map to view setters, three direct
 * events are registered, and five commands are routed by numeric id. Every setter and command
 * wraps its view call in try/catch, so a failure is logged or ignored instead of crashing.
 */
package com.dorbeno.app.modules

import android.graphics.Color
import android.util.Log

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.annotations.ReactProp

class STMentionInputManager : SimpleViewManager<STMentionInputView>() {

  override fun getName(): String = "STMentionInput"

  override fun createViewInstance(context: ThemedReactContext): STMentionInputView {
    // On failure the same constructor is tried once more. A second failure propagates.
    return try { STMentionInputView(context) } catch (e: Throwable) { Log.e("STMentionInputManager", "createViewInstance failed", e); STMentionInputView(context) }
  }

  /**
   * These ids must match the branches in the numeric receiveCommand, and the string overload looks
   * names up here.
   */
  override fun getCommandsMap(): Map<String, Int> = mapOf(
    "insertMention" to 1,
    "focus" to 2,
    "blur" to 3,
    "insertText" to 4,
    "clear" to 5
  )

  /**
   * The "top" names are the native event names, and JS receives each through the prop named by
   * registrationName.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return MapBuilder.builder<String, Any>()
      .put("topChangeValue", MapBuilder.of("registrationName", "onChangeValue"))
      .put("topContentSizeChange", MapBuilder.of("registrationName", "onContentSizeChange"))
      .put("topPasteImage", MapBuilder.of("registrationName", "onPasteImage"))
      .build()
  }

  @ReactProp(name = "value")
  fun setValue(view: STMentionInputView, value: String?) {
    // A null value is written as an empty string, which clears the text.
    val v = value ?: ""
    try { view.value = v } catch (e: Throwable) { Log.e("STMentionInputManager", "setValue", e) }
  }

  @ReactProp(name = "placeholder")
  fun setPlaceholder(view: STMentionInputView, value: String?) {
    try { view.setPlaceholderText(value) } catch (e: Throwable) { Log.e("STMentionInputManager", "setPlaceholder", e) }
  }

  @ReactProp(name = "fontSize", defaultFloat = 16f)
  fun setFontSize(view: STMentionInputView, fontSize: Float) {
    try { view.setFontSizeSp(fontSize) } catch (e: Throwable) { Log.e("STMentionInputManager", "setFontSize", e) }
  }

  @ReactProp(name = "color", customType = "Color")
  fun setTextColor(view: STMentionInputView, color: Int?) {
    // A null color falls back to black here and to gray for the placeholder.
    try { view.setInputTextColor(color ?: Color.BLACK) } catch (e: Throwable) { Log.e("STMentionInputManager", "setTextColor", e) }
  }

  @ReactProp(name = "placeholderTextColor", customType = "Color")
  fun setPlaceholderTextColor(view: STMentionInputView, color: Int?) {
    try { view.setPlaceholderColor(color ?: Color.GRAY) } catch (e: Throwable) { Log.e("STMentionInputManager", "setPlaceholderColor", e) }
  }

  @ReactProp(name = "mentionForegroundColor", customType = "Color")
  fun setMentionForegroundColor(view: STMentionInputView, color: Int?) {
    // A null color leaves the previous mention color in place, whereas mentionBorderColor passes
    // null through to the view.
    if (color != null) try { view.mentionForegroundColor = color } catch (e: Throwable) {}
  }

  @ReactProp(name = "mentionBackgroundColor", customType = "Color")
  fun setMentionBackgroundColor(view: STMentionInputView, color: Int?) {
    if (color != null) try { view.mentionBackgroundColor = color } catch (e: Throwable) {}
  }

  @ReactProp(name = "mentionBorderColor", customType = "Color")
  fun setMentionBorderColor(view: STMentionInputView, color: Int?) {
    try { view.mentionBorderColor = color } catch (e: Throwable) {}
  }

  /**
   * When a float prop is removed, the setter is called with its default value: 1 for the border
   * width and 6 for the radius and padding.
   */
  @ReactProp(name = "mentionBorderWidth", defaultFloat = 1f)
  fun setMentionBorderWidth(view: STMentionInputView, width: Float) {
    try { view.mentionBorderWidth = width } catch (e: Throwable) {}
  }

  @ReactProp(name = "mentionCornerRadius", defaultFloat = 6f)
  fun setMentionCornerRadius(view: STMentionInputView, radius: Float) {
    try { view.mentionCornerRadius = radius } catch (e: Throwable) {}
  }

  @ReactProp(name = "mentionHorizontalPadding", defaultFloat = 6f)
  fun setMentionHorizontalPadding(view: STMentionInputView, padding: Float) {
    try { view.mentionHorizontalPadding = padding } catch (e: Throwable) {}
  }

  override fun receiveCommand(view: STMentionInputView, commandId: Int, args: ReadableArray?) {
    try {
      when (commandId) {
        1 -> { // insertMention(id: string, label: string, trigger?: string)
          // A missing id or label makes the command return silently.
          val id = args?.getString(0) ?: return
          val label = args.getString(1) ?: return
          // The third argument is optional, and an empty trigger becomes null. Note the order
          // swap: args ["u1","Team","@"] call insertMention("Team","u1","@").
          val trigger = if (args.size() > 2 && !args.isNull(2)) args.getString(2) else null
          view.insertMention(label, id, trigger?.takeIf { !it.isNullOrEmpty() })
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
    // Unknown names are ignored. For example, "focus" maps to 2 and reaches focusInput.
    getCommandsMap()[commandId]?.let { numeric -> receiveCommand(view, numeric, args) }
  }
}
