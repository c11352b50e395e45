package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AddressModel

/**
 * One row of ListAdapter: the place (or a favourite's nickname) over the full address.
 */
class AddressItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.address_item, parent, false)) {

    private val textTitle: TextView = itemView.findViewById(R.id.textAddressTitle)
    private val textDescription: TextView = itemView.findViewById(R.id.textAddressDescription)

    fun bind(address: AddressModel) {
        // A favourite is known by its nickname; the other rows by the place name, or by the full
        // address when the source gave no separate place.
        val title = if (address.addressType == AddressType.FAVORITE && !address.nickname.isNullOrEmpty())
            address.nickname
        else if (!address.place.isNullOrEmpty()) address.place
        else address.completeAddress
        textTitle.text = title
        textDescription.text = address.completeAddress
        // Nothing under the title when it already shows the whole address.
        textDescription.visibility =
            if (address.completeAddress.isEmpty() || address.completeAddress == title) View.GONE else View.VISIBLE
    }
}
