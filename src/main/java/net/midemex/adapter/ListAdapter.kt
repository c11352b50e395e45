/*
 * Lists AddressModel items through AddressItemViewHolder and reports row taps with the tapped view
 * and its position. updateData replaces the contents in place.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.midemex.model.AddressModel

class ListAdapter(
    private var list: MutableList<AddressModel>,
    private val onClickListener: (view: View, position: Int) -> (Unit)
) : RecyclerView.Adapter<AddressItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return AddressItemViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: AddressItemViewHolder, position: Int) {
        holder.bind(list[position])
        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time; updateData's notifyDataSetChanged rebinds
            // the rows, so the position follows the current contents.
            onClickListener.invoke(holder.itemView, position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Clears and refills the list passed to the constructor, so the caller's list changes too;
     * passing that same list would empty it before the copy.
     */
    fun updateData(newAddress: List<AddressModel>) {
        list.clear()
        list.addAll(newAddress)
        notifyDataSetChanged()
    }
}
