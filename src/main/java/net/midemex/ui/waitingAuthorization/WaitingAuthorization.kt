/*
 * Shows the rides awaiting pre-authorization and lets the user open, approve or reprove each one.
 * On creation it requests the classificator fields and the reprove motives. When the fields
 * arrive, getFields builds the adapter and loads the first page of rides. After that, the scroll
 * listener asks getRides for more pages, steered by the initial, isLastPage and isLoading fields.
 * Approving or reproving sends a request, and any status other than "0" resets paging and reloads
 * from the first page. The motives, headed by a placeholder, feed the spinner in the reprove
 * dialog.
 */
package net.midemex.ui.waitingAuthorization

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

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_recycleview.*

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
import net.midemex.model.ReprovePreAutModel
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

class WaitingAuthorization : AppCompatActivity() {

    private lateinit var dataManager: DataManager
    /**
     * Offset sent as nrInicial. It starts at 0, grows by pagination+1 each time a page reaches the
     * adapter, and returns to 0 after a successful approve or reprove.
     */
    var initial = 0
    /**
     * Set when a page comes back empty or the list request fails; the scroll listener reads it to
     * stop asking for pages.
     */
    var isLastPage = false
    /**
     * Set by the scroll listener just before it requests a page and cleared in both getRides
     * callbacks, so a pending request is not doubled by further scrolling.
     */
    var isLoading = false
    private lateinit var listAdapter: AttestListAdapter
    /**
     * Filled once by getFields and handed to the adapter, which is built only when this list is
     * non-empty.
     */
    var fields = ArrayList<FieldsClassificatorModel>()
    /**
     * Span of each page request: nrFinal is nrInicial+10, so the first request asks for 0..10 and,
     * after the offset moves by 11, the next asks for 11..21.
     */
    var pagination = 10
    /**
     * Starts empty and is filled by getReproveMotives. When the server returns any motive, index 0
     * holds a placeholder with code 0, so spinner positions equal indices in this list.
     */
    var motiveReprove = ArrayList<ReprovePreAutModel>()

    /**
     * Starting list for the adapter; rides reach it only through addData.
     */
    private var myList: List<AttestModel> = ArrayList()

    /**
     * Created with the activity and shared by the pagination listener and the RecyclerView, which
     * is given it in getFields.
     */
    val linearLayout = LinearLayoutManager(this)

    private lateinit var userService: UserService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        dataManager = (application as MvpApp).dataManager

        val configService = (application as MvpApp).configService
        this.userService = UserService(this.dataManager, configService)

        this.list_recyclerview.setPadding(28, 28, 28, 28)

        // Registered before any adapter exists. loadMoreItems marks a load in progress and then
        // asks for the next page with firstLoading false, so an empty result there does not show
        // the no-data state.
        this.list_recyclerview.addOnScrollListener(
            object : PaginationScrollListener(linearLayout) {
                override fun isLastPage(): Boolean {
                    return this@WaitingAuthorization.isLastPage
                }

                override fun isLoading(): Boolean {
                    return this@WaitingAuthorization.isLoading
                }

                override fun loadMoreItems() {
                    this@WaitingAuthorization.isLoading = true
                    this@WaitingAuthorization.getRides(false)
                }
            }
        )

