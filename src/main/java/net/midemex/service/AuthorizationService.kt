/*
 * Wraps the credit card web service calls for the logged-in user: listing, saving, removing and
 * confirming cards. getTokenAPP fetches an access token with a blocking HTTP read and stores it on
 * the login data. Each card call then reads that login data and builds a parameter map with the
 * token as dsTokenAcesso, the user id, and the branch and app codes from ConfigService. It wraps
 * the map in a GenericModel envelope and sends it asynchronously through Retrofit. The reply is
 * mapped into a ReturnModel for the caller's lambda, and failed or bodiless replies fall back to
 * an error text read from resources.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log

import java.net.MalformedURLException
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

/**
 * Holds no card state of its own; every call reads the login data afresh from DataManager, so a
 * token stored by getTokenAPP is picked up by the next card call.
 */
class AuthorizationService(private val dataManager: DataManager, private val configService: ConfigService) {

    var attempts: Int = 0

    /**
     * Builds the URL from the link_perfil config with trailing slashes trimmed, so the handler
     * path joins with exactly one slash, and falls back to a fixed base when the config is
     * missing. readText blocks until the whole reply is read, and the raw text becomes the token
     * that the card calls below send as dsTokenAcesso, so this must run before them for them to
     * carry one.
     */
    @Throws(MalformedURLException::class)
    fun getTokenAPP() {
        val dataLogin = dataManager.getDataLoginModel()
        val url =
            URL((configService.getConfigWithName("link_perfil") ?: "https://portal.example").trimEnd('/') + "/admin/handler/interacao/Suporte.ashx?action=getAPPTokenAcesso&cdTipoOrigem=6&cdFilial=" + configService.getCdFilial() + "&cdPessoa=" + dataLogin.pessoaCliente)

        // The reply text is stored as it comes, and the login model is saved back so later reads
        // of the login data see the new token.
        dataLogin.appToken = url.readText()
        dataManager.setDataLogin(dataLogin)
    }

    fun listCards(activity: Activity, callback: (ReturnModel) -> Unit) {

        val dataLogin = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken
        )

