/*
 * Shows the user's saved web-app entries in a list and lets the user add, edit, delete, open or
 * pin each one as a home-screen shortcut. When the view is created, the entry list is read as JSON
 * from preferences (seeded from a bundled asset on first run), parsed with Gson into model, and
 * copied into mainList, which the list adapter shares. Every change mutates mainList, assigns it
 * back into the model, saves the whole model as JSON under the same key, then refreshes the
 * adapter and the empty-state views. Row actions arrive through the MainListner callbacks.
 * Shortcuts get a generated one-letter bitmap icon and launch WebViewAppBuilderActivity with the
 * url and title as extras.
 */
package com.sylarel.webapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.fragment.app.Fragment

import com.sylarel.appmakernative.getReadFileFromAssets
import com.sylarel.appmakernative.isValidURL
import com.sylarel.appmakernative.makeToast
import com.sylarel.appmakernative.setLayoutManagerVertically
import com.sylarel.appmakernative.model.SylarelMakerModel
import com.sylarel.appmakernative.model.WebAppOptions
import com.sylarel.webapp.databinding.DialogEditAppBinding
import com.sylarel.webapp.databinding.FragmentMainBinding
import com.sylarel.webapp.db.PrefsHelper
import com.sylarel.webapp.listner.MainListner
import com.google.gson.Gson

