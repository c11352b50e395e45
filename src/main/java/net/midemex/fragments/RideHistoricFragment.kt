package net.midemex.fragments

import android.app.Activity
import android.content.Context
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
import net.midemex.adapter.HistoricListAdapter
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "Historic" tab of the ride details: what happened to the ride (each step with its date, status
 * and note), from the same ride-details request the first tab makes.
 */
class RideHistoricFragment() : Fragment() {

    private val ride: RidesModel by lazy { Gson().fromJson(requireArguments().getString("ride"), RidesModel::class.java) }
    private lateinit var activity: Activity
    private var mView: View? = null

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the ride
    // goes in the arguments (as JSON, like the activity's "ride" extra), and the activity is taken
    // at each attach.
    constructor(ride: RidesModel, activity: Activity) : this() {
        arguments = Bundle().apply { putString("ride", Gson().toJson(ride)) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_near, container, false)
        mView = view
        Utils.loading(view)
        getHistoric()
        return view
    }

    private fun getHistoric() {
        val app = activity.application as MvpApp
        val login = app.dataManager.getDataLoginModel()
        val linkPerfil = app.configService.getConfigWithName("link_perfil") ?: "https://service.example"
        val language = Utils.getCurrentLocale(activity.applicationContext).language
        // The same keys as the details tab, so both tabs describe the same ride.
        val request = GenericModel().getCorridaDetalhe(mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdPessoaAutorizado" to login.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to app.configService.cdFilial,
            "dsDNS" to linkPerfil.replace("http://", "").replace("https://", ""),
            "stSituacao" to ride.stSituacao,
            "cdPaisTraducao" to Utils.getCountryCode(language.toString())
        ))

        RetrofitGenerator.getBaseInterfaceApi().requestWS(request).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("RIDE_HISTORIC", t.toString())
                mView?.let { Utils.noData(it) }
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val view = mView ?: return
                val detail = response.body()?.body?.rideDetailsResponse?.rideDetailsResult
                val historic = detail?.historico ?: arrayListOf()
                if (historic.isEmpty()) {
                    Utils.noData(view)
                    return
                }
                val recyclerView = view.findViewById<RecyclerView>(R.id.list_near)
                recyclerView.layoutManager = LinearLayoutManager(activity)
                recyclerView.adapter = HistoricListAdapter(historic)
                recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
                Utils.loaded(view)
            }
        })
    }
}
