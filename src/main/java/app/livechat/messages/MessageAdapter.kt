/*
 * Renders a chat transcript in a RecyclerView, using one row layout for every message and showing
 * or hiding parts of it according to each ChatModel's `initiate` value. Callers set styling, the
 * avatar URL and the agent name through setters, then hand over the list with setMessages. Only
 * setMessages triggers a rebind. Each bind first applies the shared styling in bindHeader and then
 * passes the row to one type-specific binder. Media taps are reported to the optional
 * MessageActionListener as URLs. Video thumbnails are read on a background thread and posted back
 * through the activity.
 */
package app.livechat.messages

import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.util.Property
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.livechat.core.R
import app.chat.model.ChatModel
import app.base.util.DrawableFactory
import app.base.util.FontUtils
import com.sylarel.livechat.activity.LiveChatActivity
import com.sylarel.livechat.htmleditor.HtmlTextView
import com.sylarel.livechat.utils.ColorUtils
import com.sylarel.livechat.utils.GifImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * The activity is the Glide context, the font loader's context and the thread that thumbnails are
 * posted to. The listener may be null, in which case taps do nothing.
 */
class MessageAdapter(
    private val activity: LiveChatActivity,
    private val listener: MessageActionListener?
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * Null until setMessages is called, and getItemCount reports 0 while it is null. The caller's
     * list is stored by reference, so later edits to it only show when a row is next bound.
     */
    private var messages: ArrayList<ChatModel>? = null
    /**
     * The URL loaded into each row's agent avatar. Changing it does not notify the adapter, so it
     * applies from the next bind.
     */
    private var avatarImage = ""
    private var agentName = ""
    /**
     * Colour strings are passed to ColorUtils.parseColor on every bind rather than being parsed
     * once here.
     */
    private var agentTextColor = ""
    private var agentBubbleColor = ""
    private var visitorTextColor = ""
    private var visitorBubbleColor = ""
    private var contentFont = ""

    /**
     * Exposes an AnimatedColorSpan's progress as a float Property so that an animator can drive
     * it. A null value is ignored rather than written.
     */
    private val colorProperty = object : Property<AnimatedColorSpan, Float>(
        Float::class.java, "ANIMATED_COLOR_SPAN_FLOAT_PROPERTY"
    ) {
        override fun get(span: AnimatedColorSpan): Float {
            return span.getProgress()
        }

        override fun set(span: AnimatedColorSpan, value: Float?) {
            if (value != null) {
                span.setProgress(value)
            }
        }
    }

    /**
     * The adapter calls onImageClick with an image URL. It calls onFileOpen with a URL and either
     * "video" or "pdf" as the type.
     */
    interface MessageActionListener {
        fun onImageClick(url: String?)
        fun onFileOpen(url: String?, type: String?)
    }

    /**
     * Every view of the row is looked up once, when the holder is created. The binders then toggle
     * visibility on subsets of these fields.
     */
    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val outerMessageLayout: ConstraintLayout = itemView.findViewById(R.id.linear_outer_message)
        val outerCard: LinearLayout = itemView.findViewById(R.id.outer_card)
        val outerText: HtmlTextView = itemView.findViewById(R.id.text_outer)
        val outerTime: TextView = itemView.findViewById(R.id.text_outer_time)
        val innerLayout: ConstraintLayout = itemView.findViewById(R.id.inner_layout)
        val innerText: TextView = itemView.findViewById(R.id.text_inside)
        val innerTime: TextView = itemView.findViewById(R.id.text_inside_time)
        val innerCard: LinearLayout = itemView.findViewById(R.id.card_inside)
        private val connectingText: TextView = itemView.findViewById(R.id.text_connecting)
        val fileCardText: TextView = itemView.findViewById(R.id.file_card)
        val loader: GifImageView = itemView.findViewById(R.id.loader)
        val image: ImageView = itemView.findViewById(R.id.image)
        val agentNameText: TextView = itemView.findViewById(R.id.agent_name)
        val innerUserImage: ImageView = itemView.findViewById(R.id.inner_user_image)
        val agentText: TextView = itemView.findViewById(R.id.text_agent)
        val pdfCard: CardView = itemView.findViewById(R.id.pdf_card)
        val fileNameText: TextView = itemView.findViewById(R.id.tvFileName)
        val visitorPdfCard: CardView = itemView.findViewById(R.id.visitor_pdf_card)
        val userUploadedImage: ImageView = itemView.findViewById(R.id.user_uploaded_image)
        val userUploadedVideo: ImageView = itemView.findViewById(R.id.user_uploaded_video)
        val userVideoPlayIcon: ImageView = itemView.findViewById(R.id.user_video_play_icon)
        val visitorUploadedImage: ImageView = itemView.findViewById(R.id.visitor_uploaded_image)
        val visitorUploadedVideo: ImageView = itemView.findViewById(R.id.visitor_uploaded_video)
        val videoPlayIcon: ImageView = itemView.findViewById(R.id.video_play_icon)
        val progressLoading: GifImageView = itemView.findViewById(R.id.progress_loading)
        val progressLoadingContainer: LinearLayout =
            itemView.findViewById(R.id.progress_loading_container)
    }

    /**
     * Passing null empties the list. notifyDataSetChanged rebinds every visible row, which also
     * picks up any earlier style, avatar or name changes.
     */
    fun setMessages(chatModelArrayList: ArrayList<ChatModel>?) {
        this.messages = chatModelArrayList
        notifyDataSetChanged()
    }

    fun setAvatarImage(avatarImage: String) {
        this.avatarImage = avatarImage
    }

    /**
     * None of these setters notify the adapter. They only take effect when rows are next bound.
     */
    fun setStyle(
        agentTextColor: String,
        agentBubbleColor: String,
        visitorTextColor: String,
        visitorBubbleColor: String,
        contentFont: String
    ) {
        this.agentTextColor = agentTextColor
        this.agentBubbleColor = agentBubbleColor
        this.visitorTextColor = visitorTextColor
        this.visitorBubbleColor = visitorBubbleColor
        this.contentFont = contentFont
    }

    fun setAgentName(agentName: String) {
        this.agentName = agentName
    }

    /**
     * viewType is ignored. Every message inflates the same item_message layout, and the binders
     * choose what shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun getItemCount(): Int = messages?.size ?: 0

    /**
     * A null chatModel fails every `initiate` test, and `null == true` is false, so it falls
     * through to bindHtmlMessage, which renders an empty string.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // The holder is never reused for another position. Each row therefore keeps only the
        // visibility changes made by its own binder.
        holder.setIsRecyclable(false)
        bindHeader(holder)

        val chatModel = messages?.get(position)
        // The `initiate` tests come before the empty-message test, so an "image" row whose message
        // is empty still goes to bindMedia.
        when {
            chatModel?.initiate == "false" -> bindLoading(holder)
            chatModel?.initiate == "AGENT_TRANSFER" -> bindAgentTransfer(holder, position)
            chatModel?.initiate == "pdf" -> bindMedia(holder, position, "pdf")
            chatModel?.initiate == "image" -> bindMedia(holder, position, "image")
            chatModel?.initiate == "video" -> bindMedia(holder, position, "video")
            chatModel?.initiate == "visitorUploadedImage" -> bindVisitorMedia(
                holder,
                position,
                "image"
            )

            chatModel?.initiate == "visitorUploadedVideo" -> bindVisitorMedia(
                holder,
                position,
                "video"
            )

            chatModel?.initiate == "visitorUploadedDoc" -> bindVisitorMedia(
                holder,
                position,
                "doc"
            )

            // Example: a row with initiate "x" and message "" shows `data` as plain visitor text.
            // With message "hi" it goes to the HTML agent bubble instead. A null message also goes
            // to HTML.
            chatModel?.message?.isEmpty() == true -> bindTextMessage(holder, position)
            else -> bindHtmlMessage(holder, position)
        }
    }

    /**
     * Runs on every bind, before the type-specific binder, so styling always reflects the latest
     * setter values. The font callback's second argument is ignored.
     */
    private fun bindHeader(holder: MessageViewHolder) {
        FontUtils.loadFontByName(activity, contentFont, null) { font, _ ->
            holder.outerText.typeface = font
            holder.outerTime.typeface = font
            holder.innerText.typeface = font
            holder.innerTime.typeface = font
        }

        // The agent bubble has a square top-left corner and 30px radii elsewhere. Fill and stroke
        // share one colour, so no separate border shows.
        holder.outerCard.background = DrawableFactory.createRoundedRect(
            topLeft = 0f,
            topRight = 30f,
            bottomRight = 30f,
            bottomLeft = 30f,
            fillColor = ColorUtils.parseColor(agentBubbleColor),
            strokeColor = ColorUtils.parseColor(agentBubbleColor)
        )

        holder.outerText.setTextColor(ColorUtils.parseColor(agentTextColor))
        holder.outerTime.setTextColor(ColorUtils.parseColor(agentTextColor))

        // The visitor bubble mirrors the agent bubble, with the square corner at the top right
        // instead.
        holder.innerCard.background = DrawableFactory.createRoundedRect(
            topLeft = 30f,
            topRight = 0f,
            bottomRight = 30f,
            bottomLeft = 30f,
            fillColor = ColorUtils.parseColor(visitorBubbleColor),
            strokeColor = ColorUtils.parseColor(visitorBubbleColor)
        )
        // The agent-side PDF card reuses the visitor bubble's shape and colour.
        holder.pdfCard.background = DrawableFactory.createRoundedRect(
            topLeft = 30f,
            topRight = 0f,
            bottomRight = 30f,
            bottomLeft = 30f,
            fillColor = ColorUtils.parseColor(visitorBubbleColor),
            strokeColor = ColorUtils.parseColor(visitorBubbleColor)
        )

        holder.innerText.setTextColor(ColorUtils.parseColor(visitorTextColor))
        holder.innerTime.setTextColor(ColorUtils.parseColor(visitorTextColor))
        // Both listener methods return false, so Glide goes on to set the loaded drawable or its
        // failure state on the target as usual. The result is circle-cropped.
        Glide.with(activity).load(avatarImage)
            .placeholder(R.drawable.agent_avatar)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean = false


                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean = false
            }).apply(RequestOptions.circleCropTransform())
            .into(holder.image)
        holder.agentNameText.text = agentName
        // The inner row avatar always shows the bundled agent_avatar drawable, not avatarImage.
        Glide.with(activity)
            .load(R.drawable.agent_avatar)
            .into(holder.innerUserImage)
    }

    /**
     * Shows only the animated GIF loader in place of the agent bubble. The inner views are left as
     * they are.
     */
    private fun bindLoading(holder: MessageViewHolder) {
        holder.progressLoadingContainer.visibility = View.GONE
        holder.outerCard.visibility = View.GONE
        holder.outerText.visibility = View.GONE
        holder.outerTime.visibility = View.GONE
        holder.loader.visibility = View.VISIBLE
        holder.loader.setGifImageResource(R.drawable.loading_gif)
    }

    /**
     * status "1" shows the progress spinner. "0" and every other value hide it. In all cases both
     * message layouts are hidden, and the raw message goes into agentText.
     */
    private fun bindAgentTransfer(holder: MessageViewHolder, position: Int) {
        val chatModel = messages?.get(position)
        val type = chatModel?.status
        val message = chatModel?.message

        when (type) {
            "1" -> {
                holder.progressLoadingContainer.visibility = View.VISIBLE
                holder.innerLayout.visibility = View.GONE
                holder.outerMessageLayout.visibility = View.GONE
                holder.progressLoading.setGifImageResource(R.drawable.loading_gif)
            }

            "0" -> {
                holder.progressLoadingContainer.visibility = View.GONE
                holder.innerLayout.visibility = View.GONE
                holder.outerMessageLayout.visibility = View.GONE
            }

            else -> {
                holder.progressLoadingContainer.visibility = View.GONE
                holder.innerLayout.visibility = View.GONE
                holder.outerMessageLayout.visibility = View.GONE
            }
        }

        // Set agent text
        holder.agentText.visibility = View.VISIBLE
        holder.agentText.text = message
    }

    /**
     * Reached only when `message` is empty, so the visible text comes from `data`, with dateTime
     * shown beneath it.
     */
    private fun bindTextMessage(holder: MessageViewHolder, position: Int) {
        holder.progressLoadingContainer.visibility = View.GONE
        holder.outerCard.visibility = View.GONE
        holder.outerText.visibility = View.GONE
        holder.outerTime.visibility = View.GONE
        holder.innerText.visibility = View.VISIBLE
        holder.innerTime.visibility = View.VISIBLE
        holder.innerCard.visibility = View.VISIBLE
        holder.innerUserImage.visibility = View.VISIBLE
        holder.innerLayout.visibility = View.VISIBLE
        holder.pdfCard.visibility = View.GONE
        holder.loader.visibility = View.GONE
        holder.image.visibility = View.GONE
        holder.agentNameText.visibility = View.GONE
        holder.agentText.visibility = View.GONE
        val chatModel = messages?.get(position)
        val data = chatModel?.data
        val time = chatModel?.dateTime

        holder.innerText.text = data
        holder.innerTime.text = time
    }

    /**
     * Agent-side bubble. The message is normalised to HTML, rendered by HtmlTextView and made
     * link-clickable through LinkMovementMethod.
     */
    private fun bindHtmlMessage(holder: MessageViewHolder, position: Int) {
        val chatModel = messages?.get(position)
        holder.progressLoadingContainer.visibility = View.GONE
        holder.outerCard.visibility = View.VISIBLE
        holder.outerText.visibility = View.VISIBLE
        holder.outerTime.visibility = View.VISIBLE

        val html = normalizeHtml(chatModel?.message)
        holder.outerText.setHtml(html ?: "")
        // The anchor-tag handler returns false for every link.
        holder.outerText.setOnClickATagListener { view, text, href -> onHtmlLinkClick(view, text, href) }
        holder.outerText.movementMethod = LinkMovementMethod.getInstance()
        holder.outerTime.text = messages?.get(position)?.dateTime

        holder.loader.visibility = View.GONE
        holder.pdfCard.visibility = View.GONE
        holder.innerText.visibility = View.GONE
        holder.innerTime.visibility = View.GONE
        holder.innerCard.visibility = View.GONE
        holder.innerLayout.visibility = View.GONE
        holder.innerUserImage.visibility = View.GONE

        // The agent name label is shown only once setAgentName has supplied a non-empty name.
        if (agentName == "") {
            holder.agentNameText.visibility = View.GONE
        } else {
            holder.agentNameText.visibility = View.VISIBLE
        }

        holder.image.visibility = View.VISIBLE
        holder.agentText.visibility = View.GONE
    }

    private fun onHtmlLinkClick(
        view: View?,
        text: String?,
        link: String?
    ): Boolean {
        return false
    }

    // Turns 'ç' back into '<' and <ins> tags into <u>; returns the input unchanged when it has no 'ç'.
    private fun normalizeHtml(message: String?): String? {
        var html = ""
        if (message != null && message.contains("ç")) {
            // Example: "çb>hiç/b>" becomes "<b>hi</b>". Likewise "çins>aç/ins>" becomes
            // "<ins>a</ins>", and the next step turns that into "<u>a</u>".
            html = message.replace("ç", "<")
        }
        // Only the tags are replaced, and only after the 'ç' step.
        if (html.contains("ins")) {
            html = html.replace("<ins>", "<u>").replace("</ins>", "</u>")
        }
        return if (html != "") html else message
    }

    /**
     * Media shown on the inner side of the row. Image and video URLs come from `data`, while a PDF
     * shows `message` as its file name and opens `data`.
     */
    private fun bindMedia(holder: MessageViewHolder, position: Int, mediaType: String) {
        holder.progressLoadingContainer.visibility = View.GONE
        holder.outerMessageLayout.visibility = View.GONE
        holder.outerCard.visibility = View.GONE
        holder.innerCard.visibility = View.GONE
        holder.innerLayout.visibility = View.VISIBLE
        holder.innerUserImage.visibility = View.VISIBLE

        when (mediaType) {
            "pdf" -> {
                holder.pdfCard.visibility = View.VISIBLE
                holder.fileNameText.text = messages?.get(position)?.message
            }

            "image" -> {
                holder.pdfCard.visibility = View.GONE
                holder.userUploadedVideo.visibility = View.GONE
                holder.userVideoPlayIcon.visibility = View.GONE
                holder.userUploadedImage.visibility = View.VISIBLE

                val data = messages?.get(position)?.data
                // Nothing is requested when `data` is null or empty, so the image view keeps
                // whatever drawable it already had.
                if ((data?.length ?: 0) > 0) {
                    // DiskCacheStrategy.ALL caches both the downloaded source and the transformed
                    // result, so rebinding the same URL can be served from disk.
                    val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    Glide.with(activity).load(data)
                        .placeholder(R.drawable.media_placeholder)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean = false

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean = false
                        }).apply(options)
                        .into(holder.userUploadedImage)


                }
            }

            "video" -> {
                holder.pdfCard.visibility = View.GONE
                holder.userUploadedImage.visibility = View.GONE
                holder.userUploadedVideo.visibility = View.VISIBLE
                holder.userVideoPlayIcon.visibility = View.VISIBLE
                val url = messages?.get(position)?.data
                showVideoThumbnail(url, holder.userUploadedVideo)
            }
        }

        // All three click listeners are attached whatever the media type is. The handlers use
        // getOrNull, so a position that is no longer in the list yields a null URL instead of
        // throwing.
        holder.userUploadedImage.setOnClickListener { onUserImageClick(position, it) }
        holder.userUploadedVideo.setOnClickListener { onUserVideoClick(position, it) }
        holder.pdfCard.setOnClickListener { onUserPdfClick(position, it) }
    }

    private fun onUserImageClick(position: Int, view: View) {
        listener?.onImageClick(messages?.getOrNull(position)?.data)
    }

    private fun onUserVideoClick(position: Int, view: View) {
        listener?.onFileOpen(messages?.getOrNull(position)?.data, "video")
    }

    private fun onUserPdfClick(position: Int, view: View) {
        listener?.onFileOpen(messages?.getOrNull(position)?.data, "pdf")
    }

    /**
     * Media shown on the outer side of the row. Unlike bindMedia, the URL is read from `message`.
     * A document shows `data` as its label but opens `message`.
     */
    private fun bindVisitorMedia(holder: MessageViewHolder, position: Int, mediaType: String) {
        holder.progressLoadingContainer.visibility = View.GONE
        holder.innerLayout.visibility = View.GONE
        holder.loader.visibility = View.GONE
        holder.outerCard.visibility = View.GONE
        holder.agentText.visibility = View.GONE

        when (mediaType) {
            "image" -> {
                holder.visitorUploadedVideo.visibility = View.GONE
                holder.videoPlayIcon.visibility = View.GONE
                holder.visitorPdfCard.visibility = View.GONE
                holder.visitorUploadedImage.visibility = View.VISIBLE
                holder.outerMessageLayout.visibility = View.VISIBLE

                val url = messages?.get(position)?.message
                if ((url?.length ?: 0) > 0) {
                    val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    Glide.with(activity).load(url)
                        .placeholder(R.drawable.media_placeholder)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean = false


                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean = false
                        }).apply(options)
                        .into(holder.visitorUploadedImage)
                }
            }

            "video" -> {
                holder.visitorPdfCard.visibility = View.GONE
                holder.visitorUploadedImage.visibility = View.GONE
                holder.visitorUploadedVideo.visibility = View.VISIBLE
                holder.videoPlayIcon.visibility = View.VISIBLE

                val url = messages?.get(position)?.message
                showVideoThumbnail(url, holder.visitorUploadedVideo)
            }

            "doc" -> {
                holder.fileCardText.text = messages?.get(position)?.data
                holder.visitorPdfCard.visibility = View.VISIBLE
            }
        }

        // Listeners are set for all three views whatever the media type. Image taps go to
        // onImageClick, and video or document taps go to onFileOpen.
        holder.visitorPdfCard.setOnClickListener { onPdfClick(position, it) }
        holder.visitorUploadedVideo.setOnClickListener { onVideoClick(position, it) }
        holder.visitorUploadedImage.setOnClickListener { onFileClick(position, it) }
    }

    /** Fetches the video's frame off the UI thread and shows it once it is there. */
    private fun showVideoThumbnail(url: String?, view: ImageView) {
        // A new thread is started on every bind with no cancellation. The captured view receives
        // the bitmap whenever the thread finishes, and a null bitmap clears the view.
        Thread {
            val bitmap = createVideoThumbnail(url)
            activity.runOnUiThread { view.setImageBitmap(bitmap) }
        }.start()
    }

    /**
     * Reads the video over the network, so binders call it off the UI thread. The retriever is
     * released in `finally` on both the success and failure paths. A video that can't be read
     * gives null, and a null frame gives an empty image.
     */
    fun createVideoThumbnail(videoPath: String?): Bitmap? {
        // Kept nullable so that `finally` only releases a retriever that was actually constructed.
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            // The overload taking a header map has existed since API 14. The empty map sends no
            // extra request headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mediaMetadataRetriever.setDataSource(videoPath, HashMap())
            } else {
                mediaMetadataRetriever.setDataSource(videoPath)
            }
            return mediaMetadataRetriever.frameAtTime //Returns null if it fails.
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            mediaMetadataRetriever?.release()
        }
    }

    private fun onPdfClick(position: Int, view: View) {
        listener?.onFileOpen(messages?.getOrNull(position)?.message, "pdf")
    }

    private fun onVideoClick(position: Int, view: View) {
        listener?.onFileOpen(messages?.getOrNull(position)?.message, "video")
    }

    private fun onFileClick(position: Int, view: View) {
        listener?.onImageClick(messages?.getOrNull(position)?.message)
    }

    /**
     * A character span that paints text with a horizontally scrolling gradient of `colors`.
     * UpdateAppearance marks it as changing only how text is drawn, not its layout.
     */
    private class AnimatedColorSpan(private val colors: IntArray) : CharacterStyle(),
        UpdateAppearance {

        private var shader: Shader? = null
        private val matrix: Matrix = Matrix()
        /**
         * Progress is an offset in gradient widths. With MIRROR tiling, values past 1 keep
         * sweeping back and forth.
         */
        private var progress = 0f

        fun getProgress(): Float {
            return progress
        }

        fun setProgress(progress: Float) {
            this.progress = progress
        }

        override fun updateDrawState(paint: TextPaint) {
            paint.style = Paint.Style.FILL
            // Example: a textSize of 40 with 3 colours gives a gradient 120px long. The shader is
            // built once, so a later textSize change does not resize it.
            val width = paint.textSize * colors.size
            if (shader == null) {
                shader = LinearGradient(0f, 0f, 0f, width, colors, null, Shader.TileMode.MIRROR)
            }
            matrix.reset()
            // The gradient is built along y, and rotating by 90 degrees makes it run along the x
            // axis. The translation then shifts it by width × progress, for example 60px at
            // progress 0.5 with a 120px gradient.
            matrix.setRotate(90f)
            matrix.postTranslate(width * progress, 0f)
            // Non-null here because the check above created it on the first draw.
            shader!!.setLocalMatrix(matrix)
            paint.setShader(shader)
        }
    }
}
