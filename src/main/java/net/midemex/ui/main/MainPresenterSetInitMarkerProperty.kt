/*
 * Reads and writes initAddressMarker on the presenter given at construction; the stored receiver
 * is cast back to MainPresenter on every get and set.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainPresenter.initAddressMarker
internal class MainPresenterSetInitMarkerProperty(
  presenter: MainPresenter<*>
) : MutablePropertyReference0Impl(presenter,
    MainPresenter::class.java,
    "initAddressMarker",
    "getInitAddressMarker()Lcom/google/android/gms/maps/model/Marker;",
    0) {
  /**
   * This targets initAddressMarker, the same field as MainPresenterInitAddressMarkerProperty and
   * MainPresenterSetupStepOneInitMarkerProperty.
   */
  override fun get(): Any? {
    return (receiver as MainPresenter<*>).initAddressMarker
  }

  /**
   * The cast to Marker means null or any non-Marker value throws instead of clearing the field.
   */
  override fun set(`value`: Any?) {
    (receiver as MainPresenter<*>).initAddressMarker = value as Marker
  }
}
