/*
 * Runs the search behind SearchAutActivity. getSearchAuts resets the list and paging state,
 * resolves the chosen form field and its parent's value, wires scroll and click listeners, and
 * starts a first load. startSearch sends the login data, field code and paging window through
 * RetrofitGenerator and appends replies to both myList and the adapter. Scrolling to the end
 * fetches the next page until an empty page or a failure sets isLastPage.
 */
package net.midemex.ui.searchAut

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.AbsListView
import android.widget.ArrayAdapter

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_search_aut.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import net.midemex.MvpApp
import net.midemex.data.DataManager
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ClassificatorsFormService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchAutPresenter<V: SearchAutMvpView>(dataManager: DataManager):
        BasePresenter<V>(dataManager), SearchAutMvpPresenter<V> {

    lateinit var classificatorsFormService: ClassificatorsFormService

    /**
     * Overwritten with the caller's activity at the start of each getSearchAuts call, before any
     * listener or request uses it.
     */
    private var mActivity: Activity = SearchAutActivity()
    /**
     * Holds the items behind the visible rows, in the same order as arrayOptions; a new instance
     * per query also tags which query a reply belongs to.
     */
    private var myList = ArrayList<FormAuthorization>()
    var arrayOptions: MutableList<String> = mutableListOf()
    lateinit var listAdapter: ArrayAdapter<String>

    var selectedField = FormAuthorization()
    /**
     * 1-based position of the parent field on the same page, 0 when there is none; parentValue
     * holds that parent's chosen text.
     */
    var parentField = 0
    var parentValue = ""

    var initial = 0
    var pagination = 10

    var isLastPage = false
    /**
     * isLoading blocks a second page request while one is pending; isLastPage stops paging after
     * an empty page or a failure.
     */
    var isLoading = false
    var searchString = ""

    val linearLayout = LinearLayoutManager(mActivity)

    override fun getSearchAuts(activity: Activity, searchText: String, currentPage: Int, index: Int) {

        mActivity = activity
        searchString = searchText

        // Fresh lists and paging state keep results of an earlier query from mixing with the new
        // one; a reply still in flight for it is dropped (see startSearch).
        myList = ArrayList()

        arrayOptions = mutableListOf()

        initial = 0
        isLastPage = false
        isLoading = false

        classificatorsFormService = (mActivity.application as MvpApp).classificatorsFormService
        selectedField = classificatorsFormService.getArrayFormAut()[currentPage][index]
        parentField = selectedField.cdTipoCampoPai
        if (parentField != 0) {
            // parentField - 1 turns the 1-based parent number into a list index; e.g.
            // cdTipoCampoPai 3 reads the third field's text.
            parentValue = classificatorsFormService.getArrayFormAut()[currentPage][parentField - 1].dsPessoaCampoLista
        }

        // Load the next page once the list has been scrolled to its last item
        mActivity.list_recyclerview.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    val count = mActivity.list_recyclerview.count
                    val lastVisiblePosition = mActivity.list_recyclerview.lastVisiblePosition
                    // A page loads only when no request is pending, more pages may exist and the
                    // last row is visible; e.g. with 11 rows, lastVisiblePosition 10 triggers it.
                    if (!isLoading && !isLastPage)
                        if (count == lastVisiblePosition + 1) {
                            isLoading = true
                            startSearch(false)
                        }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })

        mActivity.list_recyclerview.setOnItemClickListener { _, _, position, _ ->
            val authorization = myList[position]
            val intent = Intent()
            intent.putExtra("cdPessoaCampoLista", authorization.cdPessoaCampoLista)
            intent.putExtra("dsPessoaCampoLista", authorization.dsPessoaCampoLista)
            intent.putExtra("stSaldo", authorization.stSaldo)
            intent.putExtra("vlSaldo", authorization.vlSaldo)
            intent.putExtra("index", index)
            mActivity.setResult(Constants.RESULT_SEARCH_CODE, intent)
            mActivity.finish()
        }

        listAdapter = ArrayAdapter(mActivity, android.R.layout.simple_list_item_1, arrayOptions)
        mActivity.list_recyclerview.adapter = listAdapter

        // The loading indicator is shown on the UI thread; startSearch only enqueues the call, and
        // Retrofit on Android delivers its callbacks on the main thread.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }
            startSearch(true)
        }

    }

    fun startSearch(firstLoading: Boolean) {

        if (firstLoading) {
            initial = 0
        }
        // A reply that comes after a newer search has replaced the list belongs to an old query,
        // and is dropped.
        val results = myList

        val dataLogin = (mActivity.application as MvpApp).dataManager.getDataLoginModel()

        // The API field code is the name's numeric suffix plus one, e.g. dsClassificador4 gives 5,
        // and dsNomeSolicitante gives 1; any other remainder that is not an integer makes toInt
        // throw.
        val dsTipoCampo = if (selectedField.dsTipoCampo != "dsNomeSolicitante") {
            selectedField.dsTipoCampo.replace("dsClassificador", "").toInt() + 1
        } else {
            1
        }

        val map = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPaisIdioma" to dataLogin.pais,
                "cdTipoOrigem" to 6,
                "cdTipoCampo" to dsTipoCampo,
                "dsValor" to searchString,
                "nrInicial" to initial,
                "nrFinal" to initial+pagination,
                "cdTipoCampoPai" to parentField,
                "dsValorPai" to parentValue
        )

        val envelope = GenericModel().listaAutorizadoClassificador(map)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)

        call.enqueue(object: Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // When a newer query has replaced myList, the reply leaves isLoading and
                // isLastPage as that query set them.
                if (results !== myList) return
                isLoading = false
                isLastPage = true
                Log.e("GET_FAVORITES", t.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {

                if (results !== myList) return
                isLoading = false

                val responseData = response.body()

                if (responseData != null) {

                    val list = responseData.body.listClassificatorResponse.listClassificatorResult

                    // An empty page ends paging; on the first load it shows the no-data state,
                    // while on later pages the list stays as is.
                    if (list.size == 0) {
                        isLastPage = true
                    }

                    if (list.size == 0 && firstLoading) {
                        Utils.noData(mActivity)
                    } else {
                        // The next window starts pagination + 1 past the old start: 0, then 11,
                        // then 22, each request spanning initial to initial + 10.
                        initial += pagination+1
                        list.forEach {
                            myList.add(it)
                            // Adding to the adapter also grows arrayOptions, keeping its rows
                            // aligned with myList for the click handler.
                            listAdapter.add(it.dsPessoaCampoLista)
                        }
                        listAdapter.notifyDataSetChanged()
                        if (firstLoading) {
                            Utils.loaded(mActivity)
                        }
                    }
                } else {
                    // A missing body counts as no data only on the first load; isLastPage stays
                    // false, so a later scroll can retry the page.
                    if (firstLoading) {
                        Utils.noData(mActivity)
                    }
                }
            }
        })
    }
}
