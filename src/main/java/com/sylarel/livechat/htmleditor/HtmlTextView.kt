package com.sylarel.livechat.htmleditor

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * A TextView that shows HTML. A tapped link goes to the OnClickATagListener first; a link the
 * listener does not handle opens as usual.
 */
class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun interface OnClickATagListener {
        /** True when the tap on the link was handled. */
        fun onClick(widget: View, spannedText: String, href: String?): Boolean
    }

    private var onClickATagListener: OnClickATagListener? = null

    fun setOnClickATagListener(listener: OnClickATagListener?) {
        onClickATagListener = listener
    }

    fun setHtml(html: String) {
        val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
        for (link in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
            val start = spanned.getSpanStart(link)
            val end = spanned.getSpanEnd(link)
            val flags = spanned.getSpanFlags(link)
            spanned.removeSpan(link)
            spanned.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val text = spanned.subSequence(start, end).toString()
                    if (onClickATagListener?.onClick(widget, text, link.url) != true) link.onClick(widget)
                }
            }, start, end, flags)
        }
        text = spanned
    }
}
