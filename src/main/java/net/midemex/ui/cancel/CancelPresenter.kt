/*
 * Loads cancellation reasons from a web service into the cancel screen's list and then sends the
 * chosen reason to cancel the ride. getCancelOptions stores the activity, shows a loading state on
 * the UI thread and calls getOptions. The Retrofit callback in getOptions fills myList and the
 * ListView adapter in the same order. cancelRide later reads myList at the row position the
 * activity recorded and posts a status-change request. On a status other than "0" it sets the
 * activity result and finishes the activity. mActivity and myList are the state these steps share,
 * so getCancelOptions must run before cancelRide.
 */
package net.midemex.ui.cancel

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import br.com.taxidigitaltdpt.R

import kotlin.collections.contentDeepToString

import net.midemex.MvpApp
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CancelOptionsModel
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancelPresenter<V : CancelMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), CancelMvpPresenter<V> {

    /**
     * Replaced by the real screen in getCancelOptions. getOptions and cancelRide both read the
     * application or resources from it, so they depend on that call having run first.
     */
    var mActivity: Activity = CancelActivity()

    /**
     * Reason models, in the same order as their labels in the ListView. The list stays empty until
     * the options request succeeds.
     */
    private var myList: List<CancelOptionsModel> = ArrayList()

    override fun getCancelOptions(activity: Activity) {
        mActivity = activity
        // The loading indicator is shown on the UI thread, and the request is built on the
        // background thread. enqueue is itself asynchronous.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }
            getOptions()
        }
    }


    fun getOptions() {

        val configService = (mActivity.application as MvpApp).configService

        // The same login data fills both this request map and the one in cancelRide.
        val dataLogin = dataManager.getDataLoginModel()

        val req = mapOf<String, Any>("cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPerfil" to dataLogin.perfil,
                "cdFilial" to "133",
                "cdApp" to configService.cdApp)



        // GenericModel turns the map into the web-service payload, which is sent with enqueue. On
        // Android, Retrofit delivers callbacks on the main thread, which is why onResponse can
        // update the ListView directly.
        GenericModel().getTipoCorridaCancelamento(req).let {
            RetrofitGenerator.getBaseInterfaceApi().requestWS(it).enqueue(object : Callback<GenericResponseEnvelope> {

                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                    Log.e("ERROR_CALL", t.message.toString())
                    // A network failure replaces the loading state with the no-data state, and
                    // myList keeps whatever it held before.
                    Utils.noData(mActivity)

                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                    val data = response!!.body()
                    // Retrofit returns a null body for non-success HTTP codes, and this case gets
                    // the same no-data state as a failure.
                    if (data != null) {
                        val result = data.body.cancelOptionsResponse.cancelOptionsResult


                        //Get the cancel options list
                        myList = result

                        val listViewItems = ArrayList<String>()


                        // Example: three reasons give indices 0..2 and three labels, so list row 1
                        // maps back to myList[1] in cancelRide. An empty result gives the range
                        // 0..-1, which is empty, so the list shows no rows.
                        for (i in 0..(myList.size - 1)) {
                            listViewItems.add(myList[i].dsTipoCorridaCancelamento)
                        }

                        val adapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, listViewItems)
                        mActivity.findViewById<ListView>(R.id.list_view).adapter = adapter
                        // The loaded state is set only after the adapter is attached, so the list
                        // is already filled when it appears.
                        Utils.loaded(mActivity)

                    } else {
                        Utils.noData(mActivity)
                    }

                }

            })
        }

    }

    private fun clickRide(ride: RidesModel) {
        mvpView!!.closeRunning("", ride.cdCorrida)
    }

    override fun cancelRide(activity: Activity, idRide: Int, selectedId: Int) {

        val progressDialog = ProgressDialog.progressDialog(activity)
        // myList is filled only in getOptions' callback, so the options request must have
        // succeeded and selectedId must be a valid index before this lookup runs. The lookup
        // happens before the dialog is shown.
        val item = myList[selectedId]
        progressDialog.show()

        val configService = (mActivity.application as MvpApp).configService
        val iniAddress = (mActivity.application as MvpApp).initAddressModel

        val dataLogin = dataManager.getDataLoginModel()

        // The motive is read from the caller's EditText when the request is sent, and an empty
        // field sends an empty string. Missing coordinates in the initial address are sent as 0.
        val textMotive = activity.findViewById<EditText>(net.midemex.R.id.textMotive)

        //grava os dados para enviar
        val req = mapOf<String, Any>("opt" to "cancela",
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "dsUsuario" to dataLogin.email,
                "cdCorrida" to idRide,
                "cdTipoOrigem" to "6",
                "nrLatitude" to (iniAddress.lat?.toDouble() ?: 0),
                "nrLongitude" to (iniAddress.lng?.toDouble() ?: 0),
                "dsMotivo" to textMotive.text.toString(),
                "cdTipoCorridaCancelamento" to item.cdTipoCorridaCancelamento,
                "cdFilial" to "133",
                "cdApp" to configService.cdApp)


        // Uses the same request API as the options call, with a different GenericModel builder.
        GenericModel().corridaTrocaStatus(req).let {
            RetrofitGenerator.getBaseInterfaceApi().requestWS(it).enqueue(object : Callback<GenericResponseEnvelope> {

                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("ERROR_CALL", t?.message.toString())
                    // On failure only the dialog closes and the screen stays open, so the user can
                    // try again.
                    progressDialog.hide()
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                    val data = response!!.body()
                    // The dialog is hidden before the body is checked, so it closes on every
                    // response. A null body otherwise does nothing.
                    progressDialog.hide()
                    if (data != null) {
                        val result = data.body.changeStatusResponse.changeStatusResult
                        // A status of "0" is treated as a rejection: the server's msg is shown and
                        // the screen stays open. Any other value counts as a successful cancel.
                        if (result.status == "0") {
                            Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, mActivity.resources.getString(net.midemex.R.string.ride_canceled), Toast.LENGTH_SHORT).show()

                            val intent = Intent()
                            intent.putExtra("updateMenu", true)
                            // Result code 35 with updateMenu=true tells the caller the cancel
                            // succeeded. This differs from the 13 used by closeRunning.
                            mActivity.setResult(Constants.RESULT_CANCEL_CODE, intent)
                            // Finishing delivers the result code and the updateMenu flag to the
                            // activity that started this screen, if it was started for a result.
                            mActivity.finish()
                        }

                    }

                }

            })
        }

    }

}
