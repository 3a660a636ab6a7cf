package com.sylarel.livechat.utils

import android.graphics.Color

class ColorUtils {
    companion object {
        fun parseColor(colorString: String?): Int {
            // A 4-character string is read as short hex: "#f0a" expands to "#ff00aa" and comes
            // back fully opaque.
            return if (colorString?.length == 4) {
                // Convert 3-digit hex code to 6-digit hex code
                val hexColor = colorString?.replace(
                    regex = Regex("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])"),
                    replacement = "#$1$1$2$2$3$3"
                )
                val color = hexColor?.let { Color.parseColor(it) }
                Color.rgb(
                    color?.shr(16)?.and(0xFF) ?: 0,
                    color?.shr(8)?.and(0xFF) ?: 0, color?.and(0xFF) ?: 0
                )
            } else {
                // Color.parseColor reads "#RRGGBB" and "#AARRGGBB", and throws
                // IllegalArgumentException for strings it cannot read.
                Color.parseColor(colorString)
            }
        }
    }
}
