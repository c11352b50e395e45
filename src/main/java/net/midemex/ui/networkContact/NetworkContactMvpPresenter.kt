package net.midemex.ui.networkContact

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface NetworkContactMvpPresenter<V : NetworkContactMvpView> : MvpPresenter<V> {

    fun getNetworkInfo(cdPessoa: Int, mActivity: Activity)

}
