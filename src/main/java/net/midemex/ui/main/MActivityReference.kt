/*
 * Gives a bound property reference to the given presenter's mActivity member.
 */
package net.midemex.ui.main

internal fun mActivityReference(presenter: MainPresenter<*>) = presenter::mActivity
