package com.sylarel.webapp.apprating

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.sylarel.webapp.R
import com.sylarel.webapp.WebViewAppBuilderActivity
import com.sylarel.webapp.db.PrefsHelper

/**
 * The rating prompt: rate (the in-app review flow), later, or never.
 */
class ReviewDialogFragment : DialogFragment() {

    fun newInstance(): ReviewDialogFragment = ReviewDialogFragment()

    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val db = PrefsHelper(requireContext())
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.review_title)
            .setMessage(R.string.review_message)
            .setPositiveButton(R.string.review_rate) { _, _ ->
                db.savePref(PrefsHelper.APP_REVIEWED, "true")
                (activity as? WebViewAppBuilderActivity)?.showRateDialog()
            }
            .setNeutralButton(R.string.review_later, null)
            .setNegativeButton(R.string.review_never) { _, _ ->
                db.savePref(PrefsHelper.DECLINE_RATING_FOREVER, "true")
            }
            .create()
    }

    companion object {
        const val TAG = "ReviewDialogFragment"
    }
}
