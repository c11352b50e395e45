/*
 * Shows Google Places autocomplete predictions for a search text and, once the user picks one,
 * resolves it into a full address that goes back to the hosting activity. getPlaces reads the text
 * from the activity's intent and puts a Places client and session token on the shared
 * AddressService. When predictions arrive, it fills myList and the RecyclerView adapter. A tap
 * calls clickAddress with the row position, which asks the server for details first and turns to
 * the Google details lookup when that fails. Either path stores the result on MvpApp by address
 * type, sets a result intent and finishes the activity.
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GetGPDModel
import net.midemex.service.AddressService
import net.midemex.util.Constants
import net.midemex.util.Utils

class GoogleSearchFragment() : Fragment() {

    /**
     * Set directly by the secondary constructor, or parsed from the arguments JSON when the system
     * re-creates the fragment; a successful server lookup replaces it with the merged detail.
     */
    private lateinit var selectedAddress: AddressModel
    /**
     * getPlaces, clickAddress and onCreateView reach the application, intent and result through
     * this field, so none of them may run before onAttach.
     */
    private lateinit var mActivity: Activity

    /**
     * Turned on as soon as getPlaces starts, before any prediction has come back.
     */
    var isLoaded: Boolean = false
    lateinit var listAdapter: ListAdapter
    lateinit var mView: View
    /**
     * Rows are only appended here and never cleared, so each call of getPlaces adds to the rows of
     * earlier calls; clickAddress indexes this list by the tapped position.
     */
    private val myList: MutableList<AddressModel> = ArrayList()

    /**
     * getPlaces stores the Places client and session token on this service; clickAddress runs both
     * detail lookups through it.
     */
    val addressService: AddressService = AddressService()
    var searchText: String = ""

    /**
     * Starting country code for the details request; clickAddress may replace it before sending.
     */
    var countryCode: String = Utils.getCountryNameCode("55")

    companion object {

        // Goes through the secondary constructor, which also writes the address into the arguments
        // bundle.
        fun newInstance(selectedAddress: AddressModel, activity: Activity) = GoogleSearchFragment(selectedAddress, activity)
    }

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the
    // address also goes in the arguments, and the activity is taken at each attach.
    constructor(selectedAddress: AddressModel, mActivity: Activity) : this() {
        this.selectedAddress = selectedAddress
        // onCreate reads this back with Gson, so toJson must write a form that Gson can parse into
        // AddressModel.
        arguments = Bundle().apply { putString("selectedAddress", selectedAddress.toJson()) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a re-created instance takes this branch; one built by newInstance already holds the
        // address.
        if (!::selectedAddress.isInitialized) selectedAddress = Gson().fromJson(requireArguments().getString("selectedAddress"), AddressModel::class.java)
        // Keeps this instance, with myList and listAdapter, across configuration changes instead
        // of building a new one.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance keeps its predictions, and the view made after a configuration
        // change shows them again.
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).layoutManager = LinearLayoutManager(mActivity)
            mView.findViewById<RecyclerView>(R.id.list_near).adapter = listAdapter
        }

        return mView
    }

    fun getPlaces() {
        // The !! throws when the hosting activity was started without a searchText extra.
        searchText = mActivity.intent.getStringExtra("searchText")!!.toString()
        isLoaded = true
        // Uses the literal key when the configuration has no api_key_google entry.
        val apiKey = (mActivity.application as MvpApp).configService.getConfigWithName("api_key_google") ?: "YOUR_GOOGLE_API_KEY"

        // Places must be initialized before createClient is called on the next line.
        Places.initialize(mActivity.applicationContext, apiKey)

        this.addressService.placesClient = Places.createClient(mActivity)

        // Zero means no coordinates yet for the check below.
        var lat: Double? = 0.0
        var lng: Double? = 0.0

        if (this.selectedAddress.isSet) {
            lat = this.selectedAddress.lat
            lng = this.selectedAddress.lng
        }

        // Without a selected address, bias the search around the pickup address
        if (lat == 0.0) {
            // A set address whose latitude is exactly 0.0 also takes this branch.
            lat = (mActivity.application as MvpApp).initAddressModel.lat
            lng = (mActivity.application as MvpApp).initAddressModel.lng
        }

        // A fresh session token for each search; the same token goes into the request.
        this.addressService.token = AutocompleteSessionToken.newInstance()

        // The !! throws if the coordinates chosen above are null.
        val center = LatLng(lat!!, lng!!)

        // Both corners of the bounds are the same point, so the bias is the single location at
        // center.
        val request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(RectangularBounds.newInstance(center, center))
                .setSessionToken(addressService.token)
                .setQuery(searchText)
                .build()

        this.addressService.placesClient!!.findAutocompletePredictions(request)
                .addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
                    if (response.autocompletePredictions.size > 0) {
                        for (prediction in response.autocompletePredictions) {

                            // Passing null asks for the texts without styling spans.
                            val place: String = prediction.getPrimaryText(null).toString()
                            val completeAddress: String = prediction.getSecondaryText(null).toString()
                            val formattedAddress: String = prediction.getFullText(null).toString()

                            // Each prediction becomes an AddressModel of type PLACES with source G
                            // that holds only the place id and texts; coordinates come later
                            // through clickAddress.
                            val address = AddressModel("")
                            address.referenceId = prediction.placeId
                            address.place = place
                            address.completeAddress = completeAddress
                            address.addressType = AddressType.PLACES
                            address.formatedAddress = formattedAddress
                            address.source = "G"

                            myList.add(address)
                        }

                        // The click lambda hands only the row position on to clickAddress.
                        listAdapter = ListAdapter(myList, { _, position -> clickAddress(position) })

                        // The user may have left the screen before the answer came.
                        if (this.view?.findViewById<RecyclerView>(R.id.list_near) != null) {
                            with(this.requireView().findViewById<RecyclerView>(R.id.list_near)) {
                                layoutManager = LinearLayoutManager(mActivity)
                                adapter = listAdapter

                                // Each successful call adds one more divider decoration to the
                                // list.
                                addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
                            }
                        }

                        // mView is the view from the latest onCreateView, which may differ from
                        // the one shown when the request started.
                        Utils.loaded(mView)
                    } else {
                        Utils.noData(mView)
                    }
                }
                .addOnFailureListener { exception ->
                    val apiException = exception as ApiException
                    // Logs the Places status code and message before showing the empty state.
                    Log.e("TAG_DEBUG", "Place not found: " + apiException.statusCode)
                    Log.e("TAG_DEBUG", "Place not found: " + apiException.message)

                    Utils.noData(mView)
                }
    }

    internal fun clickAddress(position: Int) {
        val dataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService

        val dataLogin = dataManager.getDataLoginModel()
        // position is a row of myList as bound by listAdapter.
        val addressSelected = myList[position]

        val language = configService.getConfigWithName("lingua_padrao")

        // The code sent is chosen in order: the default, then the configured language when
        // non-empty, then the chosen address's own countryCod; an address with no countryCod under
        // a set language sends the language's code.
        if (language != null && language != "") {
            this@GoogleSearchFragment.countryCode = Utils.getCountryNameCode(language)
        }

        if (addressSelected.isSet && addressSelected.countryCod != null && addressSelected.countryCod != "") {
            this@GoogleSearchFragment.countryCode = addressSelected.countryCod
        }

        // Server request for the chosen place: its place id goes as cdReferencia and its full text
        // as dsEnderecoCompleto, with the search text and country; a missing pessoaCliente is sent
        // as 0.
        val params = mapOf(
                "opt" to "getDetails",
                "dsTermo" to this@GoogleSearchFragment.searchText,
                "cdPais" to this@GoogleSearchFragment.countryCode,
                "cdFilial" to "133",
                "cdTipoOrigem" to 6,
                "cdApp" to configService.cdApp,
                "uiAPP" to "YOUR_APP_UUID",
                "cdReferencia" to addressSelected.referenceId,
                "stGoogle" to 1,
                "dsEnderecoCompleto" to addressSelected.formatedAddress,
                "cdPessoaCliente" to (dataLogin.pessoaCliente
                        ?: 0)
        )

        // Shown before either lookup and dismissed in the callback of whichever lookup ends the
        // flow.
        val progressDialog = ProgressDialog.progressDialog(mActivity)
        progressDialog.show()

        this@GoogleSearchFragment.addressService.getDetails(params) { result ->
            if (result.success) {
                // Dismissing is skipped once the activity is finishing.
                if (!mActivity.isFinishing) {
                    progressDialog.dismiss()
                }

                // Only the first entry of the result is read.
                val resultDetail = result.dataList[0] as GetGPDModel

                // The merged address replaces selectedAddress, and its type below picks which
                // app-wide address it updates.
                this@GoogleSearchFragment.selectedAddress = this@GoogleSearchFragment.addressService.setObjectAddress(resultDetail, this@GoogleSearchFragment.selectedAddress)

                val returnIntent = Intent()
                returnIntent.putExtra("completeAddress", this@GoogleSearchFragment.selectedAddress.completeAddress)
                returnIntent.putExtra("place", this@GoogleSearchFragment.selectedAddress.place)
                // The !! throws when the merged address has no coordinates.
                returnIntent.putExtra("latitude", this@GoogleSearchFragment.selectedAddress.lat!!)
                returnIntent.putExtra("longitude", this@GoogleSearchFragment.selectedAddress.lng!!)
                returnIntent.putExtra("addressNumber", this@GoogleSearchFragment.selectedAddress.number)
                returnIntent.putExtra("type", this@GoogleSearchFragment.selectedAddress.type)
                // R marks a result from the server path; the fallback path sends G.
                returnIntent.putExtra("source", "R")

                // Only the types init and destiny update the app-wide addresses; any other type
                // just returns the intent.
                if (this@GoogleSearchFragment.selectedAddress.type == "init") {
                    (mActivity.application as MvpApp).initAddressModel = this@GoogleSearchFragment.selectedAddress
                } else if (this@GoogleSearchFragment.selectedAddress.type == "destiny") {
                    (mActivity.application as MvpApp).destinationAddressModel = this@GoogleSearchFragment.selectedAddress
                }

                // The caller receives RESULT_MORE_RESULTS_CODE with the extras above, then this
                // screen closes.
                mActivity.setResult(Constants.RESULT_MORE_RESULTS_CODE, returnIntent)
                mActivity.finish()
            } else {
                // Server lookup failed, fall back to the Google details lookup
                this@GoogleSearchFragment.addressService.getGoogleDetails(this@GoogleSearchFragment.searchText, addressSelected) { detail ->
                    if (!mActivity.isFinishing) {
                        progressDialog.dismiss()
                    }

                    // When the fallback fails as well, the dialog is gone but the screen stays
                    // open with no result set.
                    if (detail.success) {
                        val addressObject = detail.dataList[0] as AddressModel
                        // The new object takes its type from the current selection and is marked
                        // set before it is stored.
                        addressObject.type = this@GoogleSearchFragment.selectedAddress.type
                        addressObject.isSet = true

                        val returnIntent = Intent()
                        returnIntent.putExtra("completeAddress", addressObject.completeAddress)
                        // The !! throws when the Google detail has no coordinates.
                        returnIntent.putExtra("latitude", addressObject.lat!!)
                        returnIntent.putExtra("longitude", addressObject.lng!!)
                        returnIntent.putExtra("type", this@GoogleSearchFragment.selectedAddress.type)
                        returnIntent.putExtra("source", "G")
                        returnIntent.putExtra("addressNumber", addressObject.number)
                        returnIntent.putExtra("place", addressObject.place)

                        if (this@GoogleSearchFragment.selectedAddress.type == "init") {
                            (mActivity.application as MvpApp).initAddressModel = addressObject
                        } else if (this@GoogleSearchFragment.selectedAddress.type == "destiny") {
                            (mActivity.application as MvpApp).destinationAddressModel = addressObject
                        }

                        mActivity.setResult(Constants.RESULT_MORE_RESULTS_CODE, returnIntent)
                        mActivity.finish()
                    }
                }
            }
        }
    }
}
