/*
 * Shows a fixed list of saved favorites in a RecyclerView, one row per FavoritesModel, each with a
 * title, an address line and edit and remove buttons. Rows are inflated by onCreateViewHolder and
 * filled by onBindViewHolder, which passes the bound item to one of three caller-supplied
 * callbacks: a tap on the row, the edit button or the remove button.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.FavoritesModel

class FavoritesListAdapter(
    private val favoritesList: List<FavoritesModel>,
    private val activity: Activity,
    private val onClickListener: (fav: FavoritesModel) -> Unit,
    private val onClickListenerEdit: (fav: FavoritesModel) -> Unit,
    private val onClickListenerRemove: (fav: FavoritesModel) -> Unit
) : RecyclerView.Adapter<FavoritesListAdapter.ViewHolder>() {
    /**
     * Finds the row's views once per inflated row, so rebinding a recycled row only sets text and
     * listeners.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listTitle: TextView = itemView.findViewById(R.id.list_title)
        val listDescription: TextView = itemView.findViewById(R.id.list_description)
        val btnEditFav: ImageButton = itemView.findViewById(R.id.btnEditFav)
        val btnRemoveFav: Button = itemView.findViewById(R.id.btnRemoveFav)
    }

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(layout.context)
                .inflate(R.layout.fragment_favorite_item, layout, false)
        )
    }

    override fun getItemCount(): Int {
        return favoritesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val favoritesItem = favoritesList[position]
        holder.listTitle.text = favoritesItem.dsApelido
        // The address line is the street, with the number appended only when it is not empty:
        // street "Rua A" and number "15" give "Rua A, 15", while an empty number leaves just "Rua
        // A".
        var description: String = favoritesItem.dsLogradouroOrigem
        if (favoritesItem.dsNumeroOrigem != "")
            description += ", ${favoritesItem.dsNumeroOrigem}"
        holder.listDescription.text = description
        // Listeners are set again on every bind, so a recycled row reports the item it now shows
        // rather than the one it first held.
        holder.itemView.setOnClickListener {
            onClickListener.invoke(favoritesItem)
        }
        holder.btnEditFav.setOnClickListener {
            onClickListenerEdit.invoke(favoritesItem)
        }
        holder.btnRemoveFav.setOnClickListener {
            onClickListenerRemove.invoke(favoritesItem)
        }
    }
}
