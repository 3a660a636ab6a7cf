package com.sylarel.webapp.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object FontManager {
    fun getTypeface(context: Context, font: String): Typeface = Typeface.createFromAsset(context.assets, font)

    /** Sets the typeface on the view, or on every text view inside it. */
    fun markAsIconContainer(view: View, typeface: Typeface) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) markAsIconContainer(view.getChildAt(i), typeface)
        } else if (view is TextView) {
            view.typeface = typeface
        }
    }
}
