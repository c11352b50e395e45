/*
 * Sends login requests through the shared Retrofit API and turns each asynchronous reply into a
 * view action. startLogin builds its envelope from a map of login fields, while sendAnonymousLogin
 * sends an envelope it is given. On success, both paths save the returned id, start an XMPP
 * connection and call setLoginData with finishLogin as its callback. finishLogin either marks the
 * user logged in and opens the main screen, or shows an error. The callbacks run later, after
 * enqueue, and read mvpView at that moment.
 */
package net.midemex.ui.login

import android.app.Activity
import android.util.Log

import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter<V : LoginMvpView> constructor(dataManager: DataManager,
            configService: ConfigService)
    : BasePresenter<V>(dataManager), LoginMvpPresenter<V> {

    /**
     * Built once for each presenter from the same dataManager and configService, and shared by
     * both login paths for the XMPP connection and setLoginData.
     */
    private val userService = UserService(dataManager, configService)

    /**
     * data should hold cdTipoLoginOrigem, dsNome, dsLogin and providerUserId; a missing key
     * reaches the register screen as the text "null" through toString. For example, status "0"
     * with cdTipoLoginOrigem "2" opens registration, while with "1" it shows the server's msg.
     */
    override fun startLogin(data: MutableMap<String, Any>, activity: Activity) {
        val envelope = GenericModel().login(data)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {
            // A network failure is logged when the throwable carries a message, and the view is
            // told.
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                t!!.message?.let {
                    Log.e("sendLogin", t.message.toString())
                }
                mvpView!!.errorResponse("Falha de conexão. Tente novamente.")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, loginResponse: Response<GenericResponseEnvelope>?) {
                // Retrofit leaves body() null for a non-success HTTP code, so such replies fall to
                // the elvis branch with the server error text.
                loginResponse!!.body()?.let { body ->
                    body.body.loginResponse.loginResult.let {
                        // The status string selects the outcome: "0" means registration or an
                        // error, "1" means success, and any other value opens the confirmation
                        // screen.
                        if (it.status == "0") {
                            // login origin other than "1" still needs a registration
                            if (data["cdTipoLoginOrigem"] != "1") {
                                mvpView!!.openRegisterActivity(data["dsNome"].toString(), data["dsLogin"].toString(), data["cdTipoLoginOrigem"].toString(), data["providerUserId"].toString())
                            } else {
                                mvpView!!.errorResponse(it.msg)
                            }
                        } else if (it.status == "1") {
                            val id = it.id
                            val aux = it.aux
                            // The id and the whole login map are stored before setLoginData
                            // starts, and setLoginData later reports back through finishLogin.
                            dataManager.saveId(id)
                            dataManager.setDataFormLogin(data)
                            // The XMPP user is aux followed by a fixed suffix, with the login id
                            // passed alongside.
                            userService.connectXmpp(activity, aux + "@portal.example/6.29", id)
                            // "comum" tags the regular path; the anonymous path passes "anonimo"
                            // instead.
                            userService.setLoginData(activity, id, "comum", this@LoginPresenter::finishLogin)
                        } else {
                            mvpView!!.openConfirmationActivity()
                        }
                    }
                } ?: mvpView!!.errorResponse("Erro no servidor. Tente novamente.")
            }
        })
    }

    /**
     * Callback from setLoginData. A failed result leaves the user logged out and shows its
     * message. An extra equal to "showAuthorizations" makes the main screen check
     * authorizations.
     */
    fun finishLogin(returned: ReturnModel) {
        if (returned.success) {
            dataManager.setLoggedIn()
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        } else {
            mvpView!!.errorResponse(returned.message.toString())
        }
    }

    /**
     * The model is sent as given. Status "0" shows the server message, and any other status counts
     * as success. Unlike startLogin, no login map is stored.
     */
    override fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                t!!.message?.let {
                    Log.e("sendLogin", t.message.toString())
                }
                mvpView!!.errorResponse("Falha de conexão. Tente novamente.")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, loginResponse: Response<GenericResponseEnvelope>?) {
                loginResponse!!.body()?.let { body ->
                    if (body.body.loginAnonymousResponse.loginAnonimoResult.status == "0") {
                        mvpView!!.errorResponse(body.body.loginAnonymousResponse.loginAnonimoResult.msg)
                    } else {
                        val id = body.body.loginAnonymousResponse.loginAnonimoResult.id
                        dataManager.saveId(id)
                        // Anonymous sessions connect to XMPP with a random 15-character user and
                        // an empty id.
                        userService.connectXmpp(activity, Utils.randomString(15), "")
                        userService.setLoginData(activity, id, "anonimo", this@LoginPresenter::finishLogin)
                    }
                } ?: mvpView!!.errorResponse("Erro no servidor. Tente novamente.")
            }
        })
    }
}