class MainFragment : Fragment(), View.OnClickListener, MainListner {
    /**
     * Non-null only between onCreateView and onDestroyView, so the view is not held after it is
     * destroyed.
     */
    private var _binding: FragmentMainBinding? = null
    /**
     * Throws if read outside the view lifecycle, so the dialog and list callbacks must only run
     * while the view exists.
     */
    private val binding get() = _binding!!
    var TAG = MainFragment::class.java.name
    /**
     * The same list instance is handed to MainAdapter and assigned into model.body on every save,
     * so all three stay in step.
     */
    var mainList: ArrayList<WebAppOptions> = arrayListOf()
    lateinit var mainAdapter: MainAdapter
    var db: PrefsHelper? = null
    lateinit var gson: Gson
    /**
     * Raw JSON of the whole model as last loaded, kept under the preference key "data".
     */
    var data: String = ""
    lateinit var model: SylarelMakerModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading must finish before init, because init reads model to fill the list.
        initializeData()
    }

    /**
     * Wires clicks and the list, and must run after model is parsed.
     */
    private fun init() {
        binding.layoutCreateBottom.setOnClickListener(this)
        binding.btnCreateNew.setOnClickListener(this)
        setLayoutManagerVertically(activity?.applicationContext!!,binding.list)
        // This throws if the parsed model has no body or no webapp_options. The adapter shares
        // mainList, so later edits to the list show after a notify. The fragment can outlive its
        // view, so the list is refilled, not appended to.
        mainList.clear()
        mainList.addAll(model.body?.webapp_options!!)
        mainAdapter = MainAdapter(requireActivity(), mainList, this)
        binding.list.adapter = mainAdapter
        showListOrEmptyState()
    }

    /**
     * Toggles between the "not found" layout and the list container, and is called after every
     * change to mainList.
     */
    private fun showListOrEmptyState() {
        if (mainList.isEmpty()) {
            binding.layoutAppNotFound.visibility = View.VISIBLE
            binding.parent.visibility = View.GONE
        } else {
            binding.layoutAppNotFound.visibility = View.GONE
            binding.parent.visibility = View.VISIBLE
        }
    }

    private fun initializeData() {
        db = PrefsHelper(activity as Context)
        gson = Gson()
        // A non-empty stored value wins, so the asset is only read while nothing is saved yet.
        if (db?.getPref("data", "")!!.isNotEmpty()) {
            data = db?.getPref("data", "")!!
        } else {
            // First launch: seed the stored data from the bundled asset
            data =
                getReadFileFromAssets(activity?.applicationContext!!, "createapp.json")
            db?.savePref("data", data)
        }
        // Gson fills the model from whichever source was chosen, and later saves serialize this
        // same object back.
        model = gson.fromJson(data, SylarelMakerModel::class.java)
        Log.d(TAG, "initializeData: " + model.body?.webapp_options?.size + "    ")
        init()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_create_new, R.id.layout_create_bottom -> {
                // Empty url and title leave the fields blank, and position -1 tells createDialog
                // to append rather than replace.
                createDialog("", "", -1)
            }
        }

    }


    /**
     * Serves both adding (position -1) and editing (a valid index) and prefills the fields only
     * for non-empty values.
     */
    private fun createDialog(url: String, title: String, position: Int) {
        val dialog = Dialog(requireActivity(), R.style.WideDialog)
        val dialogBinding = DialogEditAppBinding.inflate(LayoutInflater.from(requireContext()))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogBinding.root)
        dialog.setCancelable(true)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (title.isNotEmpty()) {
            dialogBinding.edtAppName.setText(title)
        }
        if (url.isNotEmpty()) {
            dialogBinding.edtWebsiteUrl.setText(url)
        }


        dialogBinding.cross.setOnClickListener {
            dialog.dismiss()
        }
        dialogBinding.btnAdd.setOnClickListener {


            // The name is checked after trimming, so a name of only spaces is rejected; this also
            // keeps textAsBitmap from getting an empty title.
            if (dialogBinding.edtAppName.text.toString().trim().isEmpty()){
                makeToast(requireActivity(), "Please enter app name")
                return@setOnClickListener
            }
            // The url is checked untrimmed here and in isValidURL, but it is stored trimmed.
            if (dialogBinding.edtWebsiteUrl.text.toString().isEmpty()){
                makeToast(requireActivity(), "Please enter website url")
                return@setOnClickListener
            }

           if (!isValidURL(dialogBinding.edtWebsiteUrl.text.toString())){
               makeToast(requireActivity(), "Website url is not valid")
               return@setOnClickListener
           }

            // The dialog closes before the shortcut request, so the launcher's pin prompt is not
            // shown under it.
            dialog.dismiss()

            val modelWebAppOptions = WebAppOptions()
            // Every save, including an edit, gives the entry a fresh id from the current time.
            modelWebAppOptions.id = System.currentTimeMillis().toString()
            modelWebAppOptions.title = dialogBinding.edtAppName.text.toString().trim()
            modelWebAppOptions.website_url = dialogBinding.edtWebsiteUrl.text.toString().trim()
            // A shortcut is requested on edits as well as on new entries.
            createShortCut(
                dialogBinding.edtWebsiteUrl.text.toString().trim(), dialogBinding.edtAppName.text.toString().trim())

            if (position == -1) {
                mainList.add(modelWebAppOptions)
            } else {
                // Removing and then inserting at the same index replaces the entry in place; for
                // example, editing index 2 of five entries leaves five, with the new one at index
                // 2.
                mainList.removeAt(position)
                mainList.add(position, modelWebAppOptions)
            }

            // The whole model is saved, not just the changed entry, so a failed save loses nothing
            // but this change.
            model.body?.webapp_options = mainList
            db?.savePref("data", gson.toJson(model))
            mainAdapter.notifyDataSetChanged()
            showListOrEmptyState()
        }

        dialog.show()
    }

    /**
     * Only position reaches the bottom sheet, together with this fragment as its listener.
     */
    private fun showOptionList(url: String, title: String, view: TextView, position: Int) {
        val optionBottomSheet = OptionListDialog(this, position)
        optionBottomSheet.show(requireActivity().supportFragmentManager, optionBottomSheet.tag)
    }


    // Draws the first letter of the text in white on a blue square
    private fun textAsBitmap(text: String, textSize: Float, textColor: Int): Bitmap {
        // Fixed 60 by 60 pixel canvas, whatever textSize is passed.
        val background = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        val scale = resources.displayMetrics.density


        background.eraseColor(Color.parseColor("#3899ED"))

        // A mutable copy is drawn on, and the filled original is not returned.
        val result = background.copy(background.config, true)

        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        // The size scales with density, so at density 2 it is 44 px, which may be larger than the
        // bitmap.
        paint.textSize = (scale * 22).toInt().toFloat()
        val bounds = Rect()
        paint.getTextBounds(text.substring(0, 1), 0, 1, bounds)
        // The glyph is centred by its bounds; for example, a 30 by 32 px glyph gives x = 15 and
        // baseline y = (60 + 32) / 2 = 46.
        val x = (result.width - bounds.width()) / 2
        val y = (result.height + bounds.height()) / 2

        canvas.drawText(text.substring(0, 1), x.toFloat(), y.toFloat(), paint)

        return result
    }

    /**
     * Draws the whole text on a square side of max(text width, line height), filled with the same
     * background colour.
     */
    fun fullTextAsBitmap(text: String?, textSize: Float, textColor: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = textSize
        paint.color = textColor
        val baseline = -paint.ascent()
        // Width is truncated to whole pixels; measureText would fail on a null text before the
        // later !!.
        val width = (paint.measureText(text) + 0.0f).toInt()
        var height = (baseline + paint.descent() + .5f).toInt()
        // Wide text makes the square as tall as it is wide; for example, width 100 and height 40
        // give 100 by 100.
        if (width > height) {
            height = width
        }
        val image = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        image.eraseColor(Color.parseColor("#3899ED"))
        // Centred horizontally, but the y is the baseline from the top, so the text sits at the
        // top of a tall square.
        canvas.drawText(text!!, (height / 2 - width / 2).toFloat(), baseline, paint)
        return image
    }


    /**
     * Tries the variant with a result callback first; any exception falls back to pinning without
     * one.
     */
    fun createShortCut(url: String, title: String) {
        val icon = textAsBitmap(title, 90f, Color.BLACK)
        try {
            makeShortCut(title, url, icon)
        } catch (ex: Exception) {
            Log.d(TAG, "addShortcut: " + ex.message)
            makeShortCutCatch(title, url, icon)
        }
    }

    private fun makeShortCut(title: String, url: String, icon: Bitmap) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(requireContext())) {
            // The shortcut id is the current time in milliseconds, so each request pins a separate
            // shortcut even for the same entry.
            val pinShortcutInfo = ShortcutInfoCompat.Builder(requireContext(), System.currentTimeMillis().toString())
                .setIntent(
                    Intent(requireContext(), WebViewAppBuilderActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .setAction(Intent.ACTION_MAIN)
                )
                .setShortLabel(title).setIcon(
                    IconCompat.createWithBitmap(icon)
                )
                .setLongLabel(title).build()

            // The broadcast is limited to this package and carries the action ShortcutReceiver
            // listens for.
            val intent = Intent(ShortcutReceiver.kInstalledAction)
            intent.setPackage(requireActivity().packageName)
            // The launcher sends this intent after the user confirms the pin, which triggers the
            // success toast; request code 0 makes every request share one PendingIntent.
            val broadcast = PendingIntent.getBroadcast(
                requireContext(),
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
            // Returns at once; success is reported only through the broadcast, not here.
            ShortcutManagerCompat.requestPinShortcut(requireContext(), pinShortcutInfo, broadcast.intentSender)

        } else {
            makeToast(requireActivity(), "Launcher doesn't support short cut icon")
        }
    }


    // Fallback: pins the shortcut without a result callback
    private fun makeShortCutCatch(title: String, url: String, icon: Bitmap) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(requireContext())) {
            val pinShortcutInfo = ShortcutInfoCompat.Builder(requireContext(), System.currentTimeMillis().toString())
                .setIntent(
                    Intent(requireContext(), WebViewAppBuilderActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .setAction(Intent.ACTION_MAIN)
                )
                .setShortLabel(title).setIcon(
                    IconCompat.createWithBitmap(icon)
                )
                .setLongLabel(title).build()

            val intent = Intent(ShortcutReceiver.kInstalledAction)
            intent.setPackage(requireActivity().packageName)
            PendingIntent.getBroadcast(
                requireContext(),
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
            // With no callback, the toast is shown as soon as the request is made, before the user
            // confirms.
            ShortcutManagerCompat.requestPinShortcut(requireContext(), pinShortcutInfo,null)
            makeToast(requireActivity(), "App Icon Created")
        } else {
            makeToast(requireActivity(), "Launcher doesn't support short cut icon")
        }
    }

    /**
     * Nested, not inner, so it holds no fragment reference and can be created from just a Context.
     */
    class ShortcutReceiver : BroadcastReceiver() {
        companion object {
            const val kInstalledAction = "general.intent.action.SHORTCUT_ADDED"
        }

        /**
         * Ignores any other action and a null context.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }
            when (intent?.action) {
                kInstalledAction -> makeToast(context.applicationContext, "App Icon Created")
            }
        }
    }




    /**
     * Uses the framework ShortcutManager without a support check; any failure, such as a missing
     * service, is only logged.
     */
    fun createPlatformShortCut(url: String, title: String) {
        val icon = textAsBitmap(title, 90f, Color.BLACK)
        try {
            val shortcutManager: ShortcutManager =
                requireActivity().getSystemService(ShortcutManager::class.java)
            val pinShortcutInfo = ShortcutInfo.Builder(requireContext(), System.currentTimeMillis().toString())
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(
                    Intent(requireContext(), WebViewAppBuilderActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .setAction(Intent.ACTION_MAIN)
                ).build()

            val intent = Intent(ShortcutReceiver.kInstalledAction)
            intent.setPackage(requireActivity().packageName)
            val broadcast = PendingIntent.getBroadcast(requireContext(), 0, intent, PendingIntent.FLAG_MUTABLE)
            // As in makeShortCut, success is announced by ShortcutReceiver when the launcher fires
            // the broadcast.
            shortcutManager.requestPinShortcut(pinShortcutInfo, broadcast.intentSender)
        } catch (ex: Exception) {
            Log.d(TAG, "addShortcut: " + ex.message)
        }
    }


    override fun redirectPage(url: String, title: String, view: TextView, position: Int) {
        Log.d(TAG, "redirectPage: $url")
        showOptionList(url, title, view, position)
    }


    /**
     * Deletion happens only after the Yes button is confirmed, and the list, stored JSON and views
     * are updated in the same order as in createDialog.
     */
    override fun uninstall(position: Int) {
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setTitle("Alert")
            .setMessage("Do you want to delete this app?")
            .setNegativeButton("No", null)
            .setPositiveButton("Yes") { dialog, _ ->
                dialog?.dismiss()
                try {
                    // A stale or out-of-range position throws here, so nothing is saved and no
                    // toast is shown.
                    mainList.removeAt(position)
                    model.body?.webapp_options = mainList
                    db?.savePref("data", gson.toJson(model))
                    mainAdapter.notifyDataSetChanged()
                    showListOrEmptyState()
                    makeToast(requireActivity(), "App removed successfully")
                } catch (ex: Exception) {
                }
            }
            .create()
            .show()
    }


    /**
     * Opens the entry directly in the current task, unlike shortcuts, which clear their task.
     */
    override fun viewApp(position: Int) {
        val intent = Intent(requireActivity(), WebViewAppBuilderActivity::class.java)
        intent.putExtra("url", mainList[position].website_url).putExtra("title", mainList[position].title)
        startActivity(intent)
    }

    /**
     * Reopens the add/edit dialog prefilled, and !! throws if the stored entry has no url or
     * title.
     */
    override fun settings(position: Int) {
        val url = mainList[position].website_url!!
        val title = mainList[position].title!!
        createDialog(url, title, position)
    }

    /**
     * Pins a new shortcut for an existing entry without changing the stored list.
     */
    override fun addHomeScreen(position: Int) {
        val url = mainList[position].website_url!!
        val title = mainList[position].title!!
        createShortCut(url, title)
    }

}
