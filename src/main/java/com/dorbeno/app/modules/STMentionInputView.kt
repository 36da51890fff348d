/*
 * Hosts a multi-line edit text in which @ mentions appear as single placeholder characters drawn
 * by STMentionReplacementSpan, and keeps that text in sync with a markup string of the form
 * @[name](id). JS-facing calls (value, insertMention, insertText, clearText) edit the text under
 * suppressChangeEvent, then emit one topChangeValue event themselves, while user typing reaches
 * the same emit through the TextWatcher. Content height is measured after layout and sent as
 * topContentSizeChange, with changes under 2 px dropped. Pasted images are copied into the cache
 * directory and announced as topPasteImage. Events go out only when the context is a ReactContext
 * and are addressed by this view's id.
 */
package com.dorbeno.app.modules

import android.content.Context
import android.content.ClipData
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.ContentInfo
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

import java.io.File
import java.io.FileOutputStream

/**
 * STMentionInputView — @ 提及能力，使用 ReplacementSpan。
 */
class STMentionInputView(private val ctx: Context) : FrameLayout(ctx) {

    /**
     * The only child view, created in init. All text, spans and selection live here, and every
     * method reads the current state from it.
     */
    private val editText: STPasteAwareEditText

    /**
     * Each style setter ignores an unchanged value. Any other value rebuilds every mention span
     * already in the text, so existing chips repaint in the new style.
     */
    var mentionForegroundColor: Int = Color.BLACK
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }
    var mentionBackgroundColor: Int = Color.WHITE
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }
    /**
     * Nullable, and passed to the span unchanged.
     */
    var mentionBorderColor: Int? = Color.parseColor("#E5E5E5")
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }
    /**
     * Border width, corner radius and padding are in dp. They become pixels only when a span is
     * built, through dpToPx.
     */
    var mentionBorderWidth: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }
    var mentionCornerRadius: Float = 6f
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }
    var mentionHorizontalPadding: Float = 6f
        set(value) {
            if (field == value) return
            field = value
            refreshAttachmentAppearance()
        }

    /**
     * Set around programmatic edits so afterTextChanged does not emit. Each programmatic path then
     * emits once by itself, except applyValueToEditable, which emits nothing.
     */
    private var suppressChangeEvent = false

    /**
     * Raw markup last accepted by the setter, or "" after clearText. The getter ignores it, and
     * only applyValueToEditable reads it.
     */
    private var _value: String = ""
    /**
     * The getter always serializes the live text. The setter applies only when the value differs
     * and the box is empty, so a pushed "" never clears typed text; clearing has to go through
     * clearText.
     */
    var value: String
        get() = serializeValue()
        set(newValue) {
            val current = serializeValue()
            if (newValue == current) return
            // 输入框已有内容时不覆盖
            if (current.isNotEmpty()) {
                return
            }
            _value = newValue
            applyValueToEditable()
        }

    // contentSize 去重
    private var lastEmittedContentWidthPx: Int = -1
    private var lastEmittedContentHeightPx: Int = -1

    init {
        val edit = STPasteAwareEditText(ctx)
        edit.background = null
        // The 9 dp left and 2 dp top padding are converted with density; at density 3 that is 27
        // px and 6 px. Right and bottom padding are zero.
        edit.setPadding((9 * edit.resources.displayMetrics.density).toInt(),
                        (2 * edit.resources.displayMetrics.density).toInt(), 0, 0)
        edit.gravity = Gravity.TOP or Gravity.START
        edit.includeFontPadding = false
        edit.isSingleLine = false
        // Multi-line text with IME_ACTION_NONE lets Enter insert a newline. IME_FLAG_NO_EXTRACT_UI
        // asks the keyboard not to open its full-screen extract editor.
        edit.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        edit.imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        edit.maxLines = Int.MAX_VALUE
        edit.isVerticalScrollBarEnabled = true
        edit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
        editText = edit

        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Runs after editText is assigned, because both wiring methods use it.
        wireListeners()
        wirePasteImageReceiver()
    }

    // ==================== 公开方法 ====================

    fun focusInput() {
        // Focuses and asks for the keyboard at once, then posts one more request that runs only if
        // focus is still held on the next loop turn.
        editText.requestFocus()
        showSoftInput()
        editText.post {
            if (editText.isFocused) {
                showSoftInput()
            }
        }
    }

    fun blurInput() {
        editText.clearFocus()
        hideSoftInput()
    }

    fun clearText() {
        try {
            suppressChangeEvent = true
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Restarts the input connection before the text is emptied, so the keyboard re-reads
            // the editor rather than keeping its old composing state.
            imm?.restartInput(editText)
            editText.setText("")
            editText.setSelection(0)
            _value = ""
            // Resetting the size sentinels forces the next size event out even if the height is
            // unchanged.
            lastEmittedContentWidthPx = -1
            lastEmittedContentHeightPx = -1
            suppressChangeEvent = false
            emitChangeValue()
            editText.post { emitContentSizeIfNeeded() }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "clearText failed", t)
            // Resets the flag on failure so later edits still emit.
            suppressChangeEvent = false
        }
    }

    fun insertMention(name: String, id: String, iconName: String?) {
        try {
            val text = editText.text ?: return
            // Only selectionEnd is used, so an active selection is not replaced unless the
            // backward scan starts inside it.
            val cursor = editText.selectionEnd.coerceAtLeast(0)
            // 向前查找触发提及的 '@'，遇到空白或已有提及则放弃
            var atPos = cursor - 1
            // Scans left from the cursor for the '@' that started the query. Whitespace or a
            // mention placeholder stops the search. For "hi @jo" with the cursor at 6, positions 5
            // and 4 are skipped and '@' is found at 3, so [3,6) is replaced.
            while (atPos >= 0) {
                val ch = text[atPos]
                if (ch == '@') break
                if (ch.isWhitespace() || ch == '\uFFFC') { atPos = -1; break }
                atPos--
            }
            // With no '@' found, the mention is inserted at the cursor and nothing is removed.
            if (atPos < 0) atPos = cursor
            val insert = SpannableStringBuilder()
            appendMentionSpan(insert, name, id, iconName)
            // The trailing space puts the caret outside the chip, so typing continues as plain
            // text.
            insert.append(" ")
            suppressChangeEvent = true
            text.replace(atPos, cursor, insert)
            // The caret lands after the placeholder and the space. In the example, that is 3 + 2 =
            // 5.
            editText.setSelection(atPos + insert.length)
            suppressChangeEvent = false
            emitChangeValue()
            editText.post {
                emitContentSizeIfNeeded()
                ensureCursorVisible()
            }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "insertMention failed", t)
            suppressChangeEvent = false
        }
    }

    fun insertText(text: String) {
        if (text.isEmpty()) return
        try {
            val editable = editText.text ?: return
            val selStart = editText.selectionStart.coerceAtLeast(0)
            val selEnd = editText.selectionEnd.coerceAtLeast(0)
            // Orders and clamps the selection. A reversed selection 5..2 replaces 2..5, and ends
            // past the text length are cut to the length.
            val safeStart = minOf(selStart, selEnd).coerceAtMost(editable.length)
            val safeEnd = maxOf(selStart, selEnd).coerceAtMost(editable.length)

            suppressChangeEvent = true
            editable.replace(safeStart, safeEnd, text)
            editText.setSelection(safeStart + text.length)
            suppressChangeEvent = false

            emitChangeValue()
            editText.post { emitContentSizeIfNeeded() }

            // Focus and keyboard are requested now and again on the next loop turn, so inserted
            // text leaves the field ready for typing.
            editText.requestFocus()
            showSoftInput()
            editText.post {
                if (!editText.isFocused) {
                    editText.requestFocus()
                }
                showSoftInput()
            }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "insertText failed", t)
            suppressChangeEvent = false
        }
    }

    fun setInputTextColor(color: Int) {
        editText.setTextColor(color)
    }

    fun setPlaceholderColor(color: Int) {
        editText.setHintTextColor(color)
    }

    fun setPlaceholderText(text: String?) {
        editText.hint = text
    }

    fun setFontSizeSp(size: Float) {
        if (size <= 0) return
        // textSize is in pixels, so the new size is scaled before comparing. At scaledDensity 3,
        // 16 sp is 48 px and makes no change.
        if (editText.textSize == size * resources.displayMetrics.scaledDensity) return
        editText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size)
        // Spans store fontSizePx, so they are rebuilt to match the new size.
        refreshAttachmentAppearance()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the child's layout reflects the new size before it is measured.
        post { emitContentSizeIfNeeded() }
    }

    // ==================== 内部 ====================

    private fun wireListeners() {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Programmatic edits return here, because their callers emit themselves.
                    if (suppressChangeEvent) return
                    emitChangeValue()
                    // Posted because the layout and line count are current only after this pass.
                    editText.post {
                        emitContentSizeIfNeeded()
                        ensureCursorVisible()
                    }
                } catch (t: Throwable) {
                    android.util.Log.w("STMentionView", "afterTextChanged failed", t)
                }
            }
        })

        // A click or long press re-emits the value with the caret position, so JS sees caret moves
        // that do not change the text.
        editText.setOnClickListener {
            safeEmit()
        }
        editText.setOnLongClickListener {
            // Returning false lets the default long-press handling, such as starting a selection,
            // go ahead.
            safeEmit(); false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Waits a loop turn and hides the keyboard only if focus did not come back, so
                // moving focus within this view does not hide it.
                editText.post {
                    if (!editText.isFocused) {
                        hideSoftInput()
                    }
                }
            }
        }
    }

    private fun safeEmit() {
        try { emitChangeValue() } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "safeEmit failed", t)
        }
    }

    /**
     * 多图粘贴：
     * 1. 先把 ClipData 里所有 item 的 Uri 整理出来，对每张图逐张处理；
     * 2. 单张处理失败不影响其它张：每个 URI 一次 catch；
     * 3. getType / openInputStream 同时做 fallback；
     * 4. 所有外层 catch 一律吞掉异常，绝不向上抛。
     */
    private fun wirePasteImageReceiver() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Registered only on API 31 and later. The listener receives content offered with
                // image MIME types and returns what it did not consume.
                editText.setOnReceiveContentListener(arrayOf("image/*")) { _, payload ->
                    try {
                        val clip = payload.clip
                        val imageUris = ArrayList<Uri>()
                        val remainingItems = ArrayList<ClipData.Item>()
                        for (i in 0 until clip.itemCount) {
                            val item = clip.getItemAt(i)
                            val uri = item.uri
                            // An item counts as an image only when the resolver reports an image/
                            // type. A null Uri, a null type or a thrown error all leave it for
                            // default handling.
                            val isImage = if (uri != null) {
                                try {
                                    val resolver = ctx.contentResolver
                                    val type = resolver.getType(uri)
                                    type != null && type.startsWith("image/")
                                } catch (_: Throwable) {
                                    false
                                }
                            } else {
                                false
                            }
                            if (uri != null && isImage) {
                                imageUris.add(uri)
                            } else {
                                remainingItems.add(item)
                            }
                        }

                        // Each image is copied and emitted separately, so one failure does not
                        // stop the others.
                        for ((index, uri) in imageUris.withIndex()) {
                            try {
                                handlePastedImageUri(uri)
                            } catch (t: Throwable) {
                                android.util.Log.w("STMentionView", "paste item $index failed", t)
                            }
                        }

                        if (imageUris.isNotEmpty()) {
                            editText.dismissTextActionMode()
                        }

                        // 非图片内容交还给系统默认处理
                        if (remainingItems.isEmpty()) {
                            // Returning null marks the whole payload as consumed.
                            null
                        } else if (imageUris.isEmpty()) {
                            payload
                        } else {
                            // For mixed content, the text and other items are rebuilt into a new
                            // clip with the original description. Only that remainder goes back
                            // for the default insert.
                            val firstRemaining = remainingItems[0]
                            val remainingClip = ClipData(clip.description, firstRemaining)
                            for (i in 1 until remainingItems.size) {
                                remainingClip.addItem(remainingItems[i])
                            }
                            ContentInfo.Builder(payload).setClip(remainingClip).build()
                        }
                    } catch (t: Throwable) {
                        android.util.Log.w("STMentionView", "onReceiveContent outer failed", t)
                        // On any failure the untouched payload is returned, so the platform's
                        // normal paste still runs.
                        payload
                    }
                }
            }

            try {
                // Set on every API level. Whenever the edit text invokes this callback with a Uri,
                // it goes through the same copy-and-emit path.
                editText.onPasteImage = { uri ->
                    try { handlePastedImageUri(uri) } catch (t: Throwable) {
                        android.util.Log.w("STMentionView", "paste handler invoke failed", t)
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "set onPasteImage failed", t)
            }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "wirePasteImageReceiver failed", t)
        }
    }

    private fun handlePastedImageUri(srcUri: Uri) {
        try {
            val resolver = try { ctx.contentResolver } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "get contentResolver failed", t); return
            }

            val sourceMimeHint = try { resolver.getType(srcUri) } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "resolver.getType failed, fallback png", t)
                null
            }
            // An unknown or missing type defaults the extension to png. mimeType still carries the
            // reported type, so "image/bmp" gives a .png name with mimeType image/bmp.
            val mimeType = sourceMimeHint ?: "image/png"
            val ext = when (mimeType) {
                "image/png" -> "png"
                "image/jpeg", "image/jpg" -> "jpg"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                "image/heic", "image/heif" -> "heic"
                else -> "png"
            }
            // A timestamp plus a random UUID keeps names from colliding when several images are
            // pasted in the same millisecond.
            val fileName = "paste-${System.currentTimeMillis()}-${java.util.UUID.randomUUID()}.$ext"
            val destFile = try {
                File(ctx.cacheDir, fileName)
            } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "create cache file failed", t); return
            }

            try {
                val input = resolver.openInputStream(srcUri)
                if (input == null) {
                    android.util.Log.w("STMentionView", "openInputStream returned null")
                    return
                }
                // use closes both streams whether or not the copy throws.
                input.use { stream ->
                    FileOutputStream(destFile).use { out ->
                        stream.copyTo(out)
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "paste image copy failed", t)
                // A partial file is deleted so the cache does not keep truncated images.
                try { destFile.delete() } catch (_: Throwable) {}
                return
            }

            val fileSize = try { destFile.length() } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "stat destFile failed", t); 0L
            }
            // Zero bytes, or a failed length check reported as 0, discards the file and emits
            // nothing.
            if (fileSize <= 0L) {
                android.util.Log.w("STMentionView", "pasted image empty, discard")
                try { destFile.delete() } catch (_: Throwable) {}
                return
            }

            val fileUri = "file://${destFile.absolutePath}"
            try {
                // Without a ReactContext the file stays in the cache and no event is sent.
                val rnCtx = ctx as? ReactContext
                if (rnCtx == null) {
                    android.util.Log.w("STMentionView", "ctx is not ReactContext, skip emit")
                } else {
                    val event = Arguments.createMap().apply {
                        putString("uri", fileUri)
                        putString("filename", fileName)
                        putString("mimeType", mimeType)
                        // The size is the byte count of the cached copy, sent as a double.
                        putDouble("size", fileSize.toDouble())
                    }
                    rnCtx.getJSModule(RCTEventEmitter::class.java)
                        .receiveEvent(id, "topPasteImage", event)
                }
            } catch (t: Throwable) {
                android.util.Log.w("STMentionView", "emit topPasteImage failed", t)
            }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "handlePastedImageUri outer failed", t)
        }
    }

    private fun showSoftInput() {
        try {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "showSoftInput failed", t)
        }
    }

    private fun hideSoftInput() {
        try {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(editText.windowToken, 0)
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "hideSoftInput failed", t)
        }
    }

    /**
     * Multiplies by screen density. At density 2.5, 6 dp becomes 15 px.
     */
    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    private fun appendMentionSpan(
        builder: SpannableStringBuilder,
        name: String,
        encodedId: String,
        iconName: String?
    ) {
        // The span captures the current style and text size. Later changes reach it only when
        // refreshAttachmentAppearanceInternal replaces it. Icon size 18 dp and gap 4 dp are fixed.
        val span = STMentionReplacementSpan(
            mentionName = name,
            mentionId = encodedId,
            iconName = iconName,
            foregroundColor = mentionForegroundColor,
            backgroundPillColor = mentionBackgroundColor,
            borderColor = mentionBorderColor,
            borderWidthPx = dpToPx(mentionBorderWidth),
            cornerRadiusPx = dpToPx(mentionCornerRadius),
            horizontalPaddingPx = dpToPx(mentionHorizontalPadding),
            iconSizePx = dpToPx(18f),
            iconTextGapPx = dpToPx(4f),
            fontSizePx = editText.textSize
        )
        val start = builder.length
        // 提及以单个对象替换字符占位，由 span 绘制
        builder.append("\uFFFC")
        // Exclusive at both ends, so text typed beside the placeholder does not join the mention.
        builder.setSpan(span, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Rebuilds the text from _value. Plain runs are copied as they are, and each markup token
     * becomes one placeholder with a span. The caret is kept, clamped to the new length. No change
     * event is sent.
     */
    private fun applyValueToEditable() {
        try {
            val raw = _value
            val sb = SpannableStringBuilder()
            // 格式：@[名称](id)
            val regex = Regex("@\\[([^\\]]+)]\\(([^)]+)\\)")
            var cursor = 0
            for (m in regex.findAll(raw)) {
                if (m.range.first > cursor) {
                    sb.append(raw.substring(cursor, m.range.first))
                }
                appendMentionSpan(sb, m.groupValues[1], m.groupValues[2], null)
                // range.last is inclusive, so copying resumes one past the closing parenthesis.
                cursor = m.range.last + 1
            }
            if (cursor < raw.length) sb.append(raw.substring(cursor))

            suppressChangeEvent = true
            val saved = editText.selectionStart.coerceAtLeast(0)
            editText.setText(sb)
            editText.setSelection(saved.coerceAtMost(sb.length))
            suppressChangeEvent = false
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "applyValueToEditable failed, fallback to plain", t)
            suppressChangeEvent = true
            try {
                // The fallback shows the raw markup as plain text, with no spans.
                editText.setText(_value)
                editText.setSelection(_value.length.coerceAtMost(editText.text?.length ?: 0))
            } catch (_: Throwable) {}
            suppressChangeEvent = false
        }
    }

    /**
     * Inverse of applyValueToEditable. It walks character by character, writing plain characters
     * as they are and each mention span as @[name](id).
     */
    private fun serializeValue(): String {
        try {
            val editable = editText.text ?: return ""
            val sb = StringBuilder()
            var i = 0
            val len = editable.length
            while (i < len) {
                val spans = editable.getSpans(i, i + 1, STMentionReplacementSpan::class.java)
                if (spans.isNotEmpty()) {
                    val span = spans[0]
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd = editable.getSpanEnd(span)
                    // The token is written only at the span's first character. i then jumps to
                    // spanEnd, so a span covering several characters still yields one token.
                    if (i == spanStart) {
                        sb.append("@[").append(span.mentionName).append("](").append(span.mentionId).append(")")
                    }
                    i = spanEnd
                } else {
                    sb.append(editable[i])
                    i++
                }
            }
            return sb.toString()
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "serializeValue failed", t)
            // The fallback returns plain text, so mentions appear as bare placeholder characters.
            return editText.text?.toString() ?: ""
        }
    }

    private fun emitChangeValue() {
        try {
            val rc = ctx as? ReactContext ?: return
            // The payload carries the serialized markup and the caret's selectionEnd, clamped at
            // 0.
            val event = Arguments.createMap().apply {
                putString("value", serializeValue())
                putInt("cursor", editText.selectionEnd.coerceAtLeast(0))
            }
            val emitter = rc.getJSModule(RCTEventEmitter::class.java)
            emitter.receiveEvent(id, "topChangeValue", event)
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "emitChangeValue failed", t)
        }
    }

    private fun emitContentSizeIfNeeded() {
        try {
            val w = editText.width
            if (w <= 0) return
            val layout = editText.layout
            // Height is the bottom of the last line plus top and bottom padding. Before layout
            // exists, or with no lines, one line height stands in.
            val contentH = if (layout != null && layout.lineCount > 0) {
                layout.getLineBottom(layout.lineCount - 1)
            } else {
                editText.lineHeight
            } + editText.paddingTop + editText.paddingBottom
            // Skips the event when the width is unchanged and the height moved by less than 2 px.
            // From a last height of 300, 301 is dropped and 303 is sent.
            if (kotlin.math.abs(contentH - lastEmittedContentHeightPx) < 2 && w == lastEmittedContentWidthPx) return
            lastEmittedContentWidthPx = w
            // The sentinels update before the ReactContext check, so a skipped emit still counts
            // as sent.
            lastEmittedContentHeightPx = contentH
            val rc = ctx as? ReactContext ?: return
            val density = resources.displayMetrics.density
            val event = Arguments.createMap().apply {
                val sizeMap = Arguments.createMap().apply {
                    // Pixels become dp for JS. A width of 1100 px at density 2.75 is sent as 400.
                    putDouble("width", (w / density).toDouble())
                    putDouble("height", (contentH / density).toDouble())
                }
                putMap("contentSize", sizeMap)
            }
            val emitter = rc.getJSModule(RCTEventEmitter::class.java)
            emitter.receiveEvent(id, "topContentSizeChange", event)
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "emitContentSize failed", t)
        }
    }

    private fun ensureCursorVisible() {
        try {
            val layout = editText.layout ?: return
            // The caret offset is clamped to the layout's text length before it is mapped to a
            // line.
            val cursor = editText.selectionEnd.coerceAtLeast(0).coerceAtMost(layout.text.length)
            val line = layout.getLineForOffset(cursor)
            val cursorTop = layout.getLineTop(line)
            val cursorBottom = layout.getLineBottom(line)
            val visibleTop = editText.scrollY + editText.paddingTop
            val visibleBottom = editText.scrollY + editText.height - editText.paddingBottom
            if (cursorBottom > visibleBottom) {
                // Scrolls just enough to bring the caret line's bottom into view. With height 200,
                // padding top 6 and bottom 0, and a line bottom of 400, the scroll goes to 400 -
                // 194 = 206.
                val desiredScroll = cursorBottom - (editText.height - editText.paddingTop - editText.paddingBottom)
                editText.scrollTo(0, desiredScroll.coerceAtLeast(0))
            } else if (cursorTop < visibleTop) {
                // When the caret line sits above the visible area, it is scrolled to the top, less
                // the top padding, and never below 0.
                editText.scrollTo(0, (cursorTop - editText.paddingTop).coerceAtLeast(0))
            }
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "ensureCursorVisible failed", t)
        }
    }

    private fun refreshAttachmentAppearance() {
        try {
            // Called from every style setter and setFontSizeSp. Errors are logged so a setter
            // never throws.
            refreshAttachmentAppearanceInternal()
        } catch (t: Throwable) {
            android.util.Log.w("STMentionView", "refreshAttachmentAppearance failed", t)
        }
    }

    private fun refreshAttachmentAppearanceInternal() {
        val editable = editText.text ?: return
        val spans = editable.getSpans(0, editable.length, STMentionReplacementSpan::class.java)
        if (spans.isEmpty()) return
        for (span in spans) {
            // The range is read before removal, because getSpanStart returns -1 once a span is
            // detached.
            val start = editable.getSpanStart(span)
            val end = editable.getSpanEnd(span)
            editable.removeSpan(span)
            // The replacement keeps the name, id and icon and takes the current colors, dp sizes
            // and text size.
            val updated = STMentionReplacementSpan(
                mentionName = span.mentionName,
                mentionId = span.mentionId,
                iconName = span.iconName,
                foregroundColor = mentionForegroundColor,
                backgroundPillColor = mentionBackgroundColor,
                borderColor = mentionBorderColor,
                borderWidthPx = dpToPx(mentionBorderWidth),
                cornerRadiusPx = dpToPx(mentionCornerRadius),
                horizontalPaddingPx = dpToPx(mentionHorizontalPadding),
                iconSizePx = dpToPx(18f),
                iconTextGapPx = dpToPx(4f),
                fontSizePx = editText.textSize
            )
            editable.setSpan(updated, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Forces a redraw so the new spans are painted without waiting for another text change.
        editText.invalidate()
    }

}
