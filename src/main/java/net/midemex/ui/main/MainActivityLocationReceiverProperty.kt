/*
 * Gives Kotlin reflection get and set access to locationReceiver on one bound MainActivity. get
 * and set go through the stored receiver. name, owner and signature identify the property.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import net.midemex.receiver.LocationReceiver

class MainActivityLocationReceiverProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).locationReceiver
    /**
     * Assigning null or any type other than LocationReceiver throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).locationReceiver = (value as LocationReceiver)
    }

    override val name: String get() = "locationReceiver"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)

    /**
     * This is the JVM descriptor of the getter that returns LocationReceiver.
     */
    override fun getSignature(): String = "getLocationReceiver()Lnet/midemex/receiver/LocationReceiver;"
}
