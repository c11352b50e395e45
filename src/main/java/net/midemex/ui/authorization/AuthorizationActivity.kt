/*
 * Shows the user's authorizations and returns a result when one is changed. onCreate builds an
 * AuthorizationPresenter from the app's dataManager and configService, attaches itself as the
 * view, and passes itself to the presenter to fill the list. The remove button and a tap on a list
 * entry both end in closeAuth. The entry tap reaches it through the presenter's view callback.
 * closeAuth finishes the screen with RESULT_LOGIN_AUTHORIZATION_CODE and an updateMenu extra.
 */
package net.midemex.ui.authorization

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AutorizationsModel
import net.midemex.service.UserService
import net.midemex.util.Constants

class AuthorizationActivity : AppCompatActivity(), AuthorizationMvpView {

    private lateinit var mAuthorizationPresenter: AuthorizationPresenter<AuthorizationMvpView>
    private lateinit var dataManager: DataManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorization)

        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService

        mAuthorizationPresenter = AuthorizationPresenter(dataManager, configService)
        // The presenter must be attached before getAuthorizations, because its item clicks call
        // closeAuth on the attached view.
        mAuthorizationPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        findViewById<AppCompatButton>(R.id.buttonRemoveAuth).setOnClickListener {
            val userService = UserService(dataManager, configService)
            // Passes an empty AutorizationsModel, null and true to changeAuthorization, then
            // closes at once without waiting for any outcome.
            userService.changeAuthorization(AutorizationsModel(), null, true)
            closeAuth("")
        }

        getAuthorizations()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow only finishes and sets no result, unlike closeAuth.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getAuthorizations() {

        mAuthorizationPresenter.getAuthorizations(this)
    }

    override fun closeAuth(msg: String) {
        val returnIntent = Intent()
        // msg is ignored; the result carries only the updateMenu flag.
        returnIntent.putExtra("updateMenu", true)
        setResult(Constants.RESULT_LOGIN_AUTHORIZATION_CODE, returnIntent)
        finish()
    }
}
