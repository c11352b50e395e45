/*
 * Shows the signed-in user's favourite addresses in a list and hands the tapped one back to the
 * host activity. onCreate restores the address being chosen, shows a loading state and calls
 * getFavorites, whose Retrofit callback turns each favourite into an AddressModel row in myList
 * and binds a ListAdapter over it. A tap calls clickAddress with the row position, which copies
 * the type of selectedAddress onto that row, stores it on MvpApp, sets the activity result and
 * finishes. myList, listAdapter and mView are shared by these steps, and the adapter exists only
 * after a non-empty response.
 */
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

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoritesFragment() : Fragment() {

    /**
     * Only its type is read later, in clickAddress, to label the chosen row and pick which
     * application field receives it.
     */
    private var selectedAddress: AddressModel? = null
    internal lateinit var activity: Activity
    /**
     * Rows are only appended, never cleared, and clickAddress indexes it by the adapter position.
     */
    internal val myList: MutableList<AddressModel> = ArrayList()
    lateinit var listAdapter: ListAdapter

    /**
     * Set in onCreateView; the loading, loaded and no-data states are all drawn on it.
     */
    private lateinit var mView: View

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the
    // address also goes in the arguments, and the activity is taken at each attach.
    constructor(selectedAddress: AddressModel?, activity: Activity) : this() {
        this.selectedAddress = selectedAddress
        arguments = Bundle().apply { putString("selectedAddress", selectedAddress?.toJson()) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the FragmentManager built the instance, the field is still null, so the address is
        // decoded from the JSON in the arguments; Gson returns null for a null string, leaving it
        // null.
        if (selectedAddress == null) selectedAddress = Gson().fromJson(arguments?.getString("selectedAddress"), AddressModel::class.java)
        // Keeps this instance, with its address and myList, across configuration changes.
        retainInstance = true
        // The loading state is posted to the UI thread, and the request is started from the
        // background thread.
        doAsync {
            uiThread {
                Utils.loading(mView)
            }
            getFavorites()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_near, container, false)
        mView = view
        // A retained instance keeps its list, and the view made after a configuration change
        // shows it again.
        if (::listAdapter.isInitialized) {
            view.findViewById<RecyclerView>(R.id.list_near).layoutManager = LinearLayoutManager(activity)
            view.findViewById<RecyclerView>(R.id.list_near).adapter = listAdapter
        }
        return mView
    }

    internal fun getFavorites() {
        val app = activity.application as MvpApp
        val dataLogin = app.dataManager.getDataLoginModel()
        // Request parameters come from the stored login data; the origin type is sent as a fixed
        // value.
        val mapProperties =
            mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6
            )

        val callApi = GenericModel().listaCorridaFavorito(mapProperties)
        val service = RetrofitGenerator.getBaseInterfaceApi().requestWS(callApi)
        service.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                // A response with no body is shown the same way as a failed call.
                if (response.body() != null) {
                    val favoritesResult =
                        response.body()!!.body.favoritesResponse.favoritesResult
                    // An empty result leaves listAdapter uninitialised, so a later onCreateView
                    // binds nothing.
                    if (favoritesResult.size == 0) {
                        Utils.noData(mView)
                        return
                    }
                    for (favorite in favoritesResult) {
                        // The street gets the number appended only when one is present, so "Rua A"
                        // with "10" gives "Rua A, 10", and a null or empty number leaves just "Rua
                        // A".
                        var fullAddress = favorite.dsLogradouroOrigem
                        if (favorite.dsNumeroOrigem != null && favorite.dsNumeroOrigem != "") {
                            fullAddress = fullAddress + ", " + favorite.dsNumeroOrigem
                        }
                        val model = AddressModel("")
                        model.number = favorite.dsNumeroOrigem
                        model.place = favorite.dsLogradouroOrigem
                        model.nickname = favorite.dsApelido
                        model.completeAddress = fullAddress
                        model.lat = favorite.nrLatitudeOrigem.toDouble()
                        model.lng = favorite.nrLongitudeOrigem.toDouble()
                        model.addressType = AddressType.FAVORITE

                        myList.add(model)
                    }
                    // The click lambda passes the row index, which must match myList order for
                    // clickAddress to pick the right entry.
                    listAdapter = ListAdapter(myList) { _, i -> clickAddress(i) }
                    // The user may have left the screen before the answer came.
                    if (view?.findViewById<View>(R.id.list_near) != null) {
                        val recyclerView = view!!.findViewById<View>(R.id.list_near) as RecyclerView
                        recyclerView.layoutManager = LinearLayoutManager(activity)
                        recyclerView.adapter = listAdapter
                        // A divider is added each time the list is bound here.
                        recyclerView.addItemDecoration(
                            DividerItemDecoration(
                                recyclerView.context,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                    }
                    Utils.loaded(mView)
                } else {
                    Utils.noData(mView)
                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // Failures are logged and shown as the no-data state; no retry is made.
                Log.e("GET_FAVORITES", t.stackTrace.contentDeepToString())
                Utils.noData(mView)
            }
        })
    }


    /**
     * The returned intent carries the chosen row's address, coordinates, street and number, plus
     * the type of the address being chosen and the source marker "F".
     */
    internal fun clickAddress(position: Int) {

        val selectedAddress = myList[position]

        var returnIntent = Intent()
        returnIntent.putExtra("completeAddress", selectedAddress.completeAddress)
        returnIntent.putExtra("latitude", selectedAddress.lat)
        returnIntent.putExtra("longitude", selectedAddress.lng)

        // With no address being chosen, the tap ends in an exception before any result is set or
        // anything is stored.
        if (this.selectedAddress != null) {
            returnIntent.putExtra("type",this.selectedAddress!!.type)
        } else {
            throw NullPointerException()
        }

        returnIntent.putExtra("source", "F")
        returnIntent.putExtra("place", selectedAddress.place)
        returnIntent.putExtra("addressNumber", selectedAddress.number)

        // The row takes the type of the address being chosen, so a row picked for "init" is stored
        // as the start address.
        selectedAddress.type = this.selectedAddress!!.type

        selectedAddress.isSet = true
        // Only the types "init" and "destiny" are kept on MvpApp; any other type reaches the
        // caller only through the intent.
        if (selectedAddress.type == "init") {
            val app = activity.application as MvpApp
            app.initAddressModel = selectedAddress
        } else if (selectedAddress.type == "destiny") {
            val app = activity.application as MvpApp
            app.destinationAddressModel = selectedAddress
        }
        // Finishing the activity delivers this result code and intent to whichever screen started
        // it.
        activity.setResult(Constants.RESULT_ADDRESS_CODE, returnIntent)
        activity.finish()
    }

    companion object {

        /**
         * Uses the two-argument constructor, so the address is also written to the arguments for
         * re-creation.
         */
        fun newInstance(selectedAddress: AddressModel?, activity: Activity): FavoritesFragment {
            return FavoritesFragment(selectedAddress, activity)
        }
    }

}
