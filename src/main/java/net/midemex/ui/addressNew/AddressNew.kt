/*
 * Runs a screen for choosing a trip's starting address and, when the screen's type is not "init",
 * its destination and optional stops. Each address is shown as a ComponentAddressField, kept in
 * the same order in arrayAddress and in list_layout. A background task loads up to five saved
 * history addresses and then nearby places into myList, which backs the list_near list. Picking an
 * entry, or pressing the define button, returns a result intent and finishes. Editing a field or
 * opening favorites starts another activity, and onActivityResult copies its answer into
 * initAddress or destinyAddress and renames currentComponent.
 */
package net.midemex.ui.addressNew

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.net.URL

import kotlinx.android.synthetic.main.activity_address_new.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ListAdapter
import net.midemex.components.AddressType
import net.midemex.components.ComponentAddressField
import net.midemex.model.AddressModel
import net.midemex.model.NearModel
import net.midemex.ui.address.AddressActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddressNew : AppCompatActivity() {

    /**
     * Holds the initial field first, then any stops, then the destination last. Indices must stay
     * equal to the child positions in list_layout.
     */
    private var arrayAddress: MutableList<ComponentAddressField> = mutableListOf()
    /**
     * Holds the most fields allowed, equal to the configured stop count plus 2. At 0, the size
     * checks below never match, so no limit is applied.
     */
    private var limitAddress: Int = 0
    var canSetStops = false
    var altered = false
    var isLoaded = false
    private var initAddress: AddressModel = AddressModel("")
    private var destinyAddress: AddressModel = AddressModel("")
    /**
     * Holds the field that gets renamed when an address result comes back. It must be set before
     * AddressActivity or FavoritesActivity is started.
     */
    var currentComponent: ComponentAddressField? = null
    var showDestination = true
    /**
     * Holds "init" or "destiny". It falls back to "init" when the intent has no type extra.
     */
    var type = "init"

    /**
     * Backs the list_near list: up to five history entries, followed by nearby places. Row
     * positions from the adapter index straight into it.
     */
    private val myList: MutableList<AddressModel> = mutableListOf()
    lateinit var listAdapter: ListAdapter
    /**
     * Becomes true once a row is picked, so that late async results stop adding to or rebinding
     * the list.
     */
    var clicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_new)

        val configService = (application as MvpApp).configService
        Utils.setLightStatusBar(window) // White Status Bar

        // Verifica se é endereço inicial ou de destino
        type = intent.getStringExtra("type") ?: "init"

        // Diz se é para mostrar o destino
        showDestination = type != "init"

        // setAddress(Intent) changes these two models, and setAddress(AddressModel) writes them
        // back to the application before finishing.
        initAddress = (application as MvpApp).initAddressModel
        destinyAddress = (application as MvpApp).destinationAddressModel

        // Adiciona o campo do endereço inicial
        addAddressField(AddressType.INITIAL, initAddress) { }

        // Recebe as permissão de adicionar pontos
        val addStops = configService.getConfigWithName("adicionar_paradas")
        // toBoolean gives true only for "true" in any letter case. The initial field was added
        // above while this was still false, so that field's actions were hidden regardless of this
        // setting.
        if (addStops != null)
            canSetStops = addStops.toBoolean()

        // Recebe qnt de pontos
        val stopsAmount = configService.getConfigWithName("quantidade_de_paradas")
        if (stopsAmount != null)
            if (stopsAmount != "")
                // For example, "3" gives 5 fields: the initial field, three stops and the
                // destination. A value that is not numeric throws on toInt.
                limitAddress = stopsAmount.toInt() + 2

        if (showDestination)
            // The destination's action callback adds a new stop just before it.
            addAddressField(AddressType.DESTINY, destinyAddress) { addPoints() }

        // Botão para voltar
        backButton.setOnClickListener {
            finish()
        }

        // Ir para a tela de favoritos
        goToFavorites.setOnClickListener {
            // The favorites result renames the first field for "init" and the last (destination)
            // field otherwise.
            currentComponent = if (type == "init")
                arrayAddress.first()
            else
                arrayAddress.last()
            val intent = Intent(this, FavoritesActivity::class.java)
            intent.putExtra("showPopup", false)
            intent.putExtra("type", type)
            startActivityForResult(intent, Constants.REQUEST_NEW_ADDRESS_CODE)
        }

        // Botão para finalizar definindo endereço
        btnDefine.setOnClickListener {
            defineAddress()
        }

        getHistoric()
    }

    // -----------------------------------------------------------------------------------
    // Add points
    // -----------------------------------------------------------------------------------
    private fun addPoints() {
        addAddressField(AddressType.POINTS, AddressModel("")) {
            arrayAddress.remove(it)
            list_layout.removeView(it)
            checkArraySizeRemoved(it)
        }
    }

    // -----------------------------------------------------------------------------------
    // Recebe por parâmetro o tipo do endereço e adiciona o campo
    // -----------------------------------------------------------------------------------
    private fun addAddressField(type: AddressType, address: AddressModel, func: (ComponentAddressField) -> Unit) {
        val component = ComponentAddressField(this, null, 0)
        // Editing the field calls editAddress, and its action calls func with this component.
        component.setField(type, address, ::editAddress) {
            func(component)
        }
        // this.type is the screen's type, because the parameter type shadows it. The field whose
        // address type matches the screen is marked selected.
        if (address.type == this.type) component.setFieldSelected(true)

        // Oculta botões de ações
        if (!canSetStops)
            component.hideAction()

        // Pontos de parada ficam antes do destino
        val i = if (type == AddressType.POINTS) arrayAddress.size - 1 else arrayAddress.size
        arrayAddress.add(i, component)
        // Uses the same index as arrayAddress so that screen order and list order stay in step.
        list_layout.addView(component, i)

        checkArraySize()
    }

    // -----------------------------------------------------------------------------------
    // Edit address
    // -----------------------------------------------------------------------------------
    private fun editAddress(address: AddressModel, component: ComponentAddressField){
        // Remembered so that onActivityResult knows which field to rename.
        currentComponent = component
        val intent = Intent(this, AddressActivity::class.java)
        intent.putExtra("type", address.type)
        startActivityForResult(intent, Constants.REQUEST_NEW_ADDRESS_CODE)
    }

    // -----------------------------------------------------------------------------------
    // Check array size and show the last option if it's necessary
    // -----------------------------------------------------------------------------------
    private fun checkArraySize() {
        // For example, with limitAddress 4, adding the second stop makes the size 4, and index 3,
        // the destination, gets a callback that removes it. Any removal then goes through
        // checkArraySizeRemoved.
        if (arrayAddress.size == limitAddress)
            arrayAddress[limitAddress - 1].setLastField {
                arrayAddress.remove(it)
                list_layout.removeView(it)
                checkArraySizeRemoved(it)
            }
    }

    private fun checkArraySizeRemoved(component: ComponentAddressField) {
        // After a removal from the limit, the size is limitAddress - 1. The field now last is
        // reset to the destination with destinyAddress and gets its add-stop action back.
        if (arrayAddress.size == limitAddress - 1)
            arrayAddress.last().setField(AddressType.DESTINY, destinyAddress, this::editAddress) { addPoints() }
    }

    // -----------------------------------------------------------------------------------
    // Pegar o histórico de endereços e os locais próximos
    // -----------------------------------------------------------------------------------
    private fun getHistoric() {
        // Pega o histórico e o guarda na lista 'historic'.
        doAsync {
            // Each history entry is a JSON string that Gson parses into an AddressModel.
            val array = (application as MvpApp).dataManager.getHistoricAddress()
            val gson = Gson()
            val historic: MutableList<AddressModel> = mutableListOf()
            for (model in array) {
                val place = gson.fromJson(model, AddressModel::class.java)
                place.addressType = net.midemex.adapter.AddressType.HISTORIC
                place.source = "H"
                place.isSet = true
                // The !! calls require initAddress to have both coordinates, or the task throws.
                place.calcDistance(initAddress.lat!!, initAddress.lng!!)
                historic.add(place)
            }
            if (historic.size > 0) {
                // Sorts by ascending distance, so the nearest saved addresses fill the five slots.
                if (historic.size > 1) historic.sortBy { it.distance }

                for (address in historic)
                    if (myList.size < 5) myList.add(address)

                listAdapter = ListAdapter(myList) { _, i -> clickAddress(i) }

                // Views are touched only on the UI thread, and the adapter was built on the
                // background thread.
                uiThread {
                    list_near.layoutManager = LinearLayoutManager(list_near.context)
                    list_near.adapter = listAdapter
                    list_near.addItemDecoration(DividerItemDecoration(list_near.context, DividerItemDecoration.VERTICAL))
                }
            }
            // Runs whether or not any history was found. It is still off the UI thread and starts
            // its own task.
            getNearbyPlaces()
        }
    }

    private fun getNearbyPlaces() {
        this.isLoaded = true
        // Uses initAddress coordinates only when isSet is true. Otherwise, or when the latitude is
        // 0.0, it takes the application's initAddressModel coordinates.
        var lat = if (initAddress.isSet!!) initAddress.lat else 0.0
        var lng = if (initAddress.isSet!!) initAddress.lng else 0.0

        if (lat == 0.0) {
            lat = (this.application as MvpApp).initAddressModel.lat
            lng = (this.application as MvpApp).initAddressModel.lng
        }

        // Pega perto de mim
        val url = ((application as MvpApp).configService.getConfigWithName("url_locais_proximos") ?: "https://api.foursquare.com/v2/venues/search") +
                "?ll=" +
                "$lat,$lng" +
                "&oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN" +
                "&v=20160105&limit=20"
        doAsync {
            try {
                // Reads the whole response into memory. String() decodes it with the platform
                // default charset.
                val json = String(URL(url).readBytes())
                val gson = Gson()
                val near = gson.fromJson(json, NearModel.NearInfo::class.java)
                val nearList: MutableList<AddressModel> = mutableListOf()

                for (place in near.response.venues) {
                    val location = place.location.address
                    // Skips venues whose address is empty, null or the literal "null".
                    if (location != "" && location != "null" && location != null) {
                        // Each nearby place is tagged with the type of initAddress.
                        val address = AddressModel(this@AddressNew.initAddress.type)
                        // The number is the part after the first comma, so "Rua X, 123" (or
                        // "Rua X,123") gives "123".
                        address.number = if (location.contains(",")) location.split(",")[1].trim() else ""
                        address.place = place.name
                        address.completeAddress = location
                        address.lat = place.location.lat.toDouble()
                        address.lng = place.location.lng.toDouble()
                        address.addressType = net.midemex.adapter.AddressType.NEAR
                        // Source "P" makes setAddress prefix the place name to the address text.
                        address.source = "P"
                        address.isSet = true
                        nearList.add(address)
                    }
                }
                uiThread {
                    // The new adapter wraps the same myList object, so the addAll below shows up
                    // in it.
                    this@AddressNew.listAdapter = ListAdapter(myList) { _, i -> clickAddress(i) }
                    // Once a row is picked, the list is left as it is.
                    if (!clicked) {
                        // The shown list may already hold the history: it grows only here, on the
                        // UI thread, right before its new adapter is set.
                        myList.addAll(nearList)
                        if (this@AddressNew.findViewById<RecyclerView>(R.id.list_near) != null) {
                            this@AddressNew.list_near.layoutManager = LinearLayoutManager(this@AddressNew.list_near.context)
                            this@AddressNew.list_near.adapter = listAdapter
                            this@AddressNew.list_near.addItemDecoration(DividerItemDecoration(this@AddressNew.list_near.context, DividerItemDecoration.VERTICAL))
                        }
                    }
                }
            } catch (exception: Exception) {
                // Em caso de erro mostra apenas a lista já carregada
            } finally {
                // A finally block runs after both success and failure. On failure it shows only
                // the history already in myList; on success it binds the same list again.
                uiThread {
                    this@AddressNew.listAdapter = ListAdapter(myList) { _, i -> clickAddress(i) }
                    if (!clicked) {
                        if (this@AddressNew.findViewById<RecyclerView>(R.id.list_near) != null) {
                            this@AddressNew.list_near.layoutManager = LinearLayoutManager(this@AddressNew.list_near.context)
                            this@AddressNew.list_near.adapter = listAdapter
                            this@AddressNew.list_near.addItemDecoration(DividerItemDecoration(this@AddressNew.list_near.context, DividerItemDecoration.VERTICAL))
                        }
                    }
                }
            }
        }
    }

    private fun clickAddress(position: Int) {
        // Set before setAddress finishes the screen, so pending async UI callbacks skip their
        // updates.
        this@AddressNew.clicked = true
        setAddress(myList[position])
    }

    // -----------------------------------------------------------------------------------
    // Quando finalizar definindo o endereço
    // -----------------------------------------------------------------------------------
    private fun setAddress(address: AddressModel) {
        var intent: Intent? = null
        // Builds a result intent only when a coordinate is present; otherwise setResult gets null
        // data. The !! calls below require completeAddress, lat, lng and source to be set.
        if (address.lat != null || address.lng != null) {
            intent = Intent()
            var completeAddress = address.completeAddress!!
            var place = address.place ?: ""
            val number = address.number ?: ""
            // For example, place "Cafe", completeAddress "Rua X, 123" and number "123" give
            // completeAddress "Cafe - Rua X, 123" and place "Cafe - Rua X".
            if (address.source == "P" && place != "") {
                completeAddress = "$place - ${address.completeAddress!!}"
                place = "$place - ${address.completeAddress!!.replace(", $number", "")}"
            }
            intent.putExtra("completeAddress", completeAddress)
            intent.putExtra("place", place)
            intent.putExtra("number", number)
            intent.putExtra("latitude", address.lat!!)
            intent.putExtra("longitude", address.lng!!)
            intent.putExtra("type", type)
            intent.putExtra("source", address.source!!)
        }
        // Returns RESULT_ADDRESS_CODE in both cases.
        setResult(Constants.RESULT_ADDRESS_CODE, intent)
        (application as MvpApp).initAddressModel = initAddress
        // The destination model is written back only on a "destiny" screen.
        if (type == "destiny") (application as MvpApp).destinationAddressModel = destinyAddress
        finish()
    }

    /**
     * The define button returns the model that matches the screen's type.
     */
    private fun defineAddress() {
        if (type == "init")
            setAddress(initAddress)
        else
            setAddress(destinyAddress)

    }


    // -----------------------------------------------------------------------------------
    // Receber o resultado das activities de favoritos e de endereço
    // -----------------------------------------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match, or the result is ignored. altered is set even when data is null.
        if (requestCode == Constants.REQUEST_NEW_ADDRESS_CODE && resultCode == Constants.RESULT_ADDRESS_CODE) {
            altered = true
            if (data != null)
                setAddress(data)
        }
    }

    private fun setAddress(data: Intent) {
        // A missing address becomes "" and missing coordinates become 0.0. The number is read from
        // the "addressNumber" extra.
        val completeAddress: String = data.getStringExtra("completeAddress") ?: ""
        val latitude: Double = data.getDoubleExtra("latitude", 0.0)
        val longitude: Double = data.getDoubleExtra("longitude", 0.0)
        val number: String? = data.getStringExtra("addressNumber")
        // This local type shadows the screen's type, so the returning activity's type decides
        // which model changes. If it is neither "init" nor "destiny", no model changes, but the
        // field is still renamed.
        val type: String? = data.getStringExtra("type")
        val source: String? = data.getStringExtra("source")
        val place: String? = data.getStringExtra("place")

        if (type == "init") {
            initAddress.lat = latitude
            initAddress.lng = longitude
            initAddress.completeAddress = completeAddress
            initAddress.number = number
            initAddress.source = source
            initAddress.place = place
        } else if (type == "destiny") {
            destinyAddress.lat = latitude
            destinyAddress.lng = longitude
            destinyAddress.completeAddress = completeAddress
            destinyAddress.number = number
            destinyAddress.source = source
            destinyAddress.place = place
        }

        // currentComponent was set by editAddress or by the favorites button. The !! throws if
        // neither ran.
        currentComponent!!.setAddressName(completeAddress)
    }

}
