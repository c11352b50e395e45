package net.midemex.service

import android.content.Intent
import android.util.Log
import android.widget.Toast

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.ChatModel
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.SolicitationModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SolicitationService (private val dataManager: DataManager,
                           private val configService: ConfigService
)
{
    /**
     * Tag string for this class; the request callbacks below log under their own fixed tag
     * instead.
     */
    private val TAG = "TAG_SOLICITATION_SERVIC"
    var rideInfo = InProgressModel()
    /**
     * Holds the id of the ride being followed; "0" is its value after reset. getRideStatus sets
     * it, and the push handlers compare against it before refreshing a ride.
     */
    var currentIdRide = "0"
    var estimatedTime = ""
    /**
     * Cleared by reset along with the other ride fields.
     */
    var lastStatus = 0
    /**
     * Compared as a string with the push id for status "0": while it is 0, a cancellation push
     * whose id is "0" is ignored and any other id shows the dialog.
     */
    var rideCancelled = 0
    var arrayChat = ArrayList<ChatModel>()
    /**
     * Set by outside code while the chat screen is shown; updateChat uses it to pick which
     * receiver gets a chat broadcast.
     */
    var chatOpen = false
    var ratingOpen = false
    /**
     * Number of authorization lists handled by the most recent setAutorizations call. It is not a
     * running total over calls.
     */
    var autorizationCount = 0
    /**
     * One parameter map per authorization list, built by setAutorizations. It only grows until
     * reset replaces it.
     */
    var arrayFormAut = ArrayList<Map<String, Any>>()
    /**
     * Returns the per-ride state to its starting values. The lists get fresh instances rather than
     * being cleared, so a list a caller still holds is not emptied. rideInfo is left unchanged.
     */
    fun reset() {
        currentIdRide = "0"
        estimatedTime = ""
        lastStatus = 0
        rideCancelled = 0
        arrayChat = ArrayList()
        chatOpen = false
        ratingOpen = false

        autorizationCount = 0
        arrayFormAut = ArrayList()
    }

    //region active ride
    fun getRideStatus(idRide: String, callback: (ReturnModel) -> Unit) {
        // Stored before the request is sent, so push handlers arriving meanwhile already match
        // against this ride.
        currentIdRide = idRide
        val data = dataManager.getDataLoginModel()

        val linkPerfilConfig = configService.getConfigWithName("link_perfil")
        // If no "link_perfil" config is found, this fixed URL is used instead.
        val linkPerfil = linkPerfilConfig ?: "https://portal.example"

        val params = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdPessoaCliente" to data.pessoaCliente,
            "cdPessoaAutorizado" to data.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "dsDNS" to linkPerfil.replace("https://", "").replace("http://", ""),
            "cdCorrida" to idRide,
            "uiAPP" to "YOUR_APP_ID"
        )
        val env = GenericModel()
            .getCorridaEmAndamento(params)

        // envia request
        RetrofitGenerator.getBaseInterfaceApi().requestWS(env)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    // Network failures and missing bodies both reach the caller as a failed
                    // ReturnModel with the same message, so the caller cannot tell the two apart.
                    callback(ReturnModel(false, "Erro ao listar corrida"))
                }

                // onResponse
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    if (response.body() != null) {
                        val list = ArrayList<Any>()
                        // The result is wrapped in a one-element list, and the ride id is passed
                        // back in the fourth slot of the ReturnModel.
                        list.add(response.body()!!.body.inProgressResponse.inProgressResult)
                        callback(ReturnModel(true, "", "", idRide, list))
                    } else
                        callback(ReturnModel(false, "Erro ao listar corrida"))
                }
            })
    }
    //endregion

    //region received push messages
    fun receivedPushMessage(push: PushMapper, activity: MainActivity) {
        val status = push.status
        // Push statuses that are not listed here are ignored without any message.
        when (status) {
            "0" -> { //cancelamento de corrida
                if (rideCancelled.toString() != push.id)
                    rideCancel(activity)
            }
            "19" -> { // aceitacao de corrida
                val idCorrida = push.id
                driverAccepted(activity, idCorrida)
            }
            "2" -> {
                // Unlike statuses "3" and "4", this branch refreshes for any pushed id while the
                // ride screen (step "3") is open, without checking currentIdRide.
                if (activity.currentStep == "3")
                {
                    activity.mMainPresenter.getStatusRide(activity, push.id)
                }
            }
            "3" -> { //avisa q o taxi chegou
                val idRide = push.id
                driverOnLocation(activity, idRide)
            }
            "4" -> { // informar que o cliente e motorista ingressaram na corrida
                val idRide = push.id
                passengerBoarded(activity, idRide)
            }
            "5" -> { //informar corrida finalizada
                if (push.c0 == "1") { // c0 indica se a avaliacao esta pendende ou nao para ser realizada ao abrir o app
                    val idRide = push.id
                    // The finished ride's id is recorded so the rating sheet opened next can refer
                    // to it.
                    currentIdRide = idRide

                    activity.openRatingBottomSheet(false) //avaliacao
                } else
                    rideFinished(activity)
            }
            "17" -> { //CHAT
                val c0 = push.c0  // code user msg
                val c1 = push.c1  // msg
                val dt = push.dt  // data

                // A chat push is dropped unless sender, text and date are all non-empty.
                if (c0 != "" && c1 != "" && dt != "") {
                    val cm = ChatModel()
                    cm.cdStatus = 17
                    cm.dsMsg = c1
                    cm.dsUsuario = c0
                    cm.hrMsg = Utils.formatDate(dt)
                    updateChat(activity, cm)
                }
            }
            "32" -> { // autorização
                // Statuses 32 to 38 all lead to the same dialog. The redirect and alert-type
                // arguments vary between them, but alertAutorization does not read them.
                alertAutorization(activity, push, "authorization", "confirm")
            }
            "33" -> { //autorização
                alertAutorization(activity, push, "", "alert")
            }
            "34" -> { //autorização
                alertAutorization(activity, push, "", "alert")
            }
            "35" -> { //autorização
                alertAutorization(activity, push, "ateste", "confirm")
            }
            "36" -> { //autorização
                alertAutorization(activity, push, "", "alert")
            }
            "37" -> { //autorização
                alertAutorization(activity, push, "", "alert")
            }
            "38" -> { //autorização (concluido)
                alertAutorization(activity, push, "finalized", "confirm")
            }
        }
    }

    private fun rideCancel(activity: MainActivity) {

        val title = activity.resources.getString(R.string.canceled_ride)
        val message = activity.resources.getString(R.string.canceled_ride_text)
        // When the dialog is dismissed, the screen goes back to step "1".
        Utils.showBasicDialog(activity, title, message) { activity.setupStep("1") }
    }

    private fun driverOnLocation(activity: MainActivity, idRide: String) {
        val title = activity.resources.getString(R.string.taxi_arrived)
        var message = activity.resources.getString(R.string.driver_arrived)

        // On the ride screen, the status is refreshed only if the push is for the followed ride,
        // but the arrival dialog is shown in either case.
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide)
                activity.mMainPresenter.getStatusRide(activity, idRide)

            //se o app ta aberto na tela da corrida
            message += "."
            Utils.showBasicDialog(activity, title, message) { }
        } else {
            // On any other screen the user is asked first. Confirming loads the pushed ride's
            // status, even if it differs from currentIdRide.
            message += ". ${activity.resources.getString(R.string.follow_ride)}"
            Utils.showConfirmDialog(
                activity,
                title,
                message,
                { activity.mMainPresenter.getStatusRide(activity, idRide) },
                { }
            )
        }
    }

    private fun passengerBoarded(activity: MainActivity, idRide: String) {
        // Nothing happens off the ride screen or for a ride other than the followed one. A refresh
        // is the only effect.
        if (activity.currentStep == "3" && currentIdRide == idRide) // se entrou aqui eh pq o cliente ja embarcou.
            activity.mMainPresenter.getStatusRide(activity, idRide)
    }

    private fun driverAccepted(activity: MainActivity, idRide: String) {
        val title = activity.resources.getString(R.string.ride_accepted)
        var message = activity.resources.getString(R.string.ride_accepted_text)

        // On the ride screen an acceptance only refreshes, with no dialog. If the id does not
        // match currentIdRide, nothing happens at all.
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide)
                activity.mMainPresenter.getStatusRide(activity, idRide)
            //se o app ta aberto na tela da corrida
        } else {
            message += ". ${activity.resources.getString(R.string.follow_ride)}"
            Utils.showConfirmDialog(
                activity,
                title,
                message,
                { activity.mMainPresenter.getStatusRide(activity, idRide) },
                { }
            )
        }
    }

    //endregion

    //region request ride
    fun requestRide(solicitation: SolicitationModel, callback: (ReturnModel) -> Unit) {
        // The request body comes straight from the solicitation data; no login or config values
        // are added here, unlike the other requests.
        val env = GenericModel().registrarCorrida(
            solicitation.solicitationData
        )

        // envia request
        RetrofitGenerator.getBaseInterfaceApi().requestWS(env)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, "Erro ao solicitar corrida"))
                }

                // onResponse
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    if (response.body() != null) {
                        val list = ArrayList<Any>()
                        // On success the raw request result is the only list element. The id slot
                        // is empty, so the caller has to read the ride id from that result.
                        list.add(response.body()!!.body.requestRideResponse.requestRideResult)
                        callback(ReturnModel(true, "", "", "", list))
                    } else
                        callback(ReturnModel(false, "Erro ao solicitar corrida"))
                }
            })
    }
    //endregion

    //region chat

    fun loadChatMessages(idRide: String) {
        val data = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdPessoaAutorizado" to data.pessoaAutorizado,
            "cdCorrida" to idRide
        )
        val env = GenericModel().loadMsgChat(
            params
        )

        // envia request
        RetrofitGenerator.getBaseInterfaceApi().requestWS(env)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // On failure arrayChat keeps its previous contents.
                    Log.e("sendLogin", t.message.toString())
                }

                // onResponse
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    var list = ArrayList<ChatModel>()
                    if (response.body() != null) {
                        list =
                            response.body()!!.body.msgChatResponse.chatMsgResult
                    }
                    // The whole list is replaced, not appended to. A response with no body leaves
                    // arrayChat as an empty list.
                    arrayChat = list
                }
            })
    }

    private fun updateChat(activity: MainActivity, cm: ChatModel) {
        // On the ride screen the message is sent as a broadcast instead of a dialog. With the chat
        // closed, the "newchatmessage" action goes out through MainActivity's context. With the
        // chat open, the "chatmessage" action goes out through ChatActivity's context.
        if (activity.currentStep == "3") {
            val intent = Intent()
            // Passing ChatModel as an extra requires it to be Parcelable or Serializable.
            intent.putExtra("message", cm)
            var context = MainActivity.instance.baseContext
            intent.action = "net.midemex.update.newchatmessage"

            if (chatOpen) {
                intent.action = "net.midemex.update.chatmessage"
                context = ChatActivity.getInstance().baseContext
            }

            context.sendBroadcast(intent)
        } else // mostra mensagem ao usuario
            receivedChatMessage(activity, cm)
    }

    private fun receivedChatMessage(activity: MainActivity, cm: ChatModel) {
        // The text is laid out as "<from>: <user> " on the first line and the message on the
        // second.
        var message =
            activity.resources.getString(R.string.from) + ": " + cm.dsUsuario + " " + "\n" + cm.dsMsg
        Utils.showBasicDialog(
            activity,
            activity.resources.getString(R.string.message_received),
            message
        ) { }
    }

    //endregion


    //region finalizar corrida
    fun rideFinished(activity: MainActivity) {
        // The toast appears only on the ride screen, but the app returns to step "1" either way.
        if (activity.currentStep == "3")
            Toast.makeText(activity, activity.resources.getString(R.string.ride_completed), Toast.LENGTH_SHORT).show()

        activity.setupStep("1")
    }

    //endregion

    //region valida numero do contrato em integracoes
    fun validContractNumber(activity: MainActivity, contract: String, paymentId: Int, callback: (ReturnModel) -> Unit) {
        val data = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdPessoaCliente" to data.pessoaCliente,
            "cdPessoaAutorizado" to data.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "nrContrato" to contract,
            "cdFormaPagamento" to paymentId
        )
        val env = GenericModel().getValidaContrato(
            params
        )

        // envia request
        RetrofitGenerator.getBaseInterfaceApi().requestWS(env)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, activity.resources.getString(R.string.error_contract)))
                }
                // onResponse
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    if (response.body() != null) {
                        val responseData = response.body()!!.body.validContractResponse.validContractResult
                        // A status of "0" means the contract was rejected, and the server's
                        // message is passed back. Any other status counts as valid, and id2 is
                        // returned in the third slot.
                        if (responseData.status == "0") {
                            callback(ReturnModel(false, responseData.msg))
                        } else {
                           callback(ReturnModel(true, activity.resources.getString(R.string.contract_success), responseData.id2))
                        }
                    }  else
                        callback(ReturnModel(false, activity.resources.getString(R.string.error_contract)))
                }
            })
    }
    //endregion

    //region autorizations
    fun setAutorizations(formAut: ArrayList<ArrayList<FormAuthorization>>) {
        var contAut = 0

        for (listAut in formAut) {
            contAut++
            val data = dataManager.getDataLoginModel()
            val infoAut = mutableMapOf(
                "cdPessoaCliente" to data.pessoaCliente,
                "cdPessoaAutorizado" to data.pessoaAutorizado
            )
            // Every map starts with the 42 keys dsClassificador1..21 and cdPessoaCampoLista1..21
            // set to "". Keys with no matching field are therefore still sent as empty strings.
            for (i in 1..21) {
                infoAut["dsClassificador$i"] = ""
                infoAut["cdPessoaCampoLista$i"] = ""
            }

            for (dataAut in listAut) {
                // The field's type name is the key and its text is the value. If a key appears
                // twice, the later field overwrites the earlier one.
                infoAut[dataAut.dsTipoCampo] = dataAut.dsPessoaCampoLista

                val dataStr = dataAut.dsIDTipoCampo

                // Fields with a blank or null id key contribute only their text entry and not the
                // id entry.
                if (dataStr != "" && dataStr != null)
                    infoAut[dataAut.dsIDTipoCampo] = dataAut.cdPessoaCampoLista.toString()
            }
            arrayFormAut.add(infoAut)
        }

        this.autorizationCount = contAut
    }

    private fun alertAutorization(activity: MainActivity, push: PushMapper, redirect: String, alertType: String) {
        // A null title or body becomes "". A push with no body therefore shows just ".".
        val title = push.title ?: ""
        var message = push.body ?: ""


        message += "."

        Utils.showBasicDialog(activity, title, message) { activity.setupStep("1") }
    }
    //endregion

}
