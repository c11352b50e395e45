/*
 * Reads and writes destinationAddressMarker on the presenter bound at construction, the same field
 * that MainPresenterSetDestinationMarkerProperty targets; set casts to Marker, so passing null or
 * a non-Marker throws.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainPresenter.destinationAddressMarker
internal class MainPresenterDestinationAddressMarkerProperty(
  presenter: MainPresenter<*>
) : MutablePropertyReference0Impl(presenter,
    MainPresenter::class.java,
    "destinationAddressMarker",
    "getDestinationAddressMarker()Lcom/google/android/gms/maps/model/Marker;",
    0) {
  override fun get(): Any? {
    return (receiver as MainPresenter<*>).destinationAddressMarker
  }

  override fun set(`value`: Any?) {
    (receiver as MainPresenter<*>).destinationAddressMarker = value as Marker
  }
}
