/*
 * Sends a request through the Retrofit API asynchronously and turns the outcome into exactly one
 * view callback. A transport failure or a null body goes to errorResponse with a fixed message. A
 * body whose status is "0" goes to errorResponse with the server's message. Any other body goes to
 * openLoginActivity with the server's message, or a fixed success text when that is null. Every
 * callback dereferences mvpView with !!, so the view must still be attached when the answer
 * arrives.
 */
package net.midemex.ui.confirmation

import android.util.Log

import net.midemex.data.DataManager
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmationPresenter<V: ConfirmationMvpView>(dataManager: DataManager): BasePresenter<V>(dataManager), ConfirmationMvpPresenter<V>{

    override fun sendRequest(model: RequestGenericEnvelope) {

        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // A transport failure is logged and reaches the view as an error.
                Log.e("sendLogin", t.message.toString())
                mvpView!!.errorResponse("Falha de conexão. Tente novamente.")
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {

                val result = response.body()
                // A null body (an HTTP error) reaches the view as an error.
                if (result != null) {

                    // Status "0" is the only value treated as failure; any other status, including
                    // an empty one, counts as success.
                    if (result.body.confirmationResponseModel.confirmationResult.status == "0") {
                        mvpView!!.errorResponse(result.body.confirmationResponseModel.confirmationResult.msg)
                        return
                    }

                    // A null msg is replaced by a fixed success text, so the view always gets a
                    // non-null message.
                    if (result.body.confirmationResponseModel.confirmationResult.msg != null) {
                        mvpView!!.openLoginActivity(result.body.confirmationResponseModel.confirmationResult.msg)
                        return
                    } else {
                        mvpView!!.openLoginActivity("Sucesso")
                    }
                } else {
                    mvpView!!.errorResponse("Erro no servidor. Tente novamente.")
                }
            }
        })
    }
}
