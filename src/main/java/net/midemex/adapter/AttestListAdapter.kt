package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel

/**
 * Corporate ride lists: rides waiting for pre-authorization (AUTHORIZATION), for attest (ATTEST)
 * or not yet finalized (FINALIZATION). Each row also shows the client's classificator columns
 * (fields), named by dsTipoCampo. The two buttons serve the screens that decide on a ride: the
 * first approves (onClickApprove), the second refuses (onClickReprove); FINALIZATION only opens the
 * ride.
 */
class AttestListAdapter(
    list: List<AttestModel>,
    private val fields: ArrayList<FieldsClassificatorModel>,
    private val type: RidesType,
    private val onClickItem: (AttestModel) -> Unit,
    private val onClickApprove: (AttestModel) -> Unit,
    private val onClickReprove: (AttestModel) -> Unit
) : RecyclerView.Adapter<AttestListAdapter.ViewHolder>() {

    private val rides: MutableList<AttestModel> = ArrayList(list)

    /**
     * Set by an empty list: the screens pass ArrayList() before asking for the first page again,
     * and an empty last page adds nothing either. The rows shown are replaced when the next page
     * arrives, so a finished paging keeps its rows.
     */
    private var reload = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textRideId: TextView = itemView.findViewById(R.id.textRideId)
        val textDate: TextView = itemView.findViewById(R.id.textRideDate)
        val textPassenger: TextView = itemView.findViewById(R.id.textPassenger)
        val textInit: TextView = itemView.findViewById(R.id.textInit)
        val textDestination: TextView = itemView.findViewById(R.id.textDestination)
        val textValue: TextView = itemView.findViewById(R.id.textRideValue)
        val textRideStatus: TextView = itemView.findViewById(R.id.textRideStatus)
        val layoutFields: LinearLayout = itemView.findViewById(R.id.layoutFields)
        val layoutButtons: View = itemView.findViewById(R.id.layoutButtons)
        val btnApprove: Button = itemView.findViewById(R.id.btnApprove)
        val btnReprove: Button = itemView.findViewById(R.id.btnReprove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.attest_item, parent, false)
    )

    override fun getItemCount() = rides.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = rides[position]
        holder.textRideId.text = ride.cdCorrida.toString()
        holder.textDate.text = ride.dtCorrida
        holder.textPassenger.text = ride.dsNomePassageiro
        holder.textInit.text = ride.dsLogradouroOrigem
        holder.textDestination.text = ride.dsLogradouroDestino
        holder.textValue.text = ride.vlCorrida
        holder.textRideStatus.text = ride.dsStatus

        // One "caption: value" line per classificator column; rebuilt because rows are recycled.
        holder.layoutFields.removeAllViews()
        for (field in fields) {
            val value = fieldValue(ride, field.dsTipoCampo) ?: continue
            val line = TextView(holder.itemView.context)
            line.text = "${field.dsCampo}: $value"
            holder.layoutFields.addView(line)
        }

        holder.itemView.setOnClickListener { onClickItem(ride) }

        if (type == RidesType.FINALIZATION) {
            holder.layoutButtons.visibility = View.GONE
        } else {
            holder.layoutButtons.visibility = View.VISIBLE
            holder.btnApprove.text = if (type == RidesType.ATTEST) "Atestar" else "Aprovar"
            holder.btnApprove.setOnClickListener { onClickApprove(ride) }
            holder.btnReprove.setOnClickListener { onClickReprove(ride) }
        }
    }

    // The ride's value for a column; null for a column the list rows do not carry.
    private fun fieldValue(ride: AttestModel, name: String): String? = when (name) {
        "dsClassificador1" -> ride.dsClassificador1
        "dsClassificador2" -> ride.dsClassificador2
        "dsClassificador3" -> ride.dsClassificador3
        "dsClassificador4" -> ride.dsClassificador4
        "dsClassificador5" -> ride.dsClassificador5
        else -> null
    }

    /**
     * Appends a page, or after an empty list (see reload) starts the rows over with it.
     */
    fun addData(newData: List<AttestModel>) {
        if (newData.isEmpty()) {
            reload = true
            return
        }
        if (reload) {
            rides.clear()
            reload = false
        }
        rides.addAll(newData)
        notifyDataSetChanged()
    }
}
