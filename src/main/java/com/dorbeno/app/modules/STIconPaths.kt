/*
 * Renders mention-pill icons. It parses SVG-style path data, scales it from the 24-unit viewport
 * to the requested pixel size and fills it into a fresh ARGB bitmap with an anti-aliased paint.
 */
package com.dorbeno.app.modules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import androidx.core.graphics.PathParser

/**
 * Vector icons for mention pills, by icon name (the mention trigger), as path data in a 24×24
 * viewport. The icon art is missing, so each path is a plain placeholder shape.
 */
object STIconPaths {
    private const val VIEWPORT = 24f

    private val paths = mapOf(
        // Placeholder: a filled circle.
        "@" to "M12,2 A10,10 0 1,1 12,22 A10,10 0 1,1 12,2 Z",
        // Placeholder: a filled square.
        "#" to "M3,3 H21 V21 H3 Z"
    )

    /** Draws the named icon filled with [color] into a square bitmap of [sizePx]; null for an unknown name. */
    fun imageForName(name: String, color: Int, sizePx: Int): Bitmap? {
        // Any name without an entry returns null and the pill falls back to text; the mention
        // tests show a pill with icon "x" drawing "@Ann" instead.
        val data = paths[name] ?: return null
        val path = PathParser.createPathFromPathData(data)
        // The scale factor is sizePx / 24 on both axes. For an 18 px icon that is 0.75, so the
        // circle of radius 10 centred at 12 becomes radius 7.5 centred at 9.
        path.transform(Matrix().apply { setScale(sizePx / VIEWPORT, sizePx / VIEWPORT) })
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }
        Canvas(bitmap).drawPath(path, paint)
        return bitmap
    }
}
