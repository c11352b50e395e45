/*
 * Fetches the logged-in user's rides in progress from a web service and binds them into the
 * calling activity's RecyclerView. getRunningRides stores the activity and posts the loading state
 * to the UI thread from a background block. It then calls getRides, which builds a request map
 * from login data and config, wraps it in an envelope and enqueues the call. The callback either
 * calls Utils.noData or installs a RidesListAdapter, whose click handler sends the ride id back
 * through the attached view.
 */
package net.midemex.ui.running

import android.app.Activity
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.taxidigitaltdpt.R
import net.midemex.MvpApp
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.collections.contentDeepToString

class RunningPresenter<V : RunningMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), RunningMvpPresenter<V> {

    lateinit var listAdapter: RidesListAdapter
    /**
     * This is replaced by the activity passed to getRunningRides, and getRides reads that
     * activity's application, so getRunningRides has to run first.
     */
    private var mActivity: Activity =  RunningActivity()

    override fun getRunningRides(activity: Activity) {
        mActivity = activity

        // Only request building runs in this block; enqueue delivers the response later on
        // Retrofit's callback thread.
        doAsync {

            uiThread {
                Utils.loading(mActivity)
            }

            getRides()
        }

    }


    internal fun getRides(){

        // Both objects come from the application cast to MvpApp, so the activity must belong to
        // that application class.
        val dataManager = (mActivity.application as MvpApp).getDataManager()
        val configService = (mActivity.application as MvpApp).getConfigService()

        val dataLogin = dataManager.getDataLoginModel()

        // Values come from the stored login model and the config service, except for the fixed
        // origin type and branch entries.
        val mapRides = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdFilial" to "133",
                "cdApp" to configService.cdApp,
                "cdPerfil" to dataLogin.perfil
        )

        val genericModel = GenericModel()
        val envelope = genericModel.listaCorridaEmAndamento(mapRides)

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(envelope)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        // Any transport failure is logged and ends in the no-data state.
                        Log.e("GET_FAVORITES", "${t!!.stackTrace.contentDeepToString()}")

                        Utils.noData(mActivity)
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        // Retrofit returns a null body for unsuccessful responses, so these
                        // responses get the same no-data state as an empty list.
                        if(response!!.body() != null){
                                val ridesResponse = response.body()?.body?.ridesResponse

                                // An empty result list shows the no-data state instead of an empty
                                // RecyclerView.
                                if(ridesResponse!!.ridesResult.size == 0){
                                    Utils.noData(mActivity)
                                } else {
                                    var recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                                    // clickRide is passed as a function reference, and the two
                                    // trailing lambdas do nothing.
                                    listAdapter = RidesListAdapter(ridesResponse!!.ridesResult as MutableList<RidesModel>, mActivity, RidesType.RUNNING, this@RunningPresenter::clickRide, {}, {})
                                    recyclerView.layoutManager = LinearLayoutManager(mActivity)
                                    recyclerView.adapter = listAdapter

                                    Utils.loaded(mActivity)

                                }
                        } else {
                            Utils.noData(mActivity)
                        }
                    }
                })
    }

    internal fun clickRide(ride: RidesModel){
        // This needs the view set by onAttach to still be attached; the message is always empty
        // and only the ride's cdCorrida is passed on.
        mvpView!!.closeRunning("", ride.cdCorrida)
    }


}
