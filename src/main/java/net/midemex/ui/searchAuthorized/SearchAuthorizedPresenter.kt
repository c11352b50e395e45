/*
 * Runs a paged server search and binds the rows to the activity's RecyclerView.
 * getSearchAuthorizeds resets the state, adds a scroll listener and a new adapter, shows the
 * loading indicator, then calls startSearch(true). The scroll listener calls startSearch(false)
 * when the last row is on screen. Each request's callback appends the rows to myList and pushes
 * them to the adapter. isLoading and isLastPage, shared by the listener and the callbacks, stop
 * page requests while one is out or after an empty or failed page.
 */
package net.midemex.ui.searchAuthorized

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.SearchAuthorizedAdapter
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.SearchAuthorizedModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AuthorizationService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchAuthorizedPresenter<V : SearchAuthorizedMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager),
    SearchAuthorizedMvpPresenter<V> {
    lateinit var authorizationService: AuthorizationService
    lateinit var listAdapter: SearchAuthorizedAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Set by the scroll listener before a page request and cleared by either callback.
     */
    var isLoading = false
    /**
     * Set by an empty page or a failed request, and reset only by a new search.
     */
    var isLastPage = false
    private var mActivity: Activity = SearchAuthorizedActivity()
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    var pastVisiblesItems: Int = 0
    /**
     * Start offset, sent as nrInicial, of the next page request.
     */
    var initial = 0
    /**
     * Accumulates every row of the current search. Its identity tells which search a reply belongs
     * to.
     */
    private var myList: ArrayList<SearchAuthorizedModel> = ArrayList()
    var arrayOptions: MutableList<String> = ArrayList()
    var selectedField = SearchAuthorizedModel()
    var searchString = ""
    /**
     * Window width: nrFinal is initial + 10.
     */
    var pagination = 10
    val mLayoutManager = LinearLayoutManager(mActivity)

    /**
     * Each call starts a fresh search: list, offset and paging flags are reset and a new adapter
     * replaces the old one; a reply still in flight for the old text is dropped (see startSearch).
     */
    override fun getSearchAuthorizeds(activity: Activity, searchText: String, currentPage: Int, index: Int) {
        mActivity = activity
        searchString = searchText
        myList = ArrayList()
        arrayOptions = ArrayList()
        initial = 0
        isLastPage = false
        isLoading = false

        authorizationService = (activity.application as MvpApp).authorizationService

        recyclerView = activity.findViewById(R.id.list_recyclerview)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.childCount
                    totalItemCount = mLayoutManager.itemCount
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition()

                    if (!isLoading && !isLastPage) {
                        // True once the last loaded row is visible. With 11 items and 6 shown from
                        // position 5, 6 + 5 >= 11, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Set before the request so further scroll events are ignored until a
                            // callback clears it.
                            isLoading = true
                            startSearch(false)

                        }
                    }
                }
            }
        })

        // A row tap puts that row's fields in the intent extras, with the id converted to Int. It
        // returns them with RESULT_SEARCH_CODE, then closes the screen.
        listAdapter = SearchAuthorizedAdapter(ArrayList(), activity) {
            val intent = Intent()
            intent.putExtra("cdPessoaAutorizado", it.cdPessoaAutorizado.toInt())
            intent.putExtra("dsEmail", it.dsEmail)
            intent.putExtra("nrCelular", it.nrCelular)
            intent.putExtra("dsNomeSolicitante", it.dsNomeSolicitante)
            intent.putExtra("dsValorCampoUnico", it.dsValorCampoUnico)
            mActivity.setResult(Constants.RESULT_SEARCH_CODE, intent)
            mActivity.finish()
        }
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = listAdapter

        // The loading indicator goes up on the UI thread. startSearch only enqueues the request,
        // and Retrofit delivers its callback on the main thread.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }

            startSearch(true)
        }
    }

    /**
     * Requests the page at offset initial. firstLoading decides whether an empty or null reply
     * shows the no-data state and whether a filled one clears loading.
     */
    fun startSearch(firstLoading: Boolean) {

        if (firstLoading) {
            initial = 0
        }
        // A reply that comes after a newer search has replaced the list belongs to an old text,
        // and is dropped.
        val results = myList

        // The login data is read on each request, so every page carries the current ids.
        val dataManager: DataManager = (mActivity.application as MvpApp).dataManager
        val dataLogin = dataManager.getDataLoginModel()

        // Request fields: the logged-in ids and language from the login data, a fixed
        // cdTipoOrigem, the window nrInicial to nrFinal and the search text.
        val fields = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdPaisIdioma" to dataLogin.pais,
            "cdTipoOrigem" to 6,
            "nrInicial" to initial,
            "nrFinal" to initial + (pagination),
            "dsValor" to searchString
        )

        val envelope = GenericModel().pesquisaAutorizado(fields)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failure ends paging for this search and shows no-data, even on a later page.
                if (results !== myList) return
                isLoading = false
                isLastPage = true

                Utils.noData(mActivity)

                Log.e("search_authorized", t!!.stackTrace.contentDeepToString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                if (results !== myList) return
                isLoading = false
                // A reply outside the 2xx range has a null body and takes the else branch.
                val result = response!!.body()

                if (result != null) {
                    val resultObjects = result.body.searchAuthorizedsResponse.searchAuthorizedsResult

                    // An empty page marks the end. On the first page it shows no-data and adds
                    // nothing.
                    if (resultObjects.size == 0) {
                        isLastPage = true
                    }

                    if (resultObjects.size == 0 && firstLoading) {
                        Utils.noData(mActivity)
                        return
                    }

                    // The next offset skips past this window: 0..10 is followed by 11..21, then
                    // 22..32.
                    initial += (pagination + 1)

                    for (model in resultObjects) {
                        myList.add(model)
                    }

                    // The adapter receives the whole accumulated list, not only the new rows.
                    listAdapter.updateData(myList)

                    if (firstLoading) {
                        Utils.loaded(mActivity)
                    }
                } else {
                    // A null body on a later page leaves the list as it is, and paging stays open
                    // for the next scroll.
                    if (firstLoading) {
                        Utils.noData(mActivity)
                    }
                }
            }
        })
    }
}
