/*
 * Shows network records from a web service in a RecyclerView and opens a contact screen when a row
 * is tapped. The "type" argument picks the request: "near" asks without range bounds, while "all"
 * asks for ranges and adds a scroll listener that requests the next range once the last row shows.
 * onCreateView resets the list, wires the adapter and layout manager, then starts the first load.
 * getNetwork builds the request from the app's login, config and address data and enqueues it; its
 * callback appends rows, advances initial and sets isLoading and isLastPage, which the scroll
 * listener reads.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.NetworkListAdapter
import net.midemex.model.GenericModel
import net.midemex.model.NetworkModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.networkContact.NetworkContactActivity
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetworkFragment() : Fragment() {

    private lateinit var mActivity: Activity
    /**
     * Read from the arguments on each access; requireArguments throws if none are set, and the !!
     * throws if the key is absent.
     */
    private val type: String get() = requireArguments().getString("type")!!

    /**
     * Start offset of the next ranged request; it only moves forward after a response that has a
     * body.
     */
    var initial = 0
    lateinit var listAdapter: NetworkListAdapter
    private var myList: MutableList<NetworkModel> = ArrayList()
    /**
     * Set by the scroll listener before a request and cleared by either callback, so scrolling
     * during a request does not start a second one.
     */
    var isLoading: Boolean = false
    /**
     * Set by an empty page or a failure, and stops further page requests until a first load clears
     * it.
     */
    var isLastPage: Boolean = false
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Width of a requested range: nrFinal is initial plus this.
     */
    var pagination = 10

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the type
    // goes in the arguments, and the activity is taken at each attach.
    constructor(mActivity: Activity, type: String) : this() {
        arguments = Bundle().apply { putString("type", type) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment's fields outlive a configuration change, while onCreateView runs again for
        // the new view.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Defines the xml file for the fragment
        val view = inflater.inflate(R.layout.activity_recycleview, container, false)

        view.findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        if (type == "all") {
            // Loads the next page once the end of the list is reached
            view.findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // With 10 rows loaded, the first visible at 3 and 7 visible, 7 + 3 >= 10 asks
                    // for the next page; an empty list reports position -1 and is skipped.
                    if (!isLoading && !isLastPage && firstVisibleItemPosition >= 0
                            && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                        isLoading = true
                        getNetwork(false, view)
                    }
                }
            })
        }

        // Each view loads from the first page again (below), so the rows of an earlier view go.
        myList.clear()
        listAdapter = NetworkListAdapter(myList) { network -> clickNetwork(network) }
        // A layout manager serves one RecyclerView, so the view made after a configuration change
        // gets its own.
        layoutManager = LinearLayoutManager(mActivity)
        view.findViewById<RecyclerView>(R.id.list_recyclerview).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list_recyclerview).adapter = listAdapter

        // The loading indicator is posted to the main thread; enqueue returns at once, and
        // Retrofit runs the callbacks on the main thread on Android.
        doAsync {
            uiThread { Utils.loading(mActivity) }
            getNetwork(true, view)
        }

        return view
    }

    fun getNetwork(firstLoading: Boolean, view: View) {
        if (firstLoading) {
            // A first load restarts the window at 0, dropping any earlier paging offset, and pages
            // can follow it again.
            initial = 0
            isLastPage = false
        }
        val dataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService
        val addressModel = (mActivity.application as MvpApp).initAddressModel

        val dataLogin = dataManager.getDataLoginModel()

        // Requests of type "near" send empty strings as bounds, and the coordinates fall back to 0
        // when no address is set.
        val dados = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdFilial" to configService.cdFilial,
                "nrInicial" to if (type == "near") "" else initial,
                "nrFinal" to if (type == "near") "" else initial + pagination,
                "nrLatitude" to if (addressModel.isSet) addressModel.lat else 0,
                "nrLongitude" to if (addressModel.isSet) addressModel.lng else 0
        )

        val model = GenericModel()
        // Any type other than "all" sends the "near" envelope.
        var envelope = model.listaRCProximo(dados)
        if (type == "all") {
            envelope = model.listaRCTodos(dados)
        }

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {

            // A failure also marks the last page, so scrolling makes no retry until the next first
            // load.
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                isLoading = false
                isLastPage = true
                Log.e("ERROR", t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                isLoading = false
                val data = response!!.body()

                if (data != null) {
                    // From initial 0 with pagination 10, the first request covers 0 to 10, then
                    // initial becomes 11, so the next request covers 11 to 21.
                    initial += pagination + 1
                    val listNetwork: ArrayList<NetworkModel> = if (type == "near") data.body.listRCNearResponse.listRCNearResult else data.body.listRCAllResponse.listRCAllResult
                    if (listNetwork.size == 0) {
                        isLastPage = true
                    }
                    // An empty later page falls to the else branch, so the shown rows stay and
                    // only paging stops.
                    if (listNetwork.size == 0 && firstLoading) {
                        Utils.noData(mActivity)
                    } else {
                        listAdapter.addData(listNetwork)
                        if (firstLoading) {
                            Utils.loaded(mActivity)
                        }
                    }
                } else {
                    // A response without a body shows no data and leaves initial unchanged.
                    Utils.noData(mActivity)
                }
            }

        })
    }

    private fun clickNetwork(network: NetworkModel) {
        val intent = Intent(mActivity, NetworkContactActivity::class.java)
        intent.putExtra("cdPessoa", network.cdPessoa)
        // Started from the activity, so the result with request code 14 reaches the activity
        // rather than this fragment.
        mActivity.startActivityForResult(intent, 14)
    }





    companion object {

        /**
         * The type ends up in the arguments, so the FragmentManager can re-create the fragment
         * with it.
         */
        fun newInstance(mActivity: Activity, type: String): NetworkFragment {
            return NetworkFragment(mActivity, type)
        }
    }

}
