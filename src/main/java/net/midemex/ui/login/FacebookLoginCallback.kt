/*
 * Turns a successful Facebook login into an app login. It asks the Graph API for the user's name,
 * e-mail, id and large picture, then passes e-mail, name and id to LoginActivity.requestLogin with
 * origin "2" and an empty password. A missing id or any exception shows an error toast. Cancel and
 * error are only logged.
 */
package net.midemex.ui.login

import android.os.Bundle
import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

class FacebookLoginCallback(private val activity: LoginActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(loginResult: LoginResult) {
        // The lambda runs when the request finishes, after onSuccess has already returned.
        val request = GraphRequest.newMeRequest(loginResult.accessToken){ json, _ ->
            try{
                if(json.has("id")){
                    // JSONObject.get throws when a key is absent, so a missing e-mail or name
                    // lands in the catch below.
                    activity.requestLogin(json.get("email").toString(),"","2",json.get("name").toString(),json.get("id").toString())
                }else{
                    Log.e("FBLOGIN_FAILD",json.toString())
                    activity.errorResponse("Não foi possível entrar com o Facebook.")
                }

            }catch (e: Exception){
                // A profile without e-mail (or no profile at all) cannot sign in.
                e.printStackTrace()
                activity.errorResponse("Não foi possível entrar com o Facebook.")
            }
        }
        val params= Bundle()
        // Without this field list the me-request would not return e-mail.
        params.putString("fields","name,email,id,picture.type(large)")
        request.parameters = params
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("MainActivity","Facebook onCancel.");
    }

    override fun onError(error: FacebookException) {
        Log.e("MainActivity","Facebook onError.");
        Log.e("MainActivity",error.message.toString())

    }

}
