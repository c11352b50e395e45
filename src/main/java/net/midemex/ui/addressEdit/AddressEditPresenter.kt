/*
 * Binds AddressEditMvpView to the shared DataManager through BasePresenter without adding
 * behaviour.
 */
package net.midemex.ui.addressEdit

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddressEditPresenter<V : AddressEditMvpView> internal constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), AddressEditMvpPresenter<V> {
}
