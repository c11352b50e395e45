/*
 * Network screen presenter whose behaviour all comes from BasePresenter, given the DataManager.
 */
package net.midemex.ui.network

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class NetworkPresenter<V : NetworkMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), NetworkMvpPresenter<V> {

}
