/*
 * Binds each row to one authorization's client name and profile, and a tap passes that row's model
 * to onClickListener. Paging goes through addData, which appends to the shared list and tells
 * RecyclerView only about the new positions. The rows already shown are not bound again.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AutorizationsModel

/**
 * The authorizations (client and profile) the user may act under. The adapter keeps the caller's
 * list, so addData grows that list too.
 */
class AuthorizationListAdapter(
    private val list: MutableList<AutorizationsModel>,
    private val onClickListener: (AutorizationsModel) -> Unit
) : RecyclerView.Adapter<AuthorizationListAdapter.ViewHolder>() {

    class ViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val textClient: TextView = itemView.findViewById(R.id.textClientName)
        val textProfile: TextView = itemView.findViewById(R.id.textProfileName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.authorization_item, parent, false)
    )

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val authorization = list[position]
        holder.textClient.text = authorization.dsNomeCliente
        holder.textProfile.text = authorization.dsPerfil
        // The listener is set again on every bind because holders are recycled. A tap therefore
        // reports the model now at this position, not one bound earlier.
        holder.itemView.setOnClickListener { onClickListener(authorization) }
    }

    /**
     * Appends the next page.
     */
    fun addData(newData: MutableList<AutorizationsModel>) {
        // The size is read before addAll, so it is the first new position. With 10 rows and a page
        // of 5, positions 10 to 14 are inserted. An empty page inserts a range of 0 and changes
        // nothing.
        val start = list.size
        list.addAll(newData)
        notifyItemRangeInserted(start, newData.size)
    }
}
