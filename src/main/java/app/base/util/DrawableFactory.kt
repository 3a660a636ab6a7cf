package app.base.util

import android.graphics.drawable.GradientDrawable

object DrawableFactory {
    /** A rectangle with its own radius at each corner, filled and outlined in the given colours. */
    fun createRoundedRect(
        topLeft: Float,
        topRight: Float,
        bottomRight: Float,
        bottomLeft: Float,
        fillColor: Int,
        strokeColor: Int
    ) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadii = floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
        setColor(fillColor)
        setStroke(STROKE_WIDTH, strokeColor)
    }

    private const val STROKE_WIDTH = 1
}
