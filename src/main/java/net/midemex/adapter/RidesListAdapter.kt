/*
 * Binds rides into RecyclerView rows whose layout and behaviour depend on the RidesType given at
 * construction. SHARE rows use the share-schedule layout and also get a passengers button and a
 * vacancy label that can accept the ride. Every other type uses the in-progress layout. RUNNING
 * rows show the ride id and open the ride from their button. COMPLETED, SHARE and SCHEDULED rows
 * show the date instead and open it from the whole row. Passenger, addresses and a coloured status
 * label are filled for every type.
 */
package net.midemex.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.RidesModel
import net.midemex.util.Utils

/**
 * Only SHARE binding calls the two nullable callbacks, and it calls them with !!. A SHARE adapter
 * therefore needs both set, while other types may pass null.
 */
class RidesListAdapter(
    val ridesList: List<RidesModel>,
    private val activity: Activity,
    private val type: RidesType,
    private val onClickListener: (RidesModel) -> Unit,
    private val onClickListenerButton: ((RidesModel) -> Unit)?,
    private val onClickListenerAccept: ((RidesModel) -> Unit)?
) : RecyclerView.Adapter<RidesListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        // The type is fixed for the adapter's lifetime, so viewType is ignored and every row uses
        // one layout.
        val view = when (type) {
            RidesType.SHARE -> LayoutInflater.from(layout.context).inflate(R.layout.fragment_share_schedule, layout, false)
            else -> LayoutInflater.from(layout.context).inflate(R.layout.fragment_in_progress_item, layout, false)
        }
        return ViewHolder(view)
    }

    override fun getItemCount() = ridesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = ridesList[position]
        // ATTEST, FINALIZATION and AUTHORIZATION reach the empty branch, which sets no id or date
        // text and no click listener.
        when (type) {
            RidesType.RUNNING -> {
                holder.textRideId.text = ride.cdCorrida.toString()
                holder.buttonSeeRide.setOnClickListener {
                    onClickListener(ride)
                }
            }
            RidesType.COMPLETED, RidesType.SHARE, RidesType.SCHEDULED -> {
                // A row is never rebound under another type because type is per adapter, so this
                // hide needs no matching VISIBLE in the RUNNING branch.
                holder.buttonSeeRide.visibility = View.GONE
                holder.textRideId.text = ride.dtCorrida
                holder.labelRideId.text = "${activity.resources.getString(R.string.date)}:"
                holder.itemView.setOnClickListener {
                    onClickListener(ride)
                }
            }
            else -> {
            }
        }

        holder.textPassenger.text = ride.dsNomePassageiro
        holder.textInit.text = ride.dsLogradouroOrigem
        // A null destination shows the not-informed text instead.
        holder.textDestination.text = ride.dsLogradouroDestino ?: activity.resources.getString(
            R.string.not_informed
        )

        // Codes 1 to 4 and 19 map to local strings, and 2 and 19 share the on-the-way text. Any
        // other code, such as 7, shows the model's own dsStatus text unchanged.
        val status = when (ride.cdStatus) {
            1 -> activity.resources.getString(R.string.waiting_taxi)
            2, 19 -> activity.resources.getString(
                R.string.taxi_on_the_way
            )
            3 -> activity.resources.getString(
                R.string.taxi_on_site
            )
            4 -> activity.resources.getString(
                R.string.passenger_took_ride
            )
            else -> ride.dsStatus
        }
        holder.textStatus.text = status
        // The result of getStatusColor is used as a colour resource id, which ContextCompat
        // resolves against the activity.
        holder.textStatus.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                Utils.getStatusColor(ride.dsStatusClasse)
            )
        )

        if (type == RidesType.SHARE) {
            holder.btnShowPassengers?.setOnClickListener {
                onClickListenerButton!!(ride)
            }

            // An nrVaga of -1 means not available and 0 means no vacancies. A positive count
            // becomes an offer, e.g. 3 passes "3" to join_job. A recycled row may hold an offer's
            // style and accept listener, so the other two take back the layout's grey box and the
            // row's plain text colour, and drop the listener.
            if (ride.nrVaga == -1 || ride.nrVaga == 0) {
                holder.textShareStatus?.setBackgroundColor(Color.parseColor("#EEEEEE"))
                holder.textShareStatus?.setTextColor(holder.textPassenger.textColors)
                holder.textShareStatus?.setOnClickListener(null)
            }
            if (ride.nrVaga == -1) {
                holder.textShareStatus?.text = activity.resources.getString(R.string.not_available)
            } else if(ride.nrVaga == 0) {
                holder.textShareStatus?.text = activity.resources.getString(R.string.no_vacancies)
            } else {
                holder.textShareStatus?.text = activity.resources.getString(R.string.join_job, ride.nrVaga.toString())
                holder.textShareStatus?.setBackgroundResource(android.R.color.transparent)
                holder.textShareStatus?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                holder.textShareStatus?.setOnClickListener {
                    onClickListenerAccept!!(ride)
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each holder looks its views up once at creation, so binding only sets text, colours and
         * listeners.
         */
        val textRideId: TextView = itemView.findViewById(R.id.textRideId)
        val labelRideId: TextView = itemView.findViewById(R.id.labelRideId)
        val textPassenger: TextView = itemView.findViewById(R.id.textPassenger)
        val textInit: TextView = itemView.findViewById(R.id.textInit)
        val textDestination: TextView = itemView.findViewById(R.id.textDestination)
        val textStatus: TextView = itemView.findViewById(br.com.taxidigitaltdpt.R.id.textStatus)
        val buttonSeeRide: TextView = itemView.findViewById(R.id.buttonSeeRide)
        /**
         * findViewById returns null when the inflated layout lacks the id. These two views are
         * typed nullable for that reason, and binding reaches them with safe calls.
         */
        val btnShowPassengers: TextView? = itemView.findViewById(R.id.btnShowPassengers)
        val textShareStatus: TextView? = itemView.findViewById(R.id.textShareStatus)
    }

}
