/*
 * Loads the authorization form fields for one authorized person from the web service and keeps
 * them in memory with a loaded flag. getForms sends the login data, the branch code from the
 * application's ConfigService and, when set, the contract number. It then links child fields to
 * their parents before storing the list through setFormAut and handing it to the callback. A
 * separate nested list of forms is filled only through setArrayFormAut and edited field by field
 * through setArrayFormFieldValue.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log

import java.util.ArrayList

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ClassificatorsFormService(private val dataManager: DataManager, private val contractNumber: String) {

    private var formAut: ArrayList<FormAuthorization> = ArrayList()
    private var arrayFormAut: ArrayList<ArrayList<FormAuthorization>> = ArrayList<ArrayList<FormAuthorization>>()
    /**
     * getForms sets this true on any reply with a body, even one with no fields.
     */
    private var fieldsLoaded: Boolean = false

    init {
        formAut = ArrayList<FormAuthorization>()
        arrayFormAut = ArrayList<ArrayList<FormAuthorization>>()
    }

    fun getFieldsLoaded(): Boolean {
        return fieldsLoaded
    }

    fun setFieldsLoaded(fieldsLoaded: Boolean) {
        this.fieldsLoaded = fieldsLoaded
    }

    fun getFormAut(): ArrayList<FormAuthorization> {
        return formAut
    }

    fun setFormAut(formAut: ArrayList<FormAuthorization>) {
        this.formAut = formAut
    }

    fun getArrayFormAut(): ArrayList<ArrayList<FormAuthorization>> {
        return arrayFormAut
    }

    fun setArrayFormAut(arrayFormAut: ArrayList<ArrayList<FormAuthorization>>) {
        this.arrayFormAut = arrayFormAut
    }

    fun getForms(cdPessoaAutorizado: Int, activity: Activity, callback: (ReturnModel)->Unit) {
        val dataLogin = dataManager.getDataLoginModel()
        val params = mutableMapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to cdPessoaAutorizado,
            "cdPerfil" to dataLogin.perfil,
            "cdTipoOrigem" to "6",
            "cdFilial" to (activity.application as MvpApp).configService.getCdFilial()
        )

        // An empty contract number or 0 leaves nrContrato out of the request, which is why params
        // is mutable.
        if (contractNumber != "" && contractNumber != "0") {
            params["nrContrato"] = contractNumber
        }

        val envelope = GenericModel().getDetCorridaAutorizacao(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, activity.getResources().getString(R.string.error_forms)))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    response.body()?.let {
                        var fields = ArrayList<FormAuthorization>()
                        var i = 0

                        // An empty result keeps the fresh empty list, so the call still succeeds
                        // with no fields and marks them loaded.
                        if(it.body.getFormAutorizationsResponse.getFormAutorizationsResult.size > 0) {
                            fields = it.body.getFormAutorizationsResponse.getFormAutorizationsResult

                            // Mark each parent field with the index of its child field
                            for(field in fields) {
                                // cdTipoCampoPai is the parent's 1-based position, with 0 meaning
                                // none: a field at index 3 with cdTipoCampoPai 2 sets
                                // fields[1].campoFilho to 3. A value above the list size throws
                                // IndexOutOfBoundsException, and a parent with several children
                                // keeps the last child's index.
                                if(field.cdTipoCampoPai != 0 ){
                                    fields[field.cdTipoCampoPai - 1].campoFilho = i
                                }
                                i++
                            }
                        }

                        setFieldsLoaded(true)
                        setFormAut(fields)
                        callback(ReturnModel(true, "", "", "", list = fields))
                        return
                    }

                    // Reached only when the body is null.
                    callback(ReturnModel(false, activity.getResources().getString(R.string.error_forms)))
                }
            })
    }

    /**
     * index picks the form in the nested list and formPosition the field within it; both must be
     * in range or the call throws.
     */
    fun setArrayFormFieldValue(index: Int, formPosition: Int, value: String) {
        arrayFormAut[index][formPosition].dsPessoaCampoLista = value
    }
}
