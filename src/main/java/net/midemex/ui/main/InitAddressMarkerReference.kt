/*
 * Gives a bound reference to the given presenter's initAddressMarker member.
 */
package net.midemex.ui.main

internal fun initAddressMarkerReference(presenter: MainPresenter<*>) = presenter::initAddressMarker
