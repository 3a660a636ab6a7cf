/*
 * Hosts one WebView that shows the URL passed in the launching intent, and links the page to
 * native features: file choosing by photo, video or document picker, runtime permissions for page
 * media requests, popup windows opened by scripts, and a delayed in-app rating prompt. A page's
 * file request goes from CustomChromeClient.onShowFileChooser through askCompactPermissions to one
 * of the result launchers, whose callbacks send Uris back through the shared mFilePathCallback.
 * Permission answers come back in onRequestPermissionsResult, which reads permissionResult and
 * pendingPermissionRequest, so both must be stored before the system dialog replies. Popups live
 * in multiTabPopUp inside containerView, and login callback URLs in either WebView may schedule a
 * reload 9000 ms later that isDelayedReloadStopped can cancel.
 */
package com.sylarel.webapp

import android.Manifest
import android.Manifest.permission.ACCESS_NOTIFICATION_POLICY
import android.Manifest.permission.POST_NOTIFICATIONS
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.sylarel.webapp.apprating.ReviewDialogFragment
import com.sylarel.webapp.db.PrefsHelper
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import kotlin.system.exitProcess

class WebViewAppBuilderActivity : AppCompatActivity() {
    var TAG: String = WebViewAppBuilderActivity::class.java.name
    /**
     * Set to the activity itself in onCreate and used as the Context of every popup WebView;
     * reading it before onCreate throws, since it is lateinit.
     */
    private lateinit var contextPop: Context
    private var webUrl = ""
    /**
     * Last main-frame URL on the generator page path, recorded by the parent WebViewClient; the
     * delayed login blocks read it to choose what to load, and only the parent block clears it.
     */
    var appCreatorUrl = ""
    lateinit var webView: WebView
    /**
     * Holds only the most recent popup: each onCreateWindow call replaces it, and onCloseWindow
     * and the popup's delayed block act on whatever it holds at that moment.
     */
    var multiTabPopUp: WebView? = null
    var loader: ProgressBar? = null
    /**
     * Default agent set in onCreate and for each popup, and restored on the parent WebView when a
     * delayed login reload runs.
     */
    val mobileUserAgent =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Mobile Safari/537.36"
    /**
     * Put on a WebView only when a URL carries the identity-provider authorize marker; it stays
     * there until a delayed login block restores mobileUserAgent.
     */
    val desktopUserAgent =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36"
    private lateinit var reviewManager: ReviewManager
    /**
     * Request code kept apart from KEY_PERMISSION so that onRequestPermissionsResult can tell
     * notification answers from page-driven ones.
     */
    private val NOTIFICATION_PERMISSION_CODE = 999999

    private var permissionsAsk: Array<String>? = null
    /**
     * Callback of the latest askCompactPermissions caller; a newer ask overwrites it, so only the
     * newest caller hears the system answer.
     */
    private var permissionResult: PermissionResult? = null
    var containerView: FrameLayout? = null

