/*
 * Reads and writes destinationAddressMarker on the presenter bound at construction, so writes
 * through it are seen by MainPresenterDestinationAddressMarkerProperty too; set casts to Marker
 * and throws on null or another type.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainPresenter.destinationAddressMarker
internal class MainPresenterSetDestinationMarkerProperty(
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
