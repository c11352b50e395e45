/*
 * Reads and writes initAddressMarker on the presenter bound at construction, sharing the field
 * with the other two initAddressMarker references; set casts to Marker, so null or another type
 * throws.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainPresenter.initAddressMarker
internal class MainPresenterSetupStepOneInitMarkerProperty(
  presenter: MainPresenter<*>
) : MutablePropertyReference0Impl(presenter,
    MainPresenter::class.java,
    "initAddressMarker",
    "getInitAddressMarker()Lcom/google/android/gms/maps/model/Marker;",
    0) {
  override fun get(): Any? {
    return (receiver as MainPresenter<*>).initAddressMarker
  }

  override fun set(`value`: Any?) {
    (receiver as MainPresenter<*>).initAddressMarker = value as Marker
  }
}
