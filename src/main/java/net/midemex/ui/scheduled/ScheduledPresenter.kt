/*
 * Fetches the logged-in user's scheduled rides and fills the activity's recycler view with them.
 * getScheduledRides must be called first, because it stores the activity that getRides and
 * clickRide use for app state, views and navigation. A loading state is shown, then a request is
 * built from login and config data and enqueued through Retrofit. The callbacks end in either a
 * no-data state or a bound list. Tapping a row opens ride details for a result, which
 * ScheduledActivity handles.
 */
package net.midemex.ui.scheduled

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_recycleview.*

import net.midemex.MvpApp
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.LoginModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class ScheduledPresenter<V: ScheduledMvpView> constructor(dataManager: DataManager) : BasePresenter<V>(dataManager),
    ScheduledMvpPresenter<V> {

    /**
     * Rebuilt on every successful, non-empty response.
     */
    lateinit var listAdapter: RidesListAdapter

    /**
     * Replaced by the caller's activity on each getScheduledRides call.
     */
    private var mActivity: Activity = ScheduledActivity()

    override fun getScheduledRides(activity: Activity) {
        mActivity = activity

        // The loading state is posted to the UI thread, and the request is built and enqueued from
        // the background block.
        doAsync {
            uiThread { Utils.loading(mActivity) }
            getRides()
        }
    }

    internal fun getRides() {
        val dataManager : DataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService

        val dataLogin: LoginModel = dataManager.getDataLoginModel()

        // Mixes values from the login data, fixed origin and branch values, and the app code from
        // the config service.
        val map = mapOf("cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to "133",
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil)

        val soap = GenericModel().listaCorridaAgendada(map)

        RetrofitGenerator
            .baseInterfaceApi
            .requestWS(soap)
            .enqueue(object: Callback<GenericResponseEnvelope>{
                override fun onFailure(
                    call: Call<GenericResponseEnvelope>?,
                    t: Throwable?
                ) {
                    // A network failure ends in the no-data state instead of a list.
                    Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                    Utils.noData(mActivity)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    // Retrofit returns a null body for unsuccessful responses, which leads to the
                    // null check below.
                    val res = response!!.body()

                    res?.let {
                        val list = res.body.scheduledRidesResponse.scheduledRidesResult

                        // let is inline, so this return leaves onResponse itself and skips the
                        // null check at the end.
                        if(list.size == 0) {
                            Utils.noData(mActivity)
                            return
                        }

                        // Only the row-click handler does anything; the other two callbacks are
                        // empty.
                        listAdapter = RidesListAdapter(
                            list,
                            mActivity,
                            RidesType.SCHEDULED,
                            { ride: RidesModel -> clickRide(ride) },
                            {}, {})

                        mActivity.list_recyclerview.layoutManager =
                            LinearLayoutManager(mActivity)
                        mActivity.list_recyclerview.adapter = listAdapter
                        Utils.loaded(mActivity)
                    }
                    // Covers the null-body case, since the let block above runs only when a body
                    // exists.
                    if(res==null)
                        Utils.noData(mActivity)
                }

            })
    }

    /**
     * The ride is passed as JSON under "ride", with rating turned off for scheduled rides.
     */
    internal fun clickRide(ride: RidesModel) {
        val myIntent = Intent(mActivity, RideDetailsActivity::class.java)
        myIntent.putExtra("ride", Gson().toJson(ride))
        myIntent.putExtra("canRating", false)
        mActivity.startActivityForResult(myIntent, Constants.REQUEST_SCHEDULED_CODE)
    }
}
