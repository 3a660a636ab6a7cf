/*
 * Shows a list of WebAppOptions as rows with their titles, and sends each tap to the MainListner.
 * The listener gets the row's URL, title, title view and position. The holder keeps no binding of
 * its own, so each bind re-creates the binding from the row view.
 */
package com.sylarel.webapp

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sylarel.appmakernative.model.WebAppOptions
import com.sylarel.webapp.databinding.RowMainBinding
import com.sylarel.webapp.listner.MainListner
import java.util.ArrayList

class MainAdapter(
    var context: Activity,
    var list: ArrayList<WebAppOptions>,
    var listner: MainListner
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = RowMainBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RecyclerViewViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The binding is re-created from the reused view, because RecyclerViewViewHolder does not
        // keep the one made in onCreateViewHolder.
        val row = RowMainBinding.bind(holder.itemView)
        val item = list[position]
        row.title.text = item.title
        row.root.setOnClickListener {
            // orEmpty turns a null URL or title into "". The position is read at click time, so it
            // reflects later moves and is -1 (NO_POSITION) if the item has been removed.
            listner.redirectPage(item.website_url.orEmpty(), item.title.orEmpty(), row.title, holder.adapterPosition)
        }
    }

    override fun getItemCount() = list.size

    inner class RecyclerViewViewHolder(binding: RowMainBinding) : RecyclerView.ViewHolder(binding.root)
}
