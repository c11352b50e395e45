/*
 * Loads a network contact's details from the web service and writes them into the contact screen's
 * views. On a background thread, getNetworkInfo builds a request map from the stored login, the
 * app config and the chosen id, wraps it through GenericModel and enqueues it with Retrofit. The
 * callback fills the name, address, city, phone, email and site text views. It also makes the
 * email and site views clickable; both launch through open, which turns a missing handler app into
 * a toast.
 */
package net.midemex.ui.networkContact

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.NetworkDetails
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetworkContactPresenter<V : NetworkContactMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), NetworkContactMvpPresenter<V> {

    override fun getNetworkInfo(cdPessoa: Int, mActivity: Activity) {
        // doAsync runs this block off the main thread. enqueue returns at once, so the block ends
        // before the reply arrives, and the reply is handled in the callback.
        doAsync {
            val dataManager = (mActivity.application as MvpApp).dataManager
            val configService = (mActivity.application as MvpApp).configService
            val dataLogin = dataManager.getDataLoginModel()

            // cdPessoaFilial carries the id chosen in the activity, while the other keys describe
            // the logged-in user and this app; cdTipoOrigem is fixed.
            val genericRequestMap = mapOf("cdPessoaUsuario" to dataLogin.id,
                    "cdPessoaCliente" to dataLogin.pessoaCliente,
                    "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                    "cdTipoOrigem" to 6,
                    "cdFilial" to configService.cdFilial,
                    "cdApp" to configService.cdApp,
                    "cdPessoaFilial" to cdPessoa)

            val genericRequest = GenericModel().getDetEmpresaTaxi(genericRequestMap)

            val infoRequest = RetrofitGenerator.getBaseInterfaceApi().requestWS(genericRequest)

            infoRequest.enqueue(object : Callback<GenericResponseEnvelope> {
                // A failed call is only logged, and the views keep whatever the layout gave them.
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("ERROR", t!!.stackTrace.contentDeepToString())
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                    // Retrofit leaves the body null for an unsuccessful status, so such a reply
                    // changes nothing on screen.
                    val envelope = response!!.body()
                    if (envelope != null) {
                        val networkDetails: NetworkDetails = envelope.body.listRCDetailsResponse.listRCDetailsResult

                        mActivity.findViewById<TextView>(R.id.textName).text = networkDetails.dsNomeFantasia
                        mActivity.findViewById<TextView>(R.id.textAddress).text = networkDetails.dsEndereco
                        // City and postal code share one line: for example, "Springfield" and
                        // "12345" give "Springfield, 12345".
                        mActivity.findViewById<TextView>(R.id.textCidade).text = networkDetails.dsCidade + ", " + networkDetails.nrCep
                        // Without a first phone number, the phone view keeps its layout text. With
                        // one, it shows the phone label, then ": ", then the number.
                        if (networkDetails.dsTel1 != null)
                            mActivity.findViewById<TextView>(R.id.textPhone).text = mActivity.resources.getString(R.string.phone) + ": " + networkDetails.dsTel1
                        mActivity.findViewById<TextView>(R.id.textEmail).text = networkDetails.dsEmail
                        mActivity.findViewById<TextView>(R.id.textWeb).text = networkDetails.dsSite

                        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; with
                        // none installed, the user is told so.
                        mActivity.findViewById<TextView>(R.id.textEmail).setOnClickListener(View.OnClickListener {
                            open(mActivity, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + networkDetails.dsEmail)))
                        })

                        mActivity.findViewById<TextView>(R.id.textWeb).setOnClickListener(View.OnClickListener {
                            // Without a site there is nothing to open; one given without a scheme
                            // ("www.x.example") is opened as http; one that no installed app opens
                            // ("ftp://...") is told so.
                            val site: String? = networkDetails.dsSite
                            // isNullOrBlank lets the compiler treat site as non-null on the next
                            // line, where contains and the string template use it.
                            if (!site.isNullOrBlank())
                                open(mActivity, Intent(Intent.ACTION_VIEW, Uri.parse(if (site.contains("://")) site else "http://$site")))
                        })
                    }
                }
            })
        }
    }

    // Starts the app that handles the intent, or tells the user that none is installed.
    private fun open(mActivity: Activity, intent: Intent) {
        // Only ActivityNotFoundException is caught here; any other failure to start propagates to
        // the click handler.
        try {
            mActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mActivity, R.string.error_no_app, Toast.LENGTH_SHORT).show()
        }
    }
}
