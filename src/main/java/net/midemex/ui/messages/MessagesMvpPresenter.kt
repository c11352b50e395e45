package net.midemex.ui.messages

import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface MessagesMvpPresenter<V : MessagesMvpView> : MvpPresenter<V> {

    fun getMessages(activity: MessagesActivity)

}
