/*
 * Exercises the mention input view through its manager, as React Native would: props go through
 * setters, commands go by name or number, and events are read back from the recorded JS calls for
 * view tag 7. The view wraps an EditText whose text holds each mention as one replacement-span
 * character, while the reported value uses the @[name](id) markup. A recording canvas captures
 * what a pill draws, so sizes, colours and offsets can be compared in pixels.
 */
package com.dorbeno.app.modules

import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.text.Spanned
import android.view.ContentInfo
import android.view.ViewGroup
import android.widget.EditText
import com.dorbeno.app.MainActivity
import com.dorbeno.app.reactContext
import com.dorbeno.app.startApp
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class STMentionInputTest {
  private lateinit var activity: MainActivity
  private lateinit var manager: STMentionInputManager
  private lateinit var view: STMentionInputView
  private lateinit var edit: EditText

  /** Records what a pill draws. */
  private class RecordingCanvas : Canvas() {
    val calls = mutableListOf<String>()
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
      calls += "rect ${paint.style} ${paint.color} ${paint.strokeWidth} $rx"
    }
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
      calls += "text $text $x ${paint.color} ${paint.textSize}"
    }
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
      calls += "icon ${bitmap.width}x${bitmap.height} $left"
    }
  }

  @Before
  fun setUp() {
    // As on a phone: touch mode, where a cleared focus is not handed back to the first field.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
    activity = startApp().get()
    manager = activity.reactActivityDelegate.reactInstanceManager.viewManagers
      .first { it.name == "STMentionInput" } as STMentionInputManager
    // Tag 7 is the view id every emitted event must carry; events() asserts it on each one.
    view = manager.createView(7, ThemedReactContext(activity.reactContext, activity))
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300))
    edit = view.getChildAt(0) as EditText
    // Draining posted work, such as the first layout, means the initial content-size event has
    // already been sent when each test starts.
    ShadowLooper.idleMainLooper()
  }

  /**
   * Keeps only RCTEventEmitter calls for the named event. Their args are the tag, the event name
   * and the payload map.
   */
  private fun events(name: String): List<Map<String, Any?>> =
    activity.reactContext.jsCalls
      .filter { it.module == "RCTEventEmitter" && it.args[1] == name }
      .map { assertEquals(7, it.args[0]); (it.args[2] as WritableMap).toHashMap() }

  private fun changes() = events("topChangeValue").map { it["value"] to it["cursor"] }

  /**
   * Sends string arguments by command name. Tests that need the numeric form call receiveCommand
   * directly.
   */
  private fun command(name: String, vararg args: String?) =
    manager.receiveCommand(view, name, Arguments.fromList(args.toList()))

  private fun pills() = edit.text.getSpans(0, edit.text.length, STMentionReplacementSpan::class.java)

  private fun drawPill(span: STMentionReplacementSpan): List<String> {
    val canvas = RecordingCanvas()
    // Draws as if the pill spans characters 0 to 1 at x 0, on a line with top 0, baseline 20 and
    // bottom 30, using the field's paint.
    span.draw(canvas, edit.text, 0, 1, 0f, 0, 20, 30, edit.paint)
    return canvas.calls
  }

  @Test
  fun valueSeedsOnlyAnEmptyField() {
    // The markup becomes one pill character: "hi " plus the pill plus " x" is 6 characters.
    manager.setValue(view, "hi @[Ann](42) x")
    assertEquals(6, edit.text.length)
    assertEquals(listOf("Ann"), pills().map { it.mentionName })
    // After the click the only change event carries the markup value with cursor 0.
    edit.performClick()
    assertEquals(listOf("hi @[Ann](42) x" to 0), changes())

    // Once the field has text, both a new value and a null value are ignored, so the seeded markup
    // survives.
    manager.setValue(view, "other")
    manager.setValue(view, null)
    assertEquals("hi @[Ann](42) x", view.value)
  }

  @Test
  fun insertMentionReplacesTheTypedTriggerOrGoesInAtTheCursor() {
    // With the cursor after the typed "@bo", insertMention replaces those three characters with a
    // pill and a space. "hi " plus the pill plus " " has length 5, which becomes the cursor.
    edit.setText("hi @bo")
    edit.setSelection(6)
    command("insertMention", "7", "Bob", "@")
    assertEquals("hi @[Bob](7) " to 5, changes().last())
    assertEquals(5, edit.selectionEnd)
    assertEquals("@", pills().single().iconName)

    // A missing id or a missing name drops the command: neither this call nor the numeric one adds
    // a pill.
    command("insertMention", null, "Ann")
    manager.receiveCommand(view, 1, Arguments.fromList(listOf("8", null)))
    assertEquals(1, pills().size)

    edit.setText("hi")
    edit.setSelection(2)
    // Command 1 is insertMention by number. With an empty trigger nothing is replaced, so the pill
    // goes in at the cursor right after "hi", without an icon.
    manager.receiveCommand(view, 1, Arguments.fromList(listOf("9", "Cy", "")))
    assertEquals("hi@[Cy](9) ", view.value)
    assertNull(pills().single().iconName)

    // A mention that adds a line (a wrap on a device; Robolectric's text layout never wraps, so
    // seeded lines that JS has not heard of yet stand in for it): JS gets the height as it stands.
    edit.text.clear()
    ShadowLooper.idleMainLooper()
    manager.setValue(view, "a\nb\nc ")
    edit.setSelection(edit.text.length)
    command("insertMention", "10", "Dan")
    ShadowLooper.idleMainLooper()
    @Suppress("UNCHECKED_CAST")
    val size = events("topContentSizeChange").last()["contentSize"] as Map<String, Double>
    val density = activity.resources.displayMetrics.density
    // Height is reported in dp: the layout height plus the top and bottom padding, divided by
    // density.
    assertEquals((edit.layout.height + edit.paddingTop + edit.paddingBottom) / density.toDouble(), size["height"]!!, 0.01)
  }

  @Test
  fun textCommandsAndFocus() {
    edit.setText("hello world")
    val before = changes().size
    // setSelection(8, 3) selects "lo wo" backwards. insertText replaces the selection regardless
    // of direction, which gives "helXrld" with the cursor after X at 4 and a single change event.
    edit.setSelection(8, 3)
    command("insertText", "X")
    assertEquals(listOf("helXrld" to 4), changes().drop(before))

    // clear adds exactly one more change event, with an empty value and cursor 0.
    command("clear")
    assertEquals("" to 0, changes().last())
    assertEquals(before + 2, changes().size)

    // In touch mode a blurred field does not get focus handed back, so isFocused stays false after
    // blur.
    command("focus")
    assertTrue(edit.isFocused)
    command("blur")
    assertFalse(edit.isFocused)

    // Unknown command names and numbers, even with null arguments, are ignored and emit nothing.
    command("bogus", "x")
    manager.receiveCommand(view, 99, null)
    assertEquals(before + 2, changes().size)
  }

  @Test
  fun typingReportsValueAndContentSize() {
    val density = activity.resources.displayMetrics.density
    val sizes = events("topContentSizeChange")
    // Exactly one size event exists after setup, and its width is the EditText's pixel width
    // divided by density.
    assertEquals(1, sizes.size)
    @Suppress("UNCHECKED_CAST")
    val size = sizes[0]["contentSize"] as Map<String, Double>
    assertEquals(edit.width / density.toDouble(), size["width"]!!, 0.01)

    // One typed character changes the value but not the size, so no new size event is sent. Three
    // new lines do grow the height and add one.
    edit.text.insert(0, "a")
    ShadowLooper.idleMainLooper()
    assertEquals("a" to 1, changes().last())
    assertEquals(1, events("topContentSizeChange").size)

    edit.text.append("\n\n\n")
    ShadowLooper.idleMainLooper()
    assertEquals(2, events("topContentSizeChange").size)
  }

  @Test
  fun stylePropsRestylePillsAndKeepTheValue() {
    manager.setValue(view, "a @[Ann](42)")
    val dp = activity.resources.displayMetrics.density
    // Defaults: border 1, corner radius 6, padding 6.
    val initial = drawPill(pills().single())
    // Index 0 is the fill and index 1 the border stroke. Widths and radii are dp values times
    // density, so a 1 dp border is drawn dp pixels wide.
    assertEquals("rect STROKE ${Color.parseColor("#E5E5E5")} ${1 * dp} ${6 * dp}", initial[1])
    // The text starts at the 6 dp horizontal padding.
    assertTrue(initial[2].startsWith("text @Ann ${6 * dp} "))
    manager.setFontSize(view, 20f)
    // A null text colour resets the field to black.
    manager.setTextColor(view, null)
    manager.setPlaceholder(view, "Say")
    manager.setPlaceholderTextColor(view, Color.GRAY)
    manager.setMentionForegroundColor(view, Color.RED)
    manager.setMentionBackgroundColor(view, Color.BLUE)
    manager.setMentionBorderColor(view, Color.GREEN)
    manager.setMentionBorderWidth(view, 2f)
    manager.setMentionCornerRadius(view, 4f)
    manager.setMentionHorizontalPadding(view, 3f)

    // Font size is applied in sp, so 20 becomes 20 × scaledDensity pixels.
    assertEquals(20f * activity.resources.displayMetrics.scaledDensity, edit.textSize)
    assertEquals(Color.BLACK, edit.currentTextColor)
    assertEquals("Say", edit.hint)
    assertEquals(Color.GRAY, edit.currentHintTextColor)
    // Every style prop reaches the existing pill: fill in the background colour, border in its
    // colour and width, and text at 3 dp padding in the foreground colour at the field's new size.
    assertEquals(
      listOf(
        "rect FILL ${Color.BLUE} 0.0 ${4 * dp}",
        "rect STROKE ${Color.GREEN} ${2 * dp} ${4 * dp}",
        "text @Ann ${3 * dp} ${Color.RED} ${edit.textSize}"
      ),
      drawPill(pills().single())
    )
    // Restyling never rewrites the markup value.
    assertEquals("a @[Ann](42)", view.value)
  }

  @Test
  fun pillShowsAtPrefixWithoutIconAndIconWithOne() {
    // All values here are raw pixels. The sizes below follow from 6 px padding on each side, an 18
    // px icon, a 4 px gap and 30 px text.
    fun span(icon: String?) = STMentionReplacementSpan("Ann", "42", icon, Color.RED, Color.WHITE, null, 0f, 6f, 6f, 18f, 4f, 30f)
    val measure = Paint(edit.paint).apply { textSize = 30f }

    val plain = span(null)
    // Without an icon the width is the measured "@Ann" plus 12 px of padding, truncated to Int,
    // and the text starts at x 6.
    assertEquals((measure.measureText("@Ann") + 12f).toInt(), plain.getSize(edit.paint, edit.text, 0, 1, null))
    assertEquals(listOf("text @Ann 6.0"), drawPill(plain).drop(1).map { it.substringBeforeLast(" ").substringBeforeLast(" ") })

    val withIcon = span("@")
    // With an icon the "@" prefix is dropped. The width is "Ann" + 18 + 4 + 12, the icon sits at x
    // 6 and the text at 6 + 18 + 4 = 28.
    assertEquals((measure.measureText("Ann") + 18f + 4f + 12f).toInt(), withIcon.getSize(edit.paint, edit.text, 0, 1, null))
    assertEquals(listOf("icon 18x18 6.0", "text Ann 28.0"), drawPill(withIcon).drop(1).map { it.split(" ").take(3).joinToString(" ") })
    // Both "#" and "@" have icons, while an unknown name like "x" falls back to "@"-prefixed text.
    assertTrue(drawPill(span("#")).any { it.startsWith("icon 18x18") })
    assertTrue(drawPill(span("x")).any { it.startsWith("text @Ann") })
  }

  @Test
  fun pastedImagesAreCopiedToCacheAndReported() {
    val image = Uri.parse("content://test.paste/image")
    val empty = Uri.parse("content://test.paste/empty")
    // The provider gives the resolver image/png as the type of every uri under this authority. The
    // byte streams come from the shadow resolver.
    ShadowContentResolver.registerProviderInternal("test.paste", object : ContentProvider() {
      override fun onCreate() = true
      override fun getType(uri: Uri) = "image/png"
      override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
      override fun insert(uri: Uri, values: ContentValues?) = null
      override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
      override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })
    val resolver = shadowOf(activity.contentResolver)
    // One image has 5 bytes and one is empty; only the non-empty image may be copied and reported.
    resolver.registerInputStream(image, ByteArrayInputStream(ByteArray(5) { 1 }))
    resolver.registerInputStream(empty, ByteArrayInputStream(ByteArray(0)))
    // The clip holds two image uris and one text item.
    val clip = ClipData(ClipDescription("paste", arrayOf("image/png", "text/plain")), ClipData.Item(image))
    clip.addItem(ClipData.Item(empty))
    clip.addItem(ClipData.Item("hello"))

    // Images are taken out of the received content, while the text item still reaches the field as
    // "hello".
    edit.performReceiveContent(ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).build())

    // There is exactly one paste event, because the empty image yields none.
    val pasted = events("topPasteImage").single()
    val file = File(Uri.parse(pasted["uri"] as String).path!!)
    assertEquals(activity.cacheDir, file.parentFile)
    // The file name is "paste-", digits, a 36-character hex-and-dash block, then ".png".
    assertTrue(Regex("paste-\\d+-[0-9a-f-]{36}\\.png").matches(pasted["filename"] as String))
    assertEquals(file.name, pasted["filename"])
    assertEquals("image/png", pasted["mimeType"])
    // The size is the byte count, 5, and arrives as a double through the event map.
    assertEquals(5.0, pasted["size"])
    // Only one paste- file exists in the cache, so the empty stream left no file behind.
    assertEquals(listOf(file.name), activity.cacheDir.list()!!.filter { it.startsWith("paste-") })
    assertEquals("hello", edit.text.toString())
  }
}
