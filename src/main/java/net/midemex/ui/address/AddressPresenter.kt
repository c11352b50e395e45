/*
 * Binds AddressMvpView to the shared DataManager through BasePresenter; its body adds nothing.
 */
package net.midemex.ui.address

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddressPresenter<V : AddressMvpView> internal constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), AddressMvpPresenter<V> {
}
