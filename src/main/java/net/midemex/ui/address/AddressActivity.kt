/*
 * Lets the user pick an address for a ride's origin ("init"), its destination ("destiny") or any
 * other type passed in the "type" extra, and returns the choice to the caller as an activity
 * result. onCreate chooses the model to edit, then a config value selects one of two search paths:
 * a repository search, where a debounced SearchView fills a RecyclerView, or the Google Places
 * autocomplete fragment. Both paths resolve the chosen place through AddressService.getDetails,
 * and the Places path falls back to Google details when the repository does not report success.
 * Origin and destination picks are also written back to MvpApp's shared models before the activity
 * finishes, and a MoreResultsActivity can supply the result instead.
 */
package net.midemex.ui.address

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.TranslateAnimation
import android.app.Activity
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import java.io.StringReader
import kotlin.TypeCastException
import kotlinx.android.synthetic.main.activity_address.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressTabsAdapter
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.service.ConfigService
import net.midemex.ui.moreResults.MoreResultsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tourguide.tourguide.TourGuide

class AddressActivity : AppCompatActivity(), AddressMvpView {

  /**
   * The repository request in flight, kept so a newer search can cancel it. It is reset to null
   * once a response or a failure other than cancellation arrives.
   */
  private var callPlace: Call<GenericResponseEnvelope>? = null

  private var mAddressPresenter: AddressPresenter<AddressMvpView>? = null

  private lateinit var dataManager: DataManager
  lateinit var addressModel: AddressModel
  private lateinit var configService: ConfigService
  lateinit var dialogLoading: Dialog
  /**
   * Drives setTemplate: true once a non-empty query is searched, which swaps the tabs for the
   * search frame.
   */
  var isSearching = false

  lateinit var listAdapter: ListAdapter
  /**
   * Rows shown by listAdapter. clickAddress indexes into this list by adapter position, so it must
   * always hold the same rows the adapter was last given.
   */
  var myList: MutableList<AddressModel> = ArrayList()
  /**
   * Main-thread handler used only to debounce query changes in the repository search.
   */
  var mHandler = Handler()
  private lateinit var placesClient: PlacesClient
  /**
   * Default search radii, overwritten from config in setupRepositorySearch. Origin searches use
   * radiusInit and every other type uses radiusDestiny.
   */
  var radiusInit = 50000
  var radiusDestiny = 50000
  var type = "init"
  val TAG = "TAG_ADDRESS_ACTIVITY"
  var searchText = ""
  /**
   * Overridden first by the configured default language and then by the edited address's own
   * country code, so the last one set wins.
   */
  var countryCode: String = Utils.getCountryNameCode("55")
  /**
   * Built only at the end of setupRepositorySearch. Every use of it is reached from that path's
   * listeners or from noData, which only the repository search calls.
   */
  lateinit var tourGuide: TourGuide

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // requestFeature has to run before setContentView, or the window throws.
    window.requestFeature(Window.FEATURE_ACTION_BAR)
    supportActionBar?.hide()
    setContentView(R.layout.activity_address)

    toolbarAddress.setNavigationOnClickListener { onBackPressed() }
    Utils.setLightStatusBar(this.window)

    dataManager = (application as MvpApp).getDataManager()

    // A missing extra defaults to "init". "init" and "destiny" edit the ride's shared models; a
    // favourite or a stop ("") is an address of its own and comes back under its own type.
    type = intent.getStringExtra("type") ?: "init"

    // For "init" and "destiny" this is the app-wide model, so an address already chosen pre-fills
    // the search. Any other type starts from a fresh AddressModel.
    addressModel = when (type) {
      "init" -> (application as MvpApp).getInitAddressModel()
      "destiny" -> (application as MvpApp).getDestinationAddressModel()
      else -> AddressModel(type)
    }

    configService = (application as MvpApp).getConfigService()

    val addressTabsAdapter = AddressTabsAdapter(
        supportFragmentManager,
        addressModel,
        this
    )

    // Keeps up to three pages on each side of the current tab alive, so switching tabs does not
    // rebuild them.
    viewpager_main.setOffscreenPageLimit(3)
    viewpager_main.setAdapter(addressTabsAdapter)
    tabs_main.setupWithViewPager(viewpager_main)

