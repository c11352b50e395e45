package net.midemex.helpers

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.sql.Timestamp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.ui.main.MainActivity
import org.jetbrains.anko.doAsync

/*
  ==========================================
  Mapa da tela principal: localização, endereço do centro e rotas
  ==========================================
 */

/**
 * Owns the GoogleMap of MainActivity. In step "1" the pin in the middle of the map is the pickup:
 * whenever the camera stops, the address of the map centre is asked to the repository's geocoder
 * (LocationByWsTask) and shown by the presenter. Routes come from the repository (RouteTask) or
 * ready-made from the backend, and are drawn as polylines.
 */
class MapHelper(private val dataManager: DataManager, val mActivity: MainActivity) {

    lateinit var mMap: GoogleMap

    val isMapInitialized: Boolean
        get() = this::mMap.isInitialized

    // The app's shared models (MainActivity assigns them); the address screens write the same objects.
    var initAddressModel = AddressModel("init")

    var destinationAddressModel = AddressModel("destiny")

    // The device's last fix; set by startLocation
    lateinit var currentLocation: Location

    val isCurrentLocationInitialized: Boolean
        get() = this::currentLocation.isInitialized

    // false while the pickup is an address the user chose: the geocoder then keeps its name
    // (newAddress) instead of the one found at the point. Moving the map by hand sets it again.
    var updateAddress = true
    var newAddress: String = ""
    // Retries of a geocode request that came back without a result (LocationByWsTask)
    var geoCodeRequestCount = 0

    // Step 3 (following the ride): read and written by MainPresenter
    var zoomMarker = true
    var noDriverPosition = false
    var updateRoute = false
    var routeError = false
    var newRoute = false
    var lastRoute: MutableList<List<LatLng>>? = null
    var lastDriverPosition: Timestamp? = null
    var markersRide: InProgressModel? = null
    var updatingDriverPositions = false

    private val routeLines = mutableListOf<Polyline>()
    private var locationListener: LocationListener? = null

    private val configService get() = (mActivity.application as MvpApp).configService

    /**
     * The map fragment of activity_main answers MainActivity (an OnMapReadyCallback), which hands
     * the map to onMapReady.
     */
    fun setupMap() {
        val mapFragment = mActivity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(mActivity)
    }

    fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The screen has its own "my location" button (btnMyLocation)
        mMap.uiSettings.isMyLocationButtonEnabled = false
        mMap.uiSettings.isMapToolbarEnabled = false
        if (hasLocationPermission()) mMap.isMyLocationEnabled = true
        // Step 1 padding, as MainPresenter.setupStepOne sets it
        mMap.setPadding(25, 0, 25, 100)

