/*
 * Shows the rides awaiting attestation as a paged list and lets the user open, approve or reprove
 * each one. Startup first loads the classifier fields, because the list adapter needs them, and
 * only then requests the first page of rides. Further pages load as the user scrolls. The fields
 * initial, isLoading and isLastPage are the paging state, shared by the scroll listener and the
 * ride request. The reprove motives load in parallel and fill the dialog's spinner. After a
 * successful approve or reprove, the paging state is reset and the list is loaded again from the
 * start.
 */
package net.midemex.ui.waitingAttest

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AttestListAdapter
import net.midemex.adapter.RidesType
import net.midemex.components.PaginationScrollListener
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel
import net.midemex.model.GenericModel
import net.midemex.model.ReproveAttestModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.UserService
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WaitingAttestActivity : AppCompatActivity() {

    private lateinit var userService: UserService
    private lateinit var dataManager: DataManager
    /**
     * Both flags are read by the scroll listener; it should ask for more only while no request is
     * in flight and the end has not been reached.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Start offset of the next page request, sent as nrInicial; the request's nrFinal is initial +
     * pagination.
     */
    var initial = 0

    /**
     * Passed to the adapter when it is created, so the adapter works on this same list object.
     */
    private var myList : MutableList<AttestModel> = ArrayList()
    private lateinit var listAdapter: AttestListAdapter

    /**
     * The same instance is given to the scroll listener and to the RecyclerView, so the listener
     * sees the positions of the list it watches.
     */
    val linearLayout = LinearLayoutManager(this)
    var fields : ArrayList<FieldsClassificatorModel> = ArrayList()
    var pagination = 10
    /**
     * Filled by getReproveMotives. Once loaded, index 0 is a placeholder, so spinner positions map
     * straight onto this list.
     */
    var motiveReprove : ArrayList<ReproveAttestModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        dataManager = (application as MvpApp).dataManager
        userService = UserService(
            dataManager,
            (application as MvpApp).configService
        )

        // setPadding takes pixels, so the visible gap varies with screen density.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28,28,28,28)
        findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object: PaginationScrollListener(linearLayout) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // The flag is raised before the request, so further scroll events do not start
                // duplicate loads. onResponse or onFailure clears it.
                isLoading = true

                getRides(false)
            }
        })

        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The loading indicator must be shown on the UI thread. Both requests then start without
        // waiting for each other, so the reprove dialog can open while motiveReprove is still
        // empty.
        doAsync {
            uiThread {
                Utils.loading(this@WaitingAttestActivity)
            }

            getFields()
            getReproveMotives()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else ->{
                return super.onOptionsItemSelected(item)
            }
        }
    }

    internal fun getFields() {
        // Each returned item is cast, so an entry of any other type throws ClassCastException. The
        // adapter is built only when at least one field arrives.
        userService.listClassificatorFields { returned ->
            if (returned.dataList.size > 0) {
                for (field in returned.dataList)
                    fields.add(field as FieldsClassificatorModel)

                listAdapter = AttestListAdapter(
                    myList,
                    fields,
                    RidesType.ATTEST,
                    { itemRide : AttestModel -> clickRide(itemRide) },
                    { itemRide : AttestModel -> clickApprove(itemRide) },
                    { itemRide : AttestModel -> clickReprove(itemRide) }
                )
                findViewById<RecyclerView>(R.id.list_recyclerview).apply {
                    layoutManager = linearLayout
                    adapter = listAdapter
                }

                // Rides are requested only after the fields arrive, because onResponse in getRides
                // writes into listAdapter. If the field list is empty, no adapter is created, no
                // rides are requested and the no-data state replaces the loading indicator.
                getRides(true)
            } else
                Utils.noData(this)
        }
    }

