package com.dorbeno.app.modules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import android.util.Log
import kotlin.math.max

/**
 * ReplacementSpan that renders a mention as a rounded pill with an optional icon.
 */
class STMentionReplacementSpan(
    val mentionName: String,
    val mentionId: String,
    /** Icon name resolved through STIconPaths. null = no icon. */
    val iconName: String?,
    private val foregroundColor: Int,
    private val backgroundPillColor: Int,
    private val borderColor: Int?,
    private val borderWidthPx: Float,
    private val cornerRadiusPx: Float,
    private val horizontalPaddingPx: Float,
    private val iconSizePx: Float,
    private val iconTextGapPx: Float,
    /** Font size used for the mention text inside the pill. */
    private val fontSizePx: Float
) : ReplacementSpan() {
    /** Width from the last getSize call; -1 until measured. */
    private var cachedWidth: Int = -1
    /**
     * Holds the icon looked up by effectiveIcon(); stays null when there is no icon.
     */
    private var resolvedIcon: Bitmap? = null
    /**
     * Separates "not looked up yet" from "looked up, no icon", so a null result is kept and never
     * looked up again.
     */
    private var iconResolved: Boolean = false

    /**
     * The "@" prefix is shown only when there is no icon. getSize and draw both call this, so
     * measured and drawn text always match.
     */
    private fun getDisplayText(): String {
        val withIcon = effectiveIcon() != null
        if (withIcon) return mentionName
        return "@$mentionName"
    }

    /**
     * Looks up the icon once. A null or empty iconName gives no icon without calling STIconPaths.
     */
    private fun effectiveIcon(): Bitmap? {
        if (!iconResolved) {
            resolvedIcon = if (!iconName.isNullOrEmpty()) {
                STIconPaths.imageForName(iconName, foregroundColor, iconSizePx.toInt())
            } else null
            iconResolved = true
        }
        return resolvedIcon
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Any exception during measurement must not propagate into the text
        // layout; fall back to a small fixed width instead.
        return try {
            // Copies the caller's paint so setting textSize does not change the paint the layout
            // keeps using.
            val layoutPaint = Paint(paint).apply { textSize = fontSizePx }
            val withIcon = effectiveIcon() != null
            val display = getDisplayText()
            val textWidth = layoutPaint.measureText(display)
            val iconWidth = if (withIcon) iconSizePx + iconTextGapPx else 0f
            // Example: text 60, icon 16, gap 4, padding 8 gives 60 + 20 + 16 = 96.
            val totalWidth = textWidth + iconWidth + horizontalPaddingPx * 2
            // Truncates toward zero and never returns less than 1, so a measured width is always
            // positive.
            val intWidth = max(1, totalWidth.toInt())
            if (fm != null) {
                // Align height to the surrounding font so the span doesn't
                // push line metrics around.
                val paintFm = paint.fontMetricsInt
                // Line metrics come from the caller's paint, not fontSizePx, so the pill takes the
                // line's height.
                fm.ascent  = paintFm.ascent
                fm.descent = paintFm.descent
                fm.top     = paintFm.top
                fm.bottom  = paintFm.bottom
            }
            cachedWidth = intWidth
            intWidth
        } catch (t: Throwable) {
            Log.w("STMentionSpan", "getSize failed", t)
            // Stores the fallback width so draw uses the same width instead of measuring again.
            cachedWidth = 20
            20
        }
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Same reasoning as getSize: a failure here skips rendering instead
        // of propagating into the text layout.
        try {
            drawInternal(canvas, text, start, end, x, top, y, bottom, paint)
        } catch (t: Throwable) {
            Log.w("STMentionSpan", "draw failed, skipping render", t)
        }
    }

    private fun drawInternal(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Uses the last measured width, and measures only while cachedWidth is still -1. A null fm
        // leaves the line metrics untouched.
        val rectWidth = (if (cachedWidth > 0) cachedWidth else getSize(paint, text, start, end, null)).toFloat()
        val rectHeight = (bottom - top).toFloat()

        // 1. Background pill.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundPillColor
            style = Paint.Style.FILL
        }
        // Inset by half the border width so anti-aliased stroke stays within
        // the painted region.
        val inset = if (borderColor != null && borderWidthPx > 0) borderWidthPx / 2f else 0f
        val rect = RectF(x + inset, top.toFloat() + inset, x + rectWidth - inset, bottom.toFloat() - inset)
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, bgPaint)

        // 2. Optional border.
        if (borderColor != null && borderWidthPx > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = borderColor
                style = Paint.Style.STROKE
                strokeWidth = borderWidthPx
            }
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, borderPaint)
        }

        // 3. Icon (if available) followed by iconTextGapPx before text.
        var contentX = x + horizontalPaddingPx
        val icon = effectiveIcon()
        if (icon != null) {
            // Center vertically within the line.
            val iconY = top.toFloat() + (rectHeight - iconSizePx) / 2f
            canvas.drawBitmap(icon, contentX, iconY, null)
            // Moves the text start past the icon and the gap.
            contentX += iconSizePx + iconTextGapPx
        }

        // 4. Text — vertically centered to match the icon. Caller's paint is
        //    used for fontFamily + alpha; color swaps to foregroundColor.
        val textPaint = Paint(paint).apply {
            color = foregroundColor
            textSize = fontSizePx
            isAntiAlias = true
        }
        val fm = textPaint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        // Sets the baseline so the text box is centered. Example: top 0, height 40, ascent -20,
        // descent 6 gives textHeight 26 and textY 7 + 20 = 27.
        val textY = top.toFloat() + (rectHeight - textHeight) / 2f - fm.ascent
        val display = getDisplayText()
        canvas.drawText(display, contentX, textY, textPaint)
    }
}
