/*
 * Callback passed to UserService.getCountryList; it limits RegisterActivity's country picker to
 * the returned countries and keeps the activity's errorPhone flag in step with phone validity.
 */
package net.midemex.ui.register

import com.hbb20.CountryCodePicker

import kotlinx.android.synthetic.main.activity_register.*

import net.midemex.model.CountryModel
import net.midemex.model.ReturnModel

internal class RegisterCountryListCallback(private val activity: RegisterActivity) : (ReturnModel) -> Unit {

    override fun invoke(returned: ReturnModel) {
        // An empty list leaves the picker unchanged and installs no validity listener, so
        // errorPhone stays false. Each item is cast to CountryModel, and two items give "XX,YY,".
        if(returned.dataList.size > 0){
            var countries = ""
            returned.dataList.forEach {
                countries += (it as CountryModel).dsSigla + ","
            }
            activity.dddCCP.setCountryPreference(countries)
            activity.dddCCP.resetToDefaultCountry()
            activity.dddCCP.setPhoneNumberValidityChangeListener(CountryCodePicker.PhoneNumberValidityChangeListener { isValidNumber ->
                activity.errorPhone = !isValidNumber
            })
        }
    }
}
