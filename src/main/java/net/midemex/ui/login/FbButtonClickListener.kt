package net.midemex.ui.login

import android.view.View
import com.facebook.CallbackManager
import com.facebook.login.LoginManager

/**
 * The Facebook button of the login screen: a fresh Facebook login whose result the activity
 * forwards to its callbackManager, and FacebookLoginCallback then signs in with the account.
 */
class FbButtonClickListener(private val activity: LoginActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val loginManager = LoginManager.getInstance()
        loginManager.logOut()
        activity.callbackManager = CallbackManager.Factory.create()
        loginManager.registerCallback(activity.callbackManager, FacebookLoginCallback(activity))
        loginManager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }
}
