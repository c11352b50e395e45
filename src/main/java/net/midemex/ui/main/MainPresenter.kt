/*
 * Drives the main ride screen's map and panels. It polls nearby vehicles and draws them as car,
 * moto or tow-truck markers, tracks the assigned driver and trims the drawn route as the driver
 * advances, and switches the screen between steps "1", "2" and "3". State is shared through
 * fields: arrayMarkers and driverMarker hold the drawn vehicles, and mActivity and
 * solicitationService are set by getVehicles and getStatusRide before the marker and status
 * methods read them. Three Handlers carry the repeating polls. In step "3", getStatusRide leads to
 * checkRideStatus, which starts the driver poll, reschedules itself every 30 s and redraws the top
 * and bottom panels.
 */
package net.midemex.ui.main

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.PolyUtil
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

import java.sql.Timestamp
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.CategoryAdapter
import net.midemex.data.DataManager
import net.midemex.helpers.LatLngInterpolator
import net.midemex.helpers.MarkersHelper
import net.midemex.helpers.SnapHelperOneByOne
import net.midemex.model.AddressModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.SolicitationService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Generic over the view type. The inherited mvpView is used here only by checkRideStatus, to send
 * the screen back to step "1".
 */
class MainPresenter<V : MainMvpView>(dataManager: DataManager) :
        BasePresenter<V>(dataManager), MainMvpPresenter<V> {
    /**
     * Log tag used by checkRideStatus; the other log calls use their own tags.
     */
    val TAG = "TAG_MAIN_PRESENTER"
    /**
     * Non-driver vehicle markers now on the map, found by id through inArray. checkMarkersOff and
     * removeAllMarkers replace the list instead of editing it, so any reference to an old list
     * goes stale.
     */
    var arrayMarkers: ArrayList<CarMarkerModel> = arrayListOf()
    /**
     * Null until setDriverMarker creates it and again after removeDriver. While it is non-null,
     * moveDriverMarker animates it instead of calling setDriver.
     */
    var driverMarker: CarMarkerModel? = null
    var lastCategoryPos = -1
    val markersHelper = MarkersHelper()
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var initAddressMarker: Marker
    lateinit var destinationAddressMarker: Marker
    lateinit var mActivity: MainActivity
    lateinit var solicitationService: SolicitationService
    var handlerVehicles: Handler = Handler()
    var handlerDriver: Handler = Handler()
    var handlerStatusRide: Handler = Handler()
    /**
     * Set by checkMarkersOff and never cleared in this class, so the 20 s sweep starts at most
     * once per presenter.
     */
    var isCheckingMarkers = false
    /**
     * The pending status poll, kept so that reloadStatus can cancel it before posting the next
     * one.
     */
    var runnableStatusRide: Runnable? = null
    var recyclerIsSet = false
    /**
     * True when the current scroll began with a drag and false when clickCategory started it. The
     * scroll listener selects the snapped card only while it is true.
     */
    var categoryScrollStartedByScroll = true

    /**
     * Reading an unset lateinit property throws UninitializedPropertyAccessException, so callers
     * check with this before using initAddressMarker.
     */
    fun isInitAddressMarkerInitialized(): Boolean = ::initAddressMarker.isInitialized

    /**
     * Polls the terminal service and asks the screen for the next poll 20 s after each response,
     * around the pickup as it is then. Pending callbacks are cleared first so a repeated call
     * leaves only one polling chain. A transport failure is asked again after the same 20 s.
     */
    override fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope, gMaps: GoogleMap, car_marker: Bitmap) {
        // Stored for moveMarker, which runs from the async block below and returns early until
        // this field is set.
        this.mActivity = activity
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(model)
        handlerVehicles.removeCallbacksAndMessages(null)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
            ) {
                // A non-successful response skips the update but still reaches the reschedule
                // below, so polling continues.
                if (response.isSuccessful) {
                    val res = response.body()
                    res?.let {
                        // An empty ID does not overwrite the stored one. getDriverPosition later
                        // reads the stored value with !!.
                        if (res.dsJabberID != "") {
                            dataManager.setJabberId(it.dsJabberID)
                        }
                        // The loops run off the main thread. Each toast and each marker move is
                        // posted through uiThread, because Android views and the GoogleMap must be
                        // used on the main thread.
                        doAsync(null, {
                            if (res.Mensagens.isNotEmpty()) {
                                for (msg in res.Mensagens) {
                                    val message = msg.txtMensagem
                                    // The message is captured in each iteration, so every posted
                                    // block shows its own text. Empty messages are dropped.
                                    uiThread {
                                        if (message.isNotEmpty()) {
                                            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                            if (res.Veiculos.isNotEmpty()) {
                                // Each vehicle goes to moveMarker separately. In step "3" this is
                                // how the driver's position reaches moveDriverMarker.
                                for (marker: CarMarkerModel in res.Veiculos) {
                                    uiThread {
                                        moveMarker(gMaps, marker, car_marker)
                                    }
                                }
                            }
                        })
                    }
                }
                handlerVehicles.postDelayed({
                    activity.getVehicle()
                }, 20000)
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                handlerVehicles.postDelayed({
                    activity.getVehicle()
                }, 20000)
            }
        })
    }

    /**
     * Places or updates one vehicle marker. In step "3", any vehicle whose statusType is not "279"
     * goes to moveDriverMarker. Otherwise an existing marker with the same id is animated, rotated
     * and re-timed, and an unknown id is drawn and added to arrayMarkers. Every call ends by
     * making sure the stale-marker sweep is running.
     */
    override fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap) {
        // mActivity is lateinit, and reading it before getVehicles or getStatusRide has set it
        // would throw.
        if (!this::mActivity.isInitialized) {
            return
        }

        if (mActivity.currentStep == "3") {
            Log.d("TAG_DEBUGS_MARKER", "status " + marker.statusType)
        }

        if (mActivity.currentStep == "3" && marker.statusType != "279") {
            moveDriverMarker(marker, car_marker)
        } else {
            // A missing lat or lng becomes 0.0, so a vehicle without coordinates is placed or
            // animated at (0, 0).
            val position = LatLng(marker.lat ?: 0.0, marker.lng ?: 0.0)
            val carMarkerObject = inArray(marker.id)

            carMarkerObject?.let {
                // An animation already in flight is not restarted. The marker still gets its
                // rotation and timestamp refreshed below.
                if (!it.isAnimating) {
                    markersHelper.animateMarkerToGB(it, position, LatLngInterpolator.Spherical())
                }

                val currentPos = it.marker.position
                // Heading from the drawn position to the new one, used as the marker's rotation.
                val nextPos = markersHelper.bearingBetweenLocations(currentPos, position)
                markersHelper.rotateMarker(it.marker, nextPos.toFloat())

                // Refreshing the time keeps checkMarkersOff from removing this marker for at least
                // another 20 s.
                val c = Calendar.getInstance()
                carMarkerObject.time = c.time

                // The check reads the stored model's statusType. This branch copies only the
                // marker and time fields into the stored model, not the incoming vehicle's other
                // fields.
                if (carMarkerObject.statusType != "279" && carMarkerObject.blinkInterval != null) {
                    carMarkerObject.blinkInterval?.removeCallbacksAndMessages(null)
                }
            } ?: run {
                if (mActivity.currentStep == "3" && marker.statusType != "279") {
                    return
                }

                // The icon is chosen by tv: "2" gives moto, "3" gives tow truck, and any other
                // value gives the car icon.
                var carMarkerBitmap = mActivity.icon_car

                if (marker.tv == "2") {
                    carMarkerBitmap = mActivity.icon_moto
                } else if (marker.tv == "3") {
                    carMarkerBitmap = mActivity.icon_tow_truck
                }

                // An empty cs draws the marker unrotated; the chosen icon bitmap must be non-null.
                val markerView = gMaps.addMarker(
                        MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromBitmap(carMarkerBitmap!!))
                                .flat(true)
                                .rotation(if (marker.cs != "") marker.cs.toFloat() else 0f)
                )
                // The map marker and timestamp are written onto the incoming model, which becomes
                // the entry stored in arrayMarkers.
                marker.marker = markerView
                val c = Calendar.getInstance()
                marker.time = c.time

                // A "279" marker toggles visibility every 300 ms until its handler's callbacks are
                // removed here in moveMarker, in checkMarkersOff or in removeAllMarkers. The
                // handler is stored on the model for that purpose.
                if (marker.statusType == "279") {
                    val handler = Handler()
                    // Toggles the marker visibility so that it blinks
                    val runnable = object : Runnable {
                        override fun run() {
                            marker.marker.isVisible = !marker.marker.isVisible
                            handler.postDelayed(this, 300)
                        }
                    }
                    handler.postDelayed(runnable, 300)
                    marker.blinkInterval = handler
                } else {
                    marker.blinkInterval = null
                }

                arrayMarkers.add(marker)

                // Only a newly drawn "279" vehicle refits the camera. The bounds cover the pickup
                // marker and every tracked vehicle, with 20 px padding, animated over 400 ms.
                // initAddressMarker must already be set or the lateinit read throws.
                // carsInContention then shows the size of the whole list with this vehicle's type.
                if (this::mActivity.isInitialized && marker.statusType == "279") {
                    val builder = LatLngBounds.Builder()
                    builder.include(initAddressMarker.position)
                    for (item in arrayMarkers) {
                        builder.include(item.marker.position)
                    }

                    val bounds = builder.build()
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, 20)
                    mActivity.mapHelper.mMap.animateCamera(cu, 400, null)

                    carsInContention(arrayMarkers.size, marker.tv)
                }
            }
        }

        // Called for every vehicle, but the isCheckingMarkers flag lets the sweep start only once.
        checkMarkersOff()
    }

    /**
     * Starts a sweep that reposts itself every 20 s and removes markers not refreshed for more
     * than 20 s, stopping their blink loops first. toSeconds truncates. A marker refreshed 25 000
     * ms ago gives 25 and is removed. One refreshed 20 999 ms ago gives 20 and stays. Nothing in
     * this class cancels the loop.
     */
    private fun checkMarkersOff() {
        if (isCheckingMarkers) {
            return
        }

        isCheckingMarkers = true

        val updateHandler = Handler()
        updateHandler.postDelayed(object : Runnable {
            override fun run() {
                // Survivors go into a new list that then replaces arrayMarkers, so no element is
                // removed from the list being iterated.
                val copyArray: ArrayList<CarMarkerModel> = arrayListOf()

                for (item: CarMarkerModel in arrayMarkers) {
                    val c = Calendar.getInstance()
                    val milliDiff = c.time.time - item.time.time
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(milliDiff)
                    if (seconds > 20) {
                        item.blinkInterval?.removeCallbacksAndMessages(null)
                        item.marker.remove()
                    } else {
                        copyArray.add(item)
                    }
                }

                arrayMarkers = copyArray
                updateHandler.postDelayed(this, 20000)
            }
        }, 20000)
    }

    /**
     * Acts only on the vehicle whose cp equals the ride's driver id (cdPessoaMotorista as a
     * string). solicitationService is set only by getStatusRide, so a status poll must have run
     * first. Seeing the driver clears noDriverPosition and hides the offline warning. If a driver
     * marker exists and no route refresh is pending, the position is checked against the route,
     * stamped and animated. Otherwise setDriver builds the marker and route, unless the last route
     * request failed.
     */
    fun moveDriverMarker(marker: CarMarkerModel, car_marker: Bitmap) {
        val mapHelper = mActivity.mapHelper

        if (mActivity.currentStep == "3") {
            val driverID = solicitationService.rideInfo.cdPessoaMotorista.toString()
            if (marker.cp == driverID) {
                mapHelper.noDriverPosition = false
                toggleWarning()

                // lat and lng are asserted non-null here, unlike moveMarker's 0.0 fallback, so a
                // driver update without coordinates throws.
                val position = LatLng(marker.lat!!, marker.lng!!)

                if (driverMarker != null && !mapHelper.updateRoute) {
                    // newRoute becomes true when the position is not within 5 m of any remaining
                    // route path. setDriver reads this flag when deciding whether to request a new
                    // route.
                    if (mapHelper.lastRoute != null) mapHelper.newRoute = !checkInRoute(position)
                    mActivity.mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())
                    driverMarker?.let {
                        if (!it.isAnimating) {
                            markersHelper.animateMarkerToGB(it, position, LatLngInterpolator.Spherical())
                        }
                        val currentPos = it.marker.position
                        val nextPos = markersHelper.bearingBetweenLocations(currentPos, position)
                        markersHelper.rotateMarker(it.marker, nextPos.toFloat())
                    }
                } else if (!mapHelper.routeError) {
                    setDriver(position, marker)
                }
            }
        }
    }

    /**
     * Walks the route's paths in order and stops at the first one that passes within 5 m of the
     * position, measured along geodesic segments. For a match at path i > 0, the i paths before it
     * are dropped and the route is redrawn. Example: a match at path 3 leaves index 2, so three
     * leading paths are removed. A match at path 1 leaves index 0 and removes one path. A match at
     * path 0 leaves index -1 and trims nothing. lastRoute must be non-null; the caller checks
     * this.
     */
    private fun checkInRoute(position: LatLng): Boolean {
        var inside = false
        val mapHelper = mActivity.mapHelper
        val route = mapHelper.lastRoute
        var index = -1

        for ((i, path) in route!!.withIndex()) {
            inside = PolyUtil.isLocationOnPath(position, path, true, 5.0)

            if (inside) {
                break
            }

            // Last path segment the driver has already passed
            index = i
        }

        if (inside && index > -1) {
            val newList = mapHelper.lastRoute
            if (index > 0) {
                for (i in 0..index) {
                    newList!!.removeAt(0)
                }
            } else {
                newList!!.removeAt(index)
            }
            mapHelper.setRoutePath(newList!!, false)
        }

        return inside
    }

    /**
     * Clears the other vehicle markers, then picks the route target: the ride's origin, or its
     * destination when cdStatus is 4. With status 4 and no destination set, only the driver marker
     * is drawn. showIcon is false only when a route refresh was pending and a driver marker
     * already exists; the pending flag is consumed here. A route is requested and the marker drawn
     * only when newRoute is set or no route exists yet.
     */
    fun setDriver(latLngFrom: LatLng, marker: CarMarkerModel) {
        val mapHelper = mActivity.mapHelper

        if (mActivity.currentStep != "3") return

        removeAllMarkers()
        var showIcon = true

        if (mapHelper.updateRoute) {
            mapHelper.updateRoute = false
            if (driverMarker != null) {
                showIcon = false
            }
        }
        val rideInfo = solicitationService.rideInfo
        var reference = LatLng(rideInfo.nrLatitudeOrigem.toDouble(), rideInfo.nrLongitudeOrigem.toDouble())
        if (rideInfo.cdStatus == 4) {
            val destinationAddress = mapHelper.destinationAddressModel

            if (!destinationAddress.isSet) {
                setDriverMarker(latLngFrom, showIcon, marker)
                return
            }

            reference = LatLng(rideInfo.nrLatitudeDestino.toDouble(), rideInfo.nrLongitudeDestino.toDouble())
        }

        if (mapHelper.newRoute || mapHelper.lastRoute == null) {
            mapHelper.getRouteWS(latLngFrom, reference, showIcon)
            setDriverMarker(latLngFrom, showIcon, marker)
        }
    }

    /**
     * An existing driver marker only has its rotation updated, and an empty cs is skipped. A
     * marker is created only while driverMarker is null, unrotated when cs is empty.
     */
    private fun setDriverMarker(position: LatLng, showIcon: Boolean, data: CarMarkerModel) {
        driverMarker?.let {
            if (data.cs != "") it.marker.rotation = data.cs.toFloat()
        } ?: run {
            var carMarkerBitmap = mActivity.icon_car

            if (data.tv == "2") {
                carMarkerBitmap = mActivity.icon_moto
            } else if (data.tv == "3") {
                carMarkerBitmap = mActivity.icon_tow_truck
            }

            val mMap = mActivity.mapHelper.mMap
            val marker = mMap.addMarker(MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(carMarkerBitmap!!))
                    .flat(true)
                    .rotation(if (data.cs != "") data.cs.toFloat() else 0f))
            // The stamp lets checkRideStatus measure how long it has been since the driver was
            // last placed.
            mActivity.mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())

            data.marker = marker
            driverMarker = data
        }
    }

    /**
     * Linear search by id. It returns the first match, or null, which makes moveMarker draw a new
     * marker.
     */
    private fun inArray(id: String): CarMarkerModel? {
        for (item: CarMarkerModel in arrayMarkers) {
            if (item.id == id) {
                return item
            }
        }

        return null
    }

    private fun pulseAnimation(dotMarker: LatLng, activity: MainActivity) {
    }


    /**
     * The adapter's item size is (width - 60) / 2 and the padding is a quarter of the width. For
     * example, a width of 1080 px gives 510 and 270. The width is the RecyclerView's laid-out
     * width, so this is 0 if it runs before layout.
     */
    fun setupCategoryAdapter(activity: MainActivity, dataManager: DataManager, listSize: Int) {
        recyclerIsSet = true
        val listCategory = activity.findViewById<RecyclerView>(R.id.listCategory)
        val snapHelper = SnapHelperOneByOne()
        val width = listCategory.width
        var padding = width / 4
        // A tap scrolls to its card, marking the scroll as tap-started, and applies the selection
        // at once rather than waiting for the snap.
        categoryAdapter = CategoryAdapter(dataManager, activity, (width - 60) / 2,
                onClickListener = { view, index ->
                    clickCategory(listCategory, index)
                    setCategorySelected(activity)
                })

        listCategory.adapter = categoryAdapter
        val mLayoutManager = LinearLayoutManager(activity.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        listCategory.layoutManager = mLayoutManager
        snapHelper.attachToRecyclerView(listCategory)

        // A single category is centred with a quarter-width padding on each side, moved 5 px to
        // the right. A width of 1080 gives a left padding of 275 and a right padding of 265.
        if (listSize == 1) listCategory.setPadding(padding + 5, 0, padding - 5, 0)

        listCategory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // After a swipe the selection follows the card snapped when scrolling stops. A tap
                // has selected its own card, which may not snap (the last one never reaches the
                // centre). findSnapView must return a view.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) categoryScrollStartedByScroll = true
                if (newState == RecyclerView.SCROLL_STATE_IDLE && categoryScrollStartedByScroll) {
                    var snapView = snapHelper.findSnapView(mLayoutManager)
                    val pos = mLayoutManager.getPosition(snapView!!)
                    categoryAdapter.setSelectedItemOnScroll(pos)
                    setCategorySelected(activity)
                }
            }
        })
    }

    /**
     * With no connection nothing is asked. GetCategoriesAsync shows the reply and selects a
     * category, or asks the route value when there are none.
     */
    fun getCategories(model: RequestGenericEnvelope, activity: MainActivity, dataManager: DataManager) {
        doAsync<MainPresenter<*>> {
            val connectionService = (activity.application as MvpApp).connectionService
            if (connectionService.checkAppConnection(activity)) {
                // The task object is invoked with the doAsync receiver on the background thread,
                // together with a fresh empty Ref.ObjectRef.
                GetCategoriesAsync(this@MainPresenter, model, activity, Ref.ObjectRef(), dataManager)(this)
            } else {
                connectionService.resetRequest(activity)
            }
        }
    }

    /**
     * The order matters. reset(false) clears the previous state before the new category is stored,
     * and checkCategoryRoute and checkBoardMinutes then read that stored category. The estimate
     * text is refreshed 200 ms later from the adapter's isSetEstimative flag.
     */
    fun setCategorySelected(activity: MainActivity) {
        val attendanceService = (activity.application as MvpApp).attendanceService

        attendanceService.reset(false)
        attendanceService.categorySelected = categoryAdapter.getSelectedCategory()

        activity.checkPayment()
        activity.checkPreferences()
        checkCategoryRoute(activity)
        checkBoardMinutes(activity)


        Handler().postDelayed({
            activity.checkEstimativeText(categoryAdapter.isSetEstimative )
        }, 200)
    }

    /**
     * Redraws the pickup marker so that setAddressMarker can show the selected category's boarding
     * minutes while in step "2".
     */
    private fun checkBoardMinutes(activity: MainActivity) {
        val application = activity.application as MvpApp
        if (application.attendanceService.categorySelected != null) {
            setInitMarker(activity, activity.mapHelper.initAddressModel)
        }
    }

    /**
     * DsTrajetoLatLng is parsed as "lat,lng" pairs separated by ";" into a single path, drawn with
     * setRoutePath(..., true). For example, "1.0,2.0;3.0,4.0" gives one path of two points. A pair
     * without a comma throws IndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    private fun checkCategoryRoute(activity: MainActivity) {
        val application = activity.application as MvpApp
        val categorySelected = application.attendanceService.categorySelected

        if (categorySelected == null) {
            return
        }

        // A null or empty value skips drawing, which leaves any route already on the map in place.
        if (categorySelected.DsTrajetoLatLng != "" && categorySelected.DsTrajetoLatLng != null) {
            val result: ArrayList<MutableList<LatLng>> = arrayListOf()
            val points = categorySelected.DsTrajetoLatLng!!.split(";")
            val list: MutableList<LatLng> = mutableListOf()

            for (point: String in points) {
                val latLng = point.split(",")

                list.add(LatLng(latLng[0].toDouble(), latLng[1].toDouble()))
            }

            result.add(list)

            activity.mapHelper.setRoutePath(result, true)
        }
    }

    /**
     * With the flag cleared, the IDLE event at the end of this smooth scroll does not reselect
     * from the snap view. The next drag sets the flag back.
     */
    fun clickCategory(recyclerView: RecyclerView, position: Int) {
        categoryScrollStartedByScroll = false
        recyclerView.smoothScrollToPosition(position)
    }

    fun setAddress(addressObject: AddressModel, activity: MainActivity) {
        val txtAddressStreet = activity.findViewById<TextView>(R.id.txtAddressStreet)
        txtAddressStreet.text = addressObject.completeAddress

        val txtAddressInfo = activity.findViewById<TextView>(R.id.txtAddressInfo)
        txtAddressInfo.text = addressObject.completeInfo

        // Filling in the address ends the loading state, so the spinner gives way to the dot.
        loading(false, activity)
    }

    /**
     * The dot and the spinner swap: while loading, the spinner shows and the dot is hidden, and
     * the reverse otherwise.
     */
    fun loading(loading: Boolean, activity: MainActivity) {
        val dotAddress = activity.findViewById<ImageView>(R.id.dotAddress)
        dotAddress.visibility = if (loading) View.GONE else View.VISIBLE
        val spinnerAddress = activity.findViewById<ProgressBar>(R.id.spinnerAddress)
        spinnerAddress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Returns the screen to step "1". It clears both address markers and the route, marks the
     * destination unset, zooms to the pickup marker's position at 16.5, slides out the panels of
     * the step in lastStep and slides in step "1"'s panels. With updatemap false, the current map
     * padding is kept.
     */
    fun setupStepOne(activity: MainActivity, updatemap: Boolean = true) {
        val mapHelper = activity.mapHelper
        mapHelper.zoomMarker = true

        if (updatemap) {
            mapHelper.mMap.setPadding(25, 0, 25, 100)
            Log.d("TAG_PADDING_MAP", "1")
        }

        removeAddressMarkers()
        mapHelper.removeRoute()
        mapHelper.destinationAddressModel.isSet = false

        if (::initAddressMarker.isInitialized) {
            val cameraPosition = initAddressMarker.position
            val cu = CameraUpdateFactory.newLatLngZoom(cameraPosition, 16.5F)
            mapHelper.mMap.animateCamera(cu, 200, null)
        }

        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE

        if (activity.lastStep == "2") {
            val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
            Utils.slideUpHide(frameTop2)
            val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
            Utils.slideDownHide(frameBottom2)
        } else if (activity.lastStep == "3") {
            val frameTop3 = activity.findViewById<FrameLayout>(R.id.frameTop3)
            Utils.slideUpHide(frameTop3)
            val frameBottom3 = activity.findViewById<CoordinatorLayout>(R.id.frameBottom3)
            Utils.slideDownHide(frameBottom3)
        }

        val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
        Utils.slideDown(frameTop1)
        val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
        Utils.slideUp(frameBottom1)
        val frame_marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        frame_marker_center.visibility = View.VISIBLE
    }

    /**
     * Does nothing until the map is initialised. It resets the solicitation and the attendance
     * selections, zooms on the current camera centre at 16.5, pads the map by the step "2" panels'
     * heights plus 12 px, places the pickup marker at addressObject, and swaps the step "1" panels
     * for step "2"'s.
     */
    fun setupStepTwo(activity: MainActivity, addressObject: AddressModel) {
        val mapHelper = activity.mapHelper

        if (!mapHelper.isMapInitialized) return

        mapHelper.zoomMarker = true
        mapHelper.destinationAddressModel.isSet = false

        val application = activity.application as MvpApp
        application.solicitationService.reset()

        val bntDestination = activity.findViewById<Button>(R.id.bntDestination)
        bntDestination.visibility = View.VISIBLE

        val cameraPosition = mapHelper.mMap.cameraPosition.target

        val cu = CameraUpdateFactory.newLatLngZoom(cameraPosition, 16.5F)
        mapHelper.mMap.animateCamera(cu, 400, null)

        val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        // The heights are read before the slide animations run. A panel that has not been laid out
        // yet has height 0, giving a padding of 12.
        val bottom = frameBottom2.height + 12

        val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
        val top = frameTop2.height + 12

        mapHelper.mMap.setPadding(25, top, 25, bottom)
        // setAddressMarker shows boarding minutes only when the activity already reports step "2"
        // and a category is selected. The selections are reset only after this call.
        setInitMarker(activity, addressObject)

        val attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.reset(true)
        attendanceService.resetSelections()

        activity.checkSchedule(false)
        activity.checkPayment()
        activity.checkPreferences()

        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
        Utils.slideUpHide(frameTop1)
        val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
        Utils.slideDownHide(frameBottom1)
        val frame_marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        frame_marker_center.visibility = View.GONE

        val frameTop2Slide = activity.findViewById<FrameLayout>(R.id.frameTop2)
        Utils.slideDown(frameTop2Slide)
        val frameBottom2Slide = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        Utils.slideUp(frameBottom2Slide)
    }

    /**
     * Does nothing until the map is initialised. Switches to step "3" with a fixed padding of (25,
     * 70, 25, 16), swaps in the step "3" panels, and clears the route and every vehicle and driver
     * marker. Setting updatingDriverPositions to false lets the next checkRideStatus start the
     * driver poll again.
     */
    fun setupStepThree(activity: MainActivity) {
        val mapHelper = activity.mapHelper

        if (!mapHelper.isMapInitialized) return

        val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        val bottom = frameBottom2.height

        mapHelper.mMap.setPadding(25, 70, 25, 16)
        Log.d("TAG_PADDING_MAP", "3")


        mapHelper.noDriverPosition = false

        val application = activity.application as MvpApp
        application.solicitationService.reset()

        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        if (activity.lastStep == "2") {
            val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
            Utils.slideUpHide(frameTop2)
            val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
            Utils.slideDownHide(frameBottom2)
        } else if (activity.lastStep == "1") {
            val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
            Utils.slideUpHide(frameTop1)
            val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
            Utils.slideDownHide(frameBottom1)
        }

        val frame_marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        frame_marker_center.visibility = View.GONE

        val frameTop3Slide = activity.findViewById<FrameLayout>(R.id.frameTop3)
        Utils.slideDown(frameTop3Slide)
        val frameBottom3Slide = activity.findViewById<CoordinatorLayout>(R.id.frameBottom3)
        Utils.slideUp(frameBottom3Slide)

        mapHelper.removeRoute()
        mapHelper.zoomMarker = true
        mapHelper.updateRoute = false
        mapHelper.updatingDriverPositions = false

        removeAllMarkers()
        removeDriver()
    }

    /**
     * Renders the address_marker layout to a bitmap and adds it at the highest z-index, with the
     * address type as its title. A "destiny" address gets a red background and no time area.
     * Otherwise, in step "2" with a category whose NrEmbarqueMinuto is set, those minutes are
     * shown after toInt. In step "3" the card is INVISIBLE, so it keeps its space in the bitmap
     * but is not drawn. lat and lng must be non-null.
     */
    fun setAddressMarker(activity: MainActivity, addressObject: AddressModel): Marker {
        val attendanceService = (activity.application as MvpApp).attendanceService

        //Get the content view
        val markerPos = LatLng(addressObject.lat!!, addressObject.lng!!)
        val markerView = LayoutInflater.from(activity).inflate(R.layout.address_marker, null)
        val textView = markerView.findViewById<TextView>(R.id.address_text)
        textView.text = addressObject.completeAddress
        if (addressObject.type == "destiny") {
            markerView.findViewById<View>(R.id.address_background_color).setBackgroundColor(activity.resources.getColor(R.color.quantum_googred600))
            val linearLayout = markerView.findViewById<LinearLayout>(R.id.address_time_layout)
            linearLayout.visibility = View.GONE
        } else if (attendanceService.categorySelected != null && activity.currentStep == "2") {
            if (attendanceService.categorySelected!!.NrEmbarqueMinuto != null) {
                val time = markerView.findViewById<TextView>(R.id.address_estimated_time)
                time.text = attendanceService.categorySelected!!.NrEmbarqueMinuto!!.toInt().toString()
            }
        }

        if (activity.currentStep == "3") {
            val linearCard = markerView.findViewById<LinearLayout>(R.id.address_card)
            linearCard.visibility = View.INVISIBLE
        }

        return activity.mapHelper.mMap.addMarker(MarkerOptions()
                .zIndex(Float.MAX_VALUE)
                .position(markerPos)
                .title(addressObject.type)
                .icon(BitmapDescriptorFactory.fromBitmap(markersHelper.createDrawableFromView(activity, markerView))))


    }

    /**
     * The old pickup marker is removed before the new one is stored, so only one is drawn.
     */
    fun setInitMarker(activity: MainActivity, addressObject: AddressModel) {
        if (::initAddressMarker.isInitialized) {
            initAddressMarker.remove()
        }
        initAddressMarker = setAddressMarker(activity, addressObject)
    }

    /**
     * Replaces the destination marker the same way, hides the destination button and fits the
     * camera to both markers.
     */
    fun setDestinationMarker(activity: MainActivity, addressObject: AddressModel) {
        if (::destinationAddressMarker.isInitialized) {
            destinationAddressMarker.remove()
        }
        destinationAddressMarker = setAddressMarker(activity, addressObject)
        val bntDestination = activity.findViewById<Button>(R.id.bntDestination)
        bntDestination.visibility = View.GONE

        updateZoom(activity)
    }

    /**
     * Both address markers must be set, or the lateinit reads throw. The camera fits both with 20
     * px padding over 400 ms. The top padding is the top panel plus 140 px, and the bottom is the
     * bottom panel minus the destination button's height. For example, a 600 px panel and a 150 px
     * button give a bottom padding of 450.
     */
    private fun updateZoom(activity: MainActivity) {
        val builder = LatLngBounds.Builder()
        builder.include(initAddressMarker.position)
        builder.include(destinationAddressMarker.position)

        val bounds = builder.build()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 20)
        activity.mapHelper.mMap.animateCamera(cu, 400, null)

        val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        val bottom = frameBottom2.height - activity.findViewById<Button>(R.id.bntDestination).height

        val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
        val top = frameTop2.height + 140

        activity.mapHelper.mMap.setPadding(25, top, 25, bottom)

        Log.d("TAG_PADDING_MAP", "4 top: " + top + " bottom: " + bottom)
    }

    /**
     * Runs only in step "3". It stores the activity and the solicitation service that
     * moveDriverMarker, setDriver and checkRideStatus read, then asks for the ride's status with
     * checkRideStatus as the callback.
     */
    fun getStatusRide(activity: MainActivity, idRide: String) {
        if (activity.currentStep != "3") return
        mActivity = activity
        val application = activity.application as MvpApp
        solicitationService = application.solicitationService
        solicitationService.getRideStatus(idRide, ::checkRideStatus)
    }


    /**
     * On failure, the service's message is toasted and no further poll is scheduled from here. On
     * success, the ride info is stored and the flags, driver poll and next status poll are updated
     * before the panels are redrawn.
     */
    fun checkRideStatus(returned: ReturnModel) {
        if (!returned.success) {
            Toast.makeText(mActivity, returned.message, Toast.LENGTH_SHORT).show()
        } else {
            val mapHelper = mActivity.mapHelper
            // The first dataList entry is cast to InProgressModel. An empty list or a different
            // type throws.
            val rideInfo: InProgressModel = returned.dataList[0] as InProgressModel
            solicitationService.rideInfo = rideInfo
            Log.d(TAG, "Status " + rideInfo.cdStatus)
            // Status 5, status 0 or stEmAndamento 0 ends tracking with a toast and a return to
            // step "1". reloadStatus is not reached, so polling stops.
            if (rideInfo.cdStatus == 5 || rideInfo.cdStatus == 0 || rideInfo.stEmAndamento == 0) {
                Toast.makeText(mActivity, mActivity.resources.getString(R.string.ride_not_int_progress), Toast.LENGTH_SHORT).show()
                mvpView!!.setupStep("1")
            } else {
                // The cancel button is offered for every status except 4.
                mActivity.showCancelFab = rideInfo.cdStatus != 4

                if (rideInfo.cdStatus == 2) {
                    // For status 2 with forecast type "M", the estimate is nrPrevisaoCooperado
                    // minus nrTempoPosPrevisao; for example, 10 - 3 gives "7". Zero or less
                    // becomes "-1", which infoBottom shows as a generic waiting text. Status 2
                    // with another type keeps the previous value, and every other status clears it
                    // to "".
                    if (rideInfo.cdTipoCorridaInfoPrevisao == "M") {
                        val minutes = rideInfo.nrPrevisaoCooperado - rideInfo.nrTempoPosPrevisao
                        solicitationService.estimatedTime = if (minutes > 0) minutes.toString() else "-1"
                    }
                } else {
                    solicitationService.estimatedTime = ""
                }

                // With updateRoute true, the next driver update goes through setDriver, which
                // consumes the flag.
                mapHelper.updateRoute = true
                mapHelper.routeError = false
                mapHelper.markersRide = rideInfo

                // The route is cleared only on entering status 3, not on later polls that stay at
                // 3, because lastStatus still holds the previous poll's status here.
                if (rideInfo.cdStatus == 3) {
                    if (solicitationService.lastStatus != 3) {
                        mapHelper.removeRoute()
                    }
                }

                // The driver poll starts at most once while the flag stays true; this class clears
                // it only in setupStepThree. Status 1 never starts it.
                if (rideInfo.cdStatus != 1 && !mapHelper.updatingDriverPositions) {
                    mapHelper.updatingDriverPositions = true
                    getDriverPosition(returned.extra)
                }

                val lastDriverPosition = mapHelper.lastDriverPosition

                // noDriverPosition turns on when more than 25 s have passed since the last driver
                // stamp; for example, 26 s does. toggleWarning then shows the offline notice.
                if (lastDriverPosition != null) {
                    val timestampNow = Timestamp(System.currentTimeMillis())
                    val milliDiff = timestampNow.time - lastDriverPosition.time
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(milliDiff)
                    mapHelper.noDriverPosition = seconds > 25
                }

                // The next poll is scheduled before lastStatus is updated and the panels are
                // redrawn.
                reloadStatus(returned.extra)
                solicitationService.lastStatus = rideInfo.cdStatus
                reloadInfoStepThree()
            }
        }
    }

    /**
     * Starts the driver-position poll (GetDriverPositionAsync), which moves the driver's marker.
     * A stored jabber ID must exist, since the !! throws on null.
     */
    fun getDriverPosition(idRide: String) {
        val mapHelper = mActivity.mapHelper
        val rideInfo = solicitationService.rideInfo

        // The stored jabber ID must be non-null. An empty stored ID, or a driver with no recent
        // position, sends an empty dsJabberID.
        val jabberId = dataManager.jabberId!!
        val jabberID: String = if (jabberId == "" || mapHelper.noDriverPosition) {
            ""
        } else jabberId

        val params = mapOf<String, Any?>(
                "dsJabberID" to jabberID,
                "nrLatitude" to 0,
                "nrLongitude" to 0,
                "nrZoom" to "0",
                "cdCorrida" to idRide,
                "dsPoligono" to "",
                "cdPessoaMotorista" to rideInfo.cdPessoaMotorista,
                "cdFilialMotorista" to rideInfo.cdFilialMotorista,
                "cdTipoOrigem" to 6,
                "cdVersao" to "6.29",
                "cdFilial" to "133"
        )

        val envelope = GenericModel().reqMotoPosicao(params)

        // GetDriverPositionAsync runs as the doAsync task with this presenter, the envelope, the
        // map helper and the ride id.
        doAsync<MainPresenter<*>>(task = GetDriverPositionAsync(this, envelope, mapHelper, idRide))
    }


    /**
     * Keeps a single pending status poll. The previous runnable is cancelled, and a new one is
     * posted 30 s (1000 * 30 ms) later, but only while the screen is still in step "3".
     */
    private fun reloadStatus(idRide: String) {
        if (runnableStatusRide != null) {
            handlerStatusRide.removeCallbacks(runnableStatusRide!!)
        }

        if (mActivity.currentStep != "3") return


        runnableStatusRide = Runnable {
            getStatusRide(mActivity, idRide)
        }

        handlerStatusRide.postDelayed(runnableStatusRide!!, 1000 * 30)
    }


    /**
     * Picks the status text by cdStatus and vehicle type. Status 1 gives waiting, 2 and 19 give
     * on-the-way, 3 gives on-site and 4 gives took-ride. Other statuses keep the server's
     * dsStatus, and an empty result becomes wait_a_moment. Both panels are then redrawn with that
     * text.
     */
    private fun reloadInfoStepThree() {
        val rideInfo: InProgressModel = solicitationService.rideInfo
        val status = rideInfo.cdStatus
        var statusDescription = rideInfo.dsStatus
        val application = mActivity.application as MvpApp
        val configService = application.configService
        // The type comes from the ride when it is non-empty, otherwise from the "tipo_veiculo"
        // config, and otherwise "1", which selects the taxi texts.
        val typeVehicle = if (rideInfo.cdTipoVeiculo != "" && rideInfo.cdTipoVeiculo != null) rideInfo.cdTipoVeiculo else configService.getConfigWithName("tipo_veiculo") ?: "1"


        statusDescription = when (status) {
            1 -> if (typeVehicle == "2") mActivity.resources.getString(R.string.waiting_moto_taxi) else if (typeVehicle == "3") mActivity.resources.getString(R.string.waiting_tow_truck) else mActivity.resources.getString(R.string.waiting_taxi)
            19, 2 -> if (typeVehicle == "2") mActivity.resources.getString(R.string.moto_taxi_on_the_way) else if (typeVehicle == "3") mActivity.resources.getString(R.string.tow_truck_on_the_way) else mActivity.resources.getString(R.string.taxi_on_the_way)
            3 -> mActivity.resources.getString(R.string.taxi_on_site)
            4 -> mActivity.resources.getString(R.string.passenger_took_ride)
            else -> statusDescription
        }

        if (statusDescription == "") {
            statusDescription = mActivity.resources.getString(R.string.wait_a_moment)
        }

        infoTop(rideInfo, statusDescription)
        infoBottom(rideInfo, statusDescription)
    }

    /**
     * The call button shows only when a phone number is present. Status 1 shows the searching
     * spinner and hides the driver block; every other status hides the spinner and fills in the
     * driver details.
     */
    private fun infoTop(rideInfo: InProgressModel, statusDescription: String) {
        val driverInfoContainer = mActivity.findViewById<LinearLayout>(R.id.layoutDriverInfo)
        val waitDriverContainer = mActivity.findViewById<LinearLayout>(R.id.layoutSearchingDriver)
        val progressBar = mActivity.findViewById<ProgressBar>(R.id.spinnerSearching)
        val callDriver = mActivity.findViewById<ImageButton>(br.com.taxidigitaltdpt.R.id.buttonCallUs)
        callDriver.visibility = if (rideInfo.nrTelefone != null) View.VISIBLE else View.GONE

        if (rideInfo.cdStatus == 1) {
            progressBar.visibility = View.VISIBLE
            waitDriverContainer.visibility = View.VISIBLE
            driverInfoContainer.visibility = View.GONE
            val origin = LatLng(rideInfo.nrLatitudeOrigem.toDouble(), rideInfo.nrLongitudeOrigem.toDouble())
            pulseAnimation(origin, mActivity)
        } else {
            progressBar.visibility = View.GONE
            waitDriverContainer.visibility = View.GONE
            setDriverInfo(rideInfo, driverInfoContainer)
        }

        val txtStatus = mActivity.findViewById<TextView>(R.id.textStatusTop)
        txtStatus.text = statusDescription
    }

    /**
     * Writes the count, the vehicle word, an "s" when total > 1, and the dispute text. For
     * example, total 3 with type "2" gives "3 " + motocycle + "s " + in_dispute. Type "3" is
     * worded as taxi but shows the tow-truck image.
     */
    private fun carsInContention(total: Int, type: String) {
        val txtMotocycle = mActivity.resources.getString(R.string.motocycle)
        val txtContention = mActivity.resources.getString(R.string.in_dispute)
        val txtStatus = mActivity.findViewById<TextView>(R.id.textStatusBottom)
        txtStatus.text = total.toString() + " " + (if (type == "2") txtMotocycle else "taxi") + (if (total > 1) "s" else "") + " " + txtContention

        val imgCar = mActivity.findViewById<ImageView>(R.id.firstImageBottom)
        // The car image is set first as the default and then replaced for types "2" and "3".
        imgCar.setImageResource(R.drawable.car_marker)
        if (type == "2") {
            imgCar.setImageResource(R.drawable.moto_marker)
        } else if (type == "3") {
            imgCar.setImageResource(R.drawable.tow_truck_marker)
        }
    }

    private fun infoBottom(rideInfo: InProgressModel, statusDescription: String) {
        val textStatusBottom = mActivity.findViewById<TextView>(R.id.textStatusBottom)
        val textStatusBottomDetails = mActivity.findViewById<TextView>(R.id.textStatusBottomDetails)
        val textTimer = mActivity.findViewById<TextView>(br.com.taxidigitaltdpt.R.id.textTimer)

        var statusBottom = mActivity.resources.getString(R.string.wait_a_moment)

        // The timer is reset on every redraw. Only status 1 with a positive waiting time restarts
        // it, from nrTempoAguardandoVeiculo, shown in place of the details text.
        mActivity.resetRideTimer()

        if (rideInfo.nrTempoAguardandoVeiculo.toInt() > 0 && rideInfo.cdStatus == 1) {
            textTimer.setVisibility(View.VISIBLE)
            textStatusBottomDetails.setVisibility(View.GONE)
            mActivity.rideTime = rideInfo.nrTempoAguardandoVeiculo.toDouble()
            mActivity.startRideTimer()
        } else {
            textTimer.setVisibility(View.GONE)
            textStatusBottomDetails.setVisibility(View.VISIBLE)
        }

        val application = mActivity.application as MvpApp
        val configService = application.configService
        val typeVehicle = if (rideInfo.cdTipoVeiculo != "" && rideInfo.cdTipoVeiculo != null) rideInfo.cdTipoVeiculo else configService.getConfigWithName("tipo_veiculo") ?: "1"

        var carImg = "car_marker"

        if (typeVehicle == "2") {
            carImg = "moto_marker"
        } else if (typeVehicle == "3") {
            carImg = "tow_truck_marker"
        } else {
            // For cars, a config colour other than "yellow" or empty picks the drawable
            // "car_marker_<colour>"; for example, "white" gives car_marker_white. getIdentifier
            // returns 0 when no drawable has that name.
            val carColor = configService.getConfigWithName("cor_do_taxi")
            if (carColor != null && carColor != "yellow" && carColor != "") {
                carImg = "car_marker_" + carColor
            }
        }

        val img = mActivity.resources.getIdentifier(carImg, "drawable", mActivity.packageName)

        // Statuses 2, 19 and 4 show the vehicle untinted followed by the position marker. Statuses
        // 1 and 3 put a black-tinted icon first. Any other status keeps wait_a_moment and leaves
        // the images unchanged.
        when (rideInfo.cdStatus) {
            1 -> {
                bottomImages(R.drawable.ic_search_black_24dp, img, false)
            }
            2, 19 -> {
                bottomImages(img, R.drawable.icon_marker_position, true)
                val estimatedTime = solicitationService.estimatedTime

                // "-1" means a non-positive driver estimate, and "" means no estimate. Otherwise
                // the minutes are formatted into a text that depends on whether the forecast type
                // is "M".
                statusBottom = if (estimatedTime == "-1") {
                     mActivity.resources.getString(R.string.please_wait_taxi_coming)
                } else if (estimatedTime == "") {
                     mActivity.resources.getString(R.string.please_wait)
                } else if (rideInfo.cdTipoCorridaInfoPrevisao == "M") {
                    mActivity.resources.getString(R.string.time_estimated_by_driver, estimatedTime)
                } else {
                    mActivity.resources.getString(R.string.time_estimated, estimatedTime)
                }
            }
            3 -> {
                statusBottom = mActivity.resources.getString(R.string.awaiting_boarding)
                bottomImages(R.drawable.ic_directions_run_black_24dp, img, false)
            }
            4 -> {
                statusBottom = mActivity.resources.getString(R.string.towards_the_destination)
                bottomImages(img, R.drawable.icon_marker_position, true)
            }
        }

        // The bottom title repeats the top status text, and the detail line carries statusBottom.
        textStatusBottom.text = statusDescription
        textStatusBottomDetails.text = statusBottom
    }

    /**
     * With fromColor true, any tint is removed; with false, the first image is multiplied with
     * black.
     */
    private fun bottomImages(firstImage: Int, secondImage: Int, fromColor: Boolean) {
        val imageOne = mActivity.findViewById<ImageView>(R.id.firstImageBottom)
        val imageSecond = mActivity.findViewById<ImageView>(R.id.secondImageBottom)
        imageOne.setImageResource(firstImage)
        if (fromColor) {
            imageOne.setColorFilter(null)
            imageOne.clearColorFilter()
        } else {
            imageOne.setColorFilter(ContextCompat.getColor(mActivity, R.color.Black), PorterDuff.Mode.MULTIPLY)
        }
        imageSecond.setImageResource(secondImage)
    }

    /**
     * The photo is loaded with a placeholder and resized to 350x350 with centerInside. The driver
     * id is kept as the image's tag. The car text reads plate, then make and model, then colour in
     * parentheses. The offline warning is then synced with noDriverPosition.
     */
    fun setDriverInfo(rideInfo: InProgressModel, layoutDriverInfo: LinearLayout) {
        layoutDriverInfo.visibility = View.VISIBLE
        val driverImage = mActivity.findViewById<CircularImageView>(br.com.taxidigitaltdpt.R.id.driverImage)
        val driverName = mActivity.findViewById<TextView>(br.com.taxidigitaltdpt.R.id.driverName)
        val driverPhone = mActivity.findViewById<TextView>(br.com.taxidigitaltdpt.R.id.driverPhone)
        val driverCarInfo = mActivity.findViewById<TextView>(br.com.taxidigitaltdpt.R.id.driverCarInfo)

        val urlImg = rideInfo.dsMotoristaFotoURL
        Picasso.get().load(urlImg)
                .placeholder(R.drawable.icon_profile2)
                .resize(350, 350)
                .centerInside()
                .into(driverImage)
        driverImage.tag = rideInfo.cdPessoaMotorista
        driverName.text = rideInfo.dsMotoristaNome
        driverPhone.text = rideInfo.nrTelefone
        val driverCar = "${rideInfo.dsVeiculoPlaca} - ${rideInfo.dsVeiculoMarca} ${rideInfo.dsVeiculoModelo} (${rideInfo.dsVeiculoCor})"
        driverCarInfo.text = driverCar

        toggleWarning()
    }

    /**
     * Shows the driver-offline notice while noDriverPosition is true and hides it otherwise.
     */
    private fun toggleWarning() {
        val driverOfflineContainer = mActivity.findViewById<LinearLayout>(R.id.layoutDriverOffline)
        val mapHelper = mActivity.mapHelper
        driverOfflineContainer.visibility = if (mapHelper.noDriverPosition) View.VISIBLE else View.GONE
    }

    /**
     * Removes both address markers if they were ever created. The fields keep pointing at the
     * removed markers, so the isInitialized checks elsewhere still pass.
     */
    fun removeAddressMarkers() {
        if (::initAddressMarker.isInitialized) {
            initAddressMarker.remove()
        }

        if (::destinationAddressMarker.isInitialized) {
            destinationAddressMarker.remove()
        }
    }

    /**
     * The list is replaced rather than cleared in place. A blinking marker's loop is stopped
     * before its removal, as in checkMarkersOff.
     */
    private fun removeAllMarkers() {
        for (marker: CarMarkerModel in arrayMarkers) {
            marker.blinkInterval?.removeCallbacksAndMessages(null)
            marker.marker.remove()
        }

        arrayMarkers = arrayListOf()
    }

    /**
     * Clearing driverMarker lets setDriverMarker create a fresh marker on the next driver update.
     */
    private fun removeDriver() {
        driverMarker?.let {
            it.marker.remove()
            driverMarker = null
        }
    }
}
