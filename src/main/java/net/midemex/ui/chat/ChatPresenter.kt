/*
 * Backs the chat screen with a RecyclerView whose list comes from the app's SolicitationService.
 * getChatMessages binds that list to a new ChatListAdapter and must run first, since insertMessage
 * uses the lateinit recyclerView and listAdapter it sets. sendChatMessage posts the text with
 * login and ride identifiers to the web service through Retrofit while a progress dialog is shown.
 * On a non-zero status it clears the input and appends a locally built copy of the message, and
 * insertMessage writes the adapter's list back to the service and scrolls to the end.
 */
package net.midemex.ui.chat

import android.app.Activity
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.taxidigitaltdpt.R
import java.util.Calendar
import net.midemex.MvpApp
import net.midemex.adapter.ChatListAdapter
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.ChatModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatPresenter<V : ChatMvpView> constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), ChatMvpPresenter<V> {
    private val TAG = "TAG_CHAT_PRESENTER"
    lateinit var recyclerView: RecyclerView
    lateinit var listAdapter: ChatListAdapter
    private var myList = ArrayList<ChatModel>()

    override fun getChatMessages(activity: Activity) {
        val solicitationService: SolicitationService = (activity.application as MvpApp).solicitationService

        myList = solicitationService.arrayChat

        recyclerView = activity!!.findViewById<RecyclerView>(R.id.list_recyclerview)
        listAdapter = ChatListAdapter(myList, activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = listAdapter

        // Scrolls to index size minus one, the last entry, so the newest message is visible when
        // the screen opens.
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)

        Utils.loaded(activity)
    }

    override fun sendChatMessage(activity:Activity, message: String, idRide:Int) {
        // Shown before the request and hidden in both callbacks.
        val dialogLoading = ProgressDialog.progressDialog(activity)
        dialogLoading.show()

        val configService: ConfigService = (activity.application as MvpApp).configService
        val dataLogin = dataManager.getDataLoginModel()
        // Keys are the server's field names; the branch code is a fixed string, while the ride id
        // and message come from the caller.
        val params = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "dsUsuario" to dataLogin.email,
                "cdFilial" to "133",

                "cdCorrida" to idRide,
                "dsMsg" to message,
                "cdApp" to configService.cdApp
        )
        val request = GenericModel().registraMsgApp(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(request)
        // On Android, Retrofit runs the request off the main thread and delivers these callbacks
        // on the main thread, so views can be changed inside them.
        call.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL", t!!.getStackTrace().contentDeepToString())
                Log.e("ERROR_CALL", t!!.message!!)
                // Nothing is shown to the user on failure, and the typed text stays in the field.
                dialogLoading!!.hide()
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val responseData = response!!.body()
                dialogLoading!!.hide()
                // A null body, as Retrofit returns for a non-2xx reply, ends with only the dialog
                // hidden.
                if (responseData != null) {
                    val responseGeneric = responseData.body.registerChatMsgResponse.registerChatMsgResult
                    // A status of "0" counts as rejection: the server's msg is shown as a toast
                    // and the input is kept so the user can try again.
                    if (responseGeneric.status == "0") {
                        Toast.makeText(activity, responseGeneric.msg, Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        activity.findViewById<EditText>(net.midemex.R.id.textChatMessage).setText("")
                        val rightNow = Calendar.getInstance()
                        // HOUR_OF_DAY runs from 0 to 23, so the time is in 24-hour form, e.g.
                        // 14:07.
                        val hour = rightNow.get(java.util.Calendar.HOUR_OF_DAY)
                        val minutes = rightNow.get(java.util.Calendar.MINUTE)
                        val chatMessage = ChatModel()
                        chatMessage.cdStatus = 18
                        // Minutes are zero-padded, so 9:05 shows as "9:05".
                        chatMessage.hrMsg = hour.toString() + ":" + minutes.toString().padStart(2, '0')
                        chatMessage.dsMsg = message
                        // The list entry is built from local data and the clock, not from anything
                        // in the server reply.
                        insertMessage(chatMessage, activity)
                    }
                }
                return
            }

        })
    }

    /**
     * Needs getChatMessages to have set listAdapter and recyclerView on this presenter; after the
     * adapter update, its chatList is stored back in the service so the service's list matches
     * what is displayed.
     */
    fun insertMessage(message:ChatModel, activity: Activity) {
        var solicitationService: SolicitationService = (activity.application as MvpApp).solicitationService

        listAdapter.updateData(message)

        solicitationService.arrayChat = listAdapter.chatList
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)
    }
}
