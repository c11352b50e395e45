package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.net.URL
import java.net.URLEncoder

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.model.NearModel
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * "Locations" tab of the more-results screen: places around the address being chosen, from the
 * same venues search the new-address screen uses. With the mode "query" the search is narrowed
 * to the text typed on the address screen (extra searchText). Loaded the first time the tab is
 * shown (MoreResultsTabsAdapter.loadTab); a pick returns result 37 like the other tabs.
 */
class NearFragment() : Fragment() {

    private lateinit var selectedAddress: AddressModel
    private val mode: String get() = requireArguments().getString("mode")!!
    private lateinit var activity: Activity
    private val myList: MutableList<AddressModel> = ArrayList()
    private var loaded = false
    private var mView: View? = null

    fun isLoaded(): Boolean = loaded

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the
    // address and the mode also go in the arguments, and the activity is taken at each attach.
    constructor(selectedAddress: AddressModel, mode: String, activity: Activity) : this() {
        this.selectedAddress = selectedAddress
        arguments = Bundle().apply { putString("selectedAddress", selectedAddress.toJson()); putString("mode", mode) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::selectedAddress.isInitialized) selectedAddress = Gson().fromJson(requireArguments().getString("selectedAddress"), AddressModel::class.java)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // The search may have answered before the view existed.
        if (myList.isNotEmpty()) showList()
        return mView
    }

    fun getNearbyPlaces() {
        loaded = true
        mView?.let { Utils.loading(it) }

        // Around the address being chosen; before it has a position, around the pickup.
        val app = activity.application as MvpApp
        val around = if (selectedAddress.isSet && selectedAddress.lat != null) selectedAddress else app.initAddressModel
        val searchText = activity.intent.getStringExtra("searchText") ?: ""
        var url = (app.configService.getConfigWithName("url_locais_proximos") ?: "https://api.foursquare.com/v2/venues/search") +
                "?ll=${around.lat ?: 0.0},${around.lng ?: 0.0}" +
                "&oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN" +
                "&v=20160105&limit=20"
        if (mode == "query" && searchText != "") {
            url += "&query=" + URLEncoder.encode(searchText, "UTF-8")
        }

        doAsync {
            val places = ArrayList<AddressModel>()
            try {
                val near = Gson().fromJson(String(URL(url).readBytes()), NearModel.NearInfo::class.java)
                for (place in near.response.venues) {
                    val location = place.location.address
                    // Venues without a street address cannot be a pickup or destination.
                    if (location.isNullOrEmpty() || location == "null") continue
                    val address = AddressModel(selectedAddress.type)
                    // "Rua X, 123" gives the number "123".
                    address.number = if (location.contains(", ")) location.split(", ")[1] else ""
                    address.place = place.name
                    address.completeAddress = location
                    address.lat = place.location.lat.toDouble()
                    address.lng = place.location.lng.toDouble()
                    address.addressType = AddressType.NEAR
                    address.source = "P"
                    address.isSet = true
                    places.add(address)
                }
            } catch (exception: Exception) {
                Log.e("NEAR_FRAGMENT", exception.toString())
            }
            uiThread {
                myList.clear()
                myList.addAll(places)
                showList()
            }
        }
    }

    private fun showList() {
        val view = mView ?: return
        if (myList.isEmpty()) {
            Utils.noData(view)
            return
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_near)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = ListAdapter(myList) { _, position -> clickAddress(position) }
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        }
        Utils.loaded(view)
    }

    private fun clickAddress(position: Int) {
        val address = myList[position]

        val resultIntent = Intent()
        resultIntent.putExtra("completeAddress", address.completeAddress)
        resultIntent.putExtra("place", address.place)
        resultIntent.putExtra("latitude", address.lat)
        resultIntent.putExtra("longitude", address.lng)
        resultIntent.putExtra("type", selectedAddress.type)
        resultIntent.putExtra("addressNumber", address.number)
        resultIntent.putExtra("source", "P")

        // As in the other tabs, the search type decides which app-wide address is replaced.
        val type = activity.intent.getStringExtra("type")
        if (type == "init") {
            (activity.application as MvpApp).initAddressModel = address
        } else if (type == "destiny") {
            (activity.application as MvpApp).destinationAddressModel = address
        }

        // The address screen forwards result 37 to its caller.
        activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, resultIntent)
        activity.finish()
    }
}
