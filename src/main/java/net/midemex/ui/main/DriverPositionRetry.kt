/*
 * Anko doAsync task that only asks the presenter again for the driver position of one ride.
 */
package net.midemex.ui.main

import org.jetbrains.anko.AnkoAsyncContext

internal class DriverPositionRetry(private val presenter: MainPresenter<*>,
                                   private val idRide: String) : (AnkoAsyncContext<Any>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<Any>) {
        presenter.getDriverPosition(idRide)
    }
}
