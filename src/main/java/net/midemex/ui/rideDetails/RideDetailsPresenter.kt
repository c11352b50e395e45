/*
 * Presenter for ride details that adds no members beyond BasePresenter's.
 */
package net.midemex.ui.rideDetails

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class RideDetailsPresenter<V : RideDetailsMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), RideDetailsMvpPresenter<V> {


}