        mMap.setOnCameraMoveStartedListener { reason ->
            // A drag by the user makes the point under the pin the new pickup
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && mActivity.currentStep == "1") {
                updateAddress = true
                mActivity.mMainPresenter.loading(true, mActivity)
            }
        }
        mMap.setOnCameraIdleListener { onCameraIdle() }

        // The first position: the device's fix, else the point saved when the screen last closed
        val lat = dataManager.getLastLat() ?: 0.0
        val lng = dataManager.getLastLng() ?: 0.0
        when {
            isCurrentLocationInitialized -> moveCamera(LatLng(currentLocation.latitude, currentLocation.longitude))
            initAddressModel.isSet && initAddressModel.lat != null -> moveCamera(LatLng(initAddressModel.lat!!, initAddressModel.lng!!))
            lat != 0.0 || lng != 0.0 -> moveCamera(LatLng(lat, lng))
        }
    }

    private fun moveCamera(position: LatLng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.5f))
    }

    /**
     * In step 1 the map centre is the pickup. A camera that stopped on the pickup already set
     * (e.g. back from step 2, or on an address just chosen) asks nothing.
     */
    private fun onCameraIdle() {
        if (mActivity.currentStep != "1") return
        val target = mMap.cameraPosition.target
        val lat = initAddressModel.lat
        val lng = initAddressModel.lng
        if (initAddressModel.isSet && lat != null && lng != null &&
                abs(lat - target.latitude) < 1e-6 && abs(lng - target.longitude) < 1e-6) {
            mActivity.mMainPresenter.loading(false, mActivity)
            return
        }
        initAddressModel.lat = target.latitude
        initAddressModel.lng = target.longitude
        // The address now comes from the map
        if (updateAddress) initAddressModel.source = "M"
        geoCodeRequestCount = 0
        getLocationByWs(initAddressModel)
    }

    private fun hasLocationPermission(): Boolean =
            ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Takes the device's last known fix at once and asks the enabled providers for a fresh one.
     * The first fix moves the camera there (step 1), and the camera stop geocodes it. Without the
     * permission (AskLocation asks for it before this screen) the map stays at its first position.
     */
    fun startLocation() {
        if (!hasLocationPermission()) return
        val locationManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val providers = locationManager.getProviders(true)
            providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { setLocation(it) }

            if (locationListener != null) return
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // One fresh fix is enough: the user moves the pin by hand afterwards
                    locationManager.removeUpdates(this)
                    locationListener = null
                    setLocation(location)
                }
            }
            for (provider in providers) {
                if (provider == LocationManager.PASSIVE_PROVIDER) continue
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
                locationListener = listener
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun setLocation(location: Location) {
        val first = !isCurrentLocationInitialized
        currentLocation = location
        // Only the first fix moves the pin, and only while no address was chosen by hand
        if (first && isMapInitialized && mActivity.currentStep == "1" && updateAddress) {
            moveCamera(LatLng(location.latitude, location.longitude))
        }
    }

    fun moveToCurrentLocation() {
        if (!isCurrentLocationInitialized) {
            startLocation()
            return
        }
        if (!isMapInitialized) return
        updateAddress = true
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(currentLocation.latitude, currentLocation.longitude), 16.5f), 400, null)
    }

    /**
     * Asks the repository's geocoder for the address at the model's point. The coordinates go
     * as text, and LocationByWsTask moves the camera only when the answer names other ones.
     */
    fun getLocationByWs(address: AddressModel) {
        val lat = address.lat ?: return
        val lng = address.lng ?: return
        val addressLat = Ref.ObjectRef<String?>()
        addressLat.element = lat.toString()
        val addressLng = Ref.ObjectRef<String?>()
        addressLng.element = lng.toString()

        val envelope = GenericModel().getGeocode(mapOf(
                "nrLatitude" to addressLat.element,
                "nrLongitude" to addressLng.element,
                "cdTipoOrigem" to 6,
                "cdFilial" to configService.getCdFilial(),
                "cdApp" to configService.getCdApp(),
                "uiAPP" to "YOUR_APP_UUID"
        ))
        mActivity.mMainPresenter.loading(true, mActivity)
        doAsync(task = LocationByWsTask(this, envelope, address, mActivity, addressLat, addressLng))
    }

    /**
     * Status 0: nothing was found at the point; 2: the point is outside the served area. Any
     * other status has no dialog.
     */
    fun showGeoCodeErrorDialog(status: Int): Dialog? {
        val title: String
        val message: String
        when (status) {
            0 -> {
                title = mActivity.getString(R.string.address_not_found)
                message = "Não encontramos um endereço neste ponto do mapa. Mova o mapa ou busque o endereço."
            }
            2 -> {
                title = "Fora da área de atendimento"
                message = "Ainda não atendemos este local. Escolha um ponto de partida dentro da nossa área de atendimento."
            }
            else -> return null
        }
        return AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
    }

    /**
     * The result of AddressNew, AddressEditActivity or AddressActivity (request 4, result 5). The
     * address screens send the number as "number" or as "addressNumber".
     */
    fun setAddressPosition(data: Intent) {
        val app = mActivity.application as MvpApp
        val isDestination = data.getStringExtra("type") == "destiny"
        // The screens may have replaced the app's model; the map works on the same object
        val address = if (isDestination) app.destinationAddressModel else app.initAddressModel
        if (isDestination) destinationAddressModel = address else initAddressModel = address

        address.completeAddress = data.getStringExtra("completeAddress") ?: address.completeAddress
        address.place = data.getStringExtra("place") ?: address.place
        address.number = data.getStringExtra("number") ?: data.getStringExtra("addressNumber") ?: address.number
        address.lat = data.getDoubleExtra("latitude", address.lat ?: 0.0)
        address.lng = data.getDoubleExtra("longitude", address.lng ?: 0.0)
        data.getStringExtra("source")?.let { address.source = it }
        address.completeInfo = address.checkCompleteInfo()
        address.isSet = true

        val presenter = mActivity.mMainPresenter
        if (isDestination) {
            if (mActivity.currentStep == "2") {
                presenter.setDestinationMarker(mActivity, address)
                // Categories, estimates and route are asked again with the destination
                mActivity.checkEstimativeType()
            }
            return
        }

        // A chosen pickup keeps its name: the geocoder only fills the details of the point
        updateAddress = false
        newAddress = address.completeAddress
        presenter.setAddress(address, mActivity)
        if (isMapInitialized) moveCamera(LatLng(address.lat!!, address.lng!!))
        if (mActivity.currentStep == "2") {
            presenter.setInitMarker(mActivity, address)
            mActivity.checkEstimativeType()
        }
    }

    /**
     * A route from the repository (opt "getRoute"), drawn by RouteTask; showIcon also decides
     * whether the camera fits it.
     */
    fun getRouteWS(from: LatLng, to: LatLng, showIcon: Boolean) {
        val envelope = GenericModel().getGPD(mapOf(
                "opt" to "getRoute",
                "nrLatitudeOrigem" to from.latitude,
                "nrLongitudeOrigem" to from.longitude,
                "nrLatitudeDestino" to to.latitude,
                "nrLongitudeDestino" to to.longitude,
                "cdFilial" to configService.getCdFilial(),
                "cdTipoOrigem" to 6,
                "cdApp" to configService.getCdApp(),
                "uiAPP" to "YOUR_APP_UUID"
        ))
        doAsync(task = RouteTask(this, envelope, showIcon))
    }

    /**
     * Replaces the drawn route by these paths, kept in lastRoute so that the driver's fixes can
     * be tested against it. With zoom the camera fits the route, once per step (zoomMarker).
     */
    fun setRoutePath(paths: List<List<LatLng>>?, zoom: Boolean) {
        clearRouteLines()
        lastRoute = paths?.toMutableList()
        if (paths == null || !isMapInitialized) return

        val color = ContextCompat.getColor(mActivity, R.color.colorAccent)
        val bounds = LatLngBounds.Builder()
        var points = 0
        for (path in paths) {
            if (path.isEmpty()) continue
            routeLines.add(mMap.addPolyline(PolylineOptions().addAll(path).width(10f).color(color).jointType(JointType.ROUND)))
            path.forEach { bounds.include(it) }
            points += path.size
        }
        if (zoom && zoomMarker && points > 1) {
            zoomMarker = false
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), 400, null)
        }
    }

    // Step 3: the whole remaining route in view
    fun zoomRoute() {
        val route = lastRoute ?: return
        if (!isMapInitialized) return
        val bounds = LatLngBounds.Builder()
        var points = 0
        route.forEach { path -> path.forEach { bounds.include(it); points++ } }
        if (points > 1) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), 400, null)
    }

    fun removeRoute() {
        clearRouteLines()
        lastRoute = null
    }

    private fun clearRouteLines() {
        routeLines.forEach { it.remove() }
        routeLines.clear()
    }
}
