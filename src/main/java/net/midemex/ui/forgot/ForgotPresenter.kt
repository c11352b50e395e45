/*
 * Sends the request envelope asynchronously through Retrofit and turns each outcome into exactly
 * one call on the attached view. A network failure or a missing body becomes an error message.
 * Otherwise the status string of the forgot result chooses between an error, a return to login, or
 * the confirmation screen.
 */
package net.midemex.ui.forgot

import android.util.Log
import net.midemex.data.DataManager
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPresenter<V : ForgotMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), ForgotMvpPresenter<V> {

    override fun sendRequest(model: RequestGenericEnvelope) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("sendLogin", t.message.toString())
                mvpView!!.errorResponse("Falha de conexão. Tente novamente.")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                // For a non-2xx response, Retrofit's body() returns null, so server errors also
                // end up in the final else branch.
                val result = response.body()
                if (result != null) {
                    // Status "0" reports the server's msg as an error, or "Erro" when msg is null.
                    // Status "1" goes back to login with msg, or "Sucesso" when msg is null.
                    if (result.body.forgotResponseModel.forgotResult.status == "0") {

                        if (result.body.forgotResponseModel.forgotResult.msg != null)
                            mvpView!!.errorResponse(result.body.forgotResponseModel.forgotResult.msg)
                        else
                            mvpView!!.errorResponse("Erro")

                    } else if (result.body.forgotResponseModel.forgotResult.status == "1") {

                        if (result.body.forgotResponseModel.forgotResult.msg != null)
                            mvpView!!.openLoginActivity(result.body.forgotResponseModel.forgotResult.msg)
                        else
                            mvpView!!.openLoginActivity("Sucesso")

                    } else
                        mvpView!!.openConfirmationActivity()
                } else
                    mvpView!!.errorResponse("Erro no servidor. Tente novamente.")
            }
        })
    }
}
