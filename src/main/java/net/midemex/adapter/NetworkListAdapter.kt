/*
 * Shows a list of network entries as rows with name, coverage and contact text, and passes the
 * tapped entry to the caller's lambda. The adapter keeps the caller's mutable list, not a copy.
 * addData appends to that same list and reports only the new range, so rows already on screen are
 * not rebound.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.midemex.R
import net.midemex.model.NetworkModel

class NetworkListAdapter(private val networkList: MutableList<NetworkModel>, private val onClickListener: (NetworkModel) -> Unit) :
    RecyclerView.Adapter<NetworkListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textCompany: TextView = itemView.findViewById(R.id.textCompany)
        val textNetwork: TextView = itemView.findViewById(R.id.textNetwork)
        val textPhone: TextView = itemView.findViewById(br.com.taxidigitaltdpt.R.id.textPhone)
    }

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(layout.context).inflate(R.layout.fragment_network_item, layout, false))
    }

    override fun getItemCount(): Int {
        return networkList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val network = networkList[position]

        holder.textCompany.text = network.dsNome
        holder.textNetwork.text = network.dsCobertura
        holder.textPhone.text = network.dsContato
        // Each bind replaces the listener, so a recycled row reports the entry it now shows and
        // not the one it held before.
        holder.itemView.setOnClickListener {
            onClickListener(network)
        }
    }

    fun addData(listItems: ArrayList<NetworkModel>) {
        // The old size is where the new rows start: with 10 rows and 5 added, rows 10 to 14 are
        // reported inserted. An empty argument reports a range of zero.
        val size = networkList.size
        networkList.addAll(listItems)
        this.notifyItemRangeInserted(size, listItems.size)
    }
}
