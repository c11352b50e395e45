/*
 * Routes the app's own broadcast actions to the running MainActivity or ChatActivity instance,
 * passing each one handler call. Each branch reads the payload from the "message" or "jabberId"
 * extra and hands it to that screen. The receiver relies on those static instances being reachable
 * when a broadcast arrives, and actions not listed match no branch and do nothing.
 */
package net.midemex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.midemex.model.ChatModel
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity

class LocationReceiver : BroadcastReceiver() {
    private val TAG = "TAG_LOCATION_RECEIVER"

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "net.midemex.update.pushmessage" -> MainActivity.instance.let {
                // The non-null assertion throws if the broadcast carries no "message" extra.
                val message = intent.getSerializableExtra("message")!!
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.receivedMessage(message)
            }
            "net.midemex.update.location" -> MainActivity.instance.let {
                val message = intent.getStringExtra("message")!!
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Messages carrying an XML payload are activity updates, anything else is a position
                if( message.indexOf("<msg>") > -1 )  {
                    it.activitiesXML(message)
                }   else    {
                    it.updateMarker(message)
                }
            }
            "net.midemex.update.jabberid" -> MainActivity.instance.let {
                val jabberId = intent.getStringExtra("jabberId")

                // A missing jabberId extra is skipped quietly instead of throwing.
                jabberId?.let { id ->
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.registerJabberId(id)
                }
            }
            "net.midemex.update.newchatmessage" -> {
                // The cast fails if the extra is absent or is not a ChatModel.
                val message = intent.getSerializableExtra("message") as ChatModel
                MainActivity.instance.let {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.newChatMessage(message)
                }
            }
            "net.midemex.update.chatmessage" -> {
                val message = intent.getSerializableExtra("message") as ChatModel
                ChatActivity.getInstance().let {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.insertMessage(message)
                }
            }
        }
    }
}
