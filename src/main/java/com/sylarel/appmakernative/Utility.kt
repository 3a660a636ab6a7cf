/*
 * Top-level Android helpers that read a bundled asset as UTF-8 text, put plain, HTML or icon-font
 * text into TextViews, give RecyclerViews linear or grid layout managers, show a brief toast, look
 * up drawables by name and test strings against a URL pattern. The functions share no state and
 * need no call order. Where a view argument is nullable, a null view is simply left untouched.
 */
package com.sylarel.appmakernative

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sylarel.webapp.utils.FontManager
import com.sylarel.webapp.utils.WrapContentLinearLayoutManager

import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

import org.apache.commons.lang.StringEscapeUtils

fun getReadFileFromAssets(context: Context, fileName: String): String {
    return try {
        context.assets.open(fileName).use { inputStream ->
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            String(bytes, Charsets.UTF_8)
        }
    } catch (e: IOException) {
        // A missing or unreadable asset yields an empty string rather than an exception.
        e.printStackTrace()
        ""
    }
}

fun setTitle(context: Context, title: TextView?, text: String?) {
    title?.text = text
}

fun setHtmlContent(context: Context, title: TextView?, text: String?) {
    // Markup in the text becomes styled spans instead of showing as literal tags.
    title?.text = Html.fromHtml(text)
}

fun setLayoutManagerHorizontally(context: Context, view: RecyclerView?, type: Int) {
    // Items scroll left to right because the reverse-layout flag is false.
    val linearLayoutManager = WrapContentLinearLayoutManager(
        context,
        RecyclerView.HORIZONTAL,
        false
    )
    view?.layoutManager = linearLayoutManager
}

fun setLayoutManagerVertically(context: Context, view: RecyclerView?) {
    val linearLayoutManager = WrapContentLinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    )
    view?.layoutManager = linearLayoutManager
}

fun setLayoutManagerGridManager(context: Context, view: RecyclerView?) {
    // The column count is fixed at three, unlike the counted variant below.
    val gridLayoutManager = GridLayoutManager(
        context,
        3
    )
    view?.layoutManager = gridLayoutManager
}

fun isValidURL(url: String?): Boolean {
    val p =
        Pattern.compile("((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)")
    // A null url produces no matcher, so the result below falls back to false.
    val m = url?.let { p.matcher(it) }
    // matches() needs the whole string to fit the pattern, not just a substring.
    return m?.matches() ?: false
}

fun setLayoutManagerGridManagerCount(context: Context, view: RecyclerView?, count: Int) {
    val gridLayoutManager = GridLayoutManager(
        context,
        count
    )
    view?.layoutManager = gridLayoutManager
}

fun setIcon(context: Context, view: TextView, icon: String) {
    // Java-style escapes in the icon string become the characters they name, which the solid icon
    // font then draws as glyphs.
    view.text = StringEscapeUtils.unescapeJava(icon)
    val font: Typeface = FontManager.getTypeface(context, "fonts/solid.otf")
    FontManager.markAsIconContainer(view, font)
}

fun makeToast(context: Context, msg: String) {
    val toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
    toast.show()
    // This needs a Looper on the calling thread, or the !! throws. The toast is cancelled after
    // 1000 ms, so it shows for about one second.
    Handler(Looper.myLooper()!!).postDelayed(
        { toast.cancel() },
        1000
    )
}

fun getResourceId(context: Context, name: String): Int? {
    // getIdentifier returns 0 when no drawable has that name, so callers get 0 rather than null.
    return context.resources.getIdentifier(
        name,
        "drawable",
        context.packageName
    )
}
private fun Int.colorHex(): String {
    // Formats as #AARRGGBB in uppercase hex, e.g. opaque red 0xFFFF0000 gives "#FFFF0000".
    return String.format(
        Locale.getDefault(),
        "#%02X%02X%02X%02X",
        Color.alpha(this),
        Color.red(this),
        Color.green(this),
        Color.blue(this)
    )
}
