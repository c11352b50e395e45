/*
 * Fetches the signed-in user's scheduled rides from the web service and shows them in a list;
 * tapping a ride opens its details for a result, and a result of Constants.RESULT_SCHEDULED_CODE
 * fetches the list again. onCreate marks the fragment retained and starts the request, and the
 * Retrofit callback either fills the RecyclerView through a new RidesListAdapter or shows the
 * no-data state. The callback writes into mView and recyclerView, which onCreateView sets up. The
 * views are rebuilt after each configuration change, while listAdapter lives on and hands its
 * rides to a fresh adapter.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareScheduleFragment() : Fragment() {

    lateinit var mActivity: Activity
    /**
     * Looked up again on every read, so it is usable only after onAttach has set mActivity.
     */
    private val dataManager: DataManager get() = (mActivity.application as MvpApp).dataManager

    // The FragmentManager re-creates a fragment with no arguments to its constructor: the
    // activity is taken at each attach, and the data manager is the application's.
    constructor(mActivity: Activity, dataManager: DataManager) : this()

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    private lateinit var mView: View
    lateinit var listAdapter: RidesListAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance across configuration changes, so onCreate and its fetch run once,
        // and listAdapter survives for onCreateView to reuse.
        retainInstance = true
        // Only the loading state is posted to the UI thread; getScheduledRides just enqueues the
        // call, which runs on its own.
        doAsync {
            uiThread { Utils.loading(mView) }
            getScheduledRides()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.activity_recycleview, container, false)
        recyclerView = mView.findViewById<RecyclerView>(br.com.taxidigitaltdpt.R.id.list_recyclerview)
        // These values are raw pixels, not density-scaled.
        recyclerView.setPadding(16, 16, 16, 16)
        // A retained instance keeps its list, and the view made after a configuration change
        // shows it again, through an adapter of the activity now attached.
        if (::listAdapter.isInitialized) {
            recyclerView.layoutManager = LinearLayoutManager(mActivity)
            listAdapter = RidesListAdapter(listAdapter.ridesList, mActivity, RidesType.SCHEDULED, ::clickRide, {}, {})
            recyclerView.adapter = listAdapter
        }

        return mView
    }

    internal fun getScheduledRides() {
        // Cria o objeto pra ser enviado na requisição
        val application = mActivity.application as MvpApp
        val configService = application.configService

        val dataLogin = this.dataManager.getDataLoginModel()

        // Login data and the configured app code are sent together with fixed values for the
        // remaining keys.
        val riderEnvelope = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to "133",
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "dsOpt" to "S"
        )

        val rideRequest = GenericModel().listaCorridaAgendada(riderEnvelope)

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // views directly.
        RetrofitGenerator.getBaseInterfaceApi().requestWS(rideRequest).enqueue(object :
            Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                // A failed call ends in the same no-data state as an empty list.
                Utils.noData(mView)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                // A missing body, such as on an error status, falls through to the elvis branch
                // and shows no data.
                response!!.body()?.let {
                    val list =
                        it.body.scheduledRidesResponse.scheduledRidesResult
                    if (list.size == 0) {
                        Utils.noData(mView)
                    } else {
                        // Each successful fetch, including a reload from onActivityResult,
                        // replaces the adapter and the list it holds.
                        listAdapter = RidesListAdapter(
                            list,
                            mActivity,
                            RidesType.SCHEDULED,
                            ::clickRide,
                            {},
                            {}
                        )
                        recyclerView.layoutManager = LinearLayoutManager(mActivity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(mView)
                    }
                } ?: Utils.noData(mView)
            }
        })
    }

    // Abre os detalhes da corrida
    internal fun clickRide(ride: RidesModel) {
        val sendIntent = Intent(mActivity, RideDetailsActivity::class.java)
        // The details screen receives the ride as JSON under "ride", with rating turned off.
        val rideJson: String = Gson().toJson(ride)

        sendIntent.putExtra("canRating", false)
        sendIntent.putExtra("ride", rideJson)
        // Started from the activity, so the request code tells the result apart from the
        // activity's other requests.
        mActivity.startActivityForResult(sendIntent, Constants.REQUEST_SCHEDULED_CODE)
    }

    fun closeRunning(msg: String, idRide: Int) {
        // The ride id travels as a string, so 42 is sent as "42".
        val result = Intent().apply { putExtra("idRide", idRide.toString()) }
        mActivity.setResult(Constants.RESULT_IN_PROGRESS_CODE, result)

        // Finishing the host activity delivers the in-progress result to whatever started it.
        mActivity.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG_SCHEDULE", "shareFrag onActivityResult $resultCode")
        // Any other result code leaves the current list as it is.
        if (resultCode == Constants.RESULT_SCHEDULED_CODE) {
            getScheduledRides()
        }
    }
}
