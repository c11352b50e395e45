/*
 * Loads a survey from the web service, splits its items into groups, and posts the user's answers
 * back as an XML item list. getSurvey writes the requested id into cdEnquete before sending.
 * setSurvey reads that field later, so a save is tied to the most recent getSurvey call.
 * arraySurvey is rebuilt on every setSurveyArray call. A successful save leaves the server's aux
 * value in UiEnqueteRegistro.
 */
package net.midemex.service

import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.model.SurveyModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class SurveyService(private val dataManager: DataManager) {
    var arraySurvey = ArrayList<ArrayList<SurveyModel>>()
    var UiEnqueteRegistro = ""
    /**
     * The survey getSurvey last asked for (the category's CdEnquete); setSurvey registers the
     * answers against it.
     */
    var cdEnquete = ""

    fun getSurvey(
        id: String,
        callback: (ReturnModel) -> Unit
    ) {
        val model = GenericModel()
        // Set before the request goes out, so the id is kept even if the fetch then fails.
        cdEnquete = id

        val params = mutableMapOf<String,Any?>(
            "cdEnquete" to id
        )

        val envelope = model.getEnquete(params)

        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    return callback(ReturnModel(false, "Erro ao listar enquete"))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>, reply: Response<GenericResponseEnvelope>) {
                    val response = reply.body()

                    if (response != null) {
                        val arrayReturn = response.body.getEnqueteResponse.getEnqueteResult

                        // A reply with no items is reported as the same failure as a network
                        // error.
                        if (arrayReturn.size > 0) {
                            return callback(ReturnModel(true, "", "", "", arrayReturn))
                        }
                    }

                    return callback(ReturnModel(false, "Erro ao listar enquete"))
                }
            })
    }

    /**
     * Splits a flat list into groups, opening a new group at the first item and at each item whose
     * CdTipoEnqueteAcao equals SurveyType.NOTIFICATION.id. For items [A, B, N, C] where only N is
     * a notification, i takes the values 0, 0, 1, 1 and the result is [[A, B], [N, C]]. The cast
     * throws if an element is not a SurveyModel, and an empty input leaves arraySurvey empty.
     */
    fun setSurveyArray(array: ArrayList<Any>) {
        arraySurvey = arrayListOf()
        var i = -1
        var auxQuestion: ArrayList<SurveyModel> = arrayListOf()

        array.forEach {
            val auxSurvey = it as SurveyModel

            if (i == -1 || auxSurvey.CdTipoEnqueteAcao == SurveyType.NOTIFICATION.id) {
                i++
                auxQuestion = arrayListOf()
            }

            auxQuestion.add(auxSurvey)

            // A group is appended when its index is first reached and is later reassigned to the
            // same list object, so its contents keep growing in place.
            if (arraySurvey.size == i) {
                arraySurvey.add(auxQuestion)
            } else {
                arraySurvey[i] = auxQuestion
            }
        }
    }

    // Keeps answer text from breaking out of the <dsResposta> element
    private fun escapeXml(value: String) =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun setSurvey(array: ArrayList<SurveyModel>, callback: (ReturnModel) -> Unit) {
        val model = GenericModel()
        val loginModel = dataManager.getDataLoginModel()
        var params: MutableMap<String, Any?>
        var items = ""

        // Each answer becomes one item element holding its item id and escaped response text, and
        // an empty array sends an empty items string.
        array.forEach {
            val item = "<item><cdEnqueteItem>${it.CdEnqueteItem}</cdEnqueteItem><dsResposta>${escapeXml(it.response.toString())}</dsResposta></item>"
            items += item
        }

        params = mutableMapOf(
            "cdPessoaCliente" to loginModel.pessoaCliente,
            "cdTipoOrigem" to "6",
            "cdFilial" to "133",
            "cdEnquete" to cdEnquete,
            "items" to items
        )

        val envelope = model.setEnqueteRegistro(params)

        var errorMsg = "Erro ao salvar enquete"

        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    return callback(ReturnModel(false, errorMsg))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>, reply: Response<GenericResponseEnvelope>) {
                    val response = reply.body()

                    if (response != null) {
                        val result = response.body.setEnqueteRegistroResponse.setEnqueteRegistroResult

                        // A status of "1" marks success. Any other status replaces the generic
                        // error text with the server's message, while a null body keeps the
                        // generic text.
                        if (result.status == "1") {
                            UiEnqueteRegistro = result.aux
                            return callback(ReturnModel(true, result.msg))
                        }

                        errorMsg = result.msg
                    }

                    return callback(ReturnModel(false, errorMsg))
                }

            })
    }
}
