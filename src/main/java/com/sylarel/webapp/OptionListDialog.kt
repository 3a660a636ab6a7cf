package com.sylarel.webapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sylarel.webapp.listner.MainListner

/**
 * The options of one saved web app: open, edit, add to home screen, delete.
 */
class OptionListDialog(private val listener: MainListner, private val position: Int) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_option_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val options = mapOf<Int, (Int) -> Unit>(
            R.id.option_view to listener::viewApp,
            R.id.option_settings to listener::settings,
            R.id.option_home_screen to listener::addHomeScreen,
            R.id.option_uninstall to listener::uninstall
        )
        options.forEach { (id, action) ->
            view.findViewById<View>(id).setOnClickListener {
                dismiss()
                action(position)
            }
        }
    }
}
