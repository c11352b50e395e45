/*
 * Wraps one private SharedPreferences file and exposes a getter and setter for each key defined in
 * the companion object. Every setter opens an editor and calls apply, so later reads see the new
 * value at once while the disk write happens in the background. Getters supply their own defaults,
 * and the string defaults matter to callers: most return an empty string when unset, which
 * DataManager treats as nothing stored. clear wipes the whole file, including the logged-in flag.
 */
package net.midemex.data

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsHelper {

    private val mSharedPreferences: SharedPreferences

    constructor(context: Context) {
        mSharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
    }

    fun getEmail(): String? {
        // Unlike the other string getters, this defaults to null rather than an empty string.
        return mSharedPreferences.getString(EMAIL, null)
    }

    fun getJabberId(): String? {
        return mSharedPreferences.getString(JABBERID, "")
    }

    fun setJabberId(jabberId: String?) {
        mSharedPreferences.edit().putString(JABBERID, jabberId).apply()
    }

    fun getLastLat(): Double? {
        // SharedPreferences has no double type, so coordinates travel as text: setLastLat(-23.5)
        // stores "-23.5" and this reads back -23.5, while an unset key parses "0.0" to 0.0.
        return mSharedPreferences.getString(LAST_LAT, "0.0")?.toDouble()
    }
    fun setLastLat(lastLat: Double?) {
        mSharedPreferences.edit().putString(LAST_LAT, lastLat.toString()).apply()
    }

    fun getLastLng(): Double? {
        return mSharedPreferences.getString(LAST_LNG, "0.0")?.toDouble()
    }

    fun setLastLng(lastLng: Double?) {
        mSharedPreferences.edit().putString(LAST_LNG, lastLng.toString()).apply()
    }

    fun getLoggedInMode(): Boolean {
        return mSharedPreferences.getBoolean(LOGGED_IN_MODE, false)
    }

    fun setLoggedInMode(loggedIn: Boolean) {
        mSharedPreferences.edit().putBoolean(LOGGED_IN_MODE, loggedIn).apply()
    }

    fun getPaymentMethod(): String? {
        return mSharedPreferences.getString(PAYMENT_METHOD, "")
    }

    fun setPaymentMethod(jsonString: String?) {
        mSharedPreferences.edit().putString(PAYMENT_METHOD, jsonString).apply()
    }

    fun getDataLogin(): String? {
        return mSharedPreferences.getString(DATA_LOGIN, "")
    }

    fun setDataLogin(jsonString: String?) {
        mSharedPreferences.edit().putString(DATA_LOGIN, jsonString).apply()
    }

    fun getDataFormLogin(): String? {
        return mSharedPreferences.getString(DATA_FORM_LOGIN, "")
    }

    fun setDataFormLogin(jsonString: String?) {
        mSharedPreferences.edit().putString(DATA_FORM_LOGIN, jsonString).apply()
    }

    fun getHistoricAddress(): String? {
        return mSharedPreferences.getString(HITORIC_ADDRESS, "")
    }

    fun setHistoricAddress(jsonString: String?) {
        mSharedPreferences.edit().putString(HITORIC_ADDRESS, jsonString).apply()
    }

    fun getRequestedLocation(): Boolean {
        return mSharedPreferences.getBoolean(REQUEST_LOCATION, false)
    }

    fun setRequestedLocation(value: Boolean) {
        mSharedPreferences.edit().putBoolean(REQUEST_LOCATION, value).apply()
    }

    fun getSeeTermsOfUse(): Boolean {
        // Defaults to true, unlike the other two Boolean flags, so this reads true until it is set
        // false.
        return mSharedPreferences.getBoolean(SEE_TERMS_OF_USE, true)
    }

    fun setSeeTermsOfUse(value: Boolean) {
        mSharedPreferences.edit().putBoolean(SEE_TERMS_OF_USE, value).apply()
    }

    fun clear() {
        mSharedPreferences.edit().clear().apply()
    }

    fun putEmail(email: String) {
        mSharedPreferences.edit().putString(EMAIL, email).apply()
    }

    companion object {

        /**
         * These strings are the stored key names, so changing one leaves data already saved under
         * the old name unreachable.
         */
        val MY_PREFS = "MY_PREFS"
        val DATA_LOGIN = "DATA_LOGIN"
        val DATA_FORM_LOGIN = "DATA_FORM_LOGIN"
        val HITORIC_ADDRESS = "HITORIC_ADDRESS"
        val EMAIL = "EMAIL"
        val JABBERID = "JABBER_ID"
        val LOGGED_IN_MODE = "LOGGED_IN_MODE"
        val PAYMENT_METHOD = "PAYMENT_METHOD"
        val REQUEST_LOCATION = "REQUEST_LOCATION"
        val SEE_TERMS_OF_USE = "SEE_TERMS_OF_USE"
        val LAST_LAT = "LAST_LAT"
        val LAST_LNG = "LAST_LNG"

    }

}
