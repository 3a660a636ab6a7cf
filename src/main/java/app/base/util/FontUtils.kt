package app.base.util

import android.content.Context
import android.graphics.Typeface
import com.sylarel.livechat.utils.fonts.FontCache

object FontUtils {
    /**
     * Hands the callback the font family of that name, kept in FontCache, and whether it was
     * found; an empty name gives the fallback, or the default font.
     */
    fun loadFontByName(context: Context, name: String, fallback: Typeface?, callback: (Typeface, Boolean) -> Unit) {
        FontCache.getTypeface(name)?.let { return callback(it, FontCache.isLoaded(name)) }
        if (name.isEmpty()) return callback(fallback ?: Typeface.DEFAULT, false)
        val font = Typeface.create(name, Typeface.NORMAL)
        FontCache.putTypeface(name, font, true)
        callback(font, true)
    }
}
