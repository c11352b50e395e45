/*
 * Sends a registration request asynchronously and turns the reply into view calls. sendRegister
 * enqueues the request envelope. On a reply, a result with status "0" shows its message. Otherwise
 * the user is either logged in through UserService or sent to confirmation. finishLogin is the
 * callback UserService receives, and it marks the login and opens the main screen. Every view call
 * dereferences mvpView with !!, so a view must be attached when a callback arrives.
 */
package net.midemex.ui.register

import android.app.Activity
import android.util.Log

import net.midemex.data.DataManager
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterPresenter<V : RegisterMvpView>(dataManager: DataManager, configService: ConfigService) : BasePresenter<V>(dataManager), RegisterMvpPresenter<V> {

    /**
     * Built once per presenter from the same DataManager and ConfigService, and used only after an
     * accepted register to load the login data.
     */
    private val userService = UserService(dataManager, configService)

    override fun sendRegister(data: Map<String, Any>, model: RequestGenericEnvelope, completeRegister: Boolean, activity: Activity) {

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(model)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        // A network failure is logged and reaches the view as an error.
                        Log.e("sendRegister", t.message.toString())
                        mvpView!!.errorRegister("Falha de conexão. Tente novamente.")
                    }

                    override fun onResponse(call: Call<GenericResponseEnvelope>, registerResponse: Response<GenericResponseEnvelope>) {

                        // Null at any step (no body, no register result) reaches the view as an
                        // error.
                        val returned = registerResponse.body()?.body?.registerResponseModel?.registerResult

                        if (returned != null) {

                            val userId = returned.id
                            Log.d("USER REGISTER: ", "${returned} ${data["providerUserId"]}")

                            // Only the exact status "0" is a refusal, and any other value counts
                            // as accepted.
                            if (returned.status == "0") {
                                mvpView!!.errorRegister(returned.msg)
                            } else {
                                // Logs in at once when completeRegister is set or providerUserId
                                // is present and not "". For example, completeRegister false with
                                // no providerUserId leads to the confirmation screen.
                                if (completeRegister || (data["providerUserId"] != null && data["providerUserId"] != "")) {
                                    dataManager.saveId(userId)
                                    dataManager.setDataFormLogin(data)
                                    // The id and form data are stored first. setLoginData then
                                    // reports its outcome through finishLogin rather than
                                    // returning it.
                                    userService.setLoginData(activity, userId, "comum", this@RegisterPresenter::finishLogin)
                                } else {
                                    mvpView!!.openConfirmActivity()
                                }
                            }
                        } else {
                            mvpView!!.errorRegister("Erro no servidor. Tente novamente.")
                        }
                    }
                })
    }

    /**
     * Only a successful result marks the user logged in and opens the main screen. A failed one
     * shows its message.
     */
    internal fun finishLogin(returned: ReturnModel) {
        if (returned.success) {
            dataManager.setLoggedIn()
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        } else {
            mvpView!!.errorRegister(returned.message.toString())
        }
    }
}
