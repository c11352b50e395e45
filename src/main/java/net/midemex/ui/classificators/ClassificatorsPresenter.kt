/*
 * Presenter adding nothing beyond BasePresenter, typed for the classificators view contract.
 */
package net.midemex.ui.classificators

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class ClassificatorsPresenter<V : ClassificatorsMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager),
    ClassificatorsMvpPresenter<V> {

}
