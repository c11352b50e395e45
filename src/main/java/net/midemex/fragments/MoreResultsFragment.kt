/*
 * Shows a list of extra place results for a search term and hands the one the user taps back to
 * the hosting activity. onCreate reads the search term, the address kind and the radius from the
 * activity's intent and sends a getPlaces request. The XML reply becomes AddressModel rows in
 * myList, which are shown through listAdapter. A tap sends a getDetails request for that row's
 * reference, merges the reply into selectedAddress, stores it in the application as the initial or
 * destination address, and finishes the activity with a result intent. The instance is retained,
 * so the fetched list outlives configuration changes.
 */
package net.midemex.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.StringReader
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoreResultsFragment : Fragment {

    private lateinit var mView: View

    lateinit var listAdapter: ListAdapter

    private lateinit var selectedAddress: AddressModel

    private lateinit var activity: Activity

    /**
     * Filled only by the getPlaces reply and read by clickAddress through the adapter position, so
     * a row's position must match its index here.
     */
    private val myList = mutableListOf<AddressModel>()

    /**
     * Either "init" or "destiny" in the branches below; it picks the fallback coordinates for the
     * search and which application-wide address the chosen place replaces.
     */
    var type = "init"

    /**
     * Default used when the intent has no "radius" extra; the request sends twice this value, so
     * 50000 becomes 100000.
     */
    var radius = 50000

    var searchText = ""

    /**
     * Starts from a fixed code and is overridden first by the "lingua_padrao" config, then by the
     * address's own country code, in both getPlaces and getDetails.
     */
    var countryCode = Utils.getCountryNameCode("55")

    private lateinit var dialogLoading: Dialog

    companion object {
        fun newInstance(selectedAddress: AddressModel, activity: Activity): MoreResultsFragment {
            return MoreResultsFragment(selectedAddress, activity)
        }
    }

    // The FragmentManager re-creates the fragment with this constructor; onCreate then takes the
    // address from the arguments, and the activity is taken at each attach.
    constructor() : super()

    /**
     * Besides keeping the address in memory, it stores the address as JSON in the arguments, so a
     * re-created fragment can rebuild it in onCreate.
     */
    constructor(selectedAddress: AddressModel, activity: Activity) : super() {
        this.selectedAddress = selectedAddress
        arguments = Bundle().apply { putString("selectedAddress", selectedAddress.toJson()) }
    }

    // A retained fragment meets a new activity after a configuration change. The loading dialog
    // belongs to the activity's window, so it is made with each activity.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
        dialogLoading =
            net.midemex.helpers.ProgressDialog.progressDialog(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Parsing happens only when the field is empty, as after re-creation through the
        // no-argument constructor; an instance built with the address skips it.
        if (!::selectedAddress.isInitialized) selectedAddress = Gson().fromJson(requireArguments().getString("selectedAddress"), AddressModel::class.java)
        // Retaining the instance keeps the address and the fetched list across configuration
        // changes.
        retainInstance = true

        // The hosting intent must carry "searchText" and "type" extras; without them the !! throws
        // here.
        searchText = activity.intent.getStringExtra("searchText")!!.toString()

        type = activity.intent.getStringExtra("type")!!.toString()

        radius = activity.intent.getIntExtra("radius", radius)

        // getMoreResults only builds the request and enqueues it, and Retrofit calls back on the
        // main thread, so the callbacks may touch views. The loading state is posted to the UI
        // thread first.
        doAsync {
            uiThread {
                Utils.loading(mView)
            }
            getMoreResults()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance keeps its results, and the view made after a configuration change
        // shows them again.
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).layoutManager = LinearLayoutManager(activity)
            mView.findViewById<RecyclerView>(R.id.list_near).adapter = listAdapter
        }

        return mView
    }

    private fun getMoreResults() {


        val dataManager = (activity.application as MvpApp).dataManager
        val configService = (activity.application as MvpApp).configService

        val signIn = dataManager.getDataLoginModel()
        val lingua = configService.getConfigWithName("lingua_padrao")

        if (lingua != null && lingua != "") {
            countryCode = Utils.getCountryNameCode(lingua)
        }

        // Precedence for the country code: fixed default, then the configured language, then the
        // selected address if it is set and has a non-empty code.
        if (selectedAddress.isSet && selectedAddress.countryCod != null && selectedAddress.countryCod != "") {
            countryCode = selectedAddress.countryCod
        }

        // An address that is not set searches around 0.0, 0.0, except that a destination search
        // falls back to the application's initial address coordinates.
        var lat: Double? = if (selectedAddress.isSet) selectedAddress.lat else 0.0
        var lng: Double? = if (selectedAddress.isSet) selectedAddress.lng else 0.0

        if (type == "destiny" && !selectedAddress.isSet) {
            lat = (activity.application as MvpApp).initAddressModel.lat
            lng = (activity.application as MvpApp).initAddressModel.lng
        }


        val data = mapOf(
            "opt" to "getPlaces",
            "nrRaio" to radius * 2,
            "dsTermo" to searchText,
            "cdPais" to countryCode,
            "cdFilial" to "133",
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_UI_APP_ID",
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "cdReferencia" to "",
            "stGoogle" to "",
            "cdPessoaCliente" to (signIn.pessoaCliente ?: 0)
        )

        // The map's keys are the service's parameter names; GenericModel.getGPD turns them into
        // the request body sent to requestWsRepositorio.
        val request = GenericModel().getGPD(data)

        RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(request)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("GET_FAVORITES", t.stackTrace.contentDeepToString())

                    Utils.noData(mView)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    if (response.body() != null) {
                        val dados = response.body()

                        val xml = dados!!.body.getGPDResponse.getGPDResult

                        // An empty string or an empty data element means the service found no
                        // places, so the empty state is shown without parsing.
                        if (xml == "" || xml == "<data></data>") {
                            Utils.noData(mView)
                        } else {
                            // Reading with strict set to false lets the Simple XML Persister skip
                            // elements and attributes that GetGPDPlaceModel does not map.
                            val serializer = Persister()

                            val places: GetGPDPlaceModel =
                                serializer.read(GetGPDPlaceModel::class.java, StringReader(xml), false)

                            if (places.listPlaces.size > 0) {

                                for (result in places.listPlaces) {
                                    var name = result.dsPlace
                                    var subtitle = ""

                                    // A place text such as "Cafe - Main St" gives the name "Cafe"
                                    // and the subtitle "Main St". With more pieces, as in "A - B -
                                    // C", only "A" and "B" are used; text without the separator
                                    // stays whole as the name.
                                    if (result.dsPlace.contains(" - ")) {
                                        name = result.dsPlace.split(" - ")[0]
                                        subtitle = result.dsPlace.split(" - ")[1]
                                    }

                                    // Each row keeps only the reference, name and subtitle;
                                    // coordinates come later from getDetails when the row is
                                    // tapped.
                                    val address = AddressModel("")
                                    address.referenceId = result.cdReferencia
                                    address.place = name
                                    address.completeAddress = subtitle
                                    address.addressType = AddressType.PLACES

                                    myList.add(address)
                                }

                                // The click lambda passes the row position to clickAddress, which
                                // looks the row up in myList.
                                listAdapter = ListAdapter(myList) { _, position ->
                                    clickAddress(position)
                                }

                                // The user may have left the screen before the answer came.
                                if (view?.findViewById<RecyclerView>(R.id.list_near) != null) {
                                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.list_near)
                                    recyclerView.layoutManager = LinearLayoutManager(activity)
                                    recyclerView.adapter = listAdapter

                                    // The divider is added only when the list is shown from this
                                    // reply; a view rebuilt in onCreateView gets the adapter
                                    // without a divider.
                                    val decoration =
                                        DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.list_near).context, DividerItemDecoration.VERTICAL)
                                    recyclerView.addItemDecoration(
                                        decoration
                                    )

                                }

                                Utils.loaded(mView)
                            } else {
                                Utils.noData(mView)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Called with the tapped row's index. It fetches the full details for that row's reference
     * and, on success, returns them to the hosting activity and finishes it.
     */
    private fun clickAddress(position: Int) {
        val configService = (activity.application as MvpApp).configService

        val addressService = AddressService()

        // Rows are built from the getPlaces reply, so the country code check below uses whatever
        // isSet and countryCod those new models hold.
        var currentAddress = myList[position]

        val lingua = configService.getConfigWithName("lingua_padrao")

        if (lingua != null && lingua != "") {
            countryCode = Utils.getCountryNameCode(lingua)
        }

        if (currentAddress.isSet && currentAddress.countryCod != null && currentAddress.countryCod != "") {
            countryCode = currentAddress.countryCod
        }

        val data = mapOf(
            "opt" to "getDetails",
            "dsTermo" to searchText,
            "cdPais" to countryCode,
            "cdFilial" to "133",
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_UI_APP_ID",
            "cdReferencia" to currentAddress.referenceId,
            "stGoogle" to ""
        )

        // The dialog belongs to the current activity's window and was built in onAttach, so it is
        // shown only while that activity is attached.
        dialogLoading.show()

        addressService.getDetails(data) {

            // Dismissing the dialog of an activity that is already finishing is skipped; the rest
            // of the callback still runs.
            if (!activity.isFinishing) {
                dialogLoading.dismiss()
            }

            // Without success the dialog just closes and the user stays on the list.
            if (it.success) {
                // Only the first entry of the reply is used.
                val objGetGPD = it.dataList[0] as GetGPDModel

                selectedAddress = addressService.setObjectAddress(objGetGPD, selectedAddress)

                var dsEndereco = objGetGPD.dsEndereco

                // The street number is appended only when present, as "Rua X" with "12" giving
                // "Rua X, 12".
                if (objGetGPD.dsNumero != "" && objGetGPD.dsNumero != null) {
                    dsEndereco = "$dsEndereco, ${objGetGPD.dsNumero}"
                }

                val resultIntent = Intent()

                resultIntent.putExtra("completeAddress", dsEndereco)

                resultIntent.putExtra("place", selectedAddress.place)
                resultIntent.putExtra("latitude", objGetGPD.nrLatitude)
                resultIntent.putExtra("longitude", objGetGPD.nrLongitude)
                resultIntent.putExtra("type", selectedAddress.type)
                resultIntent.putExtra("addressNumber", objGetGPD.dsNumero)
                // "R" marks the result as coming from this screen, for the activity that receives
                // it.
                resultIntent.putExtra("source", "R")

                selectedAddress.isSet = true

                // The application models are read by getMoreResults, so a chosen initial address
                // becomes the fallback centre for later destination searches.
                if (type == "init") {
                    (activity.application as MvpApp).initAddressModel = selectedAddress
                } else if (type == "destiny") {
                    (activity.application as MvpApp).destinationAddressModel = selectedAddress
                }


                // RESULT_MORE_RESULTS_CODE is set as the result code, so the calling activity must
                // check for that code rather than RESULT_OK.
                activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, resultIntent)
                activity.finish()


            }

        }
    }

}
