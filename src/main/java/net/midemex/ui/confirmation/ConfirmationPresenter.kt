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

        val mService = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)

        mService.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // A transport failure is only logged, and the view receives no callback.
                Log.e("sendLogin", t.message.toString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                loginResponse: Response<GenericResponseEnvelope>
            ) {

                val result = loginResponse.body()
                // A null body means neither view callback is called.
                if (result != null) {

                    // Status "0" is the only failure signal. Its msg goes to errorResponse and
                    // login is not opened.
                    if (result.body.confirmationResponseModel.confirmationResult.status == "0") {
                        mvpView!!.errorResponse(result.body.confirmationResponseModel.confirmationResult.msg)
                        return
                    }

                    // Any other status counts as success, and a null msg falls back to "Sucesso".
                    if (result.body.confirmationResponseModel.confirmationResult.msg != null) {
                        mvpView!!.openLoginActivity(result.body.confirmationResponseModel.confirmationResult.msg)
                        return
                    } else {
                        mvpView!!.openLoginActivity("Sucesso")
                    }
                }
            }
        })
    }
}