//    #region API requests
    internal fun getRides(firstLoading: Boolean) {
        // Login data is read again on every call, so a reload after approve or reprove uses the
        // current user.
        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val dataLogin = dataManager.getDataLoginModel()

        // Only nrInicial and nrFinal change between calls; the other values identify the user,
        // client, app and profile. For example, with initial 0 the request asks for 0 to 10.
        val params = mapOf("cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "cdStatus" to "",
            "dsColOrder" to "",
            "nrColOrder" to "",
            "nrInicial" to initial,
            "nrFinal" to initial + pagination)

        val requestBody = GenericModel().getListaAtesto(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().
            requestWsAtesto(requestBody)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // A failure on any page stops further paging and shows the no-data state, even if
                // earlier pages are already shown.
                isLoading = false
                isLastPage = true
                Log.e("GET_FAVORITES", t.stackTrace.contentDeepToString())
                Utils.noData(this@WaitingAttestActivity)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                isLoading = false
                val responseData = response.body()

                if (responseData != null) {
                    val returnedData = responseData.body.getAttestResponse.getAttestResult

                    // An empty page means the end of the data, so the scroll listener stops
                    // asking.
                    if (returnedData.size == 0)
                        isLastPage = true

                    // An empty result on a later page takes the else branch: the offset still
                    // moves on and an empty list is passed to addData.
                    if (returnedData.size == 0 && firstLoading) {
                        Utils.noData(this@WaitingAttestActivity)
                    } else {
                        // The offset moves past the requested window. Starting from 0, the first
                        // request covers 0 to 10, the next initial is 11, and the next request
                        // covers 11 to 21.
                        initial += pagination + 1
                        listAdapter.addData(returnedData)
                        if(firstLoading)
                            Utils.loaded(this@WaitingAttestActivity)
                    }
                } else {
                    // A missing body on a later page is ignored. isLastPage stays false, so
                    // scrolling may trigger the request again.
                    if(firstLoading)
                        Utils.noData(this@WaitingAttestActivity)
                }
            }

        })
    }
//    #endregion