    // Only the exact value "COMUM" selects Google Places. A missing config or any other value
    // falls back to the repository search.
    val searchType = configService.getConfigWithName("tipo_busca") ?: "REPO"

    if(searchType == "COMUM") {
      setupSearchGoogle()
    } else {
      setupRepositorySearch()
    }

    // Created last. It is only shown from click and selection handlers, which cannot fire before
    // onCreate returns.
    dialogLoading = ProgressDialog.progressDialog(this)

  }

  private fun setupRepositorySearch() {

    //CONFIG
    val configInit = configService.getConfigWithName("raio_busca_origem")
    // Blank values keep the defaults. A non-numeric value makes toInt throw here.
    if (configInit != null && configInit != "") {
      radiusInit = configInit.toInt()
    }
    val configDest = configService.getConfigWithName("raio_busca_destino")
    if (configDest != null && configDest != "") {
      radiusDestiny = configDest.toInt()
    }
    val country = configService.getConfigWithName("lingua_padrao")

    if (country != null && country != "") {
      countryCode = Utils.getCountryNameCode(country)
    }

    // An address that is already set wins over the configured language, so searches stay in that
    // address's country.
    if (addressModel.isSet) {
      val cod = addressModel.countryCod
      if (cod != null && cod != "") {
        countryCode = cod
      }
    }

    // The click lambda drops the view and passes only the position to clickAddress.
    listAdapter = ListAdapter(myList) { view, position -> clickAddress(position) }

    recyclerViewAddress.layoutManager = LinearLayoutManager(this)
    recyclerViewAddress.adapter = listAdapter
    recyclerViewAddress.addItemDecoration(
        DividerItemDecoration(recyclerViewAddress.context,
            DividerItemDecoration.VERTICAL))

    searchView.queryHint = resources.getString(R.string.type_to_search)
    searchView.clearFocus()

    searchView.onActionViewExpanded()

    if(addressModel.isSet) {
      // The query is filled in before the listener is attached below, so this pre-fill does not
      // trigger a search.
      searchView.setQuery(addressModel.completeAddress, false)
    }

    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      // Submitting skips the result list and opens MoreResultsActivity with the typed text.
      // Returning false leaves SearchView's default submit handling in place.
      override fun onQueryTextSubmit(query: String): Boolean {
        tourGuide.cleanUp()
        searchText = query
        openMoreResults()
        return false
      }

      override fun onQueryTextChange(newText: String): Boolean {
        tourGuide.cleanUp()
        // Each keystroke drops the pending search. For example, typing "rua" quickly schedules
        // three searches, but only the one for "rua" runs, 700 ms after the last key. Clearing the
        // field cancels without searching and leaves the current view as it is.
        mHandler.removeCallbacksAndMessages(null)

        if (newText == "") {
          return false
        }

        // Debounce: search only after typing pauses
        mHandler.postDelayed({ searchAddress(newText) },
            700)

        return false
      }
    })

    // The tooltip points at textStatusAdd when showTourGuide plays it after an empty search.
    // Tapping the tooltip also opens more results.
    tourGuide = TourGuide.create(this) {
      toolTip {
        title { resources.getString(R.string.attention) }
        description { resources.getString(R.string.click_above) }
        textColor { ContextCompat.getColor(this@AddressActivity, R.color.textPrimaryColor) }
        backgroundColor {
          ContextCompat.getColor(this@AddressActivity, R.color.colorPrimary)
        }
        shadow { true }
        gravity { Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
        pointer {
          color { Color.WHITE }
          gravity { Gravity.CENTER }
        }
        enterAnimation {
          // Slides in from 200 px to 30 px below its anchor over one second. fillAfter keeps it at
          // the end position.
          val enterAnimation = TranslateAnimation(0f, 0f, 200f, 30f)
          enterAnimation.duration = 1000L
          enterAnimation.fillAfter = true
          enterAnimation
        }
        setOnClickListener { openMoreResults() }
      }
    }

    textStatusAdd.setOnClickListener {
      openMoreResults()
    }
  }

  /**
   * Sends the last searched text and the radius for the current type. The answer comes back in
   * onActivityResult under REQUEST_MORE_RESULTS_CODE.
   */
  internal fun openMoreResults() {
    val intent = Intent(this, MoreResultsActivity::class.java)
    intent.putExtra("searchText", searchText)
    intent.putExtra("type", type)
    intent.putExtra("radius", if (type == "init") radiusInit else radiusDestiny)
    startActivityForResult(intent, Constants.REQUEST_MORE_RESULTS_CODE)
  }

  /**
   * Called by the debounce handler on the main thread, so the template switch happens before any
   * background work starts.
   */
  internal fun searchAddress(address: String) {

    searchText = address
    isSearching = address != ""
    setTemplate()

    // The spinner is posted to the UI thread, while building the request and enqueuing it run in
    // the background.
    doAsync {
      uiThread { loading() }
      startSearch(address, this@AddressActivity)
    }

  }

  internal fun startSearch(address: String, self: Activity) {

    // The search is centred on the edited address when it is set, otherwise at 0.0/0.0. An unset
    // destination uses the origin's coordinates instead, and those are read without a null check.
    val latitude = if (addressModel.isSet) addressModel.lat else 0.0
    val longitude = if (addressModel.isSet) addressModel.lng else 0.0

    var latFromInit = latitude
    var lngFromInit = longitude

    if (type == "destiny") {
      if(!addressModel.isSet) {
        latFromInit = (application as MvpApp).getInitAddressModel().lat
        lngFromInit = (application as MvpApp).getInitAddressModel().lng
      }
    }

    // A missing pessoaCliente is sent as 0.
    val loginObject = dataManager.getDataLoginModel()

    val country = Utils.getCurrentLocale(applicationContext).country

    val params = mapOf(
        "opt" to "getPlaces",
        "nrRaio" to if (type == "init") radiusInit else radiusDestiny,
        "dsTermo" to address,
        "cdPais" to countryCode,
        "cdFilial" to "133",
        "cdTipoOrigem" to 6,
        "cdApp" to configService.getCdApp(),
        "uiAPP" to "YOUR_APP_UUID",
        "nrLatitude" to latFromInit,
        "nrLongitude" to lngFromInit,
        "cdReferencia" to "",
        "stGoogle" to "",
        "cdPessoaCliente" to (loginObject.pessoaCliente ?: 0),
        "cdPaisTraducao" to Utils.getCountryCode(country.toString())
    )

    // GenericModel.getGPD wraps the parameter map into the envelope the repository endpoint
    // expects.
    val requestEnvelope = GenericModel().getGPD(params)

    doAsync {

      // Cancelling the previous call keeps a slower, older response from replacing the results of
      // the latest query.
      if (callPlace != null) {
        callPlace!!.cancel()
      }

      callPlace = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestEnvelope)
      callPlace!!.enqueue(object : Callback<GenericResponseEnvelope> {
        override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
          Log.e("TAG_ROUTE", t.message.toString())
          // A cancelled call still ends in onFailure. Its "Canceled" message is skipped so a
          // superseded query does not show the no-data state.
          if (t.message.toString() != "Canceled") {
            callPlace = null
            noData(self, address)
          }
        }

        override fun onResponse(call: Call<GenericResponseEnvelope>,
            response: Response<GenericResponseEnvelope>) {

          // Cleared so the next search does not try to cancel a call that has already finished.
          callPlace = null

          val body = response.body()

          if (body != null) {
            val genericResult = body.body.getGPDResponse.getGPDResult
            // An empty result or "<data></data>" counts as nothing found. Anything else is parsed
            // with Simple XML in non-strict mode (the false argument), so elements the model does
            // not map are ignored.
            if (genericResult != "" && genericResult != "<data></data>") {
              val persister = Persister()
              val getGPDPlaceModel = persister.read(
                  GetGPDPlaceModel::class.java, StringReader(genericResult),
                  false)
              // Respondeu
              if (getGPDPlaceModel.listPlaces.size > 0) {
                // Encontrou Places
                myList = ArrayList()
                for (place in getGPDPlaceModel.listPlaces) {
                  var placeName: String = place.dsPlace
                  var completeAddress = ""
                  // The text before the first " - " becomes the place name and the second segment
                  // becomes the address; later segments are dropped. For example, "Station - Main
                  // St 5 - North" gives "Station" and "Main St 5". Without the separator the
                  // address stays "".
                  if (place.dsPlace.contains(" - ")) {
                    placeName = place.dsPlace.split(" - ")[0]
                    completeAddress = place.dsPlace.split(" - ")[1]
                  } else {
                    placeName = place.dsPlace
                  }

                  val ad = AddressModel("")
                  ad.referenceId = place.cdReferencia
                  ad.place = placeName
                  ad.completeAddress = completeAddress
                  ad.addressType = AddressType.PLACES

                  myList.add(ad)
                }

                // A trailing SEARCH row always follows the places. clickAddress sends that row to
                // openMoreResults instead of looking it up.
                val searchModel = AddressModel("")
                searchModel.place = resources.getString(R.string.didnt_find_address)
                searchModel.completeAddress = resources.getString(R.string.search_more_results)
                searchModel.addressType = AddressType.SEARCH
                myList.add(searchModel)

                listAdapter.updateData(myList)

                uiThread {
                  loaded()
                }

              } else {
                // Não Encontrou Places
                uiThread {
                  noData(self, address)
                }
              }
            } else {
              // Respondeu, mas não encontrou lugar algum
              uiThread {
                noData(self, address)
              }
            }
          } else {
            // Não Respondeu
            uiThread {
              noData(self, address)
            }
          }
        }
      })
    }
  }

  /**
   * Fills the status text with the failed query, shows the tooltip on it, then switches to the
   * status view.
   */
  fun noData(self: Activity, address: String) {
    showTourGuide()
    textStatusAdd.text = self.resources.getString(R.string.more_results, address)
    noData()
  }

  private fun showTourGuide() {
    tourGuide.cleanUp()
    tourGuide.playOn(textStatusAdd)
  }

  /**
   * Toggles between the tab pager, which is used when not searching, and the search frame.
   */
  private fun setTemplate() {
    if (isSearching) {
      tabs_main.visibility = View.GONE
      viewpager_main.visibility = View.GONE
      frameSearch.visibility = View.VISIBLE
    } else {
      tabs_main.visibility = View.VISIBLE
      viewpager_main.visibility = View.VISIBLE
      frameSearch.visibility = View.GONE
    }
  }

  /**
   * Looks up the tapped row's cdReferencia in the repository. On success it merges the details
   * into addressModel and finishes with the result.
   */
  private fun clickAddress(position: Int) {

    val place = myList[position]

    if(place.addressType == AddressType.SEARCH) {
      openMoreResults()
      return
    }

    // This local value shadows the configService field and reads MvpApp's property.
    val configService = (application as MvpApp).configService
    val addressService = AddressService()

    val country = Utils.getCurrentLocale(applicationContext).country

    val params = mapOf(
        "opt" to "getDetails",
        "dsTermo" to searchText,
        "cdPais" to countryCode,
        "cdFilial" to "133",
        "cdTipoOrigem" to 6,
        "cdApp" to configService.getCdApp(),
        "uiAPP" to "YOUR_APP_UUID",
        "cdReferencia" to place.referenceId,
        "stGoogle" to "",
        "cdPaisTraducao" to Utils.getCountryCode(country.toString())
    )

    dialogLoading.show()

    addressService.getDetails(
      params, {
      dialogLoading.hide()
      // Only success is acted on. On failure the dialog is hidden and the activity stays open for
      // another pick.
      if (it.success!!) {
        // Repository
        val details = it.dataList[0] as GetGPDModel
        addressModel = addressService.setObjectAddress(details, addressModel)
        // Finish
        val intent = Intent()
        intent.putExtra("completeAddress", addressModel.completeAddress)
        intent.putExtra("place", addressModel.place)
        intent.putExtra("addressNumber", addressModel.number)
        // The coordinates are unwrapped with !!, so setObjectAddress must have filled lat and lng,
        // or this throws.
        intent.putExtra("latitude", addressModel.lat!!)
        intent.putExtra("longitude", addressModel.lng!!)
        intent.putExtra("type", addressModel.type)
        intent.putExtra("source", "R")
        // Only origin and destination update the shared models. Other types reach the caller
        // through the intent alone.
        if (type == "init") {
          (application as MvpApp).setInitAddressModel(addressModel)
        } else if (type == "destiny") {
          (application as MvpApp).setDestinationAddressModel(addressModel)
        }
        setResult(Constants.RESULT_ADDRESS_CODE, intent)
        finish()
      }

    })

  }

  /**
   * Hides the repository SearchView, shows the Places autocomplete card and starts the Places SDK
   * with the configured key.
   */
  private fun setupSearchGoogle() {

    val addressService = AddressService()

    searchView.visibility = View.GONE
    cardSearchGoogle.visibility = View.VISIBLE

    val apiKey = configService.getConfigWithName("api_key_google") ?: "YOUR_GOOGLE_API_KEY"

    Places.initialize(applicationContext, apiKey)

    placesClient = Places.createClient(this)

    val autocompleteFragment = supportFragmentManager.findFragmentById(R.id.autocompleteFragment) as AutocompleteSupportFragment
    // The search button is hidden both through the fragment's view and through an activity-wide
    // lookup.
    autocompleteFragment.view?.findViewById<View>(R.id.places_autocomplete_search_button)
        ?.visibility = View.GONE

    findViewById<View>(R.id.places_autocomplete_search_button)
        ?.visibility = View.GONE

    // Throws TypeCastException if the autocomplete input field cannot be found.
    val text = (supportFragmentManager.findFragmentById(R.id.autocompleteFragment)!!
        .view?.findViewById<EditText>(R.id.places_autocomplete_search_input) ?: throw TypeCastException(
            "null cannot be cast to non-null type android.widget.EditText"))

    // The negative and positive radius give opposite corners of a box around the point. The box
    // biases the suggestions but does not restrict them.
    var radius = 50000L

    if (addressModel.isSet) {
      text.setText(addressModel.completeAddress)
    }

    // An unset address is biased around the origin when its coordinates exist. Otherwise no bias
    // is applied.
    if (addressModel.isSet) {
      val southWest = Utils.addDistanceToCoordinate(addressModel.lat!!, addressModel.lng!!, -radius)
      val northEast = Utils.addDistanceToCoordinate(addressModel.lat!!, addressModel.lng!!, radius)
      autocompleteFragment.setLocationBias(RectangularBounds.newInstance(southWest, northEast))
    } else {
      val lat = (application as MvpApp).getInitAddressModel().lat
      val lng = (application as MvpApp).getInitAddressModel().lng
      if (lat != null && lng != null) {
        val southWest = Utils.addDistanceToCoordinate(lat, lng, -radius)
        val northEast = Utils.addDistanceToCoordinate(lat, lng, radius)
        autocompleteFragment.setLocationBias(RectangularBounds.newInstance(southWest, northEast))
      }
    }

    // Only these fields are returned with a selected place. The handler below reads place.address
    // and place.id from them.
    val listPlaceField = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS, Place.Field.LAT_LNG)

    autocompleteFragment.setPlaceFields(listPlaceField)

    autocompleteFragment.setOnPlaceSelectedListener(object: PlaceSelectionListener {
      override fun onPlaceSelected(place: Place) {

        val configService = (application as MvpApp).configService

        val country = Utils.getCurrentLocale(applicationContext).country

        // Asks the repository for the Google place by its id and address text.
        val params = mapOf(
            "opt" to "getDetails",
            "dsTermo" to place.address,
            "cdPais" to countryCode,
            "cdFilial" to "133",
            "cdTipoOrigem" to 6,
            "cdApp" to configService.getCdApp(),
            "uiAPP" to "YOUR_APP_UUID",
            "cdReferencia" to place.id,
            "stGoogle" to "",
            "cdPaisTraducao" to Utils.getCountryCode(country.toString())
        )
        dialogLoading.show()
        addressService.getDetails(
            params,
            { repositoryResponse ->
              dialogLoading.hide()

              // If the repository does not report success, the code falls back to Google details
              // through AddressService, using a client created on the application context.
              if (repositoryResponse.success!!) {

                // Repository
                val details = repositoryResponse.dataList[0] as GetGPDModel
                addressModel = addressService.setObjectAddress(details, addressModel)

                // Finish
                val intent = Intent()
                intent.putExtra("completeAddress", addressModel.completeAddress)
                intent.putExtra("place", addressModel.place)
                intent.putExtra("addressNumber", addressModel.number)
                intent.putExtra("latitude", addressModel.lat!!)
                intent.putExtra("longitude", addressModel.lng!!)
                intent.putExtra("type", addressModel.type)
                intent.putExtra("source", "R")

                if (type == "init") {
                  (application as MvpApp).setInitAddressModel(addressModel)
                } else if (type == "destiny") {
                  (application as MvpApp).setDestinationAddressModel(addressModel)
                }

                setResult(Constants.RESULT_ADDRESS_CODE, intent)
                finish()

              } else {
                // Google

                addressModel.referenceId = place.id
                addressService.placesClient = Places.createClient(applicationContext)
                addressService.getGoogleDetails(place.address!!, addressModel,
                    { gResponse ->

                      dialogLoading.dismiss()

                      if (gResponse.success!!) {

                        addressModel = gResponse.dataList[0] as AddressModel
                        addressModel.isSet = true

                        val intent = Intent()
                        intent.putExtra("completeAddress", addressModel.completeAddress)
                        intent.putExtra("latitude", addressModel.lat!!)
                        intent.putExtra("longitude", addressModel.lng!!)
                        intent.putExtra("place", addressModel.place)
                        // Unlike the repository branch, this sends the activity's own type. "G"
                        // marks a Google-resolved pick and "R" a repository one.
                        intent.putExtra("type", type)
                        intent.putExtra("source", "G")

                        intent.putExtra("addressNumber", addressModel.number)

                        if (type == "init") {
                          (application as MvpApp).setInitAddressModel(addressModel)
                        } else if (type == "destiny") {
                          (application as MvpApp).setDestinationAddressModel(addressModel)
                        }

                        setResult(Constants.RESULT_ADDRESS_CODE, intent)
                        finish()

                      }
                    }
                )
              }
            }
        )
      }

      // Errors are only logged, and the activity stays open.
      override fun onError(status: Status) {
        Log.e("TAG_Aaddress", "onError: $status")
      }
    })

  }

  /**
   * The home button finishes without setting a result.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    if (item.itemId == android.R.id.home) {
      finish()
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a MoreResults reply that carries data finishes this screen, with the same result code
    // as a direct pick. Any other reply leaves the activity open.
    if (requestCode == Constants.REQUEST_MORE_RESULTS_CODE && resultCode == Constants.RESULT_MORE_RESULTS_CODE && data != null) {
      val intent = Intent()
      intent.putExtra("completeAddress", data.getStringExtra("completeAddress"))
      intent.putExtra("latitude", data.getDoubleExtra("latitude", 0.0))
      intent.putExtra("longitude", data.getDoubleExtra("longitude", 0.0))
      intent.putExtra("type", data.getStringExtra("type"))
      intent.putExtra("source", data.getStringExtra("source"))
      setResult(Constants.RESULT_ADDRESS_CODE, data)
      finish()
    }
  }

  /**
   * loading, loaded and noData each show exactly one of the status text, the list and the progress
   * bar.
   */
  fun loading() {
    textStatusAdd.visibility = View.GONE
    list_layout_add.visibility = View.GONE
    progress_bar_add.visibility = View.VISIBLE
  }

  fun loaded() {
    textStatusAdd.visibility = View.GONE
    progress_bar_add.visibility = View.GONE
    list_layout_add.visibility = View.VISIBLE
  }

  fun noData() {
    progress_bar_add.visibility = View.GONE
    list_layout_add.visibility = View.GONE
    textStatusAdd.visibility = View.VISIBLE
  }
}