        // Resolved before the request is queued, so the callbacks only need the string.
        val errorCards = activity.resources.getString(R.string.error_cards)
        val envelope = GenericModel().listaCartaoCredito(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope)
            .enqueue(object :
                Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("TAG_CARD", t.message.toString())
                    callback(ReturnModel(false, errorCards))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    reply: Response<GenericResponseEnvelope>
                ) {
                    // A null body, as Retrofit gives for a non-2xx status, skips this block and
                    // ends in the generic error below; only a non-empty list returns early.
                    reply.body()?.let {
                        val response = it.body.listCardResponse.listCardResult

                        if (response.isNotEmpty()) {
                            val firstItem = response[0]
                            // Card still pending: list again after 3 seconds
                            if (firstItem.dsMensagemErro != "" && firstItem.cdStatus != 27) {
                                // The timer's task calls listCards again with the same callback
                                // while the callback below still runs now, so the caller gets this
                                // result at once and each later poll's result as it arrives.
                                Timer("callAgain", false).schedule(3000) {
                                    listCards(
                                        activity,
                                        callback
                                    )
                                }
                            }

                            // Success here only means the list was non-empty; the message is the
                            // first item's error text and the whole list is passed along.
                            callback(ReturnModel(
                                true,
                                firstItem.dsMensagemErro, "", "",
                                list = response
                            ))

                            return
                        }
                    }

                    // Reached for a null body or an empty list.
                    callback(ReturnModel(false, errorCards))
                }
            })


    }

    fun saveCard(
        activity: Activity,
        cardData: Map<String, Any?>,
        callback: (ReturnModel) -> Unit
    ) {

        val dataLogin = dataManager.getDataLoginModel()
        val params = mapOf(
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
            "dsHashCartao" to cardData["dsHashCartao"],
        )

        // A var because an unlisted status replaces it with the server's message before the
        // fallback callback at the end of onResponse uses it.
        var errorSaving = activity.resources.getString(R.string.error_saving_card)
        val envelope = GenericModel().registra(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope)
            .enqueue(object :
                Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("TAG_CARD", t.message.toString())
                    callback(ReturnModel(false, errorSaving))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    reply: Response<GenericResponseEnvelope>
                ) {
                    reply.body()?.let {
                        val response = it.body.saveCardResponse.saveCardResult

                        // With a non-empty token, status 0 or 2 fails with the server message.
                        // With a null or empty token the same statuses reach the else branch
                        // below, which also fails with response.msg, so the caller sees the same
                        // result either way.
                        if ((response.status == "0" || response.status == "2") && dataLogin.appToken != null && dataLogin.appToken != "") {
                            callback(ReturnModel(
                                false,
                                response.msg
                            ))

                            return
                        }

                        // Status 27 succeeds with an empty message and 27 as the third value, and
                        // status 1 succeeds with the server message. Any other status, say 5,
                        // stores response.msg in errorSaving and leaves the let block through
                        // return@let, falling through to the failure callback at the end with that
                        // message.
                        val returnModel = if (response.status == "27") {
                            ReturnModel(
                                true,
                                "","27"
                            )
                        }
                        else if(response.status == "1"){
                            ReturnModel(
                                true,
                                response.msg
                            )
                        }
                        else{
                            errorSaving = response.msg
                            return@let
                        }

                        callback(returnModel)

                        // Returns from onResponse itself, so the fallback failure callback below
                        // is not called as well.
                        return
                    }

                    // Reached for a null body, with the resource text, or an unlisted status, with
                    // the server message.
                    callback(ReturnModel(false, errorSaving))
                }
            })


    }

    /**
     * Deletes the card with the given id. Only status 1 succeeds; any other status fails with the
     * server's message through the same return@let fall-through as saveCard, and a null body fails
     * with the resource text.
     */
    fun removeCard(activity: Activity, idCard: String, callback: (ReturnModel) -> Unit) {

        val dataLogin = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken,
            "cdPessoaCartaoCredito" to idCard,
        )

        var errorRemove = activity.resources.getString(R.string.error_removing_card)
        val envelope = GenericModel().apaga(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope)
            .enqueue(object :
                Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("TAG_CARD", t.message.toString())
                    callback(ReturnModel(false, errorRemove))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    reply: Response<GenericResponseEnvelope>
                ) {
                    reply.body()?.let {
                        val response = it.body.removeCardResponse.removeCardResult

                        val returnModel = if(response.status == "1"){
                            ReturnModel(
                                true,
                                response.msg
                            )
                        }
                        else{
                            errorRemove = response.msg
                            return@let
                        }

                        callback(returnModel)

                        return
                    }

                    callback(ReturnModel(false, errorRemove))
                }
            })


    }

    /**
     * Sends chargeValue as the confirmation amount for the card; unlike removeCard, the card id
     * arrives as an Int.
     */
    fun confirmCard(
        activity: Activity,
        idCard: Int,
        chargeValue: String,
        callback: (ReturnModel) -> Unit
    ) {

        val dataLogin = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "dsTokenAcesso" to dataLogin.appToken,
            "cdPessoaCartaoCredito" to idCard,
            "vlConfirmacaoCartao" to chargeValue,
        )

        var errorConfirm = activity.resources.getString(R.string.error_confirming_card)
        val envelope = GenericModel().confirmaCartao(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope)
            .enqueue(object :
                Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("TAG_CARD", t.message.toString())
                    callback(ReturnModel(false, errorConfirm))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    reply: Response<GenericResponseEnvelope>
                ) {
                    reply.body()?.let {
                        val response = it.body.confirmCardResponse.confirmCardResult

                        // Status 0 with a non-empty token fails at once; with an empty token,
                        // status 0 reaches the else branch and fails with the same server message,
                        // as any status other than 1 does.
                        if(response.status == "0" && dataLogin.appToken != null && dataLogin.appToken != ""){
                            callback(ReturnModel(
                                false,
                                response.msg
                            ))

                            return
                        }

                        val returnModel = if(response.status == "1"){
                            ReturnModel(
                                true,
                                response.msg
                            )
                        }
                        else{
                            errorConfirm = response.msg
                            return@let
                        }

                        callback(returnModel)

                        return
                    }

                    callback(ReturnModel(false, errorConfirm))
                }
            })


    }
}
