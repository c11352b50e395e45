/*
 * Loads messages for MessagesActivity: getMessages records the activity, builds a MessageService
 * from the app's ConfigService, shows loading and passes setMessages as the callback; setMessages
 * fills the list and binds a RecyclerView adapter or reports no data.
 */
package net.midemex.ui.messages

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.adapter.MessagesAdapter
import net.midemex.data.DataManager
import net.midemex.model.MessageModel
import net.midemex.model.ReturnModel
import net.midemex.service.ConfigService
import net.midemex.service.MessageService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

class MessagesPresenter<V : MessagesMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), MessagesMvpPresenter<V> {

  /**
   * Replaced by the real activity in getMessages, which must run before setMessages uses it.
   */
  private var mActivity: Activity = MessagesActivity()

  // Variables Section
  lateinit var configService: ConfigService
  lateinit var listAdapter: MessagesAdapter
  lateinit var messageService: MessageService
  private val messagesList: MutableList<MessageModel> = mutableListOf()


  // Get Messages Section
  override fun getMessages(activity: MessagesActivity) {
    mActivity = activity
    configService = (mActivity.application as MvpApp).configService
    messageService = MessageService(dataManager, configService)
    Utils.loading(mActivity)
    messageService.getMessages(mActivity, this::setMessages)
  }
  private fun setMessages(returned: ReturnModel) {
    if (returned.success) {
      // dataList is asserted non-null on success; an empty list skips the loop yet still binds an
      // empty adapter and calls loaded.
      if (returned.dataList!!.isNotEmpty()) {
        for (model in returned.dataList!!) { messagesList.add(model as MessageModel) }
      }
      val view : RecyclerView = mActivity.findViewById(br.com.taxidigitaltdpt.R.id.list_recyclerview)
      listAdapter = MessagesAdapter(messagesList)
      view.layoutManager = LinearLayoutManager(mActivity)
      view.adapter = listAdapter
      Utils.loaded(mActivity)
    } else {
      // On failure no adapter is bound.
      Utils.noData(mActivity)
    }
  }


}
