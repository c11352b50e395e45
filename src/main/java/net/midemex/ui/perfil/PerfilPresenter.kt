/*
 * Presenter for the profile screen, adding nothing beyond what BasePresenter provides.
 */
package net.midemex.ui.perfil

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class PerfilPresenter<V: PerfilMvpView>(dataManager: DataManager): BasePresenter<V>(dataManager), PerfilMvpPresenter<V> {

}
