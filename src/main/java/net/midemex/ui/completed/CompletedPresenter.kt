/*
 * Loads the signed-in user's completed rides for a date range from a web service and shows them in
 * a list. getCompletedRides stores the calling activity, shows a loading state and calls getRides.
 * getRides builds a request map from stored login data, app config, locale and this presenter's
 * status, date and paging fields, then enqueues it through Retrofit. The callback either reports
 * no data or fills the activity's RecyclerView, and tapping a row opens ride details through
 * clickRide. Every step reads views and the application from mActivity, so getCompletedRides has
 * to run first.
 */
package net.midemex.ui.completed

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.taxidigitaltdpt.R

import com.google.gson.Gson

import net.midemex.MvpApp
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompletedPresenter<V : CompletedMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), CompletedMvpPresenter<V> {

    lateinit var listAdapter: RidesListAdapter
    /**
     * getCompletedRides replaces this with the caller's activity; getRides and clickRide use
     * whichever activity is held here.
     */
    var mActivity: Activity = CompletedActivity()
    val TAG = "TAG_COMPLETED_PRESENTER"
    var status = ""
    /**
     * Both dates pass 0 as the first argument, but this pattern fixes the day field to the literal
     * 01 while finalDate uses dd.
     */
    var initialDate: String = Utils.getDates((0), "01/MM/yyyy")
    var finalDate: String = Utils.getDates((0), "dd/MM/yyyy")
    /**
     * Start of the paging window sent to the service; the request covers initial to initial + 100,
     * so 0 asks for 0 to 100.
     */
    var initial = 0

    override fun getCompletedRides(activity: Activity) {

        // Resetting here means each call requests the first window again, whatever was loaded
        // before.
        initial = 0
        mActivity = activity

        // The block runs on a background thread; only the loading call is posted to the main
        // thread, and getRides continues in the background until enqueue hands the request off.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }

            getRides()
        }
    }

    internal fun getRides() {

        val dataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService
        val user = dataManager.getDataLoginModel()
        val language = Utils.getCurrentLocale(mActivity.applicationContext).language

        val request = listOf("cdPessoaUsuario" to user.id,
                "cdPessoaCliente" to user.pessoaCliente,
                "cdPessoaAutorizado" to user.pessoaAutorizado,
                "cdPerfil" to user.perfil,
                "cdTipoOrigem" to 6,
                "cdFilial" to "133",
                "cdApp" to configService.cdApp,
                "cdStatus" to status,
                "dsColOrder" to "",
                "nrColOrder" to "",
                "dtInicial" to initialDate,
                "dtFinal" to finalDate,
                "nrInicial" to initial,
                "nrFinal" to (initial + 100),
                "cdPaisTraducao" to Utils.getCountryCode(language.toString())
        ).toMap()


        val envelope = GenericModel().listaCorridaConcluida(request)

        // enqueue returns at once. On Android, Retrofit delivers these callbacks on the main
        // thread by default, which lets onResponse touch views directly.
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(
                object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e(TAG, t!!.stackTrace.contentDeepToString())
                        Utils.noData(mActivity)
                    }

                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        val envelope = response!!.body()

                        // A null body ends in the same no-data state as an empty result list or a
                        // failed call.
                        if (envelope != null) {
                            val items = envelope.body.completedResponse.completedResult

                            if (items.size == 0)
                                Utils.noData(mActivity)
                            else {
                                val items_view = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                                // Only the first callback does anything. The two other lambdas
                                // passed to the adapter are empty.
                                listAdapter = RidesListAdapter(items, mActivity, RidesType.COMPLETED, {
                                    clickRide(it)
                                }, {}, {})
                                items_view.layoutManager = LinearLayoutManager(mActivity)
                                items_view.adapter = listAdapter

                                Utils.loaded(mActivity)
                            }
                        } else
                            Utils.noData(mActivity)
                    }
                }
        )
    }

    internal fun clickRide(ride: RidesModel) {
        val intent = Intent(mActivity, RideDetailsActivity::class.java)
        // The ride is passed as JSON under the key "ride". Request code 14 identifies the result
        // when it comes back to the activity.
        intent.putExtra("ride", Gson().toJson(ride))
        mActivity.startActivityForResult(intent, 14)
    }
}
