package net.midemex.ui.main

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import net.midemex.model.CarMarkerModel
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the map screen asks of its presenter: the taxis around and moving one of their markers.
 */
interface MainMvpPresenter<V : MainMvpView> : MvpPresenter<V> {

    fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope, gMaps: GoogleMap, car_marker: Bitmap)

    fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap)

}
