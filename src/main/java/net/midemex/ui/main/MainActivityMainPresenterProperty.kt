/*
 * Lets code that takes a Kotlin property reference read and write mMainPresenter on the one
 * MainActivity passed in.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable property reference to mMainPresenter on the given MainActivity. The setter accepts
 * null.
 */
class MainActivityMainPresenterProperty(mainActivity: MainActivity) : MutablePropertyReference0(mainActivity) {
    override fun get(): Any? = (receiver as MainActivity).mMainPresenter
    /**
     * The type argument is erased, so the cast checks only the class; null or another type throws
     * before the field is written.
     */
    override fun set(value: Any?) {(receiver as MainActivity).mMainPresenter = (value as MainPresenter<MainMvpView>)}

    override val name: String get() = "mMainPresenter"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)

    override fun getSignature(): String = "getMMainPresenter()Lnet/midemex/ui/main/MainPresenter;"
}
