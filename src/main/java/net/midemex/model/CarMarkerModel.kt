package net.midemex.model

import android.os.Handler
import com.google.android.gms.maps.model.Marker
import java.util.Date
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de veículo no mapa
  ==========================================
 */

/**
 * A vehicle from the terminal service (Veiculos) or from an XMPP position, and the map marker
 * drawn for it.
 */
@Root(strict = false)
class CarMarkerModel() {
    @field:Element(required = false) var lat: Double = 0.0
    @field:Element(required = false) var lng: Double = 0.0
    // Driver and branch codes, course (degrees), fix flag, vehicle type and driver status
    @field:Element(required = false) var cp: String = ""
    @field:Element(required = false) var cf: String = ""
    @field:Element(required = false) var cs: String = ""
    @field:Element(required = false) var fx: String = ""
    @field:Element(required = false) var tv: String = ""
    @field:Element(required = false) var statusType: String = ""

    // A vehicle is known by its driver
    val id: String
        get() = cp

    lateinit var marker: Marker
    var isAnimating = false
    // Last time the vehicle was reported, and the blinking of a vehicle that went silent
    var time: Date = Date()
    var blinkInterval: Handler? = null

    constructor(map: Map<String, Any?>) : this() {
        lat = map["lat"]?.toString()?.toDoubleOrNull() ?: 0.0
        lng = map["lng"]?.toString()?.toDoubleOrNull() ?: 0.0
        cp = map["cp"]?.toString() ?: ""
        cf = map["cf"]?.toString() ?: ""
        cs = map["cs"]?.toString() ?: ""
        fx = map["fx"]?.toString() ?: ""
        tv = map["tv"]?.toString() ?: ""
        statusType = map["statusType"]?.toString() ?: ""
    }
}
