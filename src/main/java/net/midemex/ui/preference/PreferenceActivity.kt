/*
 * Shows the list of preferences by handing itself to a PreferencePresenter, which loads the data
 * and fills the layout's RecyclerView. The presenter must be attached before getPreferences runs.
 * Leaving by the back press or by the up button both set RESULT_PREFERENCE_CODE, so the calling
 * screen gets the same result either way.
 */
package net.midemex.ui.preference

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class PreferenceActivity : AppCompatActivity(), PreferenceMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mPreferencePresenter: PreferencePresenter<PreferenceMvpView>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        dataManager = (application as MvpApp).dataManager
        mPreferencePresenter = PreferencePresenter(dataManager)
        mPreferencePresenter.onAttach(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        getPreferences()
    }

    override fun onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity, so the result is in place
        // when it closes.
        setResult(Constants.RESULT_PREFERENCE_CODE, Intent())
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Constants.RESULT_PREFERENCE_CODE, Intent())
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getPreferences(){
        mPreferencePresenter.getPreferences(this)
    }
}
