package net.midemex.ui.chat

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface ChatMvpPresenter<V : ChatMvpView> : MvpPresenter<V> {

    fun getChatMessages(activity: Activity)

    fun sendChatMessage(activity: Activity, message: String, idRide: Int)

}