    /**
     * Web permission request saved by onPermissionRequest; onRequestPermissionsResult grants all
     * of its resources when the first result is a grant.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    /**
     * Request code used for every system request made through internalRequestPermission.
     */
    private val KEY_PERMISSION = 999
    private val KEY_PERMISSION_FOR_LOCATION = 999
    /**
     * Target file of the last photo capture, stored before takePicture is launched so the result
     * callback can find it.
     */
    private var capturedImageFile: File? = null
    /**
     * The page's file-chooser callback, set in onShowFileChooser once storage access is settled;
     * every cancel or denial path sends an empty array and clears it, so a later chooser starts
     * clean.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    private val MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1000
    var db: PrefsHelper? = null
    /**
     * Set true once navigation reaches the update-email page; both delayed login runnables check
     * it and do nothing while it is true.
     */
    var isDelayedReloadStopped = false

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts. On success the stored photo file is passed on; if that file is null the
     * lambda returns and the page callback gets no answer.
     */
    val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            when (isSuccess) {
                true -> {
                    handleMediaIntentResultData(capturedImageFile ?: return@registerForActivityResult)
                }
                false -> {
                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }
            }

        }

    /**
     * Each picked Uri is copied to a local file by provideFileFromUri and turned back into a Uri
     * by provideUriFromFile; any Uri that fails a step is skipped. Example: three picks with one
     * unreadable send two Uris. On success the callback is answered but left set.
     */
    val actionOpenMultipleGalleryFile =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->

            when (uris == null) {
                true -> {
                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }
                false -> {
                    try {
                        val listOfFiles = mutableListOf<Uri>()

                        for (i in uris.indices) {

                            /*get file from uri*/

                            val fromSingleUriObj =
                                DocumentFile.fromSingleUri(this, uris[i])
                                    ?: continue

                            // Splitting on dots and taking the last piece gives "mp4" for
                            // "clip.final.mp4"; a name with no dot yields the whole name.
                            val fileNameString = fromSingleUriObj.name?.split(".")
                            val extension = fileNameString?.getOrNull(fileNameString.size - 1)

                            val fileFromUri = provideFileFromUri(uris[i])
                                ?: continue

                            /*get Uri from file*/
                            val imageUri = provideUriFromFile(fileFromUri)
                            imageUri?.let {
                                // A Uri is collected only while a page callback exists, so with no
                                // callback the list stays empty.
                                mFilePathCallback?.let { _ ->
                                    listOfFiles.add(it)
                                }
                            }
                            /*get Uri from file*/

                        }

                        mFilePathCallback?.onReceiveValue(listOfFiles.toTypedArray())
                    } catch (e: Exception) {
                        // Any failure while copying answers the page with an empty array rather
                        // than leaving it waiting.
                        mFilePathCallback?.onReceiveValue(emptyArray())
                    }
                }
            }

        }

    /**
     * Target file of the last video capture, stored before takeVideo is launched; its size is what
     * tells success from cancel.
     */
    private var capturedMediaFile: File? = null

    val takeVideo =
        registerForActivityResult(ActivityResultContracts.TakeVideo()) { isSuccess ->

            // The thumbnail is usually null even when a video was recorded; the recorded file
            // tells success from cancel.
            when (isSuccess == null && (capturedMediaFile?.length() ?: 0L) == 0L) {
                true -> {
                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }
                // Example: thumbnail null but the file holds 2 MB, so the test above is false and
                // the file is handed on; a null capturedMediaFile counts as length 0.
                false -> {
                    handleMediaIntentResultData(capturedMediaFile ?: return@registerForActivityResult)
                }
            }

        }

    /**
     * Single-document pick: the Uri is copied to a local file and re-exposed with
     * provideUriFromFile. If DocumentFile, the copy or the new Uri is null, the lambda ends
     * without answering the page callback.
     */
    val actionOpenGalleryFile =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->

            when (uri == null) {
                true -> {
                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }
                false -> {


                    /*get file from uri*/
                    val fromSingleUriObj =
                        DocumentFile.fromSingleUri(this, uri) ?: return@registerForActivityResult

                    val fileNameString = fromSingleUriObj.name?.split(".")
                    val extension = fileNameString?.getOrNull(fileNameString.size - 1)

                    val fileFromUri = applicationContext?.provideFileFromUri(uri)
                        ?: return@registerForActivityResult

                    /*get Uri from file*/
                    applicationContext?.let {
                        val imageUri: Uri? = it.provideUriFromFile(fileFromUri)
                        if (imageUri != null) {
                            mFilePathCallback?.onReceiveValue((imageUri.run {
                                listOf(this).toTypedArray()
                            }))
                        }
                    }
                    /*get Uri from file*/
                }
            }

        }

    /**
     * Content pick that follows the same copy-then-expose path as actionOpenGalleryFile; a null
     * file or Uri leaves the page callback unanswered and still set.
     */
    val actionOpenGalleryImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            when (uri == null) {
                true -> {
                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }
                false -> {
                    applicationContext?.let {
                        val imageFile: File? = it.provideFileFromUri(uri)
                        if (imageFile != null) {
                            applicationContext?.let {
                                val imageUri: Uri? = it.provideUriFromFile(imageFile)
                                if (imageUri != null) {
                                    mFilePathCallback?.onReceiveValue((imageUri.run {
                                        listOf(this).toTypedArray()
                                    }))
                                }
                            }
                        }
                    }
                }
            }
        }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The order below matters: the layout is inflated before any findViewById, and webView is
        // assigned before the clients whose lambdas read it are installed.
        super.onCreate(savedInstanceState)
        contextPop = this
        setContentView(R.layout.activity_app_builder_webview)
        containerView = findViewById(R.id.container_layout)
        db = PrefsHelper(this)
        loader = findViewById(R.id.loader)
        window.setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON)
        // The start URL comes from the "url" extra and is loaded only once settings and clients
        // are in place.
        webUrl = intent.extras?.get("url").toString()
        Log.d(TAG, "WebUrl: " + intent.extras?.get("url").toString())
        Log.d(TAG, "Title: " + intent.extras?.get("title").toString())
        webView = findViewById(R.id.web_url)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val webSettings = webView.settings
        webSettings.userAgentString = mobileUserAgent

        // Third-party cookies are enabled for this WebView so cookies set by other domains during
        // sign-in redirects are kept.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webSettings.javaScriptEnabled = true


        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        webSettings.cacheMode = WebSettings.LOAD_DEFAULT



        webSettings.domStorageEnabled = true

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.useWideViewPort = true

        webSettings.saveFormData = true
        // HTTPS pages may load HTTP subresources.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.setEnableSmoothTransition(true)


        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // With multiple windows on, script window.open and target links reach
        // CustomChromeClient.onCreateWindow instead of loading in place.
        webView.webChromeClient = CustomChromeClient()
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setSupportMultipleWindows(true)
        webView.settings.setSupportMultipleWindows(true)


        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true


        // Every navigation is handled here: the URL may be rewritten, is loaded by hand, and true
        // is returned so the WebView does not also load the original.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var mutableUrl = url

                Log.e("robin", "shouldOverrideUrlLoading() > parent $url")

                // Example: a generator URL carrying comingFrom=app&text= but no deviceFrom gets
                // "&deviceFrom=android" added; a URL already holding deviceFrom is left alone, so
                // repeated visits do not stack the parameter.
                if (mutableUrl.contains("studio.example/utility/ai-both-generator/?comingFrom=app&text=") && !mutableUrl.contains("deviceFrom=")) {
                    mutableUrl = "$mutableUrl&deviceFrom=android"
                }

                // This login URL gets "comingFrom=app" added to its end, once, since the check
                // skips URLs that already carry it.
                if (mutableUrl.contains("https://auth.example/login?frompage=https://studio.example/index/common-session&website=https://studio.example/") && !mutableUrl.contains("comingFrom=")) {
                    mutableUrl = "${mutableUrl}comingFrom=app"
                }

                Log.e("robin", "shouldOverrideUrlLoading() > parent $mutableUrl")

                if (mutableUrl.contains("authorize?identity_provider=Facebook")) {
                    // The desktop user agent stays on this WebView for every later request until
                    // the delayed login block sets mobileUserAgent back.
                    view.settings.userAgentString = desktopUserAgent
                }

                // Remembered so a later delayed login block knows the user came from the generator
                // page.
                if (mutableUrl.contains("studio.example/utility/ai-both-generator/")) {
                    appCreatorUrl = mutableUrl
                }

                Log.e("robin", "shouldOverrideUrlLoading() > parent before load")

                webView.loadUrl(mutableUrl)
                Log.e("robin", "shouldOverrideUrlLoading() > parent after load")
                Log.e("robin", "shouldOverrideUrlLoading() > parent after $mutableUrl")

                // Setting the flag after the load starts still cancels any delayed reload that is
                // waiting, because the runnable reads the flag only when it fires.
                if (mutableUrl.startsWith("https://auth.example/update-email")) {
                    isDelayedReloadStopped = true
                    loader?.visibility = View.GONE
                }

                if (mutableUrl.startsWith("https://sso.example/googlelogin?code=") || mutableUrl.startsWith(
                        "https://auth.example/facebooklogin?code="
                    )
                ) {

                    Log.e("robin", "shouldOverrideUrlLoading() > parent appCreatorUrl startsWith")

                    val mHandler = Handler()
                    // After a login callback URL, this reloads the same URL 9000 ms later unless
                    // the update-email page set the stop flag. The no-argument Handler binds to
                    // the calling thread's looper, which here is the main thread. Both branches
                    // load mutableUrl and restore mobileUserAgent; appCreatorUrl only decides whether it
                    // gets cleared.
                    mHandler.postDelayed({
                        try {
                            Log.e(
                                "robin",
                                "shouldOverrideUrlLoading() > parent appCreatorUrl $appCreatorUrl"
                            )
                            // The flag is read when the runnable fires, not when it was posted, so
                            // reaching the update-email page in the meantime cancels it.
                            if (!isDelayedReloadStopped) {
                                loader?.visibility = View.VISIBLE
                                if (appCreatorUrl.isNotEmpty()) {
                                    webView.loadUrl(mutableUrl)

                                    Log.e(
                                        "robin",
                                        "shouldOverrideUrlLoading() > parent appCreatorUrl"
                                    )
                                    appCreatorUrl = ""

                                    Log.e(
                                        "robin",
                                        "shouldOverrideUrlLoading() > parent appCreatorUrl blank"
                                    )

                                    // Raises the WebView to the top of its parent's child order,
                                    // then hides the loader shown at the start of this block.
                                    webView.bringToFront()
                                    loader?.visibility = View.GONE
                                    webView.settings.userAgentString = mobileUserAgent
                                } else {

                                    Log.e(
                                        "robin",
                                        "shouldOverrideUrlLoading() > parent http://studio.example/user/app/"
                                    )

                                    webView.loadUrl(mutableUrl)

                                    webView.bringToFront()
                                    loader?.visibility = View.GONE
                                    webView.settings.userAgentString = mobileUserAgent
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }, 9000)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // The load is refused at once with handler.cancel(); the dialog only tells the user
            // why. Primary errors other than the four listed keep the generic message, and a null
            // error throws at the !! check.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                val builder = AlertDialog.Builder(this@WebViewAppBuilderActivity)
                var message = "SSL Certificate error."
                when (error!!.primaryError) {
                    SslError.SSL_UNTRUSTED -> message =
                        "The certificate authority is not trusted."

                    SslError.SSL_EXPIRED -> message = "The certificate has expired."

                    SslError.SSL_IDMISMATCH -> message =
                        "The certificate Hostname mismatch."

                    SslError.SSL_NOTYETVALID -> message = "The certificate is not yet valid."
                }
                handler.cancel()

                builder.setTitle("SSL Certificate Error")
                builder.setMessage(message)
                builder.setNegativeButton(
                    "cancel"
                ) { dialogInterface: DialogInterface?, _: Int ->
                    dialogInterface?.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
            }
        })

        // Loaded only after the clients are set, so the first navigation already passes through
        // them.
        webView.loadUrl(webUrl)

        // Created here because showRateDialog needs it; calling that method before onCreate would
        // throw.
        reviewManager = ReviewManagerFactory.create(this)

        // Five seconds after start the custom rating dialog shows only if every check passes: not
        // reviewed, review point reached, not viewed today and not declined forever. As db is
        // nullable, each comparison is false when db is null, so nothing shows then.
        Handler().postDelayed({
            Log.e(TAG, "onCreate: ${db?.isUserDeclineRatingForever()}")
            if (db?.isAppReviewed() == false) {
                // user is not reviewed
                if (db?.isUserTouchedReviewPoint() == true) {
                    // user is intact show review dialog
                    if (db?.isUserViewedPopUpToday() == false) {
                        // is intact not viewed remaining
                        if ((db?.isUserDeclineRatingForever() == false)) {
                            // is not declined forever
                            db?.apply {
                                // The date is saved under REVIEW_POP_UP_DATE before the dialog
                                // appears.
                                val currentDate = getCurrentDate()
                                savePref(PrefsHelper.REVIEW_POP_UP_DATE, currentDate)
                            }
                            showCustomRating()
                        }
                    }
                }
            }
        }, 5000)

        // ask permission
        requestNotificationPermission()

    }

    private fun showCustomRating() {
        val reviewDialogFragment = ReviewDialogFragment().newInstance()
        reviewDialogFragment.showDialog(supportFragmentManager)
    }

    /**
     * Back on key-down steps back in the main WebView's history, or finishes the activity when
     * there is none, and returns true to mark the key handled; other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /***
     * this method ask permission
     */
    fun askCompactPermissions(
        permissions: Array<String>,
        permissionResult: PermissionResult,
        storagePermissionRequired: Boolean? = false
    ) {
        // storage permissions are skipped from Android Q on unless explicitly required
        val permissionList = when {
            // Example: from Android Q on, with the flag left false, [CAMERA, WRITE, READ] becomes
            // [CAMERA] and a storage-only list becomes empty. A null flag fails the == false test,
            // so the full list is kept.
            storagePermissionRequired == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> permissions.filter {
                it != Manifest.permission.READ_EXTERNAL_STORAGE &&
                        it != Manifest.permission.WRITE_EXTERNAL_STORAGE
            }.toTypedArray()
            else -> permissions
        }


        when {
            // With nothing to ask, the caller hears permissionGranted at once and the stored
            // permissionResult is left untouched.
            permissionList.isEmpty() -> permissionResult.permissionGranted()
            else -> {
                // Stored before the request goes out, since onRequestPermissionsResult reports to
                // this field.
                permissionsAsk = permissionList
                this@WebViewAppBuilderActivity.permissionResult = permissionResult
                internalRequestPermission(permissionList)
            }
        }
    }

    /***
     * this method request permission
     */
    private fun internalRequestPermission(permissionAsk: Array<String>) {
        // Only permissions not yet granted go to the system; if all are granted the stored
        // callback is answered at once without any dialog.
        val permissionToRequest: MutableList<String> = mutableListOf()
        for (i in permissionAsk) {
            if (!isPermissionGranted(this@WebViewAppBuilderActivity, i)) {
                permissionToRequest.add(i)
            }
        }
        if (permissionToRequest.isEmpty()) {
            permissionResult?.permissionGranted()
        } else {
            requestPermissions(
                permissionToRequest.toTypedArray(),
                KEY_PERMISSION
            )
        }
    }

    /***
     * this method check permission
     */
    fun isPermissionGranted(context: Context?, permission: String): Boolean {
        // A null context counts as not granted; below Android M permissions are granted at
        // install, so true is returned.
        if (context == null) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        } else
            true
    }


    /***
     * this method open camera get photo and return image as Uri
     * which we use to pass web view object
     */
    fun selectFromCameraPic() {

        // Once granted, a new jpg file is created and stored before the camera starts, and its
        // FileProvider Uri is the capture target. Either denial answers the page with an empty
        // array and clears the callback.
        askCompactPermissions(
            permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            permissionResult = object : PermissionResult {
                override fun permissionGranted() {

                    val imageFile =
                        this@WebViewAppBuilderActivity.createImageMediaFile("jpg")
                    capturedImageFile = imageFile
                    val fileProviderUri =
                        this@WebViewAppBuilderActivity.getFileProviderUri(imageFile)

                    takePicture.launch(fileProviderUri)


                }

                override fun permissionDenied() {
                    super.permissionDenied()

                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null

                }

                override fun permissionForeverDenied() {
                    super.permissionForeverDenied()

                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }

            }
        )
    }

    /***
     * this method open gallery get file/video/ gif and return Uri
     */
    fun selectFromStorage(acceptableFile: String, selectMultipleFiles: Boolean? = false) {

        // The storage pair is dropped from Android Q on, so the grant callback there runs at once;
        // the picker choice is left to SelectFromStoragePermissionResult.
        askCompactPermissions(
            permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ),
            permissionResult = SelectFromStoragePermissionResult(selectMultipleFiles, acceptableFile, this)
        )


    }

    /**
     * Answers the page with a single Uri for the file; when no Uri can be made the callback gets
     * no answer. The callback is not cleared here.
     */
    private fun handleMediaIntentResultData(pickedFile: File) {

        // Uri from file
        val fileUri: Uri? = provideUriFromFile(pickedFile)

        fileUri?.let {
            mFilePathCallback?.onReceiveValue((fileUri.run {
                listOf(this).toTypedArray()
            }))
        }

    }

    /***
     * this method open video recorder get video file and return path as Uri
     */
    fun selectFromCameraVideo() {

        // If createVideoMediaFile returns null the grant handler returns early, leaving the page
        // callback unanswered; otherwise the file is stored before takeVideo starts so its size
        // can be checked later.
        askCompactPermissions(
            permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
            ),
            permissionResult = object : PermissionResult {
                override fun permissionGranted() {

                    val capturedFile =
                        this@WebViewAppBuilderActivity.createVideoMediaFile("mp4")
                            ?: return
                    capturedMediaFile = capturedFile
                    val fileProviderUri =
                        this@WebViewAppBuilderActivity.getFileProviderUri(capturedFile)

                    takeVideo.launch(fileProviderUri)

                }

                override fun permissionDenied() {
                    super.permissionDenied()

                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null

                }

                override fun permissionForeverDenied() {
                    super.permissionForeverDenied()

                    mFilePathCallback?.onReceiveValue(emptyArray())
                    mFilePathCallback = null
                }

            }
        )
    }

    @SuppressLint("InlinedApi")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked. On grant, every resource of the web request held in
        // pendingPermissionRequest is granted, whichever KEY_PERMISSION request produced this
        // result.
        if (requestCode == KEY_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            try {
                // The grant runs on the UI thread and passes back the same resources the page
                // asked for.
                runOnUiThread {
                    pendingPermissionRequest?.grant(pendingPermissionRequest?.resources)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        // The asking caller gets its answer: the file chooser goes on, or the page hears no.
        if (requestCode == KEY_PERMISSION && grantResults.isNotEmpty()) {
            // This method only calls permissionGranted or permissionDenied; one denied entry in
            // the batch sends the denial.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) permissionResult?.permissionGranted()
            else permissionResult?.permissionDenied()
        }
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            val isPermissionGranted = grantResults.getOrNull(0)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Inner so it can reach the activity's WebViews, container, loader and shared callbacks; each
     * popup gets its own instance, so popups can open further popups through the same path.
     */
    inner class CustomChromeClient : WebChromeClient() {


        /**
         * Builds a popup WebView, adds it full-size to containerView and hands it to the engine
         * through the WebViewTransport in resultMsg. onCreateWindow runs on the UI thread, so
         * runOnUiThread runs the block before true is returned, telling the engine that a window
         * is supplied.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            runOnUiThread {
                // The popup is built on the activity stored in onCreate, so its dropdowns and
                // dialogs have a window to attach to.
                multiTabPopUp = WebView(contextPop)
                val webSettings = multiTabPopUp?.settings
                webSettings?.javaScriptEnabled = true
                webSettings?.setSupportMultipleWindows(true)
                // The help, personal-info, terms and subscription pages and the vendor prefix
                // return false so the popup loads them itself; any other URL closes the popup view
                // and loads in the parent instead.
                multiTabPopUp?.setWebViewClient(object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String
                    ): Boolean {
                        var mutableUrl = url

                        Log.e("robin", "inner shouldOverrideUrlLoading() > child $url")

                        if (mutableUrl.contains("studio.example/utility/ai-both-generator/?comingFrom=app&text=") && !mutableUrl.contains("deviceFrom=")) {
                            mutableUrl = "$mutableUrl&deviceFrom=android"
                        }

                        Log.e(
                            "robin",
                            " inner shouldOverrideUrlLoading() > parent $mutableUrl"
                        )
                        if (mutableUrl.contains("authorize?identity_provider=Facebook")) {
                            view.settings.userAgentString = desktopUserAgent
                        }
                        if (mutableUrl.contains("https://support.example/kb/submit-ticket") ||
                            mutableUrl.contains("https://auth.example/personal-info") ||
                            mutableUrl.contains("terms-of-use") ||
                            mutableUrl.contains("https://auth.example/privacy/subscriptions")
                        ) {

                            return false
                        } else if (mutableUrl.startsWith("https://www.vendor.example/")) {
                            return false
                        } else {

                            // The popup view is taken out and the container hidden before the
                            // parent loads, so the parent is visible again.
                            loader?.visibility = View.GONE
                            containerView?.removeView(view)
                            containerView?.visibility = View.GONE

                            // Open the original URL in the parent WebView.
                            webView.loadUrl(mutableUrl)
                            if (mutableUrl.startsWith("https://auth.example/update-email")) {
                                isDelayedReloadStopped = true
                                loader?.visibility = View.GONE
                            }
                            // Unlike the parent's block, this one fires for three login prefixes
                            // and loads appCreatorUrl, kept rather than cleared, or else the fixed
                            // user app page, not the callback URL.
                            if (mutableUrl.startsWith("https://sso.example/googlelogin?code=") || mutableUrl.startsWith(
                                    "https://auth.example/googlelogin?code="
                                ) || mutableUrl.startsWith(
                                    "https://auth.example/facebooklogin"
                                )
                            ) {

                                Log.e(
                                    "robin",
                                    "inner shouldOverrideUrlLoading() > child https://auth.example/googlelogin?code"
                                )
                                val mHandler = Handler()
                                mHandler.postDelayed({
                                    try {
                                        if (!isDelayedReloadStopped) {

                                            loader?.visibility = View.VISIBLE

                                            containerView?.removeView(view)
                                            containerView?.visibility = View.GONE
                                            // From here on, new-window requests in the parent load
                                            // in place rather than reaching onCreateWindow.
                                            webView.settings.setSupportMultipleWindows(false)

                                            if (appCreatorUrl.isNotEmpty()) {
                                                Log.e(
                                                    "robin",
                                                    "inner shouldOverrideUrlLoading() > child appCreatorUrl"
                                                )
                                                webView.loadUrl(appCreatorUrl)
                                            } else {

                                                Log.e(
                                                    "robin",
                                                    "inner shouldOverrideUrlLoading() > child http://studio.example/user/app/"
                                                )
                                                webView.loadUrl("http://studio.example/user/app/")
                                            }
                                            webView.bringToFront()

                                            loader?.visibility = View.GONE
                                            webView.settings.userAgentString = mobileUserAgent
                                            // Drops the field's reference to the popup once the
                                            // parent has taken over.
                                            multiTabPopUp = null
                                        }


                                    } catch (e: Exception) {
                                    }
                                }, 9000)
                                return true
                            }
                            return true
                        }

                    }
                })

                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager
                    .getInstance()
                    .setAcceptThirdPartyCookies(multiTabPopUp, true)
                CookieManager
                    .getInstance()
                    .setAcceptThirdPartyCookies(webView, true)

                // Stops before attaching anything if the popup has no settings.
                webSettings ?: return@runOnUiThread

                multiTabPopUp?.isVerticalScrollBarEnabled = false
                multiTabPopUp?.isHorizontalScrollBarEnabled = false
                webSettings.javaScriptEnabled = true

                webSettings.saveFormData = true
                webSettings.domStorageEnabled = true

                webSettings.setEnableSmoothTransition(true)
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                webSettings.userAgentString = mobileUserAgent
                multiTabPopUp?.webChromeClient = CustomChromeClient()
                multiTabPopUp?.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // The container is shown and the popup added before the transport is sent, so the
                // new window has a place on screen when the engine starts loading into it.
                containerView?.visibility = View.VISIBLE
                containerView?.addView(multiTabPopUp)

                val transport: WebView.WebViewTransport? =
                    resultMsg.obj as WebView.WebViewTransport
                transport?.webView = multiTabPopUp
                // Sending the message completes the handoff; without it the engine would get no
                // window for the request.
                resultMsg.sendToTarget()
                Log.e("robin onCreateWindow()", "new window created")
            }
            return true
        }

        /**
         * The request is stored first, then for each audio capture resource RECORD_AUDIO and
         * MODIFY_AUDIO_SETTINGS are asked for, with the answer passed to
         * OnPermissionRequestResult. A request with no audio resource is stored but gets no grant
         * or deny from this method.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            pendingPermissionRequest = request

            if (request != null) {
                val resources = request.resources
                if (resources != null) {
                    for (i in resources) {
                        if (i == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                            askCompactPermissions(// for audio recording
                                permissions = arrayOf(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                                ), permissionResult = OnPermissionRequestResult(
                                    this@WebViewAppBuilderActivity,
                                    request
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * Acts on whatever multiTabPopUp holds, not on the window argument; the view is destroyed
         * before it is removed, and the container is hidden afterward.
         */
        override fun onCloseWindow(window: WebView) {
            try {
                multiTabPopUp?.destroy()



                containerView?.removeView(multiTabPopUp)
                containerView?.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("Webview Destroy Error: ", e.stackTrace.toString())
            }
        }


        /**
         * this method is executing when we are calling file choosing operation in web view webLink
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {

            // in params we have acceptable file type and file number accepting or not
            var acceptableFile = "all"

            // Storage access is settled first; from Android Q on the list empties, so the grant
            // handler runs at once. The page callback is stored only inside that handler, and true
            // is returned in every case so the engine waits for an answer.
            this@WebViewAppBuilderActivity.askCompactPermissions(
                permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                ),
                permissionResult = object : PermissionResult {
                    override fun permissionGranted() {
                        mFilePathCallback = filePathCallback

                        fileChooserParams?.acceptTypes?.forEach {
                            if (it.contains("jpg") || it.contains("jpeg") || it.contains("image")) {
                                acceptableFile = "Image"
                            }
                            if (it.contains("mp4") || it.contains("video")) {
                                acceptableFile = "Video"
                            }
                        }

                        if (acceptableFile.equals("Image", true)) {

                            val optionsArray = arrayOf<CharSequence>(
                                "Camera",
                                "Documents",
                            )
                            val builder = AlertDialog.Builder(this@WebViewAppBuilderActivity)
                            builder.setTitle("Image chooser")
                            // Dismissing the dialog without a choice answers the page with null so
                            // its chooser closes.
                            builder.setOnCancelListener {
                                try {
                                    mFilePathCallback?.onReceiveValue(null)
                                } catch (e: Exception) {
                                }
                            }
                            // Item 0 opens the camera; any other item opens the picker, asking for
                            // several files only when the page's mode is MODE_OPEN_MULTIPLE.
                            builder.setItems(optionsArray) { dialogInterface, i ->
                                if (i == 0) {
                                    selectFromCameraPic()
                                } else {
                                    selectFromStorage(
                                        acceptableFile = "Image",
                                        selectMultipleFiles = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                                    )
                                }
                            }
                            builder.show()
                        } else if (acceptableFile.equals("Video", true)) {

                            val optionsArray = arrayOf<CharSequence>(
                                "Camera",
                                "Gallery",
                            )
                            val builder = AlertDialog.Builder(this@WebViewAppBuilderActivity)
                            builder.setTitle("Video chooser")
                            builder.setOnCancelListener {
                                try {
                                    mFilePathCallback?.onReceiveValue(null)
                                } catch (e: Exception) {
                                }
                            }
                            builder.setItems(optionsArray) { dialogInterface, i ->
                                if (i == 0) {
                                    selectFromCameraVideo()
                                } else {
                                    selectFromStorage(
                                        acceptableFile = acceptableFile,
                                        selectMultipleFiles = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                                    )
                                }
                            }
                            builder.show()
                        } else {
                            // Types that match neither image nor video go straight to the picker
                            // with the "all" filter.
                            selectFromStorage(
                                acceptableFile = acceptableFile,
                                selectMultipleFiles = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                            )
                        }

                    }

                }
            )

            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            return super.onJsAlert(
                view,
                url,
                message,
                result
            )
        }
    }


    /**
     * With no history left, every activity in the task is finished and exitProcess(0) ends the
     * whole process, not just this screen; super is not called, hence the suppression.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishAffinity()
            exitProcess(0)
        }
    }

    /**
     * Asks Google Play for a ReviewInfo asynchronously and, if that works, starts the review flow
     * on this activity; the completion is only logged, since the review API does not report
     * whether a review was left.
     */
    fun showRateDialog() {
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                Log.e(TAG, "showRateDialog: $reviewInfo")
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {

                    Log.e(TAG, "addOnCompleteListener: ")

                }
            } else {
                Log.e(TAG, "error: ")

            }
        }
    }

    /**
     * Returns at once when both permissions are granted; otherwise both branches send the same
     * request, so the rationale check does not change what happens.
     */
    private fun requestNotificationPermission() {

        if (ContextCompat.checkSelfPermission(
                this@WebViewAppBuilderActivity,
                ACCESS_NOTIFICATION_POLICY
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this@WebViewAppBuilderActivity,
                POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this@WebViewAppBuilderActivity,
                ACCESS_NOTIFICATION_POLICY
            ) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this@WebViewAppBuilderActivity,
                POST_NOTIFICATIONS
            )
        ) {
            ActivityCompat.requestPermissions(
                this@WebViewAppBuilderActivity,
                arrayOf(ACCESS_NOTIFICATION_POLICY, POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_CODE
            )
        } else {
            ActivityCompat.requestPermissions(
                this@WebViewAppBuilderActivity,
                arrayOf(ACCESS_NOTIFICATION_POLICY, POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_CODE
            )
        }
    }


}
