/*
 * Gives Kotlin reflection get and set access to updateTimeReceiver on one bound MainActivity. get
 * and set go through the stored receiver. name, owner and signature identify the property.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import net.midemex.receiver.UpdateTimeReceiver

class MainActivityUpdateTimeReceiverProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).updateTimeReceiver
    /**
     * Assigning null or any type other than UpdateTimeReceiver throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).updateTimeReceiver = (value as UpdateTimeReceiver)
    }

    override val name: String get() = "updateTimeReceiver"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)

    /**
     * This is the JVM descriptor of the getter that returns UpdateTimeReceiver.
     */
    override fun getSignature(): String = "getUpdateTimeReceiver()Lnet/midemex/receiver/UpdateTimeReceiver;"
}