//    #region List Methods
    internal fun clickRide(attest: AttestModel) {
        // Only the ride id is carried over. The details screen gets the model as JSON under the
        // "ride" extra, with request code 14.
        val rideModel = RidesModel()
        rideModel.cdCorrida = attest.cdCorrida

        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(rideModel))
        startActivityForResult(intent, 14)
    }

    internal fun clickApprove(attest: AttestModel) {
        // The progress dialog is hidden in both callbacks, including when the response body is
        // null, so it cannot stay on screen after the call ends.
        val dialogLoading = ProgressDialog.progressDialog(this)
        dialogLoading.show()

        val dataLogin = dataManager.getDataLoginModel()

        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "dsUsuario" to dataLogin.email,
            "cdCorrida" to attest.cdCorrida,
            "cdTipoOrigem" to 6.toString(),
            "cdPerfil" to dataLogin.perfil
        )

        val requestBody = GenericModel().atestoAprova(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().
            requestWsAtesto(requestBody)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
                dialogLoading.hide()
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                val responseData = response.body()
                dialogLoading.hide()
                if (responseData != null) {
                    val result = responseData.body.approveAttestResponse.approveAttesResult
                    // When status is "0", the server's message is shown and the list is left as it
                    // is. Any other status reloads the list from the first page.
                    if (result.status == "0")
                        Toast.makeText(this@WaitingAttestActivity, result.msg, Toast.LENGTH_SHORT).show()
                    else{
                        // The paging state is reset before getRides(true), so the reload starts at
                        // offset 0 and paging is enabled again.
                        initial = 0
                        isLastPage = false
                        listAdapter.addData(ArrayList())
                        getRides(true)
                    }
                }
            }

        })
    }

    internal fun getReproveMotives() {
        // Runs once from onCreate. The result is appended to motiveReprove, so calling it again
        // would add a second placeholder and repeat the motives.
        val dataLogin = dataManager.getDataLoginModel()

        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6.toString()
        )

        val requestBody = GenericModel().getListaTipoAtestoReprova(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWsAtesto(requestBody)
            .enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                val responseData = response.body()
                if (responseData != null) {
                    val returnData = responseData.body.getListAttestReproveResponse.getListAttestReproveResult
                    // If the server returns no motives, nothing is added. The spinner is then
                    // empty and the reprove dialog can never pass its motive check.
                    if (returnData.size > 0) {
                        // add select option to motives
                        val selectOption = ReproveAttestModel()
                        // Code 0 and the "select" text mark the entry as a prompt, not a real
                        // motive; clickReprove rejects position 0.
                        selectOption.cdTipoCorridaAtestoReprova = 0
                        selectOption.dsTipoCorridaAtestoReprova = resources.getString(R.string.select)
                        motiveReprove.add(selectOption)
                        // add returned motives
                        motiveReprove.addAll(returnData)
                    }
                }
            }

        })
    }

    internal fun clickReprove(attest: AttestModel) {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.form_reprove, null)

        val motiveSpinner = dialogView.findViewById<Spinner>(R.id.motiveSpinner)
        val description = dialogView.findViewById<EditText>(br.com.taxidigitaltdpt.R.id.textMotive)

        // Labels are added in the same order as motiveReprove, so the selected spinner position
        // indexes motiveReprove directly.
        val spinnerList : MutableList<String?> = ArrayList()
        for (motive in motiveReprove) {
            spinnerList.add(motive.dsTipoCorridaAtestoReprova)
        }

        // Captured by the selection listener and by the submit action. It stays 0 until the user
        // picks an entry other than the placeholder.
        var reproveIndex = 0
        // create adapter for spinner
        val adapter : ArrayAdapter<String?> = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        motiveSpinner.adapter = adapter
        motiveSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                reproveIndex = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        Utils.showViewDialog(this,
            resources.getString(R.string.enter_reason),
            "",
            R.drawable.ic_warning_black_24dp,
            dialogView,
            resources.getString(R.string.submit),
            resources.getString(R.string.cancel),
            {
                // Checks run in order: first a real motive is required, then a non-empty
                // description. Only when both pass is the request sent.
                if (reproveIndex == 0)
                    Toast.makeText(this, resources.getString(R.string.enter_reason), Toast.LENGTH_SHORT).show()
                else if (description.text.toString().isEmpty()) {
                    description.error = getString(R.string.field_required)
                } else{
                    // Because position 0 is excluded above, the motive passed is always one
                    // returned by the server.
                    reprove(description.text.toString(), motiveReprove[reproveIndex], attest)
                }
            },
            { })
    }

    private fun reprove(motiveText: String, motive: ReproveAttestModel, attest: AttestModel) {
        // The dialog is shown before the request and hidden in both callbacks, as in clickApprove.
        val dialogLoading = ProgressDialog.progressDialog(this)
        dialogLoading.show()

        val dataLogin = dataManager.getDataLoginModel()

        // Combines the typed description with the chosen motive's code and the ride id.
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6.toString(),
            "cdCorrida" to attest.cdCorrida,
            "dsUsuario" to dataLogin.email,
            "dsPreAutMotivoObs" to motiveText,
            "cdTipoCorridaDesaprovacao" to "",
            "cdTipoCorridaAtestoReprova" to motive.cdTipoCorridaAtestoReprova
        )

        val requestBody = GenericModel().atestoReprova(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().
            requestWsAtesto(requestBody)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                dialogLoading.hide()
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                val responseData = response.body()
                dialogLoading.hide()
                if (responseData != null) {
                    val result = responseData.body.attestReproveResponse.reproveAttesResult
                    // A status of "0" only shows the server message and leaves the list unchanged.
                    if (result.status == "0")
                        Toast.makeText(this@WaitingAttestActivity, result.msg, Toast.LENGTH_SHORT).show()
                    else {
                        // Resetting the offset before getRides(true) makes the reload start from
                        // the first page, and paging is on again. It also restores the first-load
                        // handling for an empty result.
                        initial = 0
                        isLastPage = false
                        listAdapter.addData(ArrayList())
                        getRides(true)
                    }
                }
            }

        })
    }
//    #endregion
}
