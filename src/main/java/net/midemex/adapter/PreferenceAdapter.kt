/*
 * Shows preference rows, each a title beside a check box, and hands every toggle to the callback
 * given at construction. Binding reads the entry at the row's position. The adapter never writes
 * to the list or the models, so keeping isSelected in step with the box is left to the callback.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.PreferenceModel

class PreferenceAdapter(
    private val preferencesList: List<PreferenceModel>,
    private val onClickListener: (PreferenceModel, Boolean) -> Unit
) : RecyclerView.Adapter<PreferenceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(layout.context).inflate(R.layout.fragment_preference_item, layout, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = preferencesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titlePreference.text = preferencesList[position].dsAtendimentoPreferencia
        // Set on every bind because rows are recycled; without it a reused row would keep an
        // earlier entry's tick.
        holder.checkBox.isChecked = preferencesList[position].isSelected

        // A tap on the row or title clicks the box, so it is reported like the box's own click.
        holder.titlePreference.setOnClickListener {
            holder.checkBox.performClick()
        }

        holder.itemView.setOnClickListener {
            holder.checkBox.performClick()
        }

        holder.checkBox.setOnClickListener {
            // The box toggles before this listener runs, so isChecked is already the new state.
            onClickListener(preferencesList[position], holder.checkBox.isChecked)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titlePreference: TextView = itemView.findViewById(R.id.titlePreference)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    }

}
