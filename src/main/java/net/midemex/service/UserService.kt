/*
 * Manages a signed-in user's data against a remote web service. Each request method builds a
 * parameter map, wraps it in a GenericModel envelope, enqueues it through RetrofitGenerator's
 * interface and reports the outcome to a callback as a ReturnModel. The LoginModel stored in
 * DataManager is the shared state: setLoginData creates it, getAuthorizations and
 * changeAuthorization fill in its profile and client fields, and the profile, password and
 * classifier requests read their identity parameters back from it. verifyLoginData revalidates a
 * saved login form and opens an XMPP connection through connectXmpp. connectXmpp remembers the
 * credentials it was given so that reConnectXmpp and isConnected can use them.
 */
package net.midemex.service

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.MenuHelper
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.GenericModel
import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * dataManager stores the login model, the saved login form and the address history, and
 * configService supplies the values sent as cdFilial and cdApp.
 */
class UserService (private val dataManager: DataManager, private val configService: ConfigService) {

    /**
     * These hold the credentials of the latest connectXmpp call and stay empty until that call
     * happens; isConnected tests lastUser, and reConnectXmpp replays both values.
     */
    private var lastUser = ""
    private var lastPassword = ""
    /**
     * The later methods log under this tag, while several handlers log under "sendLogin" instead.
     */
    private val TAG = "TAG_USER_SERVICE"
    /**
     * Loads the account data for person id and builds a LoginModel from it. When source is
     * "anonimo", that model is saved and the callback gets success. Otherwise the model goes to
     * getAuthorizations, which saves it and calls the callback, so each path reaches the callback
     * exactly once.
     */
    fun setLoginData(activity: Activity, id: String, source: String, callback: ((retorno: ReturnModel) -> Unit)) {
        val params = mapOf(
            "cdPessoa" to id
        )

        val envelope = GenericModel().carregaVariaveis(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                // A failed call is logged and reported to the callback as a failed login.
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, activity.resources.getString(R.string.login_error)))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    loginResponse: Response<GenericResponseEnvelope>
                ) {
                    // Retrofit's body() is null for an unsuccessful HTTP status as well as for an
                    // empty body, so both cases end as a failed login.
                    val envelopeResponse = loginResponse.body()
                    if (envelopeResponse != null) {
                        // The push registration starts here on its own track, and its outcome
                        // never reaches this callback.
                        checkPushId(id)
                        val response = envelopeResponse.body.loginDataResponse.loginDataResult

                        val data = LoginModel()
                        data.id = id
                        data.nome = response.dsNome
                        data.email = response.dsLogin
                        data.celular = response.nrCelular
                        data.pais = response.cdPaisIdioma
                        data.recibo = response.stEmailReciboEletronico
                        data.perfil = response.cdPerfil
                        // perfil_padrao keeps the profile from the login so that
                        // changeAuthorization with remove set can put perfil back to it later.
                        data.perfil_padrao = response.cdPerfil
                        data.tipoLogin = source

                        // An "anonimo" login is saved as it is and skips the authorization lookup
                        // entirely.
                        if(data.tipoLogin == "anonimo") {
                            dataManager.setDataLogin(data)
                            callback(ReturnModel(true, activity.resources.getString(R.string.login_successfully)))
                            return
                        }

                        // Passing initial 0 and saveData true requests the first page and lets
                        // getAuthorizations persist the model and answer the callback.
                        getAuthorizations(0, data, true, callback)

                    } else {
                        callback(ReturnModel(false, activity.resources.getString(R.string.login_error)))
                    }
                }
            })
    }

    /**
     * Fetches one window of the user's authorizations. The callback gets the list plus a type
     * telling the caller what to do next: "updateMenu", "showAuthorizations", or "" when the
     * server returned none.
     */
    fun getAuthorizations(
        initial: Int,
        user: LoginModel,
        saveData: Boolean,
        callback: ((retorno: ReturnModel) -> Unit)
    ) {
        // The window runs from initial to initial + 10; for example, initial 10 sends nrInicial 10
        // and nrFinal 20. Callers page through the list by raising initial.
        val final = initial + 10
        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "dsEmail" to user.email,
            "cdTipoOrigem" to "6",
            "nrInicial" to initial,
            "nrFinal" to final,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp()
        )

        val envelope = GenericModel().listaPessoaAutorizacao(params)

        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    // As in setLoginData, a network failure reaches the callback.
                    callback(ReturnModel(false, "Erro ao listar autorizações"))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        // When the server returns no authorizations, the callback still reports
                        // success, with an empty list and an empty type.
                        var results = ArrayList<AutorizationsModel>()
                        var data = user
                        var type = ""
                        if (envelopeResponse.body.autorizationsResponse.autorizationsResult.size > 0) {
                            results = envelopeResponse.body.autorizationsResponse.autorizationsResult
                            // A single authorization is applied automatically, but only on the
                            // first page (initial 0): to the new login being saved, else to the
                            // stored login as it is now (the caller's copy may be older than a
                            // token stored meanwhile). Several authorizations are left for the
                            // caller to choose from via "showAuthorizations".
                            if(results.size == 1){
                                if(initial == 0) {
                                    changeAuthorization(results[0], if (saveData) data else null, false)
                                }
                                // Reloading here means a saved record includes the fields that
                                // changeAuthorization just wrote. On later pages (initial above 0)
                                // it is simply the stored login as it is now.
                                data = dataManager.getDataLoginModel()
                                type = "updateMenu"
                            } else {
                                type = "showAuthorizations"
                            }
                        }
                        // This writes either the reloaded login (single result) or the caller's
                        // user unchanged (zero or several results).
                        if(saveData){
                            dataManager.setDataLogin(data)
                        }
                        callback(ReturnModel(true, "", "", type, results))
                    } else {
                        callback(ReturnModel(false, "Erro ao listar autorizações"))
                    }
                }
            })
    }

    /**
     * Copies an authorization's profile, client and branch fields onto the given user, or onto the
     * stored login when user is null, and saves the result. With remove set, the authorization's
     * values are ignored: perfil returns to perfil_padrao and the other five fields become empty
     * strings. The stored login is read even when a user is supplied.
     */
    fun changeAuthorization(
        authorization: AutorizationsModel,
        user: LoginModel? = null,
        remove: Boolean = false
    ) {
        val userData = dataManager.getDataLoginModel()

        val data = user ?: userData

        data.perfil = if(remove) data.perfil_padrao else authorization.cdPerfil
        data.pessoaAutorizado = if(remove) "" else authorization.cdPessoaAutorizado
        data.pessoaCliente = if(remove) "" else authorization.cdPessoaCliente
        data.nomeCliente = if(remove) "" else authorization.dsNomeCliente
        data.nomePerfil = if(remove) "" else authorization.dsPerfil
        data.filialContrato = if(!remove) authorization.cdFilial else ""
        dataManager.setDataLogin(data)
    }

    /**
     * Asks FirebaseService for a push token. A failed result is only logged, and a successful one
     * passes its data to registerAccess together with the user id.
     */
    fun checkPushId(id: String) {
        FirebaseService().getToken {
            if(!it.success) {
                Log.d("TAG_FIREBASE_SERVICE", it.message)
                return@getToken
            }
            registerAccess(id, it.data)
        }
    }

    /**
     * Reports the user id, push token, app version and device platform details to the server. The
     * call is fire-and-forget: a failure is logged and the response is ignored. The version
     * literal sent here also appears in the XMPP resource that verifyLoginData builds.
     */
    private fun registerAccess(id: String, idPush: String) {
        val params = mapOf(
            "cdPessoaUsuario" to id,
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "cdTipoPlataforma" to 2,
            "nrRegistroIdentificador" to idPush,
            "nrVersaoApp" to "6.29",
            "nrVersaoPlataforma" to Build.VERSION.SDK_INT,
            "dsDispositivo" to Build.MANUFACTURER
        )

        val envelope = GenericModel().registraAcesso(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                }
            })
    }

    /**
     * Adds the start address and, when it is set, the destination to the stored history, skipping
     * any already present. The history is written back once, and only if something was added.
     * Because the start address is appended first, a destination matching it is then found and not
     * added twice.
     */
    fun setAddressHistoric(
        initAddress: AddressModel,
        destinyAddress: AddressModel
    ) {
        val data = dataManager.getHistoricAddress()
        var save = false
        val addressJson = initAddress.toJson()

        if(!checkHistoricExists(data, addressJson)){
            data.add(addressJson)
            save = true
        }
        if(destinyAddress.isSet) {
            val addressJson = destinyAddress.toJson()
            if(!checkHistoricExists(data, addressJson)){
                data.add(addressJson)
                save = true
            }
        }

        if(save) {
            dataManager.setHistoricAddress(data)
        }
    }

    /**
     * Two entries count as the same when the second comma-separated field matches. For example,
     * "a,Rua X,1" and "b,Rua X,2" are duplicates even though the other fields differ.
     */
    private fun checkHistoricExists(array: ArrayList<String>, newAddress: String) : Boolean {
        if(array.size == 0) {
            return false
        }
        array.forEach {
            if(it.split(",")[1] == newAddress.split(",")[1]){
                return true
            }
        }
        return false
    }

    /**
     * Requests personal data for the stored login's identity through requestWsConta rather than
     * requestWS. The result goes to the caller as the only element of the ReturnModel list.
     */
    fun getPerfilData(callback: ((retorno: ReturnModel) -> Unit)) {
        val user = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil
        )

        val envelope = GenericModel().getLoadDadoPessoal(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsConta(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // Unlike the other handlers, this one skips logging when the throwable has no
                    // message.
                    if (t.message != null) {
                        Log.e("sendLogin", t.message.toString())
                    }
                    callback(ReturnModel(false, "Erro ao acessar conta"))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.personalDataResponse.personalDataResult
                        val dataReturn = ArrayList<Any?>()
                        dataReturn.add(res)
                        callback(ReturnModel(true, "", "", "", dataReturn))
                    } else {
                        callback(ReturnModel(false, "Erro ao acessar conta"))
                    }
                }
            })
    }

    /**
     * Sends the name, phone and country from the userData keys "name", "phonenumber" and
     * "country". cdPaisTraducao comes from the current locale's language through
     * Utils.getCountryCode.
     */
    fun savePerfilData(
        activity: Activity,
        userData: Map<String, Any>,
        callback: ((retorno: ReturnModel) -> Unit)
    ) {
        val user = dataManager.getDataLoginModel()
        val language = Utils.getCurrentLocale(activity.applicationContext).language

        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil,
            "dsUsuario" to user.email,
            "cdPaisIdioma" to userData["country"],
            "nrTelefone" to userData["phonenumber"],
            "dsNome" to userData["name"],
            "cdPaisTraducao" to Utils.getCountryCode(language.toString())
        )

        val envelope = GenericModel().salvarDadoPessoal(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWsConta(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                // This starts as the generic error text and is replaced by the server's msg on a
                // non-"1" status, so a null body or a network failure reports the generic text.
                var message = activity.resources.getString(R.string.error_updating_data)
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.savePersonalDataResponse.savePersonalDataResult
                        // Status "1" means success; any other status sends the server's msg to the
                        // callback.
                        if (res.status == "1") {
                            // The user written back is the snapshot read when this method started,
                            // now carrying the three new values. A key missing from userData is
                            // stored as the text "null".
                            user.pais = userData["country"].toString()
                            user.celular = userData["phonenumber"].toString()
                            user.nome = userData["name"].toString()
                            dataManager.setDataLogin(user)
                            callback(
                                ReturnModel(
                                    true,
                                    activity.resources.getString(R.string.profile_success)
                                )
                            )
                            return
                        } else {
                            message = res.msg
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })
    }

    /**
     * Uploads a base64 image with cdTipoImagem 1 for the stored login. Success only produces a
     * message, and nothing is changed locally.
     */
    fun changeImageProfile(
        activity: Activity,
        imageBase64: String,
        callback: ((retorno: ReturnModel) -> Unit)
    ) {
        val user = dataManager.getDataLoginModel()

        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil,
            "dsUsuario" to user.email,
            "cdFilial" to configService.getCdFilial(),
            "cdTipoImagem" to 1,
            "imData" to imageBase64
        )

        val envelope = GenericModel().salvarImagemBanco(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWsConta(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                var message = activity.resources.getString(R.string.error_updating_image)
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.saveImageProfileResponse.saveImageProfileResult
                        if (res.status == "1") {
                            callback(
                                ReturnModel(
                                    true,
                                    activity.resources.getString(R.string.image_changed)
                                )
                            )
                            return
                        } else {
                            message = res.msg
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })
    }

    /**
     * A type of "aut" selects the authorization password endpoint, and any other value selects the
     * portal endpoint. The response field that onResponse reads must match the envelope chosen here.
     */
    fun changePassword(
        activity: Activity,
        userData: Map<String, Any>,
        callback: (retorno: ReturnModel) -> Unit
    ) {
        // The three password fields come from the userData keys "newPassword", "repeatPassword"
        // and "password" and are sent as given. Nothing here checks that the two new entries
        // match.
        val user = dataManager.getDataLoginModel()

        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil,
            "dsUsuario" to user.email,
            "dsSenhaNova1" to userData["newPassword"],
            "dsSenhaNova2" to userData["repeatPassword"],
            "dsSenhaAntiga" to userData["password"]
        )
        // Declared outside the callback object so that onResponse can swap in the server's msg
        // before the final failure callback.
        var message = activity.resources.getString(R.string.error_password)
        val generic = GenericModel()
        // The portal envelope is built on every call, even when the "aut" envelope is the one
        // sent.
        val portalEnvelope = generic.alterarSenhaPortal(params)
        val envelope = if (userData["type"] == "aut") generic.alterarSenhaAutorizacao(params) else portalEnvelope
        RetrofitGenerator.getBaseInterfaceApi().requestWsConta(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = when(userData["type"]) {
                            "aut" -> envelopeResponse.body.changePasswordResponse.changePasswordResult
                            else -> envelopeResponse.body.changePasswordPortalResponse.changePasswordPortalResult
                        }
                        if (res.status == "1") {
                            callback(
                                ReturnModel(
                                    true,
                                    activity.resources.getString(R.string.success_password)
                                )
                            )
                            return
                        } else {
                            message = res.msg
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })
    }

    /**
     * Links an XMPP id to the stored user. When the stored login has no id, the method returns
     * without sending anything and without calling the callback.
     */
    fun registerJabberId(
        jabberId: String,
        callback: (retorno: ReturnModel) -> Unit
    ) {
        val user = dataManager.getDataLoginModel()

        if(user.id == null) {return}

        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "dsJabberID" to jabberId
        )

        val envelope = GenericModel().registraJBCon(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                var message = "Erro ao atualizar imagem"
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.registerIdResponse.registerIdResult
                        // This follows the same status pattern: "1" succeeds, and anything else
                        // reports the server's msg or the default text.
                        if (res.status == "1") {
                            callback(
                                ReturnModel(
                                    true,
                                    "Id salvo com sucesso"
                                )
                            )
                            return
                        } else {
                            message = res.msg
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })
    }

    /**
     * Requests the country list with no parameters. An empty list is reported as a failure with
     * the same text as a network error.
     */
    fun getCountryList(
        callback: (retorno: ReturnModel) -> Unit
    ) {
        val params : Map<String , Any> = emptyMap()

        val envelope = GenericModel().getListaPais(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, "Erro ao listar paises"))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.getCountriesResponse.getCountriesResult
                        if (res.size > 0) {
                            callback(ReturnModel(true, "", "", "", res))
                            return
                        }

                    }
                    callback(ReturnModel(false, "Erro ao listar paises"))
                }
            })
    }

    /**
     * Requests the classifier field list for the stored login's identity. As in getCountryList, an
     * empty result counts as a failure.
     */
    fun listClassificatorFields(
        callback: (retorno: ReturnModel) -> Unit
    ){
        val user = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil
        )

        val envelope = GenericModel().listaCampoClassificador(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                var message = "Erro ao listar classificadores"
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.listFieldsResponse.listFieldsResult
                        if(res.size > 0) {
                            callback(
                                ReturnModel(
                                    true,
                                    "",
                                    "",
                                    "",
                                    res
                                )
                            )
                            return
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })

    }

    /**
     * Works like listClassificatorFields but uses a different envelope and reads a different
     * result field, and it shares the same error text.
     */
    fun listClassificatorRide(
        callback: (retorno: ReturnModel) -> Unit
    ){
        val user = dataManager.getDataLoginModel()
        val params = mapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to user.perfil
        )

        val envelope = GenericModel().getListaPessoaCampoListagemCorrida(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                var message = "Erro ao listar classificadores"
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, message))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelopeResponse = response.body()
                    if (envelopeResponse != null) {
                        val res = envelopeResponse.body.getListRideFieldsResponse.getListRideFieldsResult
                        if(res.size > 0) {
                            callback(
                                ReturnModel(
                                    true,
                                    "",
                                    "",
                                    "",
                                    res
                                )
                            )
                            return
                        }
                    }
                    callback(ReturnModel(false, message))
                }
            })

    }

    /**
     * Records the credentials and starts the ConnectXmpp service with them as the "user" and "pwd"
     * extras. If a plain start throws IllegalStateException, which Android 8 and later raise for
     * background starts, the code retries as a foreground service on API 26 and up. Android
     * requires a service started that way to call startForeground soon afterward.
     */
    fun connectXmpp(activity: Activity, user: String, password: String) {
        lastUser = user
        lastPassword = password
        val service = Intent(activity.baseContext, ConnectXmpp::class.java)
        service.putExtra("user", user)
        service.putExtra("pwd", password)
        try {
            activity.startService(service)
        } catch (ise: IllegalStateException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(service)
            } else {
                // Below API 26, the retry repeats the same plain startService call.
                activity.startService(service)

            }
        }
    }

    // True once this service has started an XMPP connection, which reConnectXmpp can repeat.
    val isConnected: Boolean
        get() = lastUser != ""

    /**
     * Drops the stored login, so the next start neither revalidates nor reconnects it
     * (verifyLoginData then connects as a guest).
     */
    fun removeUpdateLogin() {
        dataManager.setDataFormLogin(null)
        dataManager.setDataLogin(LoginModel())
    }

    /**
     * Before any connectXmpp call, this passes two empty strings.
     */
    fun reConnectXmpp(activity: Activity) {
        connectXmpp(activity, lastUser, lastPassword)
    }

    /**
     * Uses the saved login form, if there is one, to revalidate the session. It stops without
     * connecting when the form's cdTipoLoginOrigem is "4" or the stored login is "anonimo". A
     * status "0" reply shows a toast and logs out; any other reply connects to XMPP with
     * credentials from the reply. Network failures and null bodies are only logged or ignored.
     */
    fun verifyLoginData(activity: Activity, menuHelper: MenuHelper){
        val loginData = dataManager.dataFormLogin?.toMutableMap()
        var data = dataManager.getDataLoginModel()
        if(loginData != null){
            if(loginData["cdTipoLoginOrigem"].toString() == "4" || data.tipoLogin == "anonimo") {
                return
            }
            // This sets the origin on a copy of the saved login form before it is sent.
            loginData["cdTipoOrigem"] = "6"
            val envelope = GenericModel().login(loginData)

            RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        Log.e("sendLogin", t.message.toString())
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>, loginResponse: Response<GenericResponseEnvelope>) {
                        val envelopeResponse = loginResponse.body()
                        if(envelopeResponse != null) {
                            val loginResult = envelopeResponse.body.loginResponse.loginResult
                            if(loginResult.status == "0") {
                                Toast.makeText(activity, "Erro ao validar login: "+ loginResult.msg, Toast.LENGTH_SHORT).show()
                                // The logout uses the application's DataManager, taken from
                                // MvpApp, rather than this service's field.
                                val appDataManager = (activity.application as MvpApp).getDataManager()
                                logout(appDataManager, menuHelper)
                            } else {
                                // The XMPP user is loginResult.aux followed by a fixed domain and
                                // resource, and the login id becomes the password.
                                val jabber : String = "${loginResult.aux}@chat.example/6.29"
                                val password = loginResult.id
                                connectXmpp(activity, jabber, password)
                            }
                        }
                    }
                })
        } else {
            // With no saved form, the connection uses a random 15-character user and an empty
            // password.
            connectXmpp(activity, Utils.randomString(15), "")
        }
    }

    /**
     * Marks the session logged out, replaces the stored login with an empty LoginModel and then
     * lets menuHelper rebuild the menu for that state. Unlike removeUpdateLogin, it keeps the
     * saved login form.
     */
    fun logout(dataManager: DataManager, menuHelper: MenuHelper){
        dataManager.setLoggedOut()
        dataManager.setDataLogin(LoginModel())
        menuHelper.checkMenuLayout()
    }
}
