package com.sylarel.livechat.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

/**
 * An ImageView that plays a GIF resource.
 */
class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    fun setGifImageResource(resId: Int) {
        Glide.with(this).asGif().load(resId).into(this)
    }
}
