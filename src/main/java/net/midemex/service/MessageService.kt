/*
 * Fetches the logged-in user's message list from the web service and hands the result to a
 * callback. getMessages builds a parameter map from the stored login data and the configured
 * branch. GenericModel wraps the map in a request envelope, which is then enqueued on the Retrofit
 * interface. The outcome arrives later in one of the two callback methods, so getMessages returns
 * before any data exists.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.MessageModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class MessageService(private val dataManager: DataManager, private val configService: ConfigService) {
    private val TAG = "TAG_MESSAGE_SERVICE"

    fun getMessages(activity: Activity, callback: (ReturnModel) -> Unit) {

        val dataLogin = dataManager.getDataLoginModel()

        // Values are typed Any because the map mixes strings with the integer platform code.
        val params = mutableMapOf<String, Any>()

        params["cdFilial"] = configService.getCdFilial()
        params["uiAPP"] = "YOUR_APP_ID"
        params["cdPessoaAutorizado"] = dataLogin.pessoaAutorizado
        params["cdPessoaEstabelecimento"] = ""
        params["cdTipoOrigem"] = "6"
        params["cdTipoPlataforma"] = 2
        params["cdPessoaUsuario"] = dataLogin.id
        params["cdPessoaCliente"] = dataLogin.pessoaCliente
        params["dsUsuario"] = dataLogin.email

        val envelope = GenericModel().listaMensagem(params)

        val call = RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWsMensagem(envelope)

        // For each enqueued call, only one of onFailure or onResponse runs, and each of their
        // paths invokes the caller's callback.
        call.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("messages_get_messages", t.message.toString())
                return callback(ReturnModel(false,  "Failed to load messages"))
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                // Retrofit's body() is null for non-success HTTP codes or an empty reply, and both
                // cases fall through to the failure result below.
                val envelopeResponse = response.body()

                if (envelopeResponse != null) {
                    // A parsed but empty result still counts as success, and the caller then
                    // receives this fresh empty list instead of an error.
                    var arrayMessages = ArrayList<MessageModel>()

                    if (envelopeResponse.body.listaMensagemResponse.listaMensagemResult.size > 0) {
                        arrayMessages = envelopeResponse.body.listaMensagemResponse.listaMensagemResult

                        return callback(ReturnModel(true, "", "","", arrayMessages))
                    }

                    return callback(ReturnModel(true, "", "","", arrayMessages))
                }

                return callback(ReturnModel(false, "Failed to load messages"))
            }
        })
    }
}
