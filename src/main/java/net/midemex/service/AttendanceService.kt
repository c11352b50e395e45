/*
 * Holds the choices for one service request (category, payment method, preferences, schedule) and
 * sends three kinds of asynchronous requests for them: preference options, payment forms and an
 * estimated taximeter value. Each request builds a parameter map from the logged-in user and
 * ConfigService, wraps it in an envelope from GenericModel and hands it to RetrofitGenerator. The
 * answer comes back through a callback as a ReturnModel. The category code from categorySelected
 * goes into the preference and payment requests, so the category should be set before they are
 * made. reset moves the current picks into lastPreferencesList, which then drives
 * preferenceIsSelected and getPreferencesString.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.MapHelper
import net.midemex.model.Category
import net.midemex.model.GenericModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PreferenceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps mutable selection state between calls, so one instance has to be shared by every screen
 * that reads or changes these fields.
 */
class AttendanceService(
    private val dataManager: DataManager,
    private val configService: ConfigService
) {

    /**
     * Source of cdCategorySelected; when it is null the requests send category code 0.
     */
    var categorySelected: Category? = null

    var selectedPayment: PaymentMethod? = null

    /**
     * When true, getEstimatedRate prices the trip at scheduledDate instead of the current time.
     */
    var isSchedule: Boolean = false

    var scheduledDate = Date()

    var hasCategories = false

    /**
     * Replaced by the server list after each successful getPreferences; filterExistingPreferences
     * checks codes against it.
     */
    var listPreferences = ArrayList<PreferenceModel>()

    /**
     * Picks for the current round: getPreferences and reset clear it, and addPreference and
     * removePreference change it.
     */
    var selectedPreferences = ArrayList<PreferenceModel>()

    /**
     * Picks carried over from earlier rounds: reset adds to it and only resetSelections clears it,
     * so it can hold the same code more than once.
     */
    var lastPreferencesList = ArrayList<PreferenceModel>()

    var estimatedValue = ""

    var estimatedDistance = ""

    var cdTaximeterValueEstimated = ""

    var isEstimatedValue = false

    var loadedPreferences = false

    var lastSelectedPayment: PaymentMethod? = null

    var showCreditCardMenu = false

    var showAuthorizationsMenu = false

    /**
     * Ends a selection round but keeps its preference picks in lastPreferencesList; the schedule
     * flag is cleared only when asked.
     */
    fun reset(resetSchedule: Boolean = false) {
        // Must run before selectedPreferences is cleared further down, or the picks would be lost.
        lastPreferencesList.addAll(selectedPreferences)

        if (resetSchedule) {
            isSchedule = false
        }

        categorySelected = null
        selectedPreferences.clear()
        isEstimatedValue = false
    }

    /**
     * Full clear of the payment and carried-over preferences, which reset leaves alone.
     */
    fun resetSelections() {
        selectedPayment = null
        lastPreferencesList.clear()
    }

    /**
     * Loads the preference options for the current category and stores them in listPreferences.
     */
    fun getPreferences(
        activity: Activity,
        callback: (ReturnModel) -> Unit
    ) {
        // The current picks are dropped as soon as the request starts, whether it later succeeds
        // or fails.
        selectedPreferences.clear()

        val dataLogin = dataManager.getDataLoginModel()

        // The app version and origin type are fixed values; the category is 0 when none is
        // selected.
        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "nrVersao" to "6.29",
            "cdAtendimentoCategoria" to cdCategorySelected
        )

        val envelope = GenericModel().getAtendimentoPreferencia(map)
        val call: Call<GenericResponseEnvelope> = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
                callback.invoke(
                    ReturnModel(
                        false,
                        activity.resources.getString(R.string.error_preferences)
                    )
                )
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                // A null body (for example a non-success HTTP answer) takes the error branch
                // below.
                val result = response!!.body()
                if (result != null) {
                    var list = ArrayList<PreferenceModel>()

                    // The `!!` throws a NullPointerException if the body has no preference list,
                    // so that case never reaches either callback.
                    if (result.body?.preferenceResponse?.preferenceResult?.count()!! > 0) {
                        // The response's own list object becomes listPreferences and is passed to
                        // the callback.
                        list = result.body.preferenceResponse.preferenceResult
                    }

                    // Set only on a parsed answer, even when the list is empty.
                    loadedPreferences = true
                    listPreferences = list
                    callback.invoke(
                        ReturnModel(
                            true,
                            "",
                            "",
                            "",
                            list
                        )
                    )
                } else {
                    callback.invoke(
                        ReturnModel(
                            false,
                            activity.resources.getString(R.string.error_preferences)
                        )
                    )
                }
            }
        })
    }

    /**
     * A preference counts as selected if it equals a current pick, or if an earlier round holds
     * the same cdAtendimentoPreferencia code. Example: code 4 in lastPreferencesList makes any
     * model with code 4 selected, even a different object.
     */
    fun preferenceIsSelected(preference: PreferenceModel): Boolean {
        var i = selectedPreferences.firstOrNull {
            it == preference
        }

        if (null == i) {
            i = lastPreferencesList.firstOrNull {
                it.cdAtendimentoPreferencia == preference.cdAtendimentoPreferencia
            }
        }

        return i != null
    }

    /**
     * Equality check keeps the same preference from being added twice to the current picks.
     */
    fun addPreference(preference: PreferenceModel) {
        val i = selectedPreferences.firstOrNull {
            it == preference
        }

        if (null == i) {
            selectedPreferences.add(preference)
        }
    }

    /**
     * Only touches the current picks, so a preference carried in lastPreferencesList still reports
     * as selected.
     */
    fun removePreference(preference: PreferenceModel) {
        selectedPreferences.remove(preference)
    }

    /**
     * Asks the server for the payment forms allowed for the current category and reports success
     * only if one has the same cdFormaPagamento as paymentMethod.
     */
    fun checkIfPaymentExists(
        paymentMethod: PaymentMethod,
        callback: (ReturnModel) -> Unit
    ) {
        val dataLogin = dataManager.getDataLoginModel()

        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdPerfil" to dataLogin.perfil,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "nrVersao" to "6.29",
            "cdAtendimentoCategoria" to cdCategorySelected
        )

        val envelope = GenericModel().getFormaPagamento(map)
        val call: Call<GenericResponseEnvelope> = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                callback.invoke(
                    ReturnModel(
                        false,
                        ""
                    )
                )
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val result = response!!.body()
                if (result != null) {
                    // The `!!` throws if the payment list is missing; an empty list falls through
                    // to the false result.
                    if (result.body?.paymentResponse?.paymentsResult?.count()!! > 0) {
                        var hasPayment = false
                        for (payment in result.body.paymentResponse.paymentsResult) {
                            if (payment.cdFormaPagamento == paymentMethod.cdFormaPagamento) {
                                hasPayment = true
                                break
                            }
                        }

                        if (hasPayment) {
                            callback.invoke(
                                ReturnModel(
                                    true,
                                    ""
                                )
                            )
                            // Return stops the false callback below from also running.
                            return
                        }
                    }
                }

                // Reached on a null body, an empty list or no matching code; the message is always
                // empty.
                callback.invoke(
                    ReturnModel(
                        false,
                        ""
                    )
                )
            }
        })
    }

    /**
     * Same request as checkIfPaymentExists, but returns the whole list of payment forms, or an
     * error text on failure.
     */
    fun getPayments(
        activity: Activity,
        callback: (ReturnModel) -> Unit
    ) {
        val dataLogin = dataManager.getDataLoginModel()

        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdPerfil" to dataLogin.perfil,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "cdApp" to configService.getCdApp(),
            "nrVersao" to "6.29",
            "cdAtendimentoCategoria" to cdCategorySelected
        )

        val envelope = GenericModel().getFormaPagamento(map)
        val call: Call<GenericResponseEnvelope> = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
                callback.invoke(
                    ReturnModel(
                        false,
                        activity.resources.getString(R.string.error_payments)
                    )
                )
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val result = response!!.body()
                if (result != null) {
                    var list = ArrayList<PaymentMethod>()

                    if (result.body?.paymentResponse?.paymentsResult?.count()!! > 0) {
                        list = result.body.paymentResponse.paymentsResult
                    }

                    callback.invoke(
                        ReturnModel(
                            true,
                            "",
                            "",
                            "",
                            list
                        )
                    )
                } else {
                    callback.invoke(
                        ReturnModel(
                            false,
                            activity.resources.getString(R.string.error_payments)
                        )
                    )
                }
            }
        })
    }

    /**
     * Prices the trip from the map's origin to its destination. When estimation is turned off or
     * no destination is set it returns without calling the callback, so callers must not wait for
     * an answer.
     */
    fun getEstimatedRate(
        activity: Activity,
        mapHelper: MapHelper,
        callback: (ReturnModel) -> Unit
    ) {
        // Estimation can be turned off by the "calcula_estimativa" config
        val estimativa = configService.getConfigWithName("calcula_estimativa")
        if (null != estimativa) {
            // Only a case-insensitive "true" keeps estimation on; any other value, such as "1",
            // turns it off, while a missing value leaves it on.
            val parseBoolean = java.lang.Boolean.parseBoolean(estimativa)

            if (!parseBoolean) {
                return
            }
        }


        val dataLogin = dataManager.getDataLoginModel()

        val finalModel = mapHelper.destinationAddressModel

        // Day/month/year with a 24-hour clock; the format uses the device locale and time zone.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        val currentDate = java.util.Date()
        val formattedDate = sdf.format(if (isSchedule) scheduledDate else currentDate)

        // The 0 destination fallbacks are never sent, because the check below returns first when
        // the destination is not set.
        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.getCdFilial(),
            "cdAtendimentoPreferencia" to 0,
            "nrLatOrigem" to mapHelper.initAddressModel.lat,
            "nrLngOrigem" to mapHelper.initAddressModel.lng,
            "nrLatDestino" to if (finalModel.isSet) finalModel.lat else 0,
            "nrLngDestino" to if (finalModel.isSet) finalModel.lng else 0,
            "dtReferencia" to formattedDate
        )

        if (!finalModel.isSet) {
            return
        }

        val envelope = GenericModel().getTaximetroValorEstimado(map)
        val call: Call<GenericResponseEnvelope> = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
                callback.invoke(
                    ReturnModel(
                        false,
                        activity.resources.getString(R.string.error_rate)
                    )
                )
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val result = response!!.body()
                if (result != null) {
                    // The callback gets a one-item list holding the raw estimate result.
                    val list = ArrayList<Any?>()

                    // Plain property access here throws if the body lacks the estimate section.
                    list.add(result.body.estimatedRateResponse.estimatedRateResult)

                    callback.invoke(
                        ReturnModel(
                            true,
                            "",
                            "",
                            "",
                            list
                        )
                    )
                } else {
                    callback.invoke(
                        ReturnModel(
                            false,
                            activity.resources.getString(R.string.error_rate)
                        )
                    )
                }
            }
        })
    }

    /**
     * Read by the preference and payment requests; 0 means no category.
     */
    val cdCategorySelected: Int
        get() {
            return categorySelected?.CdAtendimentoCategoria ?: 0
        }

    /**
     * Joins the carried-over preference codes with "|". Example: codes 3, 7, 9 give "3|7|9", one
     * code 3 gives "3", and an empty list gives "".
     */
    fun getPreferencesString(): String {
        var codes = ""
        val count = lastPreferencesList.size

        if (count > 0) {
            if (count == 1) {
                codes = lastPreferencesList[0].cdAtendimentoPreferencia.toString()
            } else {
                var i = 0
                for (item in lastPreferencesList) {
                    codes += item.cdAtendimentoPreferencia.toString()

                    // Adds a separator after every item except the last, so the string never ends
                    // with "|".
                    if (i < count - 1) {
                        codes += "|"
                    }

                    i++
                }
            }
        }
        return codes
    }

    /**
     * Keeps only the preferences whose code still exists in listPreferences, using the
     * listPreferences objects, and writes the result back into the argument. Example: argument
     * codes [2, 5] and server codes [5, 8] leave [5].
     */
    fun filterExistingPreferences(lastPreferences: ArrayList<PreferenceModel>): ArrayList<PreferenceModel> {
        val filteredPreferences = ArrayList<PreferenceModel>()

        for (preference in lastPreferences) {
            for (existingPreference in listPreferences) {
                if (existingPreference.cdAtendimentoPreferencia == preference.cdAtendimentoPreferencia) {
                    filteredPreferences.add(existingPreference)
                }
            }
        }

        // Safe to clear, since filteredPreferences is a separate list; a caller that passes
        // lastPreferencesList has it updated in place.
        lastPreferences.clear()
        lastPreferences.addAll(filteredPreferences)
        return filteredPreferences
    }

}
