/*
 * Shows a single image full screen: the "imagePath" extra is read, the image view is found through
 * the view cache, and ViewUtils loads the image with a placeholder drawable.
 */
package com.sylarel.livechat.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.base.BaseActivity
import app.base.R
import app.base.util.ViewUtils

class ImageViewActivity : BaseActivity() {
    private val viewCache = mutableMapOf<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)
        val extras = intent.extras
        val path = extras?.getString("imagePath")
        val imageView = getViewCached(R.id.image_view) as ImageView
        val placeHolder = imageView.context?.getDrawable(R.drawable.placeholder)
        // When the placeholder drawable cannot be resolved, no image load is started at all.
        placeHolder?.let {
            // A missing path is passed on as an empty string.
            ViewUtils.loadImage(imageView, path ?: "", placeHolder)
        }
    }

    // Looks a view up once and keeps it by id
    private fun getViewCached(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId)
        }
    }
}
