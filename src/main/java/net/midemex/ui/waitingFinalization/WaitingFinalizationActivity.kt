/*
 * Lists rides awaiting finalization, one page at a time. onCreate attaches the scroll listener,
 * then from a doAsync block shows the loading state and calls loadFields. loadFields fetches the
 * classifier fields, builds the adapter with them and requests the first page. getRides asks for
 * the range initial to initial + pagination, appends the results and moves initial forward. The
 * scroll listener calls getRides for later pages, and isLoading and isLastPage are the flags it
 * reads. Tapping a ride opens its details screen.
 */
package net.midemex.ui.waitingFinalization

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AttestListAdapter
import net.midemex.adapter.RidesType
import net.midemex.components.PaginationScrollListener
import net.midemex.data.DataManager
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.UserService
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Utils

class WaitingFinalizationActivity : AppCompatActivity() {
    private lateinit var dataManager: DataManager
    private lateinit var userService: UserService

    /**
     * Built only in loadFields after the field list arrives. getRides writes each non-empty page
     * into it.
     */
    lateinit var listAdapter: AttestListAdapter
    /**
     * The adapter starts from this empty list, and later rows come in through addData.
     */
    var myList: List<AttestModel> = arrayListOf()
    /**
     * The same manager is set on the RecyclerView and passed to PaginationScrollListener, so both
     * work from one layout.
     */
    val linearLayout = LinearLayoutManager(this)
    var fields = ArrayList<FieldsClassificatorModel>()
    /**
     * Set to true before a later page is requested and reset in both request callbacks. The
     * listener reads it through isLoading().
     */
    var isLoading = false
    /**
     * Set once a page comes back empty, and this class never resets it.
     */
    var isLastPage = false
    /**
     * Page width and start index. With initial 0 the first request asks for 0 to 10, after which
     * initial becomes 11 and the next request asks for 11 to 21.
     */
    var pagination = 10
    var initial = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        dataManager = (application as MvpApp).dataManager
        val configService =  (application as MvpApp).configService
        userService = UserService(dataManager,configService)

        // setPadding takes pixels, not dp.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object : PaginationScrollListener(linearLayout) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }
            override fun isLoading(): Boolean {
                return isLoading
            }
            override fun loadMoreItems() {
                // Marked before the request so isLoading() reports true until a callback clears
                // it.
                isLoading = true
                getRides(false)
            }
        })

        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The loading indicator is posted to the UI thread, while loadFields starts on the
        // background thread that doAsync provides.
        doAsync {
            uiThread {
                Utils.loading(this@WaitingFinalizationActivity)
            }
            loadFields()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow enabled in onCreate arrives here, and finishing returns to the previous
        // screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadFields() {
        userService.listClassificatorFields {
            // If the field list is empty, the adapter is never built, no rides are requested and
            // the no-data state is shown.
            if (it.dataList.size > 0) {
                for (model in it.dataList) {
                    // The cast expects every item to be a FieldsClassificatorModel; any other type
                    // throws ClassCastException.
                    val item = model as FieldsClassificatorModel
                    fields.add(item)
                }
                listAdapter = AttestListAdapter(myList, fields, RidesType.FINALIZATION,
                    onClickItem = { clickRide(it) },
                    onClickApprove = {  },
                    onClickReprove = {})
                val recyclerView = findViewById<RecyclerView>(R.id.list_recyclerview)
                recyclerView.layoutManager = linearLayout
                recyclerView.adapter = listAdapter
                // true marks the first page, so an empty or missing body shows the no-data state
                // and a filled page ends the loading state.
                getRides(true)
            } else {
                Utils.noData(this)
            }
        }
    }

    fun getRides(firstLoading: Boolean) {

        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val user = dataManager.getDataLoginModel()
        // nrInicial and nrFinal bound the page taken from initial and pagination; the other keys
        // carry the logged-in user's ids and profile plus fixed values.
        val request = GenericModel().getListaNFinalizadas(
            mapOf(
                "cdPessoaUsuario" to user.id,
                "cdPessoaCliente" to user.pessoaCliente,
                "cdPessoaAutorizado" to user.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdApp" to configService.getCdApp(),
                "cdPerfil" to user.perfil,
                "cdStatus" to "",
                "dsColOrder" to "",
                "nrColOrder" to "",
                "nrInicial" to this@WaitingFinalizationActivity.initial,
                "nrFinal" to (this@WaitingFinalizationActivity.initial + this@WaitingFinalizationActivity.pagination)))
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsNFinalizado(request)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            // Clearing isLoading lets scrolling request again. The no-data state is shown here
            // even when a later page fails.
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                this@WaitingFinalizationActivity.isLoading = false
                val errors = t.stackTrace
                Log.e("GET_FAVORITES", errors.contentDeepToString())
                Utils.noData(this@WaitingFinalizationActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                this@WaitingFinalizationActivity.isLoading = false
                // Retrofit's body() is null for non-successful HTTP responses.
                val body = response.body()
                if (body != null) {
                    val dataList = body.body.getAttestResponse.getAttestResult
                    // An empty page ends paging. Only an empty first page counts as no data; an
                    // empty later page still moves initial forward and adds nothing.
                    if (dataList.size == 0)
                        this@WaitingFinalizationActivity.isLastPage = true
                    if (dataList.size == 0 && firstLoading) {
                        Utils.noData(this@WaitingFinalizationActivity)
                        return
                    }
                    // The requested range is inclusive, so the next page starts right after nrFinal
                    this@WaitingFinalizationActivity.initial += this@WaitingFinalizationActivity.pagination + 1
                    this@WaitingFinalizationActivity.listAdapter.addData(dataList)
                    if(firstLoading) {
                        Utils.loaded(this@WaitingFinalizationActivity)
                    }
                } else {
                    // When a later page has no body, the list already shown stays as it is.
                    if(firstLoading) {
                        Utils.noData(this@WaitingFinalizationActivity)
                    }
                }
            }
        })
    }

    /**
     * Only the ride id is copied into a RidesModel, which is sent as Gson JSON under the "ride"
     * extra with request code 14.
     */
    fun clickRide(ride: AttestModel) {
        val rideModel = RidesModel()
        rideModel.cdCorrida = ride.cdCorrida
        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(rideModel))
        startActivityForResult(intent, 14)
    }
}
