/*
 * Shows authorized-search results as rows holding requester name, email and an optional
 * single-field value. A tapped row's model is passed to the callback. The adapter keeps the very
 * list it was given, and updateData replaces that list's contents in place before redrawing every
 * row.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.SearchAuthorizedModel

class SearchAuthorizedAdapter(
    private val list: ArrayList<SearchAuthorizedModel>,
    private val activity: Activity,
    private val onClickListener: (SearchAuthorizedModel) -> Unit
) : RecyclerView.Adapter<SearchAuthorizedAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(layout.context)
            .inflate(R.layout.search_authorized_item, layout, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position]
        holder.textEmail.text = model.dsEmail
        holder.textNomeSolicitante.text = model.dsNomeSolicitante
        if (model.dsValorCampoUnico != "") {
            // A recycled row may have hidden the field for an earlier empty value.
            holder.textCampoUnico.visibility = View.VISIBLE
            holder.textCampoUnico.text = model.dsValorCampoUnico
        } else {
            holder.textCampoUnico.visibility = View.GONE
        }
        // The listener captures the model bound here, so a tap reports whichever entry this row
        // last showed.
        holder.itemView.setOnClickListener {
            onClickListener(model)
        }
    }

    /**
     * This edits the list object passed at construction rather than replacing it, so any other
     * holder of that list sees the new items too.
     */
    fun updateData(items: ArrayList<SearchAuthorizedModel>) {
        list.clear()
        list.addAll(items)
        // No per-item change is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textNomeSolicitante: TextView = itemView.findViewById(R.id.textNomeSolicitante)
        val textEmail: TextView = itemView.findViewById(br.com.taxidigitaltdpt.R.id.textEmail)
        val textCampoUnico: TextView = itemView.findViewById(R.id.textCampoUnico)
    }
}
