/*
 * Shows a read-only list of history entries in a RecyclerView, one row per HistoricModel. Each
 * bind copies four fields of the entry into the row's text views, and rows have no click handling.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.HistoricModel

class HistoricListAdapter(private val historicList: List<HistoricModel>) :
    RecyclerView.Adapter<HistoricListAdapter.ViewHolder>() {
    /**
     * Holds the four text views of one inflated history row, found once so that each bind only
     * sets their text.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textHistoricId: TextView = itemView.findViewById(R.id.textHistoricId)
        val textDate: TextView = itemView.findViewById(br.com.taxidigitaltdpt.R.id.textDate)
        val textStatus: TextView = itemView.findViewById(br.com.taxidigitaltdpt.R.id.textStatus)
        val textObservation: TextView =
            itemView.findViewById(R.id.textObservation)
    }

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(layout.context)
                .inflate(R.layout.fragment_historic_item, layout, false)
        )

    override fun getItemCount(): Int = historicList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The numeric cdCorridaAtividade is turned into its decimal text, while the other three
        // fields are shown as they are.
        holder.textHistoricId.text = historicList[position].cdCorridaAtividade.toString()
        holder.textDate.text = historicList[position].dtOperacao
        holder.textStatus.text = historicList[position].dsStatus
        holder.textObservation.text = historicList[position].dsObs
    }
}
