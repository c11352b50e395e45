/*
 * Gives the app one typed entry point to values persisted through SharedPrefsHelper. Flags, ids
 * and coordinates pass straight through. The login model, the login form map and the address
 * history are turned into JSON with Gson on write and parsed back on read. A stored empty string
 * marks a value never written, so the JSON readers check for it before parsing. The result of
 * getUserData feeds checkUserLogged, which also needs the logged-in flag set through setLoggedIn
 * or setLoggedInMode.
 */
package net.midemex.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel

class DataManager(internal var mSharedPrefsHelper: SharedPrefsHelper) {

    /**
     * Reads the value written by saveId, which the helper keeps under its email key; it is null
     * until saveId runs.
     */
    fun getId(): String? {
        return mSharedPrefsHelper.getEmail()
    }

    val loggedInMode: Boolean?
        get() = mSharedPrefsHelper.getLoggedInMode()

    val jabberId: String?
        get() = mSharedPrefsHelper.getJabberId()

    fun getDataLogin(): String? {
        return mSharedPrefsHelper.getDataLogin()
    }


    fun clear() {
        mSharedPrefsHelper.clear()
    }

    fun saveId(id: String) {
        mSharedPrefsHelper.putEmail(id)
    }

    fun setLoggedIn(){
        mSharedPrefsHelper.setLoggedInMode(true)
    }

    fun setLoggedOut(){
        mSharedPrefsHelper.setLoggedInMode(false)
    }

    fun setLoggedInMode(loggedIn: Boolean) {
        mSharedPrefsHelper.setLoggedInMode(loggedIn)
    }

    /**
     * The stored login (or the given one), for checkUserLogged: success when it has a user id, the
     * login as JSON in data.
     */
    fun getUserData(user: LoginModel?): ReturnModel {
        // A null argument falls back to the login last saved by setDataLogin.
        val data = user ?: getDataLoginModel()
        return ReturnModel(data.id != "", "", Gson().toJson(data))
    }

    /**
     * Whether the user read by getUserData is still logged in on this device.
     */
    fun checkUserLogged(userData: ReturnModel): ReturnModel {
        // Both checks must hold, and a null flag counts as logged out.
        val logged = userData.success && loggedInMode == true
        return ReturnModel(logged, if (logged) "" else "Usuário não está logado")
    }

    fun setLastLat(lat: Double){
        mSharedPrefsHelper.setLastLat(lat)
    }

    fun getLastLat(): Double? {
        return mSharedPrefsHelper.getLastLat()
    }

    fun setLastLng(lng: Double){
        mSharedPrefsHelper.setLastLng(lng)
    }

    fun getLastLng(): Double? {
        return mSharedPrefsHelper.getLastLng()
    }

    var requestedLocation: Boolean?
        get() = mSharedPrefsHelper.getRequestedLocation()
        set(requested) {
            // Assigning null stores false.
            mSharedPrefsHelper.setRequestedLocation(requested == true)
        }

    fun setDataLogin(data: LoginModel) {
        val jsonData = Gson().toJson(data)
        mSharedPrefsHelper.setDataLogin(jsonData)
    }

    fun getDataLoginModel(): LoginModel {
        // An unset entry reads as an empty string, which is swapped for "{}" so Gson builds a
        // LoginModel with default fields instead of returning null.
        return Gson().fromJson(if(mSharedPrefsHelper.getDataLogin() == "") "{}" else mSharedPrefsHelper.getDataLogin(), LoginModel::class.java)
    }

    fun setDataFormLogin(data: Map<String, Any>?) {
        val jsonData = Gson().toJson(data)
        mSharedPrefsHelper.setDataFormLogin(jsonData)
    }

    val dataFormLogin: Map<String, Any>?
        get() {
            val gson = Gson()
            // An unset entry returns a fresh empty map. Otherwise the TypeToken keeps the generic
            // type for Gson, which parses untyped JSON numbers into Double values.
            return if(mSharedPrefsHelper.getDataFormLogin() == "") mutableMapOf()
            else gson.fromJson(mSharedPrefsHelper.getDataFormLogin(), object : TypeToken<MutableMap<String, Any>>() {}.type)
        }

    fun setHistoricAddress(address: ArrayList<String>) {
        val jsonData = Gson().toJson(address)
        mSharedPrefsHelper.setHistoricAddress(jsonData)
    }

    fun getHistoricAddress(): ArrayList<String> {
        val gson = Gson()
        // Uses the same empty-string check as the other readers, giving an empty list when no
        // history was saved.
        return if(mSharedPrefsHelper.getHistoricAddress() == "") arrayListOf()
        else gson.fromJson(mSharedPrefsHelper.getHistoricAddress(), object : TypeToken<ArrayList<String>>() {}.type)
    }


    fun setPaymentMethod(jsonData: String) {
        mSharedPrefsHelper.setPaymentMethod(jsonData)
    }

    fun setJabberId(id: String) {
        mSharedPrefsHelper.setJabberId(id)
    }

    var seeTermsOfUse: Boolean?
        get() = mSharedPrefsHelper.getSeeTermsOfUse()
        set(see) {
            mSharedPrefsHelper.setSeeTermsOfUse(see == true)
        }

}
