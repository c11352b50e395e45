/*
 * Loads the user's profile through UserService and shows it as tabs in a ViewPager tied to a
 * TabLayout. onCreate takes dataManager and the config service from the MvpApp application, builds
 * userService, and then calls getPerfilData. If the call fails, its message is shown in a toast
 * and no tabs are built. If it succeeds, the first dataList entry becomes userData and checkPerfil
 * builds the adapter. checkPerfil removes tabs based on login mode and flags on userData before
 * attaching the adapter, so it must run only after userData is set.
 */
package net.midemex.ui.perfil

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.PerfilTabsAdapter
import net.midemex.data.DataManager
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService

class PerfilActivity : AppCompatActivity(), PerfilMvpView {

    lateinit var dataManager: DataManager

    private lateinit var fragmentAdapter: PerfilTabsAdapter
    private lateinit var userService: UserService
    private val TAG = "TAG_PERSONAL_ACT"

    /**
     * Starts as an empty model and is replaced only when the service call succeeds; the adapter
     * gets whatever value it holds when checkPerfil runs.
     */
    var userData = PersonalDataModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)
        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        getPerfilData()
    }

    private fun getPerfilData(){
        userService.getPerfilData {
            if(!it.success){
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }else{
                userData = it.dataList[0] as PersonalDataModel
                checkPerfil()
            }
        }
    }

    private fun checkPerfil() {

        // Build the tab adapter
        fragmentAdapter = PerfilTabsAdapter(supportFragmentManager, this,  userData, userService)
        // Becomes true only in logged-in mode when stSenhaPortal is 1, the login type is not
        // "anonimo" and cdTipoLoginOrigem is neither 2 nor 3.
        var showChangePass = false

        val dataLogin = dataManager.getDataLoginModel()
        if(dataManager.loggedInMode!!){
            if(userData.stSenhaPortal == 1 &&
                    dataLogin.tipoLogin != "anonimo"
                    && userData.cdTipoLoginOrigem != 2 && userData.cdTipoLoginOrigem != 3){
                showChangePass = true
            }
        }

        // Tabs are [info, portal password, authorization password]: the authorization tab is the
        // last one, and the portal password tab stays at index 1 either way.
        if(!(dataManager.loggedInMode!! && userData.stSenhaAutorizacao == 1)){
            fragmentAdapter.remove()
        }

        // Example: logged in with stSenhaAutorizacao 0 and stSenhaPortal 0, both removals run and
        // only the info tab remains.
        if(!showChangePass){
            fragmentAdapter.remove(1)
        }

        val viewpager_ride = findViewById<ViewPager>(R.id.viewpager_ride)
        viewpager_ride.adapter = fragmentAdapter

        // Set the ViewPager into the TabLayout
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager_ride))
    }

    /**
     * The action bar up button closes the activity; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
