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

/**
 * Second tab of the shared schedules: rides other passengers of the same client scheduled, with
 * their free seats (RidesType.SHARE rows). A ride, or its passengers button, opens its details.
 */
class ShareOthersScheduleFragment() : Fragment() {

    lateinit var mActivity: Activity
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
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.activity_recycleview, container, false)
        recyclerView = mView.findViewById(R.id.list_recyclerview)
        // Raw pixels, as in the first tab.
        recyclerView.setPadding(16, 16, 16, 16)
        // Asked here rather than in onCreate so the answer always finds the list.
        Utils.loading(mView)
        getSharedRides()
        return mView
    }

    internal fun getSharedRides() {
        val configService = (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.getDataLoginModel()

        // dsOpt "O" asks for the other passengers' schedules of the client; "S" (first tab) the
        // passenger's own.
        val request = GenericModel().listaCorridaAgendada(
            mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdFilial" to "133",
                "cdApp" to configService.cdApp,
                "cdPerfil" to dataLogin.perfil,
                "dsOpt" to "O"
            )
        )

        RetrofitGenerator.getBaseInterfaceApi().requestWS(request).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("SHARE_OTHERS", t.toString())
                Utils.noData(mView)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val list = response.body()?.body?.scheduledRidesResponse?.scheduledRidesResult
                if (list == null || list.isEmpty()) {
                    Utils.noData(mView)
                    return
                }
                // No service call joins a shared ride, so an open seat offers nothing more than
                // the ride itself.
                recyclerView.layoutManager = LinearLayoutManager(mActivity)
                recyclerView.adapter = RidesListAdapter(list, mActivity, RidesType.SHARE, ::clickRide, ::clickRide, ::clickRide)
                Utils.loaded(mView)
            }
        })
    }

    // Opens the ride's details, which list its passenger.
    internal fun clickRide(ride: RidesModel) {
        val intent = Intent(mActivity, RideDetailsActivity::class.java)
        intent.putExtra("canRating", false)
        intent.putExtra("ride", Gson().toJson(ride))
        mActivity.startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handed on by ShareScheduleActivity; 15: the ride was cancelled in its details.
        if (resultCode == Constants.RESULT_SCHEDULED_CODE) {
            getSharedRides()
        }
    }
}
