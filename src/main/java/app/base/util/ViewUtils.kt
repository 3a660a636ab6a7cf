package app.base.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide

object ViewUtils {
    fun loadImage(imageView: ImageView, url: String, placeholder: Drawable) {
        Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }
}
