/*
 * Loads preferences from the AttendanceService held by the application and shows them in a
 * RecyclerView, marking each one as selected or not. getPreferences stores the activity, shows a
 * loading indicator unless the service has already loaded preferences, and asks the service for
 * the list with setPreferences as the callback. setPreferences builds the list and the adapter,
 * and clicks in the adapter add the preference to the service's selection or remove it.
 */
package net.midemex.ui.preference

import android.app.Activity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.taxidigitaltdpt.R

import java.util.ArrayList

import net.midemex.MvpApp
import net.midemex.adapter.PreferenceAdapter
import net.midemex.data.DataManager
import net.midemex.model.PreferenceModel
import net.midemex.model.ReturnModel
import net.midemex.service.AttendanceService
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PreferencePresenter<V: PreferenceMvpView>(dataManager: DataManager):
    BasePresenter<V>(dataManager), PreferenceMvpPresenter<V> {

    lateinit var attendanceService: AttendanceService
    private var mActivity:Activity =
        AuthorizationActivity()

    override fun getPreferences(activity: Activity) {
        attendanceService = (activity.application as MvpApp).attendanceService
        mActivity = activity
        doAsync {
            // The loading indicator is posted to the UI thread, while the service call itself is
            // made from the background block.
            uiThread { if(!attendanceService.loadedPreferences)  Utils.loading(mActivity) }
            attendanceService.getPreferences(mActivity, this@PreferencePresenter::setPreferences)
        }
    }

    lateinit var listAdapter: PreferenceAdapter
    /**
     * Items are only ever appended here; nothing in this class clears the list.
     */
    private val myList: MutableList<PreferenceModel>  = ArrayList()

    fun setPreferences(returned: ReturnModel) {
        if(returned.success && returned.dataList.size > 0) {
            for (item in returned.dataList) {
                val pref = item as PreferenceModel
                pref.isSelected = attendanceService.preferenceIsSelected(pref)
                myList.add(pref)
                // Each item the service reports as selected is passed to addPreference as well as
                // being marked on the model.
                if(pref.isSelected) attendanceService.addPreference(pref)
            }
            val recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)

            listAdapter = PreferenceAdapter(myList) { preference: PreferenceModel, selected: Boolean ->
                clickPreference(preference, selected)
            }

            recyclerView.layoutManager = LinearLayoutManager(mActivity)
            recyclerView.adapter = listAdapter
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
            Utils.loaded(mActivity)
        }else{
            // Runs when the call fails or when it returns an empty list.
            Utils.noData(mActivity)
        }
    }

    private fun clickPreference(preference: PreferenceModel, selected: Boolean){
        if(selected) attendanceService.addPreference(preference)
        else attendanceService.removePreference(preference)
    }
}