        dataManager = (application as MvpApp).dataManager

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The loading indicator is posted to the UI thread, then both requests are enqueued. Their
        // callbacks run independently, so the motives may arrive before or after the first page of
        // rides.
        doAsync {
            uiThread { Utils.loading(this@WaitingAuthorization) }
            getFields()
            getReproveMotives()
        }
    }

    /**
     * The Up button closes the activity; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapter needs the classificator fields, so it is created, attached and given its first
     * page only after they arrive. With no fields, no adapter is built, no rides are loaded and the
     * no-data state is shown.
     * The scroll listener cannot fire before an adapter is attached, so listAdapter is initialized
     * whenever getRides runs from it.
     */
    fun getFields() {
        this.userService.listClassificatorFields { response ->

            // Have something to display?
            if (response.dataList.size > 0) {
                response.dataList.forEach { field ->
                    fields.add(field as FieldsClassificatorModel)
                }

                this.listAdapter = AttestListAdapter(
                    this.myList,
                    this.fields,
                    RidesType.AUTHORIZATION,
                    {
                        attest -> clickRide(attest)
                    },
                    {
                        attest -> clickApprove(attest)
                    },
                    {
                        attest -> clickReprove(attest)
                    }
                )

                this.list_recyclerview.layoutManager = this.linearLayout
                this.list_recyclerview.adapter = this.listAdapter

                getRides(true)
            } else {
                Utils.noData(this)
            }
        }
    }

    /**
     * Builds the list request from the stored login and the current offset, then lets the
     * callbacks decide whether paging ends and which state to show. firstLoading separates the
     * first page from pages asked for by scrolling.
     */
    fun getRides(firstLoading: Boolean) {
        val appBase = (application as MvpApp)
        val dataManager = appBase.dataManager
        val configService = appBase.configService

        val dataLogin = dataManager.getDataLoginModel()

        // cdStatus, dsColOrder and nrColOrder go out empty, and cdTipoOrigem is the number 6 here
        // rather than the string used by the other requests.
        val data: MutableMap<String, Any> = mutableMapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "cdStatus" to "",
            "dsColOrder" to "",
            "nrColOrder" to "",
            "nrInicial" to initial,
            "nrFinal" to initial+this.pagination)

        val request = GenericModel().getLista(data)
        val requestCall = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(request)

        requestCall.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                this@WaitingAuthorization.isLoading = false
                // A failed page marks the list as finished, so scrolling asks for nothing more
                // after any network error, until an approval or reproval reloads the list.
                this@WaitingAuthorization.isLastPage = true
                Log.e("GET_LISTA", t.stackTrace.contentDeepToString())
                Utils.noData(this@WaitingAuthorization)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {

                // Cleared before the body is read, so a null body leaves paging open and a later
                // scroll can ask again.
                this@WaitingAuthorization.isLoading = false

                val genericRequestResponse = response.body()

                if (genericRequestResponse != null) {
                    val data = genericRequestResponse!!.body.getAttestResponse.getAttestResult

                    // An empty page ends paging whether it is the first page or a later one.
                    if (data.size == 0)
                        this@WaitingAuthorization.isLastPage = true

                    // Only an empty first page shows the no-data state. An empty later page falls
                    // to the else branch, which still moves the offset by 11 and passes the empty
                    // list to addData.
                    if (data.size == 0 && firstLoading) {
                        Utils.noData(this@WaitingAuthorization)
                    } else {

                        // Advances by pagination+1 to the start of the next range, e.g. 0 then 11
                        // then 22.
                        this@WaitingAuthorization.initial = this@WaitingAuthorization.initial + (this@WaitingAuthorization.pagination +1)
                        this@WaitingAuthorization.listAdapter.addData(data)

                        // The loaded state is set only on the first page; later pages only reach
                        // addData.
                        if (firstLoading)
                            Utils.loaded(this@WaitingAuthorization)

                    }
                } else {
                    // Retrofit yields a null body for an unsuccessful HTTP response. isLastPage is
                    // left as is, and on a later page nothing is shown.
                    if (firstLoading) {
                        Utils.noData(this@WaitingAuthorization)
                    }
                }
            }
        })
    }

    /**
     * Only cdCorrida is copied into the RidesModel, which goes to the details screen as JSON under
     * "ride" with request code 14.
     */
    fun clickRide(attest: AttestModel) {
        val ride = RidesModel()
        ride.cdCorrida = attest.cdCorrida
        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(ride))
        startActivityForResult(intent, 14)

    }

    /**
     * Sends the approval for one ride and keeps a progress dialog up until either callback runs.
     * On failure the error is only logged.
     */
    fun clickApprove(attest: AttestModel) {

        val loading = ProgressDialog.progressDialog(this)
        loading.show()

        val dataLogin = dataManager.getDataLoginModel()

        val data: MutableMap<String, Any> = mutableMapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "dsUsuario" to dataLogin.email,
            "cdCorrida" to attest.cdCorrida,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil)

        val request = GenericModel().preAutAprova(data)
        val requestCall = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(request)

        requestCall.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
                loading.hide()
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {

                val genericRequestResponse = response.body()
                // Hidden before the body is checked, so the dialog also closes when the body is
                // null.
                loading.hide()

                if (genericRequestResponse != null) {
                    val result = genericRequestResponse!!.body.preAutApproveResponse.preAutApproveResult

                    // A status of "0" shows the server message and leaves the list untouched; any
                    // other value counts as success and reloads.
                    if(result.status == "0") {
                        Toast.makeText(this@WaitingAuthorization, result.msg, Toast.LENGTH_SHORT).show()
                    }
                    else {
                        // Resetting the offset and the end flag makes getRides(true) ask again
                        // from 0, so an empty result now shows the no-data state.
                        this@WaitingAuthorization.initial = 0
                        this@WaitingAuthorization.isLastPage = false
                        this@WaitingAuthorization.listAdapter.addData(ArrayList())
                        getRides(true)
                    }
                }
            }
        })
    }

    /**
     * Called once from onCreate. A failure, a null body or an empty list leaves motiveReprove
     * empty, which leaves the reprove dialog without options.
     */
    fun getReproveMotives() {

        val dataLogin = dataManager.getDataLoginModel()

        val data: MutableMap<String, Any> = mutableMapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6"
        )

        val request = GenericModel().getListaTipoDesaprovacao(data)
        val requestCall = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(request)

        requestCall.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {

                val genericRequestResponse = response.body()

                if (genericRequestResponse != null) {
                    val listTipoReprovas = genericRequestResponse!!.body.getListReprovePreAutResponse.getListAttestReprovePreAutResult
                    if (listTipoReprovas.size > 0) {

                        // Added first with code 0 and the "select" text, so the spinner opens on
                        // it and clickReprove refuses position 0.
                        val placeholder = ReprovePreAutModel()
                        placeholder.cdTipoCorridaDesaprovacao = 0
                        placeholder.dsTipoCorridaDesaprovacao = resources.getString(R.string.select)
                        this@WaitingAuthorization.motiveReprove.add(placeholder)
                        this@WaitingAuthorization.motiveReprove.addAll(listTipoReprovas)
                    }

                }
            }
        })
    }

    /**
     * Builds the reprove form each time it is opened, listing every entry of motiveReprove, the
     * placeholder included, in order.
     */
    fun clickReprove(attest: AttestModel) {

        val formContent = layoutInflater.inflate(R.layout.form_reprove, null)

        val comboMotivos = formContent.findViewById<Spinner>(R.id.motiveSpinner)
        val textMotivo = formContent.findViewById<EditText>(br.com.taxidigitaltdpt.R.id.textMotive)

        val itensCombo = ArrayList<String>()
        for (item in this.motiveReprove) {
            itensCombo.add(item.dsTipoCorridaDesaprovacao)
        }

        // Shared by the spinner listener and the submit lambda; 0 is the placeholder. With an
        // empty motive list the spinner has no items, the value stays 0, and submit only shows the
        // toast.
        var selectedMotive = 0

        // Aplica a lista de motivos de reprovação no componente
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, itensCombo)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        comboMotivos.adapter = adapter

        // Handler para a mudança na opção selecionada
        comboMotivos.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedMotive = position
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }

        }

        Utils.showViewDialog(this, resources.getString(R.string.enter_reason),
            "", R.drawable.ic_warning_black_24dp,
            formContent, resources.getString(R.string.submit),
            resources.getString(R.string.cancel), {

                // Position 0 is the placeholder. Picking the second spinner entry gives 1, which
                // selects motiveReprove[1], the first motive from the server.
                if (selectedMotive == 0) {
                    Toast.makeText(this, resources?.getString(R.string.enter_reason), Toast.LENGTH_SHORT).show()
                } else {
                    // Only a length of zero is refused, so text made only of spaces is accepted.
                    if (textMotivo.text.toString().length === 0) {
                        textMotivo.error = getString(R.string.field_required)
                    } else {
                        reprove(textMotivo.text.toString(), this.motiveReprove[selectedMotive], attest)
                    }
                }

            }, {

            })
    }

    /**
     * Sends the reproval with the chosen motive's code and the typed text;
     * cdTipoCorridaAtestoReprova goes out empty. The progress dialog and the status handling match
     * clickApprove.
     */
    private fun reprove(motiveText: String, motive: ReprovePreAutModel, attest: AttestModel) {

        val loading = ProgressDialog.progressDialog(this)
        loading.show()

        val dataLogin = dataManager.getDataLoginModel()

        val data: MutableMap<String, Any> = mutableMapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdCorrida" to attest.cdCorrida,
            "dsUsuario" to dataLogin.email,
            "dsPreAutMotivoObs" to motiveText,
            "cdTipoCorridaDesaprovacao" to motive.cdTipoCorridaDesaprovacao,
            "cdTipoCorridaAtestoReprova" to ""
        )

        val request = GenericModel().preAutReprova(data)
        val requestCall = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(request)

        requestCall.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
                loading.hide()
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {

                val genericRequestResponse = response.body()
                loading.hide()

                if (genericRequestResponse != null) {
                    val result = genericRequestResponse!!.body.preAutReproveResponse.preAutReproveResult

                    // As in clickApprove, "0" shows the server message; any other status resets
                    // paging and reloads the first page.
                    if(result.status == "0") {
                        Toast.makeText(this@WaitingAuthorization, result.msg, Toast.LENGTH_SHORT).show()
                    }
                    else {
                        this@WaitingAuthorization.initial = 0
                        this@WaitingAuthorization.isLastPage = false
                        this@WaitingAuthorization.listAdapter.addData(ArrayList())
                        getRides(true)
                    }
                }
            }
        })
    }
}
