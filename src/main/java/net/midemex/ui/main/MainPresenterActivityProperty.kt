/*
 * Reads and writes mActivity on the presenter given at construction; set casts to MainActivity, so
 * null or any other type throws.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainPresenter.mActivity
internal class MainPresenterActivityProperty(
  presenter: MainPresenter<*>
) : MutablePropertyReference0Impl(presenter,
    MainPresenter::class.java,
    "mActivity",
    "getMActivity()Lnet/midemex/ui/main/MainActivity;",
    0) {
  override fun get(): Any? {
    return (receiver as MainPresenter<*>).mActivity
  }

  override fun set(`value`: Any?) {
    (receiver as MainPresenter<*>).mActivity = value as MainActivity
  }
}
