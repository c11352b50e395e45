/*
 * Wraps the credit-card web service calls for the signed-in user: fetching an app access token,
 * then listing, saving, removing and confirming cards. getTokenAPP writes the token into the login
 * data held by dataManager, and each card request reads that same login data for the user id and
 * dsTokenAcesso, so the token has to be fetched first for requests to carry it. Each card method
 * builds a field map, wraps it with a GenericModel envelope method and sends it asynchronously
 * with requestWsCartaoCredito. Its Retrofit callback then turns the reply into a ReturnModel for
 * the caller's callback.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log
import java.net.URL
import java.util.Timer
import kotlin.concurrent.schedule
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class  CreditCardService(private val dataManager: DataManager,
                         private val configService: ConfigService){

    var attempts = 0

    /**
     * Reads the token as the raw text body of a GET to the support handler and saves it back
     * through setDataLogin; readText blocks until the whole body arrives, so the calling thread
     * waits for the round trip.
     */
    fun getTokenAPP(){

        val dataLogin = dataManager.getDataLoginModel()

        // The base comes from the link_perfil config, or the fixed portal address when that is
        // null; trimming trailing slashes keeps one slash at the join, e.g. a base ending in "/"
        // plus "/admin/..." yields a single "/".
        val url = URL((configService.getConfigWithName("link_perfil") ?: "https://portal.example").trimEnd('/') + "/admin/handler/interacao/SupportHandler.ashx?action=getAPPTokenAcesso&cdTipoOrigem=6&cdFilial=${configService.getCdFilial()}&cdPessoa=${dataLogin.pessoaCliente}")

        // A failed request throws out of readText before the assignment, so the previously stored
        // token is left in place.
        dataLogin.appToken = url.readText()
        dataManager.setDataLogin(dataLogin)

    }

    /**
     * Reports result true with the whole card list whenever the service returns a non-empty list,
     * using the first entry's dsMensagemErro as the message; an empty list, a missing body or a
     * transport failure gives result false with the error_cards text.
     */
    fun listCards(activity: Activity, callback: (ReturnModel) -> Unit){

        val dataLogin = dataManager.getDataLoginModel()

        val data: Map<String, Any?> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken
        )

        // Resolved before the request so both async callbacks reuse the string without touching
        // the activity's resources.
        val errorMsg = activity.resources.getString(R.string.error_cards)

        val envelope = GenericModel().listaCartaoCredito(data)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(
            envelope
        )

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                Log.e("TAG_CARD",t.message.toString())
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                // Retrofit gives a null body for non-2xx replies, which then fall through to the
                // false result at the end.
                val envelope: GenericResponseEnvelope? = response.body()
                if(envelope != null) {
                    val listCardResponse = envelope.body.listCardResponse.listCardResult
                    if(listCardResponse.isNotEmpty()){
                        // Only the first entry's message and status are checked; the rest of the
                        // list is passed on unchanged.
                        val cardResponse = listCardResponse[0]
                        if ("" != cardResponse.dsMensagemErro) {
                            // A non-empty error message with any status but 27 schedules another
                            // full request that calls the same callback, so the caller may get one
                            // result per attempt until a reply has an empty message or status 27.
                            if(cardResponse.cdStatus != 27) {
                                 // Ask for the list again after 3 seconds
                                 val timer = Timer("callAgain", false)
                                 // The Timer is not a daemon, and schedule runs the block on the
                                 // timer's own thread 3000 ms later, so the repeated request is
                                 // started from that thread.
                                 timer.schedule(3000) {
                                     listCards(activity, callback)
                                 }
                            }

                            // This result is still delivered at once, before any scheduled repeat
                            // fires.
                            callback(ReturnModel(true,
                                cardResponse.dsMensagemErro,
                                "", "", listCardResponse))
                            return
                        }

                        callback(ReturnModel(true,
                            cardResponse.dsMensagemErro,
                            "", "", listCardResponse))
                        return
                    }
                }
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

        })

    }

    /**
     * Card fields are picked from cardData by name, and a missing key is sent as a null value.
     * Status 27 and 1 give true, status 0 or 2 and any other status give false with the service's
     * msg, and a missing body or failure gives the error_saving_card text.
     */
    fun saveCard(activity: Activity, cardData: Map<String,Any?>, callback: (ReturnModel) -> Unit){

        val dataLogin = dataManager.getDataLoginModel()

        val data: Map<String, Any?> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "nrCartao" to cardData["nrCartao"],
            "nrValidadeMes" to cardData["nrValidadeMes"],
            "nrValidadeAno" to cardData["nrValidadeAno"],
            "dsNomeTitulo" to cardData["dsNomeTitulo"],
            "nrCodigoSeguranca" to cardData["nrCodigoSeguranca"],
            "nrCPF" to cardData["nrCPF"],
            "dsTipoCartaoBandeira" to cardData["dsTipoCartaoBandeira"],
            "nrCep" to cardData["nrCep"],
            "dsTokenAcesso" to dataLogin.appToken,
            "dsHashCartao" to cardData["dsHashCartao"]
        )

        // A var because a reply with an unhandled status replaces it with the service's msg before
        // the shared false result at the end.
        var errorMsg: String = activity.resources.getString(R.string.error_saving_card)

        val envelope = GenericModel().registra(data)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(
            envelope
        )

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                Log.e("TAG_CARD",t.message.toString())
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val envelope: GenericResponseEnvelope? = response.body()

                if(envelope != null) {
                    val saveCardResponse = envelope.body.saveCardResponse.saveCardResult
                    val tokenApp = dataLogin.appToken
                    // Statuses 0 and 2 end as false with the service msg either way: here when a
                    // token is stored, otherwise through the fallthrough below, e.g. status "2"
                    // with appToken null reaches errorMsg = msg.
                    if ((saveCardResponse.status == "0" || saveCardResponse.status == "2")
                        && tokenApp != null && tokenApp != "") {
                        callback(ReturnModel(result = false,
                            message = saveCardResponse.msg))
                        return
                    }
                    // Status 27 (the charge still to be confirmed) is reported as success with
                    // "27" in data, so callers can tell it apart from status 1.
                    if(saveCardResponse.status == "27"){
                        callback(ReturnModel(result = true,
                            message = saveCardResponse.msg,
                            data = "27"))
                        return
                    }else if (saveCardResponse.status == "1") {
                        callback(ReturnModel(result = true,
                            message = saveCardResponse.msg))
                        return
                    }
                    // Any other status, e.g. "3", reports the service's own message instead of the
                    // local text.
                    errorMsg = saveCardResponse.msg
                }
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

        })

    }

    /**
     * Only status "1" counts as removed; other statuses report false with the service's msg, and a
     * missing body or transport failure reports the error_removing_card text.
     */
    fun removeCard(activity: Activity, idCard: String, callback: (ReturnModel) -> Unit){

        val dataLogin = dataManager.getDataLoginModel()

        // The card id goes as the String given here, while confirmCard sends it as an Int.
        val data: Map<String, Any?> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken,
            "cdPessoaCartaoCredito" to idCard
        )

        var errorMsg = activity.resources.getString(R.string.error_removing_card)

        val envelope = GenericModel().apaga(data)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(
            envelope
        )

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                Log.e("TAG_CARD",t.message.toString())
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val envelope: GenericResponseEnvelope? = response.body()

                if(envelope != null) {
                    val removeCardResponse = envelope.body.removeCardResponse.removeCardResult
                    if (removeCardResponse.status == "1") {
                        callback(ReturnModel(result = true,
                            message = removeCardResponse.msg))
                        return
                    } else {
                        errorMsg = removeCardResponse.msg
                    }
                }
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

        })

    }

    /**
     * Sends chargeValue as vlConfirmacaoCartao for the card id. Status 1 gives true, any other
     * status gives false with the service's msg, and a missing body or transport failure gives the
     * error_confirming_card text.
     */
    fun confirmCard(activity: Activity, idCard: Int, chargeValue: String, callback: (ReturnModel) -> Unit){

        val dataLogin = dataManager.getDataLoginModel()

        val data: Map<String, Any?> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken,
            "cdPessoaCartaoCredito" to idCard,
            "vlConfirmacaoCartao" to chargeValue
        )

        var errorMsg = activity.resources.getString(R.string.error_confirming_card)

        val envelope = GenericModel().confirmaCartao(data)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(
            envelope
        )

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                Log.e("TAG_CARD",t.message.toString())
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val envelope: GenericResponseEnvelope? = response.body()

                if(envelope != null) {
                    val confirmCardResponse = envelope.body.confirmCardResponse.confirmCardResult
                    val tokenApp = dataLogin.appToken
                    // Unlike saveCard, only status 0 takes this early branch; without a stored
                    // token status 0 reaches the fallthrough below with the same false result and
                    // msg.
                    if (confirmCardResponse.status == "0" && tokenApp != null && tokenApp != "") {
                        callback(ReturnModel(result = false,
                            message = confirmCardResponse.msg))
                        return
                    }
                    if(confirmCardResponse.status == "1") {
                        callback(ReturnModel(result = true,
                            message = confirmCardResponse.msg))
                        return
                    }
                    errorMsg = confirmCardResponse.msg
                }
                callback(ReturnModel(result = false,
                    message = errorMsg))
            }

        })

    }



}
