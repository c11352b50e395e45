/*
 * Gives Kotlin reflection get and set access to connectivityReceiver on one bound MainActivity.
 * get and set reach the field through the stored receiver. name, owner and signature identify the
 * property.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import net.midemex.helpers.ConnectivityReceiver

class MainActivityConnectivityReceiverProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).connectivityReceiver
    /**
     * A value that is not a ConnectivityReceiver, including null, throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).connectivityReceiver = (value as ConnectivityReceiver)
    }

    override val name: String get() = "connectivityReceiver"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)

    /**
     * This is the JVM descriptor of the getter that returns ConnectivityReceiver.
     */
    override fun getSignature(): String = "getConnectivityReceiver()Lnet/midemex/helpers/ConnectivityReceiver;"
}
